package alberto.interajedrez.chesspos3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;


public class ChessPos3D extends Activity {
	private class Par {
		public int a;
		public int b;
		Par(int i, int j) {a=i; b=j;}
	}

	private class FilaDatosListaPartidas {

		protected String fila;
		protected String evento;
		protected String blancas;
		protected String negras;
		protected String fecha;
		protected String resultado;

		FilaDatosListaPartidas(String nf, String e, String b, String n, String f, String r) {
			fila = nf;
			evento = e;
			blancas = b;
			negras = n;
			fecha = f;
			resultado = r;
		}

		@Override
		public String toString() {
			return new StringBuilder().append(fila).append("|").append(evento).append("|").append(blancas).append("|")
					.append(negras).append("|").append(fecha).append("|").append(resultado).toString();
		}
	}


	// --------------------------------------------------------------------------------------------------
	// attributes
	// --------------------------------------------------------------------------------------------------

	private static AdaptadorListaPartidas adaptadorlistapartidas;
	private static ArrayAdapter<String> adrender;
	private static ArrayAdapter<String> adtexturastablero;
	private static int altopantalla;
	private static int anchopantalla;
	private static SimpleAdapter arrayAdapterListaFicherosNube;
	private static ImageButton blistapartidas;
	private static Spinner cfgrender;
	private static Spinner cfgtexturastablero;
	private static String codificacionficheroPGN;
	private static String diractual;
	private static int juegopzas3d;
	private static String[] lista_renders;
	private static String[] lista_texturastablero;
	private static String[] nbficheros;
	private static String[] nbficherosnube;
	private static int[] tpficherosnube;
	private static ViewGroup vista;
	private static int punteroDir;
	private static PopupWindow menuficheros;
	private static PopupWindow menuficherosnube;
	private static ListView listaficherosnube;
	private static final String[] nombresColumnasNube;
	private static final int[] idsColumnasNube;
	private static ArrayList<HashMap<String, String>> datoslistanube;

	private static File ficheroPGN;
	private static ArrayList<Integer> entradasFicheroPGN;

	private float atenuacionLuzP;
	private boolean contrasteB;
	private boolean contrasteM;
	private boolean contrasteN;
	private String nbtexturapiezasb;
	private String nbtexturapiezasn;
	private String nbtexturatablero;
	private float pesoLuzAmbiente;
	private float pesoLuzD;
	private float pesoLuzP;
	private boolean usarLuzA;
	private boolean usarLuzD;
	private boolean usarLuzP;
	private boolean usarTexMarco;
	private float vectorLuzXD;
	private float vectorLuzXP;
	private float vectorLuzYD;
	private float vectorLuzYP;
	private float vectorLuzZD;
	private float vectorLuzZP;
	private float[] colFondo;
	private float[] materialMarco;
	private float[] materialB;
	private float[] materialN;
	private final int[] posicionvista;
	private Vector<FilaDatosListaPartidas> datoslistapartidas;
	private final Handler ponEsperaExterna;


	// --------------------------------------------------------------------------------------------------
	// methods
	// --------------------------------------------------------------------------------------------------
	
	// Methods relating to PGN files

