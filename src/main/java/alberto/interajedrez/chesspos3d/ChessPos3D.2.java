package alberto.interajedrez.chesspos3d;

import alberto.interajedrez.chesspos3d.objetos.Marco;
import alberto.interajedrez.chesspos3d.objetos.Pieza;
import alberto.interajedrez.chesspos3d.objetos.Plano;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class ChessPos3D extends Activity {
    private static ProgressDialog esperaINterna=null, esperaEXterna;
    public static boolean vercoordenadas=false;
    /**
     * The starting value of -1 never equals a valid style, so the first use always triggers
     * loading the 3D pieces.
     */
    private static int juegopzas3dult = -1;    // Último juego de piezas 3d utilizado
    private static boolean scrolltorneobloqueado = false;
    private static AsyncTask<Void, Void, Integer> tareaasincronaleepiezas3d=null;

    private Mesa mesa;
    public static int tipovista;
    public PartidaPGN pgn = new PartidaPGN();
    public int regactual = -1;
    private final String htmltype = "text/html; charset=windows-1252";
    private final String htmllang = "es";
    private final String cursorwebjugcolfdo = "#00ff00";
    private final String cursorwebvarcolfdo = "#ffcc90";
    private final String ftehtml = "Verdana";
    private int cursorwebult = -1;
    private boolean animamovtor = false;
    private final int tamftehtml = 12;
    private int vartamfuente = 0;
    //-------------------------------------------------------------------
    private static final int[][] tableroposclasica = {
            {5, 1, 0, 0, 0, 0, -1, -5},
            {2, 1, 0, 0, 0, 0, -1, -2},
            {3, 1, 0, 0, 0, 0, -1, -3},
            {6, 1, 0, 0, 0, 0, -1, -6},
            {8, 1, 0, 0, 0, 0, -1, -8},
            {3, 1, 0, 0, 0, 0, -1, -3},
            {2, 1, 0, 0, 0, 0, -1, -2},
            {5, 1, 0, 0, 0, 0, -1, -5}
    };
    public static int juegotabl = 2;
    public static int juegopzas = 0;          // estilo de las piezas 3d (0,1,2)
    public static int tiempopp = 5;
    private static Mesa3D mesa3d=null;
    //-------------------------------------------------------------------------------
    private static EditText[] fondo=new EditText [3], materialmarco=new EditText [3], materialb=new EditText [3], materialn=new EditText [3],
            luzdifusa=new EditText [3], luzdirecta=new EditText [3];
    //-------------------------------------------------------------------------------
    // Listas de precarga de esta pantalla
    private static String[] lista_paises=new String [2];
    /**
     * The arrays ending in 0 and 1 are language variants with matching order. The list without a
     * suffix is filled from one of them, so every variant must keep the same length.
     */
    private static final String[] lista_paises0={
            "English","Spanish"
    };
    private static final String[] lista_paises1={
            "Inglés","Español"
    };
    /**
     * Rows follow the order king, queen, rook, bishop, knight, pawn. Columns are the three 3D
     * piece styles selected by juegopzas, which runs 0 to 2.
     */
    private static int[][] idpiezas=new int[][] {
            { R.raw.rey3dbin1,R.raw.rey3dbin2,R.raw.rey3dbin3 },
            { R.raw.dama3dbin1,R.raw.dama3dbin2,R.raw.dama3dbin3 },
            { R.raw.torre3dbin1,R.raw.torre3dbin2,R.raw.torre3dbin3 },
            { R.raw.alfil3dbin1,R.raw.alfil3dbin2,R.raw.alfil3dbin3 },
            { R.raw.caballo3dbin1,R.raw.caballo3dbin2,R.raw.caballo3dbin3 },
            { R.raw.peon3dbin1,R.raw.peon3dbin2,R.raw.peon3dbin3 }};
    /**
     * These style names line up with the columns of idpiezas, so the two arrays must keep the same
     * order and length.
     */
    private static final String[] lista_modelospiezas={ "Stauton","Alternativo","Stauton HD" };
    private static String[] lista_tableros2d=new String [3];
    private static final String[] lista_tableros2d0={ "Mahogany","Pine","Max" };
    private static final String[] lista_tableros2d1={ "Caoba","Pino","Max" };
    private static String[] lista_piezas2d=new String [2];
    private static final String[] lista_piezas2d0={ "Merida","Condal" };
    private static final String[] lista_piezas2d1={ "Mérida","Condal" };
    private static int punteroDir=-1;
    /**
     * Directory names are kept in a fixed array of 1024 entries indexed by punteroDir. The value
     * -1 means the array is empty, and there is no room beyond 1024 entries.
     */
    private static String[] nbDir=new String [1024];
    // -----------------------------------------------------------
    private static PopupWindow menuficheros=null;
    private static ListView listaficheros=null;
    //
    private static final String[] nombresColumnas={ "tipo","nombre" };
    private static final int[] idsColumnas={ R.id.col1,R.id.col2 };
    private static ArrayList<HashMap<String,String>> datoslista=new ArrayList<>();
    // -----------------------------------------------------------
    private static PopupWindow menuficherosnube=null;
    private static ListView listaficherosnube=null;
    //
    private static final String[] nombresColumnasNube={ "fecha","tipo","idioma","nombre","Descripcion" };
    private static final int[] idsColumnasNube={ R.id.coln1,R.id.coln2,R.id.coln3,R.id.coln4,R.id.coln5 };
    private static ArrayList<HashMap<String,String>> datoslistanube=new ArrayList<>();
    // -----------------------------------------------------------
    private static File ficheroPGN=null;
    private static PopupWindow ventanapartidas=null;
    private static ArrayList<Integer> entradasFicheroPGN=new ArrayList<>();
    private static int ultEntradaFicheroPGN=-1;
    //
    private static ListView listapartidas=null;
    // ============================================================
    private static PopupWindow vistainfo=null;

    // -----------------------------------------------------------
    public static Plano mTablero=null, mReverso=null;
    public static Marco mMarco=null;
    public static final Pieza[] mPieza=new Pieza[6];
    // -------------------------------------------------------------
    private static int fondobotpiezas=Color.argb(255,0,150,200);
    // ***********************************************
    // ************** Análisis motor *****************
    public static boolean analizando=false;
    public static boolean mostrandoanalisis=false;
    private static PopupWindow panelanalisis=null;
    private static ProgressBar analisisbalance=null;
    private static Button bcpumas=null;
    private static TextView tnumcpus=null;
    private static Button bcpumenos=null;
    private static Button analisisconmuta=null;
    private static TextView analisisnodos=null;
    private static TextView analisisprofundidad=null;
    private static TextView analisisscore1=null;
    private static TextView analisisscore2=null;
    private static TextView analisisscore3=null;
    private static TextView analisislinea1=null;
    private static TextView analisislinea2=null;
    private static TextView analisislinea3=null;
    private static TextView anajugada=null;
    private static ImageView bpaposicion=null;
    private static Button analisissalvar=null;
    private static Button analisiscerrar=null;
    private static PopupWindow panelposicion=null;

    private static ImageButton bprimerotorneo,bultimotorneo;

    private static ImageButton bauto,badelantetorneo,batrastorneo;
    //--------------------------------------------------------------------------------------------------------
    public final int figenjug = 2;
    //=================================================================
    private int lzonumneg=1, lzonumcolor=6;
    private int lzojlpneg=1;
    private boolean reproauto;
    /**
     * The tournament id arrays below each have exactly NPANELESTORNEO entries, one per panel.
     * Changing this count means adding or removing ids in every one of those arrays.
     */
    private static int NPANELESTORNEO=6;
    private static View[] panelmesatorneo=new View[NPANELESTORNEO];
    private static ImageView[] selmesatorneo=new ImageView[NPANELESTORNEO];
    private static int
    [] idpanelmesatorneo={ R.id.panelmesat11,R.id.panelmesat12,R.id.panelmesat13,R.id.panelmesat14,R.id.panelmesat15,R.id.panelmesat16 };
    private static int []
    idselmesatorneo={ R.id.bsel11,R.id.bsel12,R.id.bsel13,R.id.bsel14,R.id.bsel15,R.id.bsel16 };
    private static int []
    idmesatorneo={ R.id.mesat11,R.id.mesat12,R.id.mesat13,R.id.mesat14,R.id.mesat15,R.id.mesat16 },
    idblancasmesatorneo={ R.id.blancas11,R.id.blancas12,R.id.blancas13,R.id.blancas14,R.id.blancas15,R.id.blancas16 },
    idnegrasmesatorneo={ R.id.negras11,R.id.negras12,R.id.negras13,R.id.negras14,R.id.negras15,R.id.negras16 },
            idturnonegrastorneo={ R.id.turnonegras11,R.id.turnonegras12,R.id.turnonegras13,R.id.turnonegras14,R.id.turnonegras15,R.id.turnonegras16 },
            idturnoblancastorneo={ R.id.turnoblancas11,R.id.turnoblancas12,R.id.turnoblancas13,R.id.turnoblancas14,R.id.turnoblancas15,R.id.turnoblancas16 },
            idruntorneo={ R.id.brun11,R.id.brun12,R.id.brun13,R.id.brun14,R.id.brun15,R.id.brun16 },
            idecortoblancastorneo={ R.id.ecortoblancas11,R.id.ecortoblancas12,R.id.ecortoblancas13,R.id.ecortoblancas14,R.id.ecortoblancas15,R.id.ecortoblancas16 },
            idelargoblancastorneo={ R.id.elargoblancas11,R.id.elargoblancas12,R.id.elargoblancas13,R.id.elargoblancas14,R.id.elargoblancas15,R.id.elargoblancas16 },
            idecortonegrastorneo={ R.id.ecortonegras11,R.id.ecortonegras12,R.id.ecortonegras13,R.id.ecortonegras14,R.id.ecortonegras15,R.id.ecortonegras16 },
            idelargonegrastorneo={ R.id.elargonegras11,R.id.elargonegras12,R.id.elargonegras13,R.id.elargonegras14,R.id.elargonegras15,R.id.elargonegras16 },
            idrcaptorneo={ R.id.rcasalpaso11,R.id.rcasalpaso12,R.id.rcasalpaso13,R.id.rcasalpaso14,R.id.rcasalpaso15,R.id.rcasalpaso16 },
            idcaptorneo={ R.id.casalpaso11,R.id.casalpaso12,R.id.casalpaso13,R.id.casalpaso14,R.id.casalpaso15,R.id.casalpaso16 },
            idnummesatorneo={ R.id.nummesa11,R.id.nummesa12,R.id.nummesa13,R.id.nummesa14,R.id.nummesa15,R.id.nummesa16 };
   /**
    * A value of -1 means no tournament board is selected.
    */
   private static int mesatorneosel=-1;
   private static Mesita[] mesatorneo=new Mesita[NPANELESTORNEO];
   private static EditText[] blancasmesatorneo=new EditText [NPANELESTORNEO], negrasmesatorneo=new EditText [NPANELESTORNEO],
                             captorneo=new EditText [NPANELESTORNEO];
   private static CheckBox[] turnonegras=new CheckBox[NPANELESTORNEO],
            turnoblancas=new CheckBox [NPANELESTORNEO],
            ecortoblancastorneo=new CheckBox [NPANELESTORNEO],
            elargoblancastorneo=new CheckBox [NPANELESTORNEO],
            ecortonegrastorneo=new CheckBox [NPANELESTORNEO],
            elargonegrastorneo=new CheckBox [NPANELESTORNEO];
   private static ImageView[] runtorneo=new ImageView[NPANELESTORNEO];
   private static TextView[] rcaptorneo=new TextView[NPANELESTORNEO];
   private static TextView[] nummesatorneo=new TextView[NPANELESTORNEO];

   public ChessPos3D() {
       lzojlpcolor = 1;
       lzonumnegv = 0;
       lzonumcolorv = 2;
       lzojvarneg = 0;
       lzojvarcolor = 2;
       colFondo = new float[3];
       materialMarco = new float[3];
       materialB = new float[3];
       materialN = new float[3];
       lddesde = -1;
       iniciandovariantemanual = false;
       anotando = false;
       posicionvista = new int[2];
       datoslistapartidas = new Vector<>();
       // Row 0 holds English piece letters and row 1 holds Spanish ones, in matching positions.
       // Indexes 0 and 1 are empty, and pairs such as R,R and K,K repeat a letter for two
       // consecutive piece codes.
       inicialsj = new String[][] {{"", "", "N", "B", "R", "R", "Q", "K", "K"},
               {"", "", "C", "A", "T", "T", "D", "R", "R"}};
       // These are king and rook files for castling on a 0-based board. The king goes from file 4
       // to 6 in short castling, with the rook moving from 7 to 5. In long castling the king goes
       // to 2, with the rook moving from 0 to 3.
       Ori = 4;
       OOrf = 6;
       OOti = 7;
       OOtf = 5;
       OOOrf = 2;
       OOOti = 0;
       OOOtf = 3;
       uciok = false;
       motorlisto = false;
       lineaseleccionada = 0;
       // The two-element ana arrays hold one slot per highlighted move. The from and to squares
       // start at -1, meaning nothing is marked.
       anacolor = new int[] {2,15};
       anadesde = new int[] {-1,-1};
       anahasta = new int[] {-1,-1};
       anadesdeant = new int[] {-1,-1};
       anahastaant = new int[] {-1,-1};
       ultimamodificacionGUI = 0;
       analisismodificado = false;
       nombremodulo = "";
       posicionfenanalisis = "";
       vscore = new int[3];
       score = new String[3];
       lineaanalisis = new String[3];
       maxcursoranalisis = new int[3];
       // Each of the three analysis lines keeps at most 128 moves. The move text, piece, from
       // square, to square and promotion for a move share the same index across these arrays.
       jugadaanalisis = new String[3][128];
       piezaanalisis = new int[3][128];
       desdeanalisis = new int[3][128];
       hastaanalisis = new int[3][128];
       coronaanalisis = new int[3][128];
       tableroinianalisis = new int[8][8];
       turnoinianalisis = -1;
       contramotor = false;
       jugadamotor = 1;
       turnomotor = 0;
       textointent = "";
       // Manejadores ejecutados en el hilo principal
       refrescaMesa = new Handler(Looper.getMainLooper()) {
           @Override
           public void handleMessage(Message msg) {
               mesa.refrescamesa();
           }
       };
       mueveAutomatico = new Handler(Looper.getMainLooper()) {
           @Override
           public void handleMessage(Message msg) {
               // The auto-play tick serves two modes. While the analysis panel is showing it steps
               // along the selected engine line, and its result, stored in reproauto, tells the
               // caller whether another step is possible. Otherwise it advances the game by the
               // move stored in the current variation of the current record.
               if (mostrandoanalisis) {
                   reproauto = analisisMovAdelante();
               } else {
                   // Here regactual indexes pgn.movpos and pgn.varact, so it must already point at
                   // a valid record. Its initial value of -1 would make this line throw.
                   situaMV(pgn.movpos[regactual][pgn.varact[regactual]]);
               }
           }
       };
       finAutomatico = new Handler(Looper.getMainLooper()) {
           @Override
           public void handleMessage(Message msg) {
               // The controls disabled at the start of automatic playback are turned back on only
               // when the analysis panel is open. The save button belongs to view type 1, and the
               // tournament navigation buttons belong to the other views.
               if (mostrandoanalisis) {
                   analisislinea1.setEnabled(true);
                   analisislinea2.setEnabled(true);
                   analisislinea3.setEnabled(true);
                   analisisconmuta.setEnabled(true);
                   if (tipovista == 1) {
                       analisissalvar.setEnabled(true);
                   } else {
                       bprimerotorneo.setEnabled(true);
                       batrastorneo.setEnabled(true);
                       badelantetorneo.setEnabled(true);
                       bultimotorneo.setEnabled(true);
                   }
                   analisiscerrar.setEnabled(true);
                   bcpumas.setEnabled(true);
                   bcpumenos.setEnabled(true);
               }
               // The auto button icon and the general controls are always restored, whichever mode
               // the playback ran in.
               bauto.setImageResource(R.drawable.selpartida_automatico);
               habilita(true);
           }
       };
       ponEsperaExterna = new Handler(Looper.getMainLooper()) {
           @Override
           public void handleMessage(Message msg) {
               // Any exception while building or showing the dialog is swallowed, so a failed
               // dialog leaves esperaEXterna unshown and the caller is not told.
               try {
                   Bundle datos = msg.getData();
                   esperaEXterna = new ProgressDialog(ChessPos3D.this);
                   esperaEXterna.setTitle(datos.getString("titulo"));
                   esperaEXterna.setMessage(datos.getString("msg"));
                   esperaEXterna.setCancelable(false);
                   esperaEXterna.setIndeterminate(true);
                   esperaEXterna.setIcon(R.drawable.nube48);
                   // The cancel flag is reset to false only when a cancel button is requested.
                   // Without a button, Global.cancelaresperaEXterna keeps whatever value it had
                   // before.
                   if (datos.getBoolean("botcancelar")) {
                       Global.cancelaresperaEXterna = false;
                       esperaEXterna.setButton(DialogInterface.BUTTON_POSITIVE, Idioma.msg[Idioma.lengua][60],
                               new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               // The button only raises a shared flag and closes the dialog. The
                               // work that opened the dialog has to poll
                               // Global.cancelaresperaEXterna to actually stop.
                               Global.cancelaresperaEXterna = true;
                               dialog.dismiss();
                           }
                       });
                   }
                   esperaEXterna.show();
               } catch (Exception e) {}
           }
       };
       retiraEsperaExterna = new Handler(Looper.getMainLooper()) {
           @Override
           public void handleMessage(Message msg) {
               // This assumes ponEsperaExterna has already run and created the dialog. Both
               // handlers post to the same main looper, so messages sent in order from one thread
               // are handled in that order.
               esperaEXterna.dismiss();
           }
       };
   }
}
