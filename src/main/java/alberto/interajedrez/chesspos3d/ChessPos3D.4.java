package alberto.interajedrez.chesspos3d;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.Spinner;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

public class ChessPos3D extends Activity {

	//Texturas
	private static String[] lista_texturastablero;
	private static String[] lista_texturaspiezas;
	
	//Render actual
	private static ArrayAdapter<String> adrender;
	private static Spinner cfgrender;
	private static String[] lista_renders;
	private int ultrender;
	
	//-----------------------------------------------

	private boolean animamov;
	private int frecavanaut;
	private static boolean sonidoactivo = true;
	
	public static boolean marcarultmov;
	
	public static int tipovista;
	public static int juegotabl;
	public static int juegopzas;
	public static int tiempopp;
	public static boolean vercoordenadas;
	
	private int vartamfuente;	
	private float zoom;
	
	private float mAngleX;
	private float mAngleY;
	private float mAngleZ;
	private float eyeZ;
	private boolean luzinvertida;
	
	public int regactual = -1;
	
	private int numCPUs;
	private int numMaxCPUs;
	
	private String textointent;
	private String ultpgnvisto;
	private int ultpagvista;
	private int ultjugadavista;
	private String ultpgnvistopre;
	private int ultpagvistapre;
	private int ultjugadavistapre;
	
	private static ProgressDialog esperaINterna;
	private static PopupWindow vistainfo;
	private static PopupWindow menuficheros;
	private static PopupWindow menuficherosnube;
	private static PopupWindow ventanapartidas;

	private static Mesa3D mesa3d;
	private Mesa mesa;
	
	private static File ficheroPGN;
	private static int ultEntradaFicheroPGN;
	private static AsyncTask<Void, Void, Integer> tareaasincronaleepiezas3d;
	
	
	
