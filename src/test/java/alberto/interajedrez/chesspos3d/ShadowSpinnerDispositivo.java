package alberto.interajedrez.chesspos3d;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Parte del dispositivo (Robolectric): como en Android, setSelection no avisa al momento; el
 * aviso llega tras la siguiente pasada de disposición. La sombra de Robolectric avisaba en el acto.
 */
@Implements(AbsSpinner.class)
public class ShadowSpinnerDispositivo extends ShadowAbsSpinner {
    @RealObject private AbsSpinner real;

    @Implementation
    protected void setSelection(int position) {
        // @Direct runs AbsSpinner's own setSelection instead of ShadowAbsSpinner's. Calling
        // real.setSelection here would land in this method again.
        reflector(Directo.class, real).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface Directo {
        @Direct
        void setSelection(int position);
    }
}
