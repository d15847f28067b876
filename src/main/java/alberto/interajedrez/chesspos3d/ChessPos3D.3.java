package alberto.interajedrez.chesspos3d;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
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

@SuppressWarnings("deprecation")
public class ChessPos3D extends Activity {

	private boolean primeravez;

	private static float d;

	private String textointent;

	// Caracteres de figurines en la fuente TTF
	private final char[] figurinttf = {'\u00a2', '\u00a3', '\u00a6', '\u00a5', '\u00a4', '\u00a7'};
	private final String[] secfigjug = new String[24];

	private static String lista_renders[];
	private int ultrender;

	private static EditText[] fondo;
	private float colFondo[];
	private static CheckBox usartexturamarco;
	private boolean usarTexMarco;
	private static EditText[] materialmarco;
	private float materialMarco[];
	private static CheckBox contrastem;
	private boolean contrasteM;

	private static Spinner cfgtexturastablero;
	private static String lista_texturastablero[];
	private String nbtexturatablero;

	private static int juegopzas3d;

	private static Spinner cfgtexturaspiezasb;
	private static String lista_texturaspiezas[];
	private String nbtexturapiezasb;
	private static EditText[] materialb;
	private float materialB[];
	private static CheckBox contrasteb;
	private boolean contrasteB;

	private static Spinner cfgtexturaspiezasn;
	private String nbtexturapiezasn;
	private static EditText[] materialn;
	private float materialN[];
	private static CheckBox contrasten;
	private boolean contrasteN;

	private static CheckBox rluzambiente;
	private boolean usarLuzA;
	private static EditText luzambiente;
	private float pesoLuzAmbiente;

	private static CheckBox rluzdifusa;
	private boolean usarLuzD;
	private static EditText pesoluzdifusa;
	private float pesoLuzD;
	private float vectorLuzXD, vectorLuzYD, vectorLuzZD;
	private static EditText luzdifusa[];

	private static CheckBox rluzdirecta;
	private boolean usarLuzP;
	private static EditText pesoluzdirecta;
	private float pesoLuzP;
	private float vectorLuzXP, vectorLuzYP, vectorLuzZP;
	private static EditText luzdirecta[];
	private static EditText atenuacion;
	private float atenuacionLuzP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen density is stored in a static field, so it is shared by all instances.
		d = getResources().getDisplayMetrics().density;

		int res = Idioma.LeeIdiomas(getResources().openRawResource(R.raw.idioma_interfaz), 0);
		if (res != -1)
			System.out.println("x-x Error leyendo r\u00f3tulos " + res);
		res = Idioma.LeeIdiomas(getResources().openRawResource(R.raw.idioma_mensajes), 1);
		if (res != -1)
			System.out.println("x-x Error leyendo mensajes " + res);

		// Texto compartido desde otra aplicación
		textointent = "";
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		// Only plain text shared through ACTION_SEND is taken. Blank text leaves textointent as
		// the empty string.
		if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {
			String texto = intent.getStringExtra(Intent.EXTRA_TEXT);
			if (texto != null && texto.trim().length() > 0)
				textointent = texto.trim();
		}

		// This must run before the language check below, because it is what sets Idioma.lengua.
		leeConfiguracion();
		File directorioExterno = new File(Environment.getExternalStorageDirectory(), "chesspos3d");
		if (!directorioExterno.exists())
			Global.creaDirectorio(directorioExterno);

		// A negative language value after reading the configuration means there is no saved setup,
		// so this is treated as the first run. The sample game is copied and the default renders
		// are written, replacing any earlier lists.
		primeravez = Idioma.lengua == -1;
		if (primeravez) {
			if (Locale.getDefault().getISO3Language().toLowerCase(Locale.US).equals("spa"))
				Idioma.lengua = 1;
			else
				Idioma.lengua = 0;
			if (directorioExterno.exists()) {
				File fdestino = new File(directorioExterno, "seekadett_guardiamarinas.pgn");
				// The old sample is deleted so the copy always replaces it.
				if (fdestino.exists())
					fdestino.delete();
				copiaMuestra(R.raw.seekadett_guardiamarinas, fdestino);
			}
			iniciaListaRenders();
			iniciaListaTexturasTablero();
			iniciaListaTexturasPiezas();
		} else {
			leeRenders();
			leeTexturasTablero();
			leeTexturasPiezas();
		}

		File directorio = new File(directorioExterno, "analisis");
		if (!directorio.exists())
			Global.creaDirectorio(directorio);

		iniciaSonidos();

