package alberto.interajedrez.chesspos3d;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ChessPos3D extends Activity  {

	// Controles generales
	private static ViewGroup vista;
	public int regactual=-1;
	// Parámetros de ajustes
	private static int anchopantalla,altopantalla;
	private final int[] posicionvista;
	public static int tipovista;
	private int numCPUs;
	public static int tiempopp;//Tiempo que tarda una pieza en pasar de una casilla a otra.
	// Código y herramientas de autoría
	public boolean iniciandovariantemanual,anotando;
	public int turnonotas;
	public boolean resolviendoproblemacae;//problemas del caé
	private int cursoranalisis;
	// Controles en webView de fondo
	private Mesa mesa;
	private static ImageButton bprimero,bgira;
	private static WebView wb;
	// Controles en fichapanelanalisis
	private static PopupWindow panelanalisis;
	public static boolean analizando=false,mostrandoanalisis=false;
	private static ProgressBar analisisbalance;
	private static Button bcpumas;
	private static TextView tnumcpus;
	private static Button bcpumenos;
	private static Button analisisconmuta;
	private static TextView analisisnodos;
    private static TextView analisisprofundidad;    
    private static TextView analisisscore1,analisisscore2,analisisscore3,
    						analisislinea1,analisislinea2,analisislinea3;
	private static TextView anajugada;
	private static Button analisiscerrar;
    public  int ldhasta,lddesde;
    private int lineaseleccionada;
    private Motor uci;
    private String posicionfenanalisis;
    private String[] lineaanalisis;
    private int[] maxcursoranalisis;
    private String[][] jugadaanalisis;
    private int[][] desdeanalisis;
    private int[][] hastaanalisis;
    private int turnoinianalisis;	
	// Controles de fichapanelanalisis
    private static ImageView bpaposicion;
    private static Button analisissalvar;  
	// Controles panelanalisistorneo.xml
    private static ImageButton bprimerotorneo, batrastorneo, badelantetorneo, bultimotorneo;
	// Mesas del torneo
    private static int anchopaneltorneo;
    private static int mesatorneosel;
    private static ImageView[] selmesatorneo;
    private static Mesita[] mesatorneo;
    private static boolean scrolltorneobloqueado;

	public void selCoronacion(final int mpiezaseleccionada,final int mcolinimov,
			final int mfilinimov, final int mcolfinmov, final int mfilfinmov)
	{
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.coronacion);
		dialog.setTitle("Coronar");
		ImageButton coronadama=(ImageButton)dialog.findViewById(R.id.coronadama);
		coronadama.setOnClickListener(new View.OnClickListener()
		{   public void onClick(View v)
			{   piezaCoronada(mpiezaseleccionada,mcolinimov,mfilinimov, mcolfinmov,mfilfinmov,'q'); 
			    dialog.dismiss();
			}	});
		ImageButton coronatorre=(ImageButton)dialog.findViewById(R.id.coronatorre);
		coronatorre.setOnClickListener(new View.OnClickListener()
		{   public void onClick(View v)
			{   piezaCoronada(mpiezaseleccionada,mcolinimov,mfilinimov, mcolfinmov,mfilfinmov,'r'); 
			    dialog.dismiss();
			}	});
    	ImageButton coronaalfil=(ImageButton)dialog.findViewById(R.id.coronaalfil);
        coronaalfil.setOnClickListener(new View.OnClickListener()
        {   public void onClick(View v)
        	{   piezaCoronada(mpiezaseleccionada,mcolinimov,mfilinimov, mcolfinmov,mfilfinmov,'b'); 
        		dialog.dismiss();
        	}	});
        ImageButton coronacaballo=(ImageButton)dialog.findViewById(R.id.coronacaballo);
        coronacaballo.setOnClickListener(new View.OnClickListener()
        {   public void onClick(View v)
        	{   piezaCoronada(mpiezaseleccionada,mcolinimov,mfilinimov, mcolfinmov,mfilfinmov,'n'); 
        		dialog.dismiss();
        	}	});
        // When turnonotas is 1 the alternate set of piece images is shown.
        if(turnonotas==1)
        {	coronadama.setImageResource(R.drawable.daman);
	    	coronatorre.setImageResource(R.drawable.torren);
	    	coronaalfil.setImageResource(R.drawable.alfiln);
	    	coronacaballo.setImageResource(R.drawable.caballon);
	    }
	    // Not cancelable, so the user must choose a piece and the pending move is always
	    // completed.
	    dialog.setCancelable(false);
	    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	    params.copyFrom(dialog.getWindow().getAttributes());
	    // Fixed pixel size for the promotion dialog; it is applied after show() because the window
	    // attributes take effect only once the dialog exists.
	    params.width=296;
	    params.height=160;
	    dialog.show();
	    dialog.getWindow().setAttributes(params);	
  }

  private void piezaCoronada(int piezaseleccionada,int colinimov,int filinimov,int colfinmov,int filfinmov,int pciezacor)
  {
    if( resolviendoproblemacae) CompruebaRespuesta(piezaseleccionada,colinimov,filinimov,colfinmov,filfinmov,pciezacor);
    else if(!anotando) { }
    // A manual variation ends after its first promotion, which also clears the note-taking flag.
    if(iniciandovariantemanual)
    {	iniciandovariantemanual=false;
      anotando=false;
    }
  }
  public void CompruebaRespuesta(int mpiezaseleccionada,int colini,
			int filini,int colfin,int filfin,int pciezacor){}
  
  public boolean MovimientoValido(int t,int ce,int c0,int[][] casillas,int mpiezaseleccionada,int colini,
		  int filini,int colfin,int filfin,boolean alertas){return true;}

  private int tiempoMovimiento(int pieza,int desde,int hasta)
  {	if(desde==64)
  	{	switch(hasta)
  		{case 0: return calculaTiempoDesplazamiento(7,5);
  		 case 1: return calculaTiempoDesplazamiento(0,3);
  		 case 2: return calculaTiempoDesplazamiento(63,61);
  		 default: return calculaTiempoDesplazamiento(56,59);}
  	}
  	int indpar=desde,indlleg=hasta;
  	// For pieza 1, destinations from 64 upward are folded back by 8, 16 or 24 so they land in
  	// 56..63 before the distance is measured; 72 becomes 56, 80 becomes 56.
  	if(pieza==1)
  	{	if(indlleg>55)
  		{if(indlleg>79)indlleg-=24; 
  		 else if(indlleg>71)indlleg-=16;
  		 else if(indlleg>63)indlleg-=8;
  		}
  	}
  	else if(pieza==-1)
  		if(indlleg>87 | indlleg<8)
  		{ if(indlleg>103)indlleg-=104;
  		  else if(indlleg>95)indlleg-=96;
  		  else if(indlleg>87)indlleg-=88;
  		}
  	return calculaTiempoDesplazamiento(indpar,indlleg);
  }
  private int calculaTiempoDesplazamiento(int indpar,int indlleg)
  {	float x2=izq(indlleg)-izq(indpar);
  	float y2=arrb(indlleg)-arrb(indpar);
  	// Travel time scales with the straight-line distance between the two square centres, halved:
  	// with tiempopp=100 and a one-square horizontal step (5 units) the result is 100*5/2 = 250.
  	return (int)((float) tiempopp*Math.sqrt(x2*x2+y2*y2)/2);
  }
  /**
   * Column coordinate on a grid with 5.7 units per square, truncated to int, so column 7 gives 39.
   */
  public int izq(int indice)
 {	return (int) (indice%8 * 5.7f);
 }
 /**
  * Row 0 of the index is drawn at the bottom: index 0 gives 39 and index 56 gives 0.
  */
 public int arrb(int indice)
 {	return (int)((7-indice/8) * 5.7f);
 }

 private void muestraPanelAnalisis()
 {	int anchofichadef=670;
	int altofichadef=400;
 	// The panel is laid out for a 670-wide reference and a 592-high reference; fx and fy scale
 	// every child view to the actual WebView size.
 	float fx =  (float) wb.getWidth()/anchofichadef;
	float fy =  wb.getHeight()/592f;

	int anchofl = (int) (anchofichadef*fx);
	int altofl = (int) (altofichadef*fy);

 	LayoutInflater layoutInflater =(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
 	View layout = layoutInflater.inflate(tipovista==1 ? R.layout.fichapanelanalisis : R.layout.panelanalisistorneo,
 			vista,false);

 	ImageView analisisreferenciasup=(ImageView)layout.findViewById(R.id.referenciabalancesup);
	analisisbalance = (ProgressBar) layout.findViewById(R.id.fpabalance);
 	ImageView analisisreferenciainf=(ImageView)layout.findViewById(R.id.referenciabalanceinf);
 	TextView rnumcpus=(TextView) layout.findViewById(R.id.rnumcpus);
 	bcpumas=(Button) layout.findViewById(R.id.bcpumas);
 	tnumcpus=(TextView) layout.findViewById(R.id.numcpus);
 	bcpumenos=(Button) layout.findViewById(R.id.bcpumenos);
 	tnumcpus.setText(Integer.toString(numCPUs));
    
    analisisconmuta = (Button) layout.findViewById(R.id.bpaconmuta);
	analisisconmuta.setText(Idioma.msg[Idioma.lengua][46]);
	
	analisisnodos = (TextView) layout.findViewById(R.id.fpanodos); 
    analisisprofundidad = (TextView) layout.findViewById(R.id.fpaprofundidad);

	HorizontalScrollView scrollanalisis=(HorizontalScrollView) layout.findViewById(R.id.scrollanalisis);

	analisisscore1 = (TextView) layout.findViewById(R.id.fpascore1);
  	analisisscore2 = (TextView) layout.findViewById(R.id.fpascore2);
  	analisisscore3 = (TextView) layout.findViewById(R.id.fpascore3);

    analisislinea1 = (TextView) layout.findViewById(R.id.fpalinea1);
 	analisislinea2 = (TextView) layout.findViewById(R.id.fpalinea2); 
	analisislinea3 = (TextView) layout.findViewById(R.id.fpalinea3);

	anajugada = (TextView) layout.findViewById(R.id.anajugada);
 	analisiscerrar=(Button) layout.findViewById(R.id.bpacerrar);
 	analisiscerrar.setText(Idioma.msg[Idioma.lengua][47]);

    // Square buttons use the smaller factor on both axes so they keep their aspect ratio when fx
    // and fy differ.
    float minfofd=Math.min(fx,fy); // para que los botones cuadrados sigan cuadrados
 	if(tipovista==1)
 	{
 	bpaposicion = (ImageView) layout.findViewById(R.id.bpaposicion);
 	analisissalvar = (Button) layout.findViewById(R.id.bpasalvar);

 	bpaposicion.setEnabled(false);
 	analisissalvar.setText(Idioma.rot[Idioma.lengua][25]);
 	ajustaVistaOrig(bpaposicion,62,62,minfofd,minfofd);
 	ajustaVistaOrig(analisissalvar,150,60,fx,fy);
 	}
 	else {
 		bprimerotorneo=(ImageButton) layout.findViewById(R.id.bprimerotorneo);
 		batrastorneo=(ImageButton) layout.findViewById(R.id.batrastorneo);
 		badelantetorneo=(ImageButton) layout.findViewById(R.id.badelantetorneo);
 		bultimotorneo=(ImageButton) layout.findViewById(R.id.bultimotorneo);
 		ajustaVistaOrig(bprimerotorneo,68,68,minfofd,minfofd);
 		ajustaVistaOrig(batrastorneo,68,68,minfofd,minfofd);
 		ajustaVistaOrig(badelantetorneo,68,68,minfofd,minfofd);
 		ajustaVistaOrig(bultimotorneo,68,68,minfofd,minfofd);
	}
	ajustaVistaOrig(analisisreferenciasup,210,10,fx,fy);
	ajustaVistaOrig(analisisbalance,210,132,fx,fy);
	ajustaVistaOrig(analisisreferenciainf,210,10,fx,fy);
	ajustaVistaOrig(bcpumas,60,60,fx,fy);
	ajustaTextViewOrig(tnumcpus,60,32,fx,fy,1f);
	ajustaVistaOrig(bcpumenos,60,60,fx,fy);
	ajustaTextViewOrig(rnumcpus,80,152,fx,fy,1f);
	ajustaVistaOrig(analisisconmuta,200,60,fx,fy);
	ajustaTextViewOrig(analisisnodos,200,40,fx,fy,1f);
	ajustaTextViewOrig(analisisprofundidad,200,40,fx,fy,1f);
	ajustaVistaOrigAlto(scrollanalisis,120,fy);
	ajustaTextViewOrig(analisisscore1,80,40,fx,fy,1f);
	ajustaTextViewOrig(analisisscore2,80,40,fx,fy,1f);
	ajustaTextViewOrig(analisisscore3,80,40,fx,fy,1f);
	// Las líneas no se escalan a lo ancho: van dentro del scroll horizontal.
	ajustaTextViewOrig(analisislinea1,480,40,1f,fy,1f);
	ajustaTextViewOrig(analisislinea2,480,40,1f,fy,1f);
	ajustaTextViewOrig(analisislinea3,480,40,1f,fy,1f);
	ajustaTextViewOrig(anajugada,192,50,fx,fy,1f);
	ajustaVistaOrig(analisiscerrar,140,60,fx,fy);

	// Sitúa el panel en el borde derecho de la vista.
	panelanalisis=new PopupWindow(this);
	// Any dismissal, including one not started by the close button, runs the same cleanup so
	// analysis stops and the board is restored.
	panelanalisis.setOnDismissListener(new PopupWindow.OnDismissListener()
	{
		@Override
		public void onDismiss() {
			cierraPanelAnalisis();						
		}		
	});
	panelanalisis.setContentView(layout);
	panelanalisis.setWidth(anchofl);
	panelanalisis.setHeight(altofl); 
	// Not focusable and not outside-touchable, so taps keep reaching the board and buttons behind
	// the panel.
	panelanalisis.setFocusable(false);
	panelanalisis.setOutsideTouchable(false);
	// Anchors the panel's bottom-right corner at the view's right edge, above the heights of the
	// two bottom buttons, so those buttons stay visible.
	int vx=posicionvista[0]+anchopantalla-anchofl;
	int vy=posicionvista[1]+altopantalla-altofl-bprimero.getHeight()-bgira.getHeight();
	panelanalisis.showAtLocation(vista,Gravity.NO_GRAVITY,vx,vy);
    mostrandoanalisis=true;
    // Called only after mostrandoanalisis is set, so the state flag and the disabled controls
    // change together.
    habilitaAnalizando(false);
 }

 public void botPosicionAnalisis(View v)
 {	muestraPanelPosicion();
 }

 private void cierraPanelAnalisis() {
	// Analysis must stop before the board is reset, otherwise later engine output could redraw a
	// position that no longer exists.
	terminarAnalisis();
	mostrandoanalisis=false;
	habilitaAnalizando(true);
	cursoranalisis=0;
	anajugada.setText("");
	lddesde=-1;
	if(tipovista==1)
	{if(regactual==-1)
		{mesa.posicionDePartida();	    	
		 mesa.refrescamesa();}
		else situaMV(regactual);
    turnoinianalisis=-1;
   } else { habilitaLateralIzquierdo(true); scrolltorneobloqueado=false;
   		// In tournament view the selected table is re-enabled and the strip is scrolled back to
   		// it, since it was locked during analysis.
   		selmesatorneo[mesatorneosel].setEnabled(true);
   		mesatorneo[mesatorneosel].posicionDePartida();	    	
		mesatorneo[mesatorneosel].refrescamesa(); ajustaPanelTorneo(mesatorneosel*anchopaneltorneo);     
   }
}

public void botConmutarAnalisis(View v)
{		
	// Acts as a toggle: while the engine is running the press stops it, writes the three final
	// lines and re-enables the controls that were locked during analysis.
	if(uci != null && analizando)
 	{  analisisconmuta.setText(Idioma.msg[Idioma.lengua][45]);
	 	terminarAnalisis();
	 	analisislinea1.setText(codificaAnalisisPGN(0));
	 	analisislinea2.setText(codificaAnalisisPGN(1));
	 	analisislinea3.setText(codificaAnalisisPGN(2));
	 	bcpumas.setEnabled(true);
	    bcpumenos.setEnabled(true);
	    if(tipovista==1){
	    	bpaposicion.setEnabled(true);
	    	analisissalvar.setEnabled(true);
	    } else { bprimerotorneo.setEnabled(true); batrastorneo.setEnabled(true);
	    	badelantetorneo.setEnabled(true);bultimotorneo.setEnabled(true); }
 	}
 	else
 	{  analisisconmuta.setText(Idioma.msg[Idioma.lengua][46]);
    	iniciaVistaAnalisis();
	    actualizaVistaAnalisis();
		// The board is reset to the position being analysed before the search starts, discarding
		// any line the user had stepped into.
		recuperaSoloPosicion();
	    if(tipovista==1)
	    {	bpaposicion.setEnabled(false);
	    	mesa.refrescamesa();}
	    else mesatorneo[mesatorneosel].refrescamesa();
	    // Starting is delayed 100 ms so the refreshed board is drawn before the engine begins; if
	    // analiza returns -1 the button text and the position button are set back to their idle
	    // state.
	    final Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
    	  @Override
    	  public void run() {	   
    		if(analiza(posicionfenanalisis)==-1)
	 		{	analisisconmuta.setText(Idioma.msg[Idioma.lengua][45]);
	 			if(tipovista==1)bpaposicion.setEnabled(true);}
    		}
    		}, 100);
 	}
 }
 
 public void botAnaPrimero(View v)
 {	quitaFlechasAnalisis();
 	cursoranalisis=0;
	anajugada.setText("");
 	posicionInicialAnalisis();
 	lddesde=-1;
    ldhasta=-1;
    calculaFlechasLinea(lineaanalisis[lineaseleccionada]);
    marcaJugadasMesa();
    mesa.refrescamesa();
 }
 public void botAnaAtras(View v)
 {	analisisMovAtras();
 }
 private void analisisMovAtras(){
	 quitaFlechasAnalisis();
 	 if(cursoranalisis!=0)
 	 {	cursoranalisis--;
 	 	// There is no backward replay, so stepping back rebuilds from the initial position and
 	 	// replays cursoranalisis moves without animation; at 0 the plain position and the line
 	 	// arrows are shown.
 	 	if(cursoranalisis!=0)
 	 	{posicionInicialAnalisis();
    		for(int i=0;i<cursoranalisis;i++)
    		{	mueveSinAnimacionJugadaAnalisis(lineaseleccionada,i);
    		}
    		// cursoranalisis counts moves already played, so the last played move is at index
    		// cursoranalisis-1.
    		anajugada.setText(jugadaanalisis[lineaseleccionada][cursoranalisis-1]);
 	        lddesde=desdeanalisis[lineaseleccionada][cursoranalisis-1];
 	        ldhasta=hastaanalisis[lineaseleccionada][cursoranalisis-1];
 	    } else {
    		recuperaSoloPosicion();
    		anajugada.setText("");
     	    lddesde=-1;
     	    ldhasta=-1;
    		calculaFlechasLinea(lineaanalisis[lineaseleccionada]);
    	 	marcaJugadasMesa();
    	}
    	mesa.refrescamesa();
 	}
 }

 public void botAnaAdelante(View v) { analisisMovAdelante(); }
 
 private boolean analisisMovAdelante()
 {	if(cursoranalisis<maxcursoranalisis[lineaseleccionada])
 	{	quitaFlechasAnalisis();
 		anajugada.setText(jugadaanalisis[lineaseleccionada][cursoranalisis]);
 		lddesde=desdeanalisis[lineaseleccionada][cursoranalisis];
        ldhasta=hastaanalisis[lineaseleccionada][cursoranalisis];
 		mueveConAnimacionJugadaAnalisis(lineaseleccionada,cursoranalisis);
		cursoranalisis++;
 	}
 	// Returns whether more moves remain, so a caller can keep advancing until it gets false.
 	return cursoranalisis<maxcursoranalisis[lineaseleccionada];
 }

 public void botAnaUltimo(View v) {
 	if(cursoranalisis<maxcursoranalisis[lineaseleccionada])
 	{ quitaFlechasAnalisis();
 		// Every move except the last is applied instantly and only the last one is animated; for a
 		// 5-move line at cursor 0, moves 0..3 jump and move 4 animates.
 		int n=maxcursoranalisis[lineaseleccionada]-1;
 		for(int i=cursoranalisis;i<n;i++) mueveSinAnimacionJugadaAnalisis(lineaseleccionada,i);
		anajugada.setText(jugadaanalisis[lineaseleccionada][n]);
 		lddesde=desdeanalisis[lineaseleccionada][n];
        ldhasta=hastaanalisis[lineaseleccionada][n];
 		mueveConAnimacionJugadaAnalisis(lineaseleccionada,n);		
		// The cursor ends at the line length, which makes the advance method do nothing
		// afterwards.
		cursoranalisis=maxcursoranalisis[lineaseleccionada];
 	}
 }

 public void botSalvarAnalisis(View v){
    final EditText input = new EditText(this);
	new AlertDialog.Builder(this).setTitle(Idioma.msg[Idioma.lengua][15])
    .setMessage(Idioma.msg[Idioma.lengua][20])
    .setView(input)
    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        // The entered text is passed on as typed; an empty name is not rejected here.
        String nombre = input.getText().toString();
		salvaPartida(nombre);	       
      }
    })
    .setNegativeButton("Esc", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
    	  return;
        }
      }).show();	
 }
}
