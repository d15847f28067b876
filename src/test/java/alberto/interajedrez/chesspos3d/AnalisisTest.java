/*
 * Robolectric tests of the analysis panel, driven by a real UCI engine running as a child process.
 * A shared PGN is opened, the 2D view jumps to its last move and analysis starts. The tests then
 * read the panel's text views, stop and resume the engine, step through a chosen line, change the
 * CPU count, save the analysis as PGN and parse it again, and set up a custom position. Private
 * and static fields of ChessPos3D are reached through ReflectionHelpers. After each test the panel
 * is closed if it is showing, and the test waits until no child process is alive, so no engine
 * outlives its test.
 */
package alberto.interajedrez.chesspos3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Issue 6: análisis con el motor real (Stockfish) y preparación de posiciones. */
@RunWith(RobolectricTestRunner.class)
public class AnalisisTest {
    // Tras 3... Nf6 las blancas dan mate con 4. Qxf7#.
    static final String PARTIDA = "[Event \"Prueba\"]\n[Site \"Casa\"]\n[White \"Blanco\"]\n[Black \"Negro\"]\n[Result \"*\"]\n\n"
            + "1. e4 e5 2. Bc4 Nc6 3. Qh5 Nf6 *\n";

    /**
     * cierra reads this field, so it stays null in tests that never start the app.
     */
    private ChessPos3D app;