		// The secfigjug table holds four blocks of six piece glyphs, one block per HTML style, at
		// offsets 0, 6, 12 and 18. Its 24 slots must match figurinttf's 6 entries times 4.
		for (int i = 0; i < 6; i++) {
			secfigjug[i] = String.format(EtqHTML.SPANfgjug, figurinttf[i]);
			secfigjug[i + 6] = String.format(EtqHTML.SPANfgjugs, figurinttf[i]);
			secfigjug[i + 12] = String.format(EtqHTML.SPANfgjugn, figurinttf[i]);
			secfigjug[i + 18] = String.format(EtqHTML.SPANfgjugi, figurinttf[i]);
		}

		// The screen is always landscape; reverse landscape is kept only when it is the current
		// orientation.
		if (Global.obtenerOrientacion(this) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ActionBar actionBar = getActionBar();
		actionBar.hide();

		// OpenGL ES 2.0 o superior
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		// The upper 16 bits of reqGlEsVersion hold the major version, so 0x20000 means 2.0.
		// Without it the 3D setup is skipped.
		boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
		if (supportsEs2)
			prepara3D();
	}

	/**************************************************************************/
	/* Renders                 */
	/**************************************************************************/

	private void renderDefault1() {
		colFondo[0] = 0.0f;
		colFondo[1] = 0.6f;
		colFondo[2] = 0.8f;
		usarTexMarco = true;
		materialMarco[0] = 0.6f;
		materialMarco[1] = 0.6f;
		materialMarco[2] = 0.6f;
		contrasteM = true;

		nbtexturatablero = "Default";    // Textura predeterminada
		juegopzas3d = 0;                // Juego de piezas 3D
		nbtexturapiezasb = "";   	        //  Textura predeterminada
		materialB[0] = 0.9f;
		materialB[1] = 0.7f;
		materialB[2] = 0.4f;
		contrasteB = false;
		nbtexturapiezasn = "";           // Textura predeterminada
		materialN[0] = 0.8f;
		materialN[1] = 0.4f;
		materialN[2] = 0.2f;
		contrasteN = true;

		usarLuzA = true;
		pesoLuzAmbiente = 0.1f; 			// Luz ambiente
		usarLuzD = true;
		pesoLuzD = 0.9f;                    // Luz difusa de 0.9 con vector (0,-1,1)
		vectorLuzXD = 0.0f;
		vectorLuzYD = -1.0f;
		vectorLuzZD = 1.0f;
		usarLuzP = true;
		pesoLuzP = 1.5f;                    // Luz directa de 1.5 y vector (0,30,-30)
		vectorLuzXP = 0.0f;
		vectorLuzYP = 30.0f;
		vectorLuzZP = -30.0f;
		atenuacionLuzP = 0.005f;
	}

	private void renderDefault2() {
		colFondo[0] = 0.0f;
		colFondo[1] = 0.6f;
		colFondo[2] = 0.8f;
		usarTexMarco = true;
		materialMarco[0] = 0.6f;
		materialMarco[1] = 0.6f;
		materialMarco[2] = 0.6f;
		contrasteM = true;

		nbtexturatablero = "Default";    // Textura predeterminada
		juegopzas3d = 1;                // Juego de piezas 3D
		nbtexturapiezasb = "";   	    //  Textura predeterminada
		materialB[0] = 0.9f;
		materialB[1] = 0.7f;
		materialB[2] = 0.4f;
		contrasteB = false;
		nbtexturapiezasn = "";          // Textura predeterminada
		materialN[0] = 0.63f;
		materialN[1] = 0.36f;
		materialN[2] = 0.2f;
		contrasteN = true;

		usarLuzA = true;
		pesoLuzAmbiente = 0.1f;			// Luz ambiente
		usarLuzD = true;
		pesoLuzD = 0.9f;                    // Luz difusa de 0.9 con vector (0,-1,1)
		vectorLuzXD = 0.0f;
		vectorLuzYD = -1.0f;
		vectorLuzZD = 1.0f;
		usarLuzP = true;
		pesoLuzP = 1.5f;                    // Luz directa de 1.5 y vector (0,30,-30)
		vectorLuzXP = 0.0f;
		vectorLuzYP = 30.0f;
		vectorLuzZP = -30.0f;
		atenuacionLuzP = 0.01f;
	}

