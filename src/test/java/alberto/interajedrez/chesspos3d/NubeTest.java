/*
 * Robolectric tests that drive the app's cloud browser against a local ServidorNube serving
 * stubs/nube. Before each test the global cloud and news URLs point at that server and the app is
 * launched. After each test the server stops and the shared statics are reset. Helpers read the
 * app's static popups by reflection, click list rows by the text in their row map, and wait for
 * the alert dialog whose title matches. Texts are compared with Idioma.msg in the current language
 * rather than with literals.
 */
package alberto.interajedrez.chesspos3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NubeTest {
    private ServidorNube servidor;
    private ChessPos3D app;

    @Before
    public void arrancaServidor() throws Exception {
        // el explorador vuelve a empezar en la raíz, como al abrir la aplicación
        ReflectionHelpers.setStaticField(ChessPos3D.class, "punteroDir", -1);
        servidor = new ServidorNube(new File("stubs/nube"), 0);
        apuntaNube(servidor.url());
        // The app is launched only after the URLs point at the server, so anything it reads from
        // them at start uses the local copy.
        app = Arranque.arranca();
    }

    @After
    public void paraServidor() {
        servidor.para();
        // These are statics shared by every test; the missing-index and cancel tests change them,
        // and without the reset the next test would inherit the change.
        Global.IND_NUBE = "indice.txt";
        Global.cancelaresperaEXterna = false;
    }

    private static void apuntaNube(String url) {
        Global.URL_NUBE = url;
        // News pages are built from the same base, English first; the info test expects the first
        // one to be loaded.
        Global.URL_NOVEDADES = new String[]{url + "novedades_en.html", url + "novedades_es.html"};
    }

    private static PopupWindow popup(String nombre) {
        // Popups are static fields of ChessPos3D read by name, so a popup that was never created
        // reads as null.
        return ReflectionHelpers.getStaticField(ChessPos3D.class, nombre);
    }

    // Toca en la lista la fila cuya columna tiene ese texto
    private static void toca(ListView lista, String texto) {
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            if (((Map<?, ?>) lista.getAdapter().getItem(i)).containsValue(texto)) {
                lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, i);
                Arranque.espera(() -> true);
                return;
            }
        throw new AssertionError("no está en la lista: " + texto);
    }

    // Explorador de ficheros -> botón nube: el índice de la nube
    private ListView abreNube() {
        // The earlier cloud popup is remembered so the wait below needs a new instance, not one
        // left open by a previous call.
        PopupWindow anterior = popup("menuficherosnube");
        app.findViewById(R.id.bleeficheros).performClick();
        popup("menuficheros").getContentView().findViewById(R.id.nube).performClick();
        Arranque.espera(() -> popup("menuficherosnube") != anterior && popup("menuficherosnube").isShowing());
        return popup("menuficherosnube").getContentView().findViewById(R.id.listaficherosnube);
    }

    // Espera el mensaje que sigue al diálogo de espera y devuelve su texto
    private static AlertDialog esperaMensaje(String titulo) {
        // Both the presence and the title are checked because the waiting dialog, or a dialog from
        // an earlier step, may still be the latest one.
        Arranque.espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && titulo.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String texto(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private static String msg(int i) {
        return Idioma.msg[Idioma.lengua][i];
    }

    @Test
    public void elIndiceSeListaEnLaVentanaDeLaNube() {
        ListView lista = abreNube();
        // The stub index gives two rows; the render azul_nube is the second.
        assertEquals(2, lista.getCount());
        Map<?, ?> fila = (Map<?, ?>) lista.getAdapter().getItem(1);
        assertEquals("azul_nube", fila.get("nombre"));
        assertEquals(msg(33), fila.get("tipo"));
        assertEquals(msg(35), ((Map<?, ?>) lista.getAdapter().getItem(0)).get("idioma"));
        // el diálogo de espera se mostró con el botón de cancelar
        AlertDialog espera = (AlertDialog) ShadowDialog.getLatestDialog();
        // The wait dialog has already closed by now, but its positive button still carries the
        // cancel text.
        assertEquals(msg(6), espera.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(espera.isShowing());
    }

    @Test
    public void unaPartidaDescargadaSeAbreDesdeElExplorador() {
        toca(abreNube(), "partidas_nube");
        // On the first download the dialog title names the file with its extension, and the
        // message names the folder it was saved in.
        assertEquals(String.format(msg(31), "chesspos3d", "downloads"), texto(esperaMensaje(String.format(msg(29), "partidas_nube.pgn"))));
        File pgn = new File(Environment.getExternalStorageDirectory(), "chesspos3d/downloads/partidas_nube.pgn");
        // Equal sizes show that the whole file was written.
        assertEquals(new File("stubs/nube/partidas_nube.pgn").length(), pgn.length());
        // otra vez: pregunta antes de reemplazarla
        toca(abreNube(), "partidas_nube");
        // The second time the title uses the name without extension, and the negative answer is
        // pressed so the existing file stays.
        assertEquals(msg(38), texto(esperaMensaje(String.format(msg(29), "partidas_nube"))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // explorador -> chesspos3d -> downloads -> el fichero: la lista de partidas
        app.findViewById(R.id.bleeficheros).performClick();
        ListView ficheros = popup("menuficheros").getContentView().findViewById(R.id.listaficheros);
        toca(ficheros, "chesspos3d");
        toca(ficheros, "downloads");
        toca(ficheros, "partidas_nube.pgn");
        Arranque.espera(() -> popup("ventanapartidas") != null && popup("ventanapartidas").isShowing());
        // The stub PGN holds two games, so the list of games must show two rows.
        assertEquals(2, ((ListView) popup("ventanapartidas").getContentView().findViewById(R.id.listapartidas)).getAdapter().getCount());
    }

    @Test
    public void unRenderDescargadoConSuTexturaSeEligeYLoTomaElTablero() {
        toca(abreNube(), "azul_nube");
        esperaMensaje(msg(15));
        File textura = new File(Environment.getExternalStorageDirectory(), "chesspos3d/texturas/tablero_marmol");
        // The board texture is fetched along with the render and must decode as a bitmap.
        assertNotNull(BitmapFactory.decodeFile(textura.getPath()));
        Spinner texturas = app.findViewById(R.id.cfg_texturas_tablero);
        Spinner renders = app.findViewById(R.id.cfg_render);
        // Both spinners are waited on because the selection changes after the success message
        // appears.
        Arranque.espera(() -> "marmol".equals(texturas.getSelectedItem()) && "azul_nube".equals(renders.getSelectedItem()));
        assertEquals("marmol", Traza3D.nbtexturatablero);
        // The table's renderer must hold the downloaded background value, compared within 1e-6.
        assertEquals(0.2f, ((Mesa3D) app.findViewById(R.id.mesa3d)).traza3d.getFondo(0), 1e-6);
    }

    @Test
    public void unRenderConFinesDeLineaDeWindowsSeLeeIgual() throws Exception {
        File nube = Files.createTempDirectory("nube").toFile();
        for (File f : new File("stubs/nube").listFiles())
            Files.write(new File(nube, f.getName()).toPath(), f.getName().endsWith(".txt")
                    ? new String(Files.readAllBytes(f.toPath()), "UTF-8").replace("\n", "\r\n").getBytes("UTF-8")
                    : Files.readAllBytes(f.toPath()));
        servidor.para();
        // The server is restarted on the converted copy, and the URLs are pointed at it again.
        servidor = new ServidorNube(nube, 0);
        apuntaNube(servidor.url());
        toca(abreNube(), "azul_nube");
        esperaMensaje(msg(15));
        Spinner texturas = app.findViewById(R.id.cfg_texturas_tablero);
        Arranque.espera(() -> "marmol".equals(texturas.getSelectedItem()));
        assertEquals("marmol", Traza3D.nbtexturatablero);
        // usarTexMarco is a private field; it must still be turned on even though the render's
        // lines end in CR LF.
        assertTrue((boolean) ReflectionHelpers.getField(app, "usarTexMarco"));
    }

    @Test
    public void unRenderQueYaExisteSeReemplazaYSuTexturaNuevaQuedaElegida() {
        // A render called azul_nube is saved from the settings screen first, so the download finds
        // one that already exists.
        app.findViewById(R.id.bconfiguracion).performClick();
        Arranque.espera(() -> true);
        app.findViewById(R.id.bsalva).performClick();
        AlertDialog nombre = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nombre).getView()).setText("azul_nube");
        nombre.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperaMensaje(msg(15));
        app.findViewById(R.id.vuelve).performClick();
        toca(abreNube(), "azul_nube");
        assertEquals(msg(38), texto(esperaMensaje(String.format(msg(29), "azul_nube"))));
        // The positive answer replaces the existing render.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Spinner texturas = app.findViewById(R.id.cfg_texturas_tablero);
        // The test waits until the texture list holds three entries, which shows the downloaded
        // texture was added before its selection is checked.
        Arranque.espera(() -> texturas.getCount() == 3);
        assertEquals("marmol", texturas.getSelectedItem());
        // al abrir los ajustes el tablero toma la textura elegida
        app.findViewById(R.id.bconfiguracion).performClick();
        Arranque.espera(() -> "marmol".equals(Traza3D.nbtexturatablero));
    }

    @Test
    public void cancelarLaEsperaDetieneLaDescarga() throws Exception {
        // The list is opened while the stub server is still the target, so the index loads and
        // only the download goes to the slow server.
        ListView lista = abreNube();
        // un servidor que manda unos bytes y no sigue hasta que se cancela
        HttpServer lento = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        lento.createContext("/", ex -> {
            // A length of 0 makes the response chunked, so the client receives the first 100 bytes
            // and then blocks waiting for more.
            ex.sendResponseHeaders(200, 0);
            OutputStream os = ex.getResponseBody();
            os.write(new byte[100]);
            os.flush();
            long fin = System.currentTimeMillis() + 10000;
            // The loop polls the same static flag that the cancel button sets, and gives up after
            // 10 seconds so the server thread cannot hang for ever.
            while (!Global.cancelaresperaEXterna && System.currentTimeMillis() < fin)
                try { Thread.sleep(10); } catch (InterruptedException e) { break; }
            os.write(new byte[100]);
            os.close();
        });
        lento.start();
        try {
            apuntaNube("http://127.0.0.1:" + lento.getAddress().getPort() + "/");
            toca(lista, "partidas_nube");
            AlertDialog espera = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(espera.isShowing());
            // Pressing the positive button of the wait dialog is the cancel, which must set the
            // global flag.
            espera.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Arranque.espera(() -> Global.cancelaresperaEXterna);
            assertEquals(msg(30), texto(esperaMensaje(String.format(msg(29), "partidas_nube.pgn"))));
            // A cancelled download must leave no partial file behind.
            assertFalse(new File(Environment.getExternalStorageDirectory(), "chesspos3d/downloads/partidas_nube.pgn").exists());
        } finally {
            lento.stop(0);
        }
    }

    @Test
    public void unFicheroQueFaltaOUnServidorCaidoDanElMensaje() {
        Global.IND_NUBE = "no_existe.txt";
        app.findViewById(R.id.bleeficheros).performClick();
        popup("menuficheros").getContentView().findViewById(R.id.nube).performClick();
        // A missing index gives its own title, and the message is formatted with an empty name.
        assertEquals(String.format(msg(27), ""), texto(esperaMensaje(msg(25))));
        Global.IND_NUBE = "indice.txt";
        ListView lista = abreNube();
        // The server stops after the index has loaded, so both later downloads fail with a list
        // that is already filled.
        servidor.para();
        toca(lista, "partidas_nube");
        assertEquals(msg(30), texto(esperaMensaje(String.format(msg(29), "partidas_nube.pgn"))));
        toca(lista, "azul_nube");
        // A failed render uses a different title from a failed game, and the message names the
        // render.
        assertEquals(String.format(msg(27), "azul_nube"), texto(esperaMensaje(msg(36))));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "chesspos3d/downloads/partidas_nube.pgn").exists());
    }

    @Test
    public void laPaginaDeInformacionAbreLasNovedadesYSusEnlacesEnElNavegador() {
        app.findViewById(R.id.binfo).performClick();
        PopupWindow info = popup("vistainfo");
        assertTrue(info.isShowing());
        WebView pagina = (WebView) ((android.view.ViewGroup) info.getContentView()).getChildAt(0);
        String url = shadowOf(pagina).getLastLoadedUrl();
        assertEquals(servidor.url() + "novedades_en.html", url);
        // The news page the WebView loaded must also be readable directly from the server.
        assertNotNull(Global.descargaBytesFTP(url));
        String enlace = servidor.url() + "partidas_nube.pgn";
        // Returning true means the WebView does not follow the link itself; instead the link goes
        // to an external viewer through a VIEW intent.
        assertTrue(shadowOf(pagina).getWebViewClient().shouldOverrideUrlLoading(pagina, enlace));
        Intent navegador = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals(enlace, navegador.getDataString());
        // Handing a link to the browser also closes the info popup.
        assertFalse(info.isShowing());
    }
}
