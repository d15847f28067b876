package alberto.interajedrez.chesspos3d;

import alberto.interajedrez.chesspos3d.objetos.Marco;
import alberto.interajedrez.chesspos3d.objetos.Pieza;
import alberto.interajedrez.chesspos3d.objetos.Plano;
import android.app.Activity;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Most views, adapters, popups and sound objects are static, so they outlive any one instance of
 * this activity and every instance reads and writes the same ones; only the fields without static
 * belong to a single instance.
 */
public class ChessPos3D extends Activity {
    /**
     * Every field declared final without an initializer must be assigned exactly once in each
     * constructor or instance initializer, or the class does not compile.
     */
    private final String htmltype;
    private final String htmllang;
    private final String cursorwebjugcolfdo;
    private final String cursorwebvarcolfdo;
    private final String ftehtml;
    private int cursorwebult;
    public static final int ldcolor = 13;
    public static int tipovista;
    private boolean animamov;
    private boolean animamovtor;
    private boolean luzinvertida;
    private final int tamftehtml;
    private int vartamfuente;
    
    private float eyeZ;

    private float mAngleX;
    private float mAngleY;
    private float mAngleZ;

    private boolean usarLuzA;
    private float pesoLuzAmbiente;
    private boolean usarLuzD;
    private float pesoLuzD;
    private float vectorLuzXD;
    private float vectorLuzYD;
    private float vectorLuzZD;
    private boolean usarLuzP;
    private float pesoLuzP;
    private float vectorLuzXP;
    private float vectorLuzYP;
    private float vectorLuzZP;
    private float atenuacionLuzP;
    
    private String nbtexturapiezasb;
    private String nbtexturapiezasn;
    private String nbtexturatablero;
    private boolean usarTexMarco;
    private boolean contrasteB;
    private boolean contrasteM;
    private boolean contrasteN;
        
    private float[] colFondo;
    private float[] materialMarco;
    private float[] materialB;
    private float[] materialN;
    private boolean reproauto;

    /**
     * This static final array has no initializer here, so it must be assigned once in a static
     * initializer; the same holds for the other static final arrays below.
     */
    public static final Pieza mPieza[];
    public final int figenjug;
    
    private int lzojlpneg;
    private int lzojlpcolor;
    private int lzonumnegv;
    private int lzonumcolorv;
    private int lzojvarneg;
    private int lzojvarcolor;
    private int lzonumneg;
    private int lzonumcolor;

    /**
     * Audio objects are static, so releasing or replacing them affects every instance of the
     * activity.
     */
    private static AudioManager mAudioManager;
    private static SoundPool mSoundPool;
    /**
     * The four sound constants are distinct keys 0 to 3, so each must map to its own entry in
     * mapasonidos; reusing a value would make two sounds share one entry.
     */
    private final static int SONIDO_ERROR = 0;
    private final static int SONIDO_OK = 1;
    private final static int SONIDO_MOV = 2;
    private final static int SONIDO_ATENCION = 3;
    private static SparseIntArray mapasonidos;
    /**
     * Sound starts enabled, and because the flag is static, turning it off applies to every
     * instance of the activity.
     */
    private static boolean sonidoactivo = true;

    public static Plano mTablero, mReverso;
    public static Marco mMarco;
    private static int juegopzas3d;
    public static int juegotabl;
    public static int juegopzas;

    /**
     * Final only fixes the reference; the contents of the nested arrays can still be changed.
     */
    public final String[][] inicialsj;

    private final Handler refrescaMesa;
    private final Handler mueveAutomatico;
    private final Handler finAutomatico;
    private final Handler ponEsperaExterna;
    private final Handler retiraEsperaExterna;
    public static int tiempopp;
    private int frecavanaut;

    private int ultrender;

    private Thread hiloLecturaMotor;

    private int numCPUs;
    private int numMaxCPUs;

    private static final String[] lista_tableros2d0;
    private static final String[] lista_tableros2d1;
    private static final String[] lista_piezas2d0;
    private static final String[] lista_piezas2d1;
    private static final String[] lista_paises0;
    private static final String[] lista_paises1;
    /**
     * The two table sides are both 616 while the tournament dimension is 712, leaving 712 - 616 =
     * 96 beyond the table side; changing one value does not change the others.
     */
    private static final int dimtorneostd = 712, ladomesatorneostd = 616, ladomesastd = 616;
    private static Mesita mesita;
    private static Mesa3D mesa3d;
    private static WebView wb;
    private static boolean cargandoelemento;
    private boolean primeravez;
    /**
     * Final fixes the array reference, but its elements can still be written.
     */
    private final int[] posicionvista;
    private static int anchopantalla, altopantalla;

