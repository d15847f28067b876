/*
 * Robolectric tests of the configuration screen. They cover general settings saved to
 * SharedPreferences and restored after a restart, the factory reset in the 3D and 2D views, and
 * creating, choosing, editing and deleting named renders stored in dirrenders/lista_renders.txt.
 * They also check how the 3D appearance fields reach Traza3D. Other tests call Traza3D's GL
 * callbacks directly against Robolectric's GLES20 shadow, load an OBJ model with negative texture
 * indices, and run the colour program under a shadow that enforces Android's matrix length check.
 * The helpers type into fields, release seek bars and pick spinner items, then idle the main
 * looper so listeners run.
 */
package alberto.interajedrez.chesspos3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alberto.interajedrez.chesspos3d.objetos.PiezaObj;
import alberto.interajedrez.chesspos3d.programas.ColorShaderProgram;
import alberto.interajedrez.chesspos3d.programas.GenShaderProgram;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest {

    private ChessPos3D app;

    private ChessPos3D arranca() {
        // Both values are static and outlive the previous test's activity, so each test resets
        // them before starting.
        ReflectionHelpers.setStaticField(ChessPos3D.class, "lista_renders", null);
        ChessPos3D.tipovista = 0;
        app = Arranque.arranca();
        return app;
    }

    private ChessPos3D reinicia() {
        // The current activity is destroyed before a new one starts, so settings must come back
        // from storage.
        Arranque.controlador.pause().stop().destroy();
        app = Arranque.arranca();
        return app;
    }

    private <T extends View> T vista(int id) {
        return app.findViewById(id);
    }

    private Traza3D traza() {
        return ((Mesa3D) vista(R.id.mesa3d)).traza3d;
    }

    private void selecciona(int id, int n) {
        Spinner s = vista(id);
        s.setSelection(n);
        // Spinner selection callbacks are posted to the looper, so the test waits for the position
        // and then idles until the listener has run.
        Arranque.espera(() -> s.getSelectedItemPosition() == n);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Abre la configuración y deja pasar la primera disposición (el spinner de renders avisa entonces). */
    private void abreConfiguracion() {
        vista(R.id.bconfiguracion).performClick();
        // 200 ms of looper time lets the first layout pass run, which is when the renders spinner
        // reports its selection.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    private void escribe(int id, String texto) {
        ((EditText) vista(id)).setText(texto);
    }

    private void suelta(int id, int progreso) {
        SeekBar sb = vista(id);
        sb.setProgress(progreso);
        // setProgress alone does not fire onStopTrackingTouch, so the listener is called as if a
        // finger were lifted.
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
    }

    private static String texto(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void abreLaConfiguracionYVuelveGuardando() {
        arranca();
        ViewSwitcher derecha = vista(R.id.zonaderecha);
        abreConfiguracion();
        assertEquals(1, derecha.getDisplayedChild());
        assertEquals(0, ((ViewSwitcher) vista(R.id.cfg2d3d)).getDisplayedChild());
        vista(R.id.cbsonido).performClick();
        vista(R.id.vuelve).performClick();
        assertEquals(0, derecha.getDisplayedChild());
        SharedPreferences cfg = app.getSharedPreferences("Configuracion", 0);
        // Passing true as the default makes the check fail if the key was never written.
        assertFalse(cfg.getBoolean("sonidoActivo", true));
    }

    @Test
    public void ajustesGeneralesSobrevivenAlReinicio() {
        arranca();
        vista(R.id.b2D).performClick();
        abreConfiguracion();
        // In the 2D view the configuration shows its second page.
        assertEquals(1, ((ViewSwitcher) vista(R.id.cfg2d3d)).getDisplayedChild());
        // With lengua 0 or 1, this picks the other language.
        int otra = 1 - Idioma.lengua;
        selecciona(R.id.cfg_idioma, otra);
        assertEquals(Idioma.rot[otra][1], texto(vista(R.id.cbsonido)));
        // Font slider position 8 gives zoom 1.3, which reaches the page as a PonZoomDocumento call
        // in the loaded URL.
        suelta(R.id.tamfuente, 8);
        assertTrue(shadowOf((WebView) vista(R.id.web)).getLastLoadedUrl().contains("PonZoomDocumento('1.3"));
        // After the restart, speed slider position 7 is checked as tiempopp 3 and frecavanaut 800.
        suelta(R.id.velocidad, 7);
        vista(R.id.cbultjugada).performClick();
        vista(R.id.cbsonido).performClick();
        vista(R.id.cfg_vercoordenadas).performClick();
        selecciona(R.id.cfg_tableros2d, 1);
        selecciona(R.id.cfg_piezas2d, 1);
        assertEquals(1, ReflectionHelpers.<Mesa>getField(app, "mesa").juegotabl);
        vista(R.id.vuelve).performClick();

        // Everything below is read after the activity has been destroyed and created again.
        reinicia();
        assertEquals(otra, Idioma.lengua);
        assertEquals(1.3f, (float) ReflectionHelpers.getField(app, "zoom"), 1e-6f);
        assertEquals(3, ChessPos3D.tiempopp);
        assertEquals(800, (int) ReflectionHelpers.getField(app, "frecavanaut"));
        assertFalse(ChessPos3D.marcarultmov);
        assertFalse(traza().marcarultmov);
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(ChessPos3D.class, "sonidoactivo"));
        assertTrue(ChessPos3D.vercoordenadas);
        Mesa mesa = ReflectionHelpers.getField(app, "mesa");
        assertEquals(1, mesa.juegotabl);
        assertEquals(1, mesa.juegopzas);
        abreConfiguracion();
        assertEquals(8, ((SeekBar) vista(R.id.tamfuente)).getProgress());
        Arranque.espera(() -> Idioma.rot[otra][1].equals(texto(vista(R.id.cbsonido))));
    }

    @Test
    public void fabricaDevuelveLosValoresDeLaVista() {
        arranca();
        abreConfiguracion();
        selecciona(R.id.cfg_render, 1);
        assertEquals(1, (int) ReflectionHelpers.getField(app, "ultrender"));
        // Moves the camera so the reset has something to undo.
        traza().setAngle(0, 10f);
        traza().setEyeZ(-100f);
        escribe(R.id.fondoX, "0.5");
        vista(R.id.bselfondo).performClick();
        // In the 3D view the factory reset brings back render 0, angle -45, eye Z -230 and a zero
        // background, and writes the field back as "0.000".
        vista(R.id.bfabrica).performClick();
        Arranque.espera(() -> (int) ReflectionHelpers.getField(app, "ultrender") == 0);
        assertEquals(-45f, traza().getAngle(0), 0f);
        assertEquals(-230f, traza().getEyeZ(), 0f);
        assertEquals(0f, traza().getFondo(0), 0f);
        assertEquals("0.000", texto(vista(R.id.fondoX)));

        vista(R.id.b2D).performClick();
        abreConfiguracion();
        vista(R.id.cfg_vercoordenadas).performClick();
        selecciona(R.id.cfg_tableros2d, 0);
        // In the 2D view the reset sets juegotabl to 2 and turns coordinates off, both on the
        // board and in the checkbox.
        vista(R.id.bfabrica).performClick();
        Mesa mesa = ReflectionHelpers.getField(app, "mesa");
        Arranque.espera(() -> mesa.juegotabl == 2);
        assertFalse(mesa.vercoordenadas);
        assertFalse(((CheckBox) vista(R.id.cfg_vercoordenadas)).isChecked());
    }

    private AlertDialog dialogo() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String lista() throws Exception {
        // Reads the whole render list file as UTF-8 text.
        return new String(Files.readAllBytes(new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(),
                "dirrenders/lista_renders.txt").toPath()), "UTF-8");
    }

    @Test
    public void rendersSeCreanEligenEditanYEliminan() throws Exception {
        arranca();
        abreConfiguracion();
        escribe(R.id.fondoX, "0.3");
        vista(R.id.bselfondo).performClick();
        vista(R.id.bsalva).performClick();
        ((EditText) shadowOf(dialogo()).getView()).setText("Mi Render");
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Arranque.espera(() -> (int) ReflectionHelpers.getField(app, "ultrender") == 2);
        // The list file holds the number of saved renders, then one name per line. Default is not
        // stored, so Alternativo plus Mi Render gives "2" followed by two names.
        assertEquals("2\nAlternativo\nMi Render\n", lista());
        // Each render keeps its values in SharedPreferences named after it, so "Mi Render" uses
        // render_mi_render.
        assertEquals(0.3f, app.getSharedPreferences("render_mi_render", 0).getFloat("FondoX", 0f), 0f);

        selecciona(R.id.cfg_render, 0);
        // Choosing Default puts the background back to 0.
        assertEquals(0f, traza().getFondo(0), 0f);
        selecciona(R.id.cfg_render, 2);
        // Render 2 is still selected across the restart, so its saved background of 0.3 is applied
        // again.
        reinicia();
        assertArrayEquals(new String[]{"Default", "Alternativo", "Mi Render"},
                ReflectionHelpers.getStaticField(ChessPos3D.class, "lista_renders"));
        assertEquals(0.3f, traza().getFondo(0), 0f);
        abreConfiguracion();
        assertEquals("0.300", texto(vista(R.id.fondoX)));

        escribe(R.id.fondoY, "0.1");
        vista(R.id.bselfondo).performClick();
        // editarender writes the current field values into the selected render's preferences.
        vista(R.id.editarender).performClick();
        assertEquals(0.1f, app.getSharedPreferences("render_mi_render", 0).getFloat("FondoY", 0f), 0f);

        vista(R.id.eliminarender).performClick();
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the selected render falls back to render 1, rewrites the list and removes the
        // render's preferences.
        Arranque.espera(() -> (int) ReflectionHelpers.getField(app, "ultrender") == 1);
        assertEquals("1\nAlternativo\n", lista());
        assertFalse(app.getSharedPreferences("render_mi_render", 0).contains("FondoX"));
    }

    @Test
    public void elRenderDefaultNoSeEditaNiSeElimina() throws Exception {
        arranca();
        abreConfiguracion();
        escribe(R.id.fondoX, "0.7");
        vista(R.id.editarender).performClick();
        // The 0.7 typed is not saved. Reading 0 against a fallback of 1 shows that the key exists
        // and holds 0.
        assertEquals(0f, app.getSharedPreferences("render_default", 0).getFloat("FondoX", 1f), 0f);
        vista(R.id.eliminarender).performClick();
        // Deleting Default is refused with message 23, and the list is left unchanged.
        assertEquals(Idioma.msg[Idioma.lengua][23], shadowOf(dialogo()).getMessage().toString());
        assertEquals("1\nAlternativo\n", lista());
        // Una lista ilegible se rehace con los dos renders de fábrica
        Arranque.controlador.pause().stop().destroy();
        // "x" is not a valid count, so the next start rebuilds the file with the factory list.
        Files.write(new File(app.getFilesDir(), "dirrenders/lista_renders.txt").toPath(), "x\n".getBytes());
        arranca();
        assertEquals("1\nAlternativo\n", lista());
        assertArrayEquals(new String[]{"Default", "Alternativo"}, ReflectionHelpers.getStaticField(ChessPos3D.class, "lista_renders"));
    }

    @Test
    public void elAspecto3DLlegaATraza3D() {
        arranca();
        abreConfiguracion();
        vista(R.id.usartexturamarco).performClick();
        vista(R.id.contrastemarco).performClick();
        escribe(R.id.marcoX, "0.2");
        vista(R.id.bselmaterialmarco).performClick();
        vista(R.id.contrasteblancas).performClick();
        vista(R.id.contrastenegras).performClick();
        escribe(R.id.blancasX, "0.11");
        escribe(R.id.negrasZ, "0.66");
        vista(R.id.bselmaterial).performClick();
        vista(R.id.rluzambiente).performClick();
        escribe(R.id.luzambiente, "0.25");
        vista(R.id.bselluzambiente).performClick();
        vista(R.id.rluzdifusa).performClick();
        escribe(R.id.cfg_pesoluzdifusa, "0.5");
        escribe(R.id.luzdifusaX, "1");
        vista(R.id.bselluzDifusa).performClick();
        vista(R.id.rluzdirecta).performClick();
        escribe(R.id.cfg_pesoluzdirecta, "2");
        escribe(R.id.luzdirectaZ, "-40");
        escribe(R.id.cfg_atenua, "0.02");
        vista(R.id.bselluzdirecta).performClick();
        // Kept to check that choosing another piece model puts a new object in mPieza[0].
        Object rey = ChessPos3D.mPieza[0];
        selecciona(R.id.cfg_modelos_piezas, 2);
        selecciona(R.id.cfg_texturas_tablero, 1);
        selecciona(R.id.cfg_texturas_piezasb, 1);
        selecciona(R.id.cfg_texturas_piezasn, 2);

        Traza3D t = traza();
        assertFalse(t.usarTexMarco);
        assertFalse(t.contrasteM);
        assertEquals(0.2f, t.getMaterialMarco(0), 0f);
        assertEquals(0.11f, t.getMaterial()[0], 0f);
        // getMaterial stores the white values and then the black ones, so blancasX is at index 0
        // and negrasZ at 3 + 2 = 5.
        assertEquals(0.66f, t.getMaterial()[5], 0f);
        assertTrue(t.contrasteB);
        assertFalse(t.contrasteN);
        assertFalse(t.usarLuzA);
        assertEquals(0.25f, t.getLuzAmbiente(), 0f);
        assertFalse(t.usarLuzD);
        assertEquals(0.5f, t.getPesoLuzDifusa(), 0f);
        assertEquals(1f, t.getLuzXD(), 0f);
        assertFalse(t.usarLuzP);
        assertEquals(2f, t.getPesoLuzDirecta(), 0f);
        assertEquals(-40f, t.getLuzZP(), 0f);
        assertEquals(0.02f, t.atenuacion, 0f);
        assertNotSame(rey, ChessPos3D.mPieza[0]);
        assertEquals("Alternativo", Traza3D.nbtexturatablero);
        assertEquals("White default", Traza3D.nbtexturapiezasb);
        assertEquals("Black default", Traza3D.nbtexturapiezasn);
    }

    /**
     * Calls the renderer callbacks in the order GLSurfaceView does, with no GL10 object and an
     * 800x600 surface.
     */
    private static void dibuja(Traza3D t) {
        t.onSurfaceCreated(null, null);
        t.onSurfaceChanged(null, 800, 600);
        t.onDrawFrame(null);
    }

    @Test
    public void elTrazadorDibujaLaEscenaYElArrastreGiraElTablero() {
        arranca();
        Traza3D t = traza();
        t.umdesde = 12;
        t.umhasta = 28;
        // With these two programs cleared, onSurfaceCreated must build them again.
        ReflectionHelpers.setStaticField(Traza3D.class, "programaGeneral", null);
        ReflectionHelpers.setStaticField(Traza3D.class, "programaCompletoSinTextura", null);
        dibuja(t);
        for (String p : new String[]{"programaFlecha", "programaGeneral", "programaCompletoSinTextura"})
            assertTrue(p, ReflectionHelpers.getField(t, p) != null);
        float[] proyeccion = ReflectionHelpers.getField(t, "mProjectionMatrix");
        assertEquals(7.5f, proyeccion[0], 1e-4f);
        assertEquals("Default", ReflectionHelpers.getField(t, "nbulttexturatablero"));
        // No white piece texture is loaded until one is chosen.
        assertEquals(null, ReflectionHelpers.getField(t, "nbulttexturapiezasb"));

        abreConfiguracion();
        selecciona(R.id.cfg_texturas_piezasb, 1);
        selecciona(R.id.cfg_texturas_piezasn, 2);
        // Textures picked in the configuration are loaded on the next surface creation and draw.
        dibuja(t);
        assertEquals("White default", ReflectionHelpers.getField(t, "nbulttexturapiezasb"));
        assertEquals("Black default", ReflectionHelpers.getField(t, "nbulttexturapiezasn"));

        Mesa3D m = vista(R.id.mesa3d);
        float x0 = t.getAngle(0);
        // A drag near the top edge with 100 px of horizontal movement must turn angle 0 by exactly
        // 5.
        m.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, m.getWidth() / 2f, 5f, 0));
        m.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, m.getWidth() / 2f + 100f, 5f, 0));
        assertEquals(x0 + 5f, t.getAngle(0), 0.001f);
    }

    @Test
    public void unContextoGLNuevoVuelveACargarLasTexturas() {
        arranca();
        Traza3D t = traza();
        abreConfiguracion();
        selecciona(R.id.cfg_texturas_piezasb, 1);
        dibuja(t);
        int tablero = Traza3D.texturatablero, blancas = Traza3D.texturapiezasb;
        assertTrue(tablero > 0 && blancas > 0);
        // GLSurfaceView crea un contexto nuevo: los nombres de textura del anterior ya no valen
        dibuja(t);
        assertNotEquals(tablero, Traza3D.texturatablero);
        assertNotEquals(blancas, Traza3D.texturapiezasb);
    }

    @Test
    public void elReversoSeDibujaConSuPrograma() {
        arranca();
        Traza3D t = traza();
        t.usarTexMarco = false;
        t.setTexturaTablero("");
        t.onSurfaceCreated(null, null);
        t.onSurfaceChanged(null, 800, 600);
        Object[] activo = new Object[1];
        java.util.List<Boolean> enUso = new java.util.ArrayList<>();
        // Both programs are replaced by subclasses whose useProgram records which one is active.
        // The general one also records, on each setUniforms, whether it was the active program. A
        // single true means the general program drew once, after its own useProgram.
        ReflectionHelpers.setStaticField(Traza3D.class, "programaGeneral", new GenShaderProgram(app, R.raw.vertex_shader, R.raw.fragment_shader) {
            @Override public void useProgram() { activo[0] = this; }
            @Override public void setUniforms(float[] m, float[] mv, int textura, float[] d, float[] p, float a, float pd, float pp, float at, int c) { enUso.add(activo[0] == this); }
        });
        ReflectionHelpers.setStaticField(Traza3D.class, "programaCompletoSinTextura", new GenShaderProgram(app, R.raw.vertex_shader_st, R.raw.fragment_shader_st) {
            @Override public void useProgram() { activo[0] = this; }
        });
        t.onDrawFrame(null);
        assertEquals(java.util.Arrays.asList(true), enUso);
    }

    @Test
    public void unIndiceDeTexturaNegativoCuentaDesdeElFinalDeLaTabla() throws Exception {
        // The model has three vertices, four texture coordinates and one normal. The face uses
        // texture indices -1, -2 and -3, which in OBJ count back from the last vt: (0.5, 0.5), (0,
        // 1) and (1, 0).
        byte[] obj = ("v 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 0 1\nvt 0.5 0.5\nvn 0 0 1\n"
                + "f 1/-1/1 2/-2/1 3/-3/1\n").getBytes("UTF-8");
        Context base = org.robolectric.RuntimeEnvironment.getApplication();
        Resources r = base.getResources();
        // These Resources return the OBJ bytes for any id, and a ContextWrapper hands them to
        // PiezaObj.
        Resources recursos = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override public InputStream openRawResource(int id) { return new ByteArrayInputStream(obj); }
        };
        new PiezaObj("prueba", new ContextWrapper(base) {
            @Override public Resources getResources() { return recursos; }
        }, 1, false, 1f, false, 0f, 0f, 0f);
        // The converted vertex data is read back from chesspos3d/prueba.bin on external storage as
        // big-endian floats.
        FloatBuffer datos = ByteBuffer.wrap(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "chesspos3d/prueba.bin").toPath())).asFloatBuffer();
        // 8 floats por vértice; la textura va en los dos últimos
        assertEquals(0.5f, datos.get(6), 0f);
        assertEquals(0f, datos.get(14), 0f);
        assertEquals(1f, datos.get(22), 0f);
    }

    /** El GLES20 de Robolectric con la comprobación de Android: una matriz 4x4 necesita 16 floats. */
    @Implements(GLES20.class)
    public static class ShadowGLES20Matriz extends ShadowGLES20 {
        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            // Only the length check runs. With count 1, value needs at least 16 floats after
            // offset, and no uniform is set.
            if (value.length - offset < count * 16) throw new IllegalArgumentException("length - offset < count*16 < needed");
        }
    }

    @Test
    @Config(shadows = ShadowGLES20Matriz.class)
    public void elProgramaDeColorTomaUnColorDeCuatroValores() {
        // Passes a 16-float matrix and a four-value colour. The shadow throws if setUniforms hands
        // the colour array to a 4x4 matrix upload.
        new ColorShaderProgram(org.robolectric.RuntimeEnvironment.getApplication(), R.raw.vertex_shader_simple, R.raw.fragment_shader_simple)
                .setUniforms(new float[16], new float[]{0.6f, 0.7f, 0.2f, 1f});
    }
}