    /** Abre la partida compartida en la vista 2D en su última jugada y pulsa analizar. */
    private void analizaPartida() {
        // An ACTION_SEND intent with plain text hands PARTIDA to the app as shared text.
        app = Arranque.arranca(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, PARTIDA));
        WebView wb = app.findViewById(R.id.web);
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand with the last
        // loaded URL before the wait for regactual to reach 0.
        shadowOf(wb).getWebViewClient().onPageFinished(wb, shadowOf(wb).getLastLoadedUrl());
        Arranque.espera(() -> app.regactual == 0);
        app.findViewById(R.id.b2D).performClick();
        app.findViewById(R.id.bultimo).performClick();
        app.findViewById(R.id.banaliza).performClick();
        // "#1" is mate in one, matching 4. Qxf7#. A non-empty third line shows that all three
        // lines have been reported.
        esperaMotor(() -> texto(R.id.fpascore1).equals("#1") && texto(R.id.fpalinea3).length() > 0);
    }

    /** El motor corre en otro proceso y la máquina está cargada: hasta 30 s. */
    private static void esperaMotor(BooleanSupplier condicion) {
        // Runs up to three rounds of Arranque.espera at 10 s each. The AssertionError from the
        // first two rounds is swallowed and the one from the third propagates.
        for (int i = 0; ; i++) {
            try { Arranque.espera(condicion); return; } catch (AssertionError e) { if (i == 2) throw e; }
        }
    }

    private View panel() {
        // panelanalisis is a static PopupWindow on ChessPos3D, and its content view holds the
        // panel's widgets.
        return ((PopupWindow) ReflectionHelpers.getStaticField(ChessPos3D.class, "panelanalisis")).getContentView();
    }

    private String texto(int id) {
        return ((TextView) panel().findViewById(id)).getText().toString();
    }

    private void pulsa(int id) {
        // Each click first asserts that the button is enabled, so every press also checks the
        // panel's enabled state.
        assertTrue(panel().findViewById(id).isEnabled());
        panel().findViewById(id).performClick();
    }

    private int[][] tablero() {
        // The board is indexed [file][rank] from a1, as the later assertions show: the queen on h5
        // is tablero[7][4].
        return ((Mesa) app.findViewById(R.id.mesa)).tablero;
    }

    private static boolean motorVivo() {
        // Any live descendant of the test JVM counts as the engine.
        return ProcessHandle.current().descendants().anyMatch(ProcessHandle::isAlive);
    }

    @After
    public void cierra() {
        // mostrandoanalisis is read by reflection, so the close button is pressed only while the
        // panel is showing. Pressing it stops the engine.
        if (app != null && (boolean) ReflectionHelpers.getField(app, "mostrandoanalisis")) pulsa(R.id.bpacerrar);
        // Blocks for up to 10 s until the engine process has exited.
        Arranque.espera(() -> !motorVivo());
    }

    @Test
    public void analizaLaPosicionYMarcaLasLineas() {
        analizaPartida();
        assertTrue(motorVivo());
        // While the engine runs, lines show raw from-to moves, so Qxf7 appears as h5f7.
        assertTrue(texto(R.id.fpalinea1).startsWith("h5f7"));
        assertFalse(texto(R.id.fpascore2).isEmpty());
        assertFalse(texto(R.id.fpascore3).isEmpty());
        assertTrue(Integer.parseInt(texto(R.id.fpanodos)) > 0);
        assertTrue(Integer.parseInt(texto(R.id.fpaprofundidad)) > 0);
        // Mate for White fills the balance bar to 1000.
        assertEquals(1000, ((ProgressBar) panel().findViewById(R.id.fpabalance)).getProgress());
        // Flecha de la primera jugada de la línea: h5 (39) a f7 (53)
        assertEquals(39, ((int[]) ReflectionHelpers.getField(app, "anadesde"))[0]);
        assertEquals(53, ((int[]) ReflectionHelpers.getField(app, "anahasta"))[0]);
    }

    /**
     * Stopping with bpaconmuta rewrites the raw lines as numbered SAN and enables saving and
     * position setup. Pressing it again restarts the engine and disables saving.
     */
    @Test
    public void pararEscribeLasLineasYPulsarOtraVezReanuda() {
        analizaPartida();
        assertFalse(panel().findViewById(R.id.bpasalvar).isEnabled());
        pulsa(R.id.bpaconmuta);
        // La línea se numera desde la jugada de la posición (4, blancas)
        assertTrue(texto(R.id.fpalinea1), texto(R.id.fpalinea1).startsWith("4. Qxf7"));
        assertTrue(texto(R.id.fpalinea2).startsWith("4. "));
        assertTrue(panel().findViewById(R.id.bpasalvar).isEnabled());
        assertTrue(panel().findViewById(R.id.bpaposicion).isEnabled());
        // The old process must be gone before resuming, or motorVivo below could still see it.
        Arranque.espera(() -> !motorVivo());
        pulsa(R.id.bpaconmuta);
        esperaMotor(() -> texto(R.id.fpalinea1).startsWith("h5f7"));
        assertTrue(motorVivo());
        assertFalse(panel().findViewById(R.id.bpasalvar).isEnabled());
    }

    @Test
    public void eligeUnaLineaYLaRecorreConLasFlechas() {
        analizaPartida();
        pulsa(R.id.bpaconmuta);
        String[] linea2 = texto(R.id.fpalinea2).trim().split("\\s+");
        pulsa(R.id.fpalinea2);
        // Copied row by row because tablero() returns the live array that the arrow buttons
        // change.
        int[][] inicial = copia(tablero());
        app.findViewById(R.id.badelante).performClick();
        // One step forward shows the first two tokens of the chosen line, the move number and the
        // first move.
        assertEquals(linea2[0] + " " + linea2[1], texto(R.id.anajugada).trim());
        assertFalse(java.util.Arrays.deepEquals(inicial, tablero()));
        app.findViewById(R.id.bultimo).performClick();
        assertTrue(texto(R.id.anajugada).length() > 0);
        app.findViewById(R.id.batras).performClick();
        // bprimero goes back to the analysed position: no move text, and a board equal to the
        // copy.
        app.findViewById(R.id.bprimero).performClick();
        assertEquals("", texto(R.id.anajugada));
        assertTrue(java.util.Arrays.deepEquals(inicial, tablero()));
        // La línea 1 lleva al mate: la dama blanca (6) acaba en f7
        pulsa(R.id.fpalinea1);
        app.findViewById(R.id.badelante).performClick();
        // The board is updated asynchronously, so the test waits. f7 is tablero[5][6].
        Arranque.espera(() -> tablero()[5][6] == 6);
    }

    private static int[][] copia(int[][] t) {
        int[][] c = new int[8][];
        // Each row is cloned, since cloning only the outer array would share the rows with the
        // live board.
        for (int i = 0; i < 8; i++) c[i] = t[i].clone();
        return c;
    }

    /**
     * CPUs can be changed only while the engine is stopped. bcpumas starts disabled, bcpumenos
     * does not go below 1, and the new count reaches the engine's threads option on resume.
     */
    @Test
    public void lasCpusSeCambianParadoYSeEnvianAlReanudar() {
        analizaPartida();
        assertEquals("1", texto(R.id.numcpus));
        assertFalse(panel().findViewById(R.id.bcpumas).isEnabled());
        pulsa(R.id.bpaconmuta);
        pulsa(R.id.bcpumenos);
        assertEquals("1", texto(R.id.numcpus));
        pulsa(R.id.bcpumas);
        pulsa(R.id.bcpumas);
        assertEquals("2", texto(R.id.numcpus));
        pulsa(R.id.bpaconmuta);
        esperaMotor(() -> texto(R.id.fpalinea1).startsWith("h5f7"));
        Object uci = ReflectionHelpers.getField(app, "uci");
        // currOptions on the uci object records the options that were sent, with "2" stored as a
        // string.
        assertEquals("2", ((java.util.Map<?, ?>) ReflectionHelpers.getField(uci, "currOptions")).get("threads"));
        assertEquals("2", texto(R.id.numcpus));
    }

    @Test
    public void salvaElAnalisisComoPGN() throws Exception {
        analizaPartida();
        pulsa(R.id.bpaconmuta);
        pulsa(R.id.bpasalvar);
        AlertDialog nombre = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nombre).getView()).setText("mate");
        nombre.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The name typed in the dialog becomes chesspos3d/analisis/<name>.pgn on external storage.
        // The file is written asynchronously, hence the wait.
        File f = new File(Environment.getExternalStorageDirectory(), "chesspos3d/analisis/mate.pgn");
        Arranque.espera(f::exists);
        String pgn = new String(Files.readAllBytes(f.toPath()), Charset.forName("windows-1252"));
        // The FEN header holds the analysed position with White to move at move 4. The mate line
        // ends with its score as a comment, followed by the * result.
        assertTrue(pgn, pgn.contains("[FEN \"r1bqkb1r/pppp1ppp/2n2n2/4p2Q/2B1P3/8/PPPP1PPP/RNB1K1NR w KQkq - 0 4\"]"));
        assertTrue(pgn, pgn.contains("4. Qxf7 "));
        assertTrue(pgn, pgn.contains("{#1} *"));
        // El fichero se vuelve a abrir como partida: desde la posición, sin errores, con las variantes
        PartidaPGN p = new PartidaPGN();
        p.inicia();
        // interpretaPGN returns 0 on success here, so a game that starts from a FEN header must
        // parse, with mov[1] as its first half-move.
        assertEquals(0, p.interpretaPGN(pgn, 1, 1, 1, 0, 0, 0));
        assertEquals(0, p.errnum);
        assertEquals("Qxf7", p.mov[1]);
    }

    @Test
    public void cerrarParaElMotorYDevuelveLaPartida() {
        analizaPartida();
        pulsa(R.id.bpaconmuta);
        pulsa(R.id.fpalinea1);
        app.findViewById(R.id.bultimo).performClick();
        pulsa(R.id.bpaconmuta);
        esperaMotor(() -> texto(R.id.fpalinea1).startsWith("h5f7"));
        pulsa(R.id.bpacerrar);
        assertFalse(((PopupWindow) ReflectionHelpers.getStaticField(ChessPos3D.class, "panelanalisis")).isShowing());
        Arranque.espera(() -> !motorVivo());
        assertEquals(6, tablero()[7][4]);   // Qh5
        assertEquals(-2, tablero()[5][5]);  // Nf6
        assertEquals(-1, tablero()[5][6]);  // f7
        assertTrue(app.findViewById(R.id.banaliza).isEnabled());
        assertTrue(app.findViewById(R.id.badelante).isEnabled());
    }

    @Test
    public void unaCuentaDeNodosMayorQueUnIntNoDetieneLaLectura() {
        app = Arranque.arranca();
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so the node count must be parsed and
        // kept as a long, and the pv that follows must still be read.
        ReflectionHelpers.callInstanceMethod(app, "actualizaAnalisis", ReflectionHelpers.ClassParameter.from(String.class,
                "depth 30 multipv 1 score cp 20 nodes 3000000000 nps 900000 pv e2e4 e7e5"));
        assertEquals(3000000000L, ((Number) ReflectionHelpers.getField(app, "nodosanalisis")).longValue());
        assertEquals("e2e4 e7e5", ((String[]) ReflectionHelpers.getField(app, "lineaanalisis"))[0]);
    }

    @Test
    public void losEnroquesSeSiguenJugadaAJugada() {
        // Derechos: 1 K, 2 Q, 4 k, 8 q. El enroque y el rey quitan los dos del bando, la torre el suyo.
        PartidaPGN p = new PartidaPGN();
        assertEquals(0, p.interpretaPGN(PARTIDA.replace("3. Qh5 Nf6", "3. Nf3 Nf6 4. O-O Rg8 5. Nxe5 Ke7"), 1, 1, 1, 0, 0, 0));
        // The rights sum to 15 up to 3...Nf6 (half-move 6). 4. O-O drops 1 + 2, leaving 12.
        // 4...Rg8 moves the h8 rook and drops 4, leaving 8. 5...Ke7 drops the last 8, leaving 0.
        assertEquals(15, p.movenroque[6]);
        assertEquals(12, p.movenroque[7]);
        assertEquals(8, p.movenroque[8]);
        assertEquals(0, p.movenroque[10]);
    }

    /** Toca la casilla (columna, fila) de la mesita como lo haría un dedo. */
    private static void toca(Mesita m, int col, int fila) {
        // Aims at the centre of the square, with rank 0 at the bottom. Example: column 7, row 7
        // gives x = width * 7.5 / 8 and y = height * 0.5 / 8, so h8 is the top-right square.
        float x = m.getWidth() * (col + 0.5f) / 8, y = m.getHeight() * (7.5f - fila) / 8;
        long t = SystemClock.uptimeMillis();
        m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        m.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void preparaUnaPosicionYLaAnaliza() {
        analizaPartida();
        pulsa(R.id.bpaconmuta);
        pulsa(R.id.bpaposicion);
        View pp = ((PopupWindow) ReflectionHelpers.getStaticField(ChessPos3D.class, "panelposicion")).getContentView();
        Mesita m = pp.findViewById(R.id.mesaposicion);
        // Waits for the first layout, so the width and height that toca uses are not zero.
        Arranque.espera(() -> m.getWidth() > 0);
        assertEquals(6, m.tablero[7][4]);
        pp.findViewById(R.id.bvacio).performClick();
        // Sin rey blanco la posición se rechaza y no arranca nada
        pp.findViewById(R.id.bcolor).performClick();
        pp.findViewById(R.id.brey).performClick();
        // toca(m, 7, 7) is h8. The colour button was toggled first, and the later assertion shows
        // that this king is black (-8).
        toca(m, 7, 7);
        pp.findViewById(R.id.bokposicion).performClick();
        assertEquals(Idioma.msg[Idioma.lengua][51], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(((PopupWindow) ReflectionHelpers.getStaticField(ChessPos3D.class, "panelposicion")).isShowing());
        // A rejected position must not start an engine.
        Arranque.espera(() -> !motorVivo());
        assertFalse(motorVivo());
        // Rey blanco g6 y torre a1 contra rey h8: Ra8 es mate
        pp.findViewById(R.id.bcolor).performClick();
        pp.findViewById(R.id.btorre).performClick();
        toca(m, 0, 0);
        pp.findViewById(R.id.brey).performClick();
        toca(m, 6, 5);
        // The piece codes read back are -8 for the black king on h8, 8 for the white king on g6
        // and 5 for the white rook on a1.
        assertEquals(-8, m.tablero[7][7]);
        assertEquals(8, m.tablero[6][5]);
        assertEquals(5, m.tablero[0][0]);
        pp.findViewById(R.id.bokposicion).performClick();
        esperaMotor(() -> texto(R.id.fpascore1).equals("#1"));
        // a1a8 is Ra8 in from-to form. After stopping it reads 1. Ra8, numbered from move 1 of the
        // new position.
        assertTrue(texto(R.id.fpalinea1).startsWith("a1a8"));
        // The main board now shows the position that was set up.
        assertEquals(-8, tablero()[7][7]);
        pulsa(R.id.bpaconmuta);
        assertTrue(texto(R.id.fpalinea1), texto(R.id.fpalinea1).startsWith("1. Ra8"));
        // Al volver al panel sale la posición analizada, sin casilla al paso
        pulsa(R.id.bpaposicion);
        pp = ((PopupWindow) ReflectionHelpers.getStaticField(ChessPos3D.class, "panelposicion")).getContentView();
        assertEquals("", ((TextView) pp.findViewById(R.id.casalpaso)).getText().toString());
        assertEquals(5, ((Mesita) pp.findViewById(R.id.mesaposicion)).tablero[0][0]);
        ((PopupWindow) ReflectionHelpers.getStaticField(ChessPos3D.class, "panelposicion")).dismiss();
    }
}
