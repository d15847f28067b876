/*
 * Tests Idioma.LeeIdiomas on label files built in memory and checks the code it returns: -1 for a
 * full file, and a distinct code for each kind of bad line. It also checks that labels end up
 * stored in rot by language and index.
 */
package alberto.interajedrez.chesspos3d;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class IdiomaTest {
    private static int lee(String texto) {
        return Idioma.LeeIdiomas(new ByteArrayInputStream(texto.getBytes(StandardCharsets.UTF_8)), 0);
    }

    private static String completo() {
        // The byte-order mark and the comment line come before the first label, so the full-file
        // case also feeds them to the reader.
        StringBuilder sb = new StringBuilder("\uFEFF// rótulos\n");
        for (int l = 0; l < Idioma.NUMIDIOMAS; l++)
            for (int i = 0; i < Idioma.NUMROTIDIOMAS; i++) sb.append(l).append(';').append(i).append(";\"R").append(l).append('-').append(i).append("\"\n");
        return sb.toString();
    }

    @Test
    public void ficheroCompletoSeLee() {
        assertEquals(-1, lee(completo()));
        assertEquals("R1-25", Idioma.rot[1][25]);
    }

    @Test
    public void ficherosDefectuososDanSuCodigo() {
        assertEquals(1, lee("0-1-\"x\"\n"));
        assertEquals(3, lee("2;0;\"x\"\n"));
        assertEquals(4, lee("0;0;x\n"));
        // rot is cleared first so the dropped label is really absent and is not left over from the
        // earlier full read.
        Idioma.rot = new String[Idioma.NUMIDIOMAS][Idioma.NUMROTIDIOMAS];
        assertEquals(7, lee(completo().replace("1;25;\"R1-25\"\n", "")));
    }
}
