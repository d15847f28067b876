package alberto.interajedrez.chesspos3d;

/**
 * Clase para indicar la generación de la versión RELEASE
 */
public final class BuildConfig {
    /**
     * Indica que no es una versión DEBUG
     */
    public final static boolean DEBUG = false;
}
