package alberto.interajedrez.chesspos3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PartidasTest {
    static final String PGN = "[Event \"Uno\"]\n[Site \"Casa\"]\n[Date \"2026.01.02\"]\n[Round \"3\"]\n"
            + "[White \"Blanco\"]\n[Black \"Negro\"]\n[Result \"1-0\"]\n\n"
            + "1. e4 e5 2. Nf3 {un |K| y una |Q|} Nc6 (2... d6 3. d4) 3. Bb5 a6 1-0\n\n"
            + "[Event \"Dos\"]\n[Site \"Club\"]\n[Date \"2026.02.03\"]\n[Round \"4\"]\n"
            + "[White \"Rojo\"]\n[Black \"Verde\"]\n[Result \"1/2-1/2\"]\n\n"
            + "1. d4 d5 2. c4 1/2-1/2\n";

    private ChessPos3D app;

    private static File escribe(String nombre, byte[] datos) throws Exception {
        File d = new File(Environment.getExternalStorageDirectory(), "partidas");
        d.mkdirs();
        File f = new File(d, nombre);
        try (FileOutputStream s = new FileOutputStream(f)) { s.write(datos); }
        return f;
    }

    private ListView lista(String ventana, int id) {
        PopupWindow p = ReflectionHelpers.getField(app, ventana);
        assertTrue(p.isShowing());
        return (ListView) p.getContentView().findViewById(id);
    }

    /** Pulsa en la fila del explorador que lleva ese nombre. */
    private void pulsaFichero(String nombre) {
        int i = Arrays.asList((String[]) ReflectionHelpers.getField(app, "nbficheros")).indexOf(nombre);
        lista("menuficheros", R.id.listaficheros).performItemClick(null, i, i);
    }

    /** Abre el fichero con el explorador de la aplicación y deja a la vista su lista de partidas. */
    private void abre(File f) {
        app.findViewById(R.id.bleeficheros).performClick();
        pulsaFichero(f.getParentFile().getName());
        pulsaFichero(f.getName());
    }

    /** Elige la partida n de la lista y hace de WebView: la página termina de cargar. */
    private void elige(int n) {
        lista("ventanapartidas", R.id.listapartidas).performItemClick(null, n, n);
        cargada();
    }

    private void cargada() {
        WebView wb = app.findViewById(R.id.web);
        WebViewClient c = shadowOf(wb).getWebViewClient();
        c.onPageFinished(wb, "about:blank");
    }

    private String pagina() {
        return shadowOf((WebView) app.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
    }

    private int[][] tablero3d() {
        return ((Mesa3D) app.findViewById(R.id.mesa3d)).traza3d.tablero;
    }

    private String fila(int n, int col) {
        ListView lv = lista("ventanapartidas", R.id.listapartidas);
        return ((TextView) lv.getAdapter().getView(n, null, lv).findViewById(col)).getText().toString();
    }

    @Test
    public void abreUnPgnDesdeElExploradorYMuestraLaPartida() throws Exception {
        File f = escribe("prueba.pgn", PGN.getBytes(StandardCharsets.ISO_8859_1));
        app = Arranque.arranca();
        abre(f);
        assertEquals(2, lista("ventanapartidas", R.id.listapartidas).getAdapter().getCount());
        assertEquals("Dos", fila(1, R.id.colevento));
        assertEquals("Rojo", fila(1, R.id.colblancas));
        assertEquals("1/2", fila(1, R.id.colresultado));
        elige(0);
        assertTrue(pagina().contains("Blanco"));
        assertTrue(pagina().contains("Nf3") || pagina().contains("f3"));
        assertEquals(0, (int) ReflectionHelpers.getField(app, "regactual"));
        assertEquals(1, tablero3d()[4][1]);
        assertEquals(0, tablero3d()[4][3]);
    }
}
