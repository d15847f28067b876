/*
 * Robolectric tests for the tournament view. Six small boards (mesat11 to mesat16) each have a
 * select button, a run button, and castling, turn and en passant controls carrying the same
 * number; a shared toolbar edits whichever board is selected. abreTorneo switches to 2D first,
 * since btorneo is only shown there. toca synthesises a tap at a square's centre, and pieza reads
 * the board array directly. Tests cover selection, composing positions, promotions in the move
 * list, the analysis panel and its stepping, and the messages shown for positions that cannot be
 * analysed.
 */
package alberto.interajedrez.chesspos3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Vista de torneo: seis mesitas, componer una posición, analizarla con el motor y recorrerla. */
@RunWith(RobolectricTestRunner.class)
public class TorneoTest {

    /** Arranca, pasa a 2D si hace falta y pulsa btorneo. */
    private static ChessPos3D abreTorneo() {
        ChessPos3D app = Arranque.arranca();
        // btorneo is not shown in the 3D view, so the 2D button is pressed first.
        if (!app.findViewById(R.id.btorneo).isShown()) app.findViewById(R.id.b2D).performClick();
        Arranque.espera(() -> app.findViewById(R.id.btorneo).isShown());
        pulsa(app, R.id.btorneo);
        Arranque.espera(() -> app.findViewById(R.id.mesat11).isShown());
        return app;
    }

    /** Un toque del dedo en el centro de la casilla ("e4") de la mesita. */
    private static void toca(Mesita m, String nombre) {
        // File letter minus 'a', plus 8 times (rank minus 1); for example "e4" gives 4 + 8 × 3 =
        // 28.
        int casilla = nombre.charAt(0) - 'a' + (nombre.charAt(1) - '1') * 8;
        // Adding half a piece's size moves from the square's top-left corner to its centre.
        float x = m.izq(casilla) + Mesita.dim_pieza / 2f, y = m.arrb(casilla) + Mesita.dim_pieza / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart form a tap, not a drag.
        m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        m.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Pulsa el selector de la mesa y devuelve su tablero. */
    private static Mesita eligeMesa(ChessPos3D app, int idsel, int idmesa) {
        pulsa(app, idsel);
        return app.findViewById(idmesa);
    }

    private static void pulsa(ChessPos3D app, int id) {
        pulsa(app.findViewById(id));
    }

    private static void pulsa(View v) {
        // Asserting enabled first makes a test fail if it presses a button a user could not press.
        assertTrue(v.isEnabled());
        v.performClick();
    }

    private static int pieza(Mesita m, String casilla) {
        // [column][row], as in the test's square names. Positive is White and negative Black: 8 is
        // the king, 6 the queen and 1 a pawn.
        return m.tablero[casilla.charAt(0) - 'a'][casilla.charAt(1) - '1'];
    }

    private static String mensaje() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog is showing. Dismissing it makes a later call return null
        // unless a new dialog opens.
        String s = d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
        if (d != null) d.dismiss();
        return s;
    }

    @Test
    public void abreYSaleDeLaVistaDeTorneo() {
        ChessPos3D app = abreTorneo();
        ViewSwitcher general = app.findViewById(R.id.vistageneral);
        // Child 1 of the switcher is the tournament view, and child 0 is the normal board.
        assertEquals(1, general.getDisplayedChild());
        for (int id : new int[]{R.id.mesat11, R.id.bsel16, R.id.brun11, R.id.bposinicialtorneo, R.id.bsaltorneo})
            assertTrue(app.findViewById(id).isShown());
        pulsa(app, R.id.bsaltorneo);
        Arranque.espera(() -> app.findViewById(R.id.mesa).isShown());
        assertEquals(0, general.getDisplayedChild());
        assertTrue(app.findViewById(R.id.btorneo).isShown());
    }

    @Test
    public void seleccionaMesaYLaDeselecciona() {
        ChessPos3D app = abreTorneo();
        HorizontalScrollView tira = app.findViewById(R.id.scrolltorneo);
        Mesita m11 = app.findViewById(R.id.mesat11), m13 = app.findViewById(R.id.mesat13);
        // Boards that are not selected are disabled, along with their run button.
        assertFalse(m13.isEnabled());
        assertFalse(app.findViewById(R.id.brun13).isEnabled());
        pulsa(app, R.id.bsel13);
        View panel13 = app.findViewById(R.id.panelmesat13);
        // Selecting a board scrolls the strip to its panel, and panel 13 is not at the start, so
        // the scroll really moves.
        Arranque.espera(() -> tira.getScrollX() == panel13.getLeft());
        assertTrue(panel13.getLeft() > 0);
        assertTrue(m13.isEnabled() && m13.estaactiva);
        assertTrue(app.findViewById(R.id.brun13).isEnabled());
        assertTrue(app.findViewById(R.id.casalpaso13).isEnabled());
        assertTrue(((ColorDrawable) app.findViewById(R.id.nummesa13).getBackground()).getColor() != 0);
        // otra mesa: la anterior se desactiva y la tira vuelve al principio
        pulsa(app, R.id.bsel11);
        // Choosing board 11 scrolls back to 0, turns board 13 off and clears its number's colour.
        Arranque.espera(() -> tira.getScrollX() == 0);
        assertFalse(m13.isEnabled() || m13.estaactiva);
        assertEquals(0, ((ColorDrawable) app.findViewById(R.id.nummesa13).getBackground()).getColor());
        assertTrue(m11.isEnabled());
        // la misma mesa otra vez: queda sin mesa activa
        pulsa(app, R.id.bsel11);
        Arranque.espera(() -> true);
        assertFalse(m11.isEnabled() || m11.estaactiva);
        assertFalse(app.findViewById(R.id.brun11).isEnabled());
    }

