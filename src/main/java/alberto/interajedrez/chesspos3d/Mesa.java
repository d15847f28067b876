/*
 * Draws a chessboard from an 8x8 grid of integer piece codes, with optional square fills, square
 * outlines, arrows and coordinate labels, and lets the user drag pieces with a finger. Source
 * bitmaps for the board, the pieces and the arrow heads are decoded into static fields.
 * escalaComponentesMesa then derives every pixel size from the view size and a scale factor and
 * builds the scaled copies that repintaMesa draws. paseaMovimiento applies moves and
 * retraeMovimiento undoes them; both decode castling and promotion indices and may animate a
 * floating image held by visor before the piece lands in the grid. Squares are addressed as
 * fil*8+col with tablero[col][fil], and tabinvertido mirrors both axes only when drawing and
 * reading touches.
 */
package alberto.interajedrez.chesspos3d;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/**
 * Most sizes and bitmaps live in static fields, so every Mesa instance shares them and the latest
 * escalaComponentesMesa call sets the layout for all of them.
 */
public class Mesa extends View {

    /**
     * Set by the constructor before the image loaders run, because the static leeImgFlechas reads
     * resources through it.
     */
    static private Context mContext;//Context accesible desde los métodos estáticos
    public static ChessPos3D visor;
    /**
     * Board picture set read by leeImgTablero; values 0 to 2 decode a bitmap, and any other value
     * leaves the unscaled board unset.
     */
    public int juegotabl=0;//Selección del tablero
    /**
     * Piece set read by leeImgPiezas; values 0 and 1 decode bitmaps, and other values keep
     * whatever was decoded before.
     */
    public int juegopzas=0;//Selección de las piezas
    public boolean vercoordenadas = true;
    /**
     * When true, drawing, arrow placement, piece-image positions and touch mapping all use 7 minus
     * each column and row; the grid itself is never reordered.
     */
    public boolean tabinvertido = false;

    /**
     * Current view size after scaling; anchomesaorig and altomesaorig keep the unscaled size so
     * recomponMesa can rebuild from it.
     */
    static private int anchomesa;
    static private int altomesa;
    static private int anchomesaorig;
    static private int altomesaorig;
    /**
     * Factor applied to every base size; values within 0.001 of 1 are handled as exactly 1.
     */
    static public float escala;

    /**
     * Scaled arrow heads indexed by colour number 0 to 15; slot 0 is built from the same source as
     * slot 1.
     */
    static private Bitmap[] puntaflecha = new Bitmap[16];
    static private Bitmap[] puntaflechaorg = new Bitmap[16];
    static private int anchoflecha;
    static private int altoflecha;
    /**
     * Base sizes at scale 1. flecha5 is the half-height of the shaft, and flecha2 is both the
     * half-height of its white middle band and the length of the tail stub.
     */
    static private final int anchoflechaorig=24;
    static private final int altoflechaorig=26;
    static private int flecha5;
    static private final int flecha5orig=5;
    static private int flecha2;
    static private final int flecha2orig=2;
    /**
     * Alpha used for the heads, the shafts and almost every square colour in ponColorFdo; 128 of
     * 255 is about half transparent.
     */
    static private final int opacidadflechas=128;
    static private Paint lapizblanco;
    static private Paint lapizcolor;
    /**
     * Fifteen head drawables; leeImgFlechas stores entry k in slot k+1, so this list fills slots 1
     * to 15.
     */
    static private int[] imgflecha = new int[]{
            R.drawable.puntaflecha1,
            R.drawable.puntaflecha2,
            R.drawable.puntaflecha3,
            R.drawable.puntaflecha4,
            R.drawable.puntaflecha5,
            R.drawable.puntaflecha6,
            R.drawable.puntaflecha7,
            R.drawable.puntaflecha8,
            R.drawable.puntaflecha9,
            R.drawable.puntaflecha10,
            R.drawable.puntaflecha11,
            R.drawable.puntaflecha12,
            R.drawable.puntaflecha13,
            R.drawable.puntaflecha14,
            R.drawable.puntaflecha15
    };

    static private Paint lapizmesa;
    static private Paint lapizfondos;
    static private Paint lapizmarcos;

    /**
     * Derived in escalaComponentesMesa. dim_pieza is the square size minus margen_pz on each side,
     * and dim_tab is eight squares.
     */
    static public int dim_escaque;
    static public int dim_pieza;
    static public int dim_media_pieza;
    static private int medio_escaque;
    static private int dim_tab;

    /**
     * Unscaled decoded images. The matching fields without Ini hold the copies scaled for the
     * current layout, and only those are drawn.
     */
    static private Bitmap tableroImgIni=null;
    static private Bitmap reybImgIni=null;
    static private Bitmap damabImgIni=null;
    static private Bitmap torrebImgIni=null;
    static private Bitmap alfilbImgIni=null;
    static private Bitmap caballobImgIni=null;
    static private Bitmap peonbImgIni=null;
    static private Bitmap reynImgIni=null;
    static private Bitmap damanImgIni=null;
    static private Bitmap torrenImgIni=null;
    static private Bitmap alfilnImgIni=null;
    static private Bitmap caballonImgIni=null;

    static private Bitmap tableroImg = null;
    /**
     * piezaImg falls back to this for unrecognised codes, and repintaMesa skips any piece whose
     * image is null.
     */
    static private Bitmap pzerrImg = null;
    static private Bitmap reybImg = null;
    static private Bitmap damabImg = null;
    static private Bitmap torrebImg = null;
    static private Bitmap alfilbImg = null;
    static private Bitmap caballobImg = null;
    static private Bitmap peonbImg = null;
    static private Bitmap reynImg = null;
    static private Bitmap damanImg = null;
    static private Bitmap torrenImg = null;
    static private Bitmap alfilnImg = null;
    static private Bitmap caballonImg = null;
    static private Bitmap peonnImg = null;
    static private Bitmap peonnImgIni = null;
    /**
     * Together with piezallegades, this is the single pending landing of an animated move. It is
     * written into the grid when the animation ends, or earlier if a new animation starts first.
     */
    private int indllegdes;//índice de la casilla a la que fue el movimiento que se está trazando
    private int piezallegades;//pieza que iba a ocupar la casilla de llegada, para reconstruir el tablero en el canvas

    /**
     * Counts that gate the outline layer (at), the fill layer (fc) and the arrow layer (ld); a
     * zero count skips its layer even if the array holds values.
     */
    public int nat,nfc,nld;
    /**
     * Piece grid indexed [col][fil], with fil 0 at the bottom when not inverted. 0 is empty; 1, 2,
     * 3, 5, 6 and 8 use the b images and their negatives use the n images.
     */
    public int[][] tablero = new int[8][8];
    public int[][] fc = new int[8][8];
    public int[][] at = new int[8][8];
    /**
     * For each source square, ld[col][fil][0][0] holds the arrow count. Entries 1 onward hold the
     * target index fil*8+col in [0] and the colour number in [1], so 49 arrows fit per square.
     */
    public int[][][][] ld = new int[8][8][50][2];
    /**
     * The only snapshot used by salvaTablero and recuperaTablero.
     */
    public int[][] tabcopia = new int[8][8];//copia del tablero

    public int netiquetas=0;
    public int[][] etiqueta = new int[64][3];
    public String[] tetiqueta = new String[64];
    public int niconos=0;
    public int nsombras=0;
    public int[] sombra = new int[64];
    public int nluces=0;
    public int[] ilumina = new int[64];

    public int prodesde=0,prohasta=0;
    /**
     * 1 while a move animation runs and 0 otherwise; trazaMovimiento checks it to finish the
     * previous move before starting a new one.
     */
    public int desplazando=0;

