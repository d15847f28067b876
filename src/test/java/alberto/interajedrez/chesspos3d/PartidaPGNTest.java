/*
 * Exercises the PGN reader, the move generator and the viewer page. lee parses a text into a fresh
 * PartidaPGN with fixed arguments and requires a return of 0. The tests then check tags, moves
 * stored in mov by record index, counts of variations and error numbers. Two tests build 8x8
 * boards indexed by column then row, with white pieces positive and black negative. The last test
 * checks that PaginaVisor.adaptaEmbebidas turns the moves in a page into numbered links, except
 * inside an excluded zone.
 */
package alberto.interajedrez.chesspos3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PartidaPGNTest {
    static final String PARTIDA = "[Event \"Prueba\"]\n[Site \"Casa\"]\n[Date \"2026.01.02\"]\n[Round \"3\"]\n"
            + "[White \"Blanco\"]\n[Black \"Negro\"]\n[Result \"1-0\"]\n\n"
            + "1. e4 e5 2. Nf3 {un comentario} Nc6 (2... d6 3. d4) 3. Bb5 a6 1-0\n";

    private static PartidaPGN lee(String texto) {
        PartidaPGN p = new PartidaPGN();
        p.inicia();
        // A return of 0 is required even for games with a bad move, because such errors go to
        // errnum, as the impossible-move test shows.
        assertEquals(0, p.interpretaPGN(texto, 1, 1, 1, 0, 0, 0));
        return p;
    }

    @Test
    public void leeEtiquetasJugadasComentarioYVariante() {
        PartidaPGN p = lee(PARTIDA);
        assertEquals("Prueba", p.event);
        assertEquals("Blanco", p.white);
        assertEquals("Negro", p.black);
        assertEquals("3", p.round);
        assertEquals("1-0", p.result);
        assertEquals(0, p.errnum);
        // Moves are numbered from 1, main line first (e4 is 1 through a6 at 6), then the variation
        // (d6 at 7, d4 at 8), so registro 9 is the next free index.
        assertEquals(9, p.registro);
        assertEquals("Bb5", p.mov[5]);
        // 2. Nf3 tiene la continuación principal y la variante 2... d6
        assertEquals(2, p.numvar[3]);
        assertEquals("d6", p.mov[7]);
    }

    @Test
    public void etiquetaSinCierreRechazaLaPartida() {
        PartidaPGN p = new PartidaPGN();
        p.inicia();
        // An unclosed tag makes interpretaPGN itself fail with -140 instead of returning 0.
        assertEquals(-140, p.interpretaPGN("[Event \"Prueba\"\n\n1. e4 *\n", 1, 1, 1, 0, 0, 0));
    }

    @Test
    public void jugadaImposibleMarcaError() {
        PartidaPGN p = lee(PARTIDA.replace("3. Bb5", "3. Bc5"));
        // No white bishop can reach c5 in that position, so the game parses but errnum becomes 2
        // and a message is set.
        assertEquals(2, p.errnum);
        assertTrue(p.errmsg.length() > 0);
    }

    @Test
    public void sinEtiquetaResultTomaElResultadoDelTexto() {
        PartidaPGN p = lee("[White \"Blanco\"]\n\n1. e4 e5 2. Nf3 0-1\n");
        assertEquals(0, p.errnum);
        // With no Result tag, the result comes from the token that ends the movetext, and it is
        // "*" when there is none.
        assertEquals("0-1", p.result);
        assertEquals("Nf3", p.mov[3]);
        p = lee("[White \"Blanco\"]\n\n1. e4 e5 2. Nf3\n");
        assertEquals(0, p.errnum);
        assertEquals("*", p.result);
    }

    @Test
    public void enroqueNegroConCerosSinNumeroDeJugada() {
        PartidaPGN p = lee(PARTIDA.replace("3. Bb5 a6", "3. Bc4 Nf6 4. 0-0 0-0"));
        assertEquals(0, p.errnum);
        // Black's 0-0 has no move number before it and still lands at index 8; the main line grows
        // by two, so registro becomes 11 after the variation's two moves.
        assertEquals("0-0", p.mov[8]);
        assertEquals(11, p.registro);
    }

    @Test
    public void puedeMoverVeElMate() {
        // [columna][fila]; 1. f3 e5 2. g4 Qh4#
        int[][] t = new int[8][8];
        int[] fila0 = {4, 2, 3, 6, 8, 3, 2, 5};
        for (int c = 0; c < 8; c++) {
            t[c][0] = fila0[c];
            t[c][1] = 1;
            t[c][6] = -1;
            t[c][7] = -fila0[c];
        }
        // Applies f2-f3, g2-g4, e7-e5 and moves the black queen (-6) from d8 to h4, which gives
        // check on e1.
        t[5][1] = 0; t[5][2] = 1; t[6][1] = 0; t[6][3] = 1; t[4][6] = 0; t[4][4] = -1; t[3][7] = 0; t[7][3] = -6;
        // With White mated, PuedeMover must answer -1 for these arguments.
        assertEquals(-1, AjMov.PuedeMover(t, 0, 0, 0, 0));
    }

    @Test
    public void damaConservaSusDiagonales() {
        int[][] t = new int[8][8];
        t[3][3] = 6;  // dama blanca en d4; f6 es la casilla 45
        int[] lista = new int[64];
        // MovR_Dama returns a position in lista, and the square stored there must be f6, numbered
        // 5*8+5 = 45.
        assertEquals(45, lista[AjMov.MovR_Dama(0, t, lista, 0, 3, 3, 5, 5)]);
        lista = new int[64];
        AjMov.Ataques_Dama(t, lista, 0, 3, 3);
        // The attack list for the same queen must include f6 too.
        assertTrue(Arrays.stream(lista).anyMatch(c -> c == 45));
    }

    /** El enlace que la página pone a la jugada del registro n. */
    private static String enlace(int n, String jugada) {
        return String.format("<a id=\"J%d\" href=\"http://J%d\">%s</a>", n, n, jugada);
    }

    @Test
    public void paginaEnlazaJugadasTrasNbspYTrasZonaExcluida() throws Exception {
        PartidaPGN p = lee("[White \"Blanco\"]\n\n1. e4 e5 2. Nf3 Nc6 3. Bb5 *\n");
        PaginaVisor v = new PaginaVisor(null, p);
        // Each move gets a different trailing separator, so the linking has to work after every
        // one of them.
        String[] jugadas = {"e4", "e5", "Nf3", "Nc6", "Bb5"}, tras = {"] ", ") ", ". ", ", ", ";"};
        String pagina = "", esperada = "", sinzona = "";
        for (int n = 0; n < 5; n++) {
            pagina += "&nbsp;" + jugadas[n] + tras[n];
            esperada += "&nbsp;" + enlace(n + 1, jugadas[n]) + tras[n];
            sinzona += enlace(n + 1, jugadas[n]) + " ";
        }
        // Entry 6 opens the embedded text, entry 7 closes it and is missing from the expected
        // output, and entries 8 and 9 wrap a zone whose e4 must stay plain text.
        String ini = EtqHTML.HTMLESP[6], zona = EtqHTML.HTMLESP[8] + "e4 nota" + EtqHTML.HTMLESP[9];
        // The format argument supplies each link's number; moves are counted from 1 in the order
        // they appear.
        assertEquals(ini + esperada, v.adaptaEmbebidas(false, ini + pagina + EtqHTML.HTMLESP[7], " href=\"http://J%d\">"));
        // la jugada de la zona excluida no se enlaza, y sí la que sigue justo a su cierre (en otro
        // hilo: sin la corrección no acaba)
        assertEquals(ini + zona + sinzona, CompletableFuture.supplyAsync(() -> v.adaptaEmbebidas(false,
                ini + zona + "e4 e5 Nf3 Nc6 Bb5 " + EtqHTML.HTMLESP[7], " href=\"http://J%d\">")).get(20, TimeUnit.SECONDS));
    }
}