    @Test
    public void componePosicionEnLaMesaSeleccionada() {
        ChessPos3D app = abreTorneo();
        Mesita m = eligeMesa(app, R.id.bsel12, R.id.mesat12);
        pulsa(app, R.id.bposinicialtorneo);
        // The starting position puts the white king (8) on e1 and the black queen (-6) on d8, and
        // ticks the castling boxes.
        assertEquals(8, pieza(m, "e1"));
        assertEquals(-6, pieza(m, "d8"));
        assertTrue(((CheckBox) app.findViewById(R.id.elargonegras12)).isChecked());
        pulsa(app, R.id.bvaciotorneo);
        assertEquals(0, pieza(m, "e1"));
        assertFalse(((CheckBox) app.findViewById(R.id.ecortoblancas12)).isChecked());
        // herramientas: rey blanco, luego color negro: rey y dama negros; quitar pieza
        pulsa(app, R.id.breytorneo);
        toca(m, "g1");
        pulsa(app, R.id.bcolortorneo);
        toca(m, "g8");
        pulsa(app, R.id.bdamatorneo);
        toca(m, "d1");
        toca(m, "e1");
        pulsa(app, R.id.bnadatorneo);
        toca(m, "e1");
        assertEquals(8, pieza(m, "g1"));
        assertEquals(-8, pieza(m, "g8"));
        assertEquals(-6, pieza(m, "d1"));
        assertEquals(0, pieza(m, "e1"));
        // sin herramienta (se vuelve a pulsar la activa), dos toques mueven una pieza
        pulsa(app, R.id.bnadatorneo);
        toca(m, "d1");
        toca(m, "d5");
        assertEquals(0, pieza(m, "d1"));
        assertEquals(-6, pieza(m, "d5"));
        // las casillas de turno quedan opuestas
        CheckBox blancas = app.findViewById(R.id.turnoblancas12), negras = app.findViewById(R.id.turnonegras12);
        // The two turn boxes exclude each other.
        pulsa(app, R.id.turnonegras12);
        assertTrue(negras.isChecked() && !blancas.isChecked());
        pulsa(app, R.id.turnoblancas12);
        assertTrue(blancas.isChecked() && !negras.isChecked());
    }

    @Test
    public void coronacionesEnLaListaDeJugadas() {
        ChessPos3D app = abreTorneo();
        Mesita m = eligeMesa(app, R.id.bsel16, R.id.mesat16);
        pulsa(app, R.id.bvaciotorneo);
        pulsa(app, R.id.bpeontorneo);
        toca(m, "e7");
        pulsa(app, R.id.bcolortorneo);
        toca(m, "d2");
        // sin herramienta se juega el peón, y con la dama de su color se elige la coronación
        String[][] jugadas = {{"e7", "e8"}, {"d2", "d1"}};
        for (String[] j : jugadas) {
            // The tool still active is pressed to turn it off: the pawn on the first pass, the
            // queen on the second.
            pulsa(app, j == jugadas[0] ? R.id.bpeontorneo : R.id.bdamatorneo);
            toca(m, j[0]);
            toca(m, j[1]);
            // The colour toggles each pass, from Black to White and then back to Black. Tapping
            // the promotion square with a queen of the pawn's colour records "=Q".
            pulsa(app, R.id.bcolortorneo);
            pulsa(app, R.id.bdamatorneo);
            toca(m, j[1]);
        }
        assertEquals("1. e7-e8=Q d2-d1=Q *\n", m.jugadas());
        // atrás y adelante rehacen la dama negra
        m.atras();
        m.adelante();
        assertEquals(-6, pieza(m, "d1"));
    }

