package alberto.interajedrez.chesspos3d;

/**
 * Opciones del motor de ajedrez
 */
public class EngineOptions {
    // Cantidad de memoria para caché (MB)
    public int hashMB = 16;
}
