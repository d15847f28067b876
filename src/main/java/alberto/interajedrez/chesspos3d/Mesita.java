/*
 * Draws a chessboard view from a chosen board image and piece image set, scaled to the space it is
 * given, and lets the user move or place pieces by tapping. Images, sizes and paints are static
 * and shared by every instance: a constructor must store a Context before Inicia loads the images,
 * and escalaComponentesMesa must then size them before the board draws at a usable size. The
 * position lives in tablero[column][rank], with rank 0 drawn at the bottom unless the board is
 * flipped. Each completed move is recorded in parallel arrays, so the board can be rebuilt by
 * replaying them from a saved start position, stepped through, or listed as text. A tournament
 * path instead animates a floating image of the piece between squares.
 */
package alberto.interajedrez.chesspos3d;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.Locale;

public class Mesita extends View {
    /**
     * Owning screen; read for the last-move and analysis squares, arrow colours and the floating
     * piece image, so it must be set before those paths run.
     */
    public static ChessPos3D principal = null;

    /**
     * Only the first Context seen by a constructor is kept; every static image loader reads
     * resources through it.
     */
    private static Context mContext;

    /**
     * When false, drawing stops after the pieces and no last-move or analysis arrows are painted.
     */
    public boolean estaactiva = false;

    /**
     * Current position indexed [column][rank], both 0..7: positive codes are white, negative
     * black, 0 empty (1 pawn, 2 knight, 3 bishop, 5 rook, 6 queen, 8 king).
     */
    public int[][] tablero = new int[8][8];
    /**
     * Snapshot taken by HazPosicionActualLaInicialTorneo and restored by posicionDePartida;
     * separate from posinicial, which move replay uses.
     */
    public int[][] tableroinicial = new int[8][8];

    /**
     * Piece bitmap side, square side, half a square and board side (8 squares) in pixels after
     * scaling; all set by escalaComponentesMesa.
     */
    public static int dim_pieza;
    private static int dim_tab, dim_escaque, medio_escaque;

    /**
     * Table size after scaling; the black background covers this rectangle.
     */
    public static int anchomesa, altomesa;
    /**
     * Last factor applied, reused by recomponMesa.
     */
    private static float escala;

    /**
     * Unscaled table size from the last escalaComponentesMesa call, kept so the table can be
     * rebuilt with the same factor after the board image changes.
     */
    private static int anchomesaorig, altomesaorig;

    /**
     * Selected board image set (0..2) and piece image set (0..1); other values leave the
     * previously loaded images in place.
     */
    private static int juegotabl = 1;
    private static int juegopzas = 0;

    /**
     * Scaled arrow-head width and height, and the half thicknesses of the arrow shaft: flecha5 for
     * the outer colour bands, flecha2 for the inner white band and the cap width.
     */
    private static int anchoflecha, altoflecha, flecha5, flecha2;

    /**
     * Names ending in i hold unscaled pixel sizes; the same names without i hold the scaled ones
     * used for drawing. margen is the border inside the board image around the 64 squares, marco
     * the gap between the view edge and the board image, margen_pz the inset of a piece inside its
     * square.
     */
    private static int margen_izqi, margen_izq, margen_dchai, margen_dcha;
    private static int margen_supi, margen_sup, margen_infi, margen_inf;
    private static int marco_izqi, marco_izq, marco_dchai, marco_dcha;
    private static int marco_supi, marco_sup, marco_infi, marco_inf;
    private static int margen_pzi, margen_pz;

    /**
     * When true, files and ranks are both mirrored for drawing and for turning taps into squares.
     */
    private boolean tabinvertido = false;

    /**
     * Images as decoded from resources; the sized bitmaps below are rebuilt from these whenever
     * the size or set changes.
     */
    private static Bitmap tableroImgIni = null;
    private static Bitmap reybImgIni = null;
    private static Bitmap damabImgIni = null;
    private static Bitmap torrebImgIni = null;
    private static Bitmap alfilbImgIni = null;
    private static Bitmap caballobImgIni = null;
    private static Bitmap peonbImgIni = null;
    private static Bitmap reynImgIni = null;
    private static Bitmap damanImgIni = null;
    private static Bitmap torrenImgIni = null;
    private static Bitmap alfilnImgIni = null;
    private static Bitmap caballonImgIni = null;

    private static Bitmap tableroImg = null;
    private static Bitmap pzerrImg = null;    //imagen asociada a una pieza errónea.
    private static Bitmap reybImg = null;
    private static Bitmap damabImg = null;
    private static Bitmap torrebImg = null;
    private static Bitmap alfilbImg = null;
    private static Bitmap caballobImg = null;
    private static Bitmap peonbImg = null;
    private static Bitmap reynImg = null;
    private static Bitmap damanImg = null;
    private static Bitmap torrenImg = null;
    private static Bitmap alfilnImg = null;
    private static Bitmap caballonImg = null;
    private static Bitmap peonnImg = null;
    private static Bitmap peonnImgIni = null;

    /**
     * moviendo is true between the tap that picks a piece and the tap that drops it; componiendo
     * switches taps to placing piezaseleccionada in colour colorcomponiendo (0 white, otherwise
     * black) instead of moving.
     */
    public boolean moviendo, componiendo;
    public int colorcomponiendo;
    public int piezaseleccionada;

    /**
     * Start and end squares of the move being made by taps.
     */
    private int colinimov = -1, filinimov = -1, colfinmov = -1, filfinmov = -1;
    /**
     * Set to 1 by trazaMovimiento while a flight is pending and back to 0 when it ends.
     */
    public  int desplazando;//0: no se desplaza nada; 1: se desplaza una pieza que ya no está en la matriz.

    private final int MAX_MOVS = 1024;// Tamaño máximo de la lista de movimientos

