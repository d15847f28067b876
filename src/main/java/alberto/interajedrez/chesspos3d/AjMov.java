/*
 * Generates and checks chess moves on an 8x8 int board indexed [column][row], where white pieces
 * are positive, black ones negative, 0 is empty, and a square is coded row*8 + column. The MovR_*
 * methods list raw destinations into an int array and report where one wanted destination landed.
 * The Mov_* methods build {type, origin, destination} triples and pass each candidate through
 * MiraMovPeon or MiraMovPieza, and so through Deja_en_Jaque. Deja_en_Jaque replays the move on the
 * static tableroaux and asks every opposing piece's Jaque_con_* test whether it now reaches the
 * mover's king. PuedeMover tries moves in place on a local copy through Mov_valido and
 * Rey_enjaque, undoing each one, while CoherenciaPosicion fills the static TableroLin that
 * Negras_En_Jaque and Blancas_En_Jaque then walk with caller-supplied pattern tables. Because
 * tableroaux and TableroLin are static, concurrent calls would share and overwrite them.
 */
package alberto.interajedrez.chesspos3d;

public class AjMov {

    /**
     * Módulo de creación de la lista de movimientos de una pieza.
     * - movposibles[] - es el array de los códigos de las casillas de destino de los movimientos posibles.
     * - nummovposibles - es el número de estos movimientos posibles.
     * - tabmov[8][8] - la posición actual en el tablero del juego como array de dos dimensiones.
     * - turno - el color (0/1) de quiénes mueven.
     * - ccap - la casilla donde se puede capturar al paso.
     * - filadest - la fila donde se compara con el movimiento posible para elegirlo o no.
     * - columnadest - la columna donde se compara con el movimiento posible para elegirlo o no.
     * - filaorig y columnaorig - fila y columna de la casilla donde está la pieza.
     * - enroques - una codificación de los 4 posibles enroques.
     * Se leen en algunas funciones los patrones de movimiento según el tablero, y se mira si no queda el Rey en jaque.
     */
    private static int colOrigenRey = 4;
    /**
     * Castling geometry as column indices on the home row: the king goes from column 4 to 6
     * (short) or 2 (long), and the rook from 7 to 5 or from 0 to 3. Mov_Enroques uses these values
     * to test squares and build castle triples, and Deja_en_Jaque uses them to recognise a castle
     * and shift the rook. Changing one value therefore changes both the generated castles and the
     * check replay.
     */
    private static int colFinalReyEnroqueCorto = 6;
    private static int colTorreEnroqueCorto = 7;
    private static int colFinalTorreEnroqueCorto = 5;
    private static int colFinalReyEnroqueLargo = 2;
    private static int colTorreEnroqueLargo = 0;
    private static int colFinalTorreEnroqueLargo = 3;

    /**
     * Scratch board shared by every Deja_en_Jaque call. Each call overwrites it with a copy of the
     * caller's board, plays the candidate move on it and hands it to the Jaque_con_* scans. Its
     * contents are only meaningful until the next call.
     */
    private static int[][] tableroaux = new int[8][8];
    /**
     * Filled by CoherenciaPosicion row by row, so the index equals the square code. With the +8
     * offset an empty square reads 8, black pieces read 0..7 and white pieces read 9..16.
     * Negras_En_Jaque and Blancas_En_Jaque only read it, so it must be filled before either of
     * them is called.
     */
    public static int[] TableroLin = new int[64];    //Tablero lineal: valor de la pieza + 8 en cada casilla.


