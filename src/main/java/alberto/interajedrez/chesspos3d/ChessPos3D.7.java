package alberto.interajedrez.chesspos3d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ChessPos3D extends Activity {

	public PartidaPGN pgn = new PartidaPGN();
	public int regactual = -1;
	public static int tipovista;
	public static int tiempopp;
	public static boolean marcarultmov;
	private int vartamfuente;
	private int ultrender;
	private int ultjugadavista;
	private static int anchopantalla;
	private static int altopantalla;
	private static ViewGroup vista;
	private static float d;
	private Mesa mesa;
	private static Mesa3D mesa3d;
	private static ImageButton b2d;
	private static boolean cargandoelemento = false;
	private static int ladomesa;

	private static ViewSwitcher zonaderecha;
	private static int anchozonaderecha;

	// LATERAL DERECHO
	private static CheckBox cbultjugada;
	private static Spinner cfgrender;
	private static Spinner cfgidioma;
	private static SeekBar cfgtamfuente;
	private static SeekBar cfgvelocidad;
	private static CheckBox cbsonido;
	private static boolean sonidoactivo = true;
	/**
	 * Links tapped inside the info page open in the external browser and close the popup.
	 * Returning true stops the WebView from loading them itself.
	 */
	private class clientePaginaInfo extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			if (vistainfo!=null)
				vistainfo.dismiss();
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(launchBrowser);
			return true;
		}
		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			muestraMensaje(0, Idioma.msg[Idioma.lengua][39] ,
					String.format (Locale.US, Idioma.msg[Idioma.lengua][40] , errorCode, description, failingUrl) );
			// Load errors are shown to the user in the current language before the default
			// handling runs.
			super.onReceivedError (view, errorCode, description,	failingUrl);
		}
	}
	private static PopupWindow vistainfo;

	// FICHERO LEIDO
	private static File ficheroPGN;
	private static String codificacionficheroPGN;
	private static PopupWindow ventanapartidas;
	private static ArrayList <Integer> entradasFicheroPGN;
	private static int ultEntradaFicheroPGN;
	private static ListView listapartidas;
	private static AdaptadorListaPartidas adaptadorlistapartidas;
	private float flistapartidas;

	// PANEL PINCIPAL 2D
	private static int fondobotpiezas;
	private static ImageButton banaliza;
	private static ImageButton bauto;
	private boolean reproauto;
	// PANEL LATERAL 2D
	private static ImageButton btorneo;

	// PANEL ANALISIS
	public static boolean mostrandoanalisis = false;
	private int turnoinianalisis;
	private int enroqueinianalisis;
	private int cpinianalisis;
	private int[][] tableroinianalisis;
	private int turnoanalisis;
	private int enroqueanalisis;
	private int cpanalisis;
	private final int[] posicionvista;
	private static PopupWindow panelanalisis;
	private String posicionfenanalisis;

	// PANEL TORNEO
	private static ImageButton bsaltorneo;
	private static int NPANELESTORNEO;
	private static int[] idpanelmesatorneo;
	private static int[] idselmesatorneo;
	private static int[] idmesatorneo;
	private static int[] idblancasmesatorneo;
	private static int[] idnegrasmesatorneo;
	private static int[] idturnonegrastorneo;
	private static int[] idturnoblancastorneo;
	private static int[] idruntorneo;
	private static int[] idecortoblancastorneo;
	private static int[] idelargoblancastorneo;
	private static int[] idecortonegrastorneo;
	private static int[] idelargonegrastorneo;
	private static int[] idrcaptorneo;
	private static int[] idcaptorneo;
	private static int[] idnummesatorneo;
	private static boolean scrolltorneobloqueado;
	private static View[] panelmesatorneo;
	private static ImageView[] selmesatorneo;
	private static Mesita[] mesatorneo;

	private static int mesatorneosel;
	private static EditText[] blancasmesatorneo;
	private static EditText[] negrasmesatorneo;
	private static CheckBox[] turnonegras;
	private static CheckBox[] turnoblancas;
	private static ImageView[] runtorneo;
	private static CheckBox[] ecortoblancastorneo;
	private static CheckBox[] elargoblancastorneo;
	private static CheckBox[] ecortonegrastorneo;
	private static CheckBox[] elargonegrastorneo;
	private static TextView[] rcaptorneo;
	private static EditText[] captorneo;
	private static TextView[] nummesatorneo;

	// PANEL TORNEO LATERAL IZQ
	private HorizontalScrollView scrolltorneo;
	private static ViewSwitcher cfg2d3d;
	private static ImageView bposinicialtorneo;
	private static ImageView bvaciotorneo;
	private static ImageView bcolortorneo;
	private static ImageView breyt;
	private static ImageView bdamat;
	private static ImageView btorret;
	private static ImageView balfilt;
	private static ImageView bcaballot;
	private static ImageView bpeont;
	private static ImageView bnadat;

	private static int anchopaneltorneo;

	/**
	 * Builds the analysis start state from the selected tournament board and its panel controls.
	 * It requires mesatorneosel to be a valid panel index, because it is used without a -1 check.
	 */
	private void preparaPosicionAnalisisTorneo() {
		tableroinianalisis = mesatorneo[mesatorneosel].HazPosicionActualLaInicialTorneo();
		int turno;
		// Black is to move whenever the white-turn box is unchecked. The black-turn checkbox is
		// not consulted here.
		if (turnoblancas[mesatorneosel].isChecked())
			turno = 0;
		else
			turno = 1;
		turnoinianalisis = turno;
		turnoanalisis = turno;
		// Enroques como bits: 1 corto blancas, 2 largo blancas, 4 corto negras, 8 largo negras
		enroqueinianalisis = 0;
		if (ecortoblancastorneo[mesatorneosel].isChecked())
			enroqueinianalisis++;
		if (elargoblancastorneo[mesatorneosel].isChecked())
			enroqueinianalisis += 2;
		if (ecortonegrastorneo[mesatorneosel].isChecked())
			enroqueinianalisis += 4;
		if (elargonegrastorneo[mesatorneosel].isChecked())
			enroqueinianalisis += 8;
		enroqueanalisis = enroqueinianalisis;
		// Casilla de captura al paso en notacion algebraica ("e3") convertida a indice 0..63
		int casillacaptura;
		if (captorneo[mesatorneosel].getText().length() == 2)
			casillacaptura = captorneo[mesatorneosel].getText().charAt(0) - 'a'
					+ (captorneo[mesatorneosel].getText().charAt(1) - '1') * 8;
		else
			casillacaptura = -1;
		cpinianalisis = casillacaptura;
		cpanalisis = casillacaptura;
		int pza;
		int desde;
		int hasta;
		// Describes the last double pawn push for the FEN encoder. When White is to move, the en
		// passant square lies on Black's side, so a black pawn (-1) went from cp+8 to cp-8. For
		// example, cp 44 (e6) gives from 52 and to 36. With no square, all three stay 0.
		if (cpinianalisis == -1) {
			pza = 0;
			desde = 0;
			hasta = 0;
		} else if (turnoinianalisis == 0) {
			pza = -1;
			desde = cpinianalisis + 8;
			hasta = cpinianalisis - 8;
		} else {
			pza = 1;
			desde = cpinianalisis - 8;
			hasta = cpinianalisis + 8;
		}
		// The move number is fixed at 1, because a composed tournament position carries no game
		// history.
		posicionfenanalisis = CodificaFEN(mesatorneo[mesatorneosel].tablero, turnoinianalisis, enroqueinianalisis, 1,
				pza, desde, hasta);
	}

	private void creaPanelesTorneo() {
		scrolltorneo = (HorizontalScrollView) findViewById(R.id.scrolltorneo);
		scrolltorneo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so the strip cannot be scrolled while a
				// tournament analysis runs (see botRunTorneo).
				return scrolltorneobloqueado;
			}
		});
		bsaltorneo = (ImageButton) findViewById(R.id.bsaltorneo);
		bposinicialtorneo = (ImageView) findViewById(R.id.bposinicialtorneo);
		bvaciotorneo = (ImageView) findViewById(R.id.bvaciotorneo);
		bcolortorneo = (ImageView) findViewById(R.id.bcolortorneo);
		breyt = (ImageView) findViewById(R.id.breytorneo);
		bdamat = (ImageView) findViewById(R.id.bdamatorneo);
		btorret = (ImageView) findViewById(R.id.btorretorneo);
		balfilt = (ImageView) findViewById(R.id.balfiltorneo);
		bcaballot = (ImageView) findViewById(R.id.bcaballotorneo);
		bpeont = (ImageView) findViewById(R.id.bpeontorneo);
		bnadat = (ImageView) findViewById(R.id.bnadatorneo);
		breyt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seleccionaHerraTorneo(8);
			}
		});
		bdamat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seleccionaHerraTorneo(6);
			}
		});
		btorret.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seleccionaHerraTorneo(5);
			}
		});
		balfilt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seleccionaHerraTorneo(3);
			}
		});
		bcaballot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seleccionaHerraTorneo(2);
			}
		});
		bpeont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seleccionaHerraTorneo(1);
			}
		});
		bnadat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seleccionaHerraTorneo(0);
			}
		});
		// Every panel array must already be allocated with NPANELESTORNEO entries, and every id
		// array must hold matching layout ids.
		for (int i = 0; i < NPANELESTORNEO; i++) {
			panelmesatorneo[i] = findViewById(idpanelmesatorneo[i]);
			selmesatorneo[i] = (ImageView) findViewById(idselmesatorneo[i]);
			mesatorneo[i] = (Mesita) findViewById(idmesatorneo[i]);
			blancasmesatorneo[i] = (EditText) findViewById(idblancasmesatorneo[i]);
			negrasmesatorneo[i] = (EditText) findViewById(idnegrasmesatorneo[i]);
			turnonegras[i] = (CheckBox) findViewById(idturnonegrastorneo[i]);
			turnoblancas[i] = (CheckBox) findViewById(idturnoblancastorneo[i]);
			runtorneo[i] = (ImageView) findViewById(idruntorneo[i]);
			ecortoblancastorneo[i] = (CheckBox) findViewById(idecortoblancastorneo[i]);
			elargoblancastorneo[i] = (CheckBox) findViewById(idelargoblancastorneo[i]);
			ecortonegrastorneo[i] = (CheckBox) findViewById(idecortonegrastorneo[i]);
			elargonegrastorneo[i] = (CheckBox) findViewById(idelargonegrastorneo[i]);
			rcaptorneo[i] = (TextView) findViewById(idrcaptorneo[i]);
			captorneo[i] = (EditText) findViewById(idcaptorneo[i]);
			nummesatorneo[i] = (TextView) findViewById(idnummesatorneo[i]);
		}
	}

	private void quitaFondosTorneo() {
		breyt.setBackgroundColor(fondobotpiezas);
		bdamat.setBackgroundColor(fondobotpiezas);
		btorret.setBackgroundColor(fondobotpiezas);
		balfilt.setBackgroundColor(fondobotpiezas);
		bcaballot.setBackgroundColor(fondobotpiezas);
		bpeont.setBackgroundColor(fondobotpiezas);
		bnadat.setBackgroundColor(fondobotpiezas);
	}

	public void botPosicionInicialTorneo (View v) {
		if (mesatorneosel != -1) {
			mesatorneo[mesatorneosel].posicionInicialClasica();
			mesatorneo[mesatorneosel].refrescamesa();
			ecortoblancastorneo[mesatorneosel].setChecked(true);
			elargoblancastorneo[mesatorneosel].setChecked(true);
			ecortonegrastorneo[mesatorneosel].setChecked(true);
			elargonegrastorneo[mesatorneosel].setChecked(true);
			captorneo[mesatorneosel].setText("");
			// The panel is re-laid out at the horizontal offset of the selected board, which is
			// its index times the panel width.
			ajustaPanelTorneo(mesatorneosel * anchopaneltorneo);
		}
	}

	public void botPosicionVacioTorneo (View v) {
		if (mesatorneosel != -1) {
			mesatorneo[mesatorneosel].sinPiezas();
			mesatorneo[mesatorneosel].refrescamesa();
			ecortoblancastorneo[mesatorneosel].setChecked(false);
			elargoblancastorneo[mesatorneosel].setChecked(false);
			ecortonegrastorneo[mesatorneosel].setChecked(false);
			elargonegrastorneo[mesatorneosel].setChecked(false);
			captorneo[mesatorneosel].setText("");
			ajustaPanelTorneo(mesatorneosel * anchopaneltorneo);
		}
	}

	public void botPosicionColorTorneo (View v) {
		if (mesatorneosel != -1) {
			// Toggles the colour being placed between 0 and 1. The piece buttons then show the
			// icons of the new colour, so the palette always matches colorcomponiendo.
			if (mesatorneo[mesatorneosel].colorcomponiendo == 0) {
				mesatorneo[mesatorneosel].colorcomponiendo = 1;
				breyt.setImageResource(R.drawable.reyn);
				bdamat.setImageResource(R.drawable.daman);
				btorret.setImageResource(R.drawable.torren);
				balfilt.setImageResource(R.drawable.alfiln);
				bcaballot.setImageResource(R.drawable.caballon);
				bpeont.setImageResource(R.drawable.peonn);
			} else {
				mesatorneo[mesatorneosel].colorcomponiendo = 0;
				breyt.setImageResource(R.drawable.reyb);
				bdamat.setImageResource(R.drawable.damab);
				btorret.setImageResource(R.drawable.torreb);
				balfilt.setImageResource(R.drawable.alfilb);
				bcaballot.setImageResource(R.drawable.caballob);
				bpeont.setImageResource(R.drawable.peonb);
			}
		}
	}

	private void muestraPartidas() {
		// With no game entries nothing is shown. The click handler reads entry position+1 as the
		// end of the game, so the list needs one more start offset than the number of games it
		// lists.
		if (entradasFicheroPGN.size() != 0) {
			int ancholista = 760;
			int altolista = 300;
			int anchomenu = ancholista + 16;
			int altomenu = altolista + 16;
			// The menu size is the list plus an 8-unit border on each side, before scaling. The
			// same 16 units are scaled again below.
			flistapartidas = factorEscalaVista(anchomenu, altomenu, 0, 0, 10, 10);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.partidas, vista, false);
			listapartidas = (ListView) layout.findViewById(R.id.listapartidas);
			listapartidas.setAdapter(adaptadorlistapartidas);
			listapartidas.setTextFilterEnabled(true);
			// An offset of -1 means no game has been opened yet, so the selection starts at the
			// first entry.
			if (ultEntradaFicheroPGN == -1)
				ultEntradaFicheroPGN = 0;
			if (!adaptadorlistapartidas.isEmpty())
				listapartidas.setSelection(ultEntradaFicheroPGN);
			listapartidas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
					ultEntradaFicheroPGN = position;
					// Lineas del fichero entre el inicio de esta partida y el de la siguiente
					String texto = Global.leeLineasFichero(ficheroPGN,
							entradasFicheroPGN.get(ultEntradaFicheroPGN),
							entradasFicheroPGN.get(ultEntradaFicheroPGN + 1) - 1, codificacionficheroPGN);
					// An empty read leaves the list open, so a failed read does not close the
					// chooser.
					if (texto.length() > 0) {
						ventanapartidas.dismiss();
						// Resetting the last viewed move forces the new game to be redrawn from
						// the beginning.
						ultjugadavista = -1;
						visualizaPartida(texto);
					}
				}
			});
			int anchoescalado = (int) (ancholista * flistapartidas);
			altolista = (int) (altolista * flistapartidas);
			anchomenu = anchoescalado + (int) (flistapartidas * 16.0F);
			altomenu = altolista + (int) (flistapartidas * 16.0F);
			ajustaVista(listapartidas, anchoescalado, altolista, flistapartidas, flistapartidas);
			ventanapartidas = new PopupWindow(this);
			ventanapartidas.setContentView(layout);
			ventanapartidas.setWidth(anchomenu);
			ventanapartidas.setHeight(altomenu);
			ventanapartidas.setFocusable(true);
			// 48 is SOFT_INPUT_ADJUST_NOTHING, so the keyboard does not resize the popup while the
			// list is being filtered.
			ventanapartidas.setSoftInputMode(48);
			// The list is centred on the screen and offset by the vertical position of the root
			// view.
			ventanapartidas.showAtLocation(vista, 0, (anchopantalla - anchomenu) / 2,
					posicionvista[1] + (altopantalla - altomenu) / 2);
		}
	}
	public void botLeeFicheros(View v) {
		muestraFicheros();
	}
	public void botConfiguracion(View v) {
		cfgidioma.setSelection(Idioma.lengua);
		cfgrender.setSelection(ultrender);
		cbultjugada.setChecked(marcarultmov);
		cbsonido.setChecked(sonidoactivo);
		// Clamps the stored font offset to -5..9 so that the seek bar progress stays within 0..14.
		if (vartamfuente < -5)
			vartamfuente = -5;
		if (vartamfuente > 9)
			vartamfuente = 9;
		cfgtamfuente.setProgress(vartamfuente + 5);
		// The speed bar runs opposite to the delay, so a tiempopp of 10 shows as 0.
		cfgvelocidad.setProgress(10 - tiempopp);
		zonaderecha.setDisplayedChild(1);
		cfg2d3d.setDisplayedChild(tipovista);
	}
	public void botInfo(View v) {
		muestraInfo();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private boolean muestraInfo() {
		boolean mostrada;
		try {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(3, 3, 3, 3);
			layout.setBackgroundColor(Color.argb(255, 0, 160, 190));
			WebView paginainfo = new WebView(this);
			paginainfo.getSettings().setDisplayZoomControls(false);
			paginainfo.getSettings().setJavaScriptEnabled(true);
			paginainfo.setWebViewClient(new clientePaginaInfo());
			paginainfo.loadUrl(Global.URL_NOVEDADES[Idioma.lengua]);
			layout.addView(paginainfo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			// This local variable shadows the static field d and is recomputed here from the
			// display density.
			float d = getResources().getDisplayMetrics().density;
			int margenx = (int) (60.0F * d);
			int margeny = (int) (6.0F * d);
			int ancho = vista.getWidth() - margenx;
			int alto = vista.getHeight() - margeny;
			vistainfo = new PopupWindow(this);
			vistainfo.setContentView(layout);
			vistainfo.setWidth(ancho);
			vistainfo.setHeight(alto);
			vistainfo.setFocusable(true);
			vistainfo.showAtLocation(vista, 0, margeny / 2, posicionvista[1] + margeny / 2);
			mostrada = true;
		} catch (Exception e) {
			try {
				if (vistainfo != null && vistainfo.isShowing())
					vistainfo.dismiss();
				vistainfo = null;
			} catch (Exception e1) { }
			mostrada = false;
		}
		return mostrada;
	}

	public void botGira(View v) { mesa3d.giraTablero(); }
	public void bot2D(View v) {
		// Toggles between values 0 and 1. After the switch, the current move is positioned again
		// so that the newly shown board matches it.
		vista2D3D(tipovista == 0 ? 1 : 0);
		if (regactual != -1)
			situaMV(regactual);
	}

	private void vista2D3D(int cual) {
		tipovista = cual;
		ViewGroup.LayoutParams params = zonaderecha.getLayoutParams();
		// A value of 0 shows the 3D table with a narrow right zone that is 192 dp wide. A value of
		// 1 shows the 2D table, and the right zone takes the rest of the screen width. The
		// analysis and tournament buttons exist only in 2D.
		if (tipovista == 0) {
			params.width = (int) (192.0F * d);
			b2d.setImageResource(R.drawable.selpartida_2d);
			mesa.setVisibility(View.INVISIBLE);
			mesa3d.setVisibility(View.VISIBLE);
			banaliza.setVisibility(View.GONE);
			btorneo.setVisibility(View.GONE);
		} else {
			params.width = anchopantalla - ladomesa;
			b2d.setImageResource(R.drawable.selpartida_3d);
			mesa3d.setVisibility(View.INVISIBLE);
			mesa.setVisibility(View.VISIBLE);
			banaliza.setVisibility(View.VISIBLE);
			btorneo.setVisibility(View.VISIBLE);
		}
		zonaderecha.setLayoutParams(params);
		// The width is read before the new layout pass, so it can still hold the previous width.
		anchozonaderecha = zonaderecha.getWidth();
	}
	public void botAnaliza(View v) {
		if (!mostrandoanalisis && !cargandoelemento) {
			muestraPanelAnalisis();
			iniciaVistaAnalisis();
			recuperaSoloPosicion();
			preparaPosicionAnalisis();
			// When no move is selected, the starting position (index 0) is encoded.
			posicionfenanalisis = CodificaFEN(regactual == -1 ? 0 : regactual);
			// An analiza result of -1 means the analysis could not start, so the user is alerted
			// and the panel is closed.
			if (analiza(posicionfenanalisis) == -1) {
				suena(0);
				muestraMensaje(1, Idioma.msg[Idioma.lengua][41], Idioma.msg[Idioma.lengua][63]);
				panelanalisis.dismiss();
			}
		}
	}
	public void botAuto(View v) {
		// Autoplay requires a loaded game and a known last move. Pressing the button again only
		// clears the flag, which the HiloAuto thread is expected to check.
		if (!cargandoelemento && pgn.registro != -1 && pgn.ultreglp != -1) {
			if (reproauto) {
				reproauto = false;
				bauto.setImageResource(R.drawable.selpartida_automatico);
			} else {
				// Every control is disabled except the autoplay button itself, so the user can
				// still stop the playback.
				habilita(false);
				bauto.setEnabled(true);
				reproauto = true;
				bauto.setImageResource(R.drawable.selpartida_parar);
				HiloAuto hiloauto = new HiloAuto();
				hiloauto.start();
			}
		}
	}
	public void botRunTorneo(View v) {
		// Before analysing, the selected board must pass the coherence check. Scrolling, the left
		// panel and the board's own controls are then locked so the position cannot change during
		// the analysis.
		if (!mostrandoanalisis && !cargandoelemento && CoherenciaPosicionTorneo(mesatorneo[mesatorneosel])) {
			habilitaLateralIzquierdo(false);
			scrolltorneobloqueado = true;
			selmesatorneo[mesatorneosel].setEnabled(false);
			habilitaTorneo(mesatorneosel, false);
			muestraPanelAnalisis();
			iniciaVistaAnalisis();
			preparaPosicionAnalisisTorneo();
			if (analiza(posicionfenanalisis) == -1) {
				suena(0);
				muestraMensaje(1, Idioma.msg[Idioma.lengua][41], Idioma.msg[Idioma.lengua][63]);
				panelanalisis.dismiss();
			}
		}
	}
}
