/*
 * Checks that a first start builds the main screen, copies the sample PGN to external storage,
 * parses both language tables and lists the two factory renders. Also checks that a second start
 * reads the saved render list from disk without rewriting it.
 */
package alberto.interajedrez.chesspos3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ViewSwitcher;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    @Test
    public void primerArranqueConstruyeLaPantallaPrincipal() {
        ChessPos3D app = Arranque.arranca();
        assertNotNull(app.findViewById(R.id.web));
        assertNotNull(app.findViewById(R.id.badelante));
        assertNotNull(app.findViewById(R.id.vistacfg));
        assertEquals(0, ((ViewSwitcher) app.findViewById(R.id.zonaderecha)).getDisplayedChild());
        // The sample game must be on external storage, with content, after the first start.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "chesspos3d/seekadett_guardiamarinas.pgn").length() > 0);
        // Both bundled language tables must parse with the same result, -1.
        assertEquals(-1, Idioma.LeeIdiomas(app.getResources().openRawResource(R.raw.idioma_interfaz), 0));
        assertEquals(-1, Idioma.LeeIdiomas(app.getResources().openRawResource(R.raw.idioma_mensajes), 1));
        assertArrayEquals(new String[]{"Default", "Alternativo"}, ReflectionHelpers.getStaticField(ChessPos3D.class, "lista_renders"));
    }

    @Test
    public void segundoArranqueLeeLosRendersGuardados() {
        Arranque.arranca();
        Arranque.controlador.pause().stop().destroy();
        File lista = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dirrenders/lista_renders.txt");
        // Stamping the list with modification time 1000 and finding it unchanged after the restart
        // shows the file was read, not rewritten.
        assertTrue(lista.setLastModified(1000));
        // Clearing the static list makes the second start read it from disk instead of reusing the
        // value from the first start.
        ReflectionHelpers.setStaticField(ChessPos3D.class, "lista_renders", null);
        Arranque.arranca();
        assertEquals(1000, lista.lastModified());
        assertArrayEquals(new String[]{"Default", "Alternativo"}, ReflectionHelpers.getStaticField(ChessPos3D.class, "lista_renders"));
    }
}
