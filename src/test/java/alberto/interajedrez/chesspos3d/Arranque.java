/*
 * arranca returns only once Mesa3D has its Traza3D. espera is the waiting step the other test
 * classes build on: it advances Robolectric's main looper in 20 ms steps while real time passes
 * for threads outside it. controlador keeps the last ActivityController so a test can pause, stop
 * and destroy the activity before starting another. muestra walks the view tree depth first,
 * printing each visible view that has an app resource name or text, indented two spaces per level.
 */
package alberto.interajedrez.chesspos3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Arranque de la aplicación bajo Robolectric (el Android de esta máquina): el dispositivo dice
 * tener OpenGL ES 2, se crea ChessPos3D, se espera al cargador 3D y a la primera pasada de
 * disposición. El arranque del README ejecuta muestraPantalla.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    public static ActivityController<ChessPos3D> controlador;

    public static ChessPos3D arranca(Intent intent) {
        ConfigurationInfo ci = new ConfigurationInfo();
        // 0x20000 encodes version 2.0, with the major number in the upper 16 bits.
        ci.reqGlEsVersion = 0x20000;
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(ci);
        // setup() runs the activity through create, start, resume and visible, so the layout
        // exists when it returns.
        controlador = Robolectric.buildActivity(ChessPos3D.class, intent).setup();
        ChessPos3D app = controlador.get();
        espera(() -> app.findViewById(R.id.mesa3d) != null && ((Mesa3D) app.findViewById(R.id.mesa3d)).traza3d != null);
        return app;
    }

    public static ChessPos3D arranca() {
        return arranca(new Intent(Intent.ACTION_MAIN));
    }

    /** Da vueltas al bucle principal hasta que se cumple la condición (10 s como mucho). */
    public static void espera(java.util.function.BooleanSupplier condicion) {
        // Each round idles 20 ms of looper time, tests the condition, then sleeps 20 ms of real
        // time so background threads can progress. The 10 s limit is wall-clock time. An interrupt
        // returns without the condition holding, and a timeout throws AssertionError, which
        // esperaMotor catches and retries.
        long fin = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condicion.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < fin);
        throw new AssertionError("la condición no se cumplió a tiempo");
    }

    @Test
    public void muestraPantalla() {
        ChessPos3D app = arranca();
        System.out.println("ChessPos3D: pantalla principal");
        muestra(app.getWindow().getDecorView(), "");
    }

    private static void muestra(View v, String sangria) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Names are looked up only for ids whose top byte is 0x7f, the application's own
        // resources. Framework and generated ids print without a name.
        String nombre = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
        String texto = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!nombre.isEmpty() || !texto.isEmpty())
            System.out.println(sangria + v.getClass().getSimpleName() + " " + nombre + texto);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                muestra(((ViewGroup) v).getChildAt(i), sangria + "  ");
    }
}