	// open and process a PGN file
	private int leeFicheroPGN(File f) {
		ficheroPGN = f;
		try {
			byte[] bufi = new byte[3];
			FileInputStream fentrada = new FileInputStream(f);
			// The bytes not filled by a short read stay zero, so a one- or two-byte file never
			// matches the mark.
			fentrada.read(bufi);
			fentrada.close();
			// A file beginning with the UTF-8 byte order mark EF BB BF is read as UTF-8; anything
			// else, including a file shorter than three bytes, falls back to windows-1252.
			if (bufi[0] == (byte)0xEF && bufi[1] == (byte)0xBB && bufi[2] == (byte)0xBF)
				codificacionficheroPGN =  "UTF-8";
			else
				codificacionficheroPGN =  "windows-1252";
			BufferedReader entrada = null;
			int retorno = -1;
			try {
				// The file is opened a second time so the reader starts at byte zero. With UTF-8,
				// the mark is decoded as U+FEFF at the start of the first line, so "[event "
				// cannot match on line 0.
				entrada = new BufferedReader(new InputStreamReader(new FileInputStream(f), codificacionficheroPGN));
				if (entrada == null) return -1;
				// si el fichero de entrada es correcto
				entradasFicheroPGN = new ArrayList<Integer>();
				datoslistapartidas.clear();
				// The index was just created empty, so this always disables the game-list button
				// while loading.
				blistapartidas.setEnabled(entradasFicheroPGN.size() > 0);
				String s, sm;
				int n1, n = -1, filas = 0;
				String evento, blancas, negras, fecha, resultado;
				boolean registrar;
				while(true) {
					// leo cada linea
					s = entrada.readLine();
					// si es el final del fichero
					if (s == null) {
						// Adds a closing sentinel one past the last line read, so
						// entradasFicheroPGN always ends with end-of-file. With k games it holds
						// k+1 numbers, and game i spans from element i up to, but not including,
						// element i+1.
						entradasFicheroPGN.add(n+1);
						retorno = 0;
						break;
					}
					// n is the zero-based number of the line just read; it starts at -1 so the
					// first line is 0.
					n++;
					// si no es una linea vacia
					if (s != null && s.length()>0) {
						sm = s.toLowerCase(Locale.US);
						// si contiene un evento
						if (sm.startsWith("[event ")) {
							// Records where the game header starts, before the inner loop moves n
							// forward.
							n1 = n;
							evento = valorTAG(s);
							registrar = true; blancas=""; negras="";	fecha=""; resultado="";
							int datos = 0;
							// Reads header lines until White, Black, Date and Result have been
							// counted, or until a blank line or end of file. A repeated tag counts
							// again, so a header with two White tags and no Result still ends
							// after four.
							while (datos < 4) {
								// leo
								s = entrada.readLine();
								// si es el final de fichero
								if (s == null) break;
								n++;
								// si la linea esta vacia
								if (s.trim().length() == 0) break;
								sm = s.toLowerCase(Locale.US);
								// evito algun fallo que comienza con un evento pero no contiene el resto de los datos correctamente
								if (sm.startsWith("[event ")) { registrar = false; break; }
								// si es Blancas
								if (sm.startsWith("[white ")) { blancas = valorTAG(s); datos ++; continue; }
								// si es Negras
								if (sm.startsWith("[black ")) { negras = valorTAG(s); datos ++; continue; }
								// si es Fecha
								if (sm.startsWith("[date ")) { fecha = valorTAG(s); datos ++; continue; }
								// si es Resultado
								if (sm.startsWith("[result ")) { resultado = valorTAG(s); if (resultado.startsWith("1/2")) resultado="1/2"; datos ++; }
							}
							// si registro el evento
							if (registrar) {
								entradasFicheroPGN.add(n1);
								filas ++;
								adaptadorlistapartidas.add(new FilaDatosListaPartidas(Integer.toString(filas), evento, blancas, negras,fecha,resultado));
							}
						}
					}
				}
			} catch (Exception e) {
				muestraMensaje(0, String.format(Idioma.msg[Idioma.lengua][1],f.getName()),e.getMessage());
			}
			if (entrada != null) try { entrada.close(); } catch (IOException e) { e.printStackTrace(); }
			return retorno;
		} catch (Exception e) {
			muestraMensaje(0, String.format(Idioma.msg[Idioma.lengua][1],f.getName()),e.getMessage());
			return -1;
		}
	}

	/**
	 * Returns the text between the first two double quotes, or "" if there is no closing quote.
	 * For [White "Kasparov, G"] it returns Kasparov, G. A quote as the last character also gives
	 * "".
	 */
	private String valorTAG(String s) {
		int i1, i2;
		String valor = "";
		i1 = s.indexOf("\"");
		if (i1 != -1 && i1 != s.length()-1) {
			i2= s.indexOf("\"",i1+1);
			if (i2 != -1) valor = s.substring(i1 + 1,i2);
		}
		return valor;
	}