	/**
	 * Writes the current field values, not the dialog controls, so it can run before any view
	 * exists. iniciaListaRenders uses it to store the two built-in renders.
	 */
	private void salvaRenderDefaults(String nrender) {
		// Each render lives in its own SharedPreferences file whose name comes from the render
		// name with spaces turned into underscores and lowercased. Example: "Mi Render" maps to
		// "render_mi_render". Two names that differ only in case or in space versus underscore
		// share one file. salvaRender and leeRender build the name the same way.
		String nbsb = "render_" + nrender.replace(' ', '_').toLowerCase(Locale.US);
		SharedPreferences cfg = this.getSharedPreferences(nbsb, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cfg.edit();

		// The store is cleared first so that keys from an earlier save never survive a rewrite.
		editor.clear();
		editor.putFloat("FondoX", colFondo[0]);
		editor.putFloat("FondoY", colFondo[1]);
		editor.putFloat("FondoZ", colFondo[2]);
		editor.putBoolean("UsarTexMarco", usarTexMarco);
		editor.putFloat("materialMarcoX", materialMarco[0]);
		editor.putFloat("materialMarcoY", materialMarco[1]);
		editor.putFloat("materialMarcoZ", materialMarco[2]);
		editor.putBoolean("ContrasteM", contrasteM);
		editor.putString("NbTexturaTablero", nbtexturatablero);
		editor.putInt("JuegoPzas3d", juegopzas3d);
		editor.putString("NbTexturaPiezasB", nbtexturapiezasb);
		editor.putFloat("MaterialBX", materialB[0]);
		editor.putFloat("MaterialBY", materialB[1]);
		editor.putFloat("MaterialBZ", materialB[2]);
		editor.putBoolean("ContrasteB", contrasteB);
		editor.putString("NbTexturaPiezasN", nbtexturapiezasn);
		editor.putFloat("MaterialNX", materialN[0]);
		editor.putFloat("MaterialNY", materialN[1]);
		editor.putFloat("MaterialNZ", materialN[2]);
		editor.putBoolean("ContrasteN", contrasteN);
		editor.putBoolean("UsarLuzA", usarLuzA);
		editor.putFloat("PesoLuzAmbiente", pesoLuzAmbiente);
		editor.putBoolean("UsarLuzD", usarLuzD);
		editor.putFloat("PesoLuzD", pesoLuzD);
		editor.putFloat("luzXD", vectorLuzXD);
		editor.putFloat("luzYD", vectorLuzYD);
		editor.putFloat("luzZD", vectorLuzZD);
		editor.putBoolean("UsarLuzP", usarLuzP);
		editor.putFloat("PesoLuzP", pesoLuzP);
		editor.putFloat("luzXP", vectorLuzXP);
		editor.putFloat("luzYP", vectorLuzYP);
		editor.putFloat("luzZP", vectorLuzZP);
		editor.putFloat("AtenuacionLuzP", atenuacionLuzP);
		editor.commit();
	}

	/**
	 * Reads every value from the dialog controls. Float.parseFloat throws on an empty or
	 * non-numeric field before commit, so nothing is stored in that case.
	 */
	private void salvaRender(String nrender) {
		String nbsb = "render_" + nrender.replace(' ', '_').toLowerCase(Locale.US);
		SharedPreferences cfg = this.getSharedPreferences(nbsb, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cfg.edit();

		editor.clear();
		editor.putFloat("FondoX", Float.parseFloat(fondo[0].getText().toString()));
		editor.putFloat("FondoY", Float.parseFloat(fondo[1].getText().toString()));
		editor.putFloat("FondoZ", Float.parseFloat(fondo[2].getText().toString()));
		editor.putBoolean("UsarTexMarco", usartexturamarco.isChecked());
		editor.putFloat("materialMarcoX", Float.parseFloat(materialmarco[0].getText().toString()));
		editor.putFloat("materialMarcoY", Float.parseFloat(materialmarco[1].getText().toString()));
		editor.putFloat("materialMarcoZ", Float.parseFloat(materialmarco[2].getText().toString()));
		editor.putBoolean("ContrasteM", contrastem.isChecked());
		editor.putString("NbTexturaTablero", lista_texturastablero[cfgtexturastablero.getSelectedItemPosition()]);
		// The piece set is taken from the static field, not from a control.
		editor.putInt("JuegoPzas3d", juegopzas3d);
		// Spinner position 0 means no texture and is stored as an empty string, the same value the
		// defaults use.
		if (cfgtexturaspiezasb.getSelectedItemPosition() == 0) {
			editor.putString("NbTexturaPiezasB", "");     // Blancas sin textura
		} else {
			editor.putString("NbTexturaPiezasB", lista_texturaspiezas[cfgtexturaspiezasb.getSelectedItemPosition()]);
		}
		editor.putFloat("MaterialBX", Float.parseFloat(materialb[0].getText().toString()));
		editor.putFloat("MaterialBY", Float.parseFloat(materialb[1].getText().toString()));
		editor.putFloat("MaterialBZ", Float.parseFloat(materialb[2].getText().toString()));
		editor.putBoolean("ContrasteB", contrasteb.isChecked());
		if (cfgtexturaspiezasn.getSelectedItemPosition() == 0) {
			editor.putString("NbTexturaPiezasN", "");     // Negras sin textura
		} else {
			editor.putString("NbTexturaPiezasN", lista_texturaspiezas[cfgtexturaspiezasn.getSelectedItemPosition()]);
		}
		editor.putFloat("MaterialNX", Float.parseFloat(materialn[0].getText().toString()));
		editor.putFloat("MaterialNY", Float.parseFloat(materialn[1].getText().toString()));
		editor.putFloat("MaterialNZ", Float.parseFloat(materialn[2].getText().toString()));
		editor.putBoolean("ContrasteN", contrasten.isChecked());
		editor.putBoolean("UsarLuzA", rluzambiente.isChecked());
		editor.putFloat("PesoLuzAmbiente", Float.parseFloat(luzambiente.getText().toString()));
		editor.putBoolean("UsarLuzD", rluzdifusa.isChecked());
		editor.putFloat("PesoLuzD", Float.parseFloat(pesoluzdifusa.getText().toString()));
		editor.putFloat("luzXD", Float.parseFloat(luzdifusa[0].getText().toString()));
		editor.putFloat("luzYD", Float.parseFloat(luzdifusa[1].getText().toString()));
		editor.putFloat("luzZD", Float.parseFloat(luzdifusa[2].getText().toString()));
		editor.putBoolean("UsarLuzP", rluzdirecta.isChecked());
		editor.putFloat("PesoLuzP", Float.parseFloat(pesoluzdirecta.getText().toString()));
		editor.putFloat("luzXP", Float.parseFloat(luzdirecta[0].getText().toString()));
		editor.putFloat("luzYP", Float.parseFloat(luzdirecta[1].getText().toString()));
		editor.putFloat("luzZP", Float.parseFloat(luzdirecta[2].getText().toString()));
		editor.putFloat("AtenuacionLuzP", Float.parseFloat(atenuacion.getText().toString()));
		editor.commit();
	}

	/**
	 * The fallback values here match renderDefault2 for the black material and attenuation (0.63,
	 * 0.36, 0.2 and 0.01) but renderDefault1 for the piece set (0), so a missing key mixes the two
	 * presets.
	 */
	private void leeRender(String nrender) {
		String nbsb = "render_" + nrender.replace(' ', '_').toLowerCase(Locale.US);
		SharedPreferences cfg = this.getSharedPreferences(nbsb, Context.MODE_PRIVATE);

		colFondo[0] = cfg.getFloat("FondoX", 0.0f);
		colFondo[1] = cfg.getFloat("FondoY", 0.6f);
		colFondo[2] = cfg.getFloat("FondoZ", 0.8f);
		usarTexMarco = cfg.getBoolean("UsarTexMarco", true);
		materialMarco[0] = cfg.getFloat("materialMarcoX", 0.6f);
		materialMarco[1] = cfg.getFloat("materialMarcoY", 0.6f);
		materialMarco[2] = cfg.getFloat("materialMarcoZ", 0.6f);
		contrasteM = cfg.getBoolean("ContrasteM", true);

		nbtexturatablero = cfg.getString("NbTexturaTablero", "Default");    // Tablero por defecto
		juegopzas3d = cfg.getInt("JuegoPzas3d", 0);
		nbtexturapiezasb = cfg.getString("NbTexturaPiezasB", "");   	      //  Textura, color defecto
		materialB[0] = cfg.getFloat("MaterialBX", 0.9f);
		materialB[1] = cfg.getFloat("MaterialBY", 0.7f);
		materialB[2] = cfg.getFloat("MaterialBZ", 0.4f);
		contrasteB = cfg.getBoolean("ContrasteB", false);
		nbtexturapiezasn = cfg.getString("NbTexturaPiezasN", "");           // Color defecto
		materialN[0] = cfg.getFloat("MaterialNX", 0.63f);
		materialN[1] = cfg.getFloat("MaterialNY", 0.36f);
		materialN[2] = cfg.getFloat("MaterialNZ", 0.2f);
		contrasteN = cfg.getBoolean("ContrasteN", true);

		usarLuzA = cfg.getBoolean("UsarLuzA", true);
		pesoLuzAmbiente = cfg.getFloat("PesoLuzAmbiente", 0.1f); 			// Luz ambiente
		usarLuzD = cfg.getBoolean("UsarLuzD", true);
		pesoLuzD = cfg.getFloat("PesoLuzD", 0.9f);                    // Luz difusa de 0.9 con vector (0,-1,1)
		vectorLuzXD = cfg.getFloat("luzXD", 0.0f);
		vectorLuzYD = cfg.getFloat("luzYD", -1.0f);
		vectorLuzZD = cfg.getFloat("luzZD", 1.0f);
		usarLuzP = cfg.getBoolean("UsarLuzP", true);
		pesoLuzP = cfg.getFloat("PesoLuzP", 1.5f);                    // Luz directa de 1.5 y vector (0,30,-30)
		vectorLuzXP = cfg.getFloat("luzXP", 0.0f);
		vectorLuzYP = cfg.getFloat("luzYP", 30.0f);
		vectorLuzZP = cfg.getFloat("luzZP", -30.0f);
		atenuacionLuzP = cfg.getFloat("AtenuacionLuzP", 0.01f);

		// The fields must be loaded before they are applied and shown.
		configuraRender();
		muestraValoresRender();
	}

	private void leeRenders() {
		File directorio = new File(getFilesDir(), "dirrenders");
		if (directorio.exists()) {
			File f = new File(directorio, "lista_renders.txt");
			if (f.exists()) {
				BufferedReader entrada = null;
				try {
					entrada = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
					String sid = entrada.readLine();
					if (sid != null && sid.length() > 0) {
						// A leading byte-order mark would make parseInt fail, so it is removed
						// before parsing.
						if (sid.startsWith("\ufeff"))    // BOM UTF-8
							sid = sid.substring(1);
						if (sid.length() > 0) {
							int k = Integer.parseInt(sid);
							// The first line holds the count of saved renders, not counting
							// "Default"; the array gets one more slot so index 0 is always
							// "Default". Example: a first line of "2" gives a 3-slot array.
							lista_renders = new String[k + 1];
							int i = 0;
							lista_renders[i++] = "Default";
							if (k > 0) {
								// Every remaining line is stored with no bound check, so a file
								// with more lines than its count throws
								// ArrayIndexOutOfBoundsException here; the catch below then
								// rebuilds the default list.
								while ((sid = entrada.readLine()) != null)
									lista_renders[i++] = sid;
							}
							entrada.close();
							// Only a fully parsed list returns here. An empty file, an empty first
							// line or a parse error falls through to iniciaListaRenders, which
							// overwrites the stored renders with the two defaults.
							return;
						}
					}
				} catch (Exception er) {
					er.printStackTrace();
				}
				if (entrada != null)
					try {
						entrada.close();
					} catch (IOException ignored) {
					}
			}
		}

		iniciaListaRenders();
	}

	/**
	 * Renders must be written after each preset fills the fields, because salvaRenderDefaults
	 * reads those fields. The list file is written last, once both stores exist.
	 */
	private void iniciaListaRenders() {
		lista_renders = new String[2];
		lista_renders[0] = "Default";
		renderDefault1();
		salvaRenderDefaults(lista_renders[0]);
		lista_renders[1] = "Alternativo";
		renderDefault2();
		salvaRenderDefaults(lista_renders[1]);
		salvaListaRenders();
		ultrender = 0;
	}

	private void salvaListaRenders() {
		File directorio = new File(getFilesDir(), "dirrenders");
		if (!directorio.exists())
			Global.creaDirectorio(directorio);
		File f = new File(directorio, "lista_renders.txt");
		if (f.exists()) {
			f.delete();
		}

		OutputStreamWriter salida = null;
		try {
			// The file is read back as UTF-8, but this writer uses the platform default charset.
			salida = new OutputStreamWriter(new FileOutputStream(f));
			// The count written is length - 1 and the loop starts at 1, because "Default" is never
			// written; leeRenders adds it back at index 0. The two methods must agree on this
			// layout.
			salida.write(String.format("%d\n", lista_renders.length - 1));
			for (int i = 1; i < lista_renders.length; i++) {
				salida.write(lista_renders[i]);
				salida.write('\n');
			}
		} catch (FileNotFoundException enf) {
			muestraMensaje(0, String.format(Idioma.msg[Idioma.lengua][1],
					f.getName()), enf.getMessage());
		} catch (IOException eio) {
			muestraMensaje(0, String.format(Idioma.msg[Idioma.lengua][1],
					f.getName()), eio.getMessage());
		} finally {
			if (salida != null)
				try {
					salida.close();
				} catch (IOException ignored) {
				}
		}
	}

}