    //arrastrar con el dedo
    public boolean modoarrastrar=false;
    /**
     * True from a successful press that lifts a piece until the piece is dropped or returned; move
     * and release events are ignored while it is false.
     */
    public boolean arrastrando=false;//si se está moviendo una pieza

    /**
     * The lifted piece code and the column and row it came from. -1 and 0 mean nothing is lifted,
     * which finArrastre checks before putting a piece back.
     */
    private int piezaseleccionada=0;
    private int colinimov=-1,filinimov=-1,colfinmov=-1,filfinmov=-1;

    private Paint letramesa;
    /**
     * Holds the rounded font descent, not the full text height; it sets how far the file letters
     * sit above the lower edge of the board bitmap.
     */
    private int altoletra;

    /**
     * Each marco and margen value comes in a pair: the name ending in i is the base size at scale
     * 1, and the other is the scaled size in use. marco is the gap between the view edge and the
     * board bitmap; margen is the border inside the bitmap before the first square.
     */
    public static int marco_izqi;
    private static int marco_izq;
    public static int marco_dchai;
    private static int marco_dcha;
    public static int marco_supi;
    private static int marco_sup;
    public static int marco_infi;
    private static int marco_inf;
    public static int margen_izqi;
    private static int margen_izq;
    public static int margen_dchai;
    private static int margen_dcha;
    public static int margen_supi;
    private static int margen_sup;
    public static int margen_infi;
    private static int margen_inf;
    public static int margen_pzi;
    private static int margen_pz;

    /**
     * Copies the saved settings, sets a 2 px frame on the left and right only, prepares the paints
     * and decodes all source images. The scaled bitmaps are built only by escalaComponentesMesa,
     * which must run before the board and pieces can appear.
     */
    public Mesa(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must come before the loaders below, which read resources through this static field.
        mContext = context;

        juegotabl=ChessPos3D.juegotabl;
        juegopzas=ChessPos3D.juegopzas;
        vercoordenadas = ChessPos3D.vercoordenadas;

        marco_izqi=2;marco_izq=2;marco_dchai=2;marco_dcha=2;
        marco_supi=0;marco_sup=0;marco_infi=0;marco_inf=0;

        lapizmesa = new Paint();
        lapizmesa.setStyle(Style.FILL);
        lapizmesa.setColor(Color.BLACK);

        altoletra=28;
        letramesa = new Paint();
        letramesa.setColor(Color.WHITE);
        letramesa.setAntiAlias(true);
        letramesa.setFakeBoldText(true);
        letramesa.setTextSize(altoletra);
        FontMetrics fm = letramesa.getFontMetrics();
        // altoletra is first the requested text size of 28 and is then replaced by the rounded
        // descent at that size.
        altoletra=(int)(fm.descent + 0.5f);

        lapizfondos = new Paint();
        lapizfondos.setStyle(Style.FILL);

        lapizmarcos = new Paint();
        lapizmarcos.setStyle(Style.STROKE);
        lapizmarcos.setStrokeWidth(4);

        leeImgFlechas();

        leeImgTablero();

        leeImgPiezas();

        setFocusable(true);
    }

    /**
     * Builds puntaflechaorg by copying each head pixel by pixel. Fully transparent pixels are kept
     * as they are; every other pixel keeps its RGB and gets alpha 128. For example,
     * argb(255,200,0,0) becomes argb(128,200,0,0), so the heads match the half-transparent shafts.
     */
    private static void leeImgFlechas() {
        lapizblanco  = new Paint();
        lapizblanco.setStyle(Style.FILL);
        // White at alpha 128 fills the middle band of every shaft, whatever the arrow's colour.
        lapizblanco.setColor(Color.argb(opacidadflechas,255,255,255));
        lapizblanco.setAntiAlias(true);

        lapizcolor = new Paint();
        lapizcolor.setStyle(Style.FILL);
        lapizcolor.setAntiAlias(true);

        Resources res = mContext.getResources();

        //copia cada punta con la opacidad de las flechas en los píxeles no transparentes
        Bitmap imgpunta;
        // Slot i reads drawable i-1, so slots 1 to 15 get heads here and slot 0 is filled after
        // the loop.
        for (int i=1; i<16; i++){
            imgpunta = BitmapFactory.decodeResource(res, imgflecha[i-1]);
            puntaflechaorg[i]=Bitmap.createBitmap(imgpunta.getWidth(),imgpunta.getHeight(),Config.ARGB_8888);
            for (int x = 0; x < puntaflechaorg[i].getWidth(); x++) {
                for (int y = 0; y < puntaflechaorg[i].getHeight(); y++) {
                    int cc = imgpunta.getPixel(x, y);
                    if (Color.alpha(cc)==0){
                        puntaflechaorg[i].setPixel(x, y, cc);
                    }else{
                        puntaflechaorg[i].setPixel(x, y, Color.argb(opacidadflechas,Color.red(cc),Color.green(cc),Color.blue(cc)));
                    }
                }
            }
        }
        // Slot 0 shares the bitmap object of slot 1, so colour number 0 is drawn with the first
        // head.
        puntaflechaorg[0]=puntaflechaorg[1];
        System.gc();
    }

    /**
     * Recycles the previous unscaled board before decoding the new one, then sets the inner border
     * that fits the chosen picture: 48 px for sets 0 and 1, 4 px for set 2. The scaled board keeps
     * the old look until escalaComponentesMesa runs again.
     */
    public void leeImgTablero() {
        Resources res = mContext.getResources();
        if (tableroImgIni!=null) {
            tableroImgIni.recycle();
            tableroImgIni=null;
            System.gc();
        }
        switch (juegotabl) {
            case 0:
                tableroImgIni = BitmapFactory.decodeResource(res, R.drawable.tablero0);
                margenesTablero(48,48,48,48);
                break;
            case 1:
                tableroImgIni = BitmapFactory.decodeResource(res, R.drawable.tablero1);
                margenesTablero(48,48,48,48);
                break;
            case 2:
                tableroImgIni = BitmapFactory.decodeResource(res, R.drawable.tablero2);
                margenesTablero(4,4,4,4);
                break;
        }
    }

    /**
     * Sets both the base value and the current value of each margin; escalaComponentesMesa later
     * rescales the current values from the base.
     */
    private void margenesTablero(int m_iz,int m_d,int m_s,int m_in) {
        margen_izqi=m_iz;margen_izq=m_iz;
        margen_dchai=m_d;margen_dcha=m_d;
        margen_supi=m_s;margen_sup=m_s;
        margen_infi=m_in;margen_inf=m_in;
    }