    private static final String[] lista_modelospiezas;
    private static final String[] nombresColumnas;
    private static final int[] idsColumnas;
    private static final String[] nombresColumnasNube;
    private static final int[] idsColumnasNube;
    private static SimpleAdapter arrayAdapterListaFicheros;
    private static SimpleAdapter arrayAdapterListaFicherosNube;
    private static String diractual;
    private static final long intervaloactualizacionGUI = 100;
    private static final int MAX_JANALISIS = 128;
    private static boolean scrolltorneobloqueado;
    public static boolean marcarultmov = false;

    /**
     * Being a non-static inner class, each row keeps a reference to its enclosing activity
     * instance.
     */
    private class FilaDatosListaPartidas {
        protected String fila;
        protected String evento;
        protected String blancas;
        protected String negras;
        protected String fecha;
        protected String resultado;

        FilaDatosListaPartidas(String fila, String evento, String blancas, String negras, String fecha, String resultado) {
            this.fila = fila;
            this.evento = evento;
            this.blancas = blancas;
            this.negras = negras;
            this.fecha = fecha;
            this.resultado = resultado;
        }

        /**
         * Joins the six fields with "|" in constructor order, for example "1|Open|A|B|?|1-0". A
         * null field is printed as "null", and a field that itself contains "|" makes the pieces
         * impossible to split back apart.
         */
        @Override
        public String toString() { return fila + "|" + evento + "|" + blancas + "|" + negras + "|" + fecha + "|" + resultado; }
    }


    ////////////////////////////////////////////////////////////////////////////

    private static Spinner cfgpiezas2d, cfgtableros2d, cfgrender, cfgidioma;
    private static Spinner cfgmodelospiezas, cfgtexturaspiezasb, cfgtexturaspiezasn, cfgtexturastablero;
    private static CheckBox cfgcoordenadas, usartexturamarco;
    private static ImageButton b2d, bprimero, bprimerotorneo, bconfiguracion;
    private static ImageButton banaliza, bauto, btorneo, bultimo, bultimotorneo;
    private static ImageButton bgira, bleeficheros, blistapartidas, binfo;
    private static ImageButton bsaltorneo, batrastorneo, badelantetorneo, homedir, retrocededir;
    private static ImageButton badelante, batras;
    private static ImageView balfil, balfilt, bcaballo, bcaballot, bcolor, bcolortorneo;
    private static ImageView bdama, bdamat, bnada, bnadat, bpeon, bpeont;
    private static ImageView bposinicial, bposinicialtorneo, brey, breyt, btorre, btorret;
    private static ImageView bvacio, bvaciotorneo;

    private static Button bokposicion;
    private static RadioButton posicionblancas, posicionnegras;
    private static EditText casalpaso, atenuacion, luzambiente, pesoluzdirecta, pesoluzdifusa;
    private static TextView rcasalpaso, rdiractual;
    private static CheckBox rluzambiente, rluzdirecta, rluzdifusa, cbultjugada, cbsonido;
    private static CheckBox contrasteb, contrastem, contrasten;
    private static CheckBox ecortoblancas, ecortonegras, elargoblancas, elargonegras;
    private static SeekBar cfgtamfuente, cfgvelocidad;
    private static TextView cfg_rottablero, cfg_rotpiezas2d, cfg_rotrender, cfg_rottableros2d;
    private static TextView cfg_rotmodelos, cfg_rottamfuente, cfg_ratenua;
    private static TextView cfg_rotmaterialb, cfg_rotmaterialn, cfg_rotvelocidad, cfg_pesodir, cfg_pesopun;
    private static TextView cfg_rotfondo, cfg_rotmarco, cfg_rotluz;
    private static ViewSwitcher cfg2d3d, zonaderecha, vistageneral;
    private static ViewGroup vista;

    private static AdaptadorListaPartidas adaptadorlistapartidas;
    private static ArrayAdapter<String> admodelospiezas, adpaises, adpiezas2d, adrender, adtableros2d;
    private static ArrayAdapter<String> adtexturaspiezasb, adtexturaspiezasn, adtexturastablero;

    private static int[] tpficherosnube;
    private static int juegopzas3dult;
    private static String codificacionficheroPGN;
    private static PopupWindow menuficheros;
    private static ListView listaficheros;
    private static ArrayList<HashMap<String, String>> datoslista;
    private static PopupWindow menuficherosnube;
    private static ListView listaficherosnube;
    private static ArrayList<HashMap<String, String>> datoslistanube;
    private static File ficheroPGN;
    private static PopupWindow vistainfo;
    private static PopupWindow ventanapartidas;
    private static ArrayList<Integer> entradasFicheroPGN;
    private static int ultEntradaFicheroPGN;
    private static ListView listapartidas;
    private static ProgressDialog esperaEXterna;
    private static ProgressDialog esperaINterna;
    private static int[][] idpiezas;
    private static int fondobotpiezas;
    
