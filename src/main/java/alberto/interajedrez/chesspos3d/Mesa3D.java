/*
 * A GLSurfaceView that draws through a Traza3D renderer only on request and turns one-finger drags
 * into angle and eye-distance changes on it. inicia must run before any touch or light call, since
 * traza3d is null until then.
 */
package alberto.interajedrez.chesspos3d;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Creación de la mesa virtual
 *
 */
public class Mesa3D extends GLSurfaceView {

	private static final float TOUCH_SCALE_FACTOR_ANGULO= 0.05f;
	private static final float TOUCH_SCALE_FACTOR_LINEA= 0.1f;
	private float mPreviousX = 0.0f;
	private float mPreviousY = 0.0f;
	Context micontexto;

	public Mesa3D(Context contexto, AttributeSet attrs) {
		super(contexto, attrs);
		micontexto = contexto;
	}
	public Traza3D traza3d; 
	

	/**
	 * OpenGL ES 2 must be requested before setRenderer. With on-demand rendering, each change
	 * below must call requestRender to be redrawn.
	 */
	public void inicia() {
        setEGLContextClientVersion(2);

		traza3d = new Traza3D(micontexto);
		setRenderer(traza3d);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
 
	/**
	 * Mostly vertical drags change angle 2 in the left fifth and eye z in the right fifth. Mostly
	 * horizontal drags change angle 0 in the top third and angle 1 in the bottom third.
	 */
	@Override public boolean onTouchEvent(MotionEvent e) {
		float dx,dy;
		float x = e.getX();
		float y = e.getY();
		float z;
    		switch (e.getAction()) {
			case MotionEvent.ACTION_UP:
				performClick();
				break;
			case MotionEvent.ACTION_MOVE:
				dx = x - mPreviousX;
				dy = y - mPreviousY;
				if (Math.abs(dy)>Math.abs(dx)){
					if (x < getWidth()/5){
						// Franja izquierda: giro
						traza3d.setAngle(2,traza3d.getAngle(2) + (dy * TOUCH_SCALE_FACTOR_ANGULO));
						requestRender();
					}else if (x > getWidth()*4/5){
						// Franja derecha: acercar o alejar dentro de los límites
						z = traza3d.getEyeZ() + (dy * TOUCH_SCALE_FACTOR_LINEA);
						// Keeps the eye between 10 and 300 units away. From z = -50, a drag of dy
						// 20 gives -48 and is accepted; a step past either limit is dropped.
						if (-z>10.0f && -z<300.0f){
							traza3d.setEyeZ(z);
							requestRender();
						}
					}
				}else{
					if (y<getHeight()/3){
						traza3d.setAngle(0,traza3d.getAngle(0) + (dx * TOUCH_SCALE_FACTOR_ANGULO));
					}else if (y>getHeight()*2/3){
						traza3d.setAngle(1,traza3d.getAngle(1) + (dx * TOUCH_SCALE_FACTOR_ANGULO));
					}
					requestRender();
				}
               
		}
        // Updated on every event, including touch-down, so the first move measures from where the
        // finger landed.
        mPreviousX = x;
        mPreviousY = y;
        return true;
    }
    public void giraTablero(){
    	traza3d.giraTablero();
    	requestRender();
    }
    public void setLuzDifusa(float[] sel){
    	traza3d.setLuzXD(sel[0]);
    	traza3d.setLuzYD(sel[1]);
    	traza3d.setLuzZD(sel[2]);
		requestRender();
    }
    public void setLuzDirecta(float[] sel){
        traza3d.setLuzXP(sel[0]);
        traza3d.setLuzYP(sel[1]);
        traza3d.setLuzZP(sel[2]);
        requestRender();
    }
}
