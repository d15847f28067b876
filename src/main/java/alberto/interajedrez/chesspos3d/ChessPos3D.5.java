package alberto.interajedrez.chesspos3d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class ChessPos3D extends Activity {
	private static AdaptadorListaPartidas adaptadorlistapartidas;
	private static ArrayAdapter<String> adpaises,adrender,adtexturastablero,adtexturaspiezasb,adtexturaspiezasn,admodelospiezas,adtableros2d,adpiezas2d;
	private static ImageButton bconfiguracion,binfo,bleeficheros,blistapartidas,btorneo,bgira,bprimero,batras,badelante,bultimo,b2d,banaliza,bauto;
	private static EditText[] fondo;
	private static EditText[] materialmarco;
	private static EditText[] materialb;
	private static EditText[] materialn;
	private static EditText[] luzdifusa;
	private static EditText[] luzdirecta;
	private static Spinner cfgidioma,cfgrender,cfgtexturastablero,cfgmodelospiezas,cfgtexturaspiezasb,cfgtexturaspiezasn,cfgtableros2d,cfgpiezas2d;
	private static ViewSwitcher vistageneral,zonaderecha,cfg2d3d;
	private static CheckBox cbultjugada,cbsonido,usartexturamarco,contrastem,contrasteb,contrasten,rluzambiente,rluzdifusa,rluzdirecta,cfgcoordenadas;
	private static EditText luzambiente,pesoluzdifusa,pesoluzdirecta,atenuacion;
	private static TextView cfg_pesodir,cfg_pesopun,cfg_ratenua,cfg_rotfondo,cfg_rotluz,cfg_rotmarco,cfg_rotmaterialb,cfg_rotmaterialn,cfg_rotmodelos,cfg_rotpiezas2d,cfg_rotrender,cfg_rottablero,cfg_rottableros2d,cfg_rottamfuente,cfg_rotvelocidad;
	private static Mesa3D mesa3d;
	private Mesa mesa;
	public ImageView imgvolante;
	public ImageView imgvolantetorneo;
	private static SeekBar cfgtamfuente,cfgvelocidad;
	public static int tiempopp;
	private static WebView wb;
	public static boolean vercoordenadas;
	public PartidaPGN pgn=new PartidaPGN();
	public static int juegotabl,juegopzas;
	private static int juegopzas3d;
	private static String codificacionficheroPGN;
	private int ultrender,frecavanaut,ultjugadavista,ultpagvista;
	private boolean luzinvertida;
	private String ultpgnvisto,textointent;
	private int vartamfuente;
	
	private static final int[][] tableroposclasica;
	
	private static String[] lista_renders,lista_texturaspiezas,lista_texturastablero;
	private static final String[] lista_paises0,
													 lista_paises1;
	private static String[] lista_paises;
	private static final String[] lista_modelospiezas;
	private static final String[] lista_tableros2d0;
	private static final String[] lista_tableros2d1;
	private static String[] lista_tableros2d;
	private static final String[] lista_piezas2d0,
							 		 lista_piezas2d1;
	private static String[] lista_piezas2d;
	private static ViewGroup vista;
	private static File ficheroPGN;
	private static ArrayList<Integer> entradasFicheroPGN;
	private Vector<FilaDatosListaPartidas> datoslistapartidas;
	private static int ultEntradaFicheroPGN;
	private static int NPANELESTORNEO;
	private static Mesita mesatorneo[];

	@SuppressLint("SetJavaScriptEnabled")
	private void creaVista() 
	{
		setContentView(R.layout.chesspos3d);
		vista=(ViewGroup)findViewById(R.id.vistaprincipal);
		mesa3d=(Mesa3D)findViewById(R.id.mesa3d);
		mesa=(Mesa)findViewById(R.id.mesa);
		// Mesa reaches this activity through a static field, so it must be set before Mesa is
		// used.
		Mesa.visor=this;
		imgvolante=(ImageView)findViewById(R.id.imgvolante);
		imgvolantetorneo=(ImageView)findViewById(R.id.imgvolantetorneo);
		
		// The PGN state and the 2D board both start from the classic initial position before any
		// saved game is loaded.
		pgn.posicionInicialClasica();
		
		mesa.posicionDePartida();
		
		// Principales
		vistageneral=(ViewSwitcher)findViewById(R.id.vistageneral);
		zonaderecha=(ViewSwitcher)findViewById(R.id.zonaderecha);
		cfg2d3d=(ViewSwitcher)findViewById(R.id.cfg2d3d);
		bconfiguracion=(ImageButton)findViewById(R.id.bconfiguracion);
		binfo=(ImageButton)findViewById(R.id.binfo);
		bleeficheros=(ImageButton)findViewById(R.id.bleeficheros);
		blistapartidas=(ImageButton)findViewById(R.id.blistapartidas);
		blistapartidas.setEnabled(entradasFicheroPGN.size()>0);
		adaptadorlistapartidas=new AdaptadorListaPartidas(this,R.layout.lista_partidas,datoslistapartidas);
		blistapartidas.setEnabled(false);
		wb=(WebView)findViewById(R.id.web);
		wb.getSettings().setBuiltInZoomControls(true);
		wb.getSettings().setDisplayZoomControls(false);
		// JavaScript and DOM storage are enabled for pages shown in this WebView, which is why the
		// lint warning is suppressed on this method.
		wb.getSettings().setJavaScriptEnabled(true);
		wb.getSettings().setDomStorageEnabled(true);
		wb.setWebViewClient(new miClienteWeb());
		wb.setWebChromeClient(new WebChromeClient() {
		  @Override
		  public boolean onJsAlert(WebView view, String url, String message, JsResult resultado) 
		  {  return super.onJsAlert(view, url, message, resultado);  }
		});
		bgira=(ImageButton)findViewById(R.id.bgira);
		bprimero=(ImageButton)findViewById(R.id.bprimero);
		batras=(ImageButton)findViewById(R.id.batras);
		badelante=(ImageButton)findViewById(R.id.badelante);
		bultimo=(ImageButton)findViewById(R.id.bultimo);
		b2d=(ImageButton)findViewById(R.id.b2D);
		banaliza=(ImageButton)findViewById(R.id.banaliza);
		bauto=(ImageButton)findViewById(R.id.bauto);
		btorneo=(ImageButton)findViewById(R.id.btorneo);
		
		// Configuracion
		cfgidioma=(Spinner)findViewById(R.id.cfg_idioma);
		switch (Idioma.lengua)
		{
			// The localized names are copied over the start of lista_paises, which must be at
			// least as long as the source. For any lengua other than 0 or 1, the array is left as
			// it was.
			case 0: System.arraycopy(lista_paises0,0,lista_paises,0,lista_paises0.length); break;
			case 1: System.arraycopy(lista_paises1,0,lista_paises,0,lista_paises1.length); break;
		}
		adpaises=new ArrayAdapter<String>(this,R.layout.listapaises,lista_paises);
		cfgidioma.setAdapter(adpaises);
		cfgidioma.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			 @Override  
			 public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
			 { 
				 // Changing the language stores the new index globally and then relabels the
				 // configuration screen.
				 Idioma.lengua=position; 
				 cambioIdiomaCfg(); 
			 }
			 @Override
			 public void onNothingSelected(AdapterView<?> parentView) 
			 {  }
		});
		cbultjugada=(CheckBox)findViewById(R.id.cbultjugada);
		cbsonido=(CheckBox)findViewById(R.id.cbsonido);
		cfg_rottamfuente=(TextView)findViewById(R.id.cfg_rottamfuente);
		cfgtamfuente=(SeekBar)findViewById(R.id.tamfuente);
		cfgtamfuente.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			// The slider value is the font offset plus 5, so progress 5 means offset 0 and
			// progress 8 means +3.
			int progressChanged=5+vartamfuente;
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {  progressChanged=progress;  }
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) 
			{ 
				// The size is applied only when the slider is released, not on every step.
				CambiaTamFuente(progressChanged-5);
			}
		});
		cfg_rotvelocidad=(TextView)findViewById(R.id.cfg_rotvelocidad);
		cfgvelocidad=(SeekBar)findViewById(R.id.velocidad);
		cfgvelocidad.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			// Starts from the current tiempopp, so releasing the slider without moving it keeps
			// the value.
			int progressChanged=10-tiempopp;
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {  progressChanged=progress;  }
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) 
			{ 
				tiempopp=10-progressChanged; 
				// The slider is inverted so that right means faster: tiempopp = 10 - progress. The
				// auto-advance interval is 1100 + 150*(tiempopp-5). For example, progress 7 gives
				// tiempopp 3 and an interval of 1100 - 300 = 800.
				frecavanaut=1100+150*(tiempopp-5);
			}
		});
		cfg_rotrender=(TextView)findViewById(R.id.cfg_rotrender);
		cfgrender=(Spinner)findViewById(R.id.cfg_render);
		adrender=new ArrayAdapter<String>(this,R.layout.listarenders,lista_renders);
		cfgrender.setAdapter(adrender);
		cfgrender.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			 @Override  
			 public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
			 { 
				 selRender(position);
			 }
			 @Override
			 public void onNothingSelected(AdapterView<?> parentView) 
			 {  }
		});
		cfg_rotfondo=(TextView)findViewById(R.id.cfg_rotfondo);
		fondo[0]=(EditText)findViewById(R.id.fondoX);
		fondo[1]=(EditText)findViewById(R.id.fondoY);
		fondo[2]=(EditText)findViewById(R.id.fondoZ);
		cfg_rotmarco=(TextView)findViewById(R.id.cfg_rotmarco);
		usartexturamarco=(CheckBox)findViewById(R.id.usartexturamarco);
		materialmarco[0]=(EditText)findViewById(R.id.marcoX);
		materialmarco[1]=(EditText)findViewById(R.id.marcoY);
		materialmarco[2]=(EditText)findViewById(R.id.marcoZ);
		contrastem=(CheckBox)findViewById(R.id.contrastemarco);
		cfg_rottablero=(TextView)findViewById(R.id.cfg_rottablero);
		cfgtexturastablero=(Spinner)findViewById(R.id.cfg_texturas_tablero);
		adtexturastablero=new ArrayAdapter<String>(this,R.layout.listarenders,lista_texturastablero);
		cfgtexturastablero.setAdapter(adtexturastablero);
		cfgtexturastablero.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			 @Override  
			 public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
			 { 
				 selTexturaTablero(position);
			 }

			 @Override
			 public void onNothingSelected(AdapterView<?> parentView) 
			 {  }
		});
		cfg_rotmodelos=(TextView)findViewById(R.id.cfg_rotmodelos);
		cfgmodelospiezas=(Spinner)findViewById(R.id.cfg_modelos_piezas);
		admodelospiezas=new ArrayAdapter<String>(this,R.layout.listarenders,lista_modelospiezas);
		cfgmodelospiezas.setAdapter(admodelospiezas);
		cfgmodelospiezas.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			 @Override  
			 public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
			 { 
				 // The piece models are reloaded first, and then a redraw is requested, because
				 // the 3D view does not repaint by itself.
				 juegopzas3d=position;
				 cargaPiezas3D();
				 mesa3d.requestRender();
			 }
			 @Override
			 public void onNothingSelected(AdapterView<?> parentView) 
			 {  }
		});
		cfg_rotmaterialb=(TextView)findViewById(R.id.cfg_rotmaterialb);
		cfgtexturaspiezasb=(Spinner)findViewById(R.id.cfg_texturas_piezasb);
		adtexturaspiezasb=new ArrayAdapter<String>(this,R.layout.listarenders,lista_texturaspiezas);
		cfgtexturaspiezasb.setAdapter(adtexturaspiezasb);
		cfgtexturaspiezasb.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
			{
				selTexturaPiezasBlancas(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) 
			{ }
		});
		materialb[0]=(EditText)findViewById(R.id.blancasX);
		materialb[1]=(EditText)findViewById(R.id.blancasY);
		materialb[2]=(EditText)findViewById(R.id.blancasZ);
		contrasteb=(CheckBox)findViewById(R.id.contrasteblancas);
		cfg_rotmaterialn=(TextView)findViewById(R.id.cfg_rotmaterialn);
		cfgtexturaspiezasn=(Spinner)findViewById(R.id.cfg_texturas_piezasn);
		adtexturaspiezasn=new ArrayAdapter<String>(this,R.layout.listarenders,lista_texturaspiezas);
		cfgtexturaspiezasn.setAdapter(adtexturaspiezasn);
		cfgtexturaspiezasn.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
			{
				selTexturaPiezasNegras(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) 
			{	}
		});
		materialn[0]=(EditText)findViewById(R.id.negrasX);
		materialn[1]=(EditText)findViewById(R.id.negrasY);
		materialn[2]=(EditText)findViewById(R.id.negrasZ);
		contrasten=(CheckBox)findViewById(R.id.contrastenegras);
		cfg_rotluz=(TextView)findViewById(R.id.cfg_rotluz);
		cfg_pesodir=(TextView)findViewById(R.id.cfg_rpesoluzdifusa);
		cfg_pesopun=(TextView)findViewById(R.id.cfg_rpesoluzdirecta);
		rluzambiente=(CheckBox)findViewById(R.id.rluzambiente);
		luzambiente=(EditText)findViewById(R.id.luzambiente);
		rluzdifusa=(CheckBox)findViewById(R.id.rluzdifusa);
		pesoluzdifusa=(EditText)findViewById(R.id.cfg_pesoluzdifusa);
		luzdifusa[0]=(EditText)findViewById(R.id.luzdifusaX);
		luzdifusa[1]=(EditText)findViewById(R.id.luzdifusaY);
		luzdifusa[2]=(EditText)findViewById(R.id.luzdifusaZ);
		rluzdirecta=(CheckBox)findViewById(R.id.rluzdirecta);
		pesoluzdirecta=(EditText)findViewById(R.id.cfg_pesoluzdirecta);
		luzdirecta[0]=(EditText)findViewById(R.id.luzdirectaX);
		luzdirecta[1]=(EditText)findViewById(R.id.luzdirectaY);
		luzdirecta[2]=(EditText)findViewById(R.id.luzdirectaZ);
		cfg_ratenua=(TextView)findViewById(R.id.cfg_ratenua);
		atenuacion=(EditText)findViewById(R.id.cfg_atenua);
		cfgcoordenadas=(CheckBox)findViewById(R.id.cfg_vercoordenadas);
		// Tableros y piezas 2D
		cfg_rottableros2d=(TextView)findViewById(R.id.cfg_rottableros2d);
		cfgtableros2d=(Spinner)findViewById(R.id.cfg_tableros2d);
		switch (Idioma.lengua)
		{
			case 0: System.arraycopy(lista_tableros2d0,0,lista_tableros2d,0,lista_tableros2d0.length); break;
			case 1: System.arraycopy(lista_tableros2d1,0,lista_tableros2d,0,lista_tableros2d1.length); break;
		}
		adtableros2d=new ArrayAdapter<String>(this,R.layout.listapaises,lista_tableros2d);
		cfgtableros2d.setAdapter(adtableros2d);
		cfgtableros2d.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			 @Override  
			 public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
			 { 
				 // The chained assignment keeps the static value and the Mesa copy equal. The
				 // floating piece image is resized after recomposing because dim_pieza can change
				 // with the new board.
				 mesa.juegotabl=juegotabl=position;
			     mesa.leeImgTablero();
			     mesa.recomponMesa();
			     imgvolante.getLayoutParams().width=Mesa.dim_pieza;
			     imgvolante.getLayoutParams().height=Mesa.dim_pieza;
			     // Tambien en mesas del torneo
			     Mesita.selImgTablero(juegotabl);
			     Mesita.recomponMesa();
			     // The tournament boards share static images in Mesita. After those are
			     // recomposed, every panel has to be redrawn.
			     for (int i=0;i<NPANELESTORNEO;i++) mesatorneo[i].refrescamesa();
			 }
			 @Override
			 public void onNothingSelected(AdapterView<?> parentView) 
			 {  }
		});
		cfg_rotpiezas2d=(TextView)findViewById(R.id.cfg_rotpiezas2d);
		cfgpiezas2d=(Spinner)findViewById(R.id.cfg_piezas2d);
		switch (Idioma.lengua)
		{
			case 0: System.arraycopy(lista_piezas2d0,0,lista_piezas2d,0,lista_piezas2d0.length); break;
			case 1: System.arraycopy(lista_piezas2d1,0,lista_piezas2d,0,lista_piezas2d1.length); break;
		}
		adpiezas2d=new ArrayAdapter<String>(this,R.layout.listapaises,lista_piezas2d);
		cfgpiezas2d.setAdapter(adpiezas2d);
		cfgpiezas2d.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			 @Override  
			 public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
			 { 
				 // Same steps as the board selector, but for the 2D piece set.
				 mesa.juegopzas=juegopzas=position;
			     mesa.leeImgPiezas();
			     mesa.recomponMesa();
			     imgvolante.getLayoutParams().width=Mesa.dim_pieza;
			     imgvolante.getLayoutParams().height=Mesa.dim_pieza;
			     // Tambien en mesas del torneo
			     Mesita.selImgPiezas(juegopzas);
			     Mesita.recomponMesa();
		         for (int i=0;i<NPANELESTORNEO;i++) mesatorneo[i].refrescamesa();
			 }
			 @Override
			 public void onNothingSelected(AdapterView<?> parentView) 
			 {  }
		});
		// The selections are set after the listeners are attached. Their callbacks therefore fire
		// and load the stored 2D board and piece images.
		cfgcoordenadas.setChecked(vercoordenadas);
		cfgtableros2d.setSelection(juegotabl);
		cfgpiezas2d.setSelection(juegopzas);
		vista.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() 
		{
			 @SuppressLint("NewApi")  
			@Override 
			 public void onGlobalLayout() 
			 {
				// Runs only once: the listener removes itself on the first layout pass. Before
				// Jelly Bean only the older method name exists, so the SDK check picks the right
				// removal call.
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) vista.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				else vista.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				// This is the first point where the views have real sizes, so scaling the layout
				// and starting the 3D table must wait until here. The order matters: the layout is
				// scaled before the renderer starts, the table is configured after it starts, and
				// the board position is placed last.
				escalaDisposicion();
				mesa3d.inicia();
				configuramesa();
				mesa3d.traza3d.posicionTablero(tableroposclasica);
				// The light is turned only when the saved setting says it was inverted. The flag
				// is then set in both places so the activity and the renderer agree.
				if (luzinvertida)
				{
					mesa3d.traza3d.giraLuz();
					luzinvertida=mesa3d.traza3d.luzinvertida=true;
				}
				// ultrender is used as an index into lista_renders, so it must be within that
				// array's range.
				leeRender(lista_renders[ultrender]);
				// Text passed in through textointent takes precedence over the last PGN file
				// viewed. ultjugadavista is set to -1 so no previous move position is reused.
				if (textointent.length()>0)
				{ ultjugadavista=-1; visualizaPartida(textointent); }
				else
				if (ultpgnvisto.length()>0)
				{
					File f=new File(ultpgnvisto);
					if (f.exists())
					{
						// Only a return of 0 from leeFicheroPGN continues to restore the last page
						// viewed. If the file is missing, nothing is loaded.
						if (leeFicheroPGN(f)==0)
						{
							blistapartidas.setEnabled(entradasFicheroPGN.size()>0);
							// A stored page beyond the entries now in the file falls back to the
							// game list.
							if (ultpagvista<entradasFicheroPGN.size())
							{
								ultEntradaFicheroPGN=ultpagvista;
								// A game's text runs from its own start entry to the line before
								// the next entry's start. So reading game N also reads entry N+1.
								String texto=Global.leeLineasFichero(ficheroPGN,entradasFicheroPGN.get(ultEntradaFicheroPGN),entradasFicheroPGN.get(ultEntradaFicheroPGN+1)-1,codificacionficheroPGN);
								// If the stored game reads back empty, the index is reset to -1
								// and the game list is shown instead.
								if (texto.length()>0) visualizaPartida(texto);
								else { ultEntradaFicheroPGN=-1; muestraPartidas(); }
							}
							else { ultEntradaFicheroPGN=-1; muestraPartidas(); }
						}
					}
				}
			 }
		});
		// The tournament panels are created after this layout listener is registered but before it
		// fires. That way mesatorneo already exists when the layout callback or the 2D spinner
		// listeners loop over it.
		creaPanelesTorneo();
	}
}