	// delete a file
	private void eliminaFichero(int i) {
		// si no es la cadena ..volver..
		if (!nbficheros[i].equalsIgnoreCase(Idioma.msg[Idioma.lengua][2])) {
			final File f = new File(diractual,nbficheros[i]);
			final boolean esdirectorio = f.isDirectory();
			// A directory is only offered for deletion when punteroDir is not 0. A plain file can
			// always be deleted.
			if (!esdirectorio || punteroDir != 0) {
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setCancelable(false);
				adb.setTitle((esdirectorio ? Idioma.msg[Idioma.lengua][10] : Idioma.msg[Idioma.lengua][3]));
				adb.setMessage(Idioma.msg[Idioma.lengua][4]);
				adb.setIcon(R.drawable.elimina);
				adb.setPositiveButton(Idioma.msg[Idioma.lengua][5], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Runs only after the user confirms. The file is checked for existence
						// again, since it may have gone in the meantime.
						conformeElimnarFichero(f, esdirectorio);
						dialog.cancel();
					}
				});
				adb.setNegativeButton(Idioma.msg[Idioma.lengua][6], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				adb.show();
			}
		}
	}

	private void conformeElimnarFichero(File f, boolean esdirectorio) {
		if (f.exists()) {
			if (esdirectorio)
				Global.deleteDirectory(f);
			else
				f.delete();
			// lista con los ficheros del directorio
			relacionFicheros(diractual);
		}
	}


	// Methods relating to file settings from the cloud
		
	private void descargaIndiceNube() {
		// pongo en espera al dispositivo movil
		Bundle envio = new Bundle();
		envio.putString("titulo", Idioma.msg[Idioma.lengua][25]);
		envio.putString("msg", Idioma.msg[Idioma.lengua][26]);
		envio.putBoolean("botcancelar", true);
		Message me = new Message();
		me.setData(envio);
		// The wait dialog is posted through a Handler so it can be shown before the download
		// thread starts.
		ponEsperaExterna.sendMessage(me);
		String desde = String.format(Locale.US,"%s%s", Global.URL_NUBE, Global.IND_NUBE);
		solicitaTextoNube st = new solicitaTextoNube(0, desde, "");
		st.start();
	}

	private void descargaFicheroNube(int tipo, final String destino) {
		boolean existe = false;
		// Type 0 is a PGN file, checked against chesspos3d/downloads/<name>.pgn. Any other type is
		// a render setting, checked by name, ignoring case, against lista_renders.
		if (tipo != 0) {
			int n = lista_renders.length;
			for (int i = 0; i < n; i++) {
				if (lista_renders[i].equalsIgnoreCase(destino)) {
					existe = true;
					break;
				}
			}
		} else {
			File fmov = new File(Environment.getExternalStorageDirectory(), "chesspos3d");
			if (fmov.exists()) {
				fmov = new File(fmov, "downloads");
				if (fmov.exists()) {
					fmov = new File(fmov, destino + ".pgn");
					if (fmov.exists()) existe = true;
				}
			}
		}
		// An existing item is only overwritten after the user confirms.
		if (existe) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(String.format(Locale.US,Idioma.msg[Idioma.lengua][29], destino));
			adb.setMessage(Idioma.msg[Idioma.lengua][38]);
			adb.setIcon(R.drawable.nube48);
			adb.setPositiveButton(Idioma.msg[Idioma.lengua][5], new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					runOnUiThread(new Runnable() {
						public void run() {
							ejecutaDescargaFicheroNube(tipo, destino);
						}
					});
					dialog.cancel();
				}
			});
			adb.setNegativeButton(Idioma.msg[Idioma.lengua][6], new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			adb.show();
		} else
			ejecutaDescargaFicheroNube(tipo, destino);
	}

	private void ejecutaDescargaFicheroNube(int tipo, String destino) {
		// pongo en espera al dispositivo movil
		Bundle envio = new Bundle();
		envio.putString("titulo", String.format(Locale.US,Idioma.msg[Idioma.lengua][29], destino));
		envio.putString("msg", Idioma.msg[Idioma.lengua][26]);
		envio.putBoolean("botcancelar", true);
		Message me = new Message();
		me.setData(envio);
		ponEsperaExterna.sendMessage(me);
		String desde;
		if (tipo == 0) {
			// directorio principal
			File fmov = new File(Environment.getExternalStorageDirectory(), "chesspos3d");
			if (!fmov.exists()) Global.creaDirectorio(fmov);
			// directorio de downloads
			fmov = new File(fmov, "downloads");
			if (!fmov.exists()) Global.creaDirectorio(fmov);
			desde = String.format(Locale.US,"%s%s", Global.URL_NUBE, destino + ".pgn");
			solicitaFicheroNube sf = new solicitaFicheroNube(desde, fmov, destino + ".pgn");
			sf.start();
		} else {
			desde = String.format(Locale.US,"%s%s", Global.URL_NUBE, destino + ".txt");
			solicitaTextoNube st = new solicitaTextoNube(1, desde, destino);
			st.start();
		}
	}

	/**
	 * The list is laid out at 740x300 with an 8-pixel border. It is scaled by one factor fx for
	 * both axes so its aspect ratio stays the same, and the popup is centred on the screen.
	 */
	private void muestraIndiceNube(byte[] recibido) {
		// oculto el popup actual, si lo hubiere
		menuficheros.dismiss();
		final int ancholista = 740;
		final int altolista = 300;
		final int anchomenu = ancholista + 2 * 8;
		final int altomenu = altolista + 2 * 8;
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.ficheros_nube, vista, false);
		listaficherosnube = (ListView) layout.findViewById(R.id.listaficherosnube);
		arrayAdapterListaFicherosNube = new SimpleAdapter(this ,datoslistanube, R.layout.lista_ficheros_nube, nombresColumnasNube, idsColumnasNube);
		listaficherosnube.setAdapter(arrayAdapterListaFicherosNube);
		// lista con las posibilidades del fichero indice
		relacionFicherosNube(recibido);
		listaficherosnube.setTextFilterEnabled(true);
		listaficherosnube.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes tpficherosnube and nbficherosnube directly. Those arrays must
				// line up with the rows that relacionFicherosNube puts in datoslistanube.
				descargaFicheroNube(tpficherosnube[position],nbficherosnube[position]);
			}
		});
		// ajusto el tamano
		float fx = factorEscalaVista(anchomenu, altomenu, 10, 10, 10, 10);
		int ancholistaf = (int) (ancholista * fx);
		int altolistaf = (int) (altolista * fx);
		int anchomenuf = ancholistaf + (int) (2 * 8 * fx);
		int altomenuf = altolistaf + (int) (2 * 8 * fx);
		ajustaVista(listaficherosnube, ancholistaf, altolistaf, fx, fx);
		menuficherosnube = new PopupWindow(this);
		menuficherosnube.setContentView(layout);
		menuficherosnube.setWidth(anchomenuf);
		menuficherosnube.setHeight(altomenuf);
		menuficherosnube.setFocusable(true);
		menuficherosnube.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		menuficherosnube.showAtLocation(vista, Gravity.NO_GRAVITY, (anchopantalla - anchomenuf) / 2, posicionvista[1] + (altopantalla - altomenuf) / 2);
	}

	private Par preparaAjusteNube(String nombre, byte[] b) {
		// primero averiguo el tipo de codificacion
		String cod;
		// The b.length check keeps a body shorter than three bytes from being indexed out of
		// range.
		if (b.length > 2 && b[0] == (byte)0xEF && b[1] == (byte)0xBB && b[2] == (byte)0xBF)
			cod = "UTF-8";
		else
			cod = "windows-1252";
		String s;
		try {
			s = new String(b, cod);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new Par(-1, -1);
		}
		// Strips a byte order mark that survived decoding, so the first number parses.
		if (s.startsWith("\uFEFF")) s = s.substring(1);
		String datos[] = s.split("\n");
		// cuento los elementos
		int n = datos.length;
		while (n > 0 && datos[n-1].trim().length() == 0) n--;
		// ajusto las caracteristicas
		if (n == 33) {
			// color de fondo
			colFondo[0] = Float.parseFloat(datos[0]);
			colFondo[1] = Float.parseFloat(datos[1]);
			colFondo[2] = Float.parseFloat(datos[2]);
			// marco
			usarTexMarco = datos[3].equalsIgnoreCase("true");
			// material del marco
			materialMarco[0] = Float.parseFloat(datos[4]);		// ambiental
			materialMarco[1] = Float.parseFloat(datos[5]);		// difusa
			materialMarco[2] = Float.parseFloat(datos[6]);		// especular
			// mejora el contraste
			contrasteM = datos[7].equalsIgnoreCase("true");
			// nombre de textura del tablero
			nbtexturatablero = datos[8];
			// juego de piezas
			juegopzas3d = Integer.parseInt(datos[9]);
			// texturas de las blancas
			nbtexturapiezasb = datos[10];
			// material de las blancas
			materialB[0] = Float.parseFloat(datos[11]);		// ambiental
			materialB[1] = Float.parseFloat(datos[12]);		// difusa
			materialB[2] = Float.parseFloat(datos[13]);		// especular
			// mejora el contraste
			contrasteB = datos[14].equalsIgnoreCase("true");
			// texturas de las negras
			nbtexturapiezasn= datos[15];
			// material de las negras
			materialN[0] = Float.parseFloat(datos[16]);		// ambiental
			materialN[1] = Float.parseFloat(datos[17]);		// difusa
			materialN[2] = Float.parseFloat(datos[18]);		// especular
			// mejora el contraste
			contrasteN = datos[19].equalsIgnoreCase("true");
			// usa la luz ambiental
			usarLuzA = datos[20].equalsIgnoreCase("true");
			// peso de la luz ambiental
			pesoLuzAmbiente = Float.parseFloat(datos[21]);
			// usa la luz direccional
			usarLuzD = datos[22].equalsIgnoreCase("true");
			// peso de la luz direccional
			pesoLuzD = Float.parseFloat(datos[23]);
			// vector la luz direccional
			vectorLuzXD = Float.parseFloat(datos[24]);
			vectorLuzYD = Float.parseFloat(datos[25]);
			vectorLuzZD = Float.parseFloat(datos[26]);
			// usa la luz puntual
			usarLuzP = datos[27].equalsIgnoreCase("true");
			// peso de la luz puntual
			pesoLuzP = Float.parseFloat(datos[28]);
			// vector la luz puntual
			vectorLuzXP = Float.parseFloat(datos[29]);
			vectorLuzYP = Float.parseFloat(datos[30]);
			vectorLuzZP = Float.parseFloat(datos[31]);
			// atenuacion de la luz puntual
			atenuacionLuzP = Float.parseFloat(datos[32]);
			// The first value is 0 on success. The second comes from descargaTextura: -1 when the
			// board texture already exists locally or its folder could not be created.
			return new Par(0, descargaTextura(nbtexturatablero));
		} else {
			// error en los datos del ajuste
			muestraMensaje(0, Idioma.msg[Idioma.lengua][36], Idioma.msg[Idioma.lengua][37]);
			return new Par(-1, -1);
		}
	}

	private void incorporaAjusteNube(String nombre, int incluyetextura) {
		int i;
		// Only when a new texture was downloaded is its name appended to the board-texture list,
		// which grows by one.
		if (incluyetextura > 0) {
			// texturas del tablero
			int nt = lista_texturastablero.length;
			final String lt[] = new String[nt];
			for (i = 0; i < nt; i++) lt[i] = lista_texturastablero[i];
			lista_texturastablero = new String[nt + 1];
			for (i = 0; i < nt; i++) lista_texturastablero[i] = lt[i];
			lista_texturastablero[nt] = nbtexturatablero;
			salvaListaTexturasTablero();
			// muesto en la lista las texturas de los tableros
			adtexturastablero = new ArrayAdapter<String>(this, R.layout.listarenders, lista_texturastablero);
			cfgtexturastablero.setAdapter(adtexturastablero);
			// Selects index nt-1, the entry before the texture just appended at nt.
			cfgtexturastablero.setSelection(nt - 1);
		}
		// los ajustes
		salvaRenderDefaults(nombre);
		// compruebo que no exista previamente
		int n = lista_renders.length;
		Boolean existe = false;
		for (i = 0; i < n; i++) {
			if (lista_renders[i].equalsIgnoreCase(nombre)) {
				existe = true;
				break;
			}
		}
		// si no existe previamente
		if (!existe) {
			// se guarda
			final String lrtmp[] = new String[n];
			for (i = 0; i < n; i++) lrtmp[i] = lista_renders[i];
			lista_renders = new String[n + 1];
			for (i = 0; i < n; i++) lista_renders[i] = lrtmp[i];
			lista_renders[n] = nombre;
			salvaListaRenders();
			// muesto en la lista el ajuste
			adrender = new ArrayAdapter<String>(this, R.layout.listarenders, lista_renders);
			cfgrender.setAdapter(adrender);
			cfgrender.setSelection(n);
		}
		muestraMensaje(0, Idioma.msg[Idioma.lengua][15], String.format(Idioma.msg[Idioma.lengua][17], nombre));
	}

	private int descargaTextura(String nb) {
		int resultado = -1;
		File fmov = new File(Environment.getExternalStorageDirectory(), "chesspos3d");
		if (!fmov.exists()) Global.creaDirectorio(fmov);
		if (fmov.exists()) {
			// directorio donde se guardan las texturas, dentro del directorio ficheros
			fmov = new File(fmov, "texturas");
			if (!fmov.exists()) Global.creaDirectorio(fmov);
			if (fmov.exists()) {
				// Textures are stored as texturas/tablero_<name> with no extension, but downloaded
				// from <name>.png. A file already present is never downloaded again.
				final String destino = "tablero_" + nb;
				File ft = new File(fmov, destino);
				if (!ft.exists()) {
					String desde = String.format(Locale.US, "%s%s", Global.URL_NUBE, destino + ".png");
					resultado = Global.descargaFicheroFTP(desde, fmov, destino);
				}
			}
		}
		return resultado;
	}
}
