package alberto.interajedrez.chesspos3d;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ChessPos3D extends Activity {
	// Configuracion del juego
	private static	int     juegopzas3d;          // piezas a emplear en el juego
	private static	boolean sonidoactivo = true;
	public	static	boolean marcarultmov;
	public  static	boolean vercoordenadas;      // ver o no las coordenadas en la mesa
	// Configuracion del juego 3D
	private static	CheckBox cbultjugada, cbsonido;
	private static  CheckBox cfgcoordenadas;
	private static	int      altopantalla, anchopantalla;
	private static  ViewGroup vista;
	private static	ImageButton blistapartidas;
	// Configuracion de la vista en 3D
	private 		Mesa 	mesa;
	private static 	Mesa3D	mesa3d;
	private static 	Spinner cfgmodelospiezas;
	private static  Spinner cfgtexturastablero;
	private static  Spinner cfgtexturaspiezasn;
	private static  Spinner cfgtexturaspiezasb;
	private	final int[]		posicionvista;
	private static	String[] lista_texturastablero;
	private static	String[] lista_texturaspiezas;
	private static 	EditText[] fondo;
	private static 	EditText[] materialn, materialb, materialmarco;
	private static 	CheckBox contrasteb, contrasten, usartexturamarco, contrastem;
	private static 	EditText[] luzdifusa, luzdirecta;
	private static 	EditText   luzambiente, pesoluzdifusa, pesoluzdirecta, atenuacion;
	private static 	CheckBox   rluzambiente, rluzdifusa, rluzdirecta;
	// Dialogo Explorador de ficheros
	private static String			diractual;           //directorio de trabajo actual
	private static String[]			nbficheros;
	private 	   String	    	baseweb;
	private static int				punteroDir;
	private static String[]			nbDir;               // directorios antiguos
	private static PopupWindow 		menuficheros;
	private static ImageButton		homedir, retrocededir;
	private static TextView         rdiractual;
	private static ListView         listaficheros;		// desplegamos los archivos en el menu
	private static SimpleAdapter 	arrayAdapterListaFicheros;
	private static final String[]   nombresColumnas;
	private static final int[]		idsColumnas;
	private static ArrayList<HashMap<String,String>> datoslista;
	// Manejo de partidas en ficheros PGN
	private static ArrayList<Integer>	entradasFicheroPGN;
	private static int      	ultEntradaFicheroPGN;
	// Recupera los datos de configuración para pintar su menú
	public void muestraValoresRender() {
		fondo[0].setText(String.format(Locale.US,"%.3f",mesa3d.traza3d.getFondo(0)));
		fondo[1].setText(String.format(Locale.US,"%.3f",mesa3d.traza3d.getFondo(1)));
		fondo[2].setText(String.format(Locale.US,"%.3f",mesa3d.traza3d.getFondo(2)));
		usartexturamarco.setChecked(mesa3d.traza3d.usarTexMarco);
		materialmarco[0].setText(String.format(Locale.US,"%.3f",mesa3d.traza3d.getMaterialMarco(0)));
		materialmarco[1].setText(String.format(Locale.US,"%.3f",mesa3d.traza3d.getMaterialMarco(1)));
		materialmarco[2].setText(String.format(Locale.US,"%.3f",mesa3d.traza3d.getMaterialMarco(2)));
		contrastem.setChecked(mesa3d.traza3d.contrasteM);
		int i;
		// If no name matches, the spinner keeps its previous selection.
		for (i=0;i<lista_texturastablero.length;i++) {
			if (Traza3D.nbtexturatablero.equalsIgnoreCase(lista_texturastablero[i])) {
				cfgtexturastablero.setSelection(i);
				break;
			}
		}
		cfgmodelospiezas.setSelection(juegopzas3d);
		// An empty texture name means no texture, which is item 0 in the spinner. For that reason
		// the search for a name starts at item 1.
		if (Traza3D.nbtexturapiezasb.length()!=0)	{
			for (i=1; i<lista_texturaspiezas.length; i++) {
				if (Traza3D.nbtexturapiezasb.equalsIgnoreCase(lista_texturaspiezas[i])) {
					cfgtexturaspiezasb.setSelection(i);
					break;
				}
			}
		} else { // no usamos texturas
			cfgtexturaspiezasb.setSelection(0);
		}
		if (Traza3D.nbtexturapiezasn.length()!=0) {
			for (i=1; i<lista_texturaspiezas.length; i++) {
				if (Traza3D.nbtexturapiezasn.equalsIgnoreCase(lista_texturaspiezas[i])) {
					cfgtexturaspiezasn.setSelection(i);
					break;
				}
			}
		} else {
			cfgtexturaspiezasn.setSelection(0);
		}
		float [] vm=mesa3d.traza3d.getMaterial();
		// getMaterial returns six values: indices 0 to 2 are for white and 3 to 5 are for black,
		// in the same order that botSelMaterial builds them.
		for (i=0; i<3; i++) {
			materialb[i].setText(String.format(Locale.US,"%.3f",vm[i]));
		}
		contrasteb.setChecked(mesa3d.traza3d.contrasteB);
		for (i=0; i<3; i++) {
			materialn[i].setText(String.format(Locale.US,"%.3f",vm[i+3]));
		}
		contrasten.setChecked(mesa3d.traza3d.contrasteN);

		rluzambiente.setChecked(mesa3d.traza3d.usarLuzA);
		luzambiente.setText(String.format(Locale.US,"%.2f",mesa3d.traza3d.getLuzAmbiente()));
		rluzdifusa.setChecked(mesa3d.traza3d.usarLuzD);
		pesoluzdifusa.setText(String.format(Locale.US,"%.2f",mesa3d.traza3d.getPesoLuzDifusa()));
		luzdifusa[0].setText(String.format(Locale.US,"%.3f",mesa3d.traza3d.getLuzXD()));
		luzdifusa[1].setText(String.format(Locale.US,"%.3f",mesa3d.traza3d.getLuzYD()));
		luzdifusa[2].setText(String.format(Locale.US,"%.3f",mesa3d.traza3d.getLuzZD()));
		rluzdirecta.setChecked(mesa3d.traza3d.usarLuzP);
		pesoluzdirecta.setText(String.format(Locale.US,"%.2f",mesa3d.traza3d.getPesoLuzDirecta()));
		luzdirecta[0].setText(String.format(Locale.US,"%.1f",mesa3d.traza3d.getLuzXP()));
		luzdirecta[1].setText(String.format(Locale.US,"%.1f",mesa3d.traza3d.getLuzYP()));
		luzdirecta[2].setText(String.format(Locale.US,"%.1f",mesa3d.traza3d.getLuzZP()));
		atenuacion.setText(String.format(Locale.US,"%.4f",mesa3d.traza3d.atenuacion));
	}
	// Ultimo movimiento indicamos con una marca
	public void botUltJugada(View v) {
		// Sets both the renderer flag and the shared static flag to the same checkbox value before
		// redrawing.
		mesa3d.traza3d.marcarultmov=marcarultmov=cbultjugada.isChecked();
		mesa3d.requestRender();
	}
	// Con o sin sonido?
	public void botSonido(View v) {
		sonidoactivo = cbsonido.isChecked();
	}
	// Color del fondo del menú Model-Render
	public void botSelFondo(View v) {
		// Float.parseFloat throws on an empty or non-numeric field, so the handler stops there and
		// does not redraw.
		mesa3d.traza3d.setFondo(0,Float.parseFloat(fondo[0].getText().toString()));
		mesa3d.traza3d.setFondo(1,Float.parseFloat(fondo[1].getText().toString()));
		mesa3d.traza3d.setFondo(2,Float.parseFloat(fondo[2].getText().toString()));
		mesa3d.requestRender();
		muestraValoresRender();
	}
	// Pesos de los diferentes materiales en el menú Model-Render
	public void botSelMaterial(View v) {
		float [] vm=new float[6];
		vm[0]=Float.parseFloat(materialb[0].getText().toString());
		vm[1]=Float.parseFloat(materialb[1].getText().toString());
		vm[2]=Float.parseFloat(materialb[2].getText().toString());
		vm[3]=Float.parseFloat(materialn[0].getText().toString());
		vm[4]=Float.parseFloat(materialn[1].getText().toString());
		vm[5]=Float.parseFloat(materialn[2].getText().toString());
		mesa3d.traza3d.setMaterial(vm);
		mesa3d.requestRender();
		muestraValoresRender();
	}
	// Contraste blancas en el menú Model-Render
	public void checkContrasteBlancas(View v) {
		mesa3d.traza3d.contrasteB=contrasteb.isChecked();
		mesa3d.requestRender();
		muestraValoresRender();
	}
	// Contraste negras en el menú Model-Render
	public void checkContrasteNegras(View v) {
		mesa3d.traza3d.contrasteN=contrasten.isChecked();
		mesa3d.requestRender();
		muestraValoresRender();
	}
	// Toggle textura marco en el menú Model-Render
	public void checkUsarTexturaMarco(View v) {
		mesa3d.traza3d.usarTexMarco=usartexturamarco.isChecked();
		mesa3d.requestRender();
		muestraValoresRender();
	}
	// Valores del material del marco en el menú Model-Render
	public void botSelMaterialMarco(View v) {
		mesa3d.traza3d.setMaterialMarco(0, Float.parseFloat(materialmarco[0].getText().toString()));
		mesa3d.traza3d.setMaterialMarco(1, Float.parseFloat(materialmarco[1].getText().toString()));
		mesa3d.traza3d.setMaterialMarco(2, Float.parseFloat(materialmarco[2].getText().toString()));
		mesa3d.requestRender();
		muestraValoresRender();
	}
	// Contraste del marco en el menú Model-Render
	public void checkContrasteMarco(View v) {
		mesa3d.traza3d.contrasteM=contrastem.isChecked();
		mesa3d.requestRender();
		muestraValoresRender();
	}
	// Toggle iluminacion Ambiente en el menú Model-Render
	public void checkLuzAmbiente(View v) {
		mesa3d.traza3d.usarLuzA=rluzambiente.isChecked();
		mesa3d.requestRender();
		muestraValoresRender();
	}
	// Configura la iluminacion Ambiente en el menú Model-Render
	public void botSelLuzAmbiente(View v) {
		mesa3d.traza3d.setLuzAmbiente(Float.parseFloat(luzambiente.getText().toString()));
		mesa3d.requestRender();
		muestraValoresRender();
	}
	// Toggle iluminacion difusa en el menú Model-Render
	public void checkLuzDifusa(View v) {
		mesa3d.traza3d.usarLuzD=rluzdifusa.isChecked();
		mesa3d.requestRender();
		muestraValoresRender();
	}
	// Configura la iluminacion difusa en el menú Model-Render
	public void botSelLuzDifusa(View v) {
		// No requestRender is called here. The redraw is left to mesa3d.setLuzDifusa.
		mesa3d.traza3d.setPesoLuzDifusa(Float.parseFloat(pesoluzdifusa.getText().toString()));
			float [] componente=new float[3];
			for (int i=0; i<3; i++) {
				componente[i]=Float.parseFloat(luzdifusa[i].getText().toString());
			}
			mesa3d.setLuzDifusa(componente);
		muestraValoresRender();
	}
	// Toggle iluminacion directa en el menú Model-Render
	public void checkLuzDirecta(View v) {
		mesa3d.traza3d.usarLuzP=rluzdirecta.isChecked();
		mesa3d.requestRender();
		muestraValoresRender();
	}
	// Configura la iluminacion directa en el menú Model-Render
	public void botSelLuzDirecta(View v) {
		mesa3d.traza3d.setPesoLuzDirecta(Float.parseFloat(pesoluzdirecta.getText().toString()));
			float [] componente=new float[3];
			for (int i=0; i<3; i++) {
				componente[i]=Float.parseFloat(luzdirecta[i].getText().toString());
			}
			mesa3d.setLuzDirecta(componente);
			// Attenuation is read last, after the light position has been set. A parse failure in
			// the position fields leaves the attenuation unchanged.
			mesa3d.traza3d.atenuacion=Float.parseFloat(atenuacion.getText().toString());
		muestraValoresRender();
	}
	// Muestra o no las coordenadas del tablero
	public void botVerCoordenadas(View v) {
		vercoordenadas = cfgcoordenadas.isChecked();
		mesa.vercoordenadas=vercoordenadas;
		mesa.refrescamesa();
	}
	// Explorador de ficheros interno
	public void botHomeDir(View v) {
		// Going home resets the history so that the storage root is entry 0 again.
		File dirRaizExterno = Environment.getExternalStorageDirectory();
		diractual = dirRaizExterno.getAbsolutePath();
		punteroDir = 0;
		nbDir[0]=diractual;
		relacionFicheros(diractual);
	} 
	public void botRetrocedeDir(View v) {
		// Already at the first directory, so there is nothing to go back to.
		if (punteroDir == 0) {
			return;
		} else {
			punteroDir--;
			diractual=nbDir[punteroDir];
			relacionFicheros(diractual);
		}
	}
	private void muestraFicheros() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.ficheros, vista, false);
		homedir=(ImageButton)layout.findViewById(R.id.homedir);
		retrocededir=(ImageButton)layout.findViewById(R.id.retrocededir);
		rdiractual=(TextView)layout.findViewById(R.id.rdiractual);
		ImageButton finube=(ImageButton)layout.findViewById(R.id.nube);
		ImageButton explorador=(ImageButton)layout.findViewById(R.id.explorador);
		listaficheros = (ListView)layout.findViewById(R.id.listaficheros);
		arrayAdapterListaFicheros = new SimpleAdapter(this, datoslista, R.layout.lista_ficheros, nombresColumnas, idsColumnas);
		listaficheros.setAdapter(arrayAdapterListaFicheros);
		// A punteroDir of -1 means the explorer has never been opened. It then starts at the root
		// of external storage, which is history entry 0.
		if (punteroDir==-1) { // la primera vez que entramos en diractual ponemos el directorio raiz del movil
			File dirRaizExterno = Environment.getExternalStorageDirectory();
			diractual = dirRaizExterno.getAbsolutePath();
			punteroDir = 0;
			nbDir[0]=diractual;
		}
		relacionFicheros(diractual);
		listaficheros.setTextFilterEnabled(true);
		listaficheros.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
				// At the root level (punteroDir 0) the '..' entry does nothing, so the user cannot
				// go above the first directory.
				if (punteroDir==0&&nbficheros[position].equalsIgnoreCase(Idioma.msg[Idioma.lengua][2])) { // es opción .. ?
					return;
				}
				File fichero = new File(diractual,nbficheros[position]);
				if (fichero.isDirectory()) {
					diractual=fichero.getAbsolutePath();
					// Going into a directory pushes it onto the nbDir history. nbDir has a fixed
					// size, so the nesting depth is limited by its length.
					punteroDir++;
					nbDir[punteroDir]=diractual;
					relacionFicheros(diractual);
				} else {
					menuficheros.dismiss();
					if (fichero.exists()) {
						baseweb=String.format(Locale.US,"file://%s/", diractual);
						leeFicheroPGN(fichero);
						blistapartidas.setEnabled(entradasFicheroPGN.size()>0);
						muestraPartidas();
						// Reset after the game list is shown, so no game from the new file counts
						// as previously chosen.
						ultEntradaFicheroPGN=-1;
					}
				}
				return;
			}
		});
		listaficheros.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				eliminaFichero(position);   // borramos ese fichero
				return true;
			}
		});
		// Redimensionamos el menu del explorador de ficheros para que se adapte a la pantalla
		int ancholista=760, altolista=300, dimboton=48, margen=10, separador=8, 
				altomenu=dimboton+altolista+2*separador,
				anchomenu=ancholista+2*separador;
		// Factor de escala para ajustarse a la resolución de la pantalla
		float factorescala=factorEscalaVista(anchomenu,altomenu,margen,margen,margen,margen);
		// Redimensionamos los botones para que se adapten a la pantalla
		ancholista*=factorescala;
		altolista*=factorescala;
		dimboton*=factorescala;
		// The menu size is recomputed from the scaled parts, so the popup stays the same size as
		// its contents after the int truncations.
		anchomenu=ancholista+(int)(2*separador*factorescala);
		altomenu=dimboton+altolista+(int)(2*separador*factorescala);
		ajustaVista(homedir,dimboton,dimboton,factorescala,factorescala);
		ajustaVista(retrocededir,dimboton,dimboton,factorescala,factorescala);
		// The path label takes the width that remains after three button widths in the top row.
		ajustaVista(rdiractual,ancholista-3*dimboton,dimboton,factorescala,factorescala);
		ajustaVista(finube,dimboton,dimboton,factorescala,factorescala);
		ajustaVista(explorador,dimboton,dimboton,factorescala,factorescala);
		ajustaVista(listaficheros,ancholista,altolista,factorescala,factorescala);
		// Abrimos la ventana emergente
		menuficheros = new PopupWindow(this);
		menuficheros.setContentView(layout);
		menuficheros.setWidth(anchomenu);
		menuficheros.setHeight(altomenu);
		menuficheros.setFocusable(true);
		menuficheros.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		// Centered horizontally, and vertically within the screen height, offset by the y position
		// of the view.
		menuficheros.showAtLocation(vista, Gravity.NO_GRAVITY,(anchopantalla-anchomenu)/2,
				posicionvista[1]+(altopantalla-altomenu)/2);
			}
	/**
	 * Rebuilds the file list for direc: row 0 of nbficheros is always the localized parent entry,
	 * then only subdirectories and .pgn/.txt files sorted with directories first. Home and back
	 * are enabled only when punteroDir is above 0.
	 */
	private void relacionFicheros(String direc) {
		// muestra en el textview en que directorio estamos
		rdiractual.setText(direc);
		homedir.setEnabled(punteroDir>0);
		retrocededir.setEnabled(punteroDir>0);
		int i=0,n=0,j,k=0;
		datoslista.clear();
		nbficheros = new String[1];
		nbficheros[0]=Idioma.msg[Idioma.lengua][2]; // primer elemento representa a '..'
		File directorioExterno = new File(direc);
		File[] ficheros = directorioExterno.listFiles();
		// listFiles returns null when the path is unreadable or is not a directory. In that case
		// the list stays empty and only the '..' entry remains in nbficheros.
		if (ficheros!=null&&ficheros.length>0) { // permisos de lectura?
			String[] listatmp = new String[ficheros.length];
			int [] tipotmp = new int[ficheros.length];
			for (i = 0; i<ficheros.length; i++) {
				if (!ficheros[i].isDirectory()) {  // sólo presentamos ficheros pgn/txt
					String nombre=ficheros[i].getName();
					if (nombre.toLowerCase(Locale.US).endsWith(".pgn") || nombre.toLowerCase(Locale.US).endsWith(".txt")) {
						tipotmp[n]=1;
						listatmp[n++]=nombre;
					}
				} else {
					tipotmp[n]=0;
					listatmp[n++]=ficheros[i].getName();
				}
			}
			if (n > 0) {
				// Algoritmo de Shell para ordenar nombres de fichero y directorios
				int[] indiceordenado = new int[n];
				String[] cadenaordenada = new String[n];
				for (i = 0; i<n; i++) {
					indiceordenado[i] = i;
					// The sort key is the type digit followed by the lowercased name, so "0docs"
					// (a directory) sorts before "1game.pgn" (a file), and case is ignored within
					// each group.
					cadenaordenada[i] = Integer.toString(tipotmp[i])+listatmp[i].toLowerCase(Locale.US);
				}
				// Shell sort with a halving gap: for n=7 the gaps are 3 and then 1. The final pass
				// with gap 1 leaves the keys fully ordered, and indiceordenado records where each
				// entry came from.
				int inc = n, imax, indice_tmp;
				int imin;
				String minimo_tmp;
				do {
					inc /= 2;
					imax = n - inc - 1;
					do {
						imin = -1;
						for (i = 0; i<=imax; i++) {
							j = i+inc;
							if (ComparaCadenas(cadenaordenada[i], cadenaordenada[j])==1) {
								indice_tmp = indiceordenado[i];
								indiceordenado[i] = indiceordenado[j];
								indiceordenado[j] = indice_tmp;
								minimo_tmp = cadenaordenada[i];
								cadenaordenada[i] = cadenaordenada[j];
								cadenaordenada[j] = minimo_tmp;
								imin = i;
							}
						}
						// The next sweep stops at the last swap minus the gap, because entries
						// beyond it are already in order for this gap. imin=-1 means no swap
						// happened and this gap is finished.
						imax = imin-inc;
					} while (imin!=-1);
				} while (inc > 1);
				// Los nombres-datos los hemos trasladado al vector de cadenas nbficheros[] según 
				// indiceordenado[] y cadenaordenada[]
				nbficheros = new String[n];
				for (i = 0; i<n; i++) {
					j = indiceordenado[i];
					nbficheros[i] = listatmp[j];
					HashMap<String, String> filamap = new HashMap<String, String>();
					// The first column holds the localized directory marker for directories and is
					// empty for files.
					filamap.put(nombresColumnas[k], tipotmp[j]==1?"":Idioma.msg[Idioma.lengua][11]);
					filamap.put(nombresColumnas[k+1], nbficheros[i]);
					datoslista.add(filamap);
				}
			}
		}
		arrayAdapterListaFicheros.notifyDataSetChanged();
		// seleccionamos el primer elemento de la lista
		if (n>0) {
			listaficheros.setSelection(0);
		}
	}
	/**
	 * Compares character by character by char code. When one string is a prefix of the other, the
	 * longer one sorts after it ("ab" > "a"). Equal strings return 0.
	 */
	private int ComparaCadenas(String a, String b) {
		int i,lm,ret=-1;
		if (a.length()<b.length()) {
			lm=a.length();
		} else  {
			lm=b.length();
		}
		for (i=0; i<lm; i++) {
			if (a.charAt(i)<b.charAt(i)) {
				return -1;
			} else if (a.charAt(i)>b.charAt(i)) {
				return 1;
			}
		}
		if (a.length()==b.length()) {
			ret=0;
		} else if (a.length()>=b.length()) {
			ret=1;
		}
		return ret;
	}
	// Lanzamos el explorador de fichero de Android, podrá ser usado según las aplicaciones instaladas
	public void botExploradorFicheros(View v) {
		menuficheros.dismiss();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("file/*");
		try {
			startActivityForResult(intent, 0);
		} catch (Exception e) {
			muestraMensaje(0, Idioma.msg[Idioma.lengua][9], Idioma.msg[Idioma.lengua][8]);
		}
	}
	public void botExploradorNube(View v) {
		descargaIndiceNube();
	}
	// Llamada de respuesta que devuelve datos a estaActivity
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0: // Cargamos el fichero PGN seleccionado
			// The file is only read when the result carries a URI with a non-empty path. Results
			// with any other request code are ignored.
			if (data!=null&&data.getData()!=null) {
				// Only the path of the URI is used, so the chosen document is read as a local
				// file.
				if (data.getData().getPath().length()!=0) {
					leeFicheroPGN(new File(data.getData().getPath()));
					blistapartidas.setEnabled(entradasFicheroPGN.size()>0);
					muestraPartidas();
					ultEntradaFicheroPGN=-1;
				}
			}
			break;
		}
	}
}