	/**
	 * The choice is committed only when it changes, but the render is loaded every time.
	 */
	private void selRender(int n) {
		if (ultrender != n) {
			ultrender = n;
			// Salvo configuración general
			SharedPreferences cfg = getSharedPreferences("Configuracion",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = cfg.edit();
			editor.putInt("UltRender", ultrender);
			editor.commit();
		}
		leeRender(lista_renders[n]);		
	}

	/**
	 * Grows the render list by one, saves the new render and the list, and selects the new entry,
	 * which sits at the old length.
	 */
	private void nuevoRender(String nombre) {
		int n = lista_renders.length;
		String[] lrtmp = new String[n];
		for (int i = 0; i < n; i++) {
			lrtmp[i] = lista_renders[i];
		}
		lista_renders = new String[n + 1];
		for (int i = 0; i < n; i++) {
			lista_renders[i] = lrtmp[i];
		}
		lista_renders[n] = nombre;
		salvaRender(nombre);
		salvaListaRenders();
		adrender = new ArrayAdapter<String>(ChessPos3D.this,
				R.layout.listarenders, lista_renders);
		cfgrender.setAdapter(adrender);
		cfgrender.setSelection(n);
		muestraMensaje(0, Idioma.msg[Idioma.lengua][15], String.format(
				Idioma.msg[Idioma.lengua][17], nombre));
	}

	private void editaRender() {
		// Render 0 is the built-in one and cannot be overwritten or deleted.
		if (ultrender == 0) {
			muestraMensaje(0, Idioma.msg[Idioma.lengua][21],
					Idioma.msg[Idioma.lengua][24]);
		} else {
			String nombre = lista_renders[ultrender];
			salvaRender(nombre);
			cfgrender.setSelection(ultrender);
			muestraMensaje(0, Idioma.msg[Idioma.lengua][21], String.format(
					Idioma.msg[Idioma.lengua][22], nombre));
		}
	}

	private void eliminaRender() {
		if (ultrender == 0) {
			return;
		}
		String nombre = lista_renders[ultrender];
		int n = lista_renders.length;
		String[] lrtmp = new String[n - 1];
		int k = 0;
		for (int i = 0; i < n; i++) {
			if (i != ultrender) {
				lrtmp[k++] = lista_renders[i];
			}
		}
		lista_renders = new String[n - 1];
		for (int i = 0; i < n - 1; i++) {
			lista_renders[i] = lrtmp[i];
		}
		salvaListaRenders();
		// The preferences file name comes from the render name, with spaces turned into
		// underscores and letters lowered in US locale so the name matches on any device language;
		// "My Render" becomes "render_my_render".
		String nbsb = "render_" + nombre.replace(' ', '_').toLowerCase(Locale.US);
		SharedPreferences cfg = getSharedPreferences(nbsb, Context.MODE_PRIVATE);
		cfg.edit().clear().commit();
		adrender = new ArrayAdapter<String>(ChessPos3D.this,
				R.layout.listarenders, lista_renders);
		cfgrender.setAdapter(adrender);
		// The entry before the deleted one is selected. ultrender is not below 1 here, so the
		// index is at least 0.
		cfgrender.setSelection(ultrender - 1);
		muestraMensaje(0, String.format(Idioma.msg[Idioma.lengua][16], nombre),
				Idioma.msg[Idioma.lengua][18]);
	}
	
	private void leeTexturasTablero() {
		File directorio = new File(getFilesDir(),"texturas");
		if (directorio.exists()) {
			File f = new File(directorio,"lista_texturastablero.txt");
			if (f.exists()) {
				BufferedReader entrada = null;
		        try {
					entrada = new BufferedReader(new InputStreamReader(new FileInputStream(f),"UTF-8"));
		            String sid = entrada.readLine();
		            // An empty or missing count line, or one that held only the byte order mark,
		            // is treated like a missing list: the stream is closed and the default list is
		            // rebuilt.
		            if ((sid == null) || (sid.length() == 0)) {
		            	if (entrada != null) {
		    				try {
		    					entrada.close();
		    				} catch (IOException e) {}
		    			}
		            	iniciaListaTexturasTablero();
			    		return;
		            }
		            // A byte order mark at the start of the file would make parseInt fail, so it
		            // is dropped before the count is read.
		            if (sid.startsWith("\uFEFF")) {
		            	sid = sid.substring(1);
		            }
		            if (sid.length() == 0) {
		            	if (entrada != null) {
		    				try {
		    					entrada.close();
		    				} catch (IOException e) {}
		    			}
		            	iniciaListaTexturasTablero();
			    		return;
		            }
	    			int k = Integer.parseInt(sid);
	    			int n = 0;
	    			// The first line gives the number of textures besides "Default", so the array
	    			// holds k + 1 entries. If the file has more lines than k, the write past the
	    			// end throws, and the catch rebuilds the default list.
	    			lista_texturastablero = new String[k + 1];
	    			lista_texturastablero[n++] = "Default";
	    			if (k > 0) {
	    				while ((sid = entrada.readLine()) != null) {
		    				lista_texturastablero[n++] = sid;
		    			}
	    			}
					entrada.close();
				} catch (Exception e) {
					e.printStackTrace();
					if (entrada != null) {
						try {
							entrada.close();
						} catch (IOException e1) {}
					}
					iniciaListaTexturasTablero();
				}
	    		return;
			}
		}
		iniciaListaTexturasTablero();
	}
	
	private void iniciaListaTexturasTablero() {
		File directorioExterno = new File(Environment.getExternalStorageDirectory(),
				"chesspos3d"); 
		if (!directorioExterno.exists()) {
			Global.creaDirectorio(directorioExterno);
		}
		if (directorioExterno.exists()) {
			File dirtexturas = new File(directorioExterno,"texturas");
			if (!dirtexturas.exists()) {
				Global.creaDirectorio(dirtexturas);
			}
			lista_texturastablero = new String[2];
			int n = 0;
			lista_texturastablero[n++] = "Default";
			// The bundled textures are always copied again, replacing any file already there, so
			// the two built-in names always point to current images.
			File destino = new File(dirtexturas,"tablero_"+lista_texturastablero[0]);
			if (destino.exists()) {
				destino.delete();
			}
			Global.copiaFicheroRaw(this, R.drawable.texturatablero, destino);
			lista_texturastablero[n++] = "Alternativo";
			destino = new File(dirtexturas,"tablero_"+lista_texturastablero[1]);
			if (destino.exists()) {
				destino.delete();
			}
			Global.copiaFicheroRaw(this, R.drawable.tableronegro, destino);
			// The list is saved under the app's internal files directory, while the images go to
			// external storage; both locations are used by leeTexturasTablero on the next start.
			salvaListaTexturasTablero();
		}
	}
	
	// Primera línea: número de texturas sin contar la de por defecto; después, una por línea
	private void salvaListaTexturasTablero() {
		File directorio = new File(getFilesDir(),"texturas");
		if (!directorio.exists()) {
			Global.creaDirectorio(directorio);
		}
		File f = new File(directorio,"lista_texturastablero.txt");
		if (f.exists()) {
			f.delete();
		}
		OutputStreamWriter salida = null;
        try {
        	salida = new OutputStreamWriter(new FileOutputStream(f));
     		salida.write(String.format("%d\n", lista_texturastablero.length-1));
			for (int i = 1; i < lista_texturastablero.length; i++) {
				salida.write(lista_texturastablero[i]);
				salida.write('\n');
			}
       } catch (FileNotFoundException e) {
        	muestraMensaje(0,
        			String.format(Idioma.msg[Idioma.lengua][1],f.getName()),
        			e.getMessage());
		} catch (IOException e) {
			muestraMensaje(0,
        			String.format(Idioma.msg[Idioma.lengua][1],f.getName()),
        			e.getMessage());
		} finally {
			if (salida != null) {
				try {
					salida.close();
				} catch (IOException e) {}
			}
		}
	}
	
	private void selTexturaTablero(int n) {
		mesa3d.traza3d.setTexturaTablero(lista_texturastablero[n]);
		mesa3d.requestRender();
	}
	
	private void selTexturaPiezasBlancas(int n) {
		// Index 0 is the localized label and not a file, so an empty name is passed for it
		// instead.
		if (n == 0) {
			mesa3d.traza3d.setTexturaPiezasBlancas("");
		} else {
			mesa3d.traza3d.setTexturaPiezasBlancas(lista_texturaspiezas[n]);
		}
		mesa3d.requestRender();
	}	
	
	private void selTexturaPiezasNegras(int n) {
		if (n == 0) {
			mesa3d.traza3d.setTexturaPiezasNegras("");
		} else {
			mesa3d.traza3d.setTexturaPiezasNegras(lista_texturaspiezas[n]);
		}
		mesa3d.requestRender();
	}		
	
	private void leeTexturasPiezas() {
		File directorioExterno = new File (Environment.getExternalStorageDirectory(),
				"chesspos3d"); 
		if (!directorioExterno.exists()) {
			iniciaListaTexturasPiezas();
			return;
		} else {
			File dirtexturas = new File(directorioExterno,"texturas");
			if (!dirtexturas.exists()) {
				iniciaListaTexturasPiezas();
				return;
			} else {
				File dirtexturaspiezas = new File(dirtexturas,"piezas");
				if (!dirtexturaspiezas.exists()) {
					iniciaListaTexturasPiezas();
					return;
				} else {
					File[] lf = dirtexturaspiezas.listFiles();
					int n = 0;
					if ((lf != null) && (lf.length > 0)) {
						for (int i = 0; i < lf.length; i++) {
							if (!lf[i].isDirectory()) {
								n++;
							}
						}
					}
					// Slot 0 holds the localized label; after it comes one entry per plain file,
					// with subdirectories skipped in both passes so the count and the fill stay
					// equal.
					lista_texturaspiezas = new String[n + 1];
					int k = 0;
					lista_texturaspiezas[k++] = Idioma.rot[Idioma.lengua][21];
					if ((lf != null) && (lf.length > 0)) {
						for (int i = 0; i < lf.length; i++) {
							if (!lf[i].isDirectory()) {
								String s = lf[i].getName();
								// The "piezas_" prefix is checked without regard to case and its 7
								// characters are removed; files without it are listed under their
								// full name.
								if (s.toLowerCase(Locale.US).startsWith("piezas_")) {
									lista_texturaspiezas[k++] = s.substring(7);
								} else {
									lista_texturaspiezas[k++] = s;
								}
							}
						}
					}
				}
			}
		}
	}
	
	
	private void iniciaListaTexturasPiezas() {
		File directorioExterno = new File(Environment.getExternalStorageDirectory(),
				"chesspos3d"); 
		if (!directorioExterno.exists()) {
			Global.creaDirectorio(directorioExterno);
		}
		if (directorioExterno.exists()) {
			File dirtexturas = new File(directorioExterno,"texturas");
			if (!dirtexturas.exists()) {
				Global.creaDirectorio(dirtexturas);
			}
			if (dirtexturas.exists()) {
				File dirtexturaspiezas = new File(dirtexturas,"piezas");
				if (!dirtexturaspiezas.exists()) {
					Global.creaDirectorio(dirtexturaspiezas);
				}
				if (dirtexturaspiezas.exists()) {
					lista_texturaspiezas = new String[3];
					int n = 0;
					lista_texturaspiezas[n++] = Idioma.rot[Idioma.lengua][21];
					lista_texturaspiezas[n++] = "White default";
					File destino = new File(dirtexturaspiezas,"piezas_"+lista_texturaspiezas[1]);
					if (destino.exists()) {
						destino.delete();
					}
					Global.copiaFicheroRaw(this, R.drawable.texbdefault, destino);
					lista_texturaspiezas[n++] = "Black default";
					destino = new File(dirtexturaspiezas,"piezas_"+lista_texturaspiezas[2]);
					if (destino.exists()) {
						destino.delete();
					}					
					Global.copiaFicheroRaw(this, R.drawable.texndefault, destino);
				}
			}
		}		
	}
	
	private void cierra() {
        try {
        	// The background task, dialogs and popups are static, so they outlive this instance.
        	// Each is closed in its own try block so that a failure on one still lets the others
        	// be closed and cleared.
        	if (tareaasincronaleepiezas3d != null) {
        		if (tareaasincronaleepiezas3d.getStatus() != AsyncTask.Status.FINISHED) {
        			tareaasincronaleepiezas3d.cancel(true);
        		}
        	}
        } catch (Exception e) {}
        try {
        	if ((esperaINterna != null) && esperaINterna.isShowing()) {
        		esperaINterna.dismiss();
        	}
        	esperaINterna = null;
        } catch (Exception e) {}
        try {
	    	if ((ventanapartidas != null) && ventanapartidas.isShowing()) {
				ventanapartidas.dismiss();
				}
			ventanapartidas = null;
	    } catch (Exception e) {}
        try {
	    	if ((menuficheros != null) && menuficheros.isShowing()) {
				menuficheros.dismiss();
				}
			menuficheros = null;
	    } catch (Exception e) {}
        try {
	    	if ((menuficherosnube != null) && menuficherosnube.isShowing()) {
				menuficherosnube.dismiss();
				}
			menuficherosnube = null;
	    } catch (Exception e) {}
	    try {
	    	if ((vistainfo != null) && vistainfo.isShowing()) {
	    		vistainfo.dismiss();
			}
			vistainfo = null;
	    } catch (Exception e) {}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mesa3d != null) {
			mesa3d.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		//Libero memoria
		Traza3D.texturapiezasb = 0;
		Traza3D.texturapiezasn = 0;
		Traza3D.texturamarco = 0;
		Traza3D.texturatablero = 0;
		Traza3D.texturareverso = 0;
		if (mesa3d != null) {
			mesa3d.onPause();
			salvaConfiguracion();
		}
		// cierra runs after the configuration is saved and also when mesa3d is null.
		cierra();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mesa != null) {
			mesa.granRecicla();
		} 		
	}
	