    public static boolean analizando;
    public static boolean mostrandoanalisis;
    private static PopupWindow panelanalisis;
    private static ProgressBar analisisbalance;
    private static Button bcpumas;
    private static TextView tnumcpus;
    private static Button bcpumenos;
    private static Button analisisconmuta;
    private static TextView analisisnodos, analisisprofundidad;
    private static TextView analisisscore1, analisisscore2, analisisscore3;
    private static TextView analisislinea1, analisislinea2, analisislinea3;
    private static TextView anajugada;
    private static ImageView bpaposicion;
    private static Button analisissalvar, analisiscerrar;
    private static PopupWindow panelposicion;
    private int cpanalisis, cpinianalisis, turnoanalisis, enroqueanalisis, enroqueinianalisis;
    private int cursoranalisis;
    private static String[] nbficheros;
    private static String[] nbficherosnube;
    private static String[] lista_texturastablero, lista_texturaspiezas, lista_renders;
    private static String[] lista_paises, lista_tableros2d, lista_piezas2d;

    private static EditText[] fondo, materialmarco, materialb, materialn, luzdifusa, luzdirecta;

    private static float d;

    private static int anchozonaderecha;
    private static int anchopaneltorneo;
    private static int ladomesa;
    public int ldhasta;
    public int lddesde;
    public static boolean vercoordenadas;

    private static final int[][] tableroposclasica;

    private final int Ori, OOrf, OOti;
    private final int OOtf, OOOrf, OOOti;
    private final int OOOtf;

    private static int punteroDir;
    private static String[] nbDir;

	private float fmesita;
	private float flistapartidas;
    public boolean iniciandovariantemanual;
    public boolean anotando;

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
    private static int mesatorneosel;
    private static View[] panelmesatorneo;
    private static ImageView[] selmesatorneo;
    private static Mesita[] mesatorneo;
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
    private static AsyncTask<Void, Void, Integer> tareaasincronaleepiezas3d;

    private String baseweb;
    public int ccapmotor;
    public int ccapnotas;
    public int enroquesmotor;
    public int enroquesnotas;
    public String errmsg;
    public int errnum;
    public ImageView imgvolante;
    public ImageView imgvolantetorneo;
    private Mesa mesa;
    private int nodosanalisis;
    private int profundidadanalisis;
    public boolean resolviendoproblemacae;
    private HorizontalScrollView scrolltorneo;
    public int turnonotas;
    private Motor uci;
    private int ultjugadavista;
    private int ultjugadavistapre;
    private int ultpagvista;
    private int ultpagvistapre;
    private String ultpgnvisto;
    private String ultpgnvistopre;
    private float zoom;
    /**
     * Each instance starts with its own empty game, unlike the shared static state above.
     */
    public PartidaPGN pgn = new PartidaPGN();
    /**
     * Starts at -1, which cannot be a valid zero-based index, so it can mark that no record has
     * been selected yet.
     */
    public int regactual = -1;
    /**
     * A factor of 1.0 leaves the text width unchanged.
     */
    private float fanchotxt = 1.0F;
    // Figurines de las piezas: caracteres de la fuente TTF y entidades HTML
    private final char[] figurinttf = {'\u00a2', '\u00a3', '\u00a6', '\u00a5', '\u00a4', '\u00a7'};
    /**
     * Index-aligned with figurinttf: both arrays hold six entries, and position i must name the
     * same piece in each. The HTML entities are the Unicode black chess symbols in the order
     * queen, king, rook, bishop, knight, pawn.
     */
    private final String[] figurinunicode = {"&#9819;", "&#9818;", "&#9820;", "&#9821;", "&#9822;", "&#9823;"};
    /**
     * Fixed at 24 slots, and every slot is null until it is assigned.
     */
    private final String[] secfigjug = new String[24];
    private Vector<FilaDatosListaPartidas> datoslistapartidas;

    private boolean uciok;
    private boolean motorlisto;
    private int lineaseleccionada;
    public int[] anacolor;
    public int[] anadesde;
    public int[] anahasta;
    private int[] anadesdeant;
    private int[] anahastaant;
    private long ultimamodificacionGUI;
    private boolean analisismodificado;
    private String nombremodulo;
    private String posicionfenanalisis;
    private int[] vscore;
    private String[] score;
    private String[] lineaanalisis;
    private int[] maxcursoranalisis;
    private String[][] jugadaanalisis;
    private int[][] piezaanalisis;
    private int[][] desdeanalisis;
    private int[][] hastaanalisis;
    private int[][] coronaanalisis;
    private int[][] tableroinianalisis;
    private int turnoinianalisis;
    public boolean contramotor;
    private int jugadamotor;
    public int turnomotor;
    private String textointent;

}