    /**
     * Decodes the twelve unscaled piece images for the chosen set and sets the piece inset
     * margen_pz: 3 px for set 0, 2 px for set 1. The new look appears only after
     * escalaComponentesMesa rebuilds the scaled copies.
     */
    public void leeImgPiezas() {
        Resources res = mContext.getResources();
        switch (juegopzas) {
            case 0:
                reybImgIni = BitmapFactory.decodeResource(res, R.drawable.reyb);
                damabImgIni = BitmapFactory.decodeResource(res, R.drawable.damab);
                torrebImgIni = BitmapFactory.decodeResource(res, R.drawable.torreb);
                alfilbImgIni = BitmapFactory.decodeResource(res, R.drawable.alfilb);
                caballobImgIni = BitmapFactory.decodeResource(res, R.drawable.caballob);
                peonbImgIni = BitmapFactory.decodeResource(res, R.drawable.peonb);
                reynImgIni = BitmapFactory.decodeResource(res, R.drawable.reyn);
                damanImgIni = BitmapFactory.decodeResource(res, R.drawable.daman);
                torrenImgIni = BitmapFactory.decodeResource(res, R.drawable.torren);
                alfilnImgIni = BitmapFactory.decodeResource(res, R.drawable.alfiln);
                caballonImgIni = BitmapFactory.decodeResource(res, R.drawable.caballon);
                peonnImgIni = BitmapFactory.decodeResource(res, R.drawable.peonn);
                margen_pzi=3;
                margen_pz=3;
                break;
            case 1:
                reybImgIni = BitmapFactory.decodeResource(res, R.drawable.reyb1);
                damabImgIni = BitmapFactory.decodeResource(res, R.drawable.damab1);
                torrebImgIni = BitmapFactory.decodeResource(res, R.drawable.torreb1);
                alfilbImgIni = BitmapFactory.decodeResource(res, R.drawable.alfilb1);
                caballobImgIni = BitmapFactory.decodeResource(res, R.drawable.caballob1);
                peonbImgIni = BitmapFactory.decodeResource(res, R.drawable.peonb1);
                reynImgIni = BitmapFactory.decodeResource(res, R.drawable.reyn1);
                damanImgIni = BitmapFactory.decodeResource(res, R.drawable.daman1);
                torrenImgIni = BitmapFactory.decodeResource(res, R.drawable.torren1);
                alfilnImgIni = BitmapFactory.decodeResource(res, R.drawable.alfiln1);
                caballonImgIni = BitmapFactory.decodeResource(res, R.drawable.caballon1);
                peonnImgIni = BitmapFactory.decodeResource(res, R.drawable.peonn1);
                margen_pzi=2;
                margen_pz=2;
                break;
        }
        System.gc();
    }

    /**
     * Only flips the flag; nothing is redrawn until the caller invalidates the view.
     */
    public void invTablero() {
        tabinvertido=!tabinvertido;
    }

    /**
     * Rebuilds every scaled bitmap from the size and scale saved by the last escalaComponentesMesa
     * call, for example after a different board or piece set was decoded.
     */
    public void recomponMesa() {
        escalaComponentesMesa(anchomesaorig,altomesaorig,escala);
    }

    /**
     * Releases the scaled copies first, then the unscaled sources and the arrow heads. Afterwards
     * escalaComponentesMesa does nothing, because its guard sees null sources.
     */
    public void granRecicla() {
        recicla();//libera los bitmap para que no consuman memoria
        // All sources are released together, so a non-null board source is taken to mean that
        // every other source is present too.
        if (tableroImgIni!=null){
            tableroImgIni.recycle();reybImgIni.recycle();damabImgIni.recycle();torrebImgIni.recycle();alfilbImgIni.recycle();caballobImgIni.recycle();peonbImgIni.recycle();reynImgIni.recycle();damanImgIni.recycle();torrenImgIni.recycle();alfilnImgIni.recycle();caballonImgIni.recycle();peonnImgIni.recycle();
            for (int i = 0; i < 16; i++) puntaflechaorg[i].recycle();
            tableroImgIni=null;
            reybImgIni=null;damabImgIni=null;torrebImgIni=null;alfilbImgIni=null;caballobImgIni=null;peonbImgIni=null;reynImgIni=null;damanImgIni=null;torrenImgIni=null;alfilnImgIni=null;caballonImgIni=null;peonnImgIni=null;
            for (int i = 0; i < 16; i++) puntaflechaorg[i]=null;
        }
    }

    /**
     * Guarded only by the scaled board; the twelve piece copies and sixteen heads are treated as
     * present whenever the board copy is.
     */
    private void recicla() {
        if (tableroImg!=null){
            tableroImg.recycle();reybImg.recycle();damabImg.recycle();torrebImg.recycle();alfilbImg.recycle();caballobImg.recycle();peonbImg.recycle();reynImg.recycle();damanImg.recycle();torrenImg.recycle();alfilnImg.recycle();caballonImg.recycle();peonnImg.recycle();
            for (int i = 0; i < 16; i++) puntaflecha[i].recycle();
            tableroImg=null;
            reybImg=null;damabImg=null;torrebImg=null;alfilbImg=null;caballobImg=null;peonbImg=null;reynImg=null;damanImg=null;torrenImg=null;alfilnImg=null;caballonImg=null;peonnImg=null;
            for (int i = 0; i < 16; i++) puntaflecha[i]=null;
        }
    }