    /**
     * Appends the destination codes of the pawn at (fila, columna) to movposibles, starting at
     * index nummovposibles. The return is, as a byte, the index where (filadestm, columnadestm)
     * was written, or 99 if it never was. The updated count is not returned, and no test is made
     * here for leaving the king attacked.
     */
    public static byte MovR_Peon(int turno, int ccap, int[][] tabmov, int[] movposibles, int nummovposibles, int fila, int columna, int filadestm, int columnadestm) {
        int columnadest, filadest;
        int im = 99;  //Valor inicial
        int avance;
        // White (turno 0) advances toward higher rows and black toward lower ones. Every pawn
        // destination below is therefore fila + avance, or fila + 2*avance for the double step.
        if (turno == 0) avance = 1;
        else avance = -1;
        columnadest = columna;
        filadest = fila + avance;
        // The double step sits inside this test, so it is offered only when the square directly
        // ahead is also empty.
        if (tabmov[columnadest][filadest] == 0) { //No hay pieza.
            if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                im = nummovposibles;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
            // Rows 1 and 6 are the starting rows. For example, a white pawn at row 1, column 4
            // yields 20 (2*8+4) and then 28 (3*8+4) when both squares are empty.
            if (turno == 0 && fila == 1 || turno == 1 && fila == 6) { //Avance de 2 casillas desde su casilla de inicio.
                filadest += avance;
                if (tabmov[columnadest][filadest] == 0) { //No hay pieza.
                    if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                        im = nummovposibles;
                    movposibles[nummovposibles++] = filadest * 8 + columnadest;
                }
            }
        }
        // A diagonal is listed only when it holds an opposing piece: a negative value for white, a
        // positive one for black. Empty or own-coloured squares are skipped. The column guard
        // keeps columna+1 within 0..7, and the left branch does the same for columna-1.
        if (columna < 7) {                                      //Captura por la derecha.
            filadest = fila + avance;
            columnadest = columna + 1;
            int contenidoescaque = tabmov[columnadest][filadest];
            if (turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        if (columna > 0) {                                      //Captura por la izquierda.
            filadest = fila + avance;
            columnadest = columna - 1;
            int contenidoescaque = tabmov[columnadest][filadest];
            if (turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        // ccap marks the square a pawn skipped with its double step, and only its column (ccap %
        // 8) is used here. The capturing pawn must stand on row 4 (white) or row 3 (black) on a
        // neighbouring column. For example, ccap 44 gives column 4, so a white pawn at row 4,
        // column 3 or 5 gets destination 5*8+4 = 44. A ccap of 0 turns this case off.
        if (ccap > 0) {                                      //Se ha movido antes una pieza contraria 2 casillas.
            filadest = fila + avance;
            columnadest = ccap % 8;
            if ((columnadest == columna + 1 || columnadest == columna - 1)
                    && (turno == 0 && fila == 4 || turno == 1 && fila == 3)) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        // im is either 99 or the index of the matching entry. Because every branch assigns im
        // whenever its square matches, a later matching entry would replace an earlier one.
        return (byte) im;
    }

    /**
     * Knight version of MovR_Peon's contract, with the same index-or-99 byte result. Each of the
     * eight jumps is guarded so that both coordinates stay on the board. For example, a knight at
     * row 0, column 1 passes only the guards for (2,2), (1,3) and (2,0), giving codes 18, 11 and
     * 16 when those squares are not its own pieces.
     */
    public static byte MovR_Caballo(int turno, int[][] tabmov, int[] movposibles, int nummovposibles, int fila, int columna, int filadestm, int columnadestm) {
        int columnadest, filadest, contenidoescaque;
        int im = 99;  //Valor inicial

        if (fila < 6 && columna < 7) { // y+2; x++;
            filadest = fila + 2;
            columnadest = columna + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            // The acceptance test reads: the square is empty, or white lands on a negative value,
            // or black lands on a positive one. The same expression repeats in all eight branches,
            // so a change to the capture rule must be made in each of them.
            if (contenidoescaque == 0 || turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        if (fila < 7 && columna < 6) { // y++; x+=2;
            filadest = fila + 1;
            columnadest = columna + 2;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0 || turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        if (fila > 0 && columna < 6) { // y--; x+=2;
            filadest = fila - 1;
            columnadest = columna + 2;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0 || turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        if (fila > 1 && columna < 7) { // y-=2; x++;
            filadest = fila - 2;
            columnadest = columna + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0 || turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        if (fila > 1 && columna > 0) { // y-=2; x--;
            filadest = fila - 2;
            columnadest = columna - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0 || turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        if (fila > 0 && columna > 1) { // y--; x-=2;
            filadest = fila - 1;
            columnadest = columna - 2;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0 || turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        if (fila < 7 && columna > 1) { // y++; x-=2;
            filadest = fila + 1;
            columnadest = columna - 2;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0 || turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        if (fila < 6 && columna > 0) { // y+=2; x--;
            filadest = fila + 2;
            columnadest = columna - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0 || turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        return (byte) im;
    }

    /**
     * Walks the four diagonals from the origin one square at a time. Each empty square is appended
     * and the walk goes on; the first occupied square is appended only if it holds an opposing
     * piece, and the walk then stops. The result is the same index-or-99 byte as the other MovR_*
     * methods.
     */
    public static byte MovR_Alfil(int turno, int[][] tabmov, int[] movposibles, int nummovposibles, int filaorig, int columnaorig, int filadestm, int columnadestm) {
        int columnadest, filadest, contenidoescaque, fila, columna;
        int im = 99;  //Valor inicial

        fila = filaorig;
        columna = columnaorig;
        // The guard is tested on the current square, so the step to row+1, column-1 stays on the
        // board. fila and columna are reset from the origin before each of the four rays.
        while (columna > 0 && fila < 7) {                        //Diagonal izquierda-abajo.
            filadest = fila + 1;
            columnadest = columna - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                fila = filadest;
                columna = columnadest;
            } else {
                // The empty statements let the two opposing-colour cases fall through and record a
                // capture. An own piece reaches the else, which breaks without recording it.
                if (turno == 0 && contenidoescaque < 0)
                    ;
                else if (turno == 1 && contenidoescaque > 0)
                    ;
                else break;
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (columna < 7 && fila < 7) {                        //Diagonal derecha-abajo.
            filadest = fila + 1;
            columnadest = columna + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                fila = filadest;
                columna = columnadest;
            } else {
                if (turno == 0 && contenidoescaque < 0)
                    ;
                else if (turno == 1 && contenidoescaque > 0)
                    ;
                else break;
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (columna > 0 && fila > 0) {                        //Diagonal izquierda-arriba.
            filadest = fila - 1;
            columnadest = columna - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                fila = filadest;
                columna = columnadest;
            } else {
                if (turno == 0 && contenidoescaque < 0)
                    ;
                else if (turno == 1 && contenidoescaque > 0)
                    ;
                else break;
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                break;
            }
        }
        columna = columnaorig;
        fila = filaorig;
        while (columna < 7 && fila > 0) {                        //Diagonal derecha-arriba.
            filadest = fila - 1;
            columnadest = columna + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                fila = filadest;
                columna = columnadest;
            } else {
                if (turno == 0 && contenidoescaque < 0)
                    ;
                else if (turno == 1 && contenidoescaque > 0)
                    ;
                else break;
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                break;
            }
        }
        return (byte) im;
    }

    /**
     * Rook counterpart of MovR_Alfil, walking the four orthogonal rays up, right, down and left.
     * For example, a white rook at code 0 with row 0 and column 0 otherwise empty lists 8, 16,
     * ..., 56 upward and then 1..7 to the right, with no entries downward or left.
     */
    public static byte MovR_Torre(int turno, int[][] tabmov, int[] movposibles, int nummovposibles, int filaorig, int columnaorig, int filadestm, int columnadestm) {
        int columnadest, filadest, contenidoescaque, fila, columna;
        int im = 99;  //Valor inicial

        fila = filaorig;
        columna = columnaorig;
        // Only one coordinate changes on each orthogonal ray, so the loop bounds only that
        // coordinate.
        while (fila < 7) {                        //Vertical-arriba.
            columnadest = columna;
            filadest = fila + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                fila = filadest;
            } else {
                if (turno == 0 && contenidoescaque < 0)
                    ;
                else if (turno == 1 && contenidoescaque > 0)
                    ;
                else break;
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (columna < 7) {                        //Horizontal-derecha.
            columnadest = columna + 1;
            filadest = fila;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                columna = columnadest;
            } else {
                if (turno == 0 && contenidoescaque < 0)
                    ;
                else if (turno == 1 && contenidoescaque > 0)
                    ;
                else break;
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (fila > 0) {                        //Vertical-abajo.
            columnadest = columna;
            filadest = fila - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                fila = filadest;
            } else {
                if (turno == 0 && contenidoescaque < 0)
                    ;
                else if (turno == 1 && contenidoescaque > 0)
                    ;
                else break;
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (columna > 0) {                        //Horizontal-izquierda.
            columnadest = columna - 1;
            filadest = fila;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                columna = columnadest;
            } else {
                if (turno == 0 && contenidoescaque < 0)
                    ;
                else if (turno == 1 && contenidoescaque > 0)
                    ;
                else break;
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                break;
            }
        }
        return (byte) im;
    }

    /**
     * Both helpers start at the same nummovposibles, so MovR_Torre, which would write over the
     * diagonal entries, only runs when no diagonal matched. The matching index is returned, and 99
     * means neither found the target.
     */
    public static byte MovR_Dama(int turno, int[][] tabmov, int[] movposibles, int nummovposibles, int filaorig, int columnaorig, int filadestm, int columnadestm) {
        // Both walks write from the same starting index, so the rook walk overwrites the diagonal
        // entries it shares slots with.
        int ima, imt;
        ima = MovR_Alfil(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadestm, columnadestm);
        if (ima != 99) return (byte) ima;
        imt = MovR_Torre(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadestm, columnadestm);
        // ima is 99 at this point, so the comparison yields imt, which is itself 99 when the rook
        // rays also miss.
        if (ima < imt) return (byte) ima;
        else return (byte) imt;
    }

    /**
     * Lists the up to eight neighbouring squares that are empty or hold an opposing piece,
     * returning the index-or-99 byte. Castling, and whether a square is attacked, are not
     * considered here.
     */
    public static byte MovR_Rey(int turno, int[][] tabmov, int[] movposibles, int nummovposibles, int fila, int columna, int filadestm, int columnadestm) {
        int columnadest, filadest, contenidoescaque;
        int im = 99;  //Valor inicial
        if (fila < 7) {                       //Arriba.
            columnadest = columna;
            filadest = fila + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0 || turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        if (columna < 7) {                    //Derecha.
            columnadest = columna + 1;
            filadest = fila;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0 || turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        if (fila > 0) {                       //Abajo.
            columnadest = columna;
            filadest = fila - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0 || turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        if (columna > 0) {                    //Izquierda.
            columnadest = columna - 1;
            filadest = fila;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0 || turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        if (columna > 0 && fila < 7) {        //Arriba-izquierda.
            columnadest = columna - 1;
            filadest = fila + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0 || turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        if (columna < 7 && fila < 7) {        //Arriba-derecha.
            columnadest = columna + 1;
            filadest = fila + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0 || turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        if (columna > 0 && fila > 0) {        //Abajo-izquierda.
            columnadest = columna - 1;
            filadest = fila - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0 || turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        if (columna < 7 && fila > 0) {        //Abajo-derecha.
            columnadest = columna + 1;
            filadest = fila - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0 || turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                if (filadest == filadestm && columnadest == columnadestm) //Es el movimiento buscado.
                    im = nummovposibles;
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
            }
        }
        return (byte) im;
    }


    /**
     * Unlike MovR_Peon, each candidate goes to MiraMovPeon, which appends it as a triple only if
     * the king is not left attacked. The new count is returned, so callers can chain the piece
     * generators into one list.
     */
    public static int Mov_Peon(int turno, int ccap, int[][] tabmov, int[][] movposibles, int nummovposibles, int fila, int columna) {
        /**
         * Módulo de creación de la lista de movimientos de un peón.
         * - Se reciben y producen los mismos parámetros que en la función anterior. Se le añade además:
         * - filadest - la fila donde se compara con el movimiento posible para elegirlo o no.
         * - columnadest - la columna donde se compara con el movimiento posible para elegirlo o no.
         * - contenidoescaque - lo que hay en la casilla.
         * - avance - el valor que se suma a la fila para seleccionar uno u otro punto de destino.
         */
        int columnadest, filadest, contenidoescaque;
        int avance;
        if (turno == 0) avance = 1;
        else avance = -1;
        columnadest = columna;
        filadest = fila + avance;
        if (tabmov[columnadest][filadest] == 0) { //No hay pieza.
            // tipomov marks 0 for an ordinary step or capture, 1 for the double step and 2 for en
            // passant. MiraMovPeon replaces the type with 5 whenever the destination is row 0 or
            // 7.
            int tipomov = 0; //Casilla.
            nummovposibles = MiraMovPeon(turno, tabmov, movposibles, nummovposibles, tipomov, fila, columna, filadest, columnadest);
            // The double step is nested inside the single-step branch, so a blocked square
            // directly ahead also blocks the two-square advance.
            if (turno == 0 && fila == 1 || turno == 1 && fila == 6) { //Avance de 2 casillas desde su casilla de inicio.
                filadest += avance;
                if (tabmov[columnadest][filadest] == 0) { //No hay pieza.
                    tipomov = 1; //Avance de 2 casillas.
                    nummovposibles = MiraMovPeon(turno, tabmov, movposibles, nummovposibles, tipomov, fila, columna, filadest, columnadest);
                }
            }
        }
        // Captures are tested here only for colour. Whether the capture leaves the king safe is
        // decided inside MiraMovPeon.
        if (columna < 7) {                                               //Captura por la derecha.
            filadest = fila + avance;
            columnadest = columna + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                int tipomov = 0; //Casilla.
                nummovposibles = MiraMovPeon(turno, tabmov, movposibles, nummovposibles, tipomov, fila, columna, filadest, columnadest);
            }
        }
        if (columna > 0) {                                                  //Captura por la izquierda.
            filadest = fila + avance;
            columnadest = columna - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (turno == 0 && contenidoescaque < 0 || turno == 1 && contenidoescaque > 0) {
                int tipomov = 0; //Casilla.
                nummovposibles = MiraMovPeon(turno, tabmov, movposibles, nummovposibles, tipomov, fila, columna, filadest, columnadest);
            }
        }
        // Same en passant rule as in MovR_Peon: the column comes from ccap and the row is fixed by
        // the pawn's own row. Deja_en_Jaque later removes the bypassed pawn on its scratch board,
        // because the pawn lands diagonally on an empty square.
        if (ccap > 0) {                                                 //Se ha movido antes del adversario 2 casillas.
            filadest = fila + avance;
            columnadest = ccap % 8;
            if ((columnadest == columna + 1 || columnadest == columna - 1)
                    && (turno == 0 && fila == 4 || turno == 1 && fila == 3)) {
                int tipomov = 2; //Captura al paso.
                nummovposibles = MiraMovPeon(turno, tabmov, movposibles, nummovposibles, tipomov, fila, columna, filadest, columnadest);
            }
        }
        return nummovposibles;
    }

    /**
     * Knight generator for the triple list, using the same eight guarded jumps as MovR_Caballo.
     * Each empty or opposing target is confirmed by MiraMovPieza, so a pinned knight adds nothing.
     * Within each branch the three calls are alternative ways of reaching the same acceptance.
     */
    public static int Mov_Caballo(int turno, int[][] tabmov, int[][] movposibles, int nummovposibles, int fila, int columna) {
        int columnadest, filadest, contenidoescaque;

        if (fila < 6 && columna < 7) { // y+2; x++;
            filadest = fila + 2;
            columnadest = columna + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            else if (turno == 0 && contenidoescaque < 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            else if (turno == 1 && contenidoescaque > 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
        }
        if (fila < 7 && columna < 6) { // y++; x+=2;
            filadest = fila + 1;
            columnadest = columna + 2;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            else if (turno == 0 && contenidoescaque < 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            else if (turno == 1 && contenidoescaque > 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
        }
        if (fila > 0 && columna < 6) { // y--; x+=2;
            filadest = fila - 1;
            columnadest = columna + 2;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            else if (turno == 0 && contenidoescaque < 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            else if (turno == 1 && contenidoescaque > 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
        }
        if (fila > 1 && columna < 7) { // y-=2; x++;
            filadest = fila - 2;
            columnadest = columna + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            else if (turno == 0 && contenidoescaque < 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            else if (turno == 1 && contenidoescaque > 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
        }
        if (fila > 1 && columna > 0) { // y-=2; x--;
            filadest = fila - 2;
            columnadest = columna - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            else if (turno == 0 && contenidoescaque < 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            else if (turno == 1 && contenidoescaque > 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
        }
        if (fila > 0 && columna > 1) { // y--; x-=2;
            filadest = fila - 1;
            columnadest = columna - 2;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            else if (turno == 0 && contenidoescaque < 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            else if (turno == 1 && contenidoescaque > 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
        }
        if (fila < 7 && columna > 1) { // y++; x-=2;
            filadest = fila + 1;
            columnadest = columna - 2;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            else if (turno == 0 && contenidoescaque < 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            else if (turno == 1 && contenidoescaque > 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
        }
        if (fila < 6 && columna > 0) { // y+=2; x--;
            filadest = fila + 2;
            columnadest = columna - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            else if (turno == 0 && contenidoescaque < 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            else if (turno == 1 && contenidoescaque > 0)
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
        }
        return nummovposibles;
    }

    /**
     * Returns nummovposibles plus the number of diagonal moves that pass MiraMovPieza. The check
     * test always receives the original square as its origin, while fila and columna only track
     * the walking cursor.
     */
    public static int Mov_Alfil(int turno, int[][] tabmov, int[][] movposibles, int nummovposibles, int filaorig, int columnaorig) {
        int columnadest, filadest, contenidoescaque, fila, columna;
        //Mirar todos los movimientos posibles por cada una de las 4 diagonales, empezando en la posición dada por la pieza.
        fila = filaorig;
        columna = columnaorig;
        while (columna > 0 && fila < 7) {                                    //Hasta llegar al borde o una pieza.
            filadest = fila + 1;                                         //Diagonal izquierda-abajo.
            columnadest = columna - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                // A rejected empty square does not stop the walk. A square further along the ray
                // may still block or capture the checking piece, so it must still be tried.
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadest, columnadest);
                fila = filadest;          //Desplazamos un escaque para la siguiente iteración.
                columna = columnadest;
            } else {
                // A capture ends the ray whether or not MiraMovPieza accepts it. An own piece ends
                // the ray without adding a candidate.
                if (turno == 0 && contenidoescaque < 0) ;
                else if (turno == 1 && contenidoescaque > 0) ;
                else break;
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadest, columnadest);
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (columna < 7 && fila < 7) {                                     //Diagonal derecha-abajo.
            filadest = fila + 1;
            columnadest = columna + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadest, columnadest);
                fila = filadest;
                columna = columnadest;
            } else {
                if (turno == 0 && contenidoescaque < 0) ;
                else if (turno == 1 && contenidoescaque > 0) ;
                else break;
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadest, columnadest);
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (columna > 0 && fila > 0) {                                      //Diagonal izquierda-arriba.
            filadest = fila - 1;
            columnadest = columna - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadest, columnadest);
                fila = filadest;
                columna = columnadest;
            } else {
                if (turno == 0 && contenidoescaque < 0) ;
                else if (turno == 1 && contenidoescaque > 0) ;
                else break;
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadest, columnadest);
                break;
            }
        }
        columna = columnaorig;
        fila = filaorig;
        while (columna < 7 && fila > 0) {                                      //Diagonal derecha-arriba.
            filadest = fila - 1;
            columnadest = columna + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadest, columnadest);
                columna = columnadest;
                fila = filadest;
            } else {
                if (turno == 0 && contenidoescaque < 0) ;
                else if (turno == 1 && contenidoescaque > 0) ;
                else break;
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadest, columnadest);
                break;
            }
        }
        return nummovposibles;
    }

    /**
     * Orthogonal counterpart of Mov_Alfil, with the same origin passing and stopping rules. The
     * rays are tried up, right, down and left, which fixes the order of the resulting entries.
     */
    public static int Mov_Torre(int turno, int[][] tabmov, int[][] movposibles, int nummovposibles, int filaorig, int columnaorig) {
        int columnadest, filadest, contenidoescaque, fila, columna;

        fila = filaorig;
        columna = columnaorig;
        while (fila < 7) {                            //Vertical-arriba.
            columnadest = columna;
            filadest = fila + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadest, columnadest);
                fila = filadest;
            } else {
                if (turno == 0 && contenidoescaque < 0) ;
                else if (turno == 1 && contenidoescaque > 0) ;
                else break;
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadest, columnadest);
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (columna < 7) {                            //Horizontal-derecha.
            columnadest = columna + 1;
            filadest = fila;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadest, columnadest);
                columna = columnadest;
            } else {
                if (turno == 0 && contenidoescaque < 0) ;
                else if (turno == 1 && contenidoescaque > 0) ;
                else break;
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadest, columnadest);
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (fila > 0) {                        //Vertical-abajo.
            columnadest = columna;
            filadest = fila - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadest, columnadest);
                fila = filadest;
            } else {
                if (turno == 0 && contenidoescaque < 0) ;
                else if (turno == 1 && contenidoescaque > 0) ;
                else break;
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadest, columnadest);
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (columna > 0) {                        //Horizontal-izquierda.
            columnadest = columna - 1;
            filadest = fila;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadest, columnadest);
                columna = columnadest;
            } else {
                if (turno == 0 && contenidoescaque < 0) ;
                else if (turno == 1 && contenidoescaque > 0) ;
                else break;
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig, filadest, columnadest);
                break;
            }
        }
        return nummovposibles;
    }

    /**
     * The count returned by Mov_Alfil becomes the start index for Mov_Torre, so every diagonal
     * queen move precedes every orthogonal one in the list.
     */
    public static int Mov_Dama(int turno, int[][] tabmov, int[][] movposibles, int nummovposibles, int filaorig, int columnaorig) {
        nummovposibles = Mov_Alfil(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig);   //Recibe la variable anterior, y también envía su resultado.
        nummovposibles = Mov_Torre(turno, tabmov, movposibles, nummovposibles, filaorig, columnaorig);
        return nummovposibles;
    }

    /**
     * Ordinary king steps only; castling comes from Mov_Enroques. Each neighbour that is empty or
     * an opponent's goes through MiraMovPieza, whose replay puts the king on the destination.
     * Squares covered by the enemy, including those next to the other king, are dropped there.
     */
    public static int Mov_Rey(int turno, int[][] tabmov, int[][] movposibles, int nummovposibles, int fila, int columna) {
        int columnadest, filadest, contenidoescaque;
        if (fila < 7) {                                                  //Arriba.
            columnadest = columna;
            filadest = fila + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            } else if (turno == 0 && contenidoescaque < 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            } else if (turno == 1 && contenidoescaque > 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            }
        }
        if (columna < 7) {                                                   //Derecha.
            columnadest = columna + 1;
            filadest = fila;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            } else if (turno == 0 && contenidoescaque < 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            } else if (turno == 1 && contenidoescaque > 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            }
        }
        if (fila > 0) {                                                        //Abajo.
            columnadest = columna;
            filadest = fila - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            } else if (turno == 0 && contenidoescaque < 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            } else if (turno == 1 && contenidoescaque > 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            }
        }
        if (columna > 0) {                                                    //Izquierda.
            columnadest = columna - 1;
            filadest = fila;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            } else if (turno == 0 && contenidoescaque < 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            } else if (turno == 1 && contenidoescaque > 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            }
        }
        if (columna > 0 && fila < 7) {                                        //Arriba-izquierda.
            columnadest = columna - 1;
            filadest = fila + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            } else if (turno == 0 && contenidoescaque < 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            } else if (turno == 1 && contenidoescaque > 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            }
        }
        if (columna < 7 && fila < 7) {                                         //Arriba-derecha.
            columnadest = columna + 1;
            filadest = fila + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            } else if (turno == 0 && contenidoescaque < 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            } else if (turno == 1 && contenidoescaque > 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            }
        }
        if (columna > 0 && fila > 0) {                                        //Abajo-izquierda.
            columnadest = columna - 1;
            filadest = fila - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            } else if (turno == 0 && contenidoescaque < 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            } else if (turno == 1 && contenidoescaque > 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            }
        }
        if (columna < 7 && fila > 0) {                                          //Abajo-derecha.
            columnadest = columna + 1;
            filadest = fila - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            } else if (turno == 0 && contenidoescaque < 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            } else if (turno == 1 && contenidoescaque > 0) {
                nummovposibles = MiraMovPieza(turno, tabmov, movposibles, nummovposibles, fila, columna, filadest, columnadest);
            }
        }
        return nummovposibles;
    }

    /**
     * Appends one pawn triple at index nummovposibles and returns the count plus one. When
     * Deja_en_Jaque reports that the king would be attacked, it returns the count unchanged. The
     * row movposibles[nummovposibles] must already exist and hold at least three ints.
     */
    public static int MiraMovPeon(int turno, int[][] tabmov, int[][] movposibles, int nummovposibles, int tipomov, int fila, int columna, int filadest, int columnadest) {
        /**
         * Módulo para verificar cada uno de los movimientos posibles del peón.
         * - Se reciben y producen los mismos parámetros (tipomov es el tipo de movimiento)
         */
        //Mirar si sería correcto el movimiento pedido, es decir, que no dejara el Rey en jaque.
        if (!Deja_en_Jaque(turno, tabmov, fila, columna, filadest, columnadest)) {
            // A pawn reaching row 0 or 7 is stored with type 5 whatever tipomov was. The piece it
            // promotes to is not chosen here.
            if (filadest == 0 || filadest == 7) {
                movposibles[nummovposibles][0] = 5;  //Movimiento posible de promoción.
            } else {
                movposibles[nummovposibles][0] = tipomov;      //Creamos el movimiento en dos pasos.
            }
            // Origin and destination use the row*8 + column code. For example, a pawn going from
            // row 6, column 0 to row 7, column 0 stores 48 and 56 with type 5.
            movposibles[nummovposibles][1] = fila * 8 + columna;   //Guardar el origen.
            movposibles[nummovposibles++][2] = filadest * 8 + columnadest;    //Guardar el final.
        }
        return nummovposibles;
    }

    /**
     * Non-pawn counterpart of MiraMovPeon. The type is always 0, and the triple is appended only
     * when the move passes Deja_en_Jaque.
     */
    public static int MiraMovPieza(int turno, int[][] tabmov, int[][] movposibles, int nummovposibles, int fila, int columna, int filadest, int columnadest) {
        /**
         * Módulo para verificar cada uno de los movimientos de todas las piezas salvo el peón.
         * - Se reciben y producen los mismos parámetros
         */
        //Mirar si sería correcto el movimiento pedido, es decir, que no dejara el Rey en jaque.
        if (!Deja_en_Jaque(turno, tabmov, fila, columna, filadest, columnadest)) {
            movposibles[nummovposibles][0] = 0;              //Creamos el movimiento en dos pasos.
            movposibles[nummovposibles][1] = fila * 8 + columna;   //Guardar el origen.
            movposibles[nummovposibles++][2] = filadest * 8 + columnadest;    //Guardar el final.
        }
        return nummovposibles;
    }

    /**
     * Appends up to two castle triples for the side to move and returns the new count. Each castle
     * needs its enroques bit set, the king on column 4 of its home row with value 7 or 8, and the
     * rook in its corner with value 4 or 5. The squares between them must be empty, and none of
     * the king's squares from start to finish may be attacked. The king's starting square is part
     * of the attack scan, so castling out of check is refused.
     */
    public static int Mov_Enroques(int turno, int[][] tabmov, int[][] movposibles, int nummovposibles, int enroques) {
        //Los enroques tienen codificación binaria.
        //bit0 - Blancas, enroque corto aún válido. bit1 - Blancas, enroque largo aún válido.
        //bit2  - Negras, enroque corto aún válido. bit3 - Negras, enroque largo aún válido.
        boolean sigue;
        int i;
        if (turno == 0) {
            if ((enroques & (1 << 0)) != 0) {
                // Both king magnitudes and both rook magnitudes are accepted here, so the enroques
                // bits, not the piece values, decide whether a castle is still allowed.
                if ((tabmov[colOrigenRey][0] == 7 || tabmov[colOrigenRey][0] == 8)) {
                    if (tabmov[colTorreEnroqueCorto][0] == 4 || tabmov[colTorreEnroqueCorto][0] == 5) {
                        sigue = false;
                        // With the current constants the difference is 6 - 4 = 2, so the emptiness
                        // and attack checks inside this block run.
                        if (colFinalReyEnroqueCorto - colOrigenRey > 1) {
                            // For the short castle this loop checks columns 5 and 6. Any piece
                            // there sets sigue, which in this method means the castle is refused.
                            for (i = colOrigenRey + 1; i < colTorreEnroqueCorto; i++) {
                                if (tabmov[i][0] != 0) {
                                    sigue = true;
                                    break;
                                }
                            }
                            if (!sigue) {
                                // Ataque_casillas scans row 0 from column 4 to column 6 inclusive.
                                // A -1 means at least one of those squares is reached by a black
                                // piece, which also refuses the castle.
                                if (Ataque_casillas(tabmov, turno, 0, colOrigenRey, colFinalReyEnroqueCorto) == -1) {
                                    sigue = true;
                                }
                            }
                        }
                        if (!sigue) {
                            // Home-row squares on row 0 have codes equal to their column, so the
                            // triple is {0, 4, 6}. Only the king's move is stored; the rook's move
                            // is implied by the two-column king jump, which is also how
                            // Deja_en_Jaque recognises a castle.
                            movposibles[nummovposibles][0] = 0;
                            movposibles[nummovposibles][1] = colOrigenRey;
                            movposibles[nummovposibles++][2] = colFinalReyEnroqueCorto;
                        }
                    }
                }
            }
            // The long castle uses bit 1 and the rook on column 0, with the same king test as the
            // short castle.
            if ((enroques & (1 << 1)) != 0) {
                if ((tabmov[colOrigenRey][0] == 7 || tabmov[colOrigenRey][0] == 8)) {
                    if (tabmov[colTorreEnroqueLargo][0] == 4 || tabmov[colTorreEnroqueLargo][0] == 5) {
                        sigue = false;
                        if (colOrigenRey - colFinalReyEnroqueLargo > 1) {
                            // The long castle needs columns 1, 2 and 3 empty. The attack scan
                            // after it covers only columns 2 to 4, the squares the king stands on,
                            // crosses or reaches.
                            for (i = colTorreEnroqueLargo + 1; i < colOrigenRey; i++) {
                                if (tabmov[i][0] != 0) {
                                    sigue = true;
                                    break;
                                }
                            }
                            if (!sigue) {
                                if (Ataque_casillas(tabmov, turno, 0, colFinalReyEnroqueLargo, colOrigenRey) == -1) {
                                    sigue = true;
                                }
                            }
                        }
                        if (!sigue) {
                            movposibles[nummovposibles][0] = 0;
                            movposibles[nummovposibles][1] = colOrigenRey;
                            movposibles[nummovposibles++][2] = colFinalReyEnroqueLargo;
                        }
                    }
                }
            }
        } else {
            // The black branch mirrors the white one on row 7, with negated piece values and
            // enroques bits 2 and 3.
            if ((enroques & (1 << 2)) != 0) {
                if ((tabmov[colOrigenRey][7] == -7 || tabmov[colOrigenRey][7] == -8)) {
                    if (tabmov[colTorreEnroqueCorto][7] == -4 || tabmov[colTorreEnroqueCorto][7] == -5) {
                        sigue = false;
                        if (colFinalReyEnroqueCorto - colOrigenRey > 1) {
                            for (i = colOrigenRey + 1; i < colTorreEnroqueCorto; i++) {
                                if (tabmov[i][7] != 0) {
                                    sigue = true;
                                    break;
                                }
                            }
                            if (!sigue) {
                                if (Ataque_casillas(tabmov, turno, 7, colOrigenRey, colFinalReyEnroqueCorto) == -1) {
                                    sigue = true;
                                }
                            }
                        }
                        if (!sigue) {
                            movposibles[nummovposibles][0] = 0;
                            // Black castles on row 7, so 56 (7*8) is added to each column. This
                            // stores the short castle as {0, 60, 62} and the long one as {0, 60,
                            // 58}.
                            movposibles[nummovposibles][1] = colOrigenRey + 56;
                            movposibles[nummovposibles++][2] = colFinalReyEnroqueCorto + 56;
                        }
                    }
                }
            }
            if ((enroques & (1 << 3)) != 0) {
                if ((tabmov[colOrigenRey][7] == -7 || tabmov[colOrigenRey][7] == -8)) {
                    if (tabmov[colTorreEnroqueLargo][7] == -4 || tabmov[colTorreEnroqueLargo][7] == -5) {
                        sigue = false;
                        if (colOrigenRey - colFinalReyEnroqueLargo > 1) {
                            for (i = colTorreEnroqueLargo + 1; i < colOrigenRey; i++) {
                                if (tabmov[i][7] != 0) {
                                    sigue = true;
                                    break;
                                }
                            }
                            if (!sigue) {
                                if (Ataque_casillas(tabmov, turno, 7, colFinalReyEnroqueLargo, colOrigenRey) == -1) {
                                    sigue = true;
                                }
                            }
                        }
                        if (!sigue) {
                            movposibles[nummovposibles][0] = 0;
                            movposibles[nummovposibles][1] = colOrigenRey + 56;
                            movposibles[nummovposibles++][2] = colFinalReyEnroqueLargo + 56;
                        }
                    }
                }
            }
        }
        return nummovposibles;
    }

    /**
     * Returns true when moving the piece from (filaorig, columnaorig) to (filadest, columnadest)
     * would leave a king of side turno attacked. The move is replayed on tableroaux, including the
     * en passant removal and the castling rook shift. Every opposing piece is then tested with the
     * Jaque_con_* method for its kind. tabmov is only read.
     */
    public static boolean Deja_en_Jaque(int turno, int[][] tabmov, int filaorig, int columnaorig, int filadest, int columnadest) {
        boolean jaque;
        jaque = false;
        // The value is read before the copy and the origin clear, so it is still available to
        // place on the destination.
        int piezamovida = tabmov[columnaorig][filaorig];

        //Copia auxiliar del estado actual del tablero;
        for (int ij1 = 0; ij1 < 8; ij1++) {
            for (int ij2 = 0; ij2 < 8; ij2++) {
                tableroaux[ij1][ij2] = tabmov[ij1][ij2];
            }
        }

        //Movimiento de ficha
        tableroaux[columnaorig][filaorig] = 0;   //Retira la ficha de casilla inicial.
        // A pawn that changes column onto an empty square can only be capturing en passant. The
        // passed pawn is therefore cleared from the square behind the destination. For example, a
        // white pawn moving from row 4, column 3 to row 5, column 4 empties row 4, column 4.
        if (Math.abs(piezamovida) == 1 && Math.abs(columnaorig - columnadest) == 1 && tableroaux[columnadest][filadest] == 0) {
            if (piezamovida == 1) {
                tableroaux[columnadest][filadest - 1] = 0;     //Captura al paso de las Blancas
            } else {
                tableroaux[columnadest][filadest + 1] = 0;     //Captura al paso de las Negras
            }
        }
        // The piece is placed after the en passant test because that test must see the destination
        // while it is still empty.
        tableroaux[columnadest][filadest] = piezamovida;     //Pone la ficha en la casilla final.
        //Enroques
        if ((Math.abs(piezamovida) == 7 || Math.abs(piezamovida) == 8) && columnaorig == colOrigenRey) {
            // A king (7 or 8) leaving column 4 for column 6 or 2 is treated as castling, and the
            // rook on the destination row moves from 7 to 5 or from 0 to 3 on the scratch board.
            // The row is not checked, so this rook shift is tied to the columns alone.
            if (columnadest == colFinalReyEnroqueCorto || columnadest == colFinalReyEnroqueLargo) {
                if (columnadest == colFinalReyEnroqueCorto) {
                    tableroaux[colFinalTorreEnroqueCorto][filadest] = tableroaux[colTorreEnroqueCorto][filadest];
                    tableroaux[colTorreEnroqueCorto][filadest] = 0;
                } else {
                    tableroaux[colFinalTorreEnroqueLargo][filadest] = tableroaux[colTorreEnroqueLargo][filadest];
                    tableroaux[colTorreEnroqueLargo][filadest] = 0;
                }
            }
        }
        //Miramos si alguna pieza contraria deja en jaque al Rey de quien mueve.
        int bando, pieza;
        // bando is the opponent's colour. Each Jaque_con_* method takes the attacker's colour and
        // looks for a king of the other colour.
        if (turno == 0) bando = 1;
        else bando = 0;
        for (int fila = 0; fila < 8; fila++) {
            for (int columna = 0; columna < 8; columna++) {
                // Only the pieces of the side not moving are scanned: negative values when white
                // moves, positive values when black moves.
                if (turno == 0 && tableroaux[columna][fila] < 0) ;
                else if (turno == 1 && tableroaux[columna][fila] > 0) ;
                else continue;
                pieza = Math.abs(tableroaux[columna][fila]);
                // Piece magnitudes dispatch as follows: 1 pawn, 2 knight, 3 bishop, 4 or 5 rook, 6
                // queen, 7 or 8 king. A magnitude above 8 matches no branch and leaves jaque
                // false.
                if (pieza == 1)
                    jaque = Jaque_con_Peon(tableroaux, bando, fila, columna);
                else if (pieza == 2)
                    jaque = Jaque_con_Caballo(tableroaux, bando, fila, columna);
                else if (pieza == 3)
                    jaque = Jaque_con_Alfil(tableroaux, bando, fila, columna);
                else if (pieza == 4 || pieza == 5)
                    jaque = Jaque_con_Torre(tableroaux, bando, fila, columna);
                else if (pieza == 6)
                    jaque = Jaque_con_Dama(tableroaux, bando, fila, columna);
                else if (pieza == 7 || pieza == 8)
                    jaque = Jaque_con_Rey(tableroaux, bando, fila, columna);
                // The first attacker found ends the scan with true. The loops finish with false
                // only when no opposing piece reaches a king.
                if (jaque)
                    return true;
            }
        }

        return false;
    }

    /**
     * True when the pawn of colour bando at (fila, columna) diagonally touches a king of the other
     * colour. White pawns (bando 0) look one row up and black ones one row down. Only the columns
     * are bounded, so the pawn must not stand on the last row in its direction.
     */
    public static boolean Jaque_con_Peon(int[][] tableroaux, int bando, int fila, int columna) {
        boolean jaque;
        int avance;
        if (bando == 1)
            avance = -1;
        else
            avance = 1;
        if (columna < 7) {
            int contenidoescaque = tableroaux[columna + 1][fila + avance];
            // A target king is 7 or 8 with the attacker's opposite sign: -7 or -8 when bando is 0,
            // and 7 or 8 when bando is 1. The same test is repeated in every Jaque_con_* method.
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }
        if (columna > 0) {
            int contenidoescaque = tableroaux[columna - 1][fila + avance];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }
        return false;
    }

    /**
     * Tests the eight knight jumps from (fila, columna), with the same guards as the generators,
     * and returns true on the first jump that lands on an opposing king. Pieces in between do not
     * matter because jumps cannot be blocked.
     */
    public static boolean Jaque_con_Caballo(int[][] tableroaux, int bando, int fila, int columna) {
        boolean jaque;
        if (fila < 6 && columna < 7) {
            int contenidoescaque = tableroaux[columna + 1][fila + 2];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }

        if (fila < 7 && columna < 6) {
            int contenidoescaque = tableroaux[columna + 2][fila + 1];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }

        if (fila > 0 && columna < 6) {
            int contenidoescaque = tableroaux[columna + 2][fila - 1];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }

        if (fila > 1 && columna < 7) {
            int contenidoescaque = tableroaux[columna + 1][fila - 2];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }

        if (fila > 1 && columna > 0) {
            int contenidoescaque = tableroaux[columna - 1][fila - 2];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }

        if (fila > 0 && columna > 1) {
            int contenidoescaque = tableroaux[columna - 2][fila - 1];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }

        if (fila < 7 && columna > 1) {
            int contenidoescaque = tableroaux[columna - 2][fila + 1];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }

        if (fila < 6 && columna > 0) {
            int contenidoescaque = tableroaux[columna - 1][fila + 2];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }
        return false;
    }

    /**
     * True when an opposing king stands on any of the eight neighbouring squares. Through
     * Deja_en_Jaque this rejects any move that would leave the two kings side by side.
     */
    public static boolean Jaque_con_Rey(int[][] tableroaux, int bando, int fila, int columna) {
        boolean jaque;
        if (fila < 7) {
            int contenidoescaque = tableroaux[columna][fila + 1];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }

        if (columna < 7) {
            int contenidoescaque = tableroaux[columna + 1][fila];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }

        if (fila > 0) {
            int contenidoescaque = tableroaux[columna][fila - 1];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }

        if (columna > 0) {
            int contenidoescaque = tableroaux[columna - 1][fila];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }

        if (columna > 0 && fila < 7) {
            int contenidoescaque = tableroaux[columna - 1][fila + 1];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }

        if (columna < 7 && fila < 7) {
            int contenidoescaque = tableroaux[columna + 1][fila + 1];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }

        if (columna > 0 && fila > 0) {
            int contenidoescaque = tableroaux[columna - 1][fila - 1];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }

        if (columna < 7 && fila > 0) {
            int contenidoescaque = tableroaux[columna + 1][fila - 1];
            if ((bando == 0 && (contenidoescaque == -7 || contenidoescaque == -8)) || (bando == 1 && (contenidoescaque == 7 || contenidoescaque == 8))) {
                jaque = true;
                return jaque;
            }
        }
        return false;
    }

    /**
     * Walks each diagonal to its first piece and reports check only when that piece is an opposing
     * king; any other piece, of either colour, blocks the ray. For example, a white bishop at row
     * 0, column 2 with row 1, column 3 empty and -8 at row 2, column 4 returns true on the second
     * ray.
     */
    public static boolean Jaque_con_Alfil(int[][] tableroaux, int bando, int filaorig, int columnaorig) {
        boolean jaque;
        int fila, columna;

        fila = filaorig;
        columna = columnaorig;
        while (columna > 0 && fila < 7) {                                    //Hasta llegar al borde o una pieza.
            int contenidoescaque = tableroaux[columna - 1][fila + 1];
            if (contenidoescaque == 0) {
                columna = columna - 1;          //Desplazamos un escaque para la siguiente iteración.
                fila = fila + 1;
            } else {
                // The sign test limits the match to the attacker's opponent, and the magnitude
                // test then picks out the king.
                if ((bando == 0 && contenidoescaque < 0) || (bando == 1 && contenidoescaque > 0)) {
                    if (Math.abs(contenidoescaque) == 7 || Math.abs(contenidoescaque) == 8) {
                        jaque = true;
                        return jaque;
                    }
                }
                break;
            }
        }
        fila = filaorig; //Diagonal derecha-abajo.
        columna = columnaorig;
        while (columna < 7 && fila < 7) {
            int contenidoescaque = tableroaux[columna + 1][fila + 1];
            if (contenidoescaque == 0) {
                columna = columna + 1;
                fila = fila + 1;
            } else {
                if ((bando == 0 && contenidoescaque < 0) || (bando == 1 && contenidoescaque > 0)) {
                    if (Math.abs(contenidoescaque) == 7 || Math.abs(contenidoescaque) == 8) {
                        jaque = true;
                        return jaque;
                    }
                }
                break;
            }
        }
        fila = filaorig;  //Diagonal izquierda-arriba.
        columna = columnaorig;
        while (columna > 0 && fila > 0) {
            int contenidoescaque = tableroaux[columna - 1][fila - 1];
            if (contenidoescaque == 0) {
                columna = columna - 1;
                fila = fila - 1;
            } else {
                if ((bando == 0 && contenidoescaque < 0) || (bando == 1 && contenidoescaque > 0)) {
                    if (Math.abs(contenidoescaque) == 7 || Math.abs(contenidoescaque) == 8) {
                        jaque = true;
                        return jaque;
                    }
                }
                break;
            }
        }
        fila = filaorig; //Diagonal derecha-arriba.
        columna = columnaorig;
        while (columna < 7 && fila > 0) {
            int contenidoescaque = tableroaux[columna + 1][fila - 1];
            if (contenidoescaque == 0) {
                columna = columna + 1;
                fila = fila - 1;
            } else {
                if ((bando == 0 && contenidoescaque < 0) || (bando == 1 && contenidoescaque > 0)) {
                    if (Math.abs(contenidoescaque) == 7 || Math.abs(contenidoescaque) == 8) {
                        jaque = true;
                        return jaque;
                    }
                }
                break;
            }
        }
        jaque = false;
        return jaque;
    }

    /**
     * Orthogonal counterpart of Jaque_con_Alfil, used for rook values 4 and 5 and by
     * Jaque_con_Dama. Each ray ends at its first piece, and reports check only when that piece is
     * an opposing king.
     */
    public static boolean Jaque_con_Torre(int[][] tableroaux, int bando, int filaorig, int columnaorig) {
        boolean jaque;
        int fila, columna;
        fila = filaorig;
        columna = columnaorig;
        while (fila < 7) {   //Vertical-arriba.
            int contenidoescaque = tableroaux[columna][fila + 1];
            if (contenidoescaque == 0) {
                fila = fila + 1;
            } else {
                if ((bando == 0 && contenidoescaque < 0) || (bando == 1 && contenidoescaque > 0)) {
                    if (Math.abs(contenidoescaque) == 7 || Math.abs(contenidoescaque) == 8) {
                        jaque = true;
                        return jaque;
                    }
                }
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (columna < 7) {  //Horizontal-derecha.
            int contenidoescaque = tableroaux[columna + 1][fila];
            if (contenidoescaque == 0) {
                columna = columna + 1;
            } else {
                if ((bando == 0 && contenidoescaque < 0) || (bando == 1 && contenidoescaque > 0)) {
                    if (Math.abs(contenidoescaque) == 7 || Math.abs(contenidoescaque) == 8) {
                        jaque = true;
                        return jaque;
                    }
                }
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (fila > 0) {  //Vertical-abajo.
            int contenidoescaque = tableroaux[columna][fila - 1];
            if (contenidoescaque == 0) {
                fila = fila - 1;
            } else {
                if ((bando == 0 && contenidoescaque < 0) || (bando == 1 && contenidoescaque > 0)) {
                    if (Math.abs(contenidoescaque) == 7 || Math.abs(contenidoescaque) == 8) {
                        jaque = true;
                        return jaque;
                    }
                }
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (columna > 0) {  //Horizontal-izquierda.
            int contenidoescaque = tableroaux[columna - 1][fila];
            if (contenidoescaque == 0) {
                columna = columna - 1;
            } else {
                if ((bando == 0 && contenidoescaque < 0) || (bando == 1 && contenidoescaque > 0)) {
                    if (Math.abs(contenidoescaque) == 7 || Math.abs(contenidoescaque) == 8) {
                        jaque = true;
                        return jaque;
                    }
                }
                break;
            }
        }
        jaque = false;
        return jaque;
    }

    /**
     * Tries the rook rays first and calls the bishop rays only if they find nothing, so a queen
     * checks along any of its eight directions.
     */
    public static boolean Jaque_con_Dama(int[][] tableroaux, int bando, int filaorig, int columnaorig) {
        boolean jaque;
        jaque = Jaque_con_Torre(tableroaux, bando, filaorig, columnaorig);
        if (!jaque)
            jaque = Jaque_con_Alfil(tableroaux, bando, filaorig, columnaorig);
        return jaque;
    }


    //Devuelve -1 si alguna casilla de la fila, entre columna1 y columna2, está atacada por el contrario.
    public static int Ataque_casillas(int[][] tableroaux, int trn, int fila, int columna1, int columna2) {
        // trn is the side whose squares are tested, so the scan runs over the pieces of the other
        // side. Every opposing piece is tried against each column from columna1 to columna2 on row
        // fila, and 0 is returned only when none reaches any of them. Pawns count by diagonal
        // reach alone through Cap_p, even onto an empty square.
        int qbando, qpieza;

        if (trn == 0) qbando = 1;
        else
            qbando = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // The outer i is the row and the inner j is the column, which matches the
                // [column][row] layout of the board.
                if (qbando == 1 && tableroaux[j][i] < 0) ;
                else if (qbando == 0 && tableroaux[j][i] > 0) ;
                else continue;
                qpieza = Math.abs(tableroaux[j][i]);
                switch (qpieza) {
                    case 1:
                        for (int k = columna1; k <= columna2; k++) {
                            if (Cap_p(qbando, i, j, fila, k) == 0) return (-1);
                        }
                        break;
                    case 2:
                        for (int k = columna1; k <= columna2; k++) {
                            if (Mov_c(tableroaux, qbando, i, j, fila, k) == 0) return (-1);
                        }
                        break;
                    case 3:
                        // For example, when white castles short, a black bishop at row 3, column 3
                        // with row 2, column 4 and row 1, column 5 empty reaches row 0, column 6,
                        // so -1 is returned.
                        for (int k = columna1; k <= columna2; k++) {
                            if (Mov_a(tableroaux, qbando, i, j, fila, k) == 0) return (-1);
                        }
                        break;
                    case 4:
                        for (int k = columna1; k <= columna2; k++) {
                            if (Mov_t(tableroaux, qbando, i, j, fila, k) == 0) return (-1);
                        }
                        break;
                    case 5:
                        for (int k = columna1; k <= columna2; k++) {
                            if (Mov_t(tableroaux, qbando, i, j, fila, k) == 0) return (-1);
                        }
                        break;
                    case 6:
                        for (int k = columna1; k <= columna2; k++) {
                            if (Mov_d(tableroaux, qbando, i, j, fila, k) == 0) return (-1);
                        }
                        break;
                    case 7:
                        for (int k = columna1; k <= columna2; k++) {
                            if (Mov_r(tableroaux, qbando, i, j, fila, k) == 0) return (-1);
                        }
                        break;
                    case 8:
                        for (int k = columna1; k <= columna2; k++) {
                            if (Mov_r(tableroaux, qbando, i, j, fila, k) == 0) return (-1);
                        }
                        break;
                    // A piece magnitude outside 1..8 also returns -1, so an unknown value counts
                    // as an attacked square.
                    default:
                        return (-1);
                }
            }
        }
        return (0);
    }

    /**
     * Validates the shape and content of a pawn move for side trn, returning 0 when valid.
     * Otherwise it returns the first failed test: -1 bad straight move, -2 wrong row for a
     * diagonal, -3 column not adjacent, -4 empty diagonal that is not ccap, -5 own piece on the
     * diagonal. King safety is not checked.
     */
    public static int Mov_p(int[][] tableroaux, int trn, int ccap, int filinimov, int colinimov, int filfinmov, int colfinmov) {
        int resul = 0, filini, avance;

        if (trn == 0) {
            filini = 1;
            avance = 1;
        } else {
            filini = 6;
            avance = -1;
        }
        // A straight move must land on an empty square. From the starting row, two squares are
        // allowed only if both the passed square and the destination are empty.
        if (colinimov == colfinmov) {   // Mismas columnas
            if (filinimov + avance == filfinmov && tableroaux[colinimov][filfinmov] == 0) ;
            else if (filinimov == filini && filinimov + avance + avance == filfinmov && tableroaux[colinimov][filinimov + avance] == 0 && tableroaux[colinimov][filfinmov] == 0) ;
            else return (-1);
        } else {   // Columnas distintas
            if (filfinmov == filinimov + avance) ;
            else return (-2);
            if (colinimov == colfinmov + 1 || colinimov == colfinmov - 1) ;
            else return (-3);
            // Multiplying by avance turns the colour test into a single sign test, because the
            // product is negative only for an opposing piece, which falls through as a valid
            // capture. For example, white (avance 1) onto -3 gives -3 and is accepted, while onto
            // 2 it gives 2 and returns -5.
            if (tableroaux[colfinmov][filfinmov] * avance >= 0) {
                if (tableroaux[colfinmov][filfinmov] == 0) {
                    // On a valid en passant the passed pawn, one row behind the destination, is
                    // removed from tableroaux itself. This validator therefore changes its board
                    // argument.
                    if (ccap > 0 && filfinmov * 8 + colfinmov == ccap)   //Captura al paso
                        tableroaux[colfinmov][filfinmov - avance] = 0;
                    else return (-4);
                } else return (-5);
            }
        }
        return (resul);
    }

    /**
     * Checks pawn attack geometry only: 0 when the target is one row ahead in trn's direction and
     * one column to either side, -1 otherwise. The board is not read. For example, with trn 1 the
     * square at row 3, column 4 reaches row 2, column 3 and row 2, column 5.
     */
    public static int Cap_p(int trn, int filinimov, int colinimov, int filfinmov, int colfinmov) {
        int resul = 0, avance;

        if (trn == 0) avance = 1;
        else
            avance = -1;
        if (filfinmov == filinimov + avance) ;
        else return (-1);
        if (colinimov == colfinmov + 1 || colinimov == colfinmov - 1) ;
        else return (-1);
        return (resul);
    }

    /**
     * Returns Res of the destination when it is one of the eight knight jumps from the origin, and
     * -1 otherwise. The bounds in each test are already implied by the exact offsets, so an
     * off-board target simply matches no branch.
     */
    public static int Mov_c(int[][] tableroaux, int trn, int filinimov, int colinimov, int filfinmov, int colfinmov) {
        int resul = 0;

        if (filinimov < 6 && colinimov < 7 && filfinmov == filinimov + 2 && colfinmov == colinimov + 1)         // y+2; x++;
            resul = Res(tableroaux, trn, colfinmov, filfinmov);
        else if (filinimov < 7 && colinimov < 6 && filfinmov == filinimov + 1 && colfinmov == colinimov + 2)     // y++; x+=2;
            resul = Res(tableroaux, trn, colfinmov, filfinmov);
        else if (filinimov > 0 && colinimov < 6 && filfinmov == filinimov - 1 && colfinmov == colinimov + 2)     // y--; x+=2;
            resul = Res(tableroaux, trn, colfinmov, filfinmov);
        else if (filinimov > 1 && colinimov < 7 && filfinmov == filinimov - 2 && colfinmov == colinimov + 1)     // y-=2; x++;
            resul = Res(tableroaux, trn, colfinmov, filfinmov);
        else if (filinimov > 1 && colinimov > 0 && filfinmov == filinimov - 2 && colfinmov == colinimov - 1)     // y-=2; x--;
            resul = Res(tableroaux, trn, colfinmov, filfinmov);
        else if (filinimov > 0 && colinimov > 1 && filfinmov == filinimov - 1 && colfinmov == colinimov - 2)     // y--; x-=2;
            resul = Res(tableroaux, trn, colfinmov, filfinmov);
        else if (filinimov < 7 && colinimov > 1 && filfinmov == filinimov + 1 && colfinmov == colinimov - 2)     // y++; x-=2;
            resul = Res(tableroaux, trn, colfinmov, filfinmov);
        else if (filinimov < 6 && colinimov > 0 && filfinmov == filinimov + 2 && colfinmov == colinimov - 1)     // y+=2; x--;
            resul = Res(tableroaux, trn, colfinmov, filfinmov);
        else resul = (-1);
        return (resul);
    }

    /**
     * Walks the four diagonals from the origin looking for the target. The target is compared
     * before the blocking test, so the first piece on a ray can itself be the target, while
     * squares behind it are unreachable. The result is Res of that square, or -1 when the target
     * is on no open diagonal.
     */
    public static int Mov_a(int[][] tableroaux, int trn, int filinimov, int colinimov, int filfinmov, int colfinmov) {
        int fila, columna;
        int resul = 0;

        fila = filinimov;
        columna = colinimov;
        while (columna > 0 && fila < 7) {                        //Diagonal izquierda-abajo.
            fila = fila + 1;
            columna = columna - 1;
            if (filfinmov == fila && colfinmov == columna) {
                return (Res(tableroaux, trn, colfinmov, filfinmov));
            }
            // The walk stops at the first occupied square that is not the target, so a piece of
            // either colour blocks the ray.
            if (tableroaux[columna][fila] != 0) {
                break;
            }
        }
        fila = filinimov;
        columna = colinimov;
        while (columna < 7 && fila < 7) {                        //Diagonal derecha-abajo.
            fila = fila + 1;
            columna = columna + 1;
            if (filfinmov == fila && colfinmov == columna) {
                return (Res(tableroaux, trn, colfinmov, filfinmov));
            }
            if (tableroaux[columna][fila] != 0) {
                break;
            }
        }
        fila = filinimov;
        columna = colinimov;
        while (columna > 0 && fila > 0) {                        //Diagonal izquierda-arriba.
            fila = fila - 1;
            columna = columna - 1;
            if (filfinmov == fila && colfinmov == columna) {
                return (Res(tableroaux, trn, colfinmov, filfinmov));
            }
            if (tableroaux[columna][fila] != 0) {
                break;
            }
        }
        columna = colinimov;
        fila = filinimov;
        while (columna < 7 && fila > 0) {                        //Diagonal derecha-arriba.
            fila = fila - 1;
            columna = columna + 1;
            if (filfinmov == fila && colfinmov == columna) {
                return (Res(tableroaux, trn, colfinmov, filfinmov));
            }
            if (tableroaux[columna][fila] != 0) {
                break;
            }
        }
        resul = (-1);
        return (resul);
    }

    /**
     * Orthogonal counterpart of Mov_a, with the same compare-then-block order and the same
     * results. For example, from row 0, column 0 with a piece at column 3, target column 5 gives
     * -1 because the right ray stops at column 3.
     */
    public static int Mov_t(int[][] tableroaux, int trn, int filinimov, int colinimov, int filfinmov, int colfinmov) {
        int fila, columna;
        int resul = 0;

        fila = filinimov;
        columna = colinimov;
        while (fila < 7) {                        //Vertical-arriba.
            fila = fila + 1;
            if (filfinmov == fila && colfinmov == columna) {
                return (Res(tableroaux, trn, colfinmov, filfinmov));
            }
            if (tableroaux[columna][fila] != 0) {
                break;
            }
        }
        fila = filinimov;
        columna = colinimov;
        while (columna < 7) {                        //Horizontal-derecha.
            columna = columna + 1;
            if (filfinmov == fila && colfinmov == columna) {
                return (Res(tableroaux, trn, colfinmov, filfinmov));
            }
            if (tableroaux[columna][fila] != 0) {
                break;
            }
        }
        columna = colinimov;
        fila = filinimov;
        while (fila > 0) {                        //Vertcal-abajo.
            fila = fila - 1;
            if (filfinmov == fila && colfinmov == columna) {
                return (Res(tableroaux, trn, colfinmov, filfinmov));
            }
            if (tableroaux[columna][fila] != 0) {
                break;
            }
        }
        fila = filinimov;
        columna = colinimov;
        while (columna > 0) {                        //Horizontal-izquierda.
            columna = columna - 1;
            if (filfinmov == fila && colfinmov == columna) {
                return (Res(tableroaux, trn, colfinmov, filfinmov));
            }
            if (tableroaux[columna][fila] != 0) {
                break;
            }
        }
        resul = (-1);
        return (resul);
    }

    /**
     * Gives 0 only when the bishop walk or the rook walk reaches the target on a square Res
     * accepts. Every other outcome maps to -1.
     */
    public static int Mov_d(int[][] tableroaux, int trn, int filinimov, int colinimov, int filfinmov, int colfinmov) {
        int resul = 0;

        resul = Mov_a(tableroaux, trn, filinimov, colinimov, filfinmov, colfinmov);
        if (resul == 0) return (resul);
        else resul = Mov_t(tableroaux, trn, filinimov, colinimov, filfinmov, colfinmov);
        if (resul == 0) return (resul);
        return (-1);
    }

    /**
     * Returns Res of the target when it neighbours the origin, and -1 otherwise. Both king
     * magnitudes use this test, so Rey_enjaque and Ataque_casillas count the enemy king as
     * covering every square around it.
     */
    public static int Mov_r(int[][] tableroaux, int trn, int filinimov, int colinimov, int filfinmov, int colfinmov) {
        int fila, columna;
        int resul = 0;

        if (filinimov < 7) {                                 //Arriba
            fila = filinimov + 1;
            columna = colinimov;
            if (filfinmov == fila && colfinmov == columna) {
                return (Res(tableroaux, trn, colfinmov, filfinmov));
            }
        }
        if (colinimov < 7) {                                 //Derecha
            fila = filinimov;
            columna = colinimov + 1;
            if (filfinmov == fila && colfinmov == columna) {
                return (Res(tableroaux, trn, colfinmov, filfinmov));
            }
        }
        if (filinimov > 0) {                                 //Abajo.
            fila = filinimov - 1;
            columna = colinimov;
            if (filfinmov == fila && colfinmov == columna) {
                return (Res(tableroaux, trn, colfinmov, filfinmov));
            }
        }
        if (colinimov > 0) {                                 //Izquierda
            fila = filinimov;
            columna = colinimov - 1;
            if (filfinmov == fila && colfinmov == columna) {
                return (Res(tableroaux, trn, colfinmov, filfinmov));
            }
        }
        if (colinimov > 0 && filinimov < 7) {                                //Arriba-izquierda
            fila = filinimov + 1;
            columna = colinimov - 1;
            if (filfinmov == fila && colfinmov == columna) {
                return (Res(tableroaux, trn, colfinmov, filfinmov));
            }
        }
        if (colinimov < 7 && filinimov < 7) {                                //Arriba-derecha
            fila = filinimov + 1;
            columna = colinimov + 1;
            if (filfinmov == fila && colfinmov == columna) {
                return (Res(tableroaux, trn, colfinmov, filfinmov));
            }
        }
        if (colinimov > 0 && filinimov > 0) {                               //Abajo-izquierda
            fila = filinimov - 1;
            columna = colinimov - 1;
            if (filfinmov == fila && colfinmov == columna) {
                return (Res(tableroaux, trn, colfinmov, filfinmov));
            }
        }
        if (colinimov < 7 && filinimov > 0) {                                //Abajo-derecha
            fila = filinimov - 1;
            columna = colinimov + 1;
            if (filfinmov == fila && colfinmov == columna) {
                return (Res(tableroaux, trn, colfinmov, filfinmov));
            }
        }
        resul = -1;
        return (resul);
    }

    /**
     * The capture-or-empty test used by every walker: 0 when the square is empty or holds a piece
     * of the colour opposite trn, and -1 when it holds one of trn's own. For example, trn 0 onto
     * -6 gives 0, and onto 6 gives -1.
     */
    public static int Res(int[][] tableroaux, int trn, int columna, int fila) {
        int res;

        if (tableroaux[columna][fila] == 0) return (0);
        else if (trn == 0 && tableroaux[columna][fila] < 0)
            return (0);
        else if (trn == 1 && tableroaux[columna][fila] > 0)
            return (0);
        else res = (-1);
        return (res);
    }


// ----------------- Ataques ----------------

    public static void Ataques_Peon(int turno, int ccap, int[][] tabmov, int[] movposibles, int nummovposibles, int fila, int columna) {
        // Writes the squares a pawn attacks rather than the squares it can move to: both diagonals
        // ahead, whatever they hold. It adds the en passant square under the same column and row
        // conditions as MovR_Peon. The early returns skip only that last entry.
        int columnadest, filadest;
        int avance;
        if (turno == 0) avance = 1;
        else avance = -1;
        if (columna < 7) {                                      //Captura por la derecha.
            filadest = fila + avance;
            columnadest = columna + 1;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
        if (columna > 0) {                                      //Captura por la izquierda.
            filadest = fila + avance;
            columnadest = columna - 1;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
        // A ccap of 0 or below skips the en passant entry altogether. Otherwise the column and row
        // tests below decide whether it is added.
        if (ccap > 0) {                                      //Se ha movido antes del adversario 2 casillas.
            filadest = fila + avance;
            columnadest = ccap % 8;
            if (columnadest == columna + 1 || columnadest == columna - 1) ;
            else return;
            if (turno == 0 && fila == 4 || turno == 1 && fila == 3) ;
            else return;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
    }

    /**
     * Writes every on-board knight jump from (fila, columna), whatever the target holds. tabmov is
     * not read.
     */
    public static void Ataques_Caballo(int[][] tabmov, int[] movposibles, int nummovposibles, int fila, int columna) {
        int columnadest, filadest;

        if (fila < 6 && columna < 7) { // y+2; x++;
            filadest = fila + 2;
            columnadest = columna + 1;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
        if (fila < 7 && columna < 6) { // y++; x+=2;
            filadest = fila + 1;
            columnadest = columna + 2;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
        if (fila > 0 && columna < 6) { // y--; x+=2;
            filadest = fila - 1;
            columnadest = columna + 2;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
        if (fila > 1 && columna < 7) { // y-=2; x++;
            filadest = fila - 2;
            columnadest = columna + 1;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
        if (fila > 1 && columna > 0) { // y-=2; x--;
            filadest = fila - 2;
            columnadest = columna - 1;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
        if (fila > 0 && columna > 1) { // y--; x-=2;
            filadest = fila - 1;
            columnadest = columna - 2;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
        if (fila < 7 && columna > 1) { // y++; x-=2;
            filadest = fila + 1;
            columnadest = columna - 2;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
        if (fila < 6 && columna > 0) { // y+=2; x--;
            filadest = fila + 2;
            columnadest = columna - 1;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
    }

    /**
     * Writes squares along each diagonal up to and including the first occupied square, whatever
     * its colour, and returns the new count.
     */
    public static int Ataques_Alfil(int[][] tabmov, int[] movposibles, int nummovposibles, int filaorig, int columnaorig) {
        int columnadest, filadest, contenidoescaque, fila, columna;

        fila = filaorig;
        columna = columnaorig;
        // Unlike the MovR_* walks, the stopping square is written without a colour test, so an own
        // piece counts as covered.
        while (columna > 0 && fila < 7) {                        //Diagonal izquierda-abajo.
            filadest = fila + 1;
            columnadest = columna - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                fila = filadest;
                columna = columnadest;
            } else {
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (columna < 7 && fila < 7) {                        //Diagonal derecha-abajo.
            filadest = fila + 1;
            columnadest = columna + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                fila = filadest;
                columna = columnadest;
            } else {
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (columna > 0 && fila > 0) {                        //Diagonal izquierda-arriba.
            filadest = fila - 1;
            columnadest = columna - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                fila = filadest;
                columna = columnadest;
            } else {
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                break;
            }
        }
        columna = columnaorig;
        fila = filaorig;
        while (columna < 7 && fila > 0) {                        //Diagonal derecha-arriba.
            filadest = fila - 1;
            columnadest = columna + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                columna = columnadest;
                fila = filadest;
            } else {
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                break;
            }
        }
        return nummovposibles;
    }

    /**
     * Orthogonal version of Ataques_Alfil, without a returned count.
     */
    public static void Ataques_Torre(int[][] tabmov, int[] movposibles, int nummovposibles, int filaorig, int columnaorig) {
        int columnadest, filadest, contenidoescaque, fila, columna;

        fila = filaorig;
        columna = columnaorig;
        while (fila < 7) {                            //Vertical-arriba.
            columnadest = columna;
            filadest = fila + 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                fila = filadest;
            } else {
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (columna < 7) {                            //Horizontal-derecha.
            columnadest = columna + 1;
            filadest = fila;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                columna = columnadest;
            } else {
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (fila > 0) {                        //Vertical-abajo.
            columnadest = columna;
            filadest = fila - 1;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                fila = filadest;
            } else {
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                break;
            }
        }
        fila = filaorig;
        columna = columnaorig;
        while (columna > 0) {                        //Horizontal-izquierda.
            columnadest = columna - 1;
            filadest = fila;
            contenidoescaque = tabmov[columnadest][filadest];
            if (contenidoescaque == 0) {
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                columna = columnadest;
            } else {
                movposibles[nummovposibles++] = filadest * 8 + columnadest;
                break;
            }
        }
    }

    /**
     * The count returned by Ataques_Alfil is passed on to Ataques_Torre, so both sets end up in one
     * list.
     */
    public static void Ataques_Dama(int[][] tabmov, int[] movposibles, int nummovposibles, int filaorig, int columnaorig) {
        nummovposibles = Ataques_Alfil(tabmov, movposibles, nummovposibles, filaorig, columnaorig);
        Ataques_Torre(tabmov, movposibles, nummovposibles, filaorig, columnaorig);
    }

    /**
     * Writes every on-board neighbour whatever it holds, in the same order as Mov_Rey: the four
     * orthogonal steps first, then the four diagonals.
     */
    public static void Ataques_Rey(int[][] tabmov, int[] movposibles, int nummovposibles, int fila, int columna) {
        int columnadest, filadest;
        if (fila < 7) {                                                  //Arriba.
            columnadest = columna;
            filadest = fila + 1;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
        if (columna < 7) {                                                   //Derecha.
            columnadest = columna + 1;
            filadest = fila;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
        if (fila > 0) {                                                        //Abajo.
            columnadest = columna;
            filadest = fila - 1;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
        if (columna > 0) {                                                    //Izquierda.
            columnadest = columna - 1;
            filadest = fila;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
        if (columna > 0 && fila < 7) {                                        //Arriba-izquierda.
            columnadest = columna - 1;
            filadest = fila + 1;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
        if (columna < 7 && fila < 7) {                                         //Arriba-derecha.
            columnadest = columna + 1;
            filadest = fila + 1;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
        if (columna > 0 && fila > 0) {                                        //Abajo-izquierda.
            columnadest = columna - 1;
            filadest = fila - 1;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
        if (columna < 7 && fila > 0) {                                          //Abajo-derecha.
            columnadest = columna + 1;
            filadest = fila - 1;
            movposibles[nummovposibles++] = filadest * 8 + columnadest;
        }
    }

    //Antes de hacer el análisis previo hay que comprobar que la posición es coherente.
    public static int CoherenciaPosicion(int[] CodPieza,int[][][][] PatromMov,int[][][] Alcanza,int[][] tabmov,int turno,int enroques,int n) {
        // Returns 0 for a usable position, or the first failed check as -1..-10. The checks run in
        // this order: white king count, black king count, fewer than three pieces, side not to
        // move in check, castling bits that disagree with the board. n is the starting value of
        // the piece count, so with 0 a full opening position gives 32. TableroLin is refilled from
        // tabmov as a side effect.
        int rb = 0, rn = 0;

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (tabmov[j][i] != 0) n++;
                // Kings are counted by value 7 or 8 and their negatives. A board holding both a 7
                // and an 8 for white gives rb 2 and fails with -2.
                if (tabmov[j][i] == 7 || tabmov[j][i] == 8) rb++;
                if (tabmov[j][i] == -7 || tabmov[j][i] == -8) rn++;
            }
        }
        if (rb == 0) return (-1);       // ¡Falta el rey blanco!
        if (rb >= 2) return (-2);       // ¡Hay más de un rey blanco!
        if (rn == 0) return (-3);       // ¡Falta el rey negro!
        if (rn >= 2) return (-4);       // ¡Hay más de un rey negro!
        if (n < 3) return (-5);         // ¡Al menos se requieren tres piezas!
        // n is reused as the write index into TableroLin. Rows are the outer loop and columns the
        // inner one, so the index equals row*8 + column; for example, tabmov[4][0] lands at index
        // 4.
        n = 0;
        for (int i1 = 0; i1 < 8; i1++) {
            for (int j = 0; j < 8; j++) {
                TableroLin[n++] = tabmov[j][i1] + 8;
            }
        }
        // The side not on move is tested: black when turno is 0, white otherwise. Both methods
        // read TableroLin, which is why it is filled just before.
        if (turno == 0) n = Negras_En_Jaque(CodPieza,PatromMov,Alcanza);
        else n = Blancas_En_Jaque(CodPieza,PatromMov,Alcanza);
        // A nonzero result means that side's king is attacked while the other side is to move, and
        // the position is rejected with -6.
        if (n != 0) return (-6);     // ¡El bando que no mueve no puede estar en jaque!
        // Each castling bit requires the king on column 4 of its home row with value 8 (or -8 for
        // black) and the rook in the matching corner with value 5 (or -5). A king of 7 or a rook
        // of 4 fails these checks even though Mov_Enroques accepts them.
        if (((enroques & 1) > 0) && (tabmov[4][0] != 8 || tabmov[7][0] != 5)) return (-7);   //¡El enroque corto no coincide!
        if (((enroques & 2) > 0) && (tabmov[4][0] != 8 || tabmov[0][0] != 5)) return (-8);   //¡El enroque largo no coincide!
        if (((enroques & 4) > 0) && (tabmov[4][7] != -8 || tabmov[7][7] != -5)) return (-9);   //¡El enroque corto no coincide!
        if (((enroques & 8) > 0) && (tabmov[4][7] != -8 || tabmov[0][7] != -5)) return (-10);   //¡El enroque largo no coincide!
        return (0);
    }

    /**
     * Returns -1 if a white piece attacks the black king in TableroLin, and 0 otherwise.
     * Alcanza[code][from][to] is 255 when no path
     * exists, and otherwise gives a starting pointer into PatromMov[code][from]. Each PatromMov
     * entry holds a square and the pointer to follow while that square is empty.
     */
    public static int Negras_En_Jaque(int[] CodPieza,int[][][][] PatromMov,int[][][] Alcanza) {
        // Indice es la casilla de la pieza que ahora pregunta
        int Indice = 64, Puntero, Codigo, Casilla_Rey = 65, Cuadro = 64;  //Cuadro en principio indefinido
        // Las blancas pueden hacer jaque a las Negras?  Miramos hasta ver si hay una pieza, y si no ataca.

        for (Indice = 0; Indice < 64; Indice++) {  // hallar la casilla que contiene al Rey Negro
            // With the +8 offset a black king (-8 or -7) reads 0 or 1, so a value below 2 finds
            // the first one in square order. If none is found, Casilla_Rey keeps 65.
            if (TableroLin[Indice] < 2) {
                Casilla_Rey = Indice;
                break;
            }
        }
        for (Indice = 0; Indice < 64; Indice++) {
            if (Indice == Cuadro) ;
            else {
                // 9 is a white pawn (1 + 8). For pawns only Alcanza[1] is consulted, with no walk
                // through PatromMov, so any entry other than 255 counts as check.
                if (TableroLin[Indice] == 9) {   // los peones necesitan un proceso especial.
                    if (Alcanza[1][Indice][Casilla_Rey] != 255)
                        return (-1);
                } else if (TableroLin[Indice] > 8) {
                    // Other white pieces read 10..16. CodPieza maps that offset value to the first
                    // index of both Alcanza and PatromMov.
                    Codigo = CodPieza[TableroLin[Indice]];
                    if (Alcanza[Codigo][Indice][Casilla_Rey] != 255) {
                        Puntero = Alcanza[Codigo][Indice][Casilla_Rey];
                        // Follows the chain from the Alcanza start pointer. Each empty square (8)
                        // moves on to its next pointer, and the first occupied square ends the
                        // walk, giving check only if it is the king's square.
                        while (true) {
                            if (TableroLin[PatromMov[Codigo][Indice][Puntero][0]] == 8)
                                Puntero = PatromMov[Codigo][Indice][Puntero][1];
                            else {
                                if (PatromMov[Codigo][Indice][Puntero][0] == Casilla_Rey) {
                                    return (-1);
                                } else break;
                            }
                            // A next pointer of 0 or less ends the chain, so a path that runs out
                            // without meeting the king leaves this piece as a non-attacker.
                            if (Puntero <= 0) break;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Mirror of Negras_En_Jaque that returns -1 on check, else 0. The white king is the first
     * value above 14 (7 or 8, plus 8), and 7 (a black pawn, -1 + 8) is tested through Alcanza[3]
     * alone. Other values below 8, including the black king at 0 or 1, are walked through
     * PatromMov.
     */
    public static int Blancas_En_Jaque(int[] CodPieza,int[][][][] PatromMov,int[][][] Alcanza) {
        // Indice es la casilla de la pieza que ahora pregunta
        int Indice, Puntero, Codigo;
        int Casilla_Rey = 65, Cuadro = 64;
        for (Indice = 0; Indice < 64; Indice++) {  // hallar la casilla que contiene al Rey Blanco
            if (TableroLin[Indice] > 14) {
                Casilla_Rey = Indice;
                break;
            }
        }
        for (Indice = 0; Indice < 64; Indice++) {
            if (Indice == Cuadro) ;
            else {
                if (TableroLin[Indice] == 7) {   // los peones necesitan un proceso especial.
                    if (Alcanza[3][Indice][Casilla_Rey] != 255)
                        return (-1);
                } else if (TableroLin[Indice] < 8) {
                    Codigo = CodPieza[TableroLin[Indice]];
                    if (Alcanza[Codigo][Indice][Casilla_Rey] != 255) {
                        Puntero = Alcanza[Codigo][Indice][Casilla_Rey];
                        while (true) {
                            if (TableroLin[PatromMov[Codigo][Indice][Puntero][0]] == 8)
                                Puntero = PatromMov[Codigo][Indice][Puntero][1];
                            else {
                                if (PatromMov[Codigo][Indice][Puntero][0] == Casilla_Rey) {
                                    return (-1);
                                } else break;
                            }
                            if (Puntero <= 0) break;
                        }
                    }
                }
            }
        }
        return (0);
    }

    // ----------------- Posibilidad de movimiento ----------------

    public static int PuedeMover(int[][] tab, int trn, int ccap, int jaquedesdecol, int jaquedesdefil) {
        /**
         * Se declara una versión local del tablero, no usando el global, para que una modificación temporal
         *   de una casilla no afecte al principio.
         * */
        int resul, filarey, columnarey;
        // Returns 0 as soon as any piece of side trn has a move that leaves its king unattacked,
        // and -1 when none has (mate or stalemate). It returns -2 on a piece value outside 1..8.
        // Castling is not tried. The trial moves are made and undone on this array.
        int[][] tabmov = new int[8][8];  //Aquí va guardada una copia temporal del tablero, para analizarlo y tocarlo si es preciso.

        //Copia auxiliar del estado actual del tablero;
        for (int ij1 = 0; ij1 < 8; ij1++) {
            for (int ij2 = 0; ij2 < 8; ij2++) {
                tabmov[ij1][ij2] = tab[ij1][ij2];
            }
        }
        columnarey = -1;
        filarey = -1;
        // Sit_rey returns row*8 + column for trn's king. When it finds none, columnarey and
        // filarey stay -1 for the tests below.
        resul = Sit_rey(tabmov, trn, columnarey, filarey);    //Comprobamos si está el rey, y dónde.
        if (resul >= 0) {
            // For example, resul 60 gives column 4 and row 7.
            columnarey = resul % 8;
            filarey = resul / 8;
        }
        //Miramos cada una de las piezas, para ver si tiene algún movimiento posible.
        for (int i1 = 0; i1 < 8; i1++) {
            for (int j = 0; j < 8; j++) {
                if (trn == 0 && tabmov[j][i1] > 0) ;
                else if (trn == 1 && tabmov[j][i1] < 0) ;
                else continue;
                // Dispatch by magnitude matches Rey_enjaque's: 4 and 5 are rooks and 7 and 8 are
                // kings. Any other nonzero magnitude ends the search with -2.
                switch (Math.abs(tabmov[j][i1])) {
                    case 1:
                        resul = Imov_p(tabmov, trn, ccap, i1, j, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                        if (resul == 0) return (0);
                        break;
                    case 2:
                        resul = Imov_c(tabmov, trn, i1, j, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                        if (resul == 0) return (0);
                        break;
                    case 3:
                        resul = Imov_a(tabmov, trn, i1, j, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                        if (resul == 0) return (0);
                        break;
                    case 4:
                        resul = Imov_t(tabmov, trn, i1, j, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                        if (resul == 0) return (0);
                        break;
                    case 5:
                        resul = Imov_t(tabmov, trn, i1, j, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                        if (resul == 0) return (0);
                        break;
                    case 6:
                        resul = Imov_d(tabmov, trn, i1, j, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                        if (resul == 0) return (0);
                        break;
                    case 7:
                        resul = Imov_r(tabmov, trn, i1, j, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                        if (resul == 0) return (0);
                        break;
                    case 8:
                        resul = Imov_r(tabmov, trn, i1, j, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                        if (resul == 0) return (0);
                        break;
                    default:
                        return -2;
                }
            }
        }
        return (-1);
    }

    /**
     * Returns 0 if the pawn at (filinimov, colinimov) has at least one move that keeps its king
     * safe, otherwise -1. It tries the forward steps, then the left side and then the right side,
     * each side as a capture or else en passant. A promotion needs no separate case because only
     * the squares matter for king safety.
     */
    public static int Imov_p(int[][] tabmov, int trn, int ccap, int filinimov, int colinimov, int columnarey, int filarey, int jaquedesdecol, int jaquedesdefil) {
        int resul = 0, filini, avance, pieza, captura;

        if (trn == 0) {
            filini = 1;
            avance = 1;
            pieza = 1;
        } else {
            filini = 6;
            avance = -1;
            pieza = -1;
        }

        if (tabmov[colinimov][filinimov + avance] == 0) {
            resul = Mov_valido(tabmov, trn, colinimov, filinimov, colinimov, filinimov + avance, columnarey, filarey, jaquedesdecol, jaquedesdefil);
            if (resul == 0) return (0);    //Puede moverse hacia adelante un escaque.
            // The double step is tried only from the starting row and only after the single step's
            // square was found empty, since it is nested in that branch.
            if (filinimov == filini && tabmov[colinimov][filinimov + avance + avance] == 0) {
                resul = Mov_valido(tabmov, trn, colinimov, filinimov, colinimov, filinimov + avance + avance, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (0);    //Peón puede mover dos escaques.
            }
        }
        if (colinimov > 0) {
            if ((trn == 0 && tabmov[colinimov - 1][filinimov + avance] < 0) || (trn == 1 && tabmov[colinimov - 1][filinimov + avance] > 0)) {
                resul = Mov_valido(tabmov, trn, colinimov, filinimov, colinimov - 1, filinimov + avance, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (0);    //El peón puede capturar por la izquierda.
            } else if (tabmov[colinimov - 1][filinimov + avance] == 0 && ccap > 0 && (filinimov + avance) * 8 + colinimov - 1 == ccap) {
                tabmov[colinimov][filinimov] = 0;
                tabmov[colinimov - 1][filinimov + avance] = pieza;
                tabmov[colinimov - 1][filinimov] = 0;
                resul = Rey_enjaque(tabmov, trn, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                tabmov[colinimov][filinimov] = pieza;
                tabmov[colinimov - 1][filinimov + avance] = 0;
                captura = -pieza;
                // The captured square is restored as an opposing pawn (-pieza), so the board
                // matches its state before the trial only when that square held such a pawn.
                tabmov[colinimov - 1][filinimov] = captura;
                if (resul == 0) return (0);    //El peón puede hacer captura al paso por la izquierda.
            }
        }
        if (colinimov < 7) {
            if ((trn == 0 && tabmov[colinimov + 1][filinimov + avance] < 0) || (trn == 1 && tabmov[colinimov + 1][filinimov + avance] > 0)) {
                resul = Mov_valido(tabmov, trn, colinimov, filinimov, colinimov + 1, filinimov + avance, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (0);    //El peón puede capturar por la derecha.
            } else if (tabmov[colinimov + 1][filinimov + avance] == 0 && ccap > 0 && (filinimov + avance) * 8 + colinimov + 1 == ccap) {
                tabmov[colinimov][filinimov] = 0;
                tabmov[colinimov + 1][filinimov + avance] = pieza;
                tabmov[colinimov + 1][filinimov] = 0;
                resul = Rey_enjaque(tabmov, trn, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                tabmov[colinimov][filinimov] = pieza;
                tabmov[colinimov + 1][filinimov + avance] = 0;
                captura = -pieza;
                tabmov[colinimov + 1][filinimov] = captura;
                if (resul == 0) return (0);    //El peón puede hacer captura al paso por la derecha.
            }
        }
        return (-1);
    }

    /**
     * For each on-board jump whose target Res accepts (empty or opposing), plays it through
     * Mov_valido and returns 0 on the first that keeps the king safe. It returns -1 when none
     * does.
     */
    public static int Imov_c(int[][] tabmov, int trn, int filinimov, int colinimov, int columnarey, int filarey, int jaquedesdecol, int jaquedesdefil) {
        int resul = -1;

        // Se supone que en esta casilla hay un caballo de este trn (en Imov)
        if (filinimov < 6 && colinimov < 7 && Res(tabmov, trn, colinimov + 1, filinimov + 2) == 0) {  // y+2; x++;
            resul = Mov_valido(tabmov, trn, colinimov, filinimov, colinimov + 1, filinimov + 2, columnarey, filarey, jaquedesdecol, jaquedesdefil);
            if (resul == 0) return (0);
        }
        if (filinimov < 7 && colinimov < 6 && Res(tabmov, trn, colinimov + 2, filinimov + 1) == 0) {  // y++; x+=2;
            resul = Mov_valido(tabmov, trn, colinimov, filinimov, colinimov + 2, filinimov + 1, columnarey, filarey, jaquedesdecol, jaquedesdefil);
            if (resul == 0) return (0);
        }
        if (filinimov > 0 && colinimov < 6 && Res(tabmov, trn, colinimov + 2, filinimov - 1) == 0) {  // y--; x+=2;
            resul = Mov_valido(tabmov, trn, colinimov, filinimov, colinimov + 2, filinimov - 1, columnarey, filarey, jaquedesdecol, jaquedesdefil);
            if (resul == 0) return (0);
        }
        if (filinimov > 1 && colinimov < 7 && Res(tabmov, trn, colinimov + 1, filinimov - 2) == 0) {  // y-=2; x++;
            resul = Mov_valido(tabmov, trn, colinimov, filinimov, colinimov + 1, filinimov - 2, columnarey, filarey, jaquedesdecol, jaquedesdefil);
            if (resul == 0) return (0);
        }
        if (filinimov > 1 && colinimov > 0 && Res(tabmov, trn, colinimov - 1, filinimov - 2) == 0) {  // y-=2; x--;
            resul = Mov_valido(tabmov, trn, colinimov, filinimov, colinimov - 1, filinimov - 2, columnarey, filarey, jaquedesdecol, jaquedesdefil);
            if (resul == 0) return (0);
        }
        if (filinimov > 0 && colinimov > 1 && Res(tabmov, trn, colinimov - 2, filinimov - 1) == 0) {  // y--; x-=2;
            resul = Mov_valido(tabmov, trn, colinimov, filinimov, colinimov - 2, filinimov - 1, columnarey, filarey, jaquedesdecol, jaquedesdefil);
            if (resul == 0) return (0);
        }
        if (filinimov < 7 && colinimov > 1 && Res(tabmov, trn, colinimov - 2, filinimov + 1) == 0) {  // y++; x-=2;
            resul = Mov_valido(tabmov, trn, colinimov, filinimov, colinimov - 2, filinimov + 1, columnarey, filarey, jaquedesdecol, jaquedesdefil);
            if (resul == 0) return (0);
        }
        if (filinimov < 6 && colinimov > 0 && Res(tabmov, trn, colinimov - 1, filinimov + 2) == 0) {  // y+=2; x--;
            resul = Mov_valido(tabmov, trn, colinimov, filinimov, colinimov - 1, filinimov + 2, columnarey, filarey, jaquedesdecol, jaquedesdefil);
            if (resul == 0) return (0);
        }
        return (-1);
    }

    /**
     * Walks each diagonal and tries every square Res accepts with Mov_valido, returning 0 on the
     * first safe one. The walk stops after the first occupied square, whether that square was
     * tried as a capture or skipped as an own piece.
     */
    public static int Imov_a(int[][] tabmov, int trn, int filinimov, int colinimov, int columnarey, int filarey, int jaquedesdecol, int jaquedesdefil) {
        int resul = -1, fila, columna;

        fila = filinimov;
        columna = colinimov;  //Analiza la diagonal abajo-izquierda.
        while (columna > 0 && fila < 7) {
            fila = fila + 1;
            columna = columna - 1;
            if (Res(tabmov, trn, columna, fila) == 0) {
                resul = Mov_valido(tabmov, trn, colinimov, filinimov, columna, fila, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (0);
            }
            if (tabmov[columna][fila] != 0) break;  //¡Hay una pieza! No puede seguir.
        }
        fila = filinimov;
        columna = colinimov;  //Analiza la diagonal abajo-derecha.
        while (columna < 7 && fila < 7) {
            fila = fila + 1;
            columna = columna + 1;
            if (Res(tabmov, trn, columna, fila) == 0) {
                resul = Mov_valido(tabmov, trn, colinimov, filinimov, columna, fila, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (0);
            }
            if (tabmov[columna][fila] != 0) break;
        }
        fila = filinimov;
        columna = colinimov;  //Analiza la diagonal arriba-izquierda.
        while (columna > 0 && fila > 0) {
            fila = fila - 1;
            columna = columna - 1;
            if (Res(tabmov, trn, columna, fila) == 0) {
                resul = Mov_valido(tabmov, trn, colinimov, filinimov, columna, fila, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (0);
            }
            if (tabmov[columna][fila] != 0) break;
        }
        columna = colinimov;
        fila = filinimov;  //Analiza la diagonal arriba-derecha.
        while (columna < 7 && fila > 0) {
            fila = fila - 1;
            columna = columna + 1;
            if (Res(tabmov, trn, columna, fila) == 0) {
                resul = Mov_valido(tabmov, trn, colinimov, filinimov, columna, fila, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (0);
            }
            if (tabmov[columna][fila] != 0) break;
        }
        return (-1);
    }

    /**
     * Orthogonal counterpart of Imov_a, with the same try-then-stop order along the up, right,
     * down and left rays.
     */
    public static int Imov_t(int[][] tabmov, int trn, int filinimov, int colinimov, int columnarey, int filarey, int jaquedesdecol, int jaquedesdefil) {
        int resul = -1, fila, columna;

        fila = filinimov;
        columna = colinimov;  //Analiza la vertical-arriba.
        while (fila < 7) {
            fila = fila + 1;
            if (Res(tabmov, trn, columna, fila) == 0) {
                resul = Mov_valido(tabmov, trn, colinimov, filinimov, columna, fila, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (0);
            }
            if (tabmov[columna][fila] != 0) break;
        }
        fila = filinimov;
        columna = colinimov;  //Analiza la horizontal-derecha.
        while (columna < 7) {
            columna = columna + 1;
            if (Res(tabmov, trn, columna, fila) == 0) {
                resul = Mov_valido(tabmov, trn, colinimov, filinimov, columna, fila, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (0);
            }
            if (tabmov[columna][fila] != 0) break;
        }
        columna = colinimov;
        fila = filinimov;  //Analiza la vertcal-abajo.
        while (fila > 0) {
            fila = fila - 1;
            if (Res(tabmov, trn, columna, fila) == 0) {
                resul = Mov_valido(tabmov, trn, colinimov, filinimov, columna, fila, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (0);
            }
            if (tabmov[columna][fila] != 0) break;
        }
        fila = filinimov;
        columna = colinimov;  //Analiza la horizontal-izquierda.
        while (columna > 0) {
            columna = columna - 1;
            if (Res(tabmov, trn, columna, fila) == 0) {
                resul = Mov_valido(tabmov, trn, colinimov, filinimov, columna, fila, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (0);
            }
            if (tabmov[columna][fila] != 0) break;
        }
        return (-1);
    }

    /**
     * A queen has a safe move if either its diagonal or its orthogonal rays yield one. The rook
     * rays are tried only when the diagonals found nothing.
     */
    public static int Imov_d(int[][] tabmov, int trn, int filinimov, int colinimov, int columnarey, int filarey, int jaquedesdecol, int jaquedesdefil) {
        int resul1, resul2, resul;

        resul1 = Imov_a(tabmov, trn, filinimov, colinimov, columnarey, filarey, jaquedesdecol, jaquedesdefil);
        if (resul1 == 0) return (resul1);
        else resul2 = Imov_t(tabmov, trn, filinimov, colinimov, columnarey, filarey, jaquedesdecol, jaquedesdefil);
        if (resul2 == 0) return (resul2);
        else resul = -1;
        return (resul);
    }

    /**
     * King steps use Movrey_valido because after a king move the square to test for attack is the
     * destination, not the stored king square. Each on-board neighbour that Res accepts is tried
     * in the same order as Mov_Rey.
     */
    public static int Imov_r(int[][] tabmov, int trn, int filinimov, int colinimov, int columnarey, int filarey, int jaquedesdecol, int jaquedesdefil) {
        int fila, columna;
        int resul = 0;

        if (filinimov < 7) {                                 //Arriba
            fila = filinimov + 1;
            columna = colinimov;
            if (Res(tabmov, trn, columna, fila) == 0) {
                resul = Movrey_valido(tabmov, trn, colinimov, filinimov, columna, fila, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (resul);
            }
        }
        if (colinimov < 7) {                                 //Derecha
            fila = filinimov;
            columna = colinimov + 1;
            if (Res(tabmov, trn, columna, fila) == 0) {
                resul = Movrey_valido(tabmov, trn, colinimov, filinimov, columna, fila, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (resul);
            }
        }
        if (filinimov > 0) {                                 //Abajo
            fila = filinimov - 1;
            columna = colinimov;
            if (Res(tabmov, trn, columna, fila) == 0) {
                resul = Movrey_valido(tabmov, trn, colinimov, filinimov, columna, fila, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (resul);
            }
        }
        if (colinimov > 0) {                                 //Izquierda
            fila = filinimov;
            columna = colinimov - 1;
            if (Res(tabmov, trn, columna, fila) == 0) {
                resul = Movrey_valido(tabmov, trn, colinimov, filinimov, columna, fila, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (resul);
            }
        }
        if (colinimov > 0 && filinimov < 7) {                                //Arriba-izquierda
            fila = filinimov + 1;
            columna = colinimov - 1;
            if (Res(tabmov, trn, columna, fila) == 0) {
                resul = Movrey_valido(tabmov, trn, colinimov, filinimov, columna, fila, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (resul);
            }
        }
        if (colinimov < 7 && filinimov < 7) {                                //Arriba-derecha
            fila = filinimov + 1;
            columna = colinimov + 1;
            if (Res(tabmov, trn, columna, fila) == 0) {
                resul = Movrey_valido(tabmov, trn, colinimov, filinimov, columna, fila, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (resul);
            }
        }
        if (colinimov > 0 && filinimov > 0) {                               //Abajo-izquierda
            fila = filinimov - 1;
            columna = colinimov - 1;
            if (Res(tabmov, trn, columna, fila) == 0) {
                resul = Movrey_valido(tabmov, trn, colinimov, filinimov, columna, fila, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (resul);
            }
        }
        if (colinimov < 7 && filinimov > 0) {                                //Abajo-derecha
            fila = filinimov - 1;
            columna = colinimov + 1;
            if (Res(tabmov, trn, columna, fila) == 0) {
                resul = Movrey_valido(tabmov, trn, colinimov, filinimov, columna, fila, columnarey, filarey, jaquedesdecol, jaquedesdefil);
                if (resul == 0) return (resul);
            }
        }
        resul = -1;
        return (resul);
    }

    /**
     * Returns the square code (fila*8 + columna) of trn's king, or -1 if there is none. Values
     * above 6 or below -6 are kings. The columnarey and filarey arguments are not written.
     */
    public static int Sit_rey(int[][] tabmov, int trn, int columnarey, int filarey) {
        //Localiza el rey del bando que mueve.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (trn == 0 && tabmov[j][i] > 6) {
                    return (i * 8 + j);  //Está localizado.
                } else if (trn == 1 && tabmov[j][i] < -6) {
                    return (i * 8 + j);  //Está localizado.
                }
            }
        }
        return -1;
    }

    /**
     * Plays the move on tabmov by overwriting the destination, asks Rey_enjaque whether the king
     * at (columnarey, filarey) is then attacked, and restores both squares from the saved values.
     * The result is 0 safe, -1 attacked or -2 unknown piece. During the test a captured piece is
     * replaced by the mover, so it cannot count as an attacker.
     */
    public static int Mov_valido(int[][] tabmov, int trn, int nci, int nfi, int ncf, int nff, int columnarey, int filarey, int jaquedesdecol, int jaquedesdefil) {
        int i, pieza, captura;

        pieza = tabmov[nci][nfi];
        captura = tabmov[ncf][nff];
        tabmov[nci][nfi] = 0;
        tabmov[ncf][nff] = pieza;

        i = Rey_enjaque(tabmov, trn, columnarey, filarey, jaquedesdecol, jaquedesdefil);
        tabmov[nci][nfi] = pieza;
        tabmov[ncf][nff] = captura;
        return i;
    }

    /**
     * Passes the destination as the king square, so the attack test is made where the king lands
     * rather than where it stood.
     */
    public static int Movrey_valido(int[][] tabmov, int trn, int nci, int nfi, int ncf, int nff, int columnarey, int filarey, int jaquedesdecol, int jaquedesdefil) {
        return (Mov_valido(tabmov, trn, nci, nfi, ncf, nff, ncf, nff, jaquedesdecol, jaquedesdefil));
    }

    /**
     * Scans every piece of side 1 - trn and asks its reach test whether it can go to (filarey,
     * columnarey). It returns -1 on the first that can, -2 on an unknown magnitude, and 0 when
     * none can. Res inside those tests accepts the target because it holds trn's king, the colour
     * opposite the attacker.
     */
    public static int Rey_enjaque(int[][] tabmov, int trn, int columnarey, int filarey, int jaquedesdecol, int jaquedesdefil) { //Mira a partir de la posición original del rey.
        int qpieza, qbando;
        int resul;

        qbando = 1 - trn;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (qbando == 1 && tabmov[j][i] < 0) ;
                else if (qbando == 0 && tabmov[j][i] > 0) ;
                else continue;  //Aquí desecha las que no le corresponden.
                qpieza = Math.abs(tabmov[j][i]);  //Las que quedan les analiza sus posibles movimientos.
                switch (qpieza) {
                    case 1:
                        // The argument order is attacker colour, the attacker's row and column,
                        // then the king's row and column.
                        resul = Cap_p(qbando, i, j, filarey, columnarey);
                        if (resul == 0) return (-1);
                        break;
                    case 2:
                        resul = Mov_c(tabmov, qbando, i, j, filarey, columnarey);
                        if (resul == 0) return (-1);
                        break;
                    case 3:
                        resul = Mov_a(tabmov, qbando, i, j, filarey, columnarey);
                        if (resul == 0) return (-1);
                        break;
                    case 4:
                        resul = Mov_t(tabmov, qbando, i, j, filarey, columnarey);
                        if (resul == 0) return (-1);
                        break;
                    case 5:
                        resul = Mov_t(tabmov, qbando, i, j, filarey, columnarey);
                        if (resul == 0) return (-1);
                        break;
                    case 6:
                        resul = Mov_d(tabmov, qbando, i, j, filarey, columnarey);
                        if (resul == 0) return (-1);
                        break;
                    case 7:
                        resul = Mov_r(tabmov, qbando, i, j, filarey, columnarey);
                        if (resul == 0) return (-1);
                        break;
                    case 8:
                        resul = Mov_r(tabmov, qbando, i, j, filarey, columnarey);
                        if (resul == 0) return (-1);
                        break;
                    default:
                        return -2;
                }
            }
        }
        return 0;
    }

    /**
     * Converts text such as "e2" into a square code: the letter a..h gives the column, the digit
     * 1..8 gives the row, and the code is row*8 + column. For example, "e2" gives 1*8 + 4 = 12 and
     * "h8" gives 63. Text whose trimmed length is not 2, or whose characters fall outside those
     * ranges, returns -1.
     */
    public static int NumCasilla(String coorcasilla) {
        int filcas,colcas,codcas;              //Número que localiza una casilla.

        if (coorcasilla.trim().length()!=2) return -1;
        colcas = coorcasilla.charAt(0) - 'a'; //Fila y columna a números.
        if (colcas<0 || colcas>7) return -1;
        filcas = coorcasilla.charAt(1) - '1';
        if (filcas<0 || filcas>7) return -1;
        codcas=filcas*8 + colcas;
        return codcas;
    }
}