	private void leeConfiguracion() {
		SharedPreferences cfg = getSharedPreferences("Configuracion",Context.MODE_PRIVATE);
		Idioma.lengua = cfg.getInt("Lengua", -1);
		animamov = cfg.getBoolean("animaMov", true);
		tiempopp =  cfg.getInt("VelAnimacion", 5);
		// Animation timing is derived from the stored speed: the default 5 gives 1100, each step
		// above adds 150 and each step below subtracts 150, so 7 gives 1400 and 1 gives 500.
		frecavanaut = 1100 + (tiempopp - 5) * 150;
		juegotabl = cfg.getInt("JuegoTabl", 2);
		juegopzas = cfg.getInt("JuegoPzas", 0);
		vercoordenadas = cfg.getBoolean("verCoordenadas", false);
		marcarultmov = cfg.getBoolean("MarcarUltMov", true);
		sonidoactivo = cfg.getBoolean("sonidoActivo", true);
		vartamfuente = cfg.getInt("varTamFuente", 0);
		zoom = ZoomDocumento();
		
		mAngleX = cfg.getFloat("mAngleX", -45f);
		mAngleY = cfg.getFloat("mAngleY", 0f);
		mAngleZ = cfg.getFloat("mAngleZ", 0f);
		eyeZ = cfg.getFloat("eyeZ", -230f);
		luzinvertida = cfg.getBoolean("LuzInvertida",false);
		ultrender = cfg.getInt("UltRender",0);
		
		tipovista = cfg.getInt("TipoVista",0);
		// View type 2 is never restored; it is read back as 1, and salvaConfiguracion stores 2 as
		// 1 as well.
		if (tipovista == 2) {
			tipovista = 1;
		}
		// When the activity was opened with text from an intent, the last viewed file, page and
		// move are kept aside in the "pre" fields so that salvaConfiguracion writes them back
		// unchanged instead of the game opened from the intent.
		if (textointent.length() == 0) {
			ultpgnvisto = cfg.getString("UltPgnVisto","");
			ultpagvista = cfg.getInt("UltPagVista",-1);
			ultjugadavista = cfg.getInt("UltJugadaVista",-1);
		} else {
			ultpgnvistopre = cfg.getString("UltPgnVisto","");
			ultpagvistapre = cfg.getInt("UltPagVista",-1);
			ultjugadavistapre = cfg.getInt("UltJugadaVista",-1);
		}
		Global.version_motor = cfg.getInt("VersionMotor",-1);
		
		numMaxCPUs = Runtime.getRuntime().availableProcessors();
        numCPUs = cfg.getInt("NumCPUs",-1);
        // With no stored value, one processor is left free: 4 available gives 3, 1 gives 1, and a
        // reported count below 1 is raised to 1.
        if (numCPUs == -1) {
        	numCPUs = numMaxCPUs;
        	if (numCPUs > 1) {
        		numCPUs--;
            } else if (numCPUs < 1) {
            	numCPUs = 1;
            }
        }
	}
	