    /**
     * Stores the unscaled view size and scale, derives every pixel size from them, rebuilds the
     * scaled board, pieces and heads, and requests a redraw. The square size is the smaller of
     * free width and free height divided by 8, so the board stays square. Example at scale 1 with
     * a 480x480 view, 48 px margins and 2 px side frames: (480-96-4)/8=47 across and (480-96)/8=48
     * down, giving 47 px squares, a 48+376+48=472 px board bitmap and 47-3-3=41 px pieces for set
     * 0.
     */
    public void escalaComponentesMesa(int anchoid,int altoid,float escalaid){
        // Without the board and king sources nothing is stored or rebuilt, so a call made before
        // decoding or after granRecicla has no effect.
        if (tableroImgIni!=null&&reybImgIni!=null){
            anchomesaorig=anchoid;
            altomesaorig=altoid;
            escala=escalaid;

            // At scale 1 the base margins are used unchanged, and sources already at the target
            // size are passed to createBitmap instead of being resampled.
            if ((escala==1)||(0.999f<escala&&escala<1.001f)){
                altoletra=28;
                letramesa.setTextSize(altoletra);
                FontMetrics fm = letramesa.getFontMetrics();
                altoletra=(int)(fm.descent + 0.5f);

                anchomesa=anchomesaorig;
                altomesa=altomesaorig;
                margen_izq=margen_izqi;margen_dcha=margen_dchai;margen_sup=margen_supi;margen_inf=margen_infi;
                marco_izq=marco_izqi;marco_dcha=marco_dchai;marco_sup=marco_supi;marco_inf=marco_infi;
                margen_pz=margen_pzi;

                int anc_esc=(anchomesa-margen_izq-margen_dcha-marco_izq-marco_dcha)/8;
                int alt_esc=(altomesa-margen_sup-margen_inf-marco_sup-marco_inf)/8;
                dim_escaque=(anc_esc<alt_esc)?anc_esc:alt_esc;
                medio_escaque=dim_escaque/2;
                dim_tab=dim_escaque*8;
                int ancho=(margen_izq+dim_tab+margen_dcha);
                int alto=(margen_sup+dim_tab+margen_inf);

                System.gc();
                if ((ancho==tableroImgIni.getWidth())&&(alto==tableroImgIni.getHeight())){
                    tableroImg = Bitmap.createBitmap(tableroImgIni);//sin escalar
                }else{
                    tableroImg = Bitmap.createScaledBitmap(tableroImgIni,ancho,alto,true);
                }
                System.gc();
                dim_pieza = dim_escaque-margen_pz-margen_pz;
                dim_media_pieza=dim_pieza/2;
                // Only the king source is compared; the other eleven are assumed to have the same
                // size.
                if ((dim_pieza==reybImgIni.getWidth())&&(dim_pieza==reybImgIni.getHeight())){//sin escalar
                    reybImg = Bitmap.createBitmap(reybImgIni);
                    damabImg = Bitmap.createBitmap(damabImgIni);
                    torrebImg = Bitmap.createBitmap(torrebImgIni);
                    alfilbImg = Bitmap.createBitmap(alfilbImgIni);
                    caballobImg = Bitmap.createBitmap(caballobImgIni);
                    peonbImg = Bitmap.createBitmap(peonbImgIni);
                    reynImg = Bitmap.createBitmap(reynImgIni);
                    damanImg = Bitmap.createBitmap(damanImgIni);
                    torrenImg = Bitmap.createBitmap(torrenImgIni);
                    alfilnImg = Bitmap.createBitmap(alfilnImgIni);
                    caballonImg = Bitmap.createBitmap(caballonImgIni);
                    peonnImg = Bitmap.createBitmap(peonnImgIni);
                }else{
                    reybImg = Bitmap.createScaledBitmap(reybImgIni,dim_pieza,dim_pieza,true);
                    damabImg = Bitmap.createScaledBitmap(damabImgIni,dim_pieza,dim_pieza,true);
                    torrebImg = Bitmap.createScaledBitmap(torrebImgIni,dim_pieza,dim_pieza,true);
                    alfilbImg = Bitmap.createScaledBitmap(alfilbImgIni,dim_pieza,dim_pieza,true);
                    caballobImg = Bitmap.createScaledBitmap(caballobImgIni,dim_pieza,dim_pieza,true);
                    peonbImg = Bitmap.createScaledBitmap(peonbImgIni,dim_pieza,dim_pieza,true);
                    reynImg = Bitmap.createScaledBitmap(reynImgIni,dim_pieza,dim_pieza,true);
                    damanImg = Bitmap.createScaledBitmap(damanImgIni,dim_pieza,dim_pieza,true);
                    torrenImg = Bitmap.createScaledBitmap(torrenImgIni,dim_pieza,dim_pieza,true);
                    alfilnImg = Bitmap.createScaledBitmap(alfilnImgIni,dim_pieza,dim_pieza,true);
                    caballonImg = Bitmap.createScaledBitmap(caballonImgIni,dim_pieza,dim_pieza,true);
                    peonnImg = Bitmap.createScaledBitmap(peonnImgIni,dim_pieza,dim_pieza,true);
                }

                anchoflecha=anchoflechaorig;
                altoflecha=altoflechaorig;
                flecha5=flecha5orig;
                flecha2=flecha2orig;
            }else{
                // Text size, view size, frames, margins, piece inset and arrow sizes are each
                // multiplied by escala and truncated. At escala 1.5, a 48 px margin becomes 72 and
                // a 3 px inset becomes 4.
                letramesa.setTextSize((int)(28*escala));
                FontMetrics fm = letramesa.getFontMetrics();
                altoletra=(int)(fm.descent + 0.5f);

                anchomesa=(int)(anchomesaorig*escala);
                altomesa=(int)(altomesaorig*escala);
                margen_izq=(int)(margen_izqi*escala);
                margen_dcha=(int)(margen_dchai*escala);
                margen_sup=(int)(margen_supi*escala);
                margen_inf=(int)(margen_infi*escala);
                marco_izq=(int)(marco_izqi*escala);
                marco_dcha=(int)(marco_dchai*escala);
                marco_sup=(int)(marco_supi*escala);
                marco_inf=(int)(marco_infi*escala);
                margen_pz=(int)(margen_pzi*escala);

                int anc_esc=(anchomesa-margen_izq-margen_dcha-marco_izq-marco_dcha)/8;
                int alt_esc=(altomesa-margen_sup-margen_inf-marco_sup-marco_inf)/8;
                dim_escaque=(anc_esc<alt_esc)?anc_esc:alt_esc;
                medio_escaque=dim_escaque/2;
                dim_tab=dim_escaque*8;
                int ancho=(margen_izq+dim_tab+margen_dcha);
                int alto=(margen_sup+dim_tab+margen_inf);

                tableroImg = Bitmap.createScaledBitmap(tableroImgIni,ancho,alto,true);
                dim_pieza = dim_escaque-margen_pz-margen_pz;
                dim_media_pieza=dim_pieza/2;
                reybImg = Bitmap.createScaledBitmap(reybImgIni,dim_pieza,dim_pieza,true);
                damabImg = Bitmap.createScaledBitmap(damabImgIni,dim_pieza,dim_pieza,true);
                torrebImg = Bitmap.createScaledBitmap(torrebImgIni,dim_pieza,dim_pieza,true);
                alfilbImg = Bitmap.createScaledBitmap(alfilbImgIni,dim_pieza,dim_pieza,true);
                caballobImg = Bitmap.createScaledBitmap(caballobImgIni,dim_pieza,dim_pieza,true);
                peonbImg = Bitmap.createScaledBitmap(peonbImgIni,dim_pieza,dim_pieza,true);
                reynImg = Bitmap.createScaledBitmap(reynImgIni,dim_pieza,dim_pieza,true);
                damanImg = Bitmap.createScaledBitmap(damanImgIni,dim_pieza,dim_pieza,true);
                torrenImg = Bitmap.createScaledBitmap(torrenImgIni,dim_pieza,dim_pieza,true);
                alfilnImg = Bitmap.createScaledBitmap(alfilnImgIni,dim_pieza,dim_pieza,true);
                caballonImg = Bitmap.createScaledBitmap(caballonImgIni,dim_pieza,dim_pieza,true);
                peonnImg = Bitmap.createScaledBitmap(peonnImgIni,dim_pieza,dim_pieza,true);

                anchoflecha=(int)(anchoflechaorig*escala);
                altoflecha=(int)(altoflechaorig*escala);
                flecha5=(int)(flecha5orig*escala);
                flecha2=(int)(flecha2orig*escala);
            }
            // All sixteen heads, slot 0 included, are resampled to the current head size on every
            // call.
            for (int i = 0; i < 16; i++) puntaflecha[i] = Bitmap.createScaledBitmap(puntaflechaorg[i],anchoflecha,altoflecha,true);
            refrescamesa();

            System.gc();
        }
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
    }

    /**
     * Copies every square into tabcopia; a second call overwrites the only snapshot.
     */
    public void salvaTablero() {
        for (int fil=0; fil<8; fil++) {
            for (int col=0; col<8; col++) {
                tabcopia[col][fil]=tablero[col][fil];
            }
        }
    }

    /**
     * Restores the grid from the last salvaTablero snapshot without redrawing.
     */
    public void recuperaTablero() {
        for (int fil=0; fil<8; fil++) {
            for (int col=0; col<8; col++) {
                tablero[col][fil]=tabcopia[col][fil];
            }
        }
    }

    /**
     * Loads the starting position held by visor.pgn and does not redraw.
     */
    public void posicionDePartida() {
        for (int fil=0; fil<8; fil++) {
            for (int col=0; col<8; col++) {
                tablero[col][fil]=visor.pgn.tableroinicial[col][fil];
            }
        }
    }

    /**
     * invalidate only schedules onDraw, so the grid may still change before the frame is painted.
     */
    public void refrescamesa(){
        this.invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        repintaMesa(canvas);
    }

