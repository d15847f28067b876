package alberto.interajedrez.chesspos3d;

import alberto.interajedrez.chesspos3d.objetos.Flecha;
import alberto.interajedrez.chesspos3d.programas.ColorShaderProgram;
import alberto.interajedrez.chesspos3d.programas.GenShaderProgram;
import alberto.interajedrez.chesspos3d.utilidades.TextureHelper;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Traza3D implements GLSurfaceView.Renderer {
    // Referencias al programa de sombreado y otros datos de OpenGL.
    private ColorShaderProgram programaFlecha;
    private static GenShaderProgram programaGeneral=null;
    private static GenShaderProgram programaCompletoSinTextura=null;
    // El Contexto del visor GL
    private final Context contexto;

    private static Flecha mFlecha;
    private static float eyeX = 0.0f;
    private static float eyeY = 0.0f;
    private static float lookX = 0.0f;
    private static float lookY = 0.0f;
    private static float lookZ =  0.0f;
    private static float upX =   0.0f;
    private static float upY =  1.0f;
    private static float upZ =  0.0f;
    // Parámetros de la cámara, contenido del tablero y modelo correspondiente a cada tipo de pieza.
    public final float cerca = 10f;
    public final float lejos = 300f;
    private float mAngleX = -45f;
    private float mAngleY = 0f;
    private float mAngleZ = 0f;
    private float eyeZ = -230f;
    public int modo = 0;
    public final int[][] tablero = new int[8][8];
    /**
     * Indexed by piece code + 8. The entries are symmetric, so a white piece and a black piece
     * with the same absolute code use the same model.
     */
    private static final int[] tipopieza = {0,0,1,2,2,3,4,5,-1,5,4,3,
            2,2,1,0,0};
    // Matrices usadas para desplegar la escena.
    private final float[] mMVPMatrix = new float[16];
    private final float[] mMVMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];
    private final float[] camaraMatriz = new float[16];
    private final float[] vistaDeLaProyeccion = new float[16];
    private final float[] modelMatrix = new float[16];
    private final float[] mRotationMatrix = new float[16];
    private float[] colfondo = {0.0f, 0.6f, 0.8f};

    public static int texturamarco = 0;
    public boolean usarTexMarco = true;
    private float[] materialmarco = {0.6f, 0.6f, 0.6f};
    public boolean contrasteM = true;
    public static int texturatablero = 0;
    public static String nbtexturatablero;
    private String nbulttexturatablero = null;
    public static int texturapiezasb = 0;
    public static String nbtexturapiezasb;
    private String nbulttexturapiezasb = null;
    private boolean usarTexPiezasB = false;
    private float[] materialblanco = {0.90f, 0.7f, 0.4f};
    public boolean contrasteB = false;
    public static int texturareverso = 0;
    public static int texturapiezasn = 0;
    public static String nbtexturapiezasn;
    private String nbulttexturapiezasn = null;
    private boolean usarTexPiezasN = false;
    private float[] materialnegro = {0.63f, 0.36f, 0.20f};
    public boolean contrasteN = true;
    public boolean usarLuzA = true;
    private float luzambiente = 0.1f;
    public boolean usarLuzD = true;
    private float luzdireccional = 0.9f;
    public boolean usarLuzP = true;
    private float luzpuntual =  1.5f;
    public float atenuacion = 0.01f;
    private final float[] vectorToDirLight = {0.0f, -1.0f, 1.0f, 0.0f};
    private final float[] vectorToPointLight = {0.0f, 30.0f, -30.0f, 1.0f};
    private final float[] vectorToDirLightinEyeSpace = new float[4];
    private final float[] vectorToPointLightinEyeSpace = new float[4];
    private Global.Vector vectorLuzD = new Global.Vector(0.0f, -1.0f, 1.0f);
    public boolean luzinvertida = false;

    public int umdesde = -1;
    public int umhasta;
    private int fildesde, coldesde, filhasta, colhasta;
    private final Global.Vector umcolor = new Global.Vector(0.6f,  0.7f, 0.2f);
    private final float umtrans = 1f;
    private final float[] um = new float[9];
    /**
     * The arrow is drawn only when this is true and umdesde is not -1. The value -1 means there is
     * no last move yet.
     */
    public boolean marcarultmov = true;

    Traza3D(final Context contexto) {
        this.contexto = contexto;
        tableroVacio();
    }

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        try {
            // Establece el color de fondo del visor gl
            GLES20.glClearColor(colfondo[0], colfondo[1], colfondo[2], 1.0f);
            // Activa la prueba de profundidad para que no se dibujen primero los elementos lejanos
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            // Selecciona la orientación a usar para descartar objetos
            GLES20.glCullFace(GLES20.GL_FRONT);
            // Carga las texturas. Un contexto nuevo no tiene las del anterior: sus nombres se
            // olvidan y se cargan otra vez
            texturatablero = texturapiezasb = texturapiezasn = 0;
            texturamarco = TextureHelper.loadTexture(contexto, R.drawable.madera);
            // This is the same test that the draw loop uses for the board texture, run again after
            // the GL context is recreated.
            if (texturatablero == 0 || nbulttexturatablero == null || (nbtexturatablero != null && nbtexturatablero.length() > 0 && !nbtexturatablero.equalsIgnoreCase(nbulttexturatablero))) {
                if (nbtexturatablero != null && nbtexturatablero.length() > 0) {
                    texturatablero = TextureHelper.preparaTextura(0, nbtexturatablero, 0);
                }
                else {
                    texturatablero = 0;
                    nbulttexturatablero = null;
                }
            }
            texturareverso = TextureHelper.loadTexture(contexto, R.drawable.texturareverso);
            // Piece textures are prepared only when their use is switched on.
            // setTexturaPiezasBlancas and setTexturaPiezasNegras are what switch it on.
            if (usarTexPiezasB && (texturapiezasb == 0 || nbulttexturapiezasb == null || (nbtexturapiezasb != null && nbtexturapiezasb.length() > 0 && !nbtexturapiezasb.equalsIgnoreCase(nbulttexturapiezasb)))) {
                nbulttexturapiezasb = nbtexturapiezasb;
                texturapiezasb = TextureHelper.preparaTextura(texturapiezasb, nbtexturapiezasb, 1);
            }
            if (usarTexPiezasN && (texturapiezasn == 0 || nbulttexturapiezasn == null || (nbtexturapiezasn != null && nbtexturapiezasn.length() > 0 && !nbtexturapiezasn.equalsIgnoreCase(nbulttexturapiezasn)))) {
                nbulttexturapiezasn = nbtexturapiezasn;
                texturapiezasn = TextureHelper.preparaTextura(texturapiezasn, nbtexturapiezasn, 1);
            }
            // Establece el programa de sombras para la flecha
            programaFlecha = new ColorShaderProgram(contexto, R.raw.vertex_shader_simple, R.raw.fragment_shader_simple);
            // Establece el programa de sombras para objetos con textura
            programaGeneral = new GenShaderProgram(contexto, R.raw.vertex_shader, R.raw.fragment_shader);
            // Establece el programa de sombras para objetos sin textura
            programaCompletoSinTextura = new GenShaderProgram(contexto, R.raw.vertex_shader_st, R.raw.fragment_shader_st);
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        // Ajusta el tamaño del lienzo
        GLES20.glViewport(0, 0, width, height);
        // La matriz de proyección se usa para proyectar la escena 3D en una superficie plana en 2D.
        final float ratio = (float) width / height;
        final float anchoVision = 1.0f;
        // The frustum spans ±ratio horizontally and ±1 vertically at the near plane (10). With
        // width 1080 and height 1920, the ratio is 0.5625.
        Matrix.frustumM(mProjectionMatrix, 0, -ratio, ratio, -anchoVision, anchoVision, cerca, lejos);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Solo se dibuja la escena cuando el tipo de vista es 0
        if (ChessPos3D.tipovista == 0) {
            // Limpia la pantalla activa
            GLES20.glClearColor(colfondo[0], colfondo[1], colfondo[2], 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // Establece la orientación del punto de ver de la cámara
            Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
            // Establece el ángulo de giro
            Matrix.setRotateM(mRotationMatrix, 0, mAngleX, 1, 0, 0);
            // Añade independientemente las rotaciones sobre los ejes Y y Z
            Matrix.rotateM(mRotationMatrix, 0, mAngleY, 0, 1, 0);
            Matrix.rotateM(mRotationMatrix, 0, mAngleZ, 0, 0, 1);
            // Multiplica la matriz de vista por la de rotación para obtener camaraMatriz
            Matrix.multiplyMM(camaraMatriz, 0, mViewMatrix, 0, mRotationMatrix, 0);
            // Crea la vista de la proyección de la escena
            Matrix.multiplyMM(vistaDeLaProyeccion, 0, mProjectionMatrix, 0, camaraMatriz, 0);
            // Establece el vector con la orientación de la luz direccional en el espacio global
            Global.Vector vectorLuznor = vectorLuzD.normalize();
            vectorToDirLight[0] = vectorLuznor.x;
            vectorToDirLight[1] = vectorLuznor.y;
            vectorToDirLight[2] = vectorLuznor.z;
            // Si se marca el último movimiento, se despliega una flecha desde la casilla de origen hasta la final
            if (marcarultmov && umdesde != -1) {
                // Orígenes y destinos de la flecha móvil
                fildesde = umdesde / 8 - 4;
                coldesde = 3 - umdesde % 8;
                filhasta = umhasta / 8 - 4;
                colhasta = 3 - umhasta % 8;
                // La punta de la flecha va al centro de la casilla de destino
                um[0] = 5.7f * 0.5f + colhasta * 5.7f;
                um[2] = 5.7f * 0.5f + filhasta * 5.7f;
                // La base de la flecha se orienta según la dirección predominante del movimiento
                if (Math.abs(fildesde - filhasta) < Math.abs(coldesde - colhasta)) {
                    um[3] = um[6] = coldesde * 5.7f + 2.85f;
                    um[5] = 5.7f * (fildesde + 1) - 1.425f;
                    um[8] = 5.7f * fildesde + 1.425f;
                }
                else {
                    // En otro caso
                    um[3] = coldesde * 5.7f + 1.425f;
                    um[6] = 5.7f * (coldesde + 1) - 1.425f;
                    um[5] = um[8] = fildesde * 5.7f + 2.85f;
                }
                // En cualquier caso la altura de la flecha es fija y está prefijada
                um[7] = um[4] = um[1] = 0.05f;
                // Se construye la flecha con estos datos
                mFlecha = new Flecha(um);
                // Se dibuja ahora en el programa de sombras
                programaFlecha.useProgram();
                programaFlecha.setUniforms(vistaDeLaProyeccion, umcolor.x, umcolor.y, umcolor.z, umtrans);
                mFlecha.bindData(programaFlecha);
                mFlecha.draw();
            }
            // Transforma la posición de las luces a coordenadas de la cámara
            Matrix.multiplyMV(vectorToDirLightinEyeSpace, 0, camaraMatriz, 0, vectorToDirLight, 0);
            Matrix.multiplyMV(vectorToPointLightinEyeSpace, 0, camaraMatriz, 0, vectorToPointLight, 0);
            // El marco se sitúa con la matriz identidad.
            Matrix.setIdentityM(modelMatrix, 0);
            // Combina la vista de la proyección con el modelo y lo almacena en mMVPMatrix
            Matrix.multiplyMM(mMVPMatrix, 0, vistaDeLaProyeccion, 0, modelMatrix, 0);
            // Crea la MVMatrix combinando camaraMatriz y la matriz de modelo y la almacena en mMVMatrix.
            Matrix.multiplyMM(mMVMatrix, 0, camaraMatriz, 0, modelMatrix, 0);
            // Desplegar el marco
            if (usarTexMarco) {
                if (texturamarco == 0) {
                    texturamarco = TextureHelper.loadTexture(contexto, R.drawable.madera);
                }
                programaGeneral.useProgram();
                // The textured shader gets half the attenuation. The untextured piece shaders
                // further down get the full value.
                programaGeneral.setUniforms(mMVPMatrix, mMVMatrix, texturamarco, vectorToDirLightinEyeSpace, vectorToPointLightinEyeSpace, usarLuzA ? luzambiente : 0f, usarLuzD ? luzdireccional : 0f, usarLuzP ? luzpuntual : 0f, atenuacion / 2f, contrasteM ? 1 : 0);
                ChessPos3D.mMarco.bindData(programaGeneral);
            }
            else {
                programaCompletoSinTextura.useProgram();
                programaCompletoSinTextura.setUniforms(mMVPMatrix, mMVMatrix, materialmarco, vectorToDirLightinEyeSpace, vectorToPointLightinEyeSpace, usarLuzA ? luzambiente : 0f, usarLuzD ? luzdireccional : 0f, usarLuzP ? luzpuntual : 0f, atenuacion / 2f, contrasteM ? 1 : 0);
                ChessPos3D.mMarco.bindData(programaCompletoSinTextura);
            }
            ChessPos3D.mMarco.draw();
            // Despliega el tablero
            if (texturatablero == 0 || nbulttexturatablero == null || (nbtexturatablero != null && nbtexturatablero.length() > 0 && !nbtexturatablero.equalsIgnoreCase(nbulttexturatablero))) {
                if (nbtexturatablero != null && nbtexturatablero.length() > 0) {
                    nbulttexturatablero = nbtexturatablero;
                    texturatablero = TextureHelper.preparaTextura(texturatablero, nbtexturatablero, 0);
                }
                else {
                    texturatablero = 0;
                    nbulttexturatablero = null;
                }
            }
            // The board is drawn only when a texture id greater than 0 exists. The frame and the
            // reverse side are drawn in every case.
            if (texturatablero > 0) {
                programaGeneral.useProgram();
                programaGeneral.setUniforms(mMVPMatrix, mMVMatrix, texturatablero, vectorToDirLightinEyeSpace, vectorToPointLightinEyeSpace, usarLuzA ? luzambiente : 0f, usarLuzD ? luzdireccional : 0f, usarLuzP ? luzpuntual : 0f, atenuacion / 2f, 1);
                ChessPos3D.mTablero.bindData(programaGeneral);
                ChessPos3D.mTablero.draw();
            }
            // Carga la textura del reverso si aún no está cargada
            if (texturareverso == 0) {
                texturareverso = TextureHelper.loadTexture(contexto, R.drawable.texturareverso);
            }
            // Y despliega el reverso con el programa de texturas
            programaGeneral.useProgram();
            programaGeneral.setUniforms(mMVPMatrix, mMVMatrix, texturareverso, vectorToDirLightinEyeSpace, vectorToPointLightinEyeSpace, usarLuzA ? luzambiente : 0f, usarLuzD ? luzdireccional : 0f, usarLuzP ? luzpuntual : 0f, atenuacion / 2f, 1);
            ChessPos3D.mReverso.bindData(programaGeneral);
            ChessPos3D.mReverso.draw();
            // Transforma la posición de las luces a coordenadas de la cámara
            Matrix.multiplyMV(vectorToDirLightinEyeSpace, 0, camaraMatriz, 0, vectorToDirLight, 0);
            Matrix.multiplyMV(vectorToPointLightinEyeSpace, 0, camaraMatriz, 0, vectorToPointLight, 0);
            // Crea las matrices nuevas de posición de las piezas y las despliega
            for (int fil = 0; fil < 8; fil++) {
                // The rows and columns map to the centres of the squares. fil = 0 gives posy = 5.7
                // * -3 - 2.85 = -19.95, and col = 0 gives posx = 5.7 * 3 + 2.85 = 19.95. Columns
                // run mirrored along x, in the same way as the arrow.
                float posy = 5.7f * (fil - 3) - 2.85f;
                for (int col = 0; col < 8; col++) {
                    // The board is indexed [col][fil]. A value of 0 means an empty square and is
                    // skipped, so tipopieza[8] is never read.
                    if (tablero[col][fil] != 0) {
                        // Piece codes run from -8 to 8, with positive values for white and
                        // negative for black. Adding 8 shifts them into the 17 slots of tipopieza,
                        // which give the model index in ChessPos3D.mPieza.
                        int i = tipopieza[tablero[col][fil] + 8];
                        float posx = 5.7f * (3 - col) + 2.85f;
                        // This call rewrites modelMatrix, so both products below must be
                        // recomputed for each piece.
                        posicionaPiezaEnEscena(tablero[col][fil], posx, 0f, posy);
                        Matrix.multiplyMM(mMVPMatrix, 0, vistaDeLaProyeccion, 0, modelMatrix, 0);
                        Matrix.multiplyMM(mMVMatrix, 0, camaraMatriz, 0, modelMatrix, 0);
                        if (tablero[col][fil] > 0) {
                            // Blancas
                            if (usarTexPiezasB) {
                                // This uses the same reload rule as the board. It is checked
                                // before each white piece is drawn, but it only reloads when the
                                // name changes or the id is 0.
                                if (texturapiezasb == 0 || nbulttexturapiezasb == null || (nbtexturapiezasb != null && nbtexturapiezasb.length() > 0 && !nbtexturapiezasb.equalsIgnoreCase(nbulttexturapiezasb))) {
                                    nbulttexturapiezasb = nbtexturapiezasb;
                                    texturapiezasb = TextureHelper.preparaTextura(texturapiezasb, nbtexturapiezasb, 1);
                                }
                                programaGeneral.useProgram();
                                programaGeneral.setUniforms(mMVPMatrix, mMVMatrix, texturapiezasb, vectorToDirLightinEyeSpace, vectorToPointLightinEyeSpace, usarLuzA ? luzambiente : 0f, usarLuzD ? luzdireccional : 0f, usarLuzP ? luzpuntual : 0f, atenuacion / 2f, contrasteB ? 1 : 0);
                                ChessPos3D.mPieza[i].bindData(programaGeneral);
                            }
                            else {
                                programaCompletoSinTextura.useProgram();
                                programaCompletoSinTextura.setUniforms(mMVPMatrix, mMVMatrix, materialblanco, vectorToDirLightinEyeSpace, vectorToPointLightinEyeSpace, usarLuzA ? luzambiente : 0f, usarLuzD ? luzdireccional : 0f, usarLuzP ? luzpuntual : 0f, atenuacion, contrasteB ? 1 : 0);
                                ChessPos3D.mPieza[i].bindData(programaCompletoSinTextura);
                            }
                        }
                        else {
                            // Negras
                            if (usarTexPiezasN) {
                                if (texturapiezasn == 0 || nbulttexturapiezasn == null || (nbtexturapiezasn != null && nbtexturapiezasn.length() > 0 && !nbtexturapiezasn.equalsIgnoreCase(nbulttexturapiezasn))) {
                                    nbulttexturapiezasn = nbtexturapiezasn;
                                    texturapiezasn = TextureHelper.preparaTextura(texturapiezasn, nbtexturapiezasn, 1);
                                }
                                programaGeneral.useProgram();
                                programaGeneral.setUniforms(mMVPMatrix, mMVMatrix, texturapiezasn, vectorToDirLightinEyeSpace, vectorToPointLightinEyeSpace, usarLuzA ? luzambiente : 0f, usarLuzD ? luzdireccional : 0f, usarLuzP ? luzpuntual : 0f, atenuacion / 2f, contrasteN ? 1 : 0);
                                ChessPos3D.mPieza[i].bindData(programaGeneral);
                            }
                            else {
                                programaCompletoSinTextura.useProgram();
                                programaCompletoSinTextura.setUniforms(mMVPMatrix, mMVMatrix, materialnegro, vectorToDirLightinEyeSpace, vectorToPointLightinEyeSpace, usarLuzA ? luzambiente : 0f, usarLuzD ? luzdireccional : 0f, usarLuzP ? luzpuntual : 0f, atenuacion, contrasteN ? 1 : 0);
                                ChessPos3D.mPieza[i].bindData(programaCompletoSinTextura);
                            }
                        }
                        // Y las dibuja con la textura apropiada (blanca o negra)
                        ChessPos3D.mPieza[i].draw();
                    }
                }
            }
        }
    }

    /**
     * The piece is translated first and then rotated, so each turn happens about the piece's own
     * vertical axis and not about the board centre. Code 2 is turned 135 degrees and code -2 is
     * turned 45 degrees. All other codes keep the model's own orientation.
     */
    private void posicionaPiezaEnEscena(int tip, float x, float y, float z) {
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, x, y, z);
        // Las piezas de tipo 2 y -2 se giran sobre el eje Y
        if (tip == 2) {
            Matrix.rotateM(modelMatrix, 0, 135, 0, 1, 0);
        }
        else if (tip == -2) {
            Matrix.rotateM(modelMatrix, 0, 45, 0, 1, 0);
        }
    }

    // metodo para rotar sobre el eje Y el vector de la luz direccional.
    private Global.Vector rotaLuzD(Global.Vector vlc, float ang) {
        // The vector is built with w = 1 because rotateM only rotates, so w does not change the
        // result.
        final float[] vlci = {vlc.x, vlc.y, vlc.z, 1f};
        // This overwrites mRotationMatrix. That matrix is rebuilt at the start of every frame, so
        // the camera is not affected.
        Matrix.setRotateM(mRotationMatrix, 0, ang, 0, 1, 0);
        final float[] vlcres = new float[4];
        Matrix.multiplyMV(vlcres, 0, mRotationMatrix, 0, vlci, 0);
        return new Global.Vector(vlcres[0], vlcres[1], vlcres[2]);
    }

    // Métodos para controlar el giro del tablero y otros parametros
    public float getAngle(int eje) {
        float ang = mAngleZ;
        switch (eje) {
            case 0:
                ang = mAngleX;
                break;
            case 1:
                ang = mAngleY;
                break;
        }
        return ang;
    }

    /**
     * i selects the red, green or blue component and must be in the range 0..2. The value is read
     * at the next frame's clear.
     */
    public float getFondo(int i) {
        return colfondo[i];
    }

    public void setFondo(int i, float v) {
        colfondo[i] = v;
    }

    /**
     * Returns six values: the white material's RGB first, then the black material's RGB. The
     * result is a copy, so changing it does not affect the rendering.
     */
    public float[] getMaterial() {
        float[] materiales = new float[6];
        for (int i = 0; i < 3; i++) {
            materiales[i] = materialblanco[i];
        }
        for (int i = 0; i < 3; i++) {
            materiales[i + 3] = materialnegro[i];
        }
        return materiales;
    }

    public float getMaterialMarco(int i) {
        return materialmarco[i];
    }

    public void setMaterialMarco(int i, float v) {
        materialmarco[i] = v;
    }

    /**
     * mat must hold at least six values, in the same order that getMaterial returns them.
     */
    public void setMaterial(float[] mat) {
        for (int i = 0; i < 3; i++) {
            materialblanco[i] = mat[i];
        }
        for (int i = 0; i < 3; i++) {
            materialnegro[i] = mat[i + 3];
        }
    }

    /**
     * The axis is reduced modulo 360 and then truncated. So 0 or 360 selects X, 1 or 361 selects
     * Y, and anything else sets Z.
     */
    public void setAngle(int eje, float ang) {
        switch ((int) (eje % 360f)) {
            case 0:
                mAngleX = ang;
                break;
            case 1:
                mAngleY = ang;
                break;
            default:
                mAngleZ = ang;
                break;
        }
    }

    public float getEyeZ() {
        return eyeZ;
    }

    /**
     * This value is used as the camera's z position. A value of -230 keeps the board between the
     * near plane (10) and the far plane (300).
     */
    public void setEyeZ(float dis) {
        eyeZ = dis;
    }

    public float getLuzXD() {
        return vectorLuzD.x;
    }

    public void setLuzXD(float x) {
        // Vector is replaced, not modified in place, so a vector obtained earlier keeps its old
        // values.
        vectorLuzD = new Global.Vector(x, vectorLuzD.y, vectorLuzD.z);
    }

    public float getLuzYD() {
        return vectorLuzD.y;
    }

    public void setLuzYD(float y) {
        vectorLuzD = new Global.Vector(vectorLuzD.x, y, vectorLuzD.z);
    }

    public float getLuzZD() {
        return vectorLuzD.z;
    }

    public void setLuzZD(float z) {
        vectorLuzD = new Global.Vector(vectorLuzD.x, vectorLuzD.y, z);
    }

    public float getLuzXP() {
        return vectorToPointLight[0];
    }

    /**
     * These values are used directly with w = 1, and giraLuz rotates them in place.
     */
    public void setLuzXP(float x) {
        vectorToPointLight[0] = x;
    }

    public float getLuzYP() {
        return vectorToPointLight[1];
    }

    public void setLuzYP(float y) {
        vectorToPointLight[1] = y;
    }

    public float getLuzZP() {
        return vectorToPointLight[2];
    }

    public void setLuzZP(float z) {
        vectorToPointLight[2] = z;
    }

    public float getLuzAmbiente() {
        return luzambiente;
    }

    public void setLuzAmbiente(float luz) {
        luzambiente = luz;
    }

    public float getPesoLuzDifusa() {
        return luzdireccional;
    }

    public void setPesoLuzDifusa(float luz) {
        luzdireccional = luz;
    }

    public float getPesoLuzDirecta() {
        return luzpuntual;
    }

    public void setPesoLuzDirecta(float luz) {
        luzpuntual = luz;
    }

    public void setTexturaTablero(final String nombre) {
        nbtexturatablero = nombre;
    }

    /**
     * nombre must not be null, because it is trimmed. A name that is only blank after trimming
     * switches the white piece texture off.
     */
    public void setTexturaPiezasBlancas(final String nombre) {
        nbtexturapiezasb = nombre.trim();
        usarTexPiezasB = nbtexturapiezasb.length() != 0;
    }

    /**
     * nombre must not be null. A blank name switches the black piece texture off.
     */
    public void setTexturaPiezasNegras(final String nombre) {
        nbtexturapiezasn = nombre.trim();
        usarTexPiezasN = nbtexturapiezasn.length() != 0;
    }

    public void tableroVacio() {
        for (int fil = 0; fil < 8; fil++) {
            for (int col = 0; col < 8; col++) {
                tablero[col][fil] = 0;
            }
        }
    }

    /**
     * tableroinicial must be at least 8 by 8 and indexed [col][fil]. Its values must lie between
     * -8 and 8, or the tipopieza lookup goes out of range.
     */
    public void posicionTablero(int[][] tableroinicial) {
        for (int fil = 0; fil < 8; fil++) {
            for (int col = 0; col < 8; col++) {
                tablero[col][fil] = tableroinicial[col][fil];
            }
        }
    }

    /**
     * Turning the board adds 180 degrees about Y, wrapping with 180 + 180 = 360 giving 0. The
     * lights are turned with it so the lighting stays the same relative to the board.
     */
    public void giraTablero() {
        mAngleY = (mAngleY + 180f) % 360f;
        giraLuz();
    }

    /**
     * Calling this twice brings both lights back to where they started, and luzinvertida tracks
     * which half-turn is currently in effect.
     */
    public void giraLuz() {
        // Gira 180 grados sobre el eje Y la luz direccional
        vectorLuzD = rotaLuzD(vectorLuzD, 180f);
        // Y también la posición de la luz puntual
        Matrix.setRotateM(mRotationMatrix, 0, 180f, 0, 1, 0);
        final float[] vlcres = new float[4];
        // A 180 degree turn about Y negates x and z. For example, (0, 30, -30, 1) becomes (0, 30,
        // 30, 1).
        Matrix.multiplyMV(vlcres, 0, mRotationMatrix, 0, vectorToPointLight, 0);
        for (int i = 0; i < 4; i++) {
            vectorToPointLight[i] = vlcres[i];
        }
        // This flips the flag.
        luzinvertida = luzinvertida == false;
    }
}