    /**
     * nmovs counts recorded moves; movact (0..nmovs) is how many of them are applied to tablero
     * now, so the two differ while stepping back through the game.
     */
    public int nmovs = 0;
    public int movact = 0;
    /**
     * Flattened rank by rank: index rank*8 + column, so a1 is 0 and h8 is 63.
     */
    private int[] posinicial = new int[64];// Posición inicial de la partida
    private int[] pieza = new int[MAX_MOVS];    //Pieza movida
    private int[][] desde = new int[MAX_MOVS][2];    //Salida del movimiento
    private int[][] hasta = new int[MAX_MOVS][2];    //Fin del movimiento
    /**
     * Holds whatever code stood on the target square before the move, 0 when it was empty; jugadas
     * reads it to mark captures.
     */
    private int[] captura = new int[MAX_MOVS];  //Pieza que podía haber sido capturada
    private int[] corona = new int[MAX_MOVS];   //Coronacion (0 si no hay)

    public int[][][][] ld = new int[8][8][50][2];
    public int nld;

    /**
     * Arrow sizes in pixels at factor 1; escalaComponentesMesa multiplies them by the factor.
     */
    private final static int anchoflechaorig = 24;    //para las flechas.
    private final static int altoflechaorig = 26;

    private final static int flecha5orig = 5;
    private final static int flecha2orig = 2;

    /**
     * Out of 255, so arrows are about half transparent.
     */
    private final static int opacidadflechas = 128;//opacidad de las flechas.

    /**
     * Created by Inicia and leeImgFlechas; lapizfondos gets its colour at each use.
     */
    private static Paint lapizmesa, lapizfondos, lapizblanco, lapizcolor;//lápices de dibujo.

    /**
     * Only the first instance's context is stored for the static loaders, so Inicia can run once
     * any Mesita has been built.
     */
    public Mesita(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (mContext == null) {
            mContext = context;
        }

        //Esto lo utiliza para dar el foco al puntero.
        setFocusable(true);
    }//Mesita()

    /**
     * Slot i of puntaflechaorg holds resource imgflecha[i-1] at reduced opacity for i 1..15, and
     * slot 0 repeats slot 1. The slot number is the colour index passed to pintaFlecha;
     * puntaflecha holds the same heads resized.
     */
    private static Bitmap[] puntaflecha = new Bitmap[16];
    private static Bitmap[] puntaflechaorg = new Bitmap[16];
    private static int[] imgflecha = {R.drawable.puntaflecha1, R.drawable.puntaflecha2, R.drawable.puntaflecha3, R.drawable.puntaflecha4, R.drawable.puntaflecha5, R.drawable.puntaflecha6,
            R.drawable.puntaflecha7, R.drawable.puntaflecha8, R.drawable.puntaflecha9, R.drawable.puntaflecha10, R.drawable.puntaflecha11, R.drawable.puntaflecha12,
            R.drawable.puntaflecha13, R.drawable.puntaflecha14, R.drawable.puntaflecha15};

    /**
     * Loads every static image and paint for the current sets; mContext must already be set.
     * Nothing is sized here, so escalaComponentesMesa must follow before the board is drawn.
     */
    public static void Inicia() {
        // Outer frame: 2 px on the left, right and top, none at the bottom.
        marco_izqi = 2;
        marco_izq = marco_izqi;
        marco_dchai = 2;
        marco_dcha = marco_dchai;//margen externo por la derecha.
        marco_supi = 2;
        marco_sup = marco_supi;
        marco_infi = 0;
        marco_inf = marco_infi;
        //Lápices:
        lapizmesa = new Paint();
        lapizmesa.setStyle(Paint.Style.FILL);
        lapizmesa.setColor(Color.rgb(0x00, 0x00, 0x00));
        lapizfondos = new Paint();
        lapizfondos.setStyle(Paint.Style.FILL);

        leeImgFlechas();
        leeImgTablero();
        leeImgPiezas();//Cargadas las piezas *.png por defecto	(tamaño original)
    }

    /**
     * Chooses the board image for juegotabl and resets the margins that fit it; the sized board is
     * not rebuilt here.
     */
    private static void leeImgTablero() {
        Resources res = mContext.getResources();
        switch (juegotabl) {
            case 0:
                tableroImgIni = BitmapFactory.decodeResource(res, R.drawable.tablero0);
                // Sets 0 and 1 have 48 px borders around the squares, set 2 has 4 px.
                margenesTablero(48, 48, 48, 48);
                break;
            case 1:
                tableroImgIni = BitmapFactory.decodeResource(res, R.drawable.tablero1);
                margenesTablero(48, 48, 48, 48);
                break;
            case 2:
                tableroImgIni = BitmapFactory.decodeResource(res, R.drawable.tablero2);
                margenesTablero(4, 4, 4, 4);
                break;
        }
    }

    /**
     * Writes both the unscaled and current margins, so until the next scaling the current margins
     * equal the unscaled ones.
     */
    private static void margenesTablero(int m_iz, int m_d, int m_s, int m_in) {
        margen_izqi = m_iz;
        margen_izq = margen_izqi;
        margen_dchai = m_d;
        margen_dcha = margen_dchai;//margen externo por la derecha.
        margen_supi = m_s;
        margen_sup = margen_supi;
        margen_infi = m_in;
        margen_inf = margen_infi;
    }