    /**
     * Paints in layers, each over the last: black background, board bitmap, square fills, pieces,
     * coordinate text, square outlines, then user arrows, the last-move arrow and the analysis
     * arrows. Because of this order, arrows always lie on top of pieces.
     */
    private void repintaMesa(Canvas canvas) {
        if (canvas==null) return;
        Rect cambia = new Rect(0,0,anchomesa,altomesa);
        canvas.drawRect(cambia, lapizmesa);
        if (tableroImg!=null) canvas.drawBitmap(tableroImg, marco_izq, marco_sup, null);
        visualizaFondos(canvas);

        int posx;
        // posy starts at the bottom edge of the squares and rises by one square before each row,
        // so loop row 0 is painted lowest. When not inverted that row is fil 0; when inverted it
        // is fil 7.
        int posy=marco_sup+margen_sup+dim_tab;
        for (int i=0;i<8;i++) {
            posx=marco_izq+margen_izq;
            posy-=dim_escaque;
            int fil,col,ipz;
            for(int j=0;j<8;j++) {
                if (!tabinvertido){
                    col=j;
                    fil=i;
                }else{
                    col=7-j;
                    fil=7-i;
                }
                ipz=tablero[col][fil];
                if (ipz!=0) {
                    // An exception while drawing a piece is swallowed, so that square stays empty
                    // and the rest of the frame is still painted.
                    try {
                        if (piezaImg(ipz)!=null) canvas.drawBitmap(piezaImg(ipz), margen_pz+posx, margen_pz+posy, null);//dibuja la pieza dentro del escaque
                    } catch (Exception e) {
                    }
                }
                posx+=dim_escaque;
            }
        }
        String s1;String s2;
        if (vercoordenadas) {
            if (!tabinvertido){
                // Files run left to right and ranks top to bottom, both reversed when inverted, so
                // the labels follow the mirrored squares.
                s1="abcdefgh";s2="87654321";
            }else{
                s1="hgfedcba";s2="12345678";
            }
            // File letters are centred on each column inside the bottom margin, with their
            // baseline altoletra+2 px above the lower edge of the board bitmap.
            posx=marco_izq+margen_izq+medio_escaque;posy=marco_sup+margen_sup+dim_tab+margen_inf-altoletra-2;
            for (int i = 0; i < 8; i++) {
                canvas.drawText(s1.substring(i,i+1), posx-letramesa.measureText(s1.substring(i,i+1))/2, posy, letramesa);
                posx+=dim_escaque;
            }
            // Rank digits sit 8 px right of the left frame, with the baseline
            // (dim_escaque+altoletra)/2 below the top of each row.
            posy=marco_sup+margen_sup+(dim_escaque+altoletra)/2;posx=marco_izq+8;
            for (int i = 0; i < 8; i++) {
                canvas.drawText(s2.substring(i,i+1), posx, posy, letramesa);
                posy+=dim_escaque;
            }
        }
        visualizaMarcos(canvas);
        visualizaFlechas(canvas);
        VisualizaUltimaJugada(canvas);
        VisualizaAnalisis(canvas);
    }

    /**
     * Fills each square with a non-zero fc value in the ponColorFdo colour for that value, using
     * the same screen mapping as the pieces; the whole pass is skipped while nfc is 0.
     */
    private void visualizaFondos(Canvas g) {
        if (nfc>0) {
            for (int fil=0;fil<8;fil++) {
                for (int col=0;col<8;col++) {
                    if (fc[col][fil]!=0) {
                        int posy;
                        int posx;
                        if (!tabinvertido){
                            posy=(marco_sup)+(margen_sup)+(7-fil)*dim_escaque;
                            posx=(marco_izq)+(margen_izq)+dim_escaque*col;
                        }else{
                            posy=(marco_sup)+(margen_sup)+fil*dim_escaque;
                            posx=(marco_izq)+(margen_izq)+dim_escaque*(7-col);
                        }
                        lapizfondos.setColor(ponColorFdo(fc[col][fil]));
                        Rect cambia = new Rect(posx,posy,(posx+dim_escaque),(posy+dim_escaque));
                        g.drawRect(cambia, lapizfondos);
                    }
                }
            }
        }
    }

    /**
     * Uses the same mapping as visualizaFondos but draws a 4 px outline in the at colour, after
     * the pieces so the outline stays visible.
     */
    private void visualizaMarcos(Canvas g) {
        if (nat>0) {
            for (int fil=0;fil<8;fil++) {
                for (int col=0;col<8;col++) {
                    if (at[col][fil]!=0) {
                        int posy;
                        int posx;
                        if (!tabinvertido){
                            posy=(marco_sup)+(margen_sup)+(7-fil)*dim_escaque;
                            posx=(marco_izq)+(margen_izq)+dim_escaque*col;
                        }else{
                            posy=(marco_sup)+(margen_sup)+fil*dim_escaque;
                            posx=(marco_izq)+(margen_izq)+dim_escaque*(7-col);
                        }
                        lapizmarcos.setColor(ponColorFdo(at[col][fil]));
                        g.drawRect(posx,posy,(posx+dim_escaque), (posy+dim_escaque),lapizmarcos);
                    }
                }
            }
        }
    }