    @Test
    public void analizaRecorreLaLineaYCierra() {
        ChessPos3D app = abreTorneo();
        Mesita m = eligeMesa(app, R.id.bsel14, R.id.mesat14);
        pulsa(app, R.id.bvaciotorneo);
        // negras juegan, y su única jugada es d4xe3 al paso (e2-e4 fue la última jugada)
        String[] blancas = {"f7", "e4", "d3", "g6"};
        int[] herramientas = {R.id.breytorneo, R.id.bpeontorneo, R.id.balfiltorneo, R.id.bpeontorneo};
        for (int i = 0; i < blancas.length; i++) {
            pulsa(app, herramientas[i]);
            toca(m, blancas[i]);
        }
        pulsa(app, R.id.bcolortorneo);
        pulsa(app, R.id.breytorneo);
        toca(m, "h8");
        pulsa(app, R.id.bpeontorneo);
        toca(m, "d4");
        pulsa(app, R.id.turnonegras14);
        ((EditText) app.findViewById(R.id.casalpaso14)).setText("e3");
        // A copy of the board before analysis, compared later after stepping and closing.
        int[][] inicial = new int[8][];
        for (int c = 0; c < 8; c++) inicial[c] = m.tablero[c].clone();

        pulsa(app, R.id.brun14);
        // The board as FEN: Black to move, no castling rights, en passant on e3.
        assertEquals("7k/5K2/6P1/8/3pP3/3B4/8/8 b - e3 0 1", ReflectionHelpers.getField(app, "posicionfenanalisis"));
        PopupWindow panel = ReflectionHelpers.getField(app, "panelanalisis");
        assertTrue(panel.isShowing());
        View p = panel.getContentView();
        TextView linea1 = p.findViewById(R.id.fpalinea1);
        // Analysis output arrives later, so the test waits for the first line and expects it to
        // begin with d4e3.
        Arranque.espera(() -> linea1.getText().length() > 0);
        assertTrue(linea1.getText().toString().startsWith("d4e3"));
        // While the panel is open, the board and the exit button are disabled.
        assertFalse(m.isEnabled() || app.findViewById(R.id.bsaltorneo).isEnabled());
        pulsa(p.findViewById(R.id.bpaconmuta));

        // adelante: d4xe3 al paso retira el peón de e4
        pulsa(p.findViewById(R.id.badelantetorneo));
        assertTrue(((TextView) p.findViewById(R.id.anajugada)).getText().toString().contains("e3"));
        assertEquals(-1, pieza(m, "e3"));
        assertEquals(0, pieza(m, "d4"));
        assertEquals(0, pieza(m, "e4"));
        // First restores the copied board, and last reaches a different position.
        pulsa(p.findViewById(R.id.bprimerotorneo));
        assertTrue(Arrays.deepEquals(inicial, m.tablero));
        pulsa(p.findViewById(R.id.bultimotorneo));
        assertEquals(0, pieza(m, "e4"));
        assertFalse(Arrays.deepEquals(inicial, m.tablero));
        pulsa(p.findViewById(R.id.batrastorneo));

        // cerrar: vuelve la posición de la mesa y se desbloquea la vista
        pulsa(p.findViewById(R.id.bpacerrar));
        assertFalse(panel.isShowing());
        assertTrue(Arrays.deepEquals(inicial, m.tablero));
        assertTrue(m.isEnabled() && app.findViewById(R.id.bsaltorneo).isEnabled());
        // sin mesa elegida, adelante no mueve nada
        pulsa(app, R.id.bsel14);
        // With board 14 deselected, calling the forward handler directly leaves the board as it
        // was.
        app.botAdelanteTorneo(null);
        assertTrue(Arrays.deepEquals(inicial, m.tablero));
        // Waits until this JVM has no live child processes, so any process started for the
        // analysis has ended.
        Arranque.espera(() -> ProcessHandle.current().descendants().noneMatch(ProcessHandle::isAlive));
    }

    @Test
    public void posicionImposibleNoSeAnaliza() {
        ChessPos3D app = abreTorneo();
        Mesita m = eligeMesa(app, R.id.bsel15, R.id.mesat15);
        pulsa(app, R.id.bvaciotorneo);
        // Messages are checked by their index in the current language's table.
        String[] msg = Idioma.msg[Idioma.lengua];
        pulsa(app, R.id.brun15);
        // Empty board.
        assertEquals(msg[51], mensaje());
        pulsa(app, R.id.breytorneo);
        toca(m, "e1");
        toca(m, "e2");
        pulsa(app, R.id.brun15);
        // Two white kings, on e1 and e2.
        assertEquals(msg[52], mensaje());
        pulsa(app, R.id.bcolortorneo);
        toca(m, "e2");
        toca(m, "e3");
        pulsa(app, R.id.brun15);
        // The black tool overwrites e2 and adds e3, leaving two black kings and the white king on
        // e1.
        assertEquals(msg[54], mensaje());
        pulsa(app, R.id.bnadatorneo);
        toca(m, "e3");
        pulsa(app, R.id.brun15);
        // Only the black king on e2 remains next to the white king on e1.
        assertEquals(msg[56], mensaje());
        pulsa(app, R.id.btorretorneo);
        toca(m, "a1");
        ((CheckBox) app.findViewById(R.id.ecortoblancas15)).setChecked(true);
        pulsa(app, R.id.brun15);
        // A black rook on a1 with White's short castling box ticked.
        assertEquals(msg[57], mensaje());
        ((CheckBox) app.findViewById(R.id.ecortoblancas15)).setChecked(false);
        ((EditText) app.findViewById(R.id.casalpaso15)).setText("e6");
        pulsa(app, R.id.brun15);
        // Castling unticked again and e6 entered as the en passant square.
        assertEquals(msg[61], mensaje());
        // No analysis was shown, and the view stays unlocked.
        assertFalse(ChessPos3D.mostrandoanalisis);
        assertTrue(m.isEnabled() && app.findViewById(R.id.bsaltorneo).isEnabled());
    }
}
