/*
 * Robolectric tests that run the app's game viewer end to end. A three-game PGN text is written
 * under external storage and reaches the app through its own file browser, the system picker,
 * shared text or a restart. The chosen game is then stepped through. Helpers chain: abre presses
 * the open button and walks the browser rows, and elige picks a row in the game list and fakes the
 * WebView finishing its load. Assertions read private fields by reflection: regactual, the 3D
 * board array, and the HTML handed to the WebView.
 */
package alberto.interajedrez.chesspos3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PartidasTest {
    /**
     * Game one has a comment with |K| and |Q| markers and a variation on Black's second move. Game
     * two has three plies. Game three lacks Site, Date and Round tags, and its 3. Bc5 cannot be
     * played. Tests cut the text at "[Event \"Dos" to keep only the games before or from the
     * second one.
     */
    static final String PGN = "[Event \"Uno\"]\n[Site \"Casa\"]\n[Date \"2026.01.02\"]\n[Round \"3\"]\n"
            + "[White \"Blanco\"]\n[Black \"Negro\"]\n[Result \"1-0\"]\n\n"
            + "1. e4 e5 2. Nf3 {un |K| y una |Q|} Nc6 (2... d6 3. d4) 3. Bb5 a6 1-0\n\n"
            + "[Event \"Dos\"]\n[Site \"Club\"]\n[Date \"2026.02.03\"]\n[Round \"4\"]\n"
            + "[White \"Rojo\"]\n[Black \"Verde\"]\n[Result \"1/2-1/2\"]\n\n"
            + "1. d4 d5 2. c4 1/2-1/2\n\n"
            + "[Event \"Tres\"]\n[White \"Mal\"]\n[Black \"Hecho\"]\n[Result \"*\"]\n\n1. e4 e5 2. Nf3 Nc6 3. Bc5 a6 *\n";

    /**
     * Replaced by a fresh activity after every simulated restart.
     */
    private ChessPos3D app;

    @Before
    public void procesoNuevo() {
        // el explorador recuerda su carpeta en campos estáticos: cada prueba empieza como un proceso nuevo
        ReflectionHelpers.setStaticField(ChessPos3D.class, "punteroDir", -1);
    }

    /**
     * Writes into a "partidas" folder under external storage, creating it if needed and
     * overwriting a file of the same name.
     */
    private static File escribe(String nombre, byte[] datos) throws Exception {
        File d = new File(Environment.getExternalStorageDirectory(), "partidas");
        d.mkdirs();
        File f = new File(d, nombre);
        try (FileOutputStream s = new FileOutputStream(f)) { s.write(datos); }
        return f;
    }

    /**
     * The popup is found by field name and must be showing, so a test fails here if the window
     * never opened.
     */
    private ListView lista(String ventana, int id) {
        PopupWindow p = ReflectionHelpers.getField(app, ventana);
        assertTrue(p.isShowing());
        return (ListView) p.getContentView().findViewById(id);
    }

    /**
     * Unlike lista, this does not check that the browser popup is showing.
     */
    private <T extends View> T enExplorador(int id) {
        return ((PopupWindow) ReflectionHelpers.getField(app, "menuficheros")).getContentView().findViewById(id);
    }

    /** Pulsa en la fila del explorador que lleva ese nombre. */
    private void pulsaFichero(String nombre) {
        // The position is looked up in the names array the browser displays, so the test does not
        // depend on row order.
        int i = Arrays.asList((String[]) ReflectionHelpers.getField(app, "nbficheros")).indexOf(nombre);
        lista("menuficheros", R.id.listaficheros).performItemClick(null, i, i);
    }

    /** Abre el fichero con el explorador de la aplicación y deja a la vista su lista de partidas. */
    private void abre(File f) {
        // The browser starts in the external storage root, the folder that holds "partidas", so
        // one folder click and one file click reach the file.
        app.findViewById(R.id.bleeficheros).performClick();
        pulsaFichero(f.getParentFile().getName());
        pulsaFichero(f.getName());
    }

    /** Elige la partida n de la lista y hace de WebView: la página termina de cargar. */
    private void elige(int n) {
        // The row view is null; both position and id are n.
        lista("ventanapartidas", R.id.listapartidas).performItemClick(null, n, n);
        cargada();
    }

    /**
     * Robolectric's WebView loads nothing, so the app's own onPageFinished is called by hand; the
     * URL passed is arbitrary.
     */
    private void cargada() {
        WebView wb = app.findViewById(R.id.web);
        WebViewClient c = shadowOf(wb).getWebViewClient();
        c.onPageFinished(wb, "about:blank");
    }

    /**
     * Only the last loadDataWithBaseURL call is kept, so this reflects the most recent page.
     */
    private String pagina() {
        return shadowOf((WebView) app.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Indexed [column][row], with a1 at [0][0]; positive values are White, negative Black, and 1
     * is a pawn.
     */
    private int[][] tablero3d() {
        return ((Mesa3D) app.findViewById(R.id.mesa3d)).traza3d.tablero;
    }

    private String fila(int n, int col) {
        ListView lv = lista("ventanapartidas", R.id.listapartidas);
        // Builds a fresh row view from the adapter and reads the TextView for that column.
        return ((TextView) lv.getAdapter().getView(n, null, lv).findViewById(col)).getText().toString();
    }

    private int regactual() {
        // Ply index within the game: 0 is the starting position, and each step forward adds 1.
        return ReflectionHelpers.getField(app, "regactual");
    }

    private void pulsa(int id) {
        app.findViewById(id).performClick();
    }

    private boolean sono(int sonido) {
        // The pool is static and keeps every play made during the test until clearPlayed is
        // called.
        SoundPool sp = ReflectionHelpers.getStaticField(ChessPos3D.class, "mSoundPool");
        return shadowOf(sp).wasResourcePlayed(sonido);
    }

    private void abreYElige(int n) throws Exception {
        File f = escribe("prueba.pgn", PGN.getBytes(StandardCharsets.ISO_8859_1));
        app = Arranque.arranca();
        abre(f);
        elige(n);
    }

    @Test
    public void abreUnPgnDesdeElExploradorYMuestraLaPartida() throws Exception {
        File f = escribe("prueba.pgn", PGN.getBytes(StandardCharsets.ISO_8859_1));
        app = Arranque.arranca();
        abre(f);
        // All three games are listed. The result column shortens "1/2-1/2" to "1/2".
        assertEquals(3, lista("ventanapartidas", R.id.listapartidas).getAdapter().getCount());
        assertEquals("Dos", fila(1, R.id.colevento));
        assertEquals("Rojo", fila(1, R.id.colblancas));
        assertEquals("1/2", fila(1, R.id.colresultado));
        elige(0);
        assertTrue(pagina().contains("<b>Blanco - Negro</b>"));
        assertTrue(pagina().contains("Uno r: 3"));
        // |K| del comentario es el rey y |Q| la dama
        assertTrue(pagina().contains("un <span class=\"funtxt\">&#9818;</span> y una <span class=\"funtxt\">&#9819;</span>"));
        // After loading, the board is at ply 0, with the pawn still on e2 ([4][1]) and e4 empty.
        assertEquals(0, regactual());
        assertEquals(1, tablero3d()[4][1]);
        assertEquals(0, tablero3d()[4][3]);
    }

    @Test
    public void elBotonDeListaReabreLasPartidas() throws Exception {
        abreYElige(0);
        // Once a game is chosen, the list button is enabled and reopens the same game list that
        // elige uses.
        assertTrue(app.findViewById(R.id.blistapartidas).isEnabled());
        pulsa(R.id.blistapartidas);
        elige(1);
        assertTrue(pagina().contains("<b>Rojo - Verde</b>"));
    }

    @Test
    public void recorreLaPartidaConBotonesYEnlaces() throws Exception {
        abreYElige(0);
        pulsa(R.id.badelante);
        // One step plays 1. e4: the pawn leaves e2 for e4.
        assertEquals(1, regactual());
        assertEquals(0, tablero3d()[4][1]);
        assertEquals(1, tablero3d()[4][3]);
        // 12 is e2 numbered as column plus 8 times row, 4 + 8 × 1.
        assertEquals(12, ((Mesa3D) app.findViewById(R.id.mesa3d)).traza3d.umdesde);
        assertTrue(sono(R.raw.sonidomovcv));
        pulsa(R.id.bultimo);
        // The main line has six plies (1. e4 e5 2. Nf3 Nc6 3. Bb5 a6), so the last one is 6, with
        // a black pawn on a6.
        assertEquals(6, regactual());
        assertEquals(-1, tablero3d()[0][5]);
        pulsa(R.id.batras);
        assertEquals(5, regactual());
        assertEquals(0, tablero3d()[0][5]);
        // enlace de la variante 2... d6
        WebView wb = app.findViewById(R.id.web);
        // Returning true means the app consumed the link. Variation plies are numbered after the
        // six of the main line, so 2... d6 is 7.
        assertTrue(shadowOf(wb).getWebViewClient().shouldOverrideUrlLoading(wb, "http://J7/"));
        assertEquals(7, regactual());
        // d6 holds a black pawn and c6 stays empty, since the variation replaces 2... Nc6.
        assertEquals(-1, tablero3d()[3][5]);
        assertEquals(0, tablero3d()[2][5]);
        pulsa(R.id.bprimero);
        assertEquals(0, regactual());
        assertEquals(1, tablero3d()[4][1]);
    }

    @Test
    public void losExtremosDeLaPartidaSuenanYNoMueven() throws Exception {
        abreYElige(1);
        // Stepping back from ply 0 stays at 0 and plays the error sound.
        pulsa(R.id.batras);
        assertEquals(0, regactual());
        assertTrue(sono(R.raw.sonidoerrorcv));
        pulsa(R.id.bultimo);
        assertEquals(3, regactual());
        SoundPool sp = ReflectionHelpers.getStaticField(ChessPos3D.class, "mSoundPool");
        // Clears the earlier error sound, so the next check proves a new one was played.
        shadowOf(sp).clearPlayed();
        pulsa(R.id.badelante);
        assertEquals(3, regactual());
        assertTrue(sono(R.raw.sonidoerrorcv));
        // The board is unchanged, with the white pawn still on c4 after 2. c4.
        assertEquals(1, tablero3d()[2][3]);
    }

    @Test
    public void reproduccionAutomaticaAvanzaYSeDetiene() throws Exception {
        abreYElige(1);
        // la primera jugada tarda en Robolectric: se hace antes de medir el tiempo entre jugadas
        pulsa(R.id.badelante);
        // One move is played and undone first, as the existing comment explains.
        pulsa(R.id.bprimero);
        // Set before bauto is pressed.
        ReflectionHelpers.setField(app, "frecavanaut", 300);
        pulsa(R.id.bauto);
        // bprimero stays disabled while autoplay runs and becomes enabled again when it stops,
        // here at the last ply 3.
        assertTrue(!app.findViewById(R.id.bprimero).isEnabled());
        Arranque.espera(() -> app.findViewById(R.id.bprimero).isEnabled());
        assertEquals(3, regactual());
        assertEquals(1, tablero3d()[2][3]);
        // se detiene pulsando otra vez
        pulsa(R.id.bprimero);
        // A longer interval leaves time to stop after the first move; the second bauto press stops
        // playback short of ply 3.
        ReflectionHelpers.setField(app, "frecavanaut", 400);
        pulsa(R.id.bauto);
        Arranque.espera(() -> regactual() >= 1);
        pulsa(R.id.bauto);
        Arranque.espera(() -> app.findViewById(R.id.bprimero).isEnabled());
        assertTrue(regactual() < 3);
    }

    @Test
    public void vista2DConservaLaPosicionYGiraElTablero() throws Exception {
        abreYElige(0);
        pulsa(R.id.badelante);
        pulsa(R.id.badelante);
        pulsa(R.id.badelante);
        // After three plies (1. e4 e5 2. Nf3) the view switches to 2D, and once the 2D board
        // settles it must match the 3D one column by column.
        pulsa(R.id.b2D);
        Mesa mesa = app.findViewById(R.id.mesa);
        assertEquals(View.VISIBLE, mesa.getVisibility());
        Arranque.espera(() -> mesa.desplazando == 0);
        for (int c = 0; c < 8; c++) assertTrue(Arrays.equals(tablero3d()[c], mesa.tablero[c]));
        // bgira en 2D gira el tablero 2D: a1 pasa arriba a la derecha
        int x = mesa.izq(0), yy = mesa.arrb(0);
        pulsa(R.id.bgira);
        assertTrue(mesa.tabinvertido);
        assertEquals(x, mesa.izq(63));
        assertEquals(yy, mesa.arrb(63));
        // 2... Nc6 while the board is flipped empties b8 ([1][7]) and fills c6 ([2][5]).
        pulsa(R.id.badelante);
        Arranque.espera(() -> mesa.desplazando == 0);
        assertEquals(0, mesa.tablero[1][7]);
        assertTrue(mesa.tablero[2][5] != 0);
        pulsa(R.id.bgira);
        assertTrue(!mesa.tabinvertido);
        assertEquals(x, mesa.izq(0));
        // Back in 3D, the board also carries the move made in 2D.
        pulsa(R.id.b2D);
        assertEquals(View.VISIBLE, app.findViewById(R.id.mesa3d).getVisibility());
        assertEquals(0, tablero3d()[1][7]);
        Traza3D t = ((Mesa3D) app.findViewById(R.id.mesa3d)).traza3d;
        float y = t.getAngle(1);
        pulsa(R.id.bgira);
        // In 3D, bgira adds 180 to angle 1 modulo 360; for example 30 becomes 210 and 270 becomes
        // 90.
        assertEquals((y + 180f) % 360f, t.getAngle(1), 0.01f);
    }

    @Test
    public void borraUnFicheroTrasConfirmar() throws Exception {
        File f = escribe("borrame.pgn", PGN.getBytes(StandardCharsets.ISO_8859_1));
        app = Arranque.arranca();
        pulsa(R.id.bleeficheros);
        pulsaFichero("partidas");
        ListView lv = lista("menuficheros", R.id.listaficheros);
        int i = Arrays.asList((String[]) ReflectionHelpers.getField(app, "nbficheros")).indexOf("borrame.pgn");
        // The long-click listener is called directly with a null view, which opens the
        // confirmation dialog.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the file is gone; after that, the browser names no longer include it.
        Arranque.espera(() -> !f.exists());
        assertTrue(!Arrays.asList((String[]) ReflectionHelpers.getField(app, "nbficheros")).contains("borrame.pgn"));
        // atrás y a la carpeta de inicio
        TextView ruta = enExplorador(R.id.rdiractual);
        String raiz = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Going up from "partidas" reaches the root; homedir also returns to the root from inside
        // the folder.
        enExplorador(R.id.retrocededir).performClick();
        assertEquals(raiz, ruta.getText().toString());
        pulsaFichero("partidas");
        assertEquals(raiz + "/partidas", ruta.getText().toString());
        enExplorador(R.id.homedir).performClick();
        assertEquals(raiz, ruta.getText().toString());
    }

    @Test
    public void textoCompartidoAbreLaPartida() {
        // Only games two and three are shared. The app shows the first of them at start without
        // going through the list.
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, PGN.substring(PGN.indexOf("[Event \"Dos")));
        app = Arranque.arranca(i);
        assertTrue(pagina().contains("<b>Rojo - Verde</b>"));
        // The page load is faked before moving, as elige does.
        cargada();
        pulsa(R.id.bultimo);
        assertEquals(1, tablero3d()[2][3]);
    }

    @Test
    public void elExploradorDelSistemaAbreElFicheroElegido() throws Exception {
        File f = escribe("prueba.pgn", PGN.getBytes(StandardCharsets.ISO_8859_1));
        app = Arranque.arranca();
        pulsa(R.id.bleeficheros);
        // The system-picker button asks for ACTION_GET_CONTENT with any MIME type.
        enExplorador(R.id.explorador).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.getAction());
        assertEquals("*/*", pedido.intent.getType());
        shadowOf(app).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertEquals(3, lista("ventanapartidas", R.id.listapartidas).getAdapter().getCount());
        elige(2);
        assertTrue(pagina().contains("<b>Mal - Hecho</b>"));
        // el selector del sistema suele dar un documento content://, que no es un fichero local
        Uri doc = Uri.parse("content://documentos/document/dos.pgn");
        // The content Uri serves games two and three, so the list shows two rows.
        shadowOf(app.getContentResolver()).registerInputStream(doc,
                new ByteArrayInputStream(PGN.substring(PGN.indexOf("[Event \"Dos")).getBytes(StandardCharsets.ISO_8859_1)));
        pulsa(R.id.bleeficheros);
        enExplorador(R.id.explorador).performClick();
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals(2, lista("ventanapartidas", R.id.listapartidas).getAdapter().getCount());
        elige(0);
        assertTrue(pagina().contains("<b>Rojo - Verde</b>"));
    }

    @Test
    public void alReiniciarVuelveAlUltimoFicheroPartidaYJugada() throws Exception {
        abreYElige(1);
        pulsa(R.id.badelante);
        pulsa(R.id.badelante);
        // Destroying the activity through its lifecycle lets it store the file, game and ply it
        // was on before the next start.
        Arranque.controlador.pause().stop().destroy();
        app = Arranque.arranca();
        assertTrue(pagina().contains("<b>Rojo - Verde</b>"));
        cargada();
        // The ply is checked only after the page load is faked. It is back at 2, with the black
        // pawn on d5 ([3][4]).
        assertEquals(2, regactual());
        assertEquals(-1, tablero3d()[3][4]);
    }

    @Test
    public void reiniciarSinPartidaValidaMuestraLaLista() throws Exception {
        // lista cerrada sin elegir: se guarda -1
        File f = escribe("prueba.pgn", PGN.getBytes(StandardCharsets.ISO_8859_1));
        app = Arranque.arranca();
        abre(f);
        ((PopupWindow) ReflectionHelpers.getField(app, "ventanapartidas")).dismiss();
        Arranque.controlador.pause().stop().destroy();
        app = Arranque.arranca();
        // The stored -1 leads to the game list on restart.
        assertEquals(3, lista("ventanapartidas", R.id.listapartidas).getAdapter().getCount());
        // la partida guardada ya no está en el fichero (sería el centinela final)
        elige(1);
        Arranque.controlador.pause().stop().destroy();
        // The file is rewritten with game one only, so the stored index 1 no longer names a game
        // and the list comes back with one row.
        escribe("prueba.pgn", PGN.substring(0, PGN.indexOf("[Event \"Dos")).getBytes(StandardCharsets.ISO_8859_1));
        app = Arranque.arranca();
        assertEquals(1, lista("ventanapartidas", R.id.listapartidas).getAdapter().getCount());
    }

    @Test
    public void ficheroUtf8ConMarcaListaSuPrimeraPartida() throws Exception {
        // The accented name is two bytes in UTF-8, and the three bytes placed in front are the
        // UTF-8 byte order mark.
        byte[] texto = PGN.replace("Blanco", "Bl\u00e1nco").getBytes(StandardCharsets.UTF_8);
        byte[] datos = new byte[texto.length + 3];
        datos[0] = (byte) 0xEF; datos[1] = (byte) 0xBB; datos[2] = (byte) 0xBF;
        System.arraycopy(texto, 0, datos, 3, texto.length);
        File f = escribe("marca.pgn", datos);
        app = Arranque.arranca();
        abre(f);
        assertEquals(3, lista("ventanapartidas", R.id.listapartidas).getAdapter().getCount());
        // The name reads correctly, and the first game's tags survive the mark in front of
        // "[Event".
        assertEquals("Bl\u00e1nco", fila(0, R.id.colblancas));
        elige(0);
        assertTrue(pagina().contains("Uno r: 3"));
    }

    @Test
    public void partidaConJugadaErroneaSeVeHastaElError() throws Exception {
        abreYElige(2);
        // 3. Bc5 es imposible: la partida se ve y se recorre hasta 2... Nc6
        assertTrue(pagina().contains("<b>Mal - Hecho</b>"));
        pulsa(R.id.bultimo);
        // Replay stops after four plies, with the black knight (-2) on c6 and c5 still empty.
        assertEquals(4, regactual());
        assertEquals(-2, tablero3d()[2][5]);
        assertEquals(0, tablero3d()[2][4]);
    }
}
