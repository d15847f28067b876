/*
 * Shows chess games read from PGN text on a 3D board, or on a 2D board next to a WebView move
 * list, and runs a UCI engine on the shown position or on one of six tournament boards. onCreate
 * reads the settings and the texture and render lists, then an AsyncTask loads the 3D models;
 * creaVista is called only when that task completes, and its one-shot layout listener sizes the
 * views, configures the renderer and reopens the last game. A game becomes an HTML page whose move
 * links are intercepted and sent to situaMV, which rebuilds or steps the board array of the view
 * that tipovista selects. Analysis starts the engine with a polled isready handshake, and a reader
 * thread parses its info lines into shared arrays inside synchronized methods, posting a screen
 * refresh at most every 100 ms. Many fields are static and shared by every instance of the
 * activity.
 */
package alberto.interajedrez.chesspos3d;

import alberto.interajedrez.chesspos3d.objetos.Marco;
import alberto.interajedrez.chesspos3d.objetos.Pieza;
import alberto.interajedrez.chesspos3d.objetos.Plano;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class ChessPos3D extends Activity {
    /**
     * Colour index for ponColor, where 13 gives pure yellow (255, 255, 0).
     */
    public static final int ldcolor = 13;
    /**
     * Which board is shown: 0 is the 3D view, 1 the 2D view and 2 the tournament view that
     * botTorneo sets. salvaConfiguracion writes 2 as 1 and leeConfiguracion maps a stored 2 to 1,
     * so a restart never opens the tournament view.
     */
    public static int tipovista;
    /**
     * When true, game moves are drawn with animation, since the flag is passed as the trazado
     * argument of mueve. HiloAuto also waits the computed move time before its regular pause.
     */
    private boolean animamov;
    /**
     * Saved state of the 3D light. When true, the layout callback calls giraLuz once so that the
     * renderer matches the stored flag after a restart.
     */
    private boolean luzinvertida;
    
    /**
     * Eye position on the Z axis handed to the renderer through setEyeZ, default -230.
     * salvaConfiguracion reads it back from the renderer, so a change the user makes survives a
     * restart.
     */
    private float eyeZ;

    /**
     * Rotation of the 3D board about three axes, with defaults -45, 0 and 0. The values go to
     * traza3d.setAngle with indexes 0 to 2 and are read back with getAngle when saving.
     */
    private float mAngleX;
    private float mAngleY;
    private float mAngleZ;

    /**
     * Lighting of the active render: an enable flag and a weight for ambient, diffuse (D) and
     * point (P) light, a vector for D and for P, and an attenuation for P. renderDefault1/2,
     * leeRender or preparaAjusteNube fill them, and only configuraRender hands them to the
     * renderer.
     */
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
    
    /**
     * Texture names of the active render. An empty piece texture name means plain material and
     * matches position 0 of the piece-texture spinners.
     */
    private String nbtexturapiezasb;
    private String nbtexturapiezasn;
    private String nbtexturatablero;
    private boolean usarTexMarco;
    private boolean contrasteB;
    private boolean contrasteM;
    private boolean contrasteN;
        
    /**
     * Three-component colour and material arrays of the active render. The cloud settings format
     * labels the three material components ambient, diffuse and specular.
     */
    private float[] colFondo;
    private float[] materialMarco;
    private float[] materialB;
    private float[] materialN;
    /**
     * Colour indexes for ponColor, plus bold flags where 1 means bold. conviertePgnAHtml applies
     * them to the CSS classes for main-line moves, variation moves and move numbers.
     */
    private int lzojlpcolor;
    private int lzonumnegv;
    private int lzonumcolorv;
    private int lzojvarneg;
    private int lzojvarcolor;

    /**
     * The sound objects are static, so the static suena can use them. iniciaSonidos must run
     * first; until it does, mSoundPool is null and suena does nothing.
     */
    private static AudioManager mAudioManager;
    private static SoundPool mSoundPool;
    /**
     * Keys of mapasonidos; each one maps to the sample id that SoundPool.load returned for one raw
     * sound.
     */
    private final static int SONIDO_ERROR = 0;
    private final static int SONIDO_OK = 1;
    private final static int SONIDO_MOV = 2;
    private final static int SONIDO_ATENCION = 3;
    private static SparseIntArray mapasonidos;
    private static boolean sonidoactivo = true;
    /**
     * Column of idpiezas for the 3D piece set, 0 to 2 in the order of lista_modelospiezas.
     * cargaPiezas3D reloads the models only when this differs from juegopzas3dult.
     */
    private static int juegopzas3d;

    /**
     * Piece letters indexed by absolute piece code: row 0 English, row 1 Spanish. Codes 4 and 5
     * both give the rook and 7 and 8 the king, while 0 and the pawn code 1 give an empty letter;
     * codificaAnalisisPGN reads row 0.
     */
    public final String[][] inicialsj;

    /**
     * All five handlers are bound to the main looper, so HiloAuto and the download threads can
     * trigger UI work by sending them messages.
     */
    private final Handler refrescaMesa;
    private final Handler mueveAutomatico;
    private final Handler finAutomatico;
    private final Handler ponEsperaExterna;
    private final Handler retiraEsperaExterna;
    /**
     * Pause in milliseconds between automatic moves, 1100 + (tiempopp - 5) * 150: speed 5 gives
     * 1100, 10 gives 1850 and 0 gives 350.
     */
    private int frecavanaut;

    /**
     * Index in lista_renders of the active render. Index 0 is the built-in Default, which
     * editaRender, eliminaRender and botEliminaRender refuse to change.
     */
    private int ultrender;

    /**
     * Thread that runs monitorLoop for the engine that analiza started.
     */
    private Thread hiloLecturaMotor;

    /**
     * Value sent as the engine's Threads option, between 1 and numMaxCPUs. When nothing is stored
     * it starts at the processor count minus one: 8 processors give 7, and 1 gives 1.
     */
    private int numCPUs;
    private int numMaxCPUs;
    /**
     * Design sizes in dp-like units: 712 for a tournament panel and 616 for the side of the main
     * and tournament boards. escalaDisposicion multiplies them by factors derived from the screen.
     */
    private static final int dimtorneostd = 712, ladomesatorneostd = 616, ladomesastd = 616;
    /**
     * Board of the position editor popup that muestraPanelPosicion builds.
     */
    private static Mesita mesita;
    private static WebView wb;
    private boolean primeravez;
    /**
     * Screen location (x, y) of the main view from getLocationOnScreen. Popups add the y value so
     * they are placed against the view rather than the top of the screen.
     */
    private final int[] posicionvista;
    private static int anchopantalla, altopantalla;
    private static SimpleAdapter arrayAdapterListaFicheros;
    private static SimpleAdapter arrayAdapterListaFicherosNube;
    /**
     * Directory the internal file browser is listing. nbDir keeps the stack of visited paths, and
     * punteroDir points at its top.
     */
    private static String diractual;
    /**
     * Minimum milliseconds between analysis panel refreshes; notifyGUI enforces it and
     * getReadTimeout uses it.
     */
    private static final long intervaloactualizacionGUI = 100;
    /**
     * Capacity of each analysis line in moves; codificaAnalisisPGN stores one entry per engine
     * move.
     */
    private static final int MAX_JANALISIS = 128;
    public static boolean marcarultmov = false;

    /**
     * One row of the game list, filled by leeFicheroPGN from the Event, White, Black, Date and
     * Result tags. fila is the 1-based game number as text.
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
         * ArrayAdapter filtering compares the typed text with toString, so all six columns, joined
         * by '|', take part in the list filter.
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

    /**
     * Adapter over datoslistapartidas; leeFicheroPGN adds rows through it.
     */
    private static AdaptadorListaPartidas adaptadorlistapartidas;
    private static ArrayAdapter<String> admodelospiezas, adpaises, adpiezas2d, adrender, adtableros2d;
    private static ArrayAdapter<String> adtexturaspiezasb, adtexturaspiezasn, adtexturastablero;

    /**
     * For each cloud index row: the type (0 is a PGN game file, any other value a render setting)
     * and the name used to build the download address. Both arrays are index-aligned with the
     * rows.
     */
    private static int[] tpficherosnube;
    /**
     * Charset used to read the open PGN file: UTF-8 when the file starts with the UTF-8 byte order
     * mark, otherwise windows-1252.
     */
    private static String codificacionficheroPGN;
    /**
     * State of the analysis board while stepping through a line. It holds the en passant square,
     * the side to move (0 White, 1 Black) and castling bits: 1 White short, 2 White long, 4 Black
     * short, 8 Black long. The *ini* copies hold the start values that posicionInicialAnalisis
     * restores.
     */
    private int cpanalisis, cpinianalisis, turnoanalisis, enroqueanalisis, enroqueinianalisis;
    /**
     * Number of moves of the selected line already played on the board; 0 means the analysis start
     * position.
     */
    private int cursoranalisis;
    /**
     * Names shown by the file browser in the sorted order of its rows, so a row position indexes
     * this array.
     */
    private static String[] nbficheros;
    private static String[] nbficherosnube;
    private static String[] lista_texturastablero, lista_texturaspiezas, lista_renders;

    /**
     * Screen density set in onCreate: the pixels per dp used to scale most design sizes.
     */
    private static float d;

    /**
     * Current pixel width of the right-hand panel; redimensiona scales this width by the pinch
     * factor.
     */
    private static int anchozonaderecha;
    private static int anchopaneltorneo;
    private static int ladomesa;
    /**
     * From and to squares (0 to 63) of the marked move on the 2D board; lddesde -1 means nothing
     * is marked.
     */
    public int ldhasta;
    public int lddesde;

    /**
     * Castling squares as 0..63 indexes: the king goes from e1 (4) to g1 (6) or c1 (2), the rook
     * from h1 (7) to f1 (5) or from a1 (0) to d1 (3).
     */
    private final int Ori, OOrf, OOti;
    private final int OOtf, OOOrf, OOOti;
    private final int OOOtf;

	/**
	 * Scale applied to the tournament boards. The position editor popup reuses the shared Mesita
	 * scaling and restores this value when it closes.
	 */
	private float fmesita;
	/**
	 * Scale of the game list popup. muestraPartidas computes it, and the adapter reads it to size
	 * its columns.
	 */
	private float flistapartidas;
    public boolean iniciandovariantemanual;
    public boolean anotando;

    private String baseweb;
    public int ccapmotor;
    public int ccapnotas;
    public int enroquesmotor;
    public int enroquesnotas;
    public String errmsg;
    public int errnum;
    public ImageView imgvolante;
    public ImageView imgvolantetorneo;
    /**
     * Node count and depth last reported by the engine for the first line.
     */
    private long nodosanalisis;
    private int profundidadanalisis;
    public boolean resolviendoproblemacae;
    private HorizontalScrollView scrolltorneo;
    public int turnonotas;
    /**
     * Engine wrapper; null whenever no analysis is running.
     */
    private Motor uci;
    /**
     * Last viewed move, game index and file path, stored in the preferences. The *pre copies keep
     * the stored values while shared text is shown, so that text does not replace the remembered
     * file.
     */
    private int ultjugadavista;
    private int ultjugadavistapre;
    private int ultpagvista;
    private int ultpagvistapre;
    private String ultpgnvisto;
    private String ultpgnvistopre;
    /**
     * Zoom factor for the move page, derived from vartamfuente by ZoomDocumento.
     */
    private float zoom;
    public PartidaPGN pgn = new PartidaPGN();
    /**
     * Current record index in pgn: -1 before any game, 0 for the initial position.
     */
    public int regactual = -1;
    /**
     * Text scale used by escalaVista; text sizes change only when it is below 0.99.
     */
    private float fanchotxt = 1.0F;
    // Figurines de las piezas: caracteres de la fuente TTF y entidades HTML
    private final char[] figurinttf = {'\u00a2', '\u00a3', '\u00a6', '\u00a5', '\u00a4', '\u00a7'};
    /**
     * Index-aligned with figurinttf: both arrays hold six entries, and position i must name the
     * same piece in each. The HTML entities are the Unicode black chess symbols in the order
     * king, queen, rook, bishop, knight, pawn.
     */
    private final String[] figurinunicode = {"&#9818;", "&#9819;", "&#9820;", "&#9821;", "&#9822;", "&#9823;"};
    /**
     * 24 figurine spans in four groups of six, one group per EtqHTML template, each in the
     * figurinttf piece order.
     */
    private final String[] secfigjug = new String[24];
    private Vector<FilaDatosListaPartidas> datoslistapartidas;

    /**
     * The reader thread sets these when the engine answers uciok or readyok, and analiza polls
     * them after each command.
     */
    private boolean uciok;
    private boolean motorlisto;
    /**
     * Analysis line (0 to 2) used for the arrows, the stepping and the balance bar.
     */
    private int lineaseleccionada;
    /**
     * Arrow colours (ponColor indexes 2 and 15) and the from/to squares of the first two moves of
     * the selected line. The *ant copies let marcaJugadasMesa redraw only when the arrows change.
     */
    public int[] anacolor;
    public int[] anadesde;
    public int[] anahasta;
    private int[] anadesdeant;
    private int[] anahastaant;
    private String nombremodulo;
    private String posicionfenanalisis;
    /**
     * Score per line in centipawns from White's point of view, or ±9999 for a mate. score holds
     * the displayed text and lineaanalisis the raw UCI moves.
     */
    private int[] vscore;
    private String[] score;
    private String[] lineaanalisis;
    /**
     * Moves per line after codificaAnalisisPGN; this is the upper bound for cursoranalisis.
     */
    private int[] maxcursoranalisis;
    /**
     * Per line and per move: the notation text, the moving piece code, the from and to squares,
     * and the resulting piece (the promotion piece or the mover).
     */
    private String[][] jugadaanalisis;
    private int[][] piezaanalisis;
    private int[][] desdeanalisis;
    private int[][] hastaanalisis;
    private int[][] coronaanalisis;
    /**
     * Board at the start of the analysis, indexed [column][row] like the other boards.
     */
    private int[][] tableroinianalisis;
    private int turnoinianalisis;
    /**
     * Whether play is against the engine, plus the move number and side used to number the
     * engine's lines; CodificaFEN sets the last two when it builds a position.
     */
    public boolean contramotor;
    private int jugadamotor;
    public int turnomotor;
    private String textointent;
    /**
     * Progress dialogs: esperaINterna for loading the 3D models and esperaEXterna for cloud
     * downloads, which is shown and removed through handlers.
     */
    private static ProgressDialog esperaINterna=null, esperaEXterna;
    public static boolean vercoordenadas=false;
    private static int juegopzas3dult = -1;    // Último juego de piezas 3d utilizado
    /**
     * Value returned by the tournament scroll's touch listener. True consumes touches, so the
     * strip cannot be scrolled away from a board under analysis.
     */
    private static boolean scrolltorneobloqueado = false;
    private static AsyncTask<Void, Void, Integer> tareaasincronaleepiezas3d=null;
    /**
     * Page type and language declared in the generated HTML head.
     */
    private final String htmltype = "text/html; charset=windows-1252";
    private final String htmllang = "es";
    /**
     * Highlight colours of the current move on the page: green for main-line records and orange
     * for variation records, which are those after pgn.ultreglp.
     */
    private final String cursorwebjugcolfdo = "#00ff00";
    private final String cursorwebvarcolfdo = "#ffcc90";
    private final String ftehtml = "Verdana";
    /**
     * Number of the page element J<n> that is highlighted, -1 for none.
     */
    private int cursorwebult = -1;
    /**
     * Tournament boards always move without animation.
     */
    private boolean animamovtor = false;
    private final int tamftehtml = 12;
    /**
     * Font step from -5 to 9, which botConfiguracion clamps. The size seek bar shows it as
     * progress vartamfuente + 5.
     */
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
    /**
     * Indexes of the 2D board and piece sets, matching lista_tableros2d and lista_piezas2d.
     */
    public static int juegotabl = 2;
    public static int juegopzas = 0;          // estilo de las piezas 3d (0,1,2)
    /**
     * Animation speed 0..10, shown as seek bar progress 10 - tiempopp. It also scales move
     * durations in calculaTiempoDesplazamiento.
     */
    public static int tiempopp = 5;
    private static Mesa3D mesa3d=null;
    //-------------------------------------------------------------------------------
    private static EditText[] fondo=new EditText [3], materialmarco=new EditText [3], materialb=new EditText [3], materialn=new EditText [3],
            luzdifusa=new EditText [3], luzdirecta=new EditText [3];
    //-------------------------------------------------------------------------------
    // Listas de precarga de esta pantalla
    private static String[] lista_paises=new String [2];
    /**
     * Language names for the language spinner. lista_paises is the array the adapter holds, so
     * copying one of these into it and calling notifyDataSetChanged relabels the spinner without a
     * new adapter.
     */
    private static final String[] lista_paises0={
            "English","Spanish"
    };
    private static final String[] lista_paises1={
            "Inglés","Español"
    };
    /**
     * Raw 3D model resources as [piece][set], with pieces in the order king, queen, rook, bishop,
     * knight, pawn; mPieza uses the same row order.
     */
    private static int[][] idpiezas=new int[][] {
            { R.raw.rey3dbin1,R.raw.rey3dbin2,R.raw.rey3dbin3 },
            { R.raw.dama3dbin1,R.raw.dama3dbin2,R.raw.dama3dbin3 },
            { R.raw.torre3dbin1,R.raw.torre3dbin2,R.raw.torre3dbin3 },
            { R.raw.alfil3dbin1,R.raw.alfil3dbin2,R.raw.alfil3dbin3 },
            { R.raw.caballo3dbin1,R.raw.caballo3dbin2,R.raw.caballo3dbin3 },
            { R.raw.peon3dbin1,R.raw.peon3dbin2,R.raw.peon3dbin3 }};
    private static final String[] lista_modelospiezas={ "Stauton","Alternativo","Stauton HD" };
    /**
     * Localized names of the 2D board sets, copied into lista_tableros2d in the same way as the
     * language list.
     */
    private static String[] lista_tableros2d=new String [3];
    private static final String[] lista_tableros2d0={ "Mahogany","Pine","Max" };
    private static final String[] lista_tableros2d1={ "Caoba","Pino","Max" };
    private static String[] lista_piezas2d=new String [2];
    private static final String[] lista_piezas2d0={ "Merida","Condal" };
    private static final String[] lista_piezas2d1={ "Mérida","Condal" };
    /**
     * Top of the directory stack nbDir, -1 before the browser is first opened; the stack has 1024
     * slots.
     */
    private static int punteroDir=-1;
    private static String[] nbDir=new String [1024];
    // -----------------------------------------------------------
    private static PopupWindow menuficheros=null;
    /**
     * List of the internal file browser; a SimpleAdapter builds its rows from datoslista.
     */
    private static ListView listaficheros=null;
    //
    private static final String[] nombresColumnas={ "tipo","nombre" };
    /**
     * View ids that receive the tipo and nombre values of each row map.
     */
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
    /**
     * Popup holding the game list of the open PGN file.
     */
    private static PopupWindow ventanapartidas=null;
    /**
     * Line number (from 0) where each game's Event tag starts, plus a final entry equal to the
     * number of lines read. Game k therefore spans lines entradas[k] to entradas[k+1] - 1.
     */
    private static ArrayList<Integer> entradasFicheroPGN=new ArrayList<>();
    /**
     * Index of the game last opened from the list, -1 for none; saved as UltPagVista.
     */
    private static int ultEntradaFicheroPGN=-1;
    //
    private static ListView listapartidas=null;
    // ============================================================
    private static PopupWindow vistainfo=null;

    // -----------------------------------------------------------
    public static Plano mTablero=null, mReverso=null;
    /**
     * The 3D scene objects are static. cargaObjetos3D builds the board planes and the frame only
     * while they are null, so they outlive a recreated activity.
     */
    public static Marco mMarco=null;
    /**
     * Six piece models in idpiezas row order, replaced as a whole when the 3D set changes.
     */
    public static final Pieza[] mPieza=new Pieza[6];
    // -------------------------------------------------------------
    private static int fondobotpiezas=Color.argb(255,0,150,200);
    // ***********************************************
    // ************** Análisis motor *****************
    public static boolean analizando=false;
    /**
     * True while the analysis panel is open, whereas analizando is true while the engine runs.
     * While the panel is open and the engine is stopped, the navigation buttons step through the
     * analysis line instead of the game.
     */
    public static boolean mostrandoanalisis=false;
    /**
     * Controls of the analysis panel, bound again each time muestraPanelAnalisis inflates it.
     */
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
    //--------------------------------------------------------------------------------------------------------
    public final int figenjug = 2;
    //=================================================================
    private int lzonumneg=1, lzonumcolor=6;
    /**
     * Bold flag for main-line moves, used together with lzojlpcolor.
     */
    private int lzojlpneg=1;
    /**
     * Number of tournament boards; each id array below lists six entries in the same panel order.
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
    * Selected tournament board, -1 when none is selected.
    */
   private static int mesatorneosel=-1;
   /**
    * Per-panel controls, filled by creaPanelesTorneo from the id arrays.
    */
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

   /**
    * Sets up instance state and the main-looper handlers; creaVista builds the view later.
    */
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
       // Rows are notation languages; columns are absolute piece codes 0 to 8.
       inicialsj = new String[][] {{"", "", "N", "B", "R", "R", "Q", "K", "K"},
               {"", "", "C", "A", "T", "T", "D", "R", "R"}};
       // Castling squares in 0..63 numbering, where a1 = 0 and h8 = 63.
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
       // Three lines of up to MAX_JANALISIS moves each.
       jugadaanalisis = new String[3][MAX_JANALISIS];
       piezaanalisis = new int[3][MAX_JANALISIS];
       desdeanalisis = new int[3][MAX_JANALISIS];
       hastaanalisis = new int[3][MAX_JANALISIS];
       coronaanalisis = new int[3][MAX_JANALISIS];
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
       // Performs one step for HiloAuto on the main thread. In analysis, the return value of
       // analisisMovAdelante goes into reproauto, so reaching the last move of the line stops the
       // thread. Otherwise the game advances along the active variation.
       mueveAutomatico = new Handler(Looper.getMainLooper()) {
           @Override
           public void handleMessage(Message msg) {
               if (mostrandoanalisis) {
                   reproauto = analisisMovAdelante();
               } else {
                   situaMV(pgn.movpos[regactual][pgn.varact[regactual]]);
               }
           }
       };
       // Runs once when HiloAuto ends. It re-enables the analysis controls if the panel is open,
       // restores the play icon and enables the buttons that botAuto disabled.
       finAutomatico = new Handler(Looper.getMainLooper()) {
           @Override
           public void handleMessage(Message msg) {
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
               bauto.setImageResource(R.drawable.selpartida_automatico);
               habilita(true);
           }
       };
       // Shows a non-cancelable waiting dialog built from the bundle keys titulo, msg and
       // botcancelar. With botcancelar, Global.cancelaresperaEXterna starts false, and the
       // positive button sets it true and closes the dialog. Failures while building the dialog
       // are ignored.
       ponEsperaExterna = new Handler(Looper.getMainLooper()) {
           @Override
           public void handleMessage(Message msg) {
               try {
                   Bundle datos = msg.getData();
                   esperaEXterna = new ProgressDialog(ChessPos3D.this);
                   esperaEXterna.setTitle(datos.getString("titulo"));
                   esperaEXterna.setMessage(datos.getString("msg"));
                   esperaEXterna.setCancelable(false);
                   esperaEXterna.setIndeterminate(true);
                   esperaEXterna.setIcon(R.drawable.nube48);
                   if (datos.getBoolean("botcancelar")) {
                       Global.cancelaresperaEXterna = false;
                       esperaEXterna.setButton(DialogInterface.BUTTON_POSITIVE, Idioma.msg[Idioma.lengua][6],
                               new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               Global.cancelaresperaEXterna = true;
                               dialog.dismiss();
                           }
                       });
                   }
                   esperaEXterna.show();
               } catch (Exception e) {}
           }
       };
       // Closes the waiting dialog; the download threads send this when they finish.
       retiraEsperaExterna = new Handler(Looper.getMainLooper()) {
           @Override
           public void handleMessage(Message msg) {
               esperaEXterna.dismiss();
           }
       };
   }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Density is stored before anything is sized, because the layout code multiplies dp design
		// sizes by it.
		d = getResources().getDisplayMetrics().density;

		// LeeIdiomas returns -1 on success, otherwise a value that is only printed. Labels are
		// read into slot 0 and messages into slot 1.
		int res = Idioma.LeeIdiomas(getResources().openRawResource(R.raw.idioma_interfaz), 0);
		if (res != -1)
			System.out.println("x-x Error leyendo r\u00f3tulos " + res);
		res = Idioma.LeeIdiomas(getResources().openRawResource(R.raw.idioma_mensajes), 1);
		if (res != -1)
			System.out.println("x-x Error leyendo mensajes " + res);

		// Texto compartido desde otra aplicación
		textointent = "";
		// Text shared through ACTION_SEND with type text/plain is kept, trimmed, in textointent.
		// It must be set before leeConfiguracion, which branches on its length.
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {
			String texto = intent.getStringExtra(Intent.EXTRA_TEXT);
			if (texto != null && texto.trim().length() > 0)
				textointent = texto.trim();
		}

		leeConfiguracion();
		// The working folder chesspos3d on external storage holds the sample, textures, downloads
		// and saved analyses.
		File directorioExterno = new File(Environment.getExternalStorageDirectory(), "chesspos3d");
		if (!directorioExterno.exists())
			Global.creaDirectorio(directorioExterno);

		// No stored language (-1) marks the first run. The language then comes from the locale
		// (ISO3 'spa' selects Spanish), the sample PGN is copied again, and the default render and
		// texture lists are created instead of read.
		primeravez = Idioma.lengua == -1;
		if (primeravez) {
			if (Locale.getDefault().getISO3Language().toLowerCase(Locale.US).equals("spa"))
				Idioma.lengua = 1;
			else
				Idioma.lengua = 0;
			if (directorioExterno.exists()) {
				File fdestino = new File(directorioExterno, "seekadett_guardiamarinas.pgn");
				if (fdestino.exists())
					fdestino.delete();
				copiaMuestra(R.raw.seekadett_guardiamarinas, fdestino);
			}
			iniciaListaRenders();
			iniciaListaTexturasTablero();
			iniciaListaTexturasPiezas();
		} else {
			// Each reader falls back to its builder when the saved list is missing or cannot be
			// read.
			leeRenders();
			leeTexturasTablero();
			leeTexturasPiezas();
		}

		// Folder where salvaPartida writes analyses.
		File directorio = new File(directorioExterno, "analisis");
		if (!directorio.exists())
			Global.creaDirectorio(directorio);

		iniciaSonidos();

		// Fills secfigjug: entries i, i+6, i+12 and i+18 wrap figurinttf[i] in four span
		// templates.
		for (int i = 0; i < 6; i++) {
			secfigjug[i] = String.format(EtqHTML.SPANfgjug, figurinttf[i]);
			secfigjug[i + 6] = String.format(EtqHTML.SPANfgjugs, figurinttf[i]);
			secfigjug[i + 12] = String.format(EtqHTML.SPANfgjugn, figurinttf[i]);
			secfigjug[i + 18] = String.format(EtqHTML.SPANfgjugi, figurinttf[i]);
		}

		// Keeps reverse landscape when the device is already in it, otherwise uses landscape.
		if (Global.obtenerOrientacion(this) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Full screen, no action bar, and the screen kept on.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ActionBar actionBar = getActionBar();
		actionBar.hide();

		// OpenGL ES 2.0 o superior
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// reqGlEsVersion 0x20000 means OpenGL ES 2.0. Without it prepara3D is not called, and
		// since creaVista is reached only from the loader's completion, no view is built.
		ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
		if (supportsEs2)
			prepara3D();
	}

	/**************************************************************************/
	/* Renders                 */
	/**************************************************************************/

	private void renderDefault1() {
		// Fills the fields with the built-in Default render. renderDefault2 differs only in the 3D
		// piece set (1), the black material and the point light attenuation (0.01 instead of
		// 0.005).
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

	/**
	 * Built-in Alternativo render. iniciaListaRenders calls it second, so the fields hold these
	 * values afterwards.
	 */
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
	 * Saves the render fields into the preferences file "render_" + name, with spaces turned into
	 * underscores and the result lowercased; "My Render" becomes render_my_render. clear() first
	 * drops any keys left in that file.
	 */
	private void salvaRenderDefaults(String nrender) {
		String nbsb = "render_" + nrender.replace(' ', '_').toLowerCase(Locale.US);
		SharedPreferences cfg = this.getSharedPreferences(nbsb, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cfg.edit();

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
	 * Uses the same keys as salvaRenderDefaults, but reads the values from the settings panel. A
	 * non-numeric field makes Float.parseFloat throw before commit, so nothing is written. The 3D
	 * piece set comes from juegopzas3d rather than from a control.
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
		// The spinner position indexes lista_texturastablero directly, because the adapter was
		// built on that same array.
		editor.putString("NbTexturaTablero", lista_texturastablero[cfgtexturastablero.getSelectedItemPosition()]);
		editor.putInt("JuegoPzas3d", juegopzas3d);
		// Position 0 is the localized no-texture entry and is stored as an empty name.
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
	 * Loads a render from its preferences file, using built-in values for missing keys. It then
	 * pushes the render to the renderer before calling muestraValoresRender, which reads the
	 * renderer rather than these fields.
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

		configuraRender();
		muestraValoresRender();
	}

	/**
	 * Reads dirrenders/lista_renders.txt in internal storage: a count line, then that many names.
	 * The array gets count + 1 slots with Default at 0, since the file does not list it. Any
	 * failure, or an empty count line, rebuilds the defaults through iniciaListaRenders.
	 */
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
						// A UTF-8 byte order mark, decoded by the reader, appears as U+FEFF before
						// the count.
						if (sid.startsWith("\ufeff"))    // BOM UTF-8
							sid = sid.substring(1);
						if (sid.length() > 0) {
							// A non-numeric count throws NumberFormatException; the catch then
							// falls through to the rebuild below.
							int k = Integer.parseInt(sid);
							lista_renders = new String[k + 1];
							int i = 0;
							lista_renders[i++] = "Default";
							if (k > 0) {
								// Lines after the count fill slots 1 onward; a file with more
								// names than its count overflows the array and also ends in the
								// rebuild.
								while ((sid = entrada.readLine()) != null)
									lista_renders[i++] = sid;
							}
							entrada.close();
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
	 * Creates the two built-in renders, saves each one's preferences and the list file, and
	 * selects Default. The fields keep the Alternativo values until a render is loaded.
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

	/**
	 * Writes the format that leeRenders reads: the number of renders after Default, then one name
	 * per line. Default is not written, because the reader always places it at index 0. Write
	 * errors are shown to the user.
	 */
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
			salida = new OutputStreamWriter(new FileOutputStream(f));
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
	
	
	
	/**
	 * Stores the new index under UltRender only when it changes, but always loads the render, so
	 * reselecting reapplies the stored values.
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
	 * Appends a render named by the user. The array grows by one, the panel values are saved under
	 * the new name and the list file is rewritten. The new adapter plus setSelection(n) make the
	 * spinner report position n, which loads it through selRender.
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

	/**
	 * Overwrites the selected render with the panel values; for index 0 a refusal message is shown
	 * instead.
	 */
	private void editaRender() {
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

	/**
	 * Deletes the selected render. Every entry except ultrender is kept in order, the list file is
	 * rewritten and the render's preferences file is emptied. The spinner is then set to ultrender
	 * - 1; deleting index 3 of 4 leaves entries 0..2 and selects 2.
	 */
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
		String nbsb = "render_" + nombre.replace(' ', '_').toLowerCase(Locale.US);
		SharedPreferences cfg = getSharedPreferences(nbsb, Context.MODE_PRIVATE);
		cfg.edit().clear().commit();
		adrender = new ArrayAdapter<String>(ChessPos3D.this,
				R.layout.listarenders, lista_renders);
		cfgrender.setAdapter(adrender);
		cfgrender.setSelection(ultrender - 1);
		muestraMensaje(0, String.format(Idioma.msg[Idioma.lengua][16], nombre),
				Idioma.msg[Idioma.lengua][18]);
	}
	
	/**
	 * Reads texturas/lista_texturastablero.txt in internal storage, in the same format as the
	 * render list: a count, then names, with Default placed at 0. Every failure path rebuilds the
	 * list through iniciaListaTexturasTablero.
	 */
	private void leeTexturasTablero() {
		File directorio = new File(getFilesDir(),"texturas");
		if (directorio.exists()) {
			File f = new File(directorio,"lista_texturastablero.txt");
			if (f.exists()) {
				BufferedReader entrada = null;
		        try {
					entrada = new BufferedReader(new InputStreamReader(new FileInputStream(f),"UTF-8"));
		            String sid = entrada.readLine();
		            if ((sid == null) || (sid.length() == 0)) {
		            	if (entrada != null) {
		    				try {
		    					entrada.close();
		    				} catch (IOException e) {}
		    			}
		            	iniciaListaTexturasTablero();
			    		return;
		            }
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
	
	/**
	 * Copies the two built-in board images to chesspos3d/texturas on external storage as
	 * tablero_Default and tablero_Alternativo, then saves the two-entry list. If the folder cannot
	 * be created, the list stays as it was.
	 */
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
	
	/**
	 * Board textures are identified by name: the renderer receives the spinner entry and a new
	 * frame is requested.
	 */
	private void selTexturaTablero(int n) {
		mesa3d.traza3d.setTexturaTablero(lista_texturastablero[n]);
		mesa3d.requestRender();
	}
	
	/**
	 * Position 0 is the no-texture entry and is sent as an empty name.
	 */
	private void selTexturaPiezasBlancas(int n) {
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
	
	/**
	 * Builds the piece texture list from the files in chesspos3d/texturas/piezas rather than from
	 * a list file. Entry 0 is the localized no-texture label. Each regular file adds its name with
	 * a leading piezas_ (any case) removed, so piezas_Marble gives Marble. Subfolders are skipped,
	 * and entries follow the order listFiles returns.
	 */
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
					// The first pass counted regular files so the array can hold them plus the
					// label.
					lista_texturaspiezas = new String[n + 1];
					int k = 0;
					lista_texturaspiezas[k++] = Idioma.rot[Idioma.lengua][21];
					if ((lf != null) && (lf.length > 0)) {
						for (int i = 0; i < lf.length; i++) {
							if (!lf[i].isDirectory()) {
								String s = lf[i].getName();
								// The prefix test is case-insensitive but always removes 7
								// characters, the length of piezas_.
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
	
	
	/**
	 * Creates the piece texture folder and copies two built-in images as piezas_White default and
	 * piezas_Black default. The list then has three entries: the no-texture label and those two
	 * names.
	 */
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
	
	/**
	 * Called from onPause. It cancels the model loader if it is still running, and closes and
	 * forgets the loading dialog and the popups. Each step has its own try, so one failure does
	 * not skip the rest.
	 */
	private void cierra() {
        try {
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
	
	/**
	 * Forwards the lifecycle call to the 3D view, which exists only after creaVista.
	 */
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
		// The static texture fields of Traza3D are set to 0 on every pause, before the 3D view
		// pauses.
		Traza3D.texturapiezasn = 0;
		Traza3D.texturamarco = 0;
		Traza3D.texturatablero = 0;
		Traza3D.texturareverso = 0;
		// Settings are saved only when the 3D view exists, since salvaConfiguracion reads the
		// camera angles and distance from its renderer.
		if (mesa3d != null) {
			mesa3d.onPause();
			salvaConfiguracion();
		}
		cierra();
	}
	
	/**
	 * Lets the 2D board release its resources through granRecicla when the board exists.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mesa != null) {
			mesa.granRecicla();
		} 		
	}
	
	/**
	 * Loads general settings from the Configuracion preferences file. Lengua is -1 when absent,
	 * which onCreate treats as the first run.
	 */
	private void leeConfiguracion() {
		SharedPreferences cfg = getSharedPreferences("Configuracion",Context.MODE_PRIVATE);
		Idioma.lengua = cfg.getInt("Lengua", -1);
		animamov = cfg.getBoolean("animaMov", true);
		tiempopp =  cfg.getInt("VelAnimacion", 5);
		// Same formula as the speed seek bar: 1100 ms at speed 5, plus or minus 150 ms per step.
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
		
		// A stored tournament view (2) reopens as the 2D view.
		tipovista = cfg.getInt("TipoVista",0);
		if (tipovista == 2) {
			tipovista = 1;
		}
		// While shared text is pending, the stored file, game and move go into the *pre fields so
		// that salvaConfiguracion can write them back unchanged.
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
		
		// The default thread count leaves one processor free: 4 processors give 3, and a count
		// below 1 becomes 1.
		numMaxCPUs = Runtime.getRuntime().availableProcessors();
        numCPUs = cfg.getInt("NumCPUs",-1);
        if (numCPUs == -1) {
        	numCPUs = numMaxCPUs;
        	if (numCPUs > 1) {
        		numCPUs--;
            } else if (numCPUs < 1) {
            	numCPUs = 1;
            }
        }
	}
	
	/**
	 * Writes all general settings. clear() first empties the file, so a new setting must be
	 * written here too or it is lost on the next pause.
	 */
	private void salvaConfiguracion() {
		SharedPreferences cfg = getSharedPreferences("Configuracion",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cfg.edit();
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
		
		// Camera values are taken from the renderer, where the user may have changed them, rather
		// than from the fields read at start.
		editor.putFloat("mAngleX", mesa3d.traza3d.getAngle(0));
		editor.putFloat("mAngleY", mesa3d.traza3d.getAngle(1));
		editor.putFloat("mAngleZ", mesa3d.traza3d.getAngle(2));
		editor.putFloat("eyeZ", mesa3d.traza3d.getEyeZ());
		editor.putBoolean("LuzInvertida",mesa3d.traza3d.luzinvertida);		
		editor.putInt("UltRender", ultrender);
		
		// The tournament view is saved as the 2D view.
		editor.putInt("TipoVista", (tipovista != 2) ? tipovista : 1);
		// While shared text is shown, the previously stored file, game and move are written back,
		// so closing the app does not lose them.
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
	
	/**
	 * Stores only the engine version and leaves the other keys in place.
	 */
	public void salvaVersionMotor() {
		SharedPreferences cfg = getSharedPreferences("Configuracion",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cfg.edit();
		editor.putInt("VersionMotor", Global.version_motor);
		editor.commit();
	}

	/**
	 * Builds the main UI after the 3D models load. Widths are zero until the first layout pass, so
	 * sizing, renderer setup and reopening the last game wait for a one-shot global layout
	 * listener.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void creaVista() 
	{
		setContentView(R.layout.chesspos3d);
		vista=(ViewGroup)findViewById(R.id.vistaprincipal);
		mesa3d=(Mesa3D)findViewById(R.id.mesa3d);
		mesa=(Mesa)findViewById(R.id.mesa);
		// Gives the 2D board class a static reference back to this activity.
		Mesa.visor=this;
		imgvolante=(ImageView)findViewById(R.id.imgvolante);
		imgvolantetorneo=(ImageView)findViewById(R.id.imgvolantetorneo);
		
		// Start position for the game model and the 2D board, before any game is read.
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
		wb.getSettings().setJavaScriptEnabled(true);
		wb.getSettings().setDomStorageEnabled(true);
		// miClienteWeb routes move links to situaMV and calls paginaHTMLCargada when a page
		// finishes loading.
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
			case 0: System.arraycopy(lista_paises0,0,lista_paises,0,lista_paises0.length); break;
			case 1: System.arraycopy(lista_paises1,0,lista_paises,0,lista_paises1.length); break;
		}
		adpaises=new ArrayAdapter<String>(this,R.layout.listapaises,lista_paises);
		cfgidioma.setAdapter(adpaises);
		// A Spinner also reports its initial selection after layout, so cambioIdiomaCfg also runs
		// for the current language once the view is laid out.
		cfgidioma.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			 @Override  
			 public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
			 { 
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
			// Seek bar progress p means font step p - 5: 7 gives step 2 and zoom 1.2. The change
			// is applied only when the drag ends.
			int progressChanged=5+vartamfuente;
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {  progressChanged=progress;  }
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) 
			{ 
				CambiaTamFuente(progressChanged-5);
			}
		});
		cfg_rotvelocidad=(TextView)findViewById(R.id.cfg_rotvelocidad);
		cfgvelocidad=(SeekBar)findViewById(R.id.velocidad);
		cfgvelocidad.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			// Progress p means speed 10 - p: p = 3 gives speed 7 and a 1400 ms pause.
			int progressChanged=10-tiempopp;
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {  progressChanged=progress;  }
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) 
			{ 
				tiempopp=10-progressChanged; 
				frecavanaut=1100+150*(tiempopp-5);
			}
		});
		cfg_rotrender=(TextView)findViewById(R.id.cfg_rotrender);
		cfgrender=(Spinner)findViewById(R.id.cfg_render);
		adrender=new ArrayAdapter<String>(this,R.layout.listarenders,lista_renders);
		cfgrender.setAdapter(adrender);
		// Choosing a render loads and applies it through selRender.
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
				 // Switching the 3D piece set reloads the six models on the UI thread and redraws.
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
				 // Changes the 2D board set on the main board and on the shared tournament board
				 // images, then resizes the floating piece image to the new piece size.
				 mesa.juegotabl=juegotabl=position;
			     mesa.leeImgTablero();
			     mesa.recomponMesa();
			     imgvolante.getLayoutParams().width=Mesa.dim_pieza;
			     imgvolante.getLayoutParams().height=Mesa.dim_pieza;
			     // Tambien en mesas del torneo
			     Mesita.selImgTablero(juegotabl);
			     Mesita.recomponMesa();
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
		// These selections make the spinners report, and so load, the saved 2D sets.
		cfgcoordenadas.setChecked(vercoordenadas);
		cfgtableros2d.setSelection(juegotabl);
		cfgpiezas2d.setSelection(juegopzas);
		// Runs once after the first layout, when view sizes are known. It sizes every area, starts
		// the renderer, applies camera, board, light and render, and then shows shared text or
		// reopens the last file.
		vista.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() 
		{
			 @SuppressLint("NewApi")  
			@Override 
			 public void onGlobalLayout() 
			 {
				// The listener removes itself under the method name that matches the API level
				// (the name changed at API 16), so this setup does not run again on later layouts.
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) vista.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				else vista.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				escalaDisposicion();
				// mesa3d.inicia runs before any of the traza3d calls below.
				mesa3d.inicia();
				configuramesa();
				// tableroposclasica is the start position indexed [column][row], with row 0 as
				// rank 1. White pieces are positive (1 pawn, 2 knight, 3 bishop, 5 rook, 6 queen,
				// 8 king) and Black pieces negative.
				mesa3d.traza3d.posicionTablero(tableroposclasica);
				// A single giraLuz call makes the renderer match the stored flag, which is then
				// written to both places.
				if (luzinvertida)
				{
					mesa3d.traza3d.giraLuz();
					luzinvertida=mesa3d.traza3d.luzinvertida=true;
				}
				// Loading the last render needs traza3d, which is ready only from this point on.
				leeRender(lista_renders[ultrender]);
				// Shared text takes priority over the last file and is shown from its first move.
				if (textointent.length()>0)
				{ ultjugadavista=-1; visualizaPartida(textointent); }
				else
				if (ultpgnvisto.length()>0)
				{
					File f=new File(ultpgnvisto);
					if (f.exists())
					{
						// leeFicheroPGN returns 0 on success; the stored game index is then
						// checked against the file as it is now.
						if (leeFicheroPGN(f)==0)
						{
							blistapartidas.setEnabled(entradasFicheroPGN.size()>0);
							// A stored page of -1 or beyond the games now in the file (the last
							// entry is the closing sentinel) falls back to the game list.
							if (ultpagvista>=0 && ultpagvista<entradasFicheroPGN.size()-1)
							{
								// The game index becomes current before its lines are read, so
								// salvaConfiguracion stores it again.
								ultEntradaFicheroPGN=ultpagvista;
								// Reads the lines from the game's Event line up to the line before
								// the next entry, in the charset detected for the file.
								String texto=Global.leeLineasFichero(ficheroPGN,entradasFicheroPGN.get(ultEntradaFicheroPGN),entradasFicheroPGN.get(ultEntradaFicheroPGN+1)-1,codificacionficheroPGN);
								if (texto.length()>0) visualizaPartida(texto);
								else { ultEntradaFicheroPGN=-1; muestraPartidas(); }
							}
							else { ultEntradaFicheroPGN=-1; muestraPartidas(); }
						}
					}
				}
			 }
		});
		// Runs now, before the layout listener fires, so the tournament arrays are filled when
		// escalaDisposicion walks them.
		creaPanelesTorneo();
	}

    /**
     * Sizes both boards from the view height. The main board uses height / 616, so 1232 px gives
     * 2.0. Tournament panels use height / 712 and their boards (height - 96 dp) / 616; at height
     * 1232 and density 2, fmesita is 1040 / 616 ≈ 1.69 and the name fields are about 1040 - 192 =
     * 848 px wide.
     */
    private void escalaDisposicion() {
        vista.getLocationOnScreen(posicionvista);
        anchopantalla = vista.getWidth(); altopantalla = vista.getHeight();
        anchozonaderecha = zonaderecha.getWidth();
        float fy = altopantalla / 616.0f;
        ladomesa = reajustaDimMesa(ladomesastd,ladomesastd,fy);
        mesa.escalaComponentesMesa(ladomesastd,ladomesastd,fy);
        imgvolante.getLayoutParams().width = Mesa.dim_pieza;
        imgvolante.getLayoutParams().height = Mesa.dim_pieza;
        fy = altopantalla / 712.0f;
        fmesita = (altopantalla-96.0f*d) / ladomesatorneostd;
        int lm = (int)(ladomesatorneostd*fmesita - 96.0f*d);
        anchopaneltorneo = (int)(dimtorneostd*fy);
        // Mesita keeps its scaling and images in static state shared by all tournament boards and
        // by the editor board.
        Mesita.principal = this; Mesita.Inicia();
        Mesita.selImgTablero(mesa.juegotabl); Mesita.selImgPiezas(mesa.juegopzas);
        Mesita.escalaComponentesMesa(ladomesatorneostd,ladomesatorneostd,fmesita);
        // Side controls keep their dp sizes unless the view is shorter than 464 dp; then they
        // shrink. With density 2 and a height of 800 px the factor is ((800 - 256) / 672) * 2 ≈
        // 1.62.
        float fylateral=d;
        if(altopantalla<464.0f*d)
            fylateral = ((altopantalla-128.0f*d)/(336.0f*d))*d;
        for(int i=0;i<NPANELESTORNEO;i++) {
            ajustaVistaOrig(panelmesatorneo[i],dimtorneostd,dimtorneostd,fy, fy);
            ajustaVistaOrig(mesatorneo[i],ladomesatorneostd,ladomesatorneostd,fmesita,fmesita);
            ajustaVistaOrig(blancasmesatorneo[i],lm,48,1,d);
            ajustaVistaOrig(negrasmesatorneo[i],lm,48,1,d);
            ajustaVistaOrig(selmesatorneo[i],48,48,d,d);
            ajustaVistaOrig(turnonegras[i],48,48,d,d);
            ajustaVistaOrig(turnoblancas[i],48,48,d,d);
            ajustaVistaOrig(runtorneo[i],48,48,d,d);
            ajustaVistaOrig(nummesatorneo[i],48,48,d,d);
            ajustaVistaOrig(ecortoblancastorneo[i],86,48,d,fylateral);
            ajustaVistaOrig(elargoblancastorneo[i],86,48,d,fylateral);
            ajustaVistaOrig(ecortonegrastorneo[i],86,48,d,fylateral);
            ajustaVistaOrig(elargonegrastorneo[i],86,48,d,fylateral);
            ajustaVistaOrig(rcaptorneo[i],86,96,d,fylateral); ajustaVistaOrig(captorneo[i],86,48,d,fylateral);
            // Each panel starts inactive and empty.
            iniPanelTorneo(i);
            mesatorneo[i].sinPiezas();
        }
        imgvolantetorneo.getLayoutParams().width = Mesita.dim_pieza;
        imgvolantetorneo.getLayoutParams().height = Mesita.dim_pieza;
        // Applied last, because the 2D width of the right panel depends on ladomesa, computed
        // above.
        vista2D3D(tipovista);
    }
    /**
     * Puts a tournament panel into its inactive state: no editing, tools off, inactive icon and no
     * highlight.
     */
    private void iniPanelTorneo(int i) {
        mesatorneo[i].estaactiva=false; mesatorneo[i].moviendo=false; mesatorneo[i].componiendo=false;
        mesatorneo[i].piezaseleccionada=0; mesatorneo[i].colorcomponiendo=0;
        habilitaTorneo(i,false);
        selmesatorneo[i].setImageResource(R.drawable.mesatorneoinactiva);
        nummesatorneo[i].setBackgroundColor(Color.TRANSPARENT);
    }

    private void configuramesa() {
        // -1 clears the last-move marker before the angles, distance and light flag are applied.
        mesa3d.traza3d.umdesde = -1;
        mesa3d.traza3d.marcarultmov = marcarultmov;
        mesa3d.traza3d.setAngle(0,mAngleX); mesa3d.traza3d.setAngle(1,mAngleY);
        mesa3d.traza3d.setAngle(2,mAngleZ);
        mesa3d.traza3d.setEyeZ(eyeZ); mesa3d.traza3d.luzinvertida = luzinvertida;
    }

    private void configuraRender() {
        // Applies the piece models first. Background, frame, textures, the white and black
        // materials as one six-value array (white 0..2, black 3..5) and the three lights follow,
        // then one redraw.
        cargaPiezas3D();
        mesa3d.traza3d.setFondo(0,colFondo[0]); mesa3d.traza3d.setFondo(1,colFondo[1]);
        mesa3d.traza3d.setFondo(2,colFondo[2]);
        mesa3d.traza3d.usarTexMarco = usarTexMarco;
        mesa3d.traza3d.setMaterialMarco(0,materialMarco[0]);
        mesa3d.traza3d.setMaterialMarco(1,materialMarco[1]);
        mesa3d.traza3d.setMaterialMarco(2,materialMarco[2]);
        mesa3d.traza3d.contrasteM = contrasteM;
        mesa3d.traza3d.setTexturaTablero(nbtexturatablero);
        mesa3d.traza3d.setTexturaPiezasBlancas(nbtexturapiezasb);
        mesa3d.traza3d.setTexturaPiezasNegras(nbtexturapiezasn);
        float vm[] = { materialB[0],materialB[1],materialB[2],materialN[0],materialN[1],materialN[2] };
        mesa3d.traza3d.setMaterial(vm);
        mesa3d.traza3d.contrasteB = contrasteB; mesa3d.traza3d.contrasteN = contrasteN;
        mesa3d.traza3d.usarLuzA = usarLuzA; mesa3d.traza3d.setLuzAmbiente(pesoLuzAmbiente);
        mesa3d.traza3d.usarLuzD = usarLuzD; mesa3d.traza3d.setPesoLuzDifusa(pesoLuzD);
        mesa3d.traza3d.setLuzXD(vectorLuzXD); mesa3d.traza3d.setLuzYD(vectorLuzYD);
        mesa3d.traza3d.setLuzZD(vectorLuzZD);
        mesa3d.traza3d.usarLuzP = usarLuzP; mesa3d.traza3d.setPesoLuzDirecta(pesoLuzP);
        mesa3d.traza3d.setLuzXP(vectorLuzXP); mesa3d.traza3d.setLuzYP(vectorLuzYP);
        mesa3d.traza3d.setLuzZP(vectorLuzZP); mesa3d.traza3d.atenuacion = atenuacionLuzP;
        mesa3d.requestRender();
    }

    /**
     * Relabels the configuration panel for Idioma.lengua. The list arrays are the ones the
     * adapters hold, so copying into them and notifying is enough; an unknown language leaves them
     * unchanged.
     */
    private void cambioIdiomaCfg() {
        cfgidioma.setPrompt(Idioma.rot[Idioma.lengua][0]);
        switch(Idioma.lengua) {
            case 0: System.arraycopy(lista_paises0, 0, lista_paises, 0, lista_paises0.length); break;
            case 1: System.arraycopy(lista_paises1, 0, lista_paises, 0, lista_paises1.length); break;
            default: break;
        }
        adpaises.notifyDataSetChanged();
        switch(Idioma.lengua) {
            case 0: System.arraycopy(lista_tableros2d0, 0, lista_tableros2d, 0, lista_tableros2d0.length); break;
            case 1: System.arraycopy(lista_tableros2d1, 0, lista_tableros2d, 0, lista_tableros2d1.length); break;
            default: break;
        }
        adtableros2d.notifyDataSetChanged();
        switch(Idioma.lengua) {
            case 0: System.arraycopy(lista_piezas2d0, 0, lista_piezas2d, 0, lista_piezas2d0.length); break;
            case 1: System.arraycopy(lista_piezas2d1, 0, lista_piezas2d, 0, lista_piezas2d1.length); break;
            default: break;
        }
        adpiezas2d.notifyDataSetChanged();
        cbsonido.setText(Idioma.rot[Idioma.lengua][1]);
        cbultjugada.setText(Idioma.rot[Idioma.lengua][2]);
        cfg_rotvelocidad.setText(Idioma.rot[Idioma.lengua][5]);
        cfg_rottamfuente.setText(Idioma.rot[Idioma.lengua][7]);
        cfg_rotrender.setText(Idioma.rot[Idioma.lengua][14]);
        cfg_rotfondo.setText(Idioma.rot[Idioma.lengua][20]);
        cfg_rotmarco.setText(Idioma.rot[Idioma.lengua][15]); usartexturamarco.setText(Idioma.rot[Idioma.lengua][16]);
        cfg_rottablero.setText(Idioma.rot[Idioma.lengua][17]); cfg_rotmodelos.setText(Idioma.rot[Idioma.lengua][24]);
        cfg_rotmaterialb.setText(Idioma.rot[Idioma.lengua][22]); cfg_rotmaterialn.setText(Idioma.rot[Idioma.lengua][23]);
        cfg_rotluz.setText(Idioma.rot[Idioma.lengua][8]);
        rluzambiente.setText(Idioma.rot[Idioma.lengua][11]); rluzdifusa.setText(Idioma.rot[Idioma.lengua][6]);
        cfg_pesodir.setText(Idioma.rot[Idioma.lengua][9]); rluzdirecta.setText(Idioma.rot[Idioma.lengua][10]);
        cfg_pesopun.setText(Idioma.rot[Idioma.lengua][9]); cfg_ratenua.setText(Idioma.rot[Idioma.lengua][12]);
        cfgcoordenadas.setText(Idioma.rot[Idioma.lengua][4]);
        cfg_rottableros2d.setText(Idioma.rot[Idioma.lengua][19]);
        cfg_rotpiezas2d.setText(Idioma.rot[Idioma.lengua][18]);
        // Entry 0 of the piece texture list is the localized no-texture label.
        lista_texturaspiezas[0]=Idioma.rot[Idioma.lengua][21];
        adtexturaspiezasb.notifyDataSetChanged(); adtexturaspiezasn.notifyDataSetChanged();
    }

    /**
     * Returns pixels per design unit for a box with margins: the density when the box fits the
     * view, otherwise the density reduced by the tighter of the width and height ratios. With
     * density 2, a 776 x 316 box with 10-unit top and bottom margins needs 1552 x 672 px. On 1280
     * x 800 only the width overflows, so the result is 2 * 1280 / 1552 ≈ 1.65.
     */
    private float factorEscalaVista(int ancho,int alto,int mizq,int mdcha,int msup,int minf) {
        int anchod = (int)(ancho*ChessPos3D.d);
        int altod = (int)(alto*ChessPos3D.d);
        int mizqd = (int)(mizq*ChessPos3D.d);
        int mdchad = (int)(mdcha*ChessPos3D.d);
        int msupd = (int)(msup*ChessPos3D.d);
        int minfd = (int)(minf*ChessPos3D.d);
        float d = ChessPos3D.d;
        // A box that exactly fills one side still fits, so it keeps plain d.
        if( (mizqd+anchod+mdchad) <= anchopantalla && (msupd+altod+minfd) <= altopantalla ) d = ChessPos3D.d;
        else {
            float fx = (float)anchopantalla / (float)(mizqd+anchod+mdchad);
            float fy = (float)altopantalla / (float)(msupd+altod+minfd);
            if( (mizqd+anchod+mdchad) > anchopantalla && (msupd+altod+minfd) > altopantalla )
                d = Math.min(fx,fy)*ChessPos3D.d;
            else
                if( (mizqd+anchod+mdchad) > anchopantalla ) d = fx*ChessPos3D.d;
                else d = fy*ChessPos3D.d;
        }
        return d;
    }
    /**
     * Sets width and height in pixels as given, with -1 leaving a dimension alone, and scales the
     * current padding by fx and fy.
     */
    private void ajustaVista(View b,int ancho,int alto,float fx,float fy) {
        ViewGroup.LayoutParams params = b.getLayoutParams();
        if(ancho!=-1) params.width = ancho;
        if(alto!=-1) params.height = alto;
        b.setLayoutParams(params);
        int left = (int)(b.getPaddingLeft() * fx);
        int right = (int)(b.getPaddingRight() * fx);
        int top = (int)(b.getPaddingTop() * fy);
        int bottom = (int)(b.getPaddingBottom() * fy);
        b.setPadding(left,top,right,bottom);
    }
    /**
     * Sets the size to design size times factor and scales the padding; text shrinks only when
     * fanchotxt is below 0.99.
     */
    private void escalaVista(View b,int ancho,int alto,float fx,float fy) {
        ViewGroup.LayoutParams params = b.getLayoutParams();
        params.width = (int)(ancho*fx); params.height = (int)(alto*fy);
        b.setLayoutParams(params);
        int left = (int)(b.getPaddingLeft() * fx);
        int right = (int)(b.getPaddingRight() * fx);
        int top = (int)(b.getPaddingTop() * fy);
        int bottom = (int)(b.getPaddingBottom() * fy);
        b.setPadding(left,top,right,bottom);
        if(fanchotxt<0.99f) {
            if (b instanceof TextView) ((TextView)b).setTextSize(TypedValue.COMPLEX_UNIT_PX,((TextView)b).getTextSize()*fanchotxt);
            else {
                if (b instanceof EditText) ((EditText)b).setTextSize(TypedValue.COMPLEX_UNIT_PX,((EditText)b).getTextSize()*fanchotxt);
            }
        }
    }
    /**
     * Sets the size to design size times factor and leaves padding and text alone.
     */
    private void ajustaVistaOrig(View b,int ancho,int alto,float fx,float fy) {
        ViewGroup.LayoutParams params = b.getLayoutParams();
        params.width = (int)(ancho*fx); params.height = (int)(alto*fy);
        b.setLayoutParams(params);
    }
    private void ajustaVistaOrigAlto(View b,int alto,float fy) {
        ViewGroup.LayoutParams params = b.getLayoutParams();
        params.height = (int)(alto*fy);
        b.setLayoutParams(params);
    }
    /**
     * Sets the height to alto * fy and, unless fx is within 0.001 of 1, the width to ancho * fx.
     * Text is only ever reduced, to 85% of the line height: alto 40 at fy 1.5 gives 60 px and a
     * cap of 51 px for one line.
     */
    private void ajustaTextViewOrig(TextView b,int ancho,int alto,float fx,float fy,float nlineas) {
        ViewGroup.LayoutParams params = b.getLayoutParams();
        if(fx<0.999f || fx>1.001f) params.width = (int)(ancho*fx);
        int y = (int)(alto*fy);
        params.height = y;
        b.setLayoutParams(params);
        int textsize = (int)b.getTextSize();
        int nts = (int)((y/nlineas)*0.85f);
        if( nts<textsize ) b.setTextSize(TypedValue.COMPLEX_UNIT_PX,nts);
    }
    /**
     * Pinch resize: the right panel takes anchozonaderecha times the scale, and the 3D view gets
     * the rest of the screen width.
     */
    public void redimensiona(float escalapellizco) {
        ViewGroup.LayoutParams layoutParams = zonaderecha.getLayoutParams();
        int x = (int)(anchozonaderecha*escalapellizco);
        layoutParams.width = x;
        layoutParams = mesa3d.getLayoutParams();
        layoutParams.width = anchopantalla-x;
        mesa3d.setLayoutParams(layoutParams);
    }
    /**
     * Shows a modal message whose icon depends on icono: -1 none, 0 warning, any other value
     * error. show() is posted with runOnUiThread, so background threads such as the download
     * threads may call this.
     */
    public void muestraMensaje(int icono, String titulomsg, String msg) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(titulomsg);
        alertDialog.setMessage(msg);
        switch(icono) {
            case -1: break;
            case 0: alertDialog.setIcon(R.drawable.aviso); break;
            default: alertDialog.setIcon(R.drawable.erroricono); break;
        }
        alertDialog.setPositiveButton(Idioma.rot[Idioma.lengua][3], new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) { dialog.cancel(); }
        });
        runOnUiThread(new Runnable() {
            public void run() { alertDialog.show(); }
        });
    }
    /**
     * Copies a raw resource to a file in 32 KB blocks. Returns true only when the copy, the flush
     * and both closes all completed.
     */
    private boolean copiaMuestra(int idfuente, File destino) {
        boolean completo=false;
        InputStream fuente = getResources().openRawResource(idfuente);
        BufferedInputStream rs = null; BufferedOutputStream ws = null;
        try {
            byte[] buf = new byte[32768];
            rs = new BufferedInputStream(fuente); ws = new BufferedOutputStream(new FileOutputStream(destino));
            while (true) {
                int n = rs.read(buf); if (n <= 0) break; ws.write(buf, 0, n);
            }
            ws.flush(); ws.close(); rs.close(); completo=true;
        } catch (IOException e) {
        } finally {
            if (ws != null) { try { ws.close(); } catch (IOException e) { } }
            if (rs != null) { try { rs.close(); } catch (IOException e) { } }
        }
        return completo;
    }
    /**
     * Loads the 3D objects off the UI thread; the task's completion builds the view.
     */
    private void prepara3D() { tareaasincronaleepiezas3d = new leeObjetos3Dasincrono().execute(); }
    /**
     * Runs in doInBackground. It builds the static scene objects that are still null, then the
     * pieces, and sets the loading dialog to 100.
     */
    private void cargaObjetos3D() {
        if(mTablero==null)
            mTablero = new Plano(45.6f,45.6f,0.0f);
        if(mReverso==null)
            mReverso = new Plano(45.6f,45.6f,-0.4f);
        if(mMarco==null) mMarco = new Marco("marco3d",this,R.raw.marco3d, false, false);
        cargaPiezas3D();
        esperaINterna.setProgress(100);
    }
    // Reloads the six 3D piece models only when the selected set has changed
    private void cargaPiezas3D() {
        if(juegopzas3d!=juegopzas3dult) {
            juegopzas3dult=juegopzas3d;
            for(int i=0; i<6; i++) mPieza[i] = new Pieza(this,idpiezas[i][juegopzas3d]);
        }
    }
	/**
	 * True while a game page is loading; navigation, automatic play and analysis are ignored until
	 * paginaHTMLCargada clears it.
	 */
	private static boolean cargandoelemento = false;

	/**
	 * Builds the analysis start state from the selected tournament panel: its board, turn,
	 * castling boxes and en passant field, then the FEN.
	 */
	private void preparaPosicionAnalisisTorneo() {
		tableroinianalisis = mesatorneo[mesatorneosel].HazPosicionActualLaInicialTorneo();
		int turno;
		if (turnoblancas[mesatorneosel].isChecked())
			turno = 0;
		else
			turno = 1;
		turnoinianalisis = turno;
		turnoanalisis = turno;
		// Enroques como bits: 1 corto blancas, 2 largo blancas, 4 corto negras, 8 largo negras
		enroqueinianalisis = 0;
		// Castling boxes add bits 1, 2, 4 and 8, so both white boxes give 3.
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
		// Two characters are read as algebraic, so 'e6' gives 4 + 5 * 8 = 44; anything else means
		// no en passant square.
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
		// CodificaFEN finds the en passant square from a last double pawn step, so one is made up.
		// With White to move and square 44, a black pawn (-1) going from 52 to 36 is a 16-square
		// step, and CodificaFEN writes file 'e' and rank 6.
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
		posicionfenanalisis = CodificaFEN(mesatorneo[mesatorneosel].tablero, turnoinianalisis, enroqueinianalisis, 1,
				pza, desde, hasta);
	}

	/**
	 * Binds the tournament controls. The tool buttons pass piece codes: 8 king, 6 queen, 5 rook, 3
	 * bishop, 2 knight, 1 pawn, 0 empty square.
	 */
	private void creaPanelesTorneo() {
		scrolltorneo = (HorizontalScrollView) findViewById(R.id.scrolltorneo);
		// Returning true consumes touches, which freezes the strip during an analysis.
		scrolltorneo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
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
		// Per-panel views are looked up through the index-aligned id arrays.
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

	/**
	 * Sets the selected panel to the start position with every castling box checked and no en
	 * passant square, then scrolls the panel into view. Nothing happens when no panel is selected.
	 */
	public void botPosicionInicialTorneo (View v) {
		if (mesatorneosel != -1) {
			mesatorneo[mesatorneosel].posicionInicialClasica();
			mesatorneo[mesatorneosel].refrescamesa();
			ecortoblancastorneo[mesatorneosel].setChecked(true);
			elargoblancastorneo[mesatorneosel].setChecked(true);
			ecortonegrastorneo[mesatorneosel].setChecked(true);
			elargonegrastorneo[mesatorneosel].setChecked(true);
			captorneo[mesatorneosel].setText("");
			ajustaPanelTorneo(mesatorneosel * anchopaneltorneo);
		}
	}

	/**
	 * Empties the selected panel and clears castling and en passant.
	 */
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

	/**
	 * Toggles the colour of the pieces placed on the selected panel (0 White, 1 Black) and
	 * switches the tool icons to match.
	 */
	public void botPosicionColorTorneo (View v) {
		if (mesatorneosel != -1) {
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

	/**
	 * Opens the game list popup. After a successful read the entry list holds at least the closing
	 * line count, so the popup also opens for a file with no Event tag. Sizes start at 760 x 300
	 * plus a 16-unit border and are scaled by factorEscalaVista.
	 */
	private void muestraPartidas() {
		if (entradasFicheroPGN.size() != 0) {
			int ancholista = 760;
			int altolista = 300;
			int anchomenu = ancholista + 16;
			int altomenu = altolista + 16;
			flistapartidas = factorEscalaVista(anchomenu, altomenu, 0, 0, 10, 10);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.partidas, vista, false);
			listapartidas = (ListView) layout.findViewById(R.id.listapartidas);
			listapartidas.setAdapter(adaptadorlistapartidas);
			listapartidas.setTextFilterEnabled(true);
			// With no game chosen yet, the list starts at row 0.
			if (ultEntradaFicheroPGN == -1)
				ultEntradaFicheroPGN = 0;
			if (!adaptadorlistapartidas.isEmpty())
				listapartidas.setSelection(ultEntradaFicheroPGN);
			listapartidas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
					// The chosen game runs from its own entry to the line before the next entry.
					ultEntradaFicheroPGN = position;
					// Lineas del fichero entre el inicio de esta partida y el de la siguiente
					String texto = Global.leeLineasFichero(ficheroPGN,
							entradasFicheroPGN.get(ultEntradaFicheroPGN),
							entradasFicheroPGN.get(ultEntradaFicheroPGN + 1) - 1, codificacionficheroPGN);
					if (texto.length() > 0) {
						ventanapartidas.dismiss();
						// -1 makes paginaHTMLCargada show the game from its start.
						ultjugadavista = -1;
						visualizaPartida(texto);
					}
				}
			});
			// Sizes are scaled after factorEscalaVista; the popup adds a 16-unit border around the
			// list.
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
			// The keyboard does not resize the popup while the list is being filtered.
			ventanapartidas.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
			// Centred in the view; adding posicionvista[1] turns the view offset into screen
			// coordinates.
			ventanapartidas.showAtLocation(vista, Gravity.NO_GRAVITY, (anchopantalla - anchomenu) / 2,
					posicionvista[1] + (altopantalla - altomenu) / 2);
		}
	}
	public void botLeeFicheros(View v) {
		muestraFicheros();
	}
	public void botListaPartidas(View v) {
		muestraPartidas();
	}
	/**
	 * Loads the current settings into the configuration controls and shows the settings page for
	 * the 2D or 3D view. Setting the language spinner reapplies the labels through its listener.
	 * The font step is clamped to -5..9 so the progress stays within 0..14.
	 */
	public void botConfiguracion(View v) {
		cfgidioma.setSelection(Idioma.lengua);
		cfgrender.setSelection(ultrender);
		cbultjugada.setChecked(marcarultmov);
		cbsonido.setChecked(sonidoactivo);
		if (vartamfuente < -5)
			vartamfuente = -5;
		if (vartamfuente > 9)
			vartamfuente = 9;
		cfgtamfuente.setProgress(vartamfuente + 5);
		cfgvelocidad.setProgress(10 - tiempopp);
		zonaderecha.setDisplayedChild(1);
		cfg2d3d.setDisplayedChild(tipovista);
	}
	public void botInfo(View v) {
		muestraInfo();
	}

	/**
	 * Opens the news page for the current language in a popup 60 dp narrower and 6 dp shorter than
	 * the view; links leave through clientePaginaInfo. Returns false, after cleaning up, if
	 * anything throws.
	 */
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
			vistainfo.showAtLocation(vista, Gravity.NO_GRAVITY, margeny / 2, posicionvista[1] + margeny / 2);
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

	/**
	 * Flips the 2D board in the 2D view; otherwise the 3D board is turned.
	 */
	public void botGira(View v) { if (tipovista == 1) { mesa.invTablero(); mesa.refrescamesa(); } else mesa3d.giraTablero(); }
	/**
	 * Toggles between 3D and 2D and replays the current record, since each view keeps its own
	 * board array.
	 */
	public void bot2D(View v) {
		vista2D3D(tipovista == 0 ? 1 : 0);
		if (regactual != -1)
			situaMV(regactual);
	}

	/**
	 * Switches which board is visible. In 3D the right panel gets a fixed 192 dp; in 2D it gets
	 * the width left of the 2D board. The analysis and tournament buttons are shown only in 2D.
	 */
	private void vista2D3D(int cual) {
		tipovista = cual;
		ViewGroup.LayoutParams params = zonaderecha.getLayoutParams();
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
		anchozonaderecha = zonaderecha.getWidth();
	}
	/**
	 * Starts analysis of the shown record, in this order: the board is reset to the record,
	 * preparaPosicionAnalisis copies it as the analysis start, and CodificaFEN reads that same
	 * board. A failed start plays the error sound, reports the failure and closes the panel, whose
	 * dismiss handler stops the engine.
	 */
	public void botAnaliza(View v) {
		if (!mostrandoanalisis && !cargandoelemento) {
			muestraPanelAnalisis();
			iniciaVistaAnalisis();
			recuperaSoloPosicion();
			preparaPosicionAnalisis();
			posicionfenanalisis = CodificaFEN(regactual == -1 ? 0 : regactual);
			if (analiza(posicionfenanalisis) == -1) {
				suena(SONIDO_ERROR);
				muestraMensaje(1, Idioma.msg[Idioma.lengua][41], Idioma.msg[Idioma.lengua][63]);
				panelanalisis.dismiss();
			}
		}
	}
	/**
	 * Toggles automatic play. Starting disables every control except this button and runs
	 * HiloAuto. Stopping only clears reproauto; the thread itself restores the buttons through
	 * finAutomatico.
	 */
	public void botAuto(View v) {
		if (!cargandoelemento && pgn.registro != -1 && pgn.ultreglp != -1) {
			if (reproauto) {
				reproauto = false;
				bauto.setImageResource(R.drawable.selpartida_automatico);
			} else {
				habilita(false);
				bauto.setEnabled(true);
				reproauto = true;
				bauto.setImageResource(R.drawable.selpartida_parar);
				HiloAuto hiloauto = new HiloAuto();
				hiloauto.start();
			}
		}
	}
	/**
	 * Analyses the selected tournament panel after checking its position. The strip, the side
	 * tools and the panel stay locked until the analysis panel closes.
	 */
	public void botRunTorneo(View v) {
		if (!mostrandoanalisis && !cargandoelemento && CoherenciaPosicionTorneo(mesatorneo[mesatorneosel])) {
			habilitaLateralIzquierdo(false);
			scrolltorneobloqueado = true;
			selmesatorneo[mesatorneosel].setEnabled(false);
			habilitaTorneo(mesatorneosel, false);
			muestraPanelAnalisis();
			iniciaVistaAnalisis();
			preparaPosicionAnalisisTorneo();
			if (analiza(posicionfenanalisis) == -1) {
				suena(SONIDO_ERROR);
				muestraMensaje(1, Idioma.msg[Idioma.lengua][41], Idioma.msg[Idioma.lengua][63]);
				panelanalisis.dismiss();
			}
		}
	}

  /**
   * Chooses the piece to place on the selected panel. Tapping the active tool again stops
   * composing and sets the piece to -1; starting to compose cancels a move in progress on that
   * board.
   */
  private void seleccionaHerraTorneo(int i) {
    if (mesatorneosel!=-1) {
      quitaFondosTorneo();
      if (mesatorneo[mesatorneosel].componiendo && mesatorneo[mesatorneosel].piezaseleccionada==i) {
        mesatorneo[mesatorneosel].componiendo=false;
        mesatorneo[mesatorneosel].piezaseleccionada=-1;
      }
      else {
        switch (i) {
          case  0: bnadat.setBackgroundColor(0xff00ff00);   break;
          case  1: bpeont.setBackgroundColor(0xff00ff00);   break;
          case  2: bcaballot.setBackgroundColor(0xff00ff00);break;
          case  3: balfilt.setBackgroundColor(0xff00ff00);  break;
          case  5: btorret.setBackgroundColor(0xff00ff00);  break;
          case  6: bdamat.setBackgroundColor(0xff00ff00);   break;
          case  8: breyt.setBackgroundColor(0xff00ff00);    break;
          default: break;
        }
        // A pending move on the board is dropped and the board redrawn before composing starts.
        if (mesatorneo[mesatorneosel].moviendo) {
          mesatorneo[mesatorneosel].moviendo=false;
          mesatorneo[mesatorneosel].refrescamesa();
        }
        mesatorneo[mesatorneosel].componiendo=true;
        mesatorneo[mesatorneosel].piezaseleccionada=i;
      }
    }
  }
  
  /**
   * Maps a selector button id to its panel index, or -1 if none matches.
   */
  private int buscaMesa(int id) {
    int i;
    for (i=0; i<NPANELESTORNEO; i++) if (id==idselmesatorneo[i]) return i;
    return -1;
  }
  private int buscaTurnoNegras(int id) {
    int i;
    for (i=0; i<NPANELESTORNEO; i++) if (id==idturnonegrastorneo[i]) return i;
    return -1;
  }
  private int buscaTurnoBlancas(int id) {
    int i;
    for (i=0; i<NPANELESTORNEO; i++) if (id==idturnoblancastorneo[i]) return i;
    return -1;
  }
  
  
  /**
   * Selects a tournament panel: the arrows are cleared and the previous panel is deactivated, and
   * tapping the active panel again closes it. Either way the strip scrolls to that panel's x
   * offset, index times anchopaneltorneo.
   */
  public void botSelMesaTorneo(View v) {
    lddesde=-1;
    quitaFlechasAnalisis();
    iniPanelHerraTorneo();
    if (mesatorneosel!=-1) { // Deshabilita la mesa que estaba activa
      mesatorneo[mesatorneosel].estaactiva=false;
      mesatorneo[mesatorneosel].moviendo=false;
      mesatorneo[mesatorneosel].componiendo=false;
      mesatorneo[mesatorneosel].piezaseleccionada=0;
      mesatorneo[mesatorneosel].colorcomponiendo=0;
      habilitaTorneo(mesatorneosel,false);
      selmesatorneo[mesatorneosel].setImageResource(R.drawable.mesatorneoinactiva);
      nummesatorneo[mesatorneosel].setBackgroundColor(Color.TRANSPARENT);
    }
    int n=buscaMesa(v.getId());
    if (n!=-1) {
      int x;
      if (mesatorneosel==n) { // la misma mesa, la cierra
        x= mesatorneosel*anchopaneltorneo;
        mesatorneosel=-1;
      }
      else { // NO era la misma mesa activa, así que selecciona la nueva
        mesatorneosel=n;
        x= mesatorneosel*anchopaneltorneo;
        mesatorneo[mesatorneosel].estaactiva=true;
        mesatorneo[mesatorneosel].moviendo=false;
        mesatorneo[mesatorneosel].componiendo=false;
        mesatorneo[mesatorneosel].piezaseleccionada=0;
        mesatorneo[mesatorneosel].colorcomponiendo=0;
        habilitaTorneo(mesatorneosel,true);
        selmesatorneo[mesatorneosel].setImageResource(R.drawable.mesatorneoactiva);
        nummesatorneo[mesatorneosel].setBackgroundColor(Color.rgb(30,160,80));
      }
      ajustaPanelTorneo(x);
    }
  }
  /**
   * The scroll is posted so that it runs after pending layout changes.
   */
  private void ajustaPanelTorneo(final int x) {
    scrolltorneo.post(new Runnable() { 
        public void run() { 
            scrolltorneo.smoothScrollTo(x, 0);
        } 
    }); 
  }
  /**
   * Resets the side tools to white pieces with no tool highlighted.
   */
  private void iniPanelHerraTorneo() {
    quitaFondosTorneo();
    breyt.setImageResource(R.drawable.reyb);
    bdamat.setImageResource(R.drawable.damab);
    btorret.setImageResource(R.drawable.torreb);
    balfilt.setImageResource(R.drawable.alfilb);
    bcaballot.setImageResource(R.drawable.caballob);
    bpeont.setImageResource(R.drawable.peonb);
  }
  // Gestionan las casillas de turno de las mesas
  public void botTurnoNegras(View v) {
    // The two turn boxes of a panel are kept opposite: ticking one unticks the other.
    int n=buscaTurnoNegras(v.getId());
    if (n!=-1) {
      turnoblancas[n].setChecked(!turnonegras[n].isChecked());
    }
  }
  public void botTurnoBlancas(View v) {
    int n=buscaTurnoBlancas(v.getId());
    if (n!=-1) {
      turnonegras[n].setChecked(!turnoblancas[n].isChecked());
    }
  }

  // Muestra la vista de torneo
  public void botTorneo(View v) {
    // Enters the tournament view with no panel selected and every panel reset.
    tipovista=2;
    mesatorneosel=-1;
    scrolltorneobloqueado=false;
    iniPanelHerraTorneo();
    for (int i=0; i<NPANELESTORNEO; i++) iniPanelTorneo(i);
    vistageneral.setDisplayedChild(1);
  }
  // Gestiona la orden de salir de la vista de torneo 
  public void botSalTorneo(View v) {
    // Returns to the single-board view, as 2D.
    tipovista=1;
    vistageneral.setDisplayedChild(0);
  }
  // Habilita el resto de botones
  private void habilita(boolean que) {
    // Enables or disables the controls that change the shown game. The 2D/3D and tournament
    // buttons are left as they are while the analysis panel is open.
    bconfiguracion.setEnabled(que);
    binfo.setEnabled(que);
    bleeficheros.setEnabled(que);
    blistapartidas.setEnabled(que);
    wb.setEnabled(que);
    bprimero.setEnabled(que);
    batras.setEnabled(que);
    badelante.setEnabled(que);
    bultimo.setEnabled(que);
    if (!mostrandoanalisis) {
      b2d.setEnabled(que);
      btorneo.setEnabled(que);
    }
    bgira.setEnabled(que);
    bauto.setEnabled(que);
  }
  public void botPrimero(View v) {
    // Goes to the start of the game, or to the start of the analysis line when the panel is open
    // and the engine is stopped.
    if (!cargandoelemento && pgn.registro!=-1) {
      if (mostrandoanalisis) {
        if (!analizando) botAnaPrimero(null);
      }
      else escenaInicial(true);
    }
  }
  /**
   * Returns the selected tournament board to the analysis start and restores the arrows of the
   * line's first two moves.
   */
  public void botPrimeroTorneo(View v) {
    if (!analizando && mesatorneosel!=-1) {
        quitaFlechasAnalisis();
        cursoranalisis=0;
        anajugada.setText("");
        posicionInicialAnalisis();
        lddesde=-1;
        ldhasta=-1;
      calculaFlechasLinea(lineaanalisis[lineaseleccionada]);
      marcaJugadasMesa();
      mesatorneo[mesatorneosel].refrescamesa();
    }
  }
  /**
   * Steps back one move on the tournament board by replaying: the start position is restored and
   * the remaining moves are placed without animation. Going from 3 to 2 replays moves 0 and 1 and
   * marks move 1. At 0, recuperaSoloPosicion resets the board and the line arrows are restored.
   */
  public void botAtrasTorneo(View v) {
    if (!analizando && mesatorneosel!=-1) {
      quitaFlechasAnalisis();
      if (cursoranalisis!=0) {
        cursoranalisis--;
        if (cursoranalisis!=0) {
          posicionInicialAnalisis();
          for (int i=0; i<cursoranalisis; i++) mueveSinAnimacionJugadaTorneo(lineaseleccionada,i);
          anajugada.setText(jugadaanalisis[lineaseleccionada][cursoranalisis-1]);
          lddesde=desdeanalisis[lineaseleccionada][cursoranalisis-1];
          ldhasta=hastaanalisis[lineaseleccionada][cursoranalisis-1];
        }
        else {
          recuperaSoloPosicion();
          anajugada.setText("");
          lddesde=-1;
          ldhasta=-1;
          calculaFlechasLinea(lineaanalisis[lineaseleccionada]);
          marcaJugadasMesa();
        }
        mesatorneo[mesatorneosel].refrescamesa();
      }
    }
  }
  public void botAdelanteTorneo(View v) {
    if (!analizando && mesatorneosel!=-1) torneoMovAdelante();
  }
  /**
   * Plays the next move of the selected line and returns whether more moves remain.
   */
  private boolean torneoMovAdelante() {
    if (cursoranalisis<maxcursoranalisis[lineaseleccionada]) {
      quitaFlechasAnalisis();
      anajugada.setText(jugadaanalisis[lineaseleccionada][cursoranalisis]);
      lddesde=desdeanalisis[lineaseleccionada][cursoranalisis];
      ldhasta=hastaanalisis[lineaseleccionada][cursoranalisis];
      mueveConAnimacionJugadaTorneo(lineaseleccionada,cursoranalisis);
      cursoranalisis++;
    }
    return cursoranalisis<maxcursoranalisis[lineaseleccionada];
  }
  /**
   * Jumps to the last move: every earlier move is placed without animation, and the last one goes
   * through the animated path.
   */
  public void botUltimoTorneo(View v) {
    if (!analizando && mesatorneosel!=-1 && cursoranalisis<maxcursoranalisis[lineaseleccionada]) {
      quitaFlechasAnalisis();
      int n= maxcursoranalisis[lineaseleccionada]-1;
      for (int i=cursoranalisis; i<n; i++) mueveSinAnimacionJugadaTorneo(lineaseleccionada,i); // situa todas menos la última y luego la mueve con animación
      anajugada.setText(jugadaanalisis[lineaseleccionada][n]);
      lddesde=desdeanalisis[lineaseleccionada][n];
      ldhasta=hastaanalisis[lineaseleccionada][n];
      mueveConAnimacionJugadaTorneo(lineaseleccionada,n);
      cursoranalisis= maxcursoranalisis[lineaseleccionada];
    }
  }
  /**
   * Goes back one move: in the analysis line when the panel is open and the engine is stopped,
   * otherwise in the game.
   */
  public void botAtras(View v) {
    if (mostrandoanalisis) {
      if (!analizando) botAnaAtras(null);
    }
    else jugAtras();
  }
  private void jugAtras() {
    if (!cargandoelemento && pgn.registro!=-1) {
      // movant gives the previous record. At the first record, or when there is none, only the
      // error sound plays.
      if (regactual>0 && pgn.movant[regactual]!=-1) situaMV(pgn.movant[regactual]);
      else suena(SONIDO_ERROR);
    }
  }
  public void botAdelante(View v) {
    if (mostrandoanalisis) {
      if (!analizando) botAnaAdelante(null);
    }
    else jugAdelante();
  }
  private void jugAdelante() {
    if (!cargandoelemento && pgn.registro!=-1) {
      // The next record follows the variation chosen at the current record; -1 means the line ends
      // there.
      if (pgn.movpos[regactual][pgn.varact[regactual]]!=-1) situaMV(pgn.movpos[regactual][pgn.varact[regactual]]);
      else suena(SONIDO_ERROR);
    }
  }
  public void botUltimo(View v) {
    if (!cargandoelemento && pgn.registro!=-1) {
      if (mostrandoanalisis) {
        if (!analizando) botAnaUltimo(null);
      }
      else {
        // ultreglp is the last record of the main line. When already there, the error sound plays
        // only if the game has moves.
        if (pgn.ultreglp!=-1 && regactual!=pgn.ultreglp) situaMV(pgn.ultreglp);
        else if (pgn.ultreglp!=-1 && pgn.ultreglp!=0) suena(SONIDO_ERROR); // suena si realmente hay partida
      }
    }
  }
  /**
   * Sets the 3D last-move marker from the current record. Records encode castling as from 64 with
   * to 0..3 (White short, White long, Black short, Black long). Under-promotions are encoded by
   * offsetting the target: white rook +8, bishop +16, knight +24; black rook +88, bishop +96,
   * knight +104. A white knight promotion on e8 is stored as 84 and marked on 84 - 24 = 60.
   */
  private void MarcaUltMov() {
    if (regactual<1) {
      mesa3d.traza3d.umdesde=-1;
      mesa3d.requestRender();
    }
    else {
      int pieza=  pgn.movpieza[regactual];
      mesa3d.traza3d.umdesde=  pgn.movdesde[regactual];
      mesa3d.traza3d.umhasta= pgn.movhasta[regactual];
      // An all-zero record carries no move, so nothing is marked.
      if (mesa3d.traza3d.umdesde==0 && mesa3d.traza3d.umhasta==0) {
        mesa3d.traza3d.umdesde=-1;
        mesa3d.requestRender();
      }
      else {
        // For castling, the king's from and to squares replace the encoded form.
        if (mesa3d.traza3d.umdesde==64) {
          switch (mesa3d.traza3d.umhasta) {
            case 0: mesa3d.traza3d.umdesde= 4;  mesa3d.traza3d.umhasta= 6; break;
            case 1: mesa3d.traza3d.umdesde= 4;  mesa3d.traza3d.umhasta= 2; break;
            case 2: mesa3d.traza3d.umdesde= 60; mesa3d.traza3d.umhasta= 62; break;
            case 3: mesa3d.traza3d.umdesde= 60; mesa3d.traza3d.umhasta= 58; break;
            default: break;
          }
        }
        else if (pieza==1) { // Blanco y no es enroque
          // Only pawn promotions need the offset removed; other moves are marked as stored.
          if (mesa3d.traza3d.umhasta>55) {
            if      (mesa3d.traza3d.umhasta>79) mesa3d.traza3d.umhasta-= 24;
            else if (mesa3d.traza3d.umhasta>71) mesa3d.traza3d.umhasta-= 16;
            else if (mesa3d.traza3d.umhasta>63) mesa3d.traza3d.umhasta-= 8;
          }
        }
        else if (pieza==-1) { // Negro y no es enroque
          // Black queen promotions keep a target below 8; the other black promotions lie above 87.
          if (mesa3d.traza3d.umhasta<8 || mesa3d.traza3d.umhasta>87) {
            if      (mesa3d.traza3d.umhasta>103) mesa3d.traza3d.umhasta-=104;
            else if (mesa3d.traza3d.umhasta>95) mesa3d.traza3d.umhasta-=96;
            else if (mesa3d.traza3d.umhasta>87) mesa3d.traza3d.umhasta-=88;
          }
        }
        mesa3d.requestRender();
      }
    }
  }
  /**
   * Same decoding as MarcaUltMov, written into lddesde and ldhasta for the 2D board.
   */
  private void MarcaUltMov2D() {
    if (regactual<1) lddesde=-1;
    else {
      int pieza=  pgn.movpieza[regactual];
      lddesde=    pgn.movdesde[regactual];
      ldhasta=    pgn.movhasta[regactual];
      if (lddesde==0 && ldhasta==0) lddesde=-1;
      else {
        if (lddesde==64) {
          switch (ldhasta) {
            case 0: lddesde= 4;  ldhasta= 6; break;
            case 1: lddesde= 4;  ldhasta= 2; break;
            case 2: lddesde= 60; ldhasta= 62; break;
            case 3: lddesde= 60; ldhasta= 58; break;
            default: break;
          }
        }
        else if (pieza==1) { // Blanco y no es enroque
          if (ldhasta>55) {
            if      (ldhasta>79) ldhasta-= 24;
            else if (ldhasta>71) ldhasta-= 16;
            else if (ldhasta>63) ldhasta-= 8;
          }
        }
        else if (pieza==-1) { // Negro y no es enroque
          if (ldhasta<8 || ldhasta>87) {
            if      (ldhasta>103) ldhasta-=104;
            else if (ldhasta>95)  ldhasta-=96;
            else if (ldhasta>87)  ldhasta-=88;
          }
        }
      }
    }
  }
  private void defineFondos(Mesa m, int reg) {
    m.nfc= pgn.fdocas[reg][0][0];
    if (m.nfc>0) {
      int fila,columna;
      int j;
      for (fila=0; fila<8; fila++) for (columna=0; columna<8; columna++) m.fc[columna][fila]=0;
      for (int i=0; i<m.nfc; i++) {
        j= pgn.fdocas[reg][i+1][1]; // es el indicador de casilla
        fila= j/8;
        columna= j%8;
        m.fc[columna][fila]= pgn.fdocas[reg][i+1][0];
      }
    }
  }
  private void defineMarcos(Mesa m, int reg) {
    m.nat= pgn.marcos[reg][0][0];
    if (m.nat>0) {
      int fila,columna;
      int j;
      for (fila=0; fila<8; fila++) for (columna=0; columna<8; columna++) m.at[columna][fila]=0;
      for (int i=0; i<m.nat; i++) {
        j= pgn.marcos[reg][i+1][1]; // es el indicador de casilla
        fila= j/8;
        columna= j%8;
        m.at[columna][fila]= pgn.marcos[reg][i+1][0];
      }
    }
  }
  private void defineFlechas(Mesa m, int reg) {
    m.nld= pgn.dardos[reg][0][0];
    if (m.nld>0) {
      int fila,columna;
      int filad,columnad;
      int i,j;
      for (fila=0; fila<8; fila++) for (columna=0; columna<8; columna++) m.ld[columna][fila][0][0]=0;
      for (i=0; i<m.nld; i++) {
        j= pgn.dardos[reg][i+1][1]; // es el indicador de casilla
        fila= j/8;
        columna= j%8;
        j=    pgn.dardos[reg][i+1][2];
        filad=j/8;
        columnad= j%8;
        m.ld[columna][fila][0][0]++;
        m.ld[columna][fila][m.ld[columna][fila][0][0]][0]= filad*8+columnad;
        m.ld[columna][fila][m.ld[columna][fila][0][0]][1]= pgn.dardos[reg][i+1][0];
      }
    }
  }
  public void botVuelve(View v) {
    salvaConfiguracion();
    zonaderecha.setDisplayedChild(0);
  }
  public void botFabrica(View v) {
    if (tipovista==0) {
      mAngleX=-45f;
      mAngleY= 0f;
      mAngleZ= 0f;
      eyeZ= -230;
      luzinvertida=false;
      configuramesa();
      if (ultrender==0) selRender(0);
      else cfgrender.setSelection(0);
    }
    else {
      vercoordenadas=false;
      mesa.vercoordenadas=vercoordenadas;
      cfgcoordenadas.setChecked(vercoordenadas);
      cfgtableros2d.setSelection(2);
      cfgpiezas2d.setSelection(0);
    }
  }
  public void botEliminaRender(View v) {
    if (ultrender==0) muestraMensaje(0, String.format(Locale.US,Idioma.msg[Idioma.lengua][16],lista_renders[ultrender]),Idioma.msg[Idioma.lengua][23]); 
    else {
      AlertDialog.Builder alertDialog= new AlertDialog.Builder(this);
      alertDialog.setTitle(String.format(Locale.US,Idioma.msg[Idioma.lengua][16],lista_renders[ultrender]));
      alertDialog.setMessage(Idioma.msg[Idioma.lengua][19]);
      alertDialog.setIcon(R.drawable.elimina);
      alertDialog.setPositiveButton(Idioma.msg[Idioma.lengua][5], new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          runOnUiThread(new Runnable() {
            public void run() {
              eliminaRender();
            }
          });
        dialog.cancel();
        }});
      alertDialog.setNegativeButton(Idioma.msg[Idioma.lengua][6], new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
      }});
      alertDialog.show();
    }
  }
  public void botEditaRender(View v) {
    editaRender();
  }
  public void botSalvaRender(View v) {
    final EditText input= new EditText(this);
    new AlertDialog.Builder(this)
      .setTitle(Idioma.msg[Idioma.lengua][15])
      .setMessage(Idioma.msg[Idioma.lengua][20])
      .setView(input)
      .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          String nombre= input.getText().toString();
          nuevoRender(nombre);
        }
      })
      .setNegativeButton("Esc", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        }
      }).show();
  }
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
		for (i=0;i<lista_texturastablero.length;i++) {
			if (Traza3D.nbtexturatablero.equalsIgnoreCase(lista_texturastablero[i])) {
				cfgtexturastablero.setSelection(i);
				break;
			}
		}
		cfgmodelospiezas.setSelection(juegopzas3d);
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
		mesa3d.traza3d.marcarultmov=marcarultmov=cbultjugada.isChecked();
		mesa3d.requestRender();
	}
	// Con o sin sonido?
	public void botSonido(View v) {
		sonidoactivo = cbsonido.isChecked();
	}
	// Color del fondo del menú Model-Render
	public void botSelFondo(View v) {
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
		File dirRaizExterno = Environment.getExternalStorageDirectory();
		diractual = dirRaizExterno.getAbsolutePath();
		punteroDir = 0;
		nbDir[0]=diractual;
		relacionFicheros(diractual);
	} 
	public void botRetrocedeDir(View v) {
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
				if (punteroDir==0&&nbficheros[position].equalsIgnoreCase(Idioma.msg[Idioma.lengua][2])) { // es opción .. ?
					return;
				}
				File fichero = new File(diractual,nbficheros[position]);
				if (fichero.isDirectory()) {
					diractual=fichero.getAbsolutePath();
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
		anchomenu=ancholista+(int)(2*separador*factorescala);
		altomenu=dimboton+altolista+(int)(2*separador*factorescala);
		ajustaVista(homedir,dimboton,dimboton,factorescala,factorescala);
		ajustaVista(retrocededir,dimboton,dimboton,factorescala,factorescala);
		// The path label takes the width that remains after the four buttons in the top row.
		ajustaVista(rdiractual,ancholista-4*dimboton,dimboton,factorescala,factorescala);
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
		menuficheros.showAtLocation(vista, Gravity.NO_GRAVITY,(anchopantalla-anchomenu)/2,
				posicionvista[1]+(altopantalla-altomenu)/2);
			}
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
					cadenaordenada[i] = Integer.toString(tipotmp[i])+listatmp[i].toLowerCase(Locale.US);
				}
				int inc = n, imax, indice_tmp;
				int imin;
				String cadena_tmp;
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
								cadena_tmp = cadenaordenada[i];
								cadenaordenada[i] = cadenaordenada[j];
								cadenaordenada[j] = cadena_tmp;
								imin = i;
							}
						}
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
		intent.setType("*/*");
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
			if (data!=null&&data.getData()!=null) {
				// A file URI is read as a local file. A content URI names no local file, so the
				// chosen document is first copied into the app's files under its last name.
				if (data.getData().getPath().length()!=0) {
					File f=new File(data.getData().getPath());
					if ("content".equals(data.getData().getScheme())) {
						f=new File(getFilesDir(),f.getName());
						try {
							InputStream is=getContentResolver().openInputStream(data.getData());
							OutputStream os=new FileOutputStream(f);
							byte[] buf=new byte[8192];
							int len;
							while ((len=is.read(buf))>0) os.write(buf,0,len);
							is.close();
							os.close();
						} catch (IOException e) {
							muestraMensaje(0, String.format(Idioma.msg[Idioma.lengua][1],f.getName()),e.getMessage());
							break;
						}
					}
					leeFicheroPGN(f);
					blistapartidas.setEnabled(entradasFicheroPGN.size()>0);
					muestraPartidas();
					ultEntradaFicheroPGN=-1;
				}
			}
			break;
		}
	}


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
			fentrada.read(bufi);
			fentrada.close();
			if (bufi[0] == (byte)0xEF && bufi[1] == (byte)0xBB && bufi[2] == (byte)0xBF)
				codificacionficheroPGN =  "UTF-8";
			else
				codificacionficheroPGN =  "windows-1252";
			BufferedReader entrada = null;
			int retorno = -1;
			try {
				// The file is opened a second time so the reader starts at byte zero. With UTF-8,
				// the mark is decoded as U+FEFF at the start of the first line and is dropped below.
				entrada = new BufferedReader(new InputStreamReader(new FileInputStream(f), codificacionficheroPGN));
				if (entrada == null) return -1;
				// si el fichero de entrada es correcto
				entradasFicheroPGN = new ArrayList<Integer>();
				datoslistapartidas.clear();
				blistapartidas.setEnabled(entradasFicheroPGN.size() > 0);
				String s, sm, pendiente = null;
				int n1, n = -1, filas = 0;
				String evento, blancas, negras, fecha, resultado;
				boolean registrar;
				while(true) {
					// leo cada linea, o la del evento que cerró la cabecera anterior
					s = pendiente != null ? pendiente : entrada.readLine();
					pendiente = null;
					// si es el final del fichero
					if (s == null) {
						entradasFicheroPGN.add(n+1);
						retorno = 0;
						break;
					}
					n++;
					if (n == 0 && s.startsWith("\uFEFF")) s = s.substring(1);
					// si no es una linea vacia
					if (s != null && s.length()>0) {
						sm = s.toLowerCase(Locale.US);
						// si contiene un evento
						if (sm.startsWith("[event ")) {
							n1 = n;
							evento = valorTAG(s);
							registrar = true; blancas=""; negras="";	fecha=""; resultado="";
							int datos = 0;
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
								// y el evento se vuelve a leer como el comienzo de la siguiente partida
								if (sm.startsWith("[event ")) { registrar = false; pendiente = s; n--; break; }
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
			if (!esdirectorio || punteroDir != 0) {
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setCancelable(false);
				adb.setTitle((esdirectorio ? Idioma.msg[Idioma.lengua][10] : Idioma.msg[Idioma.lengua][3]));
				adb.setMessage(Idioma.msg[Idioma.lengua][4]);
				adb.setIcon(R.drawable.elimina);
				adb.setPositiveButton(Idioma.msg[Idioma.lengua][5], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						conformeEliminarFichero(f, esdirectorio);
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

	private void conformeEliminarFichero(File f, boolean esdirectorio) {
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
		ponEsperaExterna.sendMessage(me);
		String desde = String.format(Locale.US,"%s%s", Global.URL_NUBE, Global.IND_NUBE);
		solicitaTextoNube st = new solicitaTextoNube(0, desde, "");
		st.start();
	}

	private void descargaFicheroNube(int tipo, final String destino) {
		boolean existe = false;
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
		if (s.startsWith("\uFEFF")) s = s.substring(1);
		String datos[] = s.split("\r?\n");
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
			return new Par(0, descargaTextura(nbtexturatablero));
		} else {
			// error en los datos del ajuste
			muestraMensaje(0, Idioma.msg[Idioma.lengua][36], Idioma.msg[Idioma.lengua][37]);
			return new Par(-1, -1);
		}
	}

	private void incorporaAjusteNube(String nombre, int incluyetextura) {
		int i;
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
			// Selects the texture just appended at nt.
			cfgtexturastablero.setSelection(nt);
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
			// The spinner reports only after a layout pass, and the settings pane is hidden here,
			// so the render is applied directly.
			selRender(n);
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

	private void relacionFicherosNube(byte [] b) {
		String datos;
		String [] vdatos;
		String [] campos;
		String cod;
		HashMap<String, String> filamap;
		
		datoslistanube.clear();
		
		if (b.length>2 && b[0]==(byte)0xef && b[1]==(byte)0xbb && b[2]==(byte)0xbf)
			cod="UTF-8";
		else
			cod="windows-1252";
		try {
			datos=new String(b,cod);
		} catch (UnsupportedEncodingException e1) {
			tpficherosnube=new int[0];
			nbficherosnube=new String[0];
			arrayAdapterListaFicheros.notifyDataSetChanged();
			e1.printStackTrace();
			return;
		}
		if (datos.startsWith("\uFEFF"))
			datos=datos.substring(1);
		vdatos=datos.split("\r?\n");
		int n=vdatos.length;
		while (n>0 && vdatos[n-1].trim().length()==0) n--;

		tpficherosnube=new int[n];
		nbficherosnube=new String[n];
		for (int i=0;i<n;i++){
			datos=vdatos[i];
			campos=datos.split("\\|");
			filamap=new HashMap<String, String>();
			filamap.put(nombresColumnasNube[0],campos[0]);
			tpficherosnube[i]=Integer.parseInt(campos[1]);
			switch (tpficherosnube[i]) {
			case 0:
				filamap.put(nombresColumnasNube[1], Idioma.msg[Idioma.lengua][32]);
				break;
			default:
				filamap.put(nombresColumnasNube[1], Idioma.msg[Idioma.lengua][33]);
				break;
			}
			if (tpficherosnube[i]==0)
				switch (Integer.parseInt(campos[2])) {
				case 0:
					filamap.put(nombresColumnasNube[2], Idioma.msg[Idioma.lengua][34]);
					break;
				default:
					filamap.put(nombresColumnasNube[2], Idioma.msg[Idioma.lengua][35]);
					break;
				}
			else
				filamap.put(nombresColumnasNube[2], "--");
			nbficherosnube[i]=campos[3];
			filamap.put(nombresColumnasNube[3], campos[3]);
			filamap.put(nombresColumnasNube[4], campos[4]);
			datoslistanube.add(filamap);
		}
		arrayAdapterListaFicheros.notifyDataSetChanged();
		if (n>0)
			listaficherosnube.setSelection(0);
	}

	// Interpreta un texto con una partida en formato PGN y, si es válida, la visualiza
	private int visualizaPartida(String nb) {
		int ret;
		String salida;
		String paginaadaptada;

		cargandoelemento=true;
		// The first game of a UTF-8 file with a byte order mark starts with U+FEFF.
		if (nb.startsWith("\uFEFF")) nb=nb.substring(1);

		ret=pgn.interpretaPGN(nb,1,1,1,0,0,Idioma.lengua);
		if (ret<0){ // Partida no válida
			salida=String.format(Locale.US,"<p align='center'>Error %d al interpretar la partida</p>",ret);
			borraWB(salida);
			muestraMensaje(0,"PGN",String.format("Error %d %s",pgn.errnum,pgn.errmsg));
			cargandoelemento=false;
			return -1;
		}
		if (pgn.movPartida.length()==0){
			salida="<p align='center'>No hay movimientos</p>";
			borraWB(salida);
			muestraMensaje(0,"PGN","No hay movimientos");
			cargandoelemento=false;
			return -1;
		} 
		try {
		salida=conviertePgnAHtml(pgn.movPartida);
		if (salida.length()==0){
			salida="<p align='center'>Error al convertir la página</p>";
			borraWB(salida);
			cargandoelemento=false;
			return -1;
		}
		paginaadaptada=(new PaginaVisor(this,pgn)).adaptaEmbebidas(true, salida, " href=\"http://J%d\">");
		wb.loadDataWithBaseURL(baseweb, paginaadaptada, "text/html", "UTF-8", "about:blank");
		} catch (Exception e1) {
			muestraMensaje(0,Idioma.msg[Idioma.lengua][7],e1.getMessage());
			cargandoelemento=false;
			return -1;
		}
		return 0;
	}

	// =====================================================================
	// Convierte PGN a Html
	// =====================================================================
	private String conviertePgnAHtml(String smov) {
		int i,j,lp,salta,finvariante;
		boolean fintagspan;
		String cs;
		StringBuilder s=new StringBuilder();

		s.append(EtqHTML.HTMLCL);

		s.append(EtqHTML.HEADCL);
		// Titulo
		s.append(EtqHTML.TITLE);
		s.append("Partida");
		s.append(EtqHTML.FTITLE);
		// Metas
		s.append(String.format(EtqHTML.METACT, htmltype));
		s.append(String.format(EtqHTML.METACLES, htmllang));
		s.append(EtqHTML.METAGEN);
		//=============================================
		// Fuente chessmeridaregular
		//=============================================
		s.append(incluyeFuente());
		// Estilos
		s.append(EtqHTML.STYLETCL);

		s.append(String.format(EtqHTML.CSSdeffgjug, "\"chessmeridaregular\"; line-height:100%;"));
		s.append(String.format(EtqHTML.CSSdeffgdia, "\"chessmeridaregular\"; line-height:100%;"));

		s.append(String.format(EtqHTML.CSStj,ftehtml,tamftehtml,cadHex(ponColor(lzojlpcolor)),
				(lzojlpneg==1)?EtqHTML.CSSneg:""));
		s.append(String.format(EtqHTML.CSStv,ftehtml,tamftehtml,cadHex(ponColor(lzojvarcolor)),
				(lzojvarneg==1)?EtqHTML.CSSneg:""));
		s.append(String.format(EtqHTML.CSSnj,ftehtml,tamftehtml,cadHex(ponColor(lzonumcolor)),
				(lzonumneg==1)?EtqHTML.CSSneg:""));
		s.append(String.format(EtqHTML.CSSnv,ftehtml,tamftehtml,cadHex(ponColor(lzonumcolorv)),
				(lzonumnegv==1)?EtqHTML.CSSneg:""));

		s.append(String.format(EtqHTML.CSSfun,14));
		s.append(String.format(EtqHTML.CSSfuntxt,14));

		s.append(String.format(EtqHTML.CSSj,ftehtml,tamftehtml,cadHex(ponColor(lzojlpcolor)),
				(lzojlpneg==1)?EtqHTML.CSSneg:""));
		s.append(String.format(EtqHTML.CSSv,ftehtml,tamftehtml,cadHex(ponColor(lzojvarcolor)),
				(lzojvarneg==1)?EtqHTML.CSSneg:""));

		s.append(String.format(EtqHTML.CSSnr,ftehtml,tamftehtml,cadHex(ponColor(11))));

		s.append(String.format(EtqHTML.CSStc,ftehtml,tamftehtml));

		s.append(String.format(EtqHTML.CSSbody,ftehtml,tamftehtml));

		s.append(String.format(EtqHTML.CSStable,ftehtml,tamftehtml));

		s.append(EtqHTML.FSTYLECL);
		// Script
		s.append(EtqHTML.SCRIPTJCL);
		s.append(incluyeScrollElemento());
		s.append(incluyeZoom());
		s.append(EtqHTML.FSCRIPTCL);

		s.append(EtqHTML.FHEADCL);

		s.append(EtqHTML.BODYCL);

		// Cabecera
		s.append(EtqHTML.PCL); // Abre parrafo
		if (!pgn.white.equals("?") || !pgn.black.equals("?")){
			s.append(EtqHTML.B); // Abre negrita

			s.append(textoHtml(pgn.white));
			if (pgn.whiteelo.length()>0 && !pgn.whiteelo.equals("?"))
				s.append(String.format(" (%s)",textoHtml(pgn.whiteelo)));

			s.append(String.format(" - %s",textoHtml(pgn.black)));
			if (pgn.blackelo.length()>0 && !pgn.blackelo.equals("?"))
				s.append(String.format(" (%s)",textoHtml(pgn.blackelo)));

			s.append(EtqHTML.FB); // Cierra negrita
			s.append(EtqHTML.BRCL); // Salto de línea
		}
		if (pgn.round.length()>0 && !pgn.round.equals("?")){
			if (pgn.date.length()>0 && !pgn.date.equals("?"))
				s.append(String.format("%s %s r: %s",textoHtml(pgn.date),textoHtml(pgn.event),textoHtml(pgn.round)));
			else
				s.append(String.format("%s r: %s",textoHtml(pgn.event),textoHtml(pgn.round)));
			s.append(EtqHTML.BRCL); // Salto de línea
		} else {
			if (pgn.event.length()>0 && !pgn.event.equals("?")){
				if (pgn.date.length()>0 && !pgn.date.equals("?")){
					s.append(String.format("%s %s",textoHtml(pgn.date),textoHtml(pgn.event)));
					s.append(EtqHTML.BRCL); // Salto de línea
				} else if (pgn.event.length()>0 && !pgn.event.equals("?")){
					s.append(String.format("%s",textoHtml(pgn.event)));
					s.append(EtqHTML.BRCL); // Salto de línea
				}
			} else
				if (pgn.date.length()>0 && !pgn.date.startsWith("?")){
					s.append(textoHtml(pgn.date));
					s.append(EtqHTML.BRCL); // Salto de línea
				}
		}
		if (pgn.site.length()>0 && !pgn.site.equals("?")) {
			s.append(String.format("%s %s ",textoHtml(pgn.eco),textoHtml(pgn.site)));
			s.append(EtqHTML.BRCL); // Salto de línea
		} else {
			if (pgn.eco.length()>0 && !pgn.eco.equals("?")){
				s.append(textoHtml(pgn.eco));
				s.append(EtqHTML.BRCL); // Salto de línea
			}
		}

		if (pgn.annotator.length()>0 && !pgn.annotator.equals("?")){
			s.append(Idioma.msg[Idioma.lengua][14]);
			s.append(textoHtml(pgn.annotator));
			s.append(EtqHTML.BRCL); // Salto de línea
		}
		s.append(EtqHTML.FPCL); // Cierra parrafo

		s.append(EtqHTML.HTMLESP[6]);
		s.append("\n");
		s.append(EtqHTML.HRCL); // Línea horizontal

		s.append(EtqHTML.PALEFT); // Abre parrafo

		// 0 INICIO ETIQUETA TESTO NEGRO
		// 1 FIN ETIQ TEXTO
		// 2 INICIO ETIQUETA TESTO VERMELLO
		// 3 FIN ETIQ TEXTO
		// 4 INICIO ETIQUETA PRESTA ITÁLICA
		// 5 FIN ETIQ PRESTA ITÁLICA
		// 6 INICIO ETIQUETA ULTIMO MOV XOGADO NEGRO
		// 7 FIN ETIQ TEXTO
		// 8 INICIO ETIQUETA ULTIMO MOV XOGADO VERMELLO
		// 9 FIN ETIQ TEXTO
		// 10 COMENTARIO
		// 11 Fin Variante
		// 12 Representa un salto de línea en PGN (línea en blanco) si el siguiente elemento es una variante, hay que añadir una etiqueta <br> en html
		// 13 Representa un salto de línea en PGN (línea en blanco) insertado por el usuario
		// 14 Segundo salto formado por un *cr* si el 1º fue generado por users
		// 15 segundo salto de línea con cr si 1º generado por el prog
		// 16 terminacion de comentario delante de variante, hay que insertar un fin de span
		// 17 Inicio de variante seguida de saltos de línea (\n\r)

		i=0;salta=0;j=0;finvariante=-1;
		fintagspan=false;
		lp=smov.length();

		while (i<lp) {
			if (i==finvariante){
				finvariante=-1;
				s.append(EtqHTML.FSPAN);
			};
			while (i==pgn.pcr[j]) {
				switch(pgn.tcr[j]){
				case 0:
					if (fintagspan) // Cierra span negra, var, ...
						s.append(EtqHTML.FSPAN);
					s.append(EtqHTML.SPANnj);
					fintagspan=true;
					break;
				case 1:
					if (fintagspan){ // Estabamos abiertos texto negro, var, ? ...
						s.append(EtqHTML.FSPAN);
						fintagspan=false;
					}
					break;
				case 2: 
					if (fintagspan) // Cierra span negra, var, ?,...
						s.append(EtqHTML.FSPAN);
					s.append(EtqHTML.SPANnv);
					fintagspan=true;
					break;	
				case 3:
					if (fintagspan){ // Estabamos abiertos texto negro, var, ? ...
						s.append(EtqHTML.FSPAN);
						fintagspan=false;
					}
					break;
				case 12:
				case 14:
					s.append(EtqHTML.HTMLESP[8]);
					break;
				case 13:
				case 15:
					s.append(EtqHTML.HTMLESP[9]);
					break;
				case 16: // terminacion de comentario delante de variante, hay que insertar un fin de span
					if (fintagspan){ // Estabamos abiertos texto negro, blanco, comentario, ...
						s.append(EtqHTML.FSPAN); // Cerramos anterior
						fintagspan=false;
					}
					s.append(EtqHTML.SPANvte); // Abre span variante
					break;
				case 17: 
					for (finvariante=i+1;smov.charAt(finvariante)=='\r' || smov.charAt(finvariante)=='\n';finvariante++);
					break;
				}
				j++;
			}
			if (smov.charAt(i)=='\r'){

			} else if (smov.charAt(i)=='\n'){
				s.append(EtqHTML.BRCL);
			} else if (smov.charAt(i)=='|' && i<lp-2 && smov.charAt(i+2)=='|'){
				cs=reemplazaLetraPorFigurinUnicode(smov.charAt(i+1));
				if (cs.length()!=0)
					s.append(String.format(EtqHTML.SPANfunjugtxt,cs));
				else
					s.append(smov.charAt(i+1));
				i+=2;
			} else if (salta==0){
				s.append(smov.charAt(i));
			} else
				salta=0;
			i++;
		}

		if (fintagspan)
			s.append(EtqHTML.FSPAN); // Cierra span abierto

		s.append("\n");

		s.append(EtqHTML.FPCL); // Cierra parrafo

		s.append(EtqHTML.HTMLESP[7]);
		s.append("\n");
		s.append(EtqHTML.HRCL); // Línea horizontal

		s.append(EtqHTML.FBODYCL);

		s.append(EtqHTML.FHTMLCL);
		return s.toString();
	}

	// =================================================
	//	Pon color Android 
	// =================================================

	public int ponColor(int i) {

		switch (i){
		case 1:
			return Color.rgb(0, 0, 0);
		case 2:
			return Color.rgb(0, 0, 255);
		case 3:
			return Color.rgb(0,255,255);
		case 4:
			return Color.rgb(68,68,68);
		case 5:
			return Color.rgb(136, 136, 136);
		case 6:
			return Color.rgb(0,128,0);
		case 7:
			return Color.rgb(204,204,204);
		case 8:
			return Color.rgb(255, 0, 255);
		case 9:
			return Color.rgb(255,165,0);
		case 10:
			return Color.rgb(255,192,203);
		case 11:
			return Color.rgb(255, 48, 48);
		case 12:
			return Color.rgb(255, 255, 255);
		case 13:
			return Color.rgb(255, 255, 0);
		case 14:
			return Color.rgb(0, 255, 0);
		case 15:
			return Color.rgb(128, 0, 0);
		default:
			break;
		}
		return Color.rgb(0, 0, 0);
	}

	public String incluyeFuente(){
		StringBuilder s=new StringBuilder();
		s.append("<style type=\"text/css\" media=\"screen\">\n");
		s.append("@font-face {\n");
		s.append("font-family: \"chessmeridaregular\";\n");
		s.append("src: url(\"file:///android_asset/merifont.ttf\") format(\"truetype\");\n");
		s.append("font-style:normal;\n");
		s.append("font-weight:normal;\n");
		s.append("}\n");
		s.append("</style>\n");
		return s.toString();
	}

	private String incluyeZoom(){
		StringBuilder s=new StringBuilder();

		s.append("function PonZoomDocumento(factor){document.body.style.zoom=factor;}\n");
		s.append("function DameZoomDocumento(){return document.body.style.zoom;}\n");
		return s.toString();
	}

	public String incluyeScrollElemento(){
		StringBuilder sb = new StringBuilder();

		sb.append("function AltoWeb(){\n");
		sb.append("var myHeight = 0;\n");
		sb.append("if( typeof( window.innerHeight ) == 'number' )\n");
		sb.append("{myHeight = window.innerHeight;}\n");
		sb.append("else if(document.documentElement && (document.documentElement.clientWidth || document.documentElement.clientHeight))\n");
		sb.append("{myHeight = document.documentElement.clientHeight;}\n");
		sb.append("else if(document.body && (document.body.clientWidth || document.body.clientHeight))\n");
		sb.append("{myHeight = document.body.clientHeight;}\n");
		sb.append("return myHeight;}\n");
		sb.append("function ScrollY(){\n");
		sb.append("var scrOfY = 0;\n");
		sb.append("if(typeof(window.pageYOffset) == 'number')\n");
		sb.append("{scrOfY = window.pageYOffset;}\n");
		sb.append("else if(document.body && (document.body.scrollLeft || document.body.scrollTop))\n");
		sb.append("{scrOfY = document.body.scrollTop;}\n");
		sb.append("else if(document.documentElement && (document.documentElement.scrollLeft || document.documentElement.scrollTop))\n");
		sb.append("{scrOfY = document.documentElement.scrollTop;}\n");
		sb.append("return scrOfY;}\n");
		sb.append("function AjustaScroll(id){\n");
		sb.append("var elem=document.getElementById(id);\n");
		sb.append("if(elem==null)return;\n");
		sb.append("var altoel;\n");
		sb.append("if (elem.offsetHeight){altoel=parseInt(elem.offsetHeight);}\n");
		sb.append("else if(elem.style.pixelHeight){altoel=parseInt(elem.style.pixelHeight);}\n");
		sb.append("var y=0;\n");
		sb.append("while(elem!=null){\n");
		sb.append("y+=elem.offsetTop;\n");
		sb.append("elem=elem.offsetParent;}\n");
		sb.append("var abajo=document.getElementById('VsIntAjAbajo');\n");
		sb.append("if(abajo!=null){\n");
		sb.append("y-=abajo.offsetTop;\n");
		sb.append("if(y<abajo.scrollTop){\n");
		sb.append("des=y-abajo.offsetHeight+altoel;\n");
		sb.append("if(des<0)des=0;\n");
		sb.append("abajo.scrollTop=des;}\n");
		sb.append("else if(y+altoel>abajo.scrollTop+abajo.offsetHeight){\n");
		sb.append("abajo.scrollTop=y;}}\n");
		sb.append("else{\n");
		sb.append("altoweb=AltoWeb();\n");
		sb.append("des=ScrollY();\n");
		sb.append("y=y*document.body.style.zoom;\n");
		sb.append("altoel=altoel*document.body.style.zoom;\n");
		sb.append("if(y<0)y=0;\n");
		sb.append("var pr=window.devicePixelRatio;\n");
		sb.append("var mc=3*pr;\n");		 
		sb.append("if(y<des){try{window.scrollTo(0,(y+altoel-altoweb)+mc);}catch(e){}}\n");
		sb.append("else if(y+altoel>altoweb+des){try{window.scrollTo(0,y-mc);}catch(e){}}\n");
		sb.append("}\n");
		sb.append("}\n");

		return sb.toString();
	}

	private void CambiaTamFuente(int n){
		vartamfuente=n;
		zoom=ZoomDocumento();
		PonTamFuente();
	}	

	private void PonTamFuente() {
		if (wb!=null){
			final String s="javascript:PonZoomDocumento("+String.format(Locale.US,"'%f'",zoom).replace(',', '.')+");";
			runOnUiThread(new Runnable() {
				public void run() {
					wb.loadUrl(s);
				}
			});
		}
	}

	private float ZoomDocumento() {
		if (vartamfuente>0)
			return vartamfuente/10f+1f;
		else
			return vartamfuente/20f+1f;
	}

	public String cadHex(int colorx){
		return formato2(Integer.toHexString(Color.red(colorx)))+
		formato2(Integer.toHexString(Color.green(colorx)))+
		formato2(Integer.toHexString(Color.blue(colorx)));
	}

	private static String textoHtml(String s){
		return TextUtils.htmlEncode(s);
	}

	public static String formato2(String s){
		if (s.length()==1)
			return "0"+s;
		return s;
	}

	private void borraWB(String salida) {
	wb.loadUrl("javascript:document.body.innerHTML=\""+salida+"\";");
	}

	public String reemplazaLetraPorFigurinUnicode(char c){
		String s="";
		if (pgn.idiomaPGN==0){
			switch (c) {
			case 'B':
				s=figurinunicode[3];
				break;
			case 'K':
				s=figurinunicode[0];
				break;
			case 'N':
				s=figurinunicode[4];
				break;
			case 'P':
				s=figurinunicode[5];
				break;
			case 'Q':
				s=figurinunicode[1];
				break;
			case 'R':
				s=figurinunicode[2];
				break;
			}
		} else { // Comprobar si los símbolos son correctos, buscar en IA un posible ajuste.
			switch (c) {
			case 'A':
				s=figurinunicode[3];
				break;
			case 'C':
				s=figurinunicode[4];
				break;
			case 'D':
				s=figurinunicode[1];
				break;
			case 'P':
				s=figurinunicode[5];
				break;
			case 'R':
				s=figurinunicode[0];
				break;
			case 'T':
				s=figurinunicode[2];
				break;
			}
		}
		return s;
	}

	public char reemplazaLetraPorFigurinTTF(char letra) {
		char fig = 0;
		if (pgn.idiomaPGN == 0) { // Notacion inglesa
			switch (letra) {
			case 'K':
				fig = figurinttf[0x0];
				break;
			case 'Q':
				fig = figurinttf[0x1];
				break;
			case 'R':
				fig = figurinttf[0x2];
				break;
			case 'B':
				fig = figurinttf[0x3];
				break;
			case 'N':
				fig = figurinttf[0x4];
				break;
			case 'P':
				fig = figurinttf[0x5];
				break;
			}
		} else { // Notacion espaniola
			switch (letra) {
			case 'R':
				fig = figurinttf[0x0];
				break; // Rey
			case 'D':
				fig = figurinttf[0x1];
				break;
			case 'T':
				fig = figurinttf[0x2];
				break; // Torre
			case 'A':
				fig = figurinttf[0x3];
				break;
			case 'C':
				fig = figurinttf[0x4];
				break; // Caballo
			case 'P':
				fig = figurinttf[0x5];
				break; // Peon
			}
		}
		return fig;
	}

	private void paginaHTMLCargada(){
		cargandoelemento=false;	
	    PonTamFuente();	    
        if (ultjugadavista!=-1 && ultjugadavista<pgn.registro){
    		regactual = ultjugadavista;
    		situaPosicion(regactual);
    		if (tipovista == 0){
    			if (mesa3d.traza3d.marcarultmov) {
    				MarcaUltMov();
    			}
    		} else { // Vista 2D
  				defineMarcos(mesa,regactual);
  				defineFlechas(mesa,regactual);
  				defineFondos(mesa,regactual);	
  				if (marcarultmov) {
  					MarcaUltMov2D();
  				}	
  		  	    mesa.refrescamesa();	        				        				
    		}		        		
        	Handler handler = new Handler();
        		handler.postDelayed(new Runnable(){
        			public void run(){
        				ponCursorWeb(regactual,regactual>pgn.ultreglp?cursorwebvarcolfdo:cursorwebjugcolfdo);
        			}        			
        		},300);	
        }else{
        	escenaInicial(true);
        }	    
	}
	
    private boolean interceptaEnlaces(String urlactual){
    	if (cargandoelemento || mostrandoanalisis){
    	}else if (urlactual.toLowerCase(Locale.US).startsWith("http://j")){//enlace interno
    		try{
	    		int jug;
	    		if (urlactual.endsWith("/")){
	    			jug=Integer.parseInt(urlactual.substring(8,urlactual.length()-1));    			
	    		}else{
	    			jug=Integer.parseInt(urlactual.substring(8));
	    		}
	    		situaMV(jug);
    		}catch (Exception e) {};
    	}
    	return true;//Se quiere interceptar siempre
    }
	
	private void quitaCursorWeb(){
	    if (wb!=null && cursorwebult!=-1){
		    final String cursorjs="javascript:try{document.getElementById(\"J"+cursorwebult+"\").style.background=\"\";}catch(e){};";    	
	        runOnUiThread(new Runnable() {
	        	public void run() 	{
	        		wb.loadUrl(cursorjs);	        		
	        		cursorwebult=-1;
	        	}
	        });	
	    }
	}		
	
	private void ponCursorWeb(int nmv,String color){
	    if (wb!=null && nmv!=-1){
	       	final String nuevopunto=""+nmv;	    	
	       	wb.loadUrl("javascript:AjustaScroll('J"+nuevopunto+"');");
	    	String cursorjs="javascript:try{document.getElementById(\"J"+nuevopunto+"\").style.background=\""+color+"\";}catch(e){};";    	
	        	wb.loadUrl(cursorjs);
	            cursorwebult=nmv;    		
	    }		
	}	
	
	private void escenaInicial(boolean redef) {
		// posicion de partida y fondos
		quitaCursorWeb();
		runOnUiThread(new Runnable() {
		    public void run() {	
		    	try{
		    		wb.loadUrl("javascript:window.scrollTo(0,0);");
		    	}catch(Exception e){}
			}
		});
		regactual = 0;
		if (tipovista == 0) {
			mesa3d.traza3d.umdesde=-1;
			mesa3d.traza3d.posicionTablero(pgn.tableroinicial);
			mesa3d.requestRender();
			SecuenciaPrincipal(0);
		} else {	
			mesa.posicionDePartida();
			defineFondos(mesa,0);
			defineMarcos(mesa,0);
    		defineFlechas(mesa,0);    		
    		lddesde=-1;
    	    refrescaMesa.sendEmptyMessage(0);     
		}
	}

	private void SecuenciaPrincipal(int nmv){
		if (pgn.ultreglp>=1){
			pgn.varact[nmv]=0;
			while ((nmv=pgn.movpos[nmv][0])!=-1){
				pgn.varact[nmv]=0;
			}
		}
	}		
	
	public void situaMV(int jug) {
		if (jug == 0) {
			escenaInicial(true);
		} else {
			int regprevio=regactual;
			quitaCursorWeb();
			regactual = jug;
			if (regactual==pgn.movant[regprevio]){
//				trazo registro  actual
				if (tipovista == 0) {
					mesa3d.requestRender();
				}else{
					situaPosicion(regprevio);
					mesa.refrescamesa();				
				}
				// Casilla del peon capturado al paso, si lo hubo
	           	int cap=0;
            	if (pgn.movpieza[regprevio]==1 && pgn.movpieza[regactual]==-1 && pgn.movhasta[regprevio]>=40 && pgn.movhasta[regprevio]<=47 &&  pgn.movhasta[regactual]==pgn.movhasta[regprevio]-8){
            		cap=pgn.movhasta[regprevio]-8;
            	}else if(pgn.movpieza[regprevio]==-1 && pgn.movpieza[regactual]==1 && pgn.movhasta[regprevio]>=16 && pgn.movhasta[regprevio]<=23 &&  pgn.movhasta[regactual]==pgn.movhasta[regprevio]+8){
            		cap=pgn.movhasta[regprevio]+8;            		
            	}
				mueve(regprevio,true,animamov,cap);
			} else {//Repongo posicion hasta jug
				situaPosicion(pgn.movant[regactual]);
				mueve(regactual,false,animamov,0);
			}
			ponCursorWeb(regactual,regactual>pgn.ultreglp?cursorwebvarcolfdo:cursorwebjugcolfdo);
			if (tipovista == 0) {	
				if (mesa3d.traza3d.marcarultmov) {
					MarcaUltMov();
				}
			} else {
				defineMarcos(mesa,regactual);
				defineFlechas(mesa,regactual);
				defineFondos(mesa,regactual);		
				if (marcarultmov) {		
					MarcaUltMov2D();
				}		
			}
		}
	}

	private int situaPosicion(int nref) {
		if (nref != 0) {
			int[] canal = new int[513];// Registros desde nref hasta el inicial
			int np;
			int raux = nref;
			nref = -1;
			do {
				if (nref == 512) {
					muestraMensaje(0, "situaPosicion","Error indeterminado");
					return -1;
				}
				nref++;
				canal[nref] = raux;
				raux = pgn.movant[raux];
			} while (raux != -1);
			if (canal[nref] != 0) {
				return -1;
			}
			nref--;
			if (tipovista == 0) {
				mesa3d.traza3d.posicionTablero(pgn.tableroinicial);				
			} else {
				mesa.posicionDePartida();
			}
			for (np = nref; np >= 0; np--) {
				avanzaMovimiento(canal[np]);
			}
		} else {
			if (tipovista == 0) {
				mesa3d.traza3d.posicionTablero(pgn.tableroinicial);
			} else {
				mesa.posicionDePartida();
			}
		}
		return 0;
	}
	
	private void avanzaMovimiento(int regact) {
		int pz = pgn.movpieza[regact];
		int dd = pgn.movdesde[regact];
		int dj = pgn.movhasta[regact];	
		if (pz == 0 && dd == 0 && dj == 0) {
			/* registro vacio */
		} else {
			// Enroques
			if (dd == 64) {
				switch (dj) {
				case 0: {
					avanzaPieza(8, 4, 6);
					avanzaPieza(5, 7, 5);
					break;
				}
				case 1: {
					avanzaPieza(8, 4, 2);
					avanzaPieza(5, 0, 3);
					break;
				}
				case 2: {
					avanzaPieza(-8, 60, 62);
					avanzaPieza(-5, 63, 61);
					break;
				}
				case 3: {
					avanzaPieza(-8, 60, 58);
					avanzaPieza(-5, 56, 59);
					break;
				}
				}
			} else {
				int indpar = dd;
				int indlleg = dj;
				int llega = pz;
				if (pz==1){
					if (indlleg>55){// Coronacion
						if (indlleg>79){
							llega=2;
							indlleg=indlleg-24;
						}else if (indlleg>71){
							llega=3;
							indlleg=indlleg-16;
						}else if (indlleg>63){
							llega=5;
							indlleg=indlleg-8;
						}else{
							llega=6;
						}
					}else{//Peon
						if (FilaCasilla(indpar)==4){
							if (ColumnaCasilla(indpar)!=ColumnaCasilla(indlleg)){
								if (tipovista == 0) {
									if (mesa3d.traza3d.tablero[ColumnaCasilla(indlleg)][FilaCasilla(indlleg)]==0){//Destino libre
										mesa3d.traza3d.tablero[ColumnaCasilla(indlleg-8)][FilaCasilla(indlleg-8)]=0;//captura al paso
									}
								}else{
									if (mesa.tablero[ColumnaCasilla(indlleg)][FilaCasilla(indlleg)]==0){//Destino libre
										mesa.tablero[ColumnaCasilla(indlleg-8)][FilaCasilla(indlleg-8)]=0;//captura al paso
									}	
								}
							}
						}
					}	
				}else if (pz==-1){
					if (indlleg<8){// Coronacion
						llega=-6;
					}else if (indlleg>87){// Coronacion
						if (indlleg>103){
							llega=-2;
							indlleg=indlleg-104;
						}else if (indlleg>95){
							llega=-3;
							indlleg=indlleg-96;
						}else{
							llega=-5;
							indlleg=indlleg-88;
						}
					}else{//Avanza el peon
						if (FilaCasilla(indpar)==3){
							if (ColumnaCasilla(indpar)!=ColumnaCasilla(indlleg)){
								if (tipovista == 0) {
									if (mesa3d.traza3d.tablero[ColumnaCasilla(indlleg)][FilaCasilla(indlleg)]==0){//Destino libre
										mesa3d.traza3d.tablero[ColumnaCasilla(indlleg+8)][FilaCasilla(indlleg+8)]=0;//captura al paso
									}
								}else{
									if (mesa.tablero[ColumnaCasilla(indlleg)][FilaCasilla(indlleg)]==0){//Destino libre
										mesa.tablero[ColumnaCasilla(indlleg+8)][FilaCasilla(indlleg+8)]=0;//captura al paso
									}	
								}
							}
						}
					}					
				}
				avanzaPieza(llega, indpar, indlleg);
			}
		}
	}

	private void avanzaPieza(int llega,int indpar,int indlleg){
		if (tipovista == 0) {
			mesa3d.traza3d.tablero[ColumnaCasilla(indpar)][FilaCasilla(indpar)]=0;
			mesa3d.traza3d.tablero[ColumnaCasilla(indlleg)][FilaCasilla(indlleg)]=llega;			
		}else{
			mesa.tablero[ColumnaCasilla(indpar)][FilaCasilla(indpar)]=0;
			mesa.tablero[ColumnaCasilla(indlleg)][FilaCasilla(indlleg)]=llega;
		}	
	}		
	
	private int FilaCasilla(int casilla){
		return casilla/8;
	}
	
	private int ColumnaCasilla(int casilla){
		return (casilla%8);
	}	
	
	private void mueve(int regm, boolean retrocediendo, boolean trazado, int cap) {
		if (tipovista == 0) {
			if (!retrocediendo) {
				paseaMovimiento(pgn.movpieza[regm], pgn.movdesde[regm],
						pgn.movhasta[regm], pgn.movcaptu[regm], trazado);
			} else {
				retraeMovimiento(pgn.movpieza[regm], pgn.movdesde[regm],
						pgn.movhasta[regm], pgn.movcaptu[regm], trazado, cap);
			}
		} else {
			if (!retrocediendo) {
				mesa.paseaMovimiento(pgn.movpieza[regm], pgn.movdesde[regm],
						pgn.movhasta[regm], pgn.movcaptu[regm], trazado);
			} else {
				mesa.retraeMovimiento(pgn.movpieza[regm], pgn.movdesde[regm],
						pgn.movhasta[regm], pgn.movcaptu[regm], trazado, cap);
			}
		}
		suena(SONIDO_MOV);
	}

	private void paseaMovimiento(int pz, int dd, int dj, int crp,boolean fx) {
		if (dd==64){ //Enroque
			switch(dj){
				case 0: paseaPieza(8,4,6,8,false);paseaPieza(5,7,5,5,fx);break;
				case 1: paseaPieza(8,4,2,8,false);paseaPieza(5,0,3,5,fx);break;
				case 2: paseaPieza(-8,60,62,-8,false);paseaPieza(-5,63,61,-5,fx);break;	
				case 3: paseaPieza(-8,60,58,-8,false);paseaPieza(-5,56,59,-5,fx);break;	
			}
        }else{
			int indpar=dd;
			int indlleg=dj;			
			int llega=pz;
	        if (pz==1){
	        	if (indlleg>55){
	        		if (indlleg>79){
	        			llega=2;
	        			indlleg=indlleg-24;
	        		}else if (indlleg>71){
	        			llega=3;
	        			indlleg=indlleg-16;
	        		}else if (indlleg>63){
	        			llega=5;
	        			indlleg=indlleg-8;
	        		}else{
	        			llega=6;
	        		}
	        	}else if (indpar/8==4 && indpar%8!=indlleg%8){
	        		if (mesa3d.traza3d.tablero[indlleg%8][indlleg/8]==0){//destino libre  
	        			mesa3d.traza3d.tablero[indlleg%8][(indlleg/8)-1]=0;//captura al paso
	        		}	
	        	}
	        }else if (pz==-1){
	        	if (indlleg<8 | indlleg>87){
        			if (indlleg<8){
        				llega=-6;
        			}else{
	        			if (indlleg>103){
	        				llega=-2;
	        				indlleg=indlleg-104;
	        			}else if (indlleg>95){
	        				llega=-3;
	        				indlleg=indlleg-96;
	        			}else{
	        				llega=-5;
	        				indlleg=indlleg-88;
	        			}
        			}
	        	}else{
	        		if (indpar/8==3 && indpar%8!=indlleg%8){
	            		if (mesa3d.traza3d.tablero[indlleg%8][indlleg/8]==0){//destino libre
	            			mesa3d.traza3d.tablero[indlleg%8][(indlleg/8)+1]=0;//captura al paso
	            		}	        			
	        		}
	        	}
	        }
	        paseaPieza( pz, indpar, indlleg, llega, fx);        			
        }
	}
	
	private void retraeMovimiento(int pz, int dd, int dj,int crp, boolean fx, int cap) {
        int indpar=0;
        int indlleg=0;
        if (dd==64){ //Enroque
            switch(dj){
				case 0: retraePieza(8,4,6,0,false,0);retraePieza(5,7,5,0,fx,0);break;
				case 1: retraePieza(8,4,2,0,false,0);retraePieza(5,0,3,0,fx,0);break;
				case 2: retraePieza(-8,60,62,0,false,0); retraePieza(-5,63,61,0,fx,0);break;
				case 3: retraePieza(-8,60,58,0,false,0); retraePieza(-5,56,59,0,fx,0);break;			
            }			
       	}else{
			indpar=dd;
			indlleg=dj;
			if (pz==1){
				if (indlleg>55){
	        		if (indlleg>79){
	        			indlleg=indlleg-24;
	        		}
	        		if (indlleg>71){
	        			indlleg=indlleg-16;
	        		}
	        		if (indlleg>63){
	        			indlleg=indlleg-8;
	        		}
				}
			}else if (pz==-1){
				if (indlleg<8 | indlleg>87){
	        		if (indlleg>103){
	        			indlleg=indlleg-104;
	        		}
	        		if (indlleg>95){
	        			indlleg=indlleg-96;
	        		}
					if (indlleg>87){
						indlleg=indlleg-88;
					}
				}
			}
			retraePieza( pz, indpar, indlleg,crp,fx,cap);
        }
	}

	private void paseaPieza(int pz, int indpar, int indlleg,int llega, boolean fx) {
        if (pz!=0){
			mesa3d.traza3d.tablero[indpar%8][indpar/8]=0;
			if (fx){
				trazaMovimiento( pz,indpar,indlleg,llega);
			}else{
				mesa3d.traza3d.tablero[indlleg%8][indlleg/8]=llega;
				mesa3d.requestRender();	
			}
        }
	}
	
	private void trazaMovimiento( int pz, int indpar, int indlleg,int llega){
		mesa3d.traza3d.tablero[indlleg%8][indlleg/8]=llega;
		mesa3d.requestRender();
	}
	
	private void retraePieza(int pz, int indpar, int indlleg,int crp, boolean fx, int cap) {
		if (cap!=0){//cap: casilla del peon capturado al paso
			mesa3d.traza3d.tablero[indlleg%8][indlleg/8]=0;
			mesa3d.traza3d.tablero[cap%8][cap/8]=(pz==1?-1:1);
        }else{
        	mesa3d.traza3d.tablero[indlleg%8][indlleg/8]=crp;
        }
		if (fx){
			trazaMovimiento( pz, indlleg,indpar,pz);	
		}else{
			mesa3d.traza3d.tablero[indpar%8][indpar/8]=pz;
			mesa3d.requestRender();	
		}
	}

	private void iniciaSonidos(){
		mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        if (mSoundPool!=null) {
        	mapasonidos= new SparseIntArray();
        	mapasonidos.append(SONIDO_ERROR, mSoundPool.load(this, R.raw.sonidoerrorcv, 1) );
        	mapasonidos.append(SONIDO_OK, mSoundPool.load(this, R.raw.sonidookcv, 1) );
        	mapasonidos.append(SONIDO_MOV, mSoundPool.load(this, R.raw.sonidomovcv, 1) );
        	mapasonidos.append(SONIDO_ATENCION, mSoundPool.load(this, R.raw.sonidopremiocv, 1) );
        	mAudioManager = (AudioManager) getSystemService(ChessPos3D.AUDIO_SERVICE);
        }		
	}

	public static void suena(int idsonido) {
		if (sonidoactivo && mSoundPool!=null){ //suena
	        float volumensonido = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
	        try {
	        	mSoundPool.play(mapasonidos.get(idsonido), volumensonido, volumensonido, 1, 0, 1.0f);//0=sin repeticion
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
		}		
	}
	
	private int reajustaDimMesa(int wm, int hm, float escala) {
		int margen_izqi=Mesa.margen_izqi;
		int margen_dchai=Mesa.margen_dchai;
		int margen_supi=Mesa.margen_supi;
		int margen_infi=Mesa.margen_infi;
		int marco_izqi=Mesa.marco_izqi;
		int marco_dchai=Mesa.marco_dchai;
		int marco_supi=Mesa.marco_supi;
		int marco_infi=Mesa.marco_infi;
		if (escala<0.999F || escala>1.001F){
	        margen_izqi=(int)(margen_izqi*escala);
	        margen_dchai=(int)(margen_dchai*escala);
	        margen_supi=(int)(margen_supi*escala);
	        margen_infi=(int)(margen_infi*escala);
	        marco_izqi=(int)(marco_izqi*escala);
	        marco_dchai=(int)(marco_dchai*escala);
	        marco_supi=(int)(marco_supi*escala);
	        marco_infi=(int)(marco_infi*escala);
	        wm=(int)(wm*escala);
	        hm=(int)(hm*escala);
		}
        int xf=(wm-margen_izqi-margen_dchai-marco_izqi-marco_dchai)/8;
        int yf=(hm-margen_supi-margen_infi-marco_supi-marco_infi)/8;     
        int ladotab=(xf<yf?xf:yf)*8;
        return ladotab+margen_izqi+margen_dchai+marco_izqi+marco_dchai;		
	}	
	public void PrepararVarianteManual() {
	}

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
        if(turnonotas==1)
        {	coronadama.setImageResource(R.drawable.daman);
	    	coronatorre.setImageResource(R.drawable.torren);
	    	coronaalfil.setImageResource(R.drawable.alfiln);
	    	coronacaballo.setImageResource(R.drawable.caballon);
	    }
	    dialog.setCancelable(false);
	    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	    params.copyFrom(dialog.getWindow().getAttributes());
	    params.width=296;
	    params.height=160;
	    dialog.show();
	    dialog.getWindow().setAttributes(params);	
  }

  private void piezaCoronada(int piezaseleccionada,int colinimov,int filinimov,int colfinmov,int filfinmov,int pciezacor)
  {
    if( resolviendoproblemacae) CompruebaRespuesta(piezaseleccionada,colinimov,filinimov,colfinmov,filfinmov,pciezacor);
    else if(!anotando) { }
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
  	return (int)(tiempopp*Math.sqrt(x2*x2+y2*y2)/2);
  }
  public int izq(int indice)
 {	return (int) (indice%8 * 5.7f);
 }
 public int arrb(int indice)
 {	return (int)((7-indice/8) * 5.7f);
 }

 private void muestraPanelAnalisis()
 {	int anchofichadef=670;
	int altofichadef=400;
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
	panelanalisis.setFocusable(false);
	panelanalisis.setOutsideTouchable(false);
	int vx=posicionvista[0]+anchopantalla-anchofl;
	int vy=posicionvista[1]+altopantalla-altofl-bprimero.getHeight()-bgira.getHeight();
	panelanalisis.showAtLocation(vista,Gravity.NO_GRAVITY,vx,vy);
    mostrandoanalisis=true;
    habilitaAnalizando(false);
 }

 public void botPosicionAnalisis(View v)
 {	muestraPanelPosicion();
 }

 private void cierraPanelAnalisis() {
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
   		selmesatorneo[mesatorneosel].setEnabled(true);
   		mesatorneo[mesatorneosel].posicionDePartida();	    	
		mesatorneo[mesatorneosel].refrescamesa(); ajustaPanelTorneo(mesatorneosel*anchopaneltorneo);     
   }
}

public void botConmutarAnalisis(View v)
{		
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
		recuperaSoloPosicion();
	    if(tipovista==1)
	    {	bpaposicion.setEnabled(false);
	    	mesa.refrescamesa();}
	    else mesatorneo[mesatorneosel].refrescamesa();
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
 	 	if(cursoranalisis!=0)
 	 	{posicionInicialAnalisis();
    		for(int i=0;i<cursoranalisis;i++)
    		{	mueveSinAnimacionJugadaAnalisis(lineaseleccionada,i);
    		}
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
 	return cursoranalisis<maxcursoranalisis[lineaseleccionada];
 }

 public void botAnaUltimo(View v) {
 	if(cursoranalisis<maxcursoranalisis[lineaseleccionada])
 	{ quitaFlechasAnalisis();
 		int n=maxcursoranalisis[lineaseleccionada]-1;
 		for(int i=cursoranalisis;i<n;i++) mueveSinAnimacionJugadaAnalisis(lineaseleccionada,i);
		anajugada.setText(jugadaanalisis[lineaseleccionada][n]);
 		lddesde=desdeanalisis[lineaseleccionada][n];
        ldhasta=hastaanalisis[lineaseleccionada][n];
 		mueveConAnimacionJugadaAnalisis(lineaseleccionada,n);		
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

    private long ultimamodificacionGUI = 0;    // hora de la última refrescada de la GUI
    private boolean analisismodificado = false;// Bandera si el análisis ha introducido cambios

    // Lógica interna de la actividad
    private void salvaPartida(String nombre) {

        if (nombre.length() == 0) {
            return;
        }

        // Directorio del programa en el almacenamiento externo
        File confdir = new File(Environment.getExternalStorageDirectory(), "chesspos3d");
        if (!confdir.exists()) {
            Global.creaDirectorio(confdir);
        }

        if (!confdir.exists()) {
            return;
        }

        // Comprueba que existe el sub directorio chesspos3d/analisis
        File analisisdir = new File(confdir, "analisis");
        if (!analisisdir.exists()) {
            Global.creaDirectorio(analisisdir);
        }

        if (!analisisdir.exists()) {
            return;
        }

        File f = new File(analisisdir, nombre + ".pgn");
        if (!f.exists()) {
            f.delete();
        }

        OutputStreamWriter fp = null;
        try {
            try {
                fp = new OutputStreamWriter(new FileOutputStream(f), "windows-1252");
                String sline;

                // Escribir una línea con las cabeceras Event y Site y línea en blanco y FEN
                sline = String.format(Locale.US, "[Event \"%s\"]\n", pgn.event);
                fp.write(sline);
                sline = String.format(Locale.US, "[Site \"%s\"]\n", pgn.site);
                fp.write(sline);
                // Obtener fecha actual
                Calendar fechaactual = Calendar.getInstance();
                sline = String.format(Locale.US, "[Date \"%04d.%02d.%02d\"]\n", fechaactual.get(Calendar.YEAR),
                        fechaactual.get(Calendar.MONTH) + 1, fechaactual.get(Calendar.DATE));
                fp.write(sline);

                sline = String.format(Locale.US, "[Round \"%s\"]\n", pgn.round);
                fp.write(sline);
                sline = String.format(Locale.US, "[White \"%s\"]\n", pgn.white);
                fp.write(sline);
                sline = String.format(Locale.US, "[Black \"%s\"]\n", pgn.black);
                fp.write(sline);

                // El análisis se graba siempre como partida sin resultado
                sline = String.format(Locale.US, "[Result \"%s\"]\n", "*");
                fp.write(sline);
                sline = String.format(Locale.US, "[WhiteElo \"%s\"]\n", pgn.whiteelo);
                fp.write(sline);
                sline = String.format(Locale.US, "[BlackElo \"%s\"]\n", pgn.blackelo);
                fp.write(sline);
                sline = String.format(Locale.US, "[ECO \"%s\"]\n", pgn.eco);
                fp.write(sline);

                // Indicar que la partida parte de una posición FEN
                fp.write("[Setup \"1\"]\n");
                // Escribir FEN evaluado
                sline = String.format(Locale.US, "[FEN \"%s\"]\n", posicionfenanalisis);
                fp.write(sline);
                fp.write("\n");

                // Comentarios con el nombre del motor y la profundidad alcanzada
                sline = String.format(Locale.US, "{%s %s}{}\n", Idioma.msg[Idioma.lengua][41], nombremodulo);
                fp.write(sline);
                sline = String.format(Locale.US, "{%s %d}{}{}\n", Idioma.msg[Idioma.lengua][67],
                        profundidadanalisis);
                fp.write(sline);

                int pos2;	// posición de los puntos suspensivos de una jugada de negras
                String partejugada2; // texto de la jugada sin numeración

                // Primera jugada de la línea principal
                partejugada2 = jugadaanalisis[0][0].trim();
                fp.write(partejugada2 + " ");

                // Segunda línea como variante entre paréntesis
                if (maxcursoranalisis[1] > 0) {
                    fp.write("\n\n(");	// ponemos paréntesis en el inicio de una variación
                    fp.write(jugadaanalisis[1][0].trim() + " ");
                    // Las jugadas de negras llevan "... " delante, que se elimina
                    for (int njugada = 1; njugada < maxcursoranalisis[1]; njugada++) {
                        pos2 = jugadaanalisis[1][njugada].indexOf("... ");
                        if (pos2 != -1) {
                            partejugada2 = jugadaanalisis[1][njugada].substring(pos2 + 4).trim();
                            fp.write(partejugada2 + " ");
                        }
                        else {
                            partejugada2 = jugadaanalisis[1][njugada].trim();
                            fp.write(partejugada2 + " ");
                        }
                    }
                    sline = String.format(Locale.US, "{%s})", score[1]);
                    fp.write(sline);
                }
                // Tercera línea como variante entre paréntesis
                if (maxcursoranalisis[2] > 0) {
                    fp.write("\n\n(");	// ponemos paréntesis en el inicio de una variación
                    fp.write(jugadaanalisis[2][0].trim() + " ");
                    for (int njugada = 1; njugada < maxcursoranalisis[2]; njugada++) {
                        pos2 = jugadaanalisis[2][njugada].indexOf("... ");
                        if (pos2 != -1) {
                            partejugada2 = jugadaanalisis[2][njugada].substring(pos2 + 4).trim();
                            fp.write(partejugada2 + " ");
                        }
                        else {
                            partejugada2 = jugadaanalisis[2][njugada].trim();
                            fp.write(partejugada2 + " ");
                        }
                    }
                    sline = String.format(Locale.US, "{%s})", score[2]);
                    fp.write(sline);
                }

                // Resto de la línea principal
                if (maxcursoranalisis[0] > 1) {
                    // Separar de las variantes si las hay
                    if (maxcursoranalisis[1] > 0 || maxcursoranalisis[2] > 0) {
                        fp.write("\n\n");
                    }
                    partejugada2 = jugadaanalisis[0][1].trim();
                    fp.write(partejugada2 + " ");

                    for (int njugada = 2; njugada < maxcursoranalisis[0]; njugada++) {
                        pos2 = jugadaanalisis[0][njugada].indexOf("... ");
                        if (pos2 != -1) {
                            partejugada2 = jugadaanalisis[0][njugada].substring(pos2 + 4).trim();
                            fp.write(partejugada2 + " ");
                        }
                        else {
                            partejugada2 = jugadaanalisis[0][njugada].trim();
                            fp.write(partejugada2 + " ");
                        }
                    }
                }
                sline = String.format(Locale.US, "{%s} *\n", score[0]);
                fp.write(sline);
                muestraMensaje(0, Idioma.msg[Idioma.lengua][66],
                        Idioma.msg[Idioma.lengua][28]);
            } catch (Exception e) {
                muestraMensaje(0, String.format(Idioma.msg[Idioma.lengua][1], f.getName()), e.getMessage());
            }
        } finally {
            if(fp!= null)
                try {
                    fp.close();
                } catch (IOException ex) {
                }
        }
    }

    // Clicks en los botones de la ventana de Análisis
    public void botCerrarAnalisis(View v) {
        panelanalisis.dismiss();
    }

    public void botCpuMas(View v) {
        if (numCPUs < numMaxCPUs) {
            numCPUs++;
            tnumcpus.setText(Integer.toString(numCPUs));
        }
    }

    public void botCpuMenos(View v) {
        if (numCPUs > 1) {
            numCPUs--;
            tnumcpus.setText(Integer.toString(numCPUs));
        }
    }

    // Vamos a poner a 0 todas las variables para comenzar un análisis limpio
    private void iniciaVistaAnalisis() {
        nodosanalisis=0;
        profundidadanalisis=0;
        anajugada.setText("");	// Quito el movimiento anterior

        bcpumas.setEnabled(false);
        bcpumenos.setEnabled(false);
        if (tipovista == 1) {
            // Vista de una sola mesa: no se puede salvar mientras se analiza
            analisissalvar.setEnabled(false);
        }
        else {
            bprimerotorneo.setEnabled(false);
            batrastorneo.setEnabled(false);
            badelantetorneo.setEnabled(false);
            bultimotorneo.setEnabled(false);
        }

        for (int i = 0; i < 3; i++) {
            vscore[i] = 0;
            score[i] = "";
            lineaanalisis[i] = "";
        }

        // Seleccionamos la línea 1 para tener la posibilidad de moverse por él
        quitaFondoLineaSeleccionada();
        lineaseleccionada = 0;
        cursoranalisis = 0;
        analisisscore1.setBackgroundColor(0xffcccccc);
        analisislinea1.setBackgroundColor(0xffcccccc);
    }

    // Llama al análisis
    private int analiza(String posicion) {
        // Devuelve 0 en caso de inicializar correctamente el análisis
        // Devuelve -1 si falla algo o si se para el análisis
        int cuenta;

        if (uci == null || !analizando) {
            // Iniciar análisis
            lddesde=-1;

            turnomotor = turnoinianalisis;
            // jugadamotor keeps the move number that CodificaFEN wrote in the position.

            nombremodulo = "";
            uci = new Motor(this, this);
            uci.initialize();
            analizando = true;

            // Deshabilitar los botones
            habilitaBotonesPartida(false);

            // Borrar opciones registradas
            uci.clearOptions();
            // Crear hilo para la lectura del análisis del motor
            hiloLecturaMotor = new Thread(new Runnable() {
                @Override
                public void run() {
                    monitorLoop(uci);
                }
            });
            hiloLecturaMotor.start();

            // Paso 1 - UCI
            uciok = false;
            uci.writeLineToEngine("uci");
            uci.writeLineToEngine("isready");
            for (cuenta=0; cuenta<15 && !uciok; cuenta++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    cuenta = 15;
                }
            }
            if (!uciok) {
                terminarAnalisis();
                uci = null;
                return -1;
            }

            String posicionTotal = String.format("position fen %s",posicion);
            // Paso 2 - Enviar posición al tablero
            uci.writeLineToEngine("ucinewgame");
            motorlisto = false;
            uci.writeLineToEngine("isready");
            for (cuenta=0; cuenta<15 && !motorlisto; cuenta++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    cuenta = 15;
                }
            }
            if (!motorlisto) {
                terminarAnalisis();
                uci = null;
                return -1;
            }

            uci.writeLineToEngine(posicionTotal);
            motorlisto = false;
            uci.writeLineToEngine("isready");
            for (cuenta=0; cuenta<15 && !motorlisto; cuenta++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    cuenta = 15;
                }
            }
            if (!motorlisto) {
                terminarAnalisis();
                uci = null;
                return -1;
            }

            // Paso 3 - Introducir opciones de análisis (3 líneas de juego)
            uci.setOption("MultiPV", 3);
            motorlisto = false;
            uci.writeLineToEngine("isready");
            for (cuenta=0; cuenta<15 && !motorlisto; cuenta++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    cuenta = 15;
                }
            }
            if (!motorlisto) {
                terminarAnalisis();
                uci = null;
                return -1;
            }

            uci.setOption("UCI_AnalyseMode", true);
            motorlisto = false;
            uci.writeLineToEngine("isready");
            for (cuenta=0; cuenta<15 && !motorlisto; cuenta++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    cuenta = 15;
                }
            }
            if (!motorlisto) {
                terminarAnalisis();
                uci = null;
                return -1;
            }

            uci.setOption("Threads", numCPUs);
            motorlisto = false;
            uci.writeLineToEngine("isready");
            for (cuenta=0; cuenta<15 && !motorlisto; cuenta++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    cuenta = 15;
                }
            }
            if (!motorlisto) {
                terminarAnalisis();
                uci = null;
                return -1;
            }

            // Paso 4 - Lanzar análisis a tiempo indefinido
            uci.writeLineToEngine("go infinite");
            return 0;
        }
        else {
            // Parar análisis
            analizando = false;
            // Habilitar los botones
            habilitaBotonesPartida(true);

            // Paramos el análisis y cerramos el motor
            try {
                uci.writeLineToEngine("stop");
                uci.writeLineToEngine("quit");
            } catch (Exception e) {
            }
            uci = null;
            return -1;
        }
    }

    private void terminarAnalisis() {
        // Parar análisis
        if (uci != null && analizando) {
            uci.writeLineToEngine("stop");
            uci.writeLineToEngine("quit");
        }
        analizando = false;
        uci = null;
        // Habilitar los botones
        habilitaBotonesPartida(true);
    }

    // Recuperar simplemente la posición de la vista con el tablero de portada del programa
    private void recuperaSoloPosicion() {
        if (tipovista == 1) {
            if (pgn.ultreglp >= 1 && regactual != -1) {
                // Situar el tablero en el registro actual
                situaPosicion(regactual);
            } else {
                mesa.posicionDePartida();
            }
        }
        else {
            // Situar las mesas al estilo torneo en su posición de inicio y refrescarla
            if (mesatorneosel != -1) {
                mesatorneo[mesatorneosel].posicionDePartida();
                mesatorneo[mesatorneosel].refrescamesa();
            }
        }
    }

    // Método auxiliar que quita el fondo de la línea de análisis seleccionada
    private void quitaFondoLineaSeleccionada() {
        switch (lineaseleccionada) {
            case 0:
                analisisscore1.setBackgroundColor(Color.TRANSPARENT);
                analisislinea1.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 1:
                analisisscore2.setBackgroundColor(Color.TRANSPARENT);
                analisislinea2.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 2:
                analisisscore3.setBackgroundColor(Color.TRANSPARENT);
                analisislinea3.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }

    // Método auxiliar que pone el fondo de la línea de análisis seleccionada
    private void ponFondoLineaSeleccionada() {
        switch (lineaseleccionada) {
            case 0:
                analisisscore1.setBackgroundColor(0xffcccccc);
                analisislinea1.setBackgroundColor(0xffcccccc);
                break;
            case 1:
                analisisscore2.setBackgroundColor(0xffcccccc);
                analisislinea2.setBackgroundColor(0xffcccccc);
                break;
            case 2:
                analisisscore3.setBackgroundColor(0xffcccccc);
                analisislinea3.setBackgroundColor(0xffcccccc);
                break;
        }
    }

    // Método auxiliar para quitar todas las flechas de la vista del tablero del análisis
    private void quitaFlechasAnalisis() {
        lddesde=-1;
        anadesde[0] = anadesdeant[0] = -1;
        anadesde[1] = anadesdeant[1] = -1;
        anahasta[0] = anahastaant[0] = -1;
        anahasta[1] = anahastaant[1] = -1;
    }

    private void inicioLineaAnalisis() {
        // Comprobar si está analizando
        if (!analizando) {
            cursoranalisis = 0;
            anajugada.setText("");
            posicionInicialAnalisis();
            mesa.refrescamesa();
        }
    }

    // Opción de mover el índice del análisis a la linea 1
    public void botLinea1(View v) {
        cambioLinea(0);
    }

    // Opción de mover el índice del análisis a la linea 2
    public void botLinea2(View v) {
        cambioLinea(1);
    }

    // Opción de mover el índice del análisis a la linea 3
    public void botLinea3(View v) {
        cambioLinea(2);
    }

    private void cambioLinea(int l) {
        if (lineaanalisis[l].length()==0) {
            return;
        }
        // Quito el fondo de la línea que estaba seleccionada y lo pongo en esta
        quitaFondoLineaSeleccionada();
        // Cojo el nuevo
        lineaseleccionada = l;
        ponFondoLineaSeleccionada();
        // Actualizo la barra del balance
        int prog = vscore[lineaseleccionada]+500;
        if (prog<0) prog = 0;
        if (prog>1000) prog = 1000;
        analisisbalance.setProgress(prog);
        // Quitar la última jugada marcada
        lddesde=-1;
        ldhasta=-1;
        // Calculo las posiciones
        calculaFlechasLinea(lineaanalisis[lineaseleccionada]);
        // Preparo la línea para ese análisis, con el cursor a 0
        inicioLineaAnalisis();
        // Refresco mesa
        marcaJugadasMesa();
    }

    // Devuelve tiempo máximo de bloqueo para atender a todos los eventos
    private final synchronized int getReadTimeout() {
        int timeout = 2000000000;
        // Si hay que actualizar la GUI, calcular el tiempo en milisegundos hasta la siguiente refrescada de GUI
        if (analisismodificado) {
            long current = System.currentTimeMillis();
            timeout = (int) (ultimamodificacionGUI + intervaloactualizacionGUI - current + 1);
            // Limitar rango de valores permitidos
            timeout = Math.max(1, Math.min(1000, timeout));
        }
        return timeout;
    }

    // Bucle central del análisis
    private final void monitorLoop(Motor uci) {
        while (true) {
            // Leer una línea dentro de tiempo máximo
            int timeout = getReadTimeout();
            // Comprobar si se ha cancelado la tarea
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Leer nueva línea
            String line = uci.readLineFromEngine(timeout);
            // Comprobar si se ha cancelado la tarea
            if (line == null || Thread.currentThread().isInterrupted()) {
                return;
            }
            // Procesar línea nueva
            processEngineOutput(uci, line);
            // Comprobar si se ha cancelado la tarea
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Notificar modificaciones de GUI cada 100ms
            notifyGUI();
            // Comprobar si se ha cancelado la tarea
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }
    }

    // Notifica al hilo de la GUI que hay que actualizar la pantalla
    private final synchronized void notifyGUI() {
        // Comprobar si se ha cancelado la tarea
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // Comprobar si hay que redibujar la GUI (cada 100ms)
        long current = System.currentTimeMillis();
        if (current >= ultimamodificacionGUI + intervaloactualizacionGUI) {
            ultimamodificacionGUI = current;
            // Redibujar GUI
            if (analizando) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // La barra del análisis va de 0 a 1000, con el equilibrio en 500
                        int prog = vscore[lineaseleccionada]+500;
                        if (prog<0) prog = 0;
                        if (prog>1000) prog = 1000;
                        analisisbalance.setProgress(prog);
                        actualizaVistaAnalisis();
                    }
                });
            }
        }
    }

    private void actualizaVistaAnalisis() {
        int var;

        // Se hace el scroll de forma que se situe sobre la mesa de torneo seleccionada
        if ((var = mesatorneosel * anchopaneltorneo) != scrolltorneo.getScrollX()) {
            scrolltorneo.setScrollX(var);
        }

        analisisnodos.setText(Long.toString(nodosanalisis));
        analisisprofundidad.setText(Integer.toString(profundidadanalisis));

        analisisscore1.setText(score[0]);
        analisisscore2.setText(score[1]);
        analisisscore3.setText(score[2]);

        analisislinea1.setText(lineaanalisis[0]);
        analisislinea2.setText(lineaanalisis[1]);
        analisislinea3.setText(lineaanalisis[2]);

        marcaJugadasMesa();
    }

    private void marcaJugadasMesa() {
        // Solo se refresca la mesa si han cambiado las jugadas marcadas
        if (anadesde[0] != anadesdeant[0] ||
                anadesde[1] != anadesdeant[1] ||
                anahasta[0] != anahastaant[0] ||
                anahasta[1] != anahastaant[1]) {
            if (tipovista == 1) {
                mesa.refrescamesa();
            }
            else {
                mesatorneo[mesatorneosel].refrescamesa();
            }
            anadesdeant[0] = anadesde[0];
            anadesdeant[1] = anadesde[1];
            anahastaant[0] = anahasta[0];
            anahastaant[1] = anahasta[1];
        }
    }

    // Procesar entrada del motor de análisis
    private final synchronized void processEngineOutput(Motor uci, String line) {
        if (!analizando) {
            uciok = true;
            motorlisto = true;
            return;
        }
        // Comprobar si se ha cancelado la tarea
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // Comprobar si se ha cerrado el stream del motor de análisis
        if (line == null) {
            uci.shutDown();
            return;
        }
        // Comprobar si se ha leído una línea vacía
        if (line.length() == 0) {
            return;
        }
        // Tomar las primeras palabras de la línea recibida
        if ("uciok".equals(line)) {
            // El motor ha respondido al comando "uci"
            uciok = true;
        }
        else if ("readyok".equals(line)) {
            // El motor está listo
            motorlisto = true;
        }
        else if (line.startsWith("info ")) {
            // El motor está enviando datos de análisis
            actualizaAnalisis(line.substring(5).trim());
        }
        else {
            String[] tokens = SeparaPorBlancos(line);
            if (tokens.length > 1) {
                if (tokens[0].equals("option")) {
                    if (tokens[1].equals("name")) {
                        // Registrar la opción que admite el motor
                        uci.registerOption(tokens[2]);
                    }
                }
                else if (tokens[0].equals("id") && tokens[1].equals("name")) {
                    // Nombre del modulo
                    nombremodulo = line.substring(8);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), ChessPos3D.this.nombremodulo, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    private void actualizaAnalisis(String lin) {

        int p1, p2;
        int indice = 0;
        int valscore;
        String puntos;

        try {
            // Indice linea seleccionada (si hay varias)
            puntos = Valor(lin, " multipv ");
            if (puntos != null) {
                indice = Integer.parseInt(puntos) - 1;
                // Solo la primera linea actualiza la profundidad
                if (indice == 0) {
                    p1 = lin.indexOf("depth ");
                    if (p1 != -1) {
                        p1 += 6;
                        p2 = lin.indexOf(" ", p1);
                        if (p2 == -1)
                            p2 = lin.length();
                        profundidadanalisis = Integer.parseInt(lin.substring(p1, p2).trim());
                        analisismodificado = true;
                    }
                }
            }

            // Num. de nodos
            p1 = lin.indexOf(" nodes ");
            if (p1 != -1) {
                p1 += 7;
                p2 = lin.indexOf(" ", p1);
                if (p2 == -1)
                    p2 = lin.length();
                nodosanalisis = Long.parseLong(lin.substring(p1, p2).trim());
                analisismodificado = true;
            }

            // Valor de la evaluacion de la posicion
            p1 = lin.indexOf(" score ");
            if (p1 != -1) {
                p1 += 7;
                p2 = lin.indexOf(" ", p1);
                if (p2 == -1)
                    p2 = lin.length();
                puntos = lin.substring(p1, p2).trim();
                if (puntos.startsWith("cp")) {
                    p1 += 3;
                    p2 = lin.indexOf(" ", p1);
                    if (p2 == -1)
                        p2 = lin.length();
                    puntos = lin.substring(p1, p2);
                    if (turnomotor == 0)
                        valscore = Integer.parseInt(puntos);
                    else
                        valscore = -Integer.parseInt(puntos);
                    puntos = String.format("%.1f", valscore / 100.0f);
                    if (valscore != vscore[indice]) {
                        vscore[indice] = valscore;
                        score[indice] = puntos;
                        analisismodificado = true;
                    }
                } else if (puntos.startsWith("mate")) {
                    p1 += 5;
                    p2 = lin.indexOf(" ", p1);
                    if (p2 == -1)
                        p2 = lin.length();
                    puntos = lin.substring(p1, p2);
                    if (puntos.charAt(0) == '-') {
                        valscore = -9999;
                        puntos = puntos.substring(1);
                    } else {
                        valscore = 9999;
                    }
                    if (puntos.equals("0"))
                        puntos = "";
                    if (turnomotor == 1)
                        valscore = -valscore;
                    vscore[indice] = valscore;
                    score[indice] = "#" + puntos;
                    analisismodificado = true;
                }
            }

            // Linea de jugadas
            p1 = lin.indexOf(" pv ");
            if (p1 != -1) {
                puntos = lin.substring(p1 + 4).trim();
                lineaanalisis[indice] = puntos;
                if (indice == lineaseleccionada && puntos.length() > 0)
                    calculaFlechasLinea(puntos);
                analisismodificado = true;
            }

        } catch (Exception e) {
        }
    }

    private void calculaFlechasLinea(String jugadas) {
        String cadena;
        int p1, p2;

        anadesde[0] = -1;
        anahasta[0] = -1;
        anadesde[1] = -1;
        anahasta[1] = -1;

        p2 = jugadas.indexOf(" ");
        if (p2 == -1)
            p2 = jugadas.length();
        cadena = jugadas.substring(0, p2);
        if (cadena.length() == 4) {
            anadesde[0] = cadena.charAt(0) - 97 + (cadena.charAt(1) - 49) * 8;
            anahasta[0] = cadena.charAt(2) - 97 + (cadena.charAt(3) - 49) * 8;
        }

        if (p2 < jugadas.length() - 4) {
            p1 = p2 + 1;
            p2 = jugadas.indexOf(" ", p1);
            if (p2 == -1)
                p2 = jugadas.length();
            cadena = jugadas.substring(p1, p2);
            if (cadena.length() == 4) {
                anadesde[1] = cadena.charAt(0) - 97 + (cadena.charAt(1) - 49) * 8;
                anahasta[1] = cadena.charAt(2) - 97 + (cadena.charAt(3) - 49) * 8;
            }
        }
    }

    private String Valor(String lin, String clave) {
        String valor = null;
        int p1, p2;

        p1 = lin.indexOf(clave);
        if (p1 != -1) {
            p1 += clave.length();
            if (p1 < lin.length()) {
                p2 = lin.indexOf(" ", p1);
                if (p2 == -1)
                    p2 = lin.length();
                valor = lin.substring(p1, p2).trim();
            }
        }

        return valor;
    }

    // Separa en palabras todas las separadas por blancos
    // No separa al indicar campo vacio
    private final String[] SeparaPorBlancos(String cmdLine) {
        return cmdLine.trim().split("\\s+");
    }

    // Codifica el FEN para una de las anotacion del PGN (posicion de referencia)
    private String CodificaFEN(int reg) {
        String fen;

        if (reg == 0) {
            if (pgn.posicionFEN.length() > 0) {
                turnomotor = pgn.turnoinicial;
                jugadamotor = pgn.jugadainicial;
                if (turnomotor == 0)
                    jugadamotor++;
                fen = pgn.posicionFEN;
            } else {
                turnomotor = 0;
                jugadamotor = 1;
                fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
            }
        } else {
            if (pgn.bando[reg] == 0) {
                turnomotor = 1;
                jugadamotor = pgn.numjug[reg];
            } else {
                turnomotor = 0;
                jugadamotor = pgn.numjug[reg] + 1;
            }

            fen = CodificaFEN(mesa.tablero, turnomotor, pgn.movenroque[reg], jugadamotor, pgn.movpieza[reg],
                    pgn.movdesde[reg], pgn.movhasta[reg]);
        }

        return fen;
    }

    // Codifica el FEN a partir de la tabla y los datos de la partida
    private String CodificaFEN(int[][] t, int bandofen, int enroquefen, int njfen, int piezafen, int desdefen,
                               int hastafen) {
        StringBuilder txt = new StringBuilder();
        int i, j;
        int col, ncol;

        ncol = 0;
        for (j = 7; j >= 0; j--) {
            for (i = 0; i < 8; i++) {
                col = t[i][j];
                if (col == 0) {
                    ncol++;
                } else {
                    if (ncol > 0) {
                        txt.append(Integer.toString(ncol));
                        ncol = 0;
                    }

                    if (col == 1) // peon
                        txt.append("P");
                    else if (col == 2) // caballo
                        txt.append("N");
                    else if (col == 3) // alfil
                        txt.append("B");
                    else if (col == 4) // torre
                        txt.append("R");
                    else if (col == 5) // torre
                        txt.append("R");
                    else if (col == 6) // dama
                        txt.append("Q");
                    else if (col == 7) // rey
                        txt.append("K");
                    else if (col == 8) // rey
                        txt.append("K");
                    else if (col == -1) // peon negro
                        txt.append("p");
                    else if (col == -2) // caballo negro
                        txt.append("n");
                    else if (col == -3) // alfil negro
                        txt.append("b");
                    else if (col == -4) // torre negra
                        txt.append("r");
                    else if (col == -5) // torre negra
                        txt.append("r");
                    else if (col == -6) // dama negra
                        txt.append("q");
                    else if (col == -7) // rey negro
                        txt.append("k");
                    else if (col == -8) // rey negro
                        txt.append("k");
                }
            }
            if (ncol > 0) {
                txt.append(Integer.toString(ncol));
                ncol = 0;
            }
            if (j > 0)
                txt.append("/");
        }

        txt.append((bandofen == 0 ? " w " : " b "));

        if (enroquefen == 0) {
            txt.append("-");
        } else {
            if ((enroquefen & 1) != 0)
                txt.append("K");
            if ((enroquefen & 2) != 0)
                txt.append("Q");
            if ((enroquefen & 4) != 0)
                txt.append("k");
            if ((enroquefen & 8) != 0)
                txt.append("q");
        }

        if (Math.abs(piezafen) == 1 && Math.abs(desdefen - hastafen) == 16) {
            txt.append(" ");
            txt.append((char) (hastafen % 8 + 97));
            txt.append((piezafen == 1) ? "3" : "6");
        } else {
            txt.append(" -");
        }
        txt.append(" 0");

        txt.append(" ");
        // The engine's lines are numbered from the move number written here.
        jugadamotor = (njfen > 0) ? njfen : 1;
        txt.append(Integer.toString(jugadamotor));

        return txt.toString();
    }

    private String codificaAnalisisPGN(int ca) {
        String enPGN;
        String linea;
        String[] palabras;
        int[][] tab;
        int i, j;
        String jugada;

        linea = lineaanalisis[ca].trim();
        if (linea.length() == 0) {
            enPGN = "";
        } else {
            palabras = SeparaPorBlancos(linea);
            if (palabras.length == 0) {
                enPGN = linea;
            } else {
                // Crea en enPGN la linea como movimientos en notacion algebraica
                StringBuilder valor = new StringBuilder();
                tab = new int[8][8];
                if (tipovista == 1) {
                    for (i = 0; i < 8; i++)
                        for (j = 0; j < 8; j++)
                            tab[j][i] = mesa.tablero[j][i];
                } else {
                    for (i = 0; i < 8; i++)
                        for (j = 0; j < 8; j++)
                            tab[j][i] = mesatorneo[mesatorneosel].tablero[j][i];
                }

                int turno = turnomotor;
                int ji = jugadamotor - 1;

                int desde, hasta;
                int corona;
                int coldest, fildest, colorig, filor, pieza, captura;
                String corcar, amb, casilladest, lepiezaj, cambio, jugadapgn;

                maxcursoranalisis[ca] = palabras.length;
                for (i = 0; i < palabras.length; i++) {

                    jugada = palabras[i];

                    desde = jugada.charAt(0) - 97 + (jugada.charAt(1) - 49) * 8;
                    hasta = jugada.charAt(2) - 97 + (jugada.charAt(3) - 49) * 8;

                    filor = desde / 8;
                    colorig = desde % 8;
                    fildest = hasta / 8;
                    coldest = hasta % 8;
                    pieza = tab[colorig][filor];
                    captura = tab[coldest][fildest];

                    lepiezaj = inicialsj[0][Math.abs(pieza)];

                    if (jugada.length() == 5) {
                        switch (jugada.charAt(4)) {
                            case 'b' -> corona = (turno == 0 ? 3 : -3);
                            case 'n' -> corona = (turno == 0 ? 2 : -2);
                            case 'q' -> corona = (turno == 0 ? 6 : -6);
                            case 'r' -> corona = (turno == 0 ? 5 : -5);
                            default -> {
                                return linea + " error:" + jugada;
                            }
                        }
                        corcar = "=" + inicialsj[0][Math.abs(corona)];
                    } else {
                        corcar = "";
                        corona = pieza;
                    }

                    if ("e1g1".equals(jugada)) {
                        jugadapgn = "O-O";
                        tab[7][0] = 0;
                        tab[4][0] = 0;
                        tab[5][0] = 5;
                        tab[6][0] = pieza;
                    } else if ("e1c1".equals(jugada)) {
                        jugadapgn = "O-O-O";
                        tab[0][0] = 0;
                        tab[4][0] = 0;
                        tab[3][0] = 5;
                        tab[2][0] = pieza;
                    } else if ("e8g8".equals(jugada)) {
                        jugadapgn = "O-O";
                        tab[7][7] = 0;
                        tab[4][7] = 0;
                        tab[5][7] = -5;
                        tab[6][7] = pieza;
                    } else if ("e8c8".equals(jugada)) {
                        jugadapgn = "O-O-O";
                        tab[0][7] = 0;
                        tab[4][7] = 0;
                        tab[3][7] = -5;
                        tab[2][7] = pieza;
                    } else {
                        casilladest = new String(new char[] { (char) (coldest + 97), (char) (fildest + 49) });
                        if (captura == 0) {
                            if ((pieza != 1 && pieza != -1) || colorig == coldest) {
                                cambio = "";
                            } else {
                                // Captura al paso
                                cambio = "x";
                                lepiezaj = new String(new char[] { (char) (colorig + 97) });
                            }
                        } else {
                            cambio = "x";
                            if (lepiezaj.length() == 0)
                                lepiezaj = new String(new char[] { (char) (colorig + 97) });
                        }

                        if (Math.abs(pieza) > 1 && Math.abs(pieza) < 7) {
                            amb = Ambigua(tab, pieza, colorig, filor, coldest, fildest);
                            lepiezaj += amb;
                        }

                        jugadapgn = lepiezaj + cambio + casilladest + corcar;

                        if (pieza == 1 || pieza == -1) {
                            // Comprueba si es al paso
                            if (coldest != colorig && tab[coldest][fildest] == 0) {
                                // retira el peon capturado
                                if (pieza == 1) {
                                    tab[coldest][fildest - 1] = 0;
                                } else {
                                    tab[coldest][fildest + 1] = 0;
                                }
                            }
                        }

                        tab[colorig][filor] = 0;
                        tab[coldest][fildest] = (corona == 0 ? pieza : corona);
                    }

                    if (turno == 0) {
                        ji++;
                        valor.append(String.format("%d. %s ", ji, jugadapgn));
                    } else {
                        if (i == 0) {
                            ji++;
                            valor.append(String.format("%d... %s ", ji, jugadapgn));
                        } else {
                            valor.append(String.format(" %s ", jugadapgn));
                        }
                    }
                    if (turno == 0) {
                        jugadaanalisis[ca][i] = String.format("%d. %s ", ji, jugadapgn);
                    } else {
                        jugadaanalisis[ca][i] = String.format("%d... %s ", ji, jugadapgn);
                    }
                    piezaanalisis[ca][i] = pieza;
                    desdeanalisis[ca][i] = desde;
                    hastaanalisis[ca][i] = hasta;
                    coronaanalisis[ca][i] = corona;

                    if (turno == 0)
                        turno = 1;
                    else
                        turno = 0;
                }
                enPGN = valor.toString();
            }
        }
        return enPGN;
    }

    private void mueveConAnimacionJugadaAnalisis(int ca, int j) {
        cpanalisis = 0;
        if (piezaanalisis[ca][j] == 8 && desdeanalisis[ca][j] == 4 && hastaanalisis[ca][j] == 6) {
            enroqueanalisis = enroqueanalisis & 12;
            mesa.paseaPieza(8, 4, 6, 8, animamov);
            mesa.paseaPieza(5, 7, 5, 5, animamov);
        }
        else if (piezaanalisis[ca][j] == 8 && desdeanalisis[ca][j] == 4 && hastaanalisis[ca][j] == 2) {
            enroqueanalisis = enroqueanalisis & 12;
            mesa.paseaPieza(8, 4, 2, 8, animamov);
            mesa.paseaPieza(5, 0, 3, 5, animamov);
        }
        else if (piezaanalisis[ca][j] == -8 && desdeanalisis[ca][j] == 60 && hastaanalisis[ca][j] == 62) {
            enroqueanalisis = enroqueanalisis & 3;
            mesa.paseaPieza(-8, 60, 62, -8, animamov);
            mesa.paseaPieza(-5, 63, 61, -5, animamov);
        }
        else if (piezaanalisis[ca][j] == -8 && desdeanalisis[ca][j] == 60 && hastaanalisis[ca][j] == 58) {
            enroqueanalisis = enroqueanalisis & 3;
            mesa.paseaPieza(-8, 60, 58, -8, animamov);
            mesa.paseaPieza(-5, 56, 59, -5, animamov);
        }
        else {
            mesa.paseaPieza(piezaanalisis[ca][j], desdeanalisis[ca][j], hastaanalisis[ca][j],
                    (coronaanalisis[ca][j] == 0) ? piezaanalisis[ca][j] : coronaanalisis[ca][j], animamov);

            if (piezaanalisis[ca][j] == 1 || piezaanalisis[ca][j] == -1) {
                int fi = desdeanalisis[ca][j]/8,
                        ci = desdeanalisis[ca][j]%8,
                        ff = hastaanalisis[ca][j]/8,
                        cf = hastaanalisis[ca][j]%8;
                // Comprueba si es al paso
                if (cf != ci && mesa.tablero[cf][ff] == 0) {
                    // retira el peon capturado
                    if (piezaanalisis[ca][j] == 1) {
                        mesa.tablero[cf][ff-1] = 0;
                    } else {
                        mesa.tablero[cf][ff+1] = 0;
                    }
                } else {
                    if (ff == fi+2) {
                        cpanalisis = desdeanalisis[ca][j]+8;
                    } else {
                        if (ff == fi-2) {
                            cpanalisis = desdeanalisis[ca][j]-8;
                        }
                    }
                }
            }
            derechosEnroque(ca, j);
        }
        turnoanalisis = (turnoanalisis == 0 ? 1 : 0);
    }

    private void mueveConAnimacionJugadaTorneo(int ca, int j) {
        cpanalisis = 0;
        if (piezaanalisis[ca][j] == 8 && desdeanalisis[ca][j] == 4 && hastaanalisis[ca][j] == 6) {
            enroqueanalisis = enroqueanalisis & 12;
            mesatorneo[mesatorneosel].paseaPieza(8, 4, 6, 8, animamovtor);
            mesatorneo[mesatorneosel].paseaPieza(5, 7, 5, 5, animamovtor);
        }
        else if (piezaanalisis[ca][j] == 8 && desdeanalisis[ca][j] == 4 && hastaanalisis[ca][j] == 2) {
            enroqueanalisis = enroqueanalisis & 12;
            mesatorneo[mesatorneosel].paseaPieza(8, 4, 2, 8, animamovtor);
            mesatorneo[mesatorneosel].paseaPieza(5, 0, 3, 5, animamovtor);
        }
        else if (piezaanalisis[ca][j] == -8 && desdeanalisis[ca][j] == 60 && hastaanalisis[ca][j] == 62) {
            enroqueanalisis = enroqueanalisis & 3;
            mesatorneo[mesatorneosel].paseaPieza(-8, 60, 62, -8, animamovtor);
            mesatorneo[mesatorneosel].paseaPieza(-5, 63, 61, -5, animamovtor);
        }
        else if (piezaanalisis[ca][j] == -8 && desdeanalisis[ca][j] == 60 && hastaanalisis[ca][j] == 58) {
            enroqueanalisis = enroqueanalisis & 3;
            mesatorneo[mesatorneosel].paseaPieza(-8, 60, 58, -8, animamovtor);
            mesatorneo[mesatorneosel].paseaPieza(-5, 56, 59, -5, animamovtor);
        }
        else {
            if (piezaanalisis[ca][j] == 1 || piezaanalisis[ca][j] == -1) {
                int fi = desdeanalisis[ca][j]/8, ci = desdeanalisis[ca][j]%8;
                int ff = hastaanalisis[ca][j]/8, cf = hastaanalisis[ca][j]%8;

                // Comprueba si es al paso (antes de mover: sin animación la llegada ya no está vacía)
                if (cf != ci && mesatorneo[mesatorneosel].tablero[cf][ff] == 0) {
                    // retira el peon capturado
                    if (piezaanalisis[ca][j] == 1) {
                        mesatorneo[mesatorneosel].tablero[cf][ff-1] = 0;
                    } else {
                        mesatorneo[mesatorneosel].tablero[cf][ff+1] = 0;
                    }
                } else {
                    if (ff == fi+2) {
                        cpanalisis = desdeanalisis[ca][j]+8;
                    } else {
                        if (ff == fi-2) {
                            cpanalisis = desdeanalisis[ca][j]-8;
                        }
                    }
                }
            }
            mesatorneo[mesatorneosel].paseaPieza(piezaanalisis[ca][j], desdeanalisis[ca][j], hastaanalisis[ca][j],
                (coronaanalisis[ca][j] == 0) ? piezaanalisis[ca][j] : coronaanalisis[ca][j], animamovtor);
            derechosEnroque(ca, j);
        }
        turnoanalisis = (turnoanalisis == 0 ? 1 : 0);
    }
	
	///////////////////////////////////////////////////////////////////////////
	private void mueveSinAnimacionJugadaAnalisis(int indice,int idanalisis) {
		int filao,columnao,
		filad,columnad;

		cpanalisis=0;
		if (piezaanalisis[indice][idanalisis]==8 && desdeanalisis[indice][idanalisis]==4 && hastaanalisis[indice][idanalisis]==6) {
			enroqueanalisis&=12; 											// borra derechos de enroque
			mesa.tablero[7][0]=0;
			mesa.tablero[4][0]=0;
			mesa.tablero[5][0]=5;
			mesa.tablero[6][0]=8;
		} else if (piezaanalisis[indice][idanalisis]==8 && desdeanalisis[indice][idanalisis]==4 && hastaanalisis[indice][idanalisis]==2) {
			enroqueanalisis&=12; 											// borra derechos de enroque
			mesa.tablero[0][0]=0;
			mesa.tablero[4][0]=0;
			mesa.tablero[3][0]=5;
			mesa.tablero[2][0]=8;
		} else if (piezaanalisis[indice][idanalisis]==-8 && desdeanalisis[indice][idanalisis]==60 && hastaanalisis[indice][idanalisis]==62) {
			enroqueanalisis&=3; 											// borra derechos de enroque
			mesa.tablero[7][7]=0;
			mesa.tablero[4][7]=0;
			mesa.tablero[5][7]=-5;
			mesa.tablero[6][7]=-8;
		} else if (piezaanalisis[indice][idanalisis]==-8 && desdeanalisis[indice][idanalisis]==60 && hastaanalisis[indice][idanalisis]==58) {
			enroqueanalisis&=3; 											// borra derechos de enroque
			mesa.tablero[0][7]=0;
			mesa.tablero[4][7]=0;
			mesa.tablero[3][7]=-5;
			mesa.tablero[2][7]=-8;
		} else {
			filao=desdeanalisis[indice][idanalisis]/8;
			columnao=desdeanalisis[indice][idanalisis] % 8;
			filad=hastaanalisis[indice][idanalisis]/8;
			columnad=hastaanalisis[indice][idanalisis] % 8;

			if (piezaanalisis[indice][idanalisis]==1 || piezaanalisis[indice][idanalisis]==-1) {	// Caso especial de peones.
				if (columnad!=columnao && mesa.tablero[columnad][filad]==0) {
					if (piezaanalisis[indice][idanalisis]==1)
						mesa.tablero[columnad][filad-1]=0;
					else
						mesa.tablero[columnad][filad+1]=0;
				} else {
					if (filad==filao+2) cpanalisis=desdeanalisis[indice][idanalisis]+8;
					else if (filad==filao-2) cpanalisis=desdeanalisis[indice][idanalisis]-8;
				}
			}
			mesa.tablero[columnao][filao]=0;
			mesa.tablero[columnad][filad]=coronaanalisis[indice][idanalisis]==0 ? piezaanalisis[indice][idanalisis] : coronaanalisis[indice][idanalisis];
			// mas abajo: pierden derechos de enroque los que se mueven
			derechosEnroque(indice,idanalisis);
		}
		turnoanalisis=turnoanalisis==0 ? 1 : 0;
	}

	private void mueveSinAnimacionJugadaTorneo(int indice,int idanalisis) {
		int filao,columnao,
		filad,columnad;

		cpanalisis=0;
		if (piezaanalisis[indice][idanalisis]==8 && desdeanalisis[indice][idanalisis]==4 && hastaanalisis[indice][idanalisis]==6) {
			enroqueanalisis&=12; 											// borra derechos de enroque
			mesatorneo[mesatorneosel].tablero[7][0]=0;
			mesatorneo[mesatorneosel].tablero[4][0]=0;
			mesatorneo[mesatorneosel].tablero[5][0]=5;
			mesatorneo[mesatorneosel].tablero[6][0]=8;
		} else if (piezaanalisis[indice][idanalisis]==8 && desdeanalisis[indice][idanalisis]==4 && hastaanalisis[indice][idanalisis]==2) {
			enroqueanalisis&=12; 											// borra derechos de enroque
			mesatorneo[mesatorneosel].tablero[0][0]=0;
			mesatorneo[mesatorneosel].tablero[4][0]=0;
			mesatorneo[mesatorneosel].tablero[3][0]=5;
			mesatorneo[mesatorneosel].tablero[2][0]=8;
		} else if (piezaanalisis[indice][idanalisis]==-8 && desdeanalisis[indice][idanalisis]==60 && hastaanalisis[indice][idanalisis]==62) {
			enroqueanalisis&=3; 											// borra derechos de enroque
			mesatorneo[mesatorneosel].tablero[7][7]=0;
			mesatorneo[mesatorneosel].tablero[4][7]=0;
			mesatorneo[mesatorneosel].tablero[5][7]=-5;
			mesatorneo[mesatorneosel].tablero[6][7]=-8;
		} else if (piezaanalisis[indice][idanalisis]==-8 && desdeanalisis[indice][idanalisis]==60 && hastaanalisis[indice][idanalisis]==58) {
			enroqueanalisis&=3; 											// borra derechos de enroque
			mesatorneo[mesatorneosel].tablero[0][7]=0;
			mesatorneo[mesatorneosel].tablero[4][7]=0;
			mesatorneo[mesatorneosel].tablero[3][7]=-5;
			mesatorneo[mesatorneosel].tablero[2][7]=-8;
		} else {
			filao=desdeanalisis[indice][idanalisis]/8;
			columnao=desdeanalisis[indice][idanalisis] % 8;
			filad=hastaanalisis[indice][idanalisis]/8;
			columnad=hastaanalisis[indice][idanalisis] % 8;

			if (piezaanalisis[indice][idanalisis]==1 || piezaanalisis[indice][idanalisis]==-1) {	// Caso especial de peones.
				if (columnad!=columnao && mesatorneo[mesatorneosel].tablero[columnad][filad]==0) {
					if (piezaanalisis[indice][idanalisis]==1)
						mesatorneo[mesatorneosel].tablero[columnad][filad-1]=0;
					else
						mesatorneo[mesatorneosel].tablero[columnad][filad+1]=0;
				} else {
					if (filad==filao+2) cpanalisis=desdeanalisis[indice][idanalisis]+8;
					else if (filad==filao-2) cpanalisis=desdeanalisis[indice][idanalisis]-8;
				}
			}
			mesatorneo[mesatorneosel].tablero[columnao][filao]=0;
			mesatorneo[mesatorneosel].tablero[columnad][filad]=coronaanalisis[indice][idanalisis]==0 ? piezaanalisis[indice][idanalisis] : coronaanalisis[indice][idanalisis];
			// mas abajo: pierden derechos de enroque los que se mueven
			derechosEnroque(indice,idanalisis);
		}
		turnoanalisis=turnoanalisis==0 ? 1 : 0;
	}

	private void derechosEnroque(int indice,int idanalisis) {
		if (piezaanalisis[indice][idanalisis]==8) {
			enroqueanalisis&=12;
		} else if (piezaanalisis[indice][idanalisis]==-8) {
			enroqueanalisis&=3;
		} else if (piezaanalisis[indice][idanalisis]==5) {
			if (desdeanalisis[indice][idanalisis]==7) {
				enroqueanalisis&=14;
			} else if (desdeanalisis[indice][idanalisis]==0) {
				enroqueanalisis&=13;
			}
		} else if (piezaanalisis[indice][idanalisis]==-5) {
			if (desdeanalisis[indice][idanalisis]==63) {
				enroqueanalisis&=11;
			} else if (desdeanalisis[indice][idanalisis]==56) {
				enroqueanalisis&=7;
			}
		}
	}

	private void muestraPanelPosicion() {
		LayoutInflater layoutInflater= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v=layoutInflater.inflate(R.layout.panelposicion, vista, false);
		
		bposinicial = (ImageView) v.findViewById(R.id.bposinicial);
		bvacio = (ImageView) v.findViewById(R.id.bvacio);
		bcolor = (ImageView) v.findViewById(R.id.bcolor);
		brey = (ImageView) v.findViewById(R.id.brey);
		bdama = (ImageView) v.findViewById(R.id.bdama);
		btorre = (ImageView) v.findViewById(R.id.btorre);
		balfil = (ImageView) v.findViewById(R.id.balfil);
		bcaballo = (ImageView) v.findViewById(R.id.bcaballo);
		bpeon = (ImageView) v.findViewById(R.id.bpeon);
		bnada = (ImageView) v.findViewById(R.id.bnada);
		mesita = (Mesita) v.findViewById(R.id.mesaposicion);
		posicionblancas = (RadioButton) v.findViewById(R.id.posicionblancas);
		posicionnegras = (RadioButton) v.findViewById(R.id.posicionnegras);
		ecortoblancas = (CheckBox) v.findViewById(R.id.ecortoblancas);
		elargoblancas = (CheckBox) v.findViewById(R.id.elargoblancas);
		ecortonegras = (CheckBox) v.findViewById(R.id.ecortonegras);
		elargonegras = (CheckBox) v.findViewById(R.id.elargonegras);
		rcasalpaso = (TextView) v.findViewById(R.id.rcasalpaso);
		casalpaso = (EditText) v.findViewById(R.id.casalpaso);
		bokposicion = (Button) v.findViewById(R.id.bokposicion);
		
		posicionblancas.setText(Idioma.msg[Idioma.lengua][64]);
		posicionnegras.setText(Idioma.msg[Idioma.lengua][65]);
		rcasalpaso.setText(Idioma.msg[Idioma.lengua][62]);
		
		float densidad=getResources().getDisplayMetrics().density; // factor de escala
		final int margeninterior=(int)(20*densidad);
		int dpmesa = (int) (ladomesatorneostd * densidad);
		int anchodcha = (int) (160 * densidad);
		int dimboton = (int) (72 * densidad);
		int anchop=dpmesa+anchodcha;
		float fx=1;
		float fy=1;
		if (anchop+margeninterior>anchopantalla)
			fx=(float)(anchopantalla-margeninterior)/(anchop);
		int altop=dimboton + dpmesa + (int)(4*densidad);

		if (altop+margeninterior>altopantalla)
			fy=(float)(altopantalla-margeninterior)/(altop);
		float fxy=Math.min(fx, fy);

		ajustaVistaOrig(bposinicial,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(bvacio,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(bcolor,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(brey,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(bdama,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(btorre,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(balfil,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(bcaballo,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(bpeon,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(bnada,dimboton,dimboton,fxy,fxy);
		ajustaVistaOrig(mesita,dpmesa,dpmesa,fxy,fxy);
		
		Mesita.principal=this;
		Mesita.escalaComponentesMesa(ladomesatorneostd, ladomesatorneostd, fxy*densidad);
		posicionDesdeMesa();
		
		brey.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				selecciona(8);
			}
		});
		bdama.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selecciona(6);
			}
		});
		btorre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selecciona(5);
			}
		});
		balfil.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selecciona(3);
			}
		});
		bcaballo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selecciona(2);							
			}
		});
		bpeon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selecciona(1);
			}
		});
		bnada.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selecciona(0);
			}
		});
		
		ajustaVistaOrig(posicionblancas,anchodcha,32,fx,densidad);
		ajustaVistaOrig(posicionnegras,anchodcha,32,fx,densidad);
		ajustaVistaOrig(ecortoblancas,anchodcha,32,fx,densidad);
		ajustaVistaOrig(elargoblancas,anchodcha,32,fx,densidad);
		ajustaVistaOrig(ecortonegras,anchodcha,32,fx,densidad);
		ajustaVistaOrig(elargonegras,anchodcha,32,fx,densidad);
		ajustaVistaOrig(rcasalpaso,anchodcha,48,fx,densidad);
		ajustaVistaOrig(casalpaso,anchodcha/2,32,fx,densidad);
		ajustaVistaOrig(bokposicion,anchodcha/2,32,fx,densidad);

		anchop = (int) (dpmesa * fxy + anchodcha * fx) + margeninterior;
		altop = (int) (altop * fxy)+ margeninterior;
		
		int vx=(int)((anchopantalla-anchop)/2f);
		int vy=(int)((altopantalla-altop)/2f);
		if (Math.abs(altopantalla-altop)<12) {
			altop=altopantalla;
			vy=0;
		}
		panelposicion=new PopupWindow(this);
		panelposicion.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Handler handler=new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						Mesita.escalaComponentesMesa(ladomesatorneostd, ladomesatorneostd, fmesita);
						for (int i=0;i<NPANELESTORNEO;i++) {
							mesatorneo[i].refrescamesa();
						}
					}
				});
			}
		});
		panelposicion.setContentView(v);
		panelposicion.setWidth(anchop);
		panelposicion.setHeight(altop);
		panelposicion.setFocusable(true);
		panelposicion.showAtLocation(vista, Gravity.NO_GRAVITY, vx,vy);
	}

	private void preparaPosicionAnalisis() {
		if (pgn.ultreglp>=1 && regactual!=-1) {
			turnoinianalisis=1-pgn.bando[regactual];
			enroqueinianalisis=pgn.movenroque[regactual];
			if (regactual==0) {
				cpinianalisis=pgn.ccapi;
			}
			else {
				if (pgn.movpieza[regactual]==1) {
					if (pgn.movdesde[regactual]/8!=1 || pgn.movhasta[regactual]/8!=3) cpinianalisis=0;
					else cpinianalisis=pgn.movdesde[regactual]+8;
				} else if (pgn.movpieza[regactual]==-1) {
					if (pgn.movdesde[regactual]/8!=6 || pgn.movhasta[regactual]/8!=4) cpinianalisis=0;
					else cpinianalisis=pgn.movdesde[regactual]-8;
				} else cpinianalisis=0;
			}
		} else {
			turnoinianalisis=0;
			enroqueinianalisis=15;
			cpinianalisis=0;
		}
		for (int i=0;i<8;i++)
			for (int j=0;j<8;j++)
				tableroinianalisis[j][i]=mesa.tablero[j][i];

		turnoanalisis=turnoinianalisis;
		enroqueanalisis=enroqueinianalisis;
		cpanalisis=cpinianalisis;
	}
	
	/**
	 * An en passant value of 0 or -1 means none (botPosicionOk stores -1). Square 0 can never be
	 * an en passant square, so 0 is free to act as that marker.
	 */
	private void posicionDesdeMesa() {
		// Pasa turno, enroques, casilla al paso y piezas al panel de posición.
		posicionblancas.setChecked(turnoanalisis==0);
		posicionnegras.setChecked(turnoanalisis==1);
		ecortoblancas.setChecked((enroqueanalisis&1)>0);
		elargoblancas.setChecked((enroqueanalisis&2)>0);
		ecortonegras.setChecked((enroqueanalisis&4)>0);
		elargonegras.setChecked((enroqueanalisis&8)>0);
		if (cpanalisis<=0) casalpaso.setText("");
		else {
			char []c= {(char)(cpanalisis%8+'a'),(char)(cpanalisis/8+'1')};
			casalpaso.setText(new String(c));
		}
		
		for (int i=0;i<8;i++)
			for (int j=0;j<8;j++)
				mesita.tablero[j][i]=mesa.tablero[j][i];
	}
	
	public void botPosicionInicial(View v) {
		mesita.posicionInicialClasica();
		mesita.refrescamesa();
		ecortoblancas.setChecked(true);
		elargoblancas.setChecked(true);
		ecortonegras.setChecked(true);
		elargonegras.setChecked(true);
		casalpaso.setText("");
	}

	public void botPosicionVacio(View v) {
		mesita.sinPiezas();
		mesita.refrescamesa();
		ecortoblancas.setChecked(false);
		elargoblancas.setChecked(false);
		ecortonegras.setChecked(false);
		elargonegras.setChecked(false);
		casalpaso.setText("");
	}

	public void botPosicionColor(View v) {
		if (mesita.colorcomponiendo==0) {
			mesita.colorcomponiendo=1;
			brey.setImageResource(R.drawable.reyn);
			bdama.setImageResource(R.drawable.daman);
			btorre.setImageResource(R.drawable.torren);
			balfil.setImageResource(R.drawable.alfiln);
			bcaballo.setImageResource(R.drawable.caballon);
			bpeon.setImageResource(R.drawable.peonn);			
		}
		else {
			mesita.colorcomponiendo=0;
			brey.setImageResource(R.drawable.reyb);
			bdama.setImageResource(R.drawable.damab);
			btorre.setImageResource(R.drawable.torreb);
			balfil.setImageResource(R.drawable.alfilb);
			bcaballo.setImageResource(R.drawable.caballob);
			bpeon.setImageResource(R.drawable.peonb);						
		}
	}

	private void quitaFondos() {
		brey.setBackgroundColor(fondobotpiezas);
		bdama.setBackgroundColor(fondobotpiezas);
		btorre.setBackgroundColor(fondobotpiezas);
		balfil.setBackgroundColor(fondobotpiezas);
		bcaballo.setBackgroundColor(fondobotpiezas);
		bpeon.setBackgroundColor(fondobotpiezas);
		bnada.setBackgroundColor(fondobotpiezas);
	}

	private void selecciona(int nropieza) {
		quitaFondos();
		if (mesita.componiendo==true && mesita.piezaseleccionada==nropieza) {
			mesita.componiendo=false;
			mesita.piezaseleccionada=-1;
		} else {
			switch (nropieza) {
			case 0:
				bnada.setBackgroundColor(0xFF00FF00);
				break;
			case 1:
				bpeon.setBackgroundColor(0xFF00FF00);
				break;
			case 2:
				bcaballo.setBackgroundColor(0xFF00FF00);
				break;
			case 3:
				balfil.setBackgroundColor(0xFF00FF00);
				break;
			case 5:
				btorre.setBackgroundColor(0xFF00FF00);
				break;
			case 6:
				bdama.setBackgroundColor(0xFF00FF00);
				break;
			case 8:
				brey.setBackgroundColor(0xFF00FF00);
				break;
			}
			if (mesita.moviendo==true) {
				mesita.moviendo=false;
				mesita.refrescamesa();
			}
			mesita.componiendo=true;
			mesita.piezaseleccionada=nropieza;
		}
	}

	public void botPosicionOk(View v) {
		if (CoherenciaPosicion(mesita)) {
			panelposicion.dismiss();
			for (int i=0;i<8;i++) {
				for (int j=0;j<8;j++){
					tableroinianalisis[j][i]=mesita.tablero[j][i];
				}
			}
			turnoinianalisis=posicionblancas.isChecked() ? 0 : 1; //en ajedrez->0 blancas 1 negras
			enroqueinianalisis=0;
			if (ecortoblancas.isChecked()) enroqueinianalisis++;
			if (elargoblancas.isChecked()) enroqueinianalisis+=2;
			if (ecortonegras.isChecked()) enroqueinianalisis+=4;
			if (elargonegras.isChecked()) enroqueinianalisis+=8;
			
			if (casalpaso.getText().length()==2) {
				cpinianalisis=casalpaso.getText().charAt(0)-'a'+(casalpaso.getText().charAt(1)-'1')*8;
			} else {
				cpinianalisis=-1;
			}
			
			int pza,desde,hasta;
			if (cpinianalisis==-1) { //En ajedrez va de 0 a 63
				pza=0;desde=0;hasta=0;
			} else if (turnoinianalisis==0) {//En ajedrez->0 blancas 1 negras
				pza=-1;
				desde=cpinianalisis+8;
				hasta=cpinianalisis-8;
			} else {
				pza=1;
				desde=cpinianalisis-8;
				hasta=cpinianalisis+8;
			}
			posicionInicialAnalisis();
			mesa.refrescamesa();
			posicionfenanalisis = CodificaFEN(mesa.tablero,turnoinianalisis, enroqueinianalisis, 1, pza, desde, hasta);

			analisisconmuta.setText(Idioma.msg[Idioma.lengua][46]);
			bpaposicion.setEnabled(false);	
			iniciaVistaAnalisis();
			actualizaVistaAnalisis();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (analiza(posicionfenanalisis)==-1) {
						analisisconmuta.setText(Idioma.msg[Idioma.lengua][45]);
						bpaposicion.setEnabled(true);	
					}
				}
			},100);
		}
	}

	private void posicionInicialAnalisis() {
		turnoanalisis=turnoinianalisis;
		enroqueanalisis=enroqueinianalisis;
		cpanalisis=cpinianalisis;
		if (tipovista==1) {
			for (int i=0;i<8;i++) {
				for (int j=0;j<8;j++){
					mesa.tablero[j][i]=tableroinianalisis[j][i];
				}
			}
		} else { //mesa de torneo seleccionada
			for (int i=0;i<8;i++) {
				for (int j=0;j<8;j++){
					mesatorneo[mesatorneosel].tablero[j][i]=tableroinianalisis[j][i];
				}
			}
		}
	}

	private boolean CoherenciaPosicion(Mesita me) {
		boolean condicioncumplida=false;
		int rb=0,rn=0; //numero de reyes de cada color
		int n=0; //numero de piezas
		//Cuenta piezas y reyes
		for (int i=0;i<8;i++) {
			for (int j=0;j<8;j++){
				if (me.tablero[j][i]!=0) n++;
				if (me.tablero[j][i]==8 || me.tablero[j][i]==7) rb++;
				if (me.tablero[j][i]==-8 || me.tablero[j][i]==-7) rn++;
			}
		}
		//Condiciones
		if (rb==0) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][51]);
		} else if (rb!=1) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][52]);
		} else if (rn==0) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][53]);
		} else if (rn!=1){
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][54]);
		} else if (n<3) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][55],Idioma.msg[Idioma.lengua][56]);
		} else if (ecortoblancas.isChecked() && !(me.tablero[4][0]==8 && me.tablero[7][0]==5)) {
				muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][57]);
		} else if (elargoblancas.isChecked() && !(me.tablero[4][0]==8 && me.tablero[0][0]==5)) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][58]);
		} else if (ecortonegras.isChecked() && !(me.tablero[4][7]==-8 && me.tablero[7][7]==-5)) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][59]);
		} else if (elargonegras.isChecked() && !(me.tablero[4][7]==-8 && me.tablero[0][7]==-5)) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][60]);
		} else  {
			int cp=-1;
			if (casalpaso.getText().length()==2) {
			cp=casalpaso.getText().charAt(0)-'a'+(casalpaso.getText().charAt(1)-'1')*8;
		}
		if (cp!=-1) {
			if (posicionblancas.isChecked()) {
				if (cp/8!=5) {//a6hasta h6
					muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
				} else if (me.tablero[cp%8][4]!=-1) {//not aligned
					muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
				} else {
					if (cp/8==3){//a4hasta h4
						if (((cp%8>0) && (me.tablero[cp%8-1][4]==-1)) || ((cp%8<7) && (me.tablero[cp%8+1][4]==-1))) {
							condicioncumplida=true;
						} else {
							muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
						}
					} else {
						condicioncumplida=true;
					}
				} 
			} else {
				if (cp/8!=2) {//a3hasta h3
					muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
				} else if (me.tablero[cp%8][3]!=1) {//not aligned
					muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
				} else {
					if (cp/8==6){//a7hasta h7
						if (((cp%8>0) && (me.tablero[cp%8-1][5]==1)) || ((cp%8<7) && (me.tablero[cp%8+1][5]==1))) {
							condicioncumplida=true;
						} else {
							muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
						}
					} else {
						condicioncumplida=true;
					}
				} 
			}
		} else {
			condicioncumplida=true;
		}
		}
		return condicioncumplida;
	}

	private boolean CoherenciaPosicionTorneo(Mesita me) {
		boolean condicioncumplida=false;
		int rb=0,rn=0; //numero de reyes de cada color
		int n=0; //numero de piezas
		//Cuenta piezas y reyes
		for (int i=0;i<8;i++) {
			for (int j=0;j<8;j++){
				if (me.tablero[j][i]!=0) n++;
				if (me.tablero[j][i]==8 || me.tablero[j][i]==7) rb++;
				if (me.tablero[j][i]==-8 || me.tablero[j][i]==-7) rn++;
			}
		}
		//Condiciones
		if (rb==0) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][51]);
		} else if (rb!=1) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][52]);
		} else if (rn==0) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][53]);
		} else if (rn!=1){
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][54]);
		} else if (n<3) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][55],Idioma.msg[Idioma.lengua][56]);
		} else if (ecortoblancastorneo[mesatorneosel].isChecked() && !(me.tablero[4][0]==8 && me.tablero[7][0]==5)) {
				muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][57]);
		} else if (elargoblancastorneo[mesatorneosel].isChecked() && !(me.tablero[4][0]==8 && me.tablero[0][0]==5)) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][58]);
		} else if (ecortonegrastorneo[mesatorneosel].isChecked() && !(me.tablero[4][7]==-8 && me.tablero[7][7]==-5)) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][59]);
		} else if (elargonegrastorneo[mesatorneosel].isChecked() && !(me.tablero[4][7]==-8 && me.tablero[0][7]==-5)) {
			muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][60]);
		} else  {
			int cp=-1;
			if (captorneo[mesatorneosel].getText().length()==2) {
			cp=captorneo[mesatorneosel].getText().charAt(0)-'a'+(captorneo[mesatorneosel].getText().charAt(1)-'1')*8;
		}
		if (cp!=-1) {
			if (turnoblancas[mesatorneosel].isChecked()) {
				if (cp/8!=5) {//a6hasta h6
					muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
				} else if (me.tablero[cp%8][4]!=-1) {//not aligned
					muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
				} else {
					if (cp/8==3){//a4hasta h4
						if (((cp%8>0) && (me.tablero[cp%8-1][4]==-1)) || ((cp%8<7) && (me.tablero[cp%8+1][4]==-1))) {
							condicioncumplida=true;
						} else {
							muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
						}
					} else {
						condicioncumplida=true;
					}
				} 
			} else {
				if (cp/8!=2) {//a3hasta h3
					muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
				} else if (me.tablero[cp%8][3]!=1) {//not aligned
					muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
				} else {
					if (cp/8==6){//a7hasta h7
						if (((cp%8>0) && (me.tablero[cp%8-1][5]==1)) || ((cp%8<7) && (me.tablero[cp%8+1][5]==1))) {
							condicioncumplida=true;
						} else {
							muestraMensaje(1,Idioma.msg[Idioma.lengua][50],Idioma.msg[Idioma.lengua][61]);
						}
					} else {
						condicioncumplida=true;
					}
				} 
			}
		} else {
			condicioncumplida=true;
		}
		}
		return condicioncumplida;
	}



	private void habilitaAnalizando(boolean que){ //Freezes or unfreezes the buttons while analyzing
		if (tipovista==1) {
			if (que) {
				bconfiguracion.setVisibility(View.VISIBLE);
				binfo.setVisibility(View.VISIBLE);
				bleeficheros.setVisibility(View.VISIBLE);
				blistapartidas.setVisibility(View.VISIBLE);
				wb.setVisibility(View.VISIBLE);
			} else {
				bconfiguracion.setVisibility(View.INVISIBLE);
				binfo.setVisibility(View.INVISIBLE);
				bleeficheros.setVisibility(View.INVISIBLE);
				blistapartidas.setVisibility(View.INVISIBLE);
				wb.setVisibility(View.INVISIBLE);
			}
			b2d.setEnabled(que);
			banaliza.setEnabled(que);
			btorneo.setEnabled(que);
		} else {
			habilitaTorneo(mesatorneosel,que);
		}
	}


	private void habilitaLateralIzquierdo(Boolean que){
		bsaltorneo.setEnabled(que);
		bposinicialtorneo.setEnabled(que);
		bvaciotorneo.setEnabled(que);
		bcolortorneo.setEnabled(que);
		breyt.setEnabled(que);
		bdamat.setEnabled(que);
		btorret.setEnabled(que);
		balfilt.setEnabled(que);
		bcaballot.setEnabled(que);
		bpeont.setEnabled(que);
		bnadat.setEnabled(que);
	}

	private void habilitaTorneo(int cual,Boolean que){
		mesatorneo[cual].setEnabled(que);
		blancasmesatorneo[cual].setEnabled(que);
		negrasmesatorneo[cual].setEnabled(que);
		turnoblancas[cual].setEnabled(que);
		turnonegras[cual].setEnabled(que);
		ecortoblancastorneo[cual].setEnabled(que);
		elargoblancastorneo[cual].setEnabled(que);
		ecortonegrastorneo[cual].setEnabled(que);
		elargonegrastorneo[cual].setEnabled(que);
		captorneo[cual].setEnabled(que);
		runtorneo[cual].setEnabled(que);
		if (!que) {
			runtorneo[cual].setImageResource(R.drawable.partida_inhabil);
		} else {
			runtorneo[cual].setImageResource(R.drawable.calculadora32);
		}
	}



	private void habilitaBotonesPartida(boolean que){
		//Buttons that change the game's move status
		if (tipovista<2) {
			bprimero.setEnabled(que);
			batras.setEnabled(que);
			badelante.setEnabled(que);
			bultimo.setEnabled(que);
			bgira.setEnabled(que);
			bauto.setEnabled(que);
		}
	}


	private String Ambigua(int [][] tableroact, int piezaorig, int colorigamb, int filorigamb, int coldestamb, int fildestamb) {
		int tipo=piezaorig;
		if (tipo==5) tipo=4;//torre con enroque se trata como torre
		if (tipo==-5) tipo=-4;
		for (int f=0;f<8;f++) {
			for (int c=0;c<8;c++) {
				int tipot=tableroact[c][f];
				if (tipot==5) tipot=4;
				if (tipot==-5) tipot=-4;
				if ((tipo==tipot) && (c!=colorigamb || f!=filorigamb) ) { //si hay una posible pieza origen
					int comprobar=-1;
					switch (Math.abs(tipo)) {
					case 4:
						comprobar=mov_t(f, c, fildestamb, coldestamb);
						break;
					case 2:
						comprobar=mov_c(f, c, fildestamb, coldestamb);
						break;
					case 3:
						comprobar=mov_a(f, c, fildestamb, coldestamb);
						break;
					case 6:
						comprobar=mov_d(f, c, fildestamb, coldestamb);
						break;
					}
					if (comprobar==0) {//Legal move for alternate piece
						if (c==colorigamb) {
							char [] b=new char[1];
							b[0]=(char) (filorigamb+'1');
							return(new String(b));//Numero de la fila
						} else {
							char [] b=new char[1];
							b[0]=(char) (colorigamb+'a');
							return(new String(b));//Letra de la columna
						}
					}
				}
			}
		}
		return ("");
	}
	
	private int mov_c(int filinimov, int colinimov, int filfinmov, int colfinmov){
		int valor=-1;
		if ((filinimov<6 && colinimov<7 && filfinmov==(filinimov+2) && colfinmov==(colinimov+1))
				|| (filinimov<7 && colinimov<6 && filfinmov==(filinimov+1) && colfinmov==(colinimov+2))
				|| (filinimov>0 && colinimov<6 && filfinmov==(filinimov-1) && colfinmov==(colinimov+2))
				|| (filinimov>1 && colinimov<7 && filfinmov==(filinimov-2) && colfinmov==(colinimov+1))
				|| (filinimov>1 && colinimov>0 && filfinmov==(filinimov-2) && colfinmov==(colinimov-1))
				|| (filinimov>0 && colinimov>1 && filfinmov==(filinimov-1) && colfinmov==(colinimov-2))
				|| (filinimov<7 && colinimov>1 && filfinmov==(filinimov+1) && colfinmov==(colinimov-2))
				|| (filinimov<6 && colinimov>0 && filfinmov==(filinimov+2) && colfinmov==(colinimov-1))
				) {
					valor=0;
		}
		return valor;
	}
	

	private int mov_a(int filinimov, int colinimov, int filfinmov, int colfinmov){
		//Diagonal fila+ columna-
		int r=filinimov,c=colinimov;
		while (c>0 && r<7) {
			r++;c--;
			if (filfinmov==r && colfinmov ==c ) {
				return 0;
			}
			if (mesa.tablero[c][r]!=0) break;
		}
		//Diagonal fila+ columna+
		r=filinimov;c=colinimov;
		while (c<7 && r<7) {
			r++;c++;
			if (filfinmov==r && colfinmov ==c ) {
				return 0;
			}
			if (mesa.tablero[c][r]!=0) break;
		}
		//Diagonal fila- columna-
		r=filinimov;c=colinimov;
		while (c>0 && r>0) {
			r--;c--;
			if (filfinmov==r && colfinmov ==c ) {
				return 0;
			}
			if (mesa.tablero[c][r]!=0) break;
		}
		//Diagonal fila- columna+
		r=filinimov;c=colinimov;
		while (c<7 && r>0) {
			r--;c++;
			if (filfinmov==r && colfinmov ==c ) {
				return 0;
			}
			if (mesa.tablero[c][r]!=0) break;
		}
		return -1;
	}

	private int mov_t(int filinimov, int colinimov, int filfinmov, int colfinmov){
		//Fila+
		int r=filinimov,c=colinimov;
		while (r<7) {
			r++;
			if (filfinmov==r && colfinmov ==c ) {
				return 0;
			}
			if (mesa.tablero[c][r]!=0) break;
		}
		//Columna+
		r=filinimov;c=colinimov;
		while (c<7) {
			c++;
			if (filfinmov==r && colfinmov ==c ) {
				return 0;
			}
			if (mesa.tablero[c][r]!=0) break;
		}
		//Fila-
		r=filinimov;c=colinimov;
		while (r>0) {
			r--;
			if (filfinmov==r && colfinmov ==c ) {
				return 0;
			}
			if (mesa.tablero[c][r]!=0) break;
		}
		//Columna-
		r=filinimov;c=colinimov;
		while (c>0) {
			c--;
			if (filfinmov==r && colfinmov ==c ) {
				return 0;
			}
			if (mesa.tablero[c][r]!=0) break;
		}
		return -1;
	}

	private int mov_d(int filinimov, int colinimov, int filfinmov, int colfinmov){
		if (mov_a(filinimov, colinimov, filfinmov, colfinmov)==0) return 0;
		if (mov_t(filinimov, colinimov, filfinmov, colfinmov)==0) return 0;
		return -1;
	}

    private  Mesa mesa=null;
    private boolean         reproauto=false;            // En reproducción automatica
    
    // Hilo de la reproducción automática: avanza jugadas hasta que termina o se detiene.
    private class HiloAuto extends Thread {
        @Override
        public void run() {
            while(reproauto) {
                if(mostrandoanalisis==true) {
                    if(!analizando) { 
                        mueveAutomatico.sendEmptyMessage(0);
                        do {
                            try {sleep(60);} catch (InterruptedException e) { } // espera a que termine el desplazamiento
                        } while(mesa.desplazando==1);
                        try {sleep(800);} catch (InterruptedException e) { }
                    } else {
                        reproauto=false;
                    }
                } else {
                    int reg=pgn.movpos[regactual][pgn.varact[regactual]];
                    if (reg!=-1) {
                        mueveAutomatico.sendEmptyMessage(0);
                        if (animamov) {
                            tiempoMovimiento(pgn.movpieza[reg],pgn.movdesde[reg],pgn.movhasta[reg]);
                            try {sleep(tiempoMovimiento(pgn.movpieza[reg],pgn.movdesde[reg],pgn.movhasta[reg]));} catch (InterruptedException e) { }
                        }
                        try {sleep(frecavanaut);} catch (InterruptedException e) { }
                    } else {
                        reproauto=false;
                    }
                }
            }
            finAutomatico.sendEmptyMessage(0);
        }
    }

    // Adaptador de las filas de la lista de partidas
    private class AdaptadorListaPartidas extends ArrayAdapter<FilaDatosListaPartidas> {
        int resourcefila;

        public AdaptadorListaPartidas(Context context, int resource, List<FilaDatosListaPartidas> objects) {
            super(context,resource,objects);
            resourcefila=resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView colfila=null,colevento=null,colblancas=null,colnegras=null,colfecha=null,colresultado=null;
            if(convertView==null) {
                try {
                    LayoutInflater vi=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView=vi.inflate(resourcefila, null);
                    colfila=(TextView)convertView.findViewById(R.id.colfila);
                    colevento=(TextView)convertView.findViewById(R.id.colevento);
                    colblancas=(TextView)convertView.findViewById(R.id.colblancas);
                    colnegras=(TextView)convertView.findViewById(R.id.colnegras);
                    colfecha=(TextView)convertView.findViewById(R.id.colfecha);
                    colresultado=(TextView)convertView.findViewById(R.id.colresultado);
                    
                    escalaVista(colfila,40,(int) (32.0f*d),flistapartidas,1.0f);
                    escalaVista(colevento,220,(int) (32.0f*d),flistapartidas,1.0f);
                    escalaVista(colblancas,170,(int) (32.0f*d),flistapartidas,1.0f);
                    escalaVista(colnegras,170,(int) (32.0f*d),flistapartidas,1.0f);
                    escalaVista(colfecha,110,(int) (32.0f*d),flistapartidas,1.0f);
                    escalaVista(colresultado,50,(int) (32.0f*d),flistapartidas,1.0f);
                    
                } catch (InflateException e) {
                    e.printStackTrace();
                }
            } else {
                colfila=(TextView)convertView.findViewById(R.id.colfila);
                colevento=(TextView)convertView.findViewById(R.id.colevento);
                colblancas=(TextView)convertView.findViewById(R.id.colblancas);
                colnegras=(TextView)convertView.findViewById(R.id.colnegras);
                colfecha=(TextView)convertView.findViewById(R.id.colfecha);
                colresultado=(TextView)convertView.findViewById(R.id.colresultado);
            }
            FilaDatosListaPartidas filadato=getItem(position);
            colfila.setText(filadato.fila);
            colevento.setText(filadato.evento);
            colblancas.setText(filadato.blancas);
            colnegras.setText(filadato.negras);
            colfecha.setText(filadato.fecha);
            colresultado.setText(filadato.resultado);
            return(convertView);
        } 
    } 

    private class leeObjetos3Dasincrono extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                esperaINterna=new ProgressDialog(ChessPos3D.this);
                esperaINterna.setTitle(Idioma.msg[Idioma.lengua][12]);
                esperaINterna.setMessage(Idioma.msg[Idioma.lengua][13]);
                esperaINterna.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                esperaINterna.setCancelable(false);
                esperaINterna.setIndeterminate(false);
                esperaINterna.setProgress(0);
                esperaINterna.setMax(100);
                esperaINterna.show();
            }catch(Exception e) { }
        }

        @Override
        protected Integer doInBackground(final Void... nada) {
            cargaObjetos3D();
            return(0);
        }
        
        @Override
        protected void onPostExecute(final Integer result) {
            try {
                esperaINterna.dismiss();
            }catch(Exception e) { }
            creaVista();
        }
    }

    /**
     * Holds two integers returned together by preparaAjusteNube; resultado is tested for 0 before
     * an adjustment is added.
     */
    private class Par{
        public int resultado;
        public int incluyetextura;

        Par(int resultado, int incluyetextura) {
            this.resultado=resultado;
            this.incluyetextura=incluyetextura;
        }
    }

    // Cliente web de la página de información: abre los enlaces en el navegador
    private class clientePaginaInfo extends WebViewClient {
        @Override // Proporciona control sobre el contenido
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(vistainfo!=null) vistainfo.dismiss();
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(launchBrowser);
            return(true);
        }

        @Override // Muestra los posibles errores
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            muestraMensaje(0,Idioma.msg[Idioma.lengua][39], 
                    String.format(Locale.US,Idioma.msg[Idioma.lengua][40], errorCode, description, failingUrl));
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    private class miClienteWeb extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            paginaHTMLCargada();
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return(interceptaEnlaces(url));
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            muestraMensaje(0,Idioma.msg[Idioma.lengua][7],
                        String.format(Locale.US,"Error: %d %s %s", errorCode, description, failingUrl));
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    // Hilo que descarga un texto de la nube: el índice (tipo 0) o un ajuste.
    public class solicitaTextoNube extends Thread {
        int tipo;
        String desde, nombre;
        
        public solicitaTextoNube(int tipo,String desde,String nombre) {
            this.tipo=tipo;
            this.desde=desde;
            this.nombre=nombre;
        }
        
        @Override
        public void run() {
            try {
                final byte[] recibido=Global.descargaBytesFTP(desde);
                if(recibido!=null && recibido.length!=0) {
                    // Se prepara el ajuste
                    final Par par;
                    if(tipo==0) {
                        par=new Par(-1,-1);
                    } else {
                        par=preparaAjusteNube(nombre,recibido);
                    }
                    
                    retiraEsperaExterna.sendEmptyMessage(0);
                    // Los comandos siguientes deben ejecutarse en el UIThread
                    ChessPos3D.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(tipo==0) {
                                muestraIndiceNube(recibido);
                            } else {
                                // The adjustment is added only when preparation returned resultado
                                // equal to 0, with incluyetextura passed on.
                                if(par.resultado==0) {
                                    incorporaAjusteNube(nombre,par.incluyetextura);
                                }
                            }
                        }
                    });
                } else {
                    retiraEsperaExterna.sendEmptyMessage(0);
                    muestraMensaje(0,
                        Idioma.msg[Idioma.lengua][tipo==0 ? 25:36],
                            String.format(Locale.US,Idioma.msg[Idioma.lengua][27],nombre));
                }
            }catch(Exception e) { }
        }  
    }

    // Hilo que descarga y almacena un fichero de la nube
    public class solicitaFicheroNube extends Thread {
        String desde,destino;
        File directorio;

        public solicitaFicheroNube(String desde,File directorio, String destino) {
            this.desde=desde;
            this.directorio=directorio;
            this.destino=destino;
        }

        @Override
        public void run() {
            try {
                File ft=new File(directorio,destino);
                if(ft.exists()) ft.delete();    // Borra por si existe
                int res=Global.descargaFicheroFTP(desde,directorio,destino);
                retiraEsperaExterna.sendEmptyMessage(0);
                if(res<1) {
                    muestraMensaje(0,String.format(Locale.US,Idioma.msg[Idioma.lengua][29],destino),
                            Idioma.msg[Idioma.lengua][30]); 
                } else {
                    muestraMensaje(0,String.format(Locale.US,Idioma.msg[Idioma.lengua][29],destino),
                            String.format(Locale.US,Idioma.msg[Idioma.lengua][31],"chesspos3d","downloads")); 
                }
            }catch(Exception e) { }
        }
    }
}