    /**
     * Loads the twelve piece images of set juegopzas and that set's inset for a piece inside its
     * square.
     */
    private static void leeImgPiezas() {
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
                margen_pzi = 3;
                margen_pz = margen_pzi;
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
                margen_pzi = 2;
                margen_pz = margen_pzi;
                break;
        }
        // Asks the runtime to reclaim the images just replaced.
        System.gc();
    }

    /**
     * Builds the arrow paints and a reduced-opacity ARGB_8888 version of each arrow head.
     */
    private static void leeImgFlechas() {
        lapizblanco = new Paint();
        lapizblanco.setStyle(Paint.Style.FILL);
        lapizblanco.setColor(Color.argb(opacidadflechas, 255, 255, 255));
        lapizblanco.setAntiAlias(true);
        lapizcolor = new Paint();
        lapizcolor.setStyle(Paint.Style.FILL);
        lapizcolor.setAntiAlias(true);

        Resources res = mContext.getResources();
        Bitmap b;
        // Starts at 1 because slot 0 is filled afterwards; slot i reads resource i-1.
        for (int i = 1; i < 16; i++) {
            b = BitmapFactory.decodeResource(res, imgflecha[i - 1]);
            puntaflechaorg[i] = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
            for (int x = 0; x < puntaflechaorg[i].getWidth(); x++)
                for (int y = 0; y < puntaflechaorg[i].getHeight(); y++) {
                    int cc = b.getPixel(x, y);
                    // Fully transparent pixels are kept as they are; every other pixel keeps its
                    // colour but gets alpha 128, e.g. (255,200,10,10) becomes (128,200,10,10).
                    if (Color.alpha(cc) == 0) puntaflechaorg[i].setPixel(x, y, cc);
                    else
                        puntaflechaorg[i].setPixel(x, y, Color.argb(opacidadflechas, Color.red(cc), Color.green(cc), Color.blue(cc)));
                }
        }
        puntaflechaorg[0] = puntaflechaorg[1];//En la posición cero no habrá imágen. Ésto es por si acaso.
        System.gc();
    }

    /**
     * Loads the new board image and margins without resizing them; recomponMesa or
     * escalaComponentesMesa is needed before the change shows at the right size.
     */
    public static void selImgTablero(int indice) {
        juegotabl = indice;
        leeImgTablero();
    }

    /**
     * Same as selImgTablero for the piece set: nothing is resized until the next scaling call.
     */
    public static void selImgPiezas(int indice) {
        juegopzas = indice;
        leeImgPiezas();
    }

    /**
     * Sizes every drawable part for a table of anchoid by altoid pixels times factor.
     */
    public static void escalaComponentesMesa(int anchoid, int altoid, final float factor) {

        // Does nothing until Inicia has loaded the board and piece images; the board and white
        // king stand as the check.
        if (tableroImgIni == null || reybImgIni == null) return;

        // Stored unscaled so recomponMesa can repeat the call.
        anchomesaorig = anchoid;
        altomesaorig = altoid;

        // Factors within 0.001 of 1 count as 1, so unscaled sizes are used exactly and bitmaps
        // already the right size are used without resampling.
        if (factor > 0.999f && factor < 1.001f) {
            //es 1. No hace falta escalar
            escala = 1.f;
            anchomesa = anchomesaorig;
            altomesa = altomesaorig;

            margen_izq = margen_izqi;
            margen_dcha = margen_dchai;
            margen_sup = margen_supi;
            margen_inf = margen_infi;
            marco_izq = marco_izqi;
            marco_dcha = marco_dchai;
            marco_sup = marco_supi;
            marco_inf = marco_infi;
            margen_pz = margen_pzi;


            // Square side is the smaller of free width and free height divided by 8, truncated.
            // Example at factor 1, table 480x600, board set 1, piece set 0: dimX =
            // (480-48-48-2-2)/8 = 47, dimY = (600-48-48-2-0)/8 = 62, so dim_escaque = 47,
            // medio_escaque = 23, dim_tab = 376.
            int dimX = (anchomesa - margen_izq - margen_dcha - marco_izq - marco_dcha) / 8;
            int dimY = (altomesa - margen_sup - margen_inf - marco_sup - marco_inf) / 8;
            dim_escaque = (dimX < dimY) ? dimX : dimY;
            medio_escaque = dim_escaque / 2;
            dim_tab = dim_escaque * 8;

            // The board image is stretched to the grid plus its borders, 48+376+48 = 472 square in
            // the example, so its drawn squares line up with dim_escaque.
            int ancho = margen_izq + dim_tab + margen_dcha;//para el tablero.
            int alto = margen_sup + dim_tab + margen_inf;
            if (ancho == tableroImgIni.getWidth() && alto == tableroImgIni.getHeight())
                tableroImg = Bitmap.createBitmap(tableroImgIni);
            else
                tableroImg = Bitmap.createScaledBitmap(tableroImgIni, ancho, alto, true);

            // Pieces fill the square minus the inset on both sides: 47-3-3 = 41 in the example.
            dim_pieza = dim_escaque - margen_pz - margen_pz;
            if (dim_pieza == reybImgIni.getWidth() && dim_pieza == reybImgIni.getHeight()) {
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
            } else {
                reybImg = Bitmap.createScaledBitmap(reybImgIni, dim_pieza, dim_pieza, true);
                damabImg = Bitmap.createScaledBitmap(damabImgIni, dim_pieza, dim_pieza, true);
                torrebImg = Bitmap.createScaledBitmap(torrebImgIni, dim_pieza, dim_pieza, true);
                alfilbImg = Bitmap.createScaledBitmap(alfilbImgIni, dim_pieza, dim_pieza, true);
                caballobImg = Bitmap.createScaledBitmap(caballobImgIni, dim_pieza, dim_pieza, true);
                peonbImg = Bitmap.createScaledBitmap(peonbImgIni, dim_pieza, dim_pieza, true);
                reynImg = Bitmap.createScaledBitmap(reynImgIni, dim_pieza, dim_pieza, true);
                damanImg = Bitmap.createScaledBitmap(damanImgIni, dim_pieza, dim_pieza, true);
                torrenImg = Bitmap.createScaledBitmap(torrenImgIni, dim_pieza, dim_pieza, true);
                alfilnImg = Bitmap.createScaledBitmap(alfilnImgIni, dim_pieza, dim_pieza, true);
                caballonImg = Bitmap.createScaledBitmap(caballonImgIni, dim_pieza, dim_pieza, true);
                peonnImg = Bitmap.createScaledBitmap(peonnImgIni, dim_pieza, dim_pieza, true);
            }
            anchoflecha = anchoflechaorig;
            altoflecha = altoflechaorig;
            flecha5 = flecha5orig;
            flecha2 = flecha2orig;
        } else {//no es 1, hay que escalar.
            // Every size is multiplied by the factor and truncated on its own, then the square
            // side is derived again from the scaled margins and frame.
            escala = factor;
            anchomesa = (int) (anchomesaorig * factor);
            altomesa = (int) (altomesaorig * factor);

            margen_izq = (int) (margen_izqi * factor);
            margen_dcha = (int) (margen_dchai * factor);
            margen_sup = (int) (margen_supi * factor);
            margen_inf = (int) (margen_infi * factor);
            marco_izq = (int) (marco_izqi * factor);
            marco_dcha = (int) (marco_dchai * factor);
            marco_sup = (int) (marco_supi * factor);
            marco_inf = (int) (marco_infi * factor);
            margen_pz = (int) (margen_pzi * factor);

            int dimX = (anchomesa - margen_izq - margen_dcha - marco_izq - marco_dcha) / 8;
            int dimY = (altomesa - margen_sup - margen_inf - marco_sup - marco_inf) / 8;
            dim_escaque = (dimX < dimY) ? dimX : dimY;
            medio_escaque = dim_escaque / 2;
            dim_tab = dim_escaque * 8;

            int ancho = margen_izq + dim_tab + margen_dcha;//para el tablero.
            int alto = margen_sup + dim_tab + margen_inf;
            tableroImg = Bitmap.createScaledBitmap(tableroImgIni, ancho, alto, true);

            dim_pieza = dim_escaque - margen_pz - margen_pz;
            reybImg = Bitmap.createScaledBitmap(reybImgIni, dim_pieza, dim_pieza, true);
            damabImg = Bitmap.createScaledBitmap(damabImgIni, dim_pieza, dim_pieza, true);
            torrebImg = Bitmap.createScaledBitmap(torrebImgIni, dim_pieza, dim_pieza, true);
            alfilbImg = Bitmap.createScaledBitmap(alfilbImgIni, dim_pieza, dim_pieza, true);
            caballobImg = Bitmap.createScaledBitmap(caballobImgIni, dim_pieza, dim_pieza, true);
            peonbImg = Bitmap.createScaledBitmap(peonbImgIni, dim_pieza, dim_pieza, true);
            reynImg = Bitmap.createScaledBitmap(reynImgIni, dim_pieza, dim_pieza, true);
            damanImg = Bitmap.createScaledBitmap(damanImgIni, dim_pieza, dim_pieza, true);
            torrenImg = Bitmap.createScaledBitmap(torrenImgIni, dim_pieza, dim_pieza, true);
            alfilnImg = Bitmap.createScaledBitmap(alfilnImgIni, dim_pieza, dim_pieza, true);
            caballonImg = Bitmap.createScaledBitmap(caballonImgIni, dim_pieza, dim_pieza, true);
            peonnImg = Bitmap.createScaledBitmap(peonnImgIni, dim_pieza, dim_pieza, true);

            anchoflecha = (int) (anchoflechaorig * factor);
            altoflecha = (int) (altoflechaorig * factor);
            flecha5 = (int) (flecha5orig * factor);
            flecha2 = (int) (flecha2orig * factor);
        }
        // Arrow heads are resized in both branches, slot 0 included.
        for (int i = 0; i < 16; i++)
            puntaflecha[i] = Bitmap.createScaledBitmap(puntaflechaorg[i], anchoflecha, altoflecha, true);
        System.gc();
    }

    /**
     * Repeats the last sizing with the saved unscaled size and factor; relies on an earlier
     * escalaComponentesMesa call having saved them.
     */
    public static void recomponMesa() {
        escalaComponentesMesa(anchomesaorig, altomesaorig, escala);
    }

    /**
     * Cycles the board set 0, 1, 2, 0 and rebuilds the sized images at once.
     */
    public void rotaImgTablero() {
        if (juegotabl == 2) juegotabl = 0;
        else juegotabl++;
        leeImgTablero();
        recomponMesa();
    }

    /**
     * Empties the board, forgets all moves and saves the empty board as the start position for
     * replay.
     */
    public void sinPiezas() {
        for (int fila = 0; fila < 8; fila++)
            for (int columna = 0; columna < 8; columna++)
                tablero[columna][fila] = 0;

        nmovs = 0;
        movact = 0;

        int n = 0;
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                posinicial[n++] = tablero[j][i];
    }

    /**
     * Copies ti, indexed [column][rank], onto the board, saves it as the replay start and forgets
     * all moves; ti itself is not kept.
     */
    public void posicionInicial(int[][] ti) {
        int n = 0;
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++) {
                tablero[j][i] = ti[j][i];
                posinicial[n++] = tablero[j][i];
            }
        nmovs = 0;
        movact = 0;
    }

    /**
     * Copies the current board into tableroinicial and returns that field array itself, so changes
     * made by the caller alter the saved snapshot.
     */
    public int[][] HazPosicionActualLaInicialTorneo() {
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++) tableroinicial[j][i] = tablero[j][i];
        return tableroinicial;
    }

    /**
     * Puts the tableroinicial snapshot back on the board; the move list and movact are untouched
     * and no redraw is requested.
     */
    public void posicionDePartida() {
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++) tablero[j][i] = tableroinicial[j][i];
    }

    /**
     * Sets the standard opening position and makes it the replay start with an empty move list.
     */
    public void posicionInicialClasica() {
        for (int fila = 2; fila < 6; fila++)
            for (int columna = 0; columna < 8; columna++)
                tablero[columna][fila] = 0;

        // White back rank from column a to h: rook, knight, bishop, queen, king, bishop, knight,
        // rook.
        tablero[0][0] = 5;
        tablero[1][0] = 2;
        tablero[2][0] = 3;
        tablero[3][0] = 6;
        tablero[4][0] = 8;
        tablero[5][0] = 3;
        tablero[6][0] = 2;
        tablero[7][0] = 5;

        for (int columna = 0; columna < 8; columna++) {
            tablero[columna][1] = 1;
            tablero[columna][6] = -1;
            // Black pieces mirror white by negation on rank 7; pawns go on ranks 1 and 6.
            tablero[columna][7] = -tablero[columna][0];
        }
        nmovs = 0;
        movact = 0;

        int n = 0;
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                posinicial[n++] = tablero[j][i];
    }

    /**
     * Arrival square index and piece of the animation in flight; written onto the board when it
     * ends or when a new animation replaces it.
     */
    private int indllegdes, piezallegades;

    public void invTablero() {
        tabinvertido = !tabinvertido;
        refrescamesa();
    }

    /**
     * Only schedules a redraw; onDraw runs later on the UI thread.
     */
    public void refrescamesa() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        repintaMesa(canvas);
    }

    /**
     * Paints back to front: black table, board image, green origin square while a piece is
     * selected, the 64 pieces, then the arrows when the view is active.
     */
    private void repintaMesa(Canvas canvas) {
        if (canvas == null) return;
        canvas.drawRect(new Rect(0, 0, anchomesa, altomesa), lapizmesa);
        if (tableroImg != null)
            canvas.drawBitmap(tableroImg, marco_izq, marco_sup, null);

        int x, y;
        if (moviendo)      //pintar el origen del movimiento en verde.
        {
            if (!tabinvertido) {
                // Rank 0 is at the bottom, so the highlighted square's top lies (7 - rank) squares
                // below the grid top; flipping mirrors both axes.
                y = marco_sup + margen_sup + (7 - filinimov) * dim_escaque;
                x = marco_izq + margen_izq + colinimov * dim_escaque;
            } else {
                y = marco_sup + margen_sup + filinimov * dim_escaque;
                x = marco_izq + margen_izq + (7 - colinimov) * dim_escaque;
            }
            lapizfondos.setColor(Color.GREEN);
            canvas.drawRect(new Rect(x, y, x + dim_escaque, y + dim_escaque), lapizfondos);
        }

        // Starts at the bottom edge of the grid and moves up one square before each row, so screen
        // row i shows rank i, or rank 7-i when flipped.
        y = marco_sup + margen_sup + dim_tab;

        int col, fil, ipz;
        for (int i = 0; i < 8; i++) {
            x = marco_izq + margen_izq;
            y += -dim_escaque;
            for (int j = 0; j < 8; j++) {
                if (!tabinvertido) {
                    col = j;
                    fil = i;
                } else {
                    col = 7 - j;
                    fil = 7 - i;
                }
                ipz = tablero[col][fil];

                // Empty squares are skipped; an exception while drawing one piece is swallowed and
                // drawing goes on with the next square.
                if (ipz != 0)
                    try {
                        if (piezaImg(ipz) != null)
                            canvas.drawBitmap(piezaImg(ipz), x + margen_pz, y + margen_pz, null);
                    } catch (Exception ignored) {
                    }
                x += dim_escaque;
            }
        }
        if (!estaactiva) return;
        VisualizaUltimaJugada(canvas);
        VisualizaAnalisis(canvas);
    }

    private void VisualizaUltimaJugada(Canvas g) {//filai coli, filaf, colf son índices a la casilla (0..7),(0..7) después, tal vez, de haber volteado la tabla
        // Draws the last move as an arrow of colour index 13 when marking is on; lddesde of -1
        // means there is no last move, otherwise lddesde and ldhasta are square indices rank*8 +
        // column.
        if (!ChessPos3D.marcarultmov) return;
        if (principal.lddesde == -1) return;
        int filai = principal.lddesde / 8;
        int coli = principal.lddesde % 8;
        int filaf = principal.ldhasta / 8;
        int colf = principal.ldhasta % 8;
        // Mirroring both coordinates here lets pintaFlecha always place rank 0 at the bottom.
        if (tabinvertido) {
            filai = 7 - filai;
            coli = 7 - coli;
            filaf = 7 - filaf;
            colf = 7 - colf;
        }
        pintaFlecha(g, filai * 8 + coli, filaf * 8 + colf, 13);//indcol==13: ultima jugada
    }

    private void VisualizaAnalisis(Canvas g) {//filai coli, filaf, colf son índices a la casilla (0..7),(0..7) después, tal vez, de haber volteado la tabla
        // Draws up to two analysis arrows from principal, each with its own colour index. If the
        // first start square is -1 nothing is drawn, even when the second is set.
        if (!ChessPos3D.mostrandoanalisis) return;
        if (principal.anadesde[0] == -1) return;
        for (int k = 0; k < 2; k++) {
            if (principal.anadesde[k] != -1) {
                int filai = principal.anadesde[k] / 8;
                int coli = principal.anadesde[k] % 8;
                int filaf = principal.anahasta[k] / 8;
                int colf = principal.anahasta[k] % 8;
                int color = principal.anacolor[k];
                if (tabinvertido) {
                    filai = 7 - filai;
                    coli = 7 - coli;
                    filaf = 7 - filaf;
                    colf = 7 - colf;
                }
                pintaFlecha(g, filai * 8 + coli, filaf * 8 + colf, color);
            }
        }
    }

    /**
     * desde and hasta are screen-oriented square indices (rank*8 + column, already mirrored when
     * flipped). The canvas is moved to the start square's centre and rotated so the arrow runs
     * along +x, then a cap, a three-band shaft and the head bitmap are drawn.
     */
    private void pintaFlecha(Canvas g, int desde, int hasta, int indcol) {
        if (puntaflecha[indcol] == null) return;
        // Takes only the RGB of principal's colour and applies the shared arrow opacity.
        int cc = principal.ponColor(indcol);
        lapizcolor.setColor(Color.argb(opacidadflechas, Color.red(cc), Color.green(cc), Color.blue(cc)));
        int fila = desde / 8;
        int columna = desde % 8;
        int desdex = marco_izq + margen_izq + dim_escaque * columna;
        int desdey = marco_sup + margen_sup + (7 - fila) * dim_escaque;
        fila = hasta / 8;
        columna = hasta % 8;
        int hastax = marco_izq + margen_izq + dim_escaque * columna;
        int hastay = marco_sup + margen_sup + (7 - fila) * dim_escaque;
        float x0 = medio_escaque + desdex;
        float y0 = medio_escaque + desdey;
        // x1 and y1 become the vector from the start centre to the end centre. Example with 47 px
        // squares, e2 to e4: x1 = 0, y1 = (7-3)*47 - (7-1)*47 = -94, so the angle is -90 degrees
        // and the arrow points up.
        float x1 = medio_escaque + hastax - x0;
        float y1 = medio_escaque + hastay - y0;

        g.save();
        g.translate(x0, y0);
        float atan = (float) (180d * Math.atan2(y1, x1) / Math.PI);
        g.rotate(atan);
        g.drawRect(new Rect(0, -flecha5, flecha2, flecha5), lapizcolor);
        // Shaft length is the centre distance less the head width: 94 - 24 = 70 in the example.
        // When the distance is under the head width no shaft is drawn and the head starts at the
        // start centre.
        int x = (int) Math.sqrt(x1 * x1 + y1 * y1) - anchoflecha;
        if (x < 1) x = 0;
        else {
            g.drawRect(new Rect(flecha2, -flecha5, x, -flecha2), lapizcolor);
            g.drawRect(new Rect(flecha2, -flecha2, x, flecha2), lapizblanco);
            g.drawRect(new Rect(flecha2, flecha2, x, flecha5), lapizcolor);
        }
        // The head is centred vertically on the shaft axis.
        g.drawBitmap(puntaflecha[indcol], x, -altoflecha / 2, null);
        // Restoring undoes the translate and rotate so later drawing is unaffected.
        g.restore();
    }

    private Bitmap piezaImg(int indice) {
        //imagen de la pieza según su valor numérico; positivos las blancas, negativos las negras.
        Bitmap result;
        // Codes 4 and 7 and any other unlisted value fall to pzerrImg.
        switch (indice) {
            case 1:
                result = peonbImg;
                break;
            case 2:
                result = caballobImg;
                break;
            case 3:
                result = alfilbImg;
                break;
            case 5:
                result = torrebImg;
                break;
            case 6:
                result = damabImg;
                break;
            case 8:
                result = reybImg;
                break;
            case -1:
                result = peonnImg;
                break;
            case -2:
                result = caballonImg;
                break;
            case -3:
                result = alfilnImg;
                break;
            case -5:
                result = torrenImg;
                break;
            case -6:
                result = damanImg;
                break;
            case -8:
                result = reynImg;
                break;
            default:
                result = pzerrImg;
                break;
        }
        return result;
    }//Piezaimg

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view still consumes the event.
        if (!isEnabled()) return true; // si se ha invalidado el control.
        // Only the lifting of the finger acts; press and move events are consumed and ignored.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        // Coordinates become relative to the top-left of the 64-square grid, and a tap outside it
        // cancels a pending selection. A tap exactly on the far edge (equal to dim_tab) passes
        // here but gives index 8, or -1 when flipped, which the later square checks reject.
        int x = (int) event.getX() - marco_izq - margen_izq;
        if (x < 0 || x > dim_tab) {
            moviendo = false;
            refrescamesa();
            return true;
        }
        int y = (int) event.getY() - marco_sup - margen_sup;
        if (y < 0 || y > dim_tab) {
            moviendo = false;
            refrescamesa();
            return true;
        }
        // Compose mode places a piece on each tap; otherwise the first tap picks a piece and the
        // second drops it.
        if (componiendo) compon(x, y);
        else if (!moviendo)
            iniciaMovimiento((int) event.getX(), (int) event.getY(), x, y);
        else terminaMovimiento(x, y);
        refrescamesa();
        return true;
    }

    /**
     * Selects the piece on the tapped square; an empty or off-board square leaves nothing
     * selected. Only the board-relative coordinates are used.
     */
    private void iniciaMovimiento(int xa, int ya, int ratonx, int ratony) {// ratonx,ratony: respecto al tablero; xa, ya relativas a la ventana.
        int columna, fila;
        if (!tabinvertido) {
            columna = ratonx / dim_escaque;
            fila = 7 - ratony / dim_escaque;
        }
        else {
            columna = 7 - ratonx / dim_escaque;
            fila = ratony / dim_escaque;
        }
        if (columna < 0 || columna > 7 || fila < 0 || fila > 7) return;
        if (tablero[columna][fila] == 0) return;
        colinimov = columna;
        filinimov = fila;
        piezaseleccionada = tablero[colinimov][filinimov];// mover pieza; seleccionarla y activar su paso con puntero
        moviendo = true;
    }

    /**
     * Finishes a two-tap move. Tapping the start square again, or off the board, only cancels the
     * selection.
     */
    private void terminaMovimiento(int ratonx, int ratony) {
        if (!moviendo) return;
        int columna, fila;
        if (!tabinvertido) {
            columna = ratonx / dim_escaque;
            fila = 7 - ratony / dim_escaque;
        }//posición dentro del tablero
        else {
            columna = 7 - ratonx / dim_escaque;
            fila = ratony / dim_escaque;
        }
        if (columna >= 0 && columna <= 7 && fila >= 0 && fila <= 7 && (columna != colinimov || fila != filinimov)) {
            colfinmov = columna;
            filfinmov = fila;//fila y columna dentro de una tabla 8*8
            // With no moves recorded yet, the board as it stands, including any edits made while
            // composing, becomes the replay start.
            if (nmovs == 0) {//es una posición inicial
                int n = 0;
                for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 8; j++)
                        posinicial[n++] = tablero[j][i];
            }
            // Dropping the moves after movact lets a new move replace the rest of the game after
            // stepping back.
            nmovs = movact;
            registraMovimientoyMueve(piezaseleccionada, colinimov, filinimov, colfinmov, filfinmov, 0);
        }
        moviendo = false;
    }

    /**
     * Records a move in the next slot and plays it; pzacorona is the promotion piece or 0. The
     * captured code is read from the board before moving, so tablero should show the position
     * after nmovs moves. Afterwards movact equals nmovs.
     */
    public void registraMovimientoyMueve(int piezaseleccionada, int colinimov, int filinimov, int colfinmov, int filfinmov, int pzacorona) {
        pieza[nmovs] = piezaseleccionada;
        desde[nmovs][0] = colinimov;
        desde[nmovs][1] = filinimov;
        hasta[nmovs][0] = colfinmov;
        hasta[nmovs][1] = filfinmov;
        captura[nmovs] = tablero[colfinmov][filfinmov];
        corona[nmovs] = pzacorona;
        mueve(nmovs);
        nmovs++;
        movact = nmovs;
    }//registraMovimiento

    /**
     * Applies recorded move n to tablero. Castling and en passant are recognised from the board
     * itself, so the same call serves both new moves and replay.
     */
    private void mueve(int n) {
        if (pieza[n] == 8) {
            // A white king moving along rank 0 from e to g with f1 and g1 empty and a rook on h1
            // also takes the rook to f1; from e to c with b1, c1, d1 empty and a rook on a1, the
            // rook goes to d1.
            if (desde[n][1] == 0 && desde[n][1] == hasta[n][1]) {
                if (desde[n][0] == 4 && hasta[n][0] == 6 && tablero[5][0] == 0 && tablero[6][0] == 0 && tablero[7][0] == 5) {
                    tablero[7][0] = 0;
                    tablero[5][0] = 5;
                } else if (desde[n][0] == 4 && hasta[n][0] == 2 && tablero[3][0] == 0 && tablero[2][0] == 0 && tablero[1][0] == 0 && tablero[0][0] == 5) {
                    tablero[0][0] = 0;
                    tablero[3][0] = 5;
                }
            }
        } else if (pieza[n] == -8) {
            // Same rule for black on rank 7 with negated codes.
            if (desde[n][1] == 7 && desde[n][1] == hasta[n][1]) {
                if (desde[n][0] == 4 && hasta[n][0] == 6 && tablero[5][7] == 0 && tablero[6][7] == 0 && tablero[7][7] == -5) {
                    tablero[7][7] = 0;
                    tablero[5][7] = -5;
                } else if (desde[n][0] == 4 && hasta[n][0] == 2 && tablero[3][7] == 0 && tablero[2][7] == 0 && tablero[1][7] == 0 && tablero[0][7] == -5) {
                    tablero[0][7] = 0;
                    tablero[3][7] = -5;
                }
            }
        } else if (pieza[n] == 1) {
            // A white pawn moving sideways onto an empty square with a black pawn directly behind
            // it removes that pawn. Example: e5 to d6 with d6 empty and -1 on d5 clears d5.
            if (desde[n][0] != hasta[n][0] && tablero[hasta[n][0]][hasta[n][1]] == 0 && tablero[hasta[n][0]][hasta[n][1] - 1] == -1)
                tablero[hasta[n][0]][hasta[n][1] - 1] = 0;
        } else if (pieza[n] == -1 && desde[n][0] != hasta[n][0] && tablero[hasta[n][0]][hasta[n][1]] == 0 && tablero[hasta[n][0]][hasta[n][1] + 1] == 1)
            tablero[hasta[n][0]][hasta[n][1] + 1] = 0;

        // The moved piece is replaced by the promotion piece when one is recorded.
        tablero[desde[n][0]][desde[n][1]] = 0;
        tablero[hasta[n][0]][hasta[n][1]] = corona[n] != 0 ? corona[n] : pieza[n];
    }

    /**
     * Restores the board from the saved start position; overloaded by the public version that sets
     * it.
     */
    private void posicionInicial() {
        int n = 0;
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                tablero[j][i] = posinicial[n++];
    }//posicionInicial

    /**
     * Shows the start position but keeps every recorded move so adelante can replay them.
     */
    public void primero() {
        movact = 0;
        posicionInicial();
        refrescamesa();
    }

    /**
     * Moves are not undone; the board is rebuilt from the start by replaying one move fewer.
     */
    public void atras() {
        if (movact == 0) return;
        movact--;
        posicionInicial();
        for (int i = 0; i < movact; i++) mueve(i);
        refrescamesa();
    }

    /**
     * Plays the next recorded move, if there is one.
     */
    public void adelante() {
        if (movact == nmovs) return;
        mueve(movact);
        movact++;
        refrescamesa();
    }

    /**
     * Deletes the last recorded move for good and shows the position at the new end, whatever
     * movact was.
     */
    public void retrocede() {
        if (nmovs == 0) return;
        nmovs--;
        posicionInicial();
        for (int i = 0; i < nmovs; i++) mueve(i);
        movact = nmovs;
        refrescamesa();
    }

    /**
     * Puts piezaseleccionada (unsigned, 0 clears the square) in colour colorcomponiendo on the
     * tapped square.
     */
    private void compon(int ratonx, int ratony) {
        int columna, fila;
        if (!tabinvertido) {
            columna = ratonx / dim_escaque;
            fila = 7 - ratony / dim_escaque;
        }//posición dentro del tablero
        else {
            columna = 7 - ratonx / dim_escaque;
            fila = ratony / dim_escaque;
        }
        if (columna >= 0 && columna <= 7 && fila >= 0 && fila <= 7) {
            // Placing a piece coded 2 to 7 right after a white pawn went from rank index 6 to 7,
            // or a black pawn from 1 to 0, records it as that move's promotion so replay and
            // jugadas show it. Its colour must match the pawn's; the tapped square is not checked.
            if (Math.abs(piezaseleccionada) > 1 && Math.abs(piezaseleccionada) < 8 && nmovs > 0) //los peones pudieran haberse cambiado.
            {
                int n = nmovs - 1;
                int colocada = colorcomponiendo == 0 ? piezaseleccionada : -piezaseleccionada;  //la herramienta no lleva signo.
                if (pieza[n] == 1 && colocada > 1) {//el blanco es positivo, luego mayor.
                    if (desde[n][1] == 6 && hasta[n][1] == 7)
                        corona[n] = colocada;
                } else if (pieza[n] == -1 && colocada < -1) {
                    if (desde[n][1] == 1 && hasta[n][1] == 0)
                        corona[n] = colocada;
                }
            }
            tablero[columna][fila] = colorcomponiendo == 0 ? piezaseleccionada : -piezaseleccionada;
        }
    }

    /**
     * Indexed by absolute piece code: pawns get no letter, 4 and 5 both give R, 7 and 8 both give
     * K.
     */
    private final String[] inicialsj = {"", "", "N", "B", "R", "R", "Q", "K", "K"};//escritura jugadas.

    /**
     * Writes the recorded moves in long algebraic form, numbered every two moves and ended by
     * "*\n". Example for e2-e4, e7-e5, g1-f3: "1. e2-e4 e7-e5 2. Ng1-f3 *\n". It leaves
     * piezaseleccionada set to the last listed piece.
     */
    public String jugadas() {
        int col, fil, colf, filf, pco;
        String ap, jugal;
        char por;
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (int i = 0; i < nmovs; i++) {
            if ((i % 2) == 0) sb.append(String.format(Locale.US, "%d. ", ++n));
            piezaseleccionada = pieza[i];
            col = desde[i][0];
            fil = desde[i][1];
            colf = hasta[i][0];
            filf = hasta[i][1];
            pco = Math.abs(corona[i]);
            ap = "";
            // A pawn changing file onto an empty square is taken as en passant and gets " ap"
            // after the move.
            if (captura[i] != 0) por = 'x';
            else if ((piezaseleccionada == 1 || piezaseleccionada == -1) && col != colf) {
                por = 'x';
                ap = " ap";
            } else
                por = '-';
            if (pco == 0) {
                // A king leaving e1 or e8 for the g file is written O-O and for the c file O-O-O;
                // the destination rank is not checked.
                if (piezaseleccionada == 8 && fil == 0 && col == 4 && colf == 6)
                    jugal = "O-O";
                else if (piezaseleccionada == -8 && fil == 7 && col == 4 && colf == 6)
                    jugal = "O-O";
                else if (piezaseleccionada == 8 && fil == 0 && col == 4 && colf == 2)
                    jugal = "O-O-O";
                else if (piezaseleccionada == -8 && fil == 7 && col == 4 && colf == 2)
                    jugal = "O-O-O";
                else jugal = inicialsj[Math.abs(piezaseleccionada)] + new String(new char[]{(char) (col + 'a'), (char) (fil + '1'), por, (char) (colf + 'a'), (char) (filf + '1')}) + ap;
            } else {
                // Promotions add '=' and the letter for the new piece, e.g. e7-e8=Q for code 6.
                jugal = inicialsj[Math.abs(piezaseleccionada)] + new String(new char[]{(char) (col + 'a'), (char) (fil + '1'), por, (char) (colf + 'a'), (char) (filf + '1'), '=', inicialsj[pco].charAt(0)}) + ap;
            }
            sb.append(String.format(Locale.US, "%s ", jugal));
        }
        sb.append("*\n");
        return sb.toString();
    }

    //TORNEOS: desplazamiento de una pieza sobre el tablero mediante animación
    public void paseaPieza(int pieza, int indpar, int indlleg, int llega, boolean trazar) {
        // pieza 0 means nothing to move. indpar and indlleg are square indices rank*8 + column;
        // llega is the code placed on arrival, which may differ from pieza. The start square is
        // emptied at once, the arrival square now or when the animation ends.
        if (pieza == 0) return;
        tablero[indpar % 8][indpar / 8] = 0;
        if (trazar) trazaMovimiento(pieza, indpar, indlleg, llega);
        else {
            tablero[indlleg % 8][indlleg / 8] = llega;
            refrescamesa();
        }
    }

    /**
     * Animates the floating image between the two squares' piece positions.
     */
    private void trazaMovimiento(int piezasale, int indpar, int indlleg, int piezallega) {
        // A previous animation still running is cancelled and its arrival piece written now, so
        // that piece is not lost when the pending fields are overwritten.
        if (desplazando == 1) {
            principal.imgvolantetorneo.clearAnimation();
            principal.imgvolantetorneo.setVisibility(INVISIBLE);
            tablero[indllegdes % 8][indllegdes / 8] = piezallegades;
            refrescamesa();
        }
        indllegdes = indlleg;
        piezallegades = piezallega;
        desplazando = 1;
        float x1 = izq(indpar);
        float y1 = arrb(indpar);
        float x2 = izq(indlleg);
        float y2 = arrb(indlleg);
        Animation anim = new TranslateAnimation(x1, x2, y1, y2);
        anim.setZAdjustment(Animation.ZORDER_TOP);
        x2 = (x2 - x1);
        y2 = (y2 - y1);
        // Duration grows with distance: pixel length times ChessPos3D.tiempopp divided by 4, in
        // ms; one horizontal step on 47 px squares gives 47*tiempopp/4.
        anim.setDuration((long) (Math.sqrt(x2 * x2 + y2 * y2) * ChessPos3D.tiempopp / 4.0));
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(final Animation animation) {
                refrescamesa();
                principal.imgvolantetorneo.setVisibility(VISIBLE);
            }

            public void onAnimationRepeat(final Animation animation) {
            }

            // The arrival piece appears on the board only once the flight ends, then no animation
            // is marked pending.
            public void onAnimationEnd(final Animation animation) {
                principal.imgvolantetorneo.setVisibility(INVISIBLE);
                tablero[indllegdes % 8][indllegdes / 8] = piezallegades;
                refrescamesa();
                desplazando = 0;
            }
        });
        // The flying image shows the departing piece, not the arrival code.
        principal.imgvolantetorneo.setImageBitmap(piezaImg(piezasale));
        principal.imgvolantetorneo.startAnimation(anim);
    }

    /**
     * Left edge in view pixels of the piece image on square indice (column indice % 8), mirrored
     * when flipped. With the sizes from the scaling example, not flipped, e2 (index 12) gives 2 +
     * 48 + 4*47 + 3 = 241.
     */
    public int izq(int indice) {
        if (!tabinvertido)
            return marco_izq + margen_izq + (indice % 8) * dim_escaque + margen_pz;
        return marco_izq + margen_izq + (7 - (indice % 8)) * dim_escaque + margen_pz;
    }

    /**
     * Top edge of the piece image on square indice (rank indice / 8); rank 0 is lowest unless
     * flipped. With the same sizes, e2 gives 2 + 48 + 6*47 + 3 = 335.
     */
    public int arrb(int indice) {
        if (!tabinvertido)
            return marco_sup + margen_sup + (7 - (indice / 8)) * dim_escaque + margen_pz;
        return marco_sup + margen_sup + (indice / 8) * dim_escaque + margen_pz;
    }
}//class Mesita()