	private void salvaConfiguracion() {
		SharedPreferences cfg = getSharedPreferences("Configuracion",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cfg.edit();
		// The editor is cleared first, so any key not written below is removed from
		// "Configuracion" on every save.
		editor.clear();
		editor.putInt("Lengua", Idioma.lengua);
		editor.putBoolean("animaMov", animamov);
		editor.putInt("VelAnimacion", tiempopp);
		editor.putInt("JuegoTabl", juegotabl);
		editor.putInt("JuegoPzas", juegopzas);
		editor.putBoolean("verCoordenadas", vercoordenadas);
		editor.putBoolean("MarcarUltMov", marcarultmov);
		editor.putBoolean("sonidoActivo", sonidoactivo);
		editor.putInt("varTamFuente", vartamfuente);
		
		// Camera angles and light are taken from the renderer, not from the fields read at
		// startup, so the view the user left is what is stored. This needs mesa3d to be non-null,
		// which onPause checks before calling.
		editor.putFloat("mAngleX", mesa3d.traza3d.getAngle(0));
		editor.putFloat("mAngleY", mesa3d.traza3d.getAngle(1));
		editor.putFloat("mAngleZ", mesa3d.traza3d.getAngle(2));
		editor.putFloat("eyeZ", mesa3d.traza3d.getEyeZ());
		editor.putBoolean("LuzInvertida",mesa3d.traza3d.luzinvertida);		
		editor.putInt("UltRender", ultrender);
		
		editor.putInt("TipoVista", (tipovista != 2) ? tipovista : 1);
		if (textointent.length() == 0) {
			editor.putString("UltPgnVisto", (ficheroPGN == null) ? "" : ficheroPGN.getAbsolutePath());
			editor.putInt("UltPagVista", ultEntradaFicheroPGN);
			editor.putInt("UltJugadaVista", regactual);
		} else {
			editor.putString("UltPgnVisto", ultpgnvistopre);
			editor.putInt("UltPagVista", ultpagvistapre);
			editor.putInt("UltJugadaVista", ultjugadavistapre);
		}
		editor.putInt("VersionMotor", Global.version_motor);
		editor.putInt("NumCPUs", numCPUs);
		editor.commit();
	}
	
	public void salvaVersionMotor() {
		SharedPreferences cfg = getSharedPreferences("Configuracion",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cfg.edit();
		editor.putInt("VersionMotor", Global.version_motor);
		editor.commit();
	}
}