    /**
     * Walks every source square, reads its arrow count from slot 0 and draws each listed arrow.
     * Targets are split into row index/8 and column index%8, and when inverted both ends are
     * mirrored here, since pintaFlecha does not mirror. Example: source col 4 fil 1 with target 28
     * gives screen indices 12 and 28; inverted, they become 51 and 35.
     */
    private void visualizaFlechas(Canvas g) {
        if (nld>0) {
            for (int fil_desde=0; fil_desde<8; fil_desde++) {
                for (int col_desde=0; col_desde<8; col_desde++) {
                    if (ld[col_desde][fil_desde][0][0]>0) {
                        for (int in=1; in<=ld[col_desde][fil_desde][0][0]; in++) {
                            int fil_hasta, col_hasta;
                            int fil_desdetrs,col_desdetrs;
                            if (!tabinvertido){
                                fil_hasta=ld[col_desde][fil_desde][in][0]/8;col_hasta=ld[col_desde][fil_desde][in][0]%8;
                                fil_desdetrs=fil_desde;col_desdetrs=col_desde;
                            }else{
                                fil_hasta=7-ld[col_desde][fil_desde][in][0]/8;col_hasta=7-ld[col_desde][fil_desde][in][0]%8;
                                fil_desdetrs=7-fil_desde;col_desdetrs=7-col_desde;
                            }
                            pintaFlecha(g, (fil_desdetrs*8+col_desdetrs), (fil_hasta*8+col_hasta), ld[col_desde][fil_desde][in][1]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the last move in colour 13 when marcarultmov is on; a visor.lddesde of -1 means there
     * is no move to show.
     */
    private void VisualizaUltimaJugada(Canvas g) {
        if (ChessPos3D.marcarultmov) {
            if (visor.lddesde != -1) {
                int fil_desde = visor.lddesde / 8, col_desde = visor.lddesde % 8;
                int fil_hasta = visor.ldhasta / 8, col_hasta = visor.ldhasta % 8;
                if (tabinvertido) {
                    fil_desde = 7 - fil_desde;
                    col_desde = 7 - col_desde;
                    fil_hasta = 7 - fil_hasta;
                    col_hasta = 7 - col_hasta;
                }
                pintaFlecha(g, fil_desde * 8 + col_desde, fil_hasta * 8 + col_hasta, 13);
            }
        }
    }

    /**
     * Up to two analysis arrows. A -1 first source hides both, and a -1 second source skips only
     * the second arrow.
     */
    private void VisualizaAnalisis(Canvas g) {
        if (ChessPos3D.mostrandoanalisis && visor.anadesde[0]!=-1){
            for (int i=0; i<2; i++) {
                if (visor.anadesde[i]!=-1){
                    int fil_desde=visor.anadesde[i]/8,col_desde=visor.anadesde[i]%8;
                    int fil_hasta=visor.anahasta[i]/8,col_hasta=visor.anahasta[i]%8;
                    int indcol=visor.anacolor[i];
                    if (tabinvertido) {
                        fil_desde=7-fil_desde;col_desde=7-col_desde;
                        fil_hasta=7-fil_hasta;col_hasta=7-col_hasta;
                    }
                    pintaFlecha(g, fil_desde*8+col_desde, fil_hasta*8+col_hasta, indcol);
                }
            }
        }
    }

    /**
     * Draws from the centre of square desde to the centre of hasta, in screen order already
     * mirrored by the caller. The canvas is moved to the start centre and rotated by the atan2
     * angle of the offset, so the arrow is laid out along the positive x axis. The shaft is the
     * centre distance minus the head width: with 47 px squares and a 24 px head, one square across
     * gives 23. Under 1 px the shaft is dropped and only the head is drawn. indcol must be 0 to
     * 15.
     */
    private void pintaFlecha(Canvas g, int desde, int hasta, int indcol) {
        // Nothing is drawn while the heads have not yet been scaled.
        if (puntaflecha[indcol]!=null) {
            int cc;
            cc = visor.ponColor(indcol);
            // Keeps only the RGB of visor.ponColor and forces alpha 128 to match the heads.
            lapizcolor.setColor(Color.argb(opacidadflechas,Color.red(cc),Color.green(cc),Color.blue(cc)));
            int fil = desde / 8;
            int col = desde % 8;
            int desdex = marco_izq + margen_izq + dim_escaque * col;
            int desdey = marco_sup + margen_sup + (7-fil) * dim_escaque;
            fil = hasta / 8;
            col = hasta % 8;
            int hastax = marco_izq + margen_izq + dim_escaque * col;
            int hastay = marco_sup + margen_sup + (7-fil) * dim_escaque;
            float x0=medio_escaque+desdex,y0=medio_escaque+desdey;
            float x1=medio_escaque+hastax-x0,y1=medio_escaque+hastay-y0;

            // save and restore confine the translate and rotate to this arrow, so later drawing
            // uses the normal axes.
            g.save();

            g.translate(x0, y0);
            float atan=(float)(Math.atan2(y1,x1)*180/Math.PI);
            g.rotate(atan);

            // A short stub at the tail, as tall as the whole shaft.
            Rect cambia = new Rect(0, -flecha5, flecha2, flecha5);
            g.drawRect(cambia, lapizcolor);

            int x=(int)Math.sqrt(x1*x1+y1*y1)-anchoflecha;
            if (x<1){x=0;}else{
                // Three bands: coloured outer edges from flecha2 to flecha5 on each side, with the
                // white lapizblanco band between them.
                cambia = new Rect(flecha2,-flecha5,x,-flecha2);
                g.drawRect(cambia, lapizcolor);
                cambia = new Rect(flecha2,-flecha2,x,flecha2);
                g.drawRect(cambia, lapizblanco);
                cambia = new Rect(flecha2,flecha2,x,flecha5);
                g.drawRect(cambia, lapizcolor);
            }
            // The head starts where the shaft ends and is centred on the axis.
            g.drawBitmap(puntaflecha[indcol], x, -(altoflecha/2), null);
            g.restore();
        }
    }

    /**
     * Maps a piece code to its scaled image: positive codes to the b images and negative codes to
     * the n images. Any code not listed, such as 4 or 7, falls to pzerrImg.
     */
    public Bitmap piezaImg(int p){
        switch(p) {
            case -5:return torrenImg;
            case -2:return caballonImg;
            case -3:return alfilnImg;
            case -8:return reynImg;
            case -6:return damanImg;
            case -1:return peonnImg;
            case 5:return torrebImg;
            case 2:return caballobImg;
            case 3:return alfilbImg;
            case 8:return reybImg;
            case 6:return damabImg;
            case 1:return peonbImg;
            default:return pzerrImg;
        }
    }

    /**
     * Applies a move encoded as origin indpar and target indlleg; indpar 64 marks castling, with
     * indlleg 0 to 3 choosing the king and rook squares. For a code 1 pawn, a target above 55 also
     * carries the promotion: 56-63 gives 6, 64-71 gives 5, 72-79 gives 3 and 80-87 gives 2, each
     * reduced back to a real square. For -1, 0-7 gives -6, 88-95 gives -5, 96-103 gives -3 and
     * 104-111 gives -2. captura is not read here.
     */
    public void paseaMovimiento(int pieza, int indpar, int indlleg, int captura, boolean mostrarmov) {
        if (indpar==64){
            //enroque
            switch(indlleg){
                // Case 0 moves king 8 from 4 to 6 and rook 5 from 7 to 5; case 1 uses king target
                // 2 and rook 0 to 3. Cases 2 and 3 repeat this on row 7 for -8 and -5, and each
                // piece lands as itself.
                case 0:
                    paseaPieza(8,4,6, 8, mostrarmov);
                    paseaPieza(5,7,5, 5, mostrarmov);
                    break;
                case 1:
                    paseaPieza(8,4,2, 8, mostrarmov);
                    paseaPieza(5,0,3, 5, mostrarmov);
                    break;
                case 2:
                    paseaPieza(-8,60,62, -8, mostrarmov);
                    paseaPieza(-5,63,61, -5, mostrarmov);
                    break;
                case 3:
                    paseaPieza(-8,60,58, -8, mostrarmov);
                    paseaPieza(-5,56,59, -5, mostrarmov);
                    break;
            }
        }else{
            int llega = pieza;
            if (pieza==1){
                if (indlleg > 55) {//coronación
                    // Example: indlleg 84 means promotion to 2 on square 84-24=60, which is column
                    // 4 of row 7.
                    if (indlleg>79) {llega=2;indlleg-=24;} else if ((indlleg > 71)) {llega=3;indlleg-=16;} else if ((indlleg > 63)) {llega=5;indlleg-=8;} else llega=6;
                }else if(indpar/8==4){
                    if (indpar%8!=indlleg%8&&tablero[indlleg%8][(indlleg/8)]==0) {//captura al paso
                        tablero[(indlleg%8)][(indlleg/8)-1]=0;//elimina al peón capturado al paso
                    }
                }
            }else if (pieza==-1){
                if ((indlleg>87 | indlleg<8)) {//coronación
                    if (indlleg<8) llega=-6; else if (indlleg>103) {llega=-2;indlleg-=104;} else if ((indlleg>95)) {llega=-3;indlleg-=96;} else {llega=-5;indlleg-=88;}
                } else if(indpar/8==3){
                    if (indpar%8!=indlleg%8&&tablero[indlleg%8][(indlleg/8)]==0){//captura al paso
                        tablero[(indlleg%8)][(indlleg/8)+1]=0;//elimina al peón capturado al paso
                    }
                }
            }
            // For pieces other than pawns, llega stays equal to pieza, so the piece lands
            // unchanged.
            paseaPieza(pieza,indpar,indlleg, llega, mostrarmov);
        }
    }

    /**
     * Undoes a move given in the same encoding as paseaMovimiento; castling clears both landing
     * squares and moves king and rook back. Otherwise promotion targets are reduced to the real
     * square, and retraePieza restores captura, or an en passant victim when indcap is non-zero,
     * before returning pieza to its origin. A promoted pawn therefore reappears as a pawn.
     */
    public void retraeMovimiento(int pieza, int indpar, int indlleg, int captura, boolean mostrarmov, int indcap) {
        if (indpar==64){
            //enroque
            switch(indlleg){
                case 0:
                    retraePieza(8,4,6, 0, mostrarmov,0);
                    retraePieza(5,7,5, 0, mostrarmov,0);
                    break;
                case 1:
                    retraePieza(8,4,2, 0, mostrarmov,0);
                    retraePieza(5,0,3, 0, mostrarmov,0);
                    break;
                case 2:
                    retraePieza(-8,60,62, 0, mostrarmov,0);
                    retraePieza(-5,63,61, 0, mostrarmov,0);
                    break;
                case 3:
                    retraePieza(-8,60,58, 0, mostrarmov,0);
                    retraePieza(-5,56,59, 0, mostrarmov,0);
                    break;
            }
        }else{
            //índices de coronación a casilla real
            if (pieza==1 && indlleg>55){
                // The three tests run in sequence, and each subtraction drops the value below the
                // next threshold, so only one applies. Example: 74 is not above 79 but is above
                // 71, so it becomes 58.
                if (indlleg>79) {indlleg-=24;}if ((indlleg > 71)) {indlleg-=16;}if ((indlleg > 63)) {indlleg-=8;}
            }else if (pieza==-1 && (indlleg<8 | indlleg>87)){
                // The same for -1 pawns: 97 becomes 1, 90 becomes 2, and targets 0 to 7 are left
                // as they are.
                if (indlleg>103) {indlleg-=104;}if ((indlleg>95)) {indlleg-=96;}if ((indlleg>87)) {indlleg-=88;}
            }
            retraePieza(pieza,indpar,indlleg, captura, mostrarmov, indcap);
        }
    }

    /**
     * The origin is emptied at once; the target gets llega either from trazaMovimiento or
     * immediately, followed by a redraw. A pieza of 0 changes nothing.
     */
    public void paseaPieza(int pieza, int indpar, int indlleg, int llega, boolean mostrarmov) {
        if (pieza==0) return;
        tablero[indpar%8][indpar/8]=0;
        if (mostrarmov) trazaMovimiento(pieza,indpar, indlleg, llega);//la pieza se coloca en la casilla de llegada tras la animación
        else {
            tablero[(indlleg%8)][(indlleg/8)]=llega;
            refrescamesa();
        }
    }

    /**
     * First restores the square that was moved to. With a non-zero indcap it empties that square
     * and puts an opposite-sign pawn on indcap; otherwise it writes captura, which is 0 for a
     * quiet move. Then pieza returns to indpar, animated from indlleg when mostrarmov is set.
     */
    private void retraePieza(int pieza, int indpar, int indlleg, int captura, boolean mostrarmov, int indcap) {
        if (indcap!=0) {
            tablero[(indlleg%8)][(indlleg/8)]=0;
            tablero[(indcap%8)][(indcap/8)]=(pieza==1?-1:1);//retrocede la captura AL PASO
        }else{
            tablero[(indlleg%8)][(indlleg/8)]=captura;
        }
        if (mostrarmov) trazaMovimiento(pieza,indlleg, indpar, pieza);
        else {
            tablero[(indpar%8)][(indpar/8)]=pieza;
            refrescamesa();
        }
    }

    /**
     * Left pixel of the piece image on square ind, mirrored when inverted; arrb gives its top.
     * With 47 px squares, 48 px margins, a 2 px left frame, no top frame and a 3 px inset, ind 12
     * gives 2+48+4*47+3=241 across and 48+6*47+3=333 down when not inverted.
     */
    public int izq(int ind) {
        if (!tabinvertido) return (marco_izq+margen_izq+(ind%8)*dim_escaque+margen_pz);
        return (marco_izq+margen_izq+(7-(ind%8))*dim_escaque+margen_pz);
    }

    public int arrb(int ind) {//arriba
        if (!tabinvertido) return (marco_sup+margen_sup+(7-(ind/8))*dim_escaque+margen_pz);
        return (marco_sup+margen_sup+(ind/8)*dim_escaque+margen_pz);
    }

    /**
     * Colour numbers 1 to 14 use alpha 128 and 15 is opaque. 2 and 3 give the same colour, and any
     * other number, including 0, gives the same colour as 1.
     */
    public int ponColorFdo(int indcol) {
        switch(indcol) {
            case 1: return Color.argb(opacidadflechas,0,0,0);//negro
            case 10: return Color.argb(opacidadflechas,255,192,203);//rosa
            case 11: return Color.argb(opacidadflechas,255,48,48);//rojo ladrillo
            case 12: return Color.argb(opacidadflechas,255,255,255);//blanco
            case 13: return Color.argb(opacidadflechas,255,255,0);//amarillo
            case 14: return Color.argb(opacidadflechas,0,255,0);//verde puro
            case 15: return Color.argb(255,128,0,0);//rojo
            case 2: return Color.argb(opacidadflechas,0,255,255);//celeste puro
            case 3: return Color.argb(opacidadflechas,0,255,255);//celeste puro
            case 4: return Color.argb(opacidadflechas,68,68,68);//gris oscuro
            case 5: return Color.argb(opacidadflechas,136,136,136);//gris clarito
            case 6: return Color.argb(opacidadflechas,0,255,64);//verde claro
            case 7: return Color.argb(opacidadflechas,204,204,204);//gris más claro
            case 8: return Color.argb(opacidadflechas,255,0,255);//magenta
            case 9: return Color.argb(opacidadflechas,255,165,0);//naranja
            default: return Color.argb(opacidadflechas,0,0,0);//negro
        }
    }

    /**
     * Animates visor.imgvolante from the origin square to the target and writes piezallega into
     * the grid only when the animation ends, so the moving piece is not drawn twice. If a previous
     * move is still running, it is stopped and its pending piece placed first, because the pending
     * fields can hold only one move.
     */
    private void trazaMovimiento(int piezasale, int indpar, int indlleg, int piezallega) {

        if (desplazando == 1) {//hay una animación en curso: se termina y se coloca su pieza
            visor.imgvolante.clearAnimation();
            visor.imgvolante.setVisibility(View.INVISIBLE);
            tablero[(indllegdes%8)][(indllegdes/8)]=piezallegades;
            this.refrescamesa();
        }
        // The listener reads these fields when the animation ends, so it places whichever move is
        // pending at that moment.
        indllegdes=indlleg;//reserva el índice de la casilla a la que fue el movimiento que se está trazando
        piezallegades=piezallega;//reserva la pieza que iba a ocupar la casilla de llegada, para reconstruir el tablero en el canvas
        desplazando = 1;

        float x=izq(indpar);
        float y=arrb(indpar);
        float x1=izq(indlleg);
        float y1=arrb(indlleg);
        Animation amovimiento;
        amovimiento = new TranslateAnimation(x,x1,y,y1);
        amovimiento.setZAdjustment(Animation.ZORDER_TOP);
        // The duration grows with the pixel distance times ChessPos3D.tiempopp, divided by 4. A 47
        // px step with tiempopp 20 lasts 47*20/4=235 ms.
        amovimiento.setDuration((long)((Math.sqrt((x1-x)*(x1-x)+(y1-y)*(y1-y))*ChessPos3D.tiempopp)/4));//duración proporcional a la distancia recorrida
        amovimiento.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Redraws when the flight starts, so the origin square cleared by the caller shows
                // empty under the floating image.
                refrescamesa();
                visor.imgvolante.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                visor.imgvolante.setVisibility(View.INVISIBLE);
                tablero[(indllegdes%8)][(indllegdes/8)]=piezallegades;//justo después de la animación se devuelve la pieza al tablero del Canvas
                refrescamesa();
                desplazando = 0;
            }
        });
        visor.imgvolante.setImageBitmap(piezaImg(piezasale));
        visor.imgvolante.startAnimation(amovimiento);
    }

    /*
	  Listener para arrastrar
	 */

    /**
     * @param event The motion event.
     * @return True if the event was handled, false otherwise.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Consumes every event but acts only in drag mode. A press inside the squares may lift a
        // piece, a move keeps the floating image centred on the finger, a release inside tries the
        // move, and a release outside puts the piece back. Offsets exactly equal to dim_tab pass
        // these bounds tests but map to column or row 8 or -1, which RatonPulsado and RatonSoltado
        // reject.
        if (modoarrastrar) {
            int ratoncol,ratonfil,xpuls,ypuls;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                xpuls=(int)event.getX();
                ratoncol=xpuls-marco_izq-margen_izq;
                if (ratoncol>=0&&ratoncol<=dim_tab){
                    ypuls=(int)event.getY();
                    ratonfil=ypuls-marco_sup-margen_sup;
                    if (ratonfil>=0&&ratonfil<=dim_tab) RatonPulsado(xpuls,ypuls,ratoncol,ratonfil);
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {//desplaza la pieza volante con el dedo
                if (arrastrando){
                    RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) visor.imgvolante.getLayoutParams();
                    par.leftMargin = (int)event.getX()-medio_escaque;
                    par.topMargin = (int)event.getY()-medio_escaque;
                    visor.imgvolante.setLayoutParams(par);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (arrastrando){
                    xpuls=(int)event.getX();
                    ratoncol=xpuls-marco_izq-margen_izq;
                    if (ratoncol>=0&&ratoncol<=dim_tab){
                        ypuls=(int)event.getY();
                        ratonfil=ypuls-marco_sup-margen_sup;
                        if (ratonfil>=0&&ratonfil<=dim_tab) {
                            RatonSoltado(ratoncol,ratonfil);
                        }else{finArrastre();}
                    }else{finArrastre();}
                }
            }
        }
        return true;
    }

    /**
     * Returns the lifted piece to the square it was taken from.
     */
    public void finArrastre() {
        finArrastre(colinimov,filinimov);
    }

    //devuelve la pieza arrastrada a su casilla
    public void finArrastre(int xdesde, int ydesde) {
        // Hides the floating image; if a piece is lifted and its square is known, it resets the
        // image position and puts the piece back at [xdesde][ydesde]. The drag state is cleared in
        // every case.
        visor.imgvolante.setVisibility(View.INVISIBLE);
        if (xdesde!=-1&&ydesde!=-1&&piezaseleccionada!=0){
            RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) visor.imgvolante.getLayoutParams();
            par.leftMargin = 0;
            par.topMargin = 0;
            visor.imgvolante.setLayoutParams(par);
            tablero[xdesde][ydesde]=piezaseleccionada;
            refrescamesa();
        }
        colinimov=-1;filinimov=-1;piezaseleccionada=0;
        arrastrando=false;
    }

    /**
     * Picks the side allowed to move from visor's mode, lifts the touched piece out of the grid
     * and shows it as the floating image under the finger. In browsing mode a press is ignored
     * while regactual is below 0; otherwise PrepararVarianteManual runs first. Side 0 may lift
     * only positive codes and side 1 only negative ones, and a wrong-side press also ends a manual
     * line that was just being started.
     */
    private void RatonPulsado(int xpuls, int ypuls, int ratoncol, int ratonfil) {

        int turnoarrastre;
        if (visor.resolviendoproblemacae){
            turnoarrastre=visor.turnonotas;
        }else if(visor.anotando){
            turnoarrastre=visor.turnonotas;
        }else if(visor.contramotor){
            turnoarrastre=visor.turnomotor;
        }else{
            if (visor.regactual<0){
                return;
            }else{
                visor.PrepararVarianteManual();
                turnoarrastre=visor.turnonotas;
            }
        }

        int col,fil;
        if (!tabinvertido){
            col=ratoncol/dim_escaque;
            fil=7-ratonfil/dim_escaque;
        }else{
            col=7-ratoncol/dim_escaque;
            fil=ratonfil/dim_escaque;
        }
        if (col<0||col>=8||fil<0||fil>=8||tablero[col][fil]==0) return;
        if ((tablero[col][fil]<0&&turnoarrastre==0)||(tablero[col][fil]>0&&turnoarrastre==1)) {
            if (visor.iniciandovariantemanual){
                visor.iniciandovariantemanual=false;
                visor.anotando=false;
            }
            return;
        }

        colinimov=col;
        filinimov=fil;
        piezaseleccionada=tablero[colinimov][filinimov];
        tablero[colinimov][filinimov]=0;

        visor.imgvolante.setImageBitmap(piezaImg(piezaseleccionada));
        RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) visor.imgvolante.getLayoutParams();
        par.leftMargin = xpuls-medio_escaque;
        par.topMargin = ypuls-medio_escaque;
        visor.imgvolante.setLayoutParams(par);
        refrescamesa();//quita la pieza de su casilla antes de mostrar la volante
        visor.imgvolante.setVisibility(View.VISIBLE);
        arrastrando=true;
    }

    /**
     * Maps the release to a square with the same mirroring as the press; off the board or on the
     * start square, the piece is put back. Otherwise the grid briefly holds the moved position and
     * a redraw is requested. The grid is then reverted, and MovimientoValido is called with the
     * side, castling and counter values of the current mode. A pawn reaching its last row goes to
     * selCoronacion, and in problem mode the move is also passed to CompruebaRespuesta.
     */
    private void RatonSoltado(int ratoncol, int ratonfil) {
        if (!arrastrando) return;

        ocultaPiezaVolante();

        int turnoarrastre,enroquesarrastre,ccaparrastre;
        if (visor.resolviendoproblemacae){
            turnoarrastre=visor.turnonotas;
            enroquesarrastre=visor.enroquesnotas;
            ccaparrastre=visor.ccapnotas;
        }else if(visor.anotando){
            turnoarrastre=visor.turnonotas;
            enroquesarrastre=visor.enroquesnotas;
            ccaparrastre=visor.ccapnotas;
        }else if(visor.contramotor){
            turnoarrastre=visor.turnomotor;
            enroquesarrastre=visor.enroquesmotor;
            ccaparrastre=visor.ccapmotor;
        }else{
            // When none of the three modes is active, the drop is ignored here.
            return;
        }

        int col,fil;
        if (!tabinvertido){
            col=ratoncol/dim_escaque;
            fil=7-ratonfil/dim_escaque;
        }else{
            col=7-ratoncol/dim_escaque;
            fil=ratonfil/dim_escaque;
        }

        // Cleared before the checks so that later touch events are not treated as part of this
        // drag.
        arrastrando=false;
        if (col<0||col>=8||fil<0||fil>=8){
            tablero[colinimov][filinimov]=piezaseleccionada;
            refrescamesa();
        }else if (col==colinimov&&fil==filinimov){
            tablero[colinimov][filinimov]=piezaseleccionada;
            refrescamesa();
        }else{
            colfinmov=col;
            filfinmov=fil;
            int pzacapturada=tablero[colfinmov][filfinmov];
            tablero[colinimov][filinimov]=0;
            tablero[colfinmov][filfinmov]=piezaseleccionada;
            refrescamesa();

            // Putting the origin piece and the captured piece back gives MovimientoValido the
            // position as it was before the move.
            tablero[colinimov][filinimov]=piezaseleccionada;
            tablero[colfinmov][filfinmov]=pzacapturada;
            if (!visor.MovimientoValido(turnoarrastre,enroquesarrastre,ccaparrastre,tablero,piezaseleccionada,colinimov,filinimov,colfinmov,filfinmov,true)){
                if (visor.iniciandovariantemanual){
                    visor.iniciandovariantemanual=false;
                    visor.anotando=false;
                }
                refrescamesa();
                return;
            }
            // && binds tighter than ||, so this means a code 1 pawn on row 7 or a code -1 pawn on
            // row 0.
            if(piezaseleccionada==1 &&filfinmov==7 || piezaseleccionada==-1 &&filfinmov==0){
                visor.selCoronacion(piezaseleccionada,colinimov,filinimov,colfinmov,filfinmov);
                // Returns before the manual-line flags below are reset.
                return;
            }
            if (visor.resolviendoproblemacae){
                visor.CompruebaRespuesta(piezaseleccionada,colinimov,filinimov,colfinmov,filfinmov,0);
            }
        }
        // Every drop that reaches this point clears the flags of a manual line that was just
        // starting.
        if (visor.iniciandovariantemanual){
            visor.iniciandovariantemanual=false;
            visor.anotando=false;
        }
    }

    /**
     * Hides the floating image and moves it back to margin 0,0 of its RelativeLayout.
     */
    private void ocultaPiezaVolante() {
        visor.imgvolante.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) visor.imgvolante.getLayoutParams();
        par.leftMargin = 0;
        par.topMargin = 0;
        visor.imgvolante.setLayoutParams(par);
    }

}
