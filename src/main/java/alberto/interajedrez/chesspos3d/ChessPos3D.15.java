package alberto.interajedrez.chesspos3d;
import android.app.Activity;

public class ChessPos3D extends Activity {
    public static int tipovista;
    private static int mesatorneosel;
    private static Mesita[] mesatorneo;

    private int turnoanalisis;
    private int enroqueanalisis;
    private int cpanalisis;
    private String[] lineaanalisis;
    private String[] score;
    private int[] vscore;
    private int[] maxcursoranalisis;
    private String[][] jugadaanalisis;
    private int[][] piezaanalisis;
    private int[][] desdeanalisis;
    private int[][] hastaanalisis;
    private int[][] coronaanalisis;

    // Anotacion PGN de la partida
    public PartidaPGN pgn = new PartidaPGN();

    private boolean animamov;
    private boolean animamovtor;

    private Mesa mesa;

    // Iniciales de las piezas para la notacion algebraica
    public final String[][] inicialsj;

    public int[] anadesde;
    public int[] anahasta;

    private boolean analisismodificado;
    private int lineaseleccionada;
    private int jugadamotor;
    public int turnomotor;
    private int nodosanalisis;
    private int profundidadanalisis;

    private void actualizaAnalisis(String lin) {

        int p1, p2;
        int indice = 0;
        int valscore;
        String puntos;

        try {
            // Indice linea seleccionada (si hay varias)
            puntos = Valor(lin, " multipv ");
            if (puntos != null) {
                indice = Integer.parseInt(puntos) - 1;
                // Solo la primera linea actualiza la profundidad
                if (indice == 0) {
                    p1 = lin.indexOf("depth ");
                    if (p1 != -1) {
                        p1 += 6;
                        p2 = lin.indexOf(" ", p1);
                        if (p2 == -1)
                            p2 = lin.length();
                        profundidadanalisis = Integer.parseInt(lin.substring(p1, p2).trim());
                        analisismodificado = true;
                    }
                }
            }

            // Num. de nodos
            p1 = lin.indexOf(" nodes ");
            if (p1 != -1) {
                p1 += 7;
                p2 = lin.indexOf(" ", p1);
                if (p2 == -1)
                    p2 = lin.length();
                nodosanalisis = Integer.parseInt(lin.substring(p1, p2).trim());
                analisismodificado = true;
            }

            // Valor de la evaluacion de la posicion
            p1 = lin.indexOf(" score ");
            if (p1 != -1) {
                p1 += 7;
                p2 = lin.indexOf(" ", p1);
                if (p2 == -1)
                    p2 = lin.length();
                puntos = lin.substring(p1, p2).trim();
                if (puntos.startsWith("cp")) {
                    // Skips the "cp " token (2 letters plus a blank) to reach the number that
                    // follows it.
                    p1 += 3;
                    p2 = lin.indexOf(" ", p1);
                    if (p2 == -1)
                        p2 = lin.length();
                    puntos = lin.substring(p1, p2);
                    // The engine reports the score from the side to move; negating it when black
                    // moves keeps every stored score from white's side, e.g. "cp 35" with black to
                    // move becomes -0.4 (shown as -0.3 or -0.4 by format rounding of -0.35).
                    if (turnomotor == 0)
                        valscore = Integer.parseInt(puntos);
                    else
                        valscore = -Integer.parseInt(puntos);
                    puntos = String.format("%.1f", valscore / 100.0f);
                    // Only a changed value marks the analysis as modified, so repeated equal
                    // scores do not force a redraw.
                    if (valscore != vscore[indice]) {
                        vscore[indice] = valscore;
                        score[indice] = puntos;
                        analisismodificado = true;
                    }
                } else if (puntos.startsWith("mate")) {
                    // Skips "mate " (4 letters plus a blank) to reach the signed move count.
                    p1 += 5;
                    p2 = lin.indexOf(" ", p1);
                    if (p2 == -1)
                        p2 = lin.length();
                    puntos = lin.substring(p1, p2);
                    // A mate score is stored as +-9999 so it sorts above any centipawn value; the
                    // sign says which side mates and the displayed text drops the minus sign.
                    if (puntos.charAt(0) == '-') {
                        valscore = -9999;
                        puntos = puntos.substring(1);
                    } else {
                        valscore = 9999;
                    }
                    // "mate 0" means the position is already mate, so only "#" is shown.
                    if (puntos.equals("0"))
                        puntos = "";
                    if (turnomotor == 1)
                        valscore = -valscore;
                    vscore[indice] = valscore;
                    score[indice] = "#" + puntos;
                    analisismodificado = true;
                }
            }

            // Linea de jugadas
            p1 = lin.indexOf(" pv ");
            if (p1 != -1) {
                // Everything after " pv " is taken as the move list, so "pv" must be the last
                // field of the info line.
                puntos = lin.substring(p1 + 4).trim();
                lineaanalisis[indice] = puntos;
                // Arrows are only recomputed for the line the user has selected, and only when it
                // holds at least one move.
                if (indice == lineaseleccionada && puntos.length() > 0)
                    calculaFlechasLinea(puntos);
                analisismodificado = true;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Fills the first two moves of a line into anadesde/anahasta as square indices 0..63 (a1=0,
     * h8=63), or -1 when a move is absent or not plain 4-character coordinates.
     */
    private void calculaFlechasLinea(String jugadas) {
        String cadena;
        int p1, p2;

        anadesde[0] = -1;
        anahasta[0] = -1;
        anadesde[1] = -1;
        anahasta[1] = -1;

        p2 = jugadas.indexOf(" ");
        if (p2 == -1)
            p2 = jugadas.length();
        cadena = jugadas.substring(0, p2);
        if (cadena.length() == 4) {
            // 'a' is 97 and '1' is 49, so "e2e4" gives from 4 + 1*8 = 12 and to 4 + 3*8 = 28.
            anadesde[0] = cadena.charAt(0) - 97 + (cadena.charAt(1) - 49) * 8;
            anahasta[0] = cadena.charAt(2) - 97 + (cadena.charAt(3) - 49) * 8;
        }

        // A second move needs at least 4 more characters after the blank; shorter tails leave the
        // second arrow at -1.
        if (p2 < jugadas.length() - 4) {
            p1 = p2 + 1;
            p2 = jugadas.indexOf(" ", p1);
            if (p2 == -1)
                p2 = jugadas.length();
            cadena = jugadas.substring(p1, p2);
            // Promotions (5 characters) get no arrow.
            if (cadena.length() == 4) {
                anadesde[1] = cadena.charAt(0) - 97 + (cadena.charAt(1) - 49) * 8;
                anahasta[1] = cadena.charAt(2) - 97 + (cadena.charAt(3) - 49) * 8;
            }
        }
    }

    /**
     * Returns the word that follows clave in lin, or null when clave is absent or ends the line.
     */
    private String Valor(String lin, String clave) {
        String valor = null;
        int p1, p2;

        p1 = lin.indexOf(clave);
        if (p1 != -1) {
            p1 += clave.length();
            if (p1 < lin.length()) {
                p2 = lin.indexOf(" ", p1);
                if (p2 == -1)
                    p2 = lin.length();
                valor = lin.substring(p1, p2).trim();
            }
        }

        return valor;
    }

    // Separa en palabras todas las separadas por blancos
    // No separa al indicar campo vacio
    private final String[] SeparaPorBlancos(String cmdLine) {
        // The leading trim avoids an empty first element; a blank-only input still yields one
        // empty string, never an empty array.
        return cmdLine.trim().split("\\s+");
    }

    // Codifica el FEN para una de las anotacion del PGN (posicion de referencia)
    private String CodificaFEN(int reg) {
        String fen;

        if (reg == 0) {
            if (pgn.posicionFEN.length() > 0) {
                turnomotor = pgn.turnoinicial;
                jugadamotor = pgn.jugadainicial;
                // A custom FEN stores the move number of the last move played, so white to move
                // starts the following one.
                if (turnomotor == 0)
                    jugadamotor++;
                fen = pgn.posicionFEN;
            } else {
                turnomotor = 0;
                jugadamotor = 1;
                fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
            }
        } else {
            // After a white move (bando 0) black is to move in the same move number; after a black
            // move the number advances.
            if (pgn.bando[reg] == 0) {
                turnomotor = 1;
                jugadamotor = pgn.numjug[reg];
            } else {
                turnomotor = 0;
                jugadamotor = pgn.numjug[reg] + 1;
            }

            fen = CodificaFEN(mesa.tablero, turnomotor, pgn.movenroque[reg], jugadamotor, pgn.movpieza[reg],
                    pgn.movdesde[reg], pgn.movhasta[reg]);
        }

        return fen;
    }

    // Codifica el FEN a partir de la tabla y los datos de la partida
    private String CodificaFEN(int[][] t, int bandofen, int enroquefen, int njfen, int piezafen, int desdefen,
                               int hastafen) {
        StringBuilder txt = new StringBuilder();
        int i, j;
        int col, ncol;

        ncol = 0;
        // FEN lists ranks from 8 down to 1 and files a to h, so t is indexed [file][rank].
        for (j = 7; j >= 0; j--) {
            for (i = 0; i < 8; i++) {
                col = t[i][j];
                if (col == 0) {
                    ncol++;
                } else {
                    if (ncol > 0) {
                        txt.append(Integer.toString(ncol));
                        ncol = 0;
                    }

                    if (col == 1) // peon
                        txt.append("P");
                    else if (col == 2) // caballo
                        txt.append("N");
                    else if (col == 3) // alfil
                        txt.append("B");
                    else if (col == 4) // torre
                        txt.append("R");
                    else if (col == 5) // torre
                        txt.append("R");
                    else if (col == 6) // dama
                        txt.append("Q");
                    else if (col == 7) // rey
                        txt.append("K");
                    else if (col == 8) // rey
                        txt.append("K");
                    else if (col == -1) // peon negro
                        txt.append("p");
                    else if (col == -2) // caballo negro
                        txt.append("n");
                    else if (col == -3) // alfil negro
                        txt.append("b");
                    else if (col == -4) // torre negra
                        txt.append("r");
                    else if (col == -5) // torre negra
                        txt.append("r");
                    else if (col == -6) // dama negra
                        txt.append("q");
                    else if (col == -7) // rey negro
                        txt.append("k");
                    else if (col == -8) // rey negro
                        txt.append("k");
                }
            }
            // Empty squares pending at the end of a rank are flushed before the separator, e.g. an
            // empty rank gives "8".
            if (ncol > 0) {
                txt.append(Integer.toString(ncol));
                ncol = 0;
            }
            if (j > 0)
                txt.append("/");
        }

        txt.append((bandofen == 0 ? " w " : " b "));

        // Castling bits: 1 = white short, 2 = white long, 4 = black short, 8 = black long; 0
        // prints "-".
        if (enroquefen == 0) {
            txt.append("-");
        } else {
            if ((enroquefen & 1) != 0)
                txt.append("K");
            if ((enroquefen & 2) != 0)
                txt.append("Q");
            if ((enroquefen & 4) != 0)
                txt.append("k");
            if ((enroquefen & 8) != 0)
                txt.append("q");
        }

        // Only a pawn double step from the last move gives an en passant square, placed behind the
        // pawn, e.g. e2e4 (12 to 28) gives "e3".
        if (Math.abs(piezafen) == 1 && Math.abs(desdefen - hastafen) == 16) {
            txt.append(" ");
            txt.append((char) (hastafen % 8 + 97));
            txt.append((piezafen == 1) ? "3" : "6");
        } else {
            txt.append(" -");
        }
        // The halfmove clock is always written as 0.
        txt.append(" 0");

        txt.append(" ");
        txt.append((njfen > 0) ? Integer.toString(njfen) : "1");

        return txt.toString();
    }

    /**
     * Converts engine line ca from coordinate moves into numbered algebraic notation, replaying it
     * on a copy of the board so the shown position is not changed; also fills the per-move arrays
     * used to step through the line.
     */
    private String codificaAnalisisPGN(int ca) {
        String enPGN;
        String linea;
        String[] palabras;
        int[][] tab;
        int i, j;
        String jugada;

        linea = lineaanalisis[ca].trim();
        if (linea.length() == 0) {
            enPGN = "";
        } else {
            palabras = SeparaPorBlancos(linea);
            if (palabras.length == 0) {
                enPGN = linea;
            } else {
                // Crea en enPGN la linea como movimientos en notacion algebraica
                StringBuilder valor = new StringBuilder();
                tab = new int[8][8];
                // The copy comes from the main board in view 1 and from the selected tournament
                // table otherwise.
                if (tipovista == 1) {
                    for (i = 0; i < 8; i++)
                        for (j = 0; j < 8; j++)
                            tab[j][i] = mesa.tablero[j][i];
                } else {
                    for (i = 0; i < 8; i++)
                        for (j = 0; j < 8; j++)
                            tab[j][i] = mesatorneo[mesatorneosel].tablero[j][i];
                }

                int turno = turnomotor;
                // ji is incremented before printing, so it starts one below the current move
                // number.
                int ji = jugadamotor - 1;

                int maca, desde, hasta;
                int corona;
                int coldest, fildest, color, filor, pieza, captura;
                String corcar, amb, casilladest, lepiezaj, cambio, jugadapgn;

                // Each word must be at least 4 characters; a shorter one throws and the caller
                // gets the exception.
                maxcursoranalisis[ca] = palabras.length;
                for (i = 0; i < palabras.length; i++) {

                    jugada = palabras[i];

                    desde = jugada.charAt(0) - 97 + (jugada.charAt(1) - 49) * 8;
                    hasta = jugada.charAt(2) - 97 + (jugada.charAt(3) - 49) * 8;

                    filor = desde / 8;
                    color = desde % 8;
                    fildest = hasta / 8;
                    coldest = hasta % 8;
                    pieza = tab[color][filor];
                    captura = tab[coldest][fildest];

                    lepiezaj = inicialsj[0][Math.abs(pieza)];

                    if (jugada.length() == 5) {
                        switch (jugada.charAt(4)) {
                            case 'b' -> corona = (turno == 0 ? 3 : -3);
                            case 'n' -> corona = (turno == 0 ? 2 : -2);
                            case 'q' -> corona = (turno == 0 ? 6 : -6);
                            case 'r' -> corona = (turno == 0 ? 5 : -5);
                            // An unknown promotion letter stops the conversion and returns the raw
                            // line with the bad move appended; the arrays stay partly filled.
                            default -> {
                                enPGN = linea + " error:" + jugada;
                                return enPGN;
                            }
                        }
                        corcar = "=" + inicialsj[0][Math.abs(corona)];
                    } else {
                        corcar = "";
                        corona = pieza;
                    }

                    // Castling is recognised by its coordinates alone, so these four strings are
                    // treated as castling whatever piece stands on the from square.
                    if ("e1g1".equals(jugada)) {
                        jugadapgn = "O-O";
                        tab[7][0] = 0;
                        tab[4][0] = 0;
                        tab[5][0] = 5;
                        tab[6][0] = pieza;
                    } else if ("e1c1".equals(jugada)) {
                        jugadapgn = "O-O-O";
                        tab[0][0] = 0;
                        tab[4][0] = 0;
                        tab[3][0] = 5;
                        tab[2][0] = pieza;
                    } else if ("e8g8".equals(jugada)) {
                        jugadapgn = "O-O";
                        tab[7][7] = 0;
                        tab[4][7] = 0;
                        tab[5][7] = -5;
                        tab[6][7] = pieza;
                    } else if ("e8c8".equals(jugada)) {
                        jugadapgn = "O-O-O";
                        tab[0][7] = 0;
                        tab[4][7] = 0;
                        tab[3][7] = -5;
                        tab[2][7] = pieza;
                    } else {
                        casilladest = new String(new char[] { (char) (coldest + 97), (char) (fildest + 49) });
                        if (captura == 0) {
                            // A pawn moving diagonally onto an empty square can only be an en
                            // passant capture.
                            if ((pieza != 1 && pieza != -1) || color == coldest) {
                                cambio = "";
                            } else {
                                // Captura al paso
                                maca = -pieza;
                                cambio = "x";
                                lepiezaj = new String(new char[] { (char) (color + 97) });
                            }
                        } else {
                            cambio = "x";
                            // Pawn initials are empty, so pawn captures are named by their origin
                            // file, e.g. "exd5".
                            if (lepiezaj.length() == 0)
                                lepiezaj = new String(new char[] { (char) (color + 97) });
                        }

                        // Disambiguation is only needed for pieces other than pawn and king.
                        if (Math.abs(pieza) > 1 && Math.abs(pieza) < 7) {
                            amb = Ambigua(tab, pieza, color, filor, coldest, fildest);
                            lepiezaj += amb;
                        }

                        jugadapgn = lepiezaj + cambio + casilladest + corcar;

                        if (pieza == 1 || pieza == -1) {
                            // Comprueba si es al paso
                            if (coldest != color && tab[coldest][fildest] == 0) {
                                // retira el peon capturado
                                if (pieza == 1) {
                                    tab[coldest][fildest - 1] = 0;
                                } else {
                                    tab[coldest][fildest + 1] = 0;
                                }
                            }
                        }

                        tab[color][filor] = 0;
                        // corona is the moving piece unless a promotion letter was given.
                        tab[coldest][fildest] = (corona == 0 ? pieza : corona);
                    }

                    if (turno == 0) {
                        ji++;
                        valor.append(String.format("%d. %s ", ji, jugadapgn));
                    } else {
                        // A line starting with black's move prints "n..." once; later black moves
                        // follow white's number without repeating it.
                        if (i == 0) {
                            ji++;
                            valor.append(String.format("%d... %s ", ji, jugadapgn));
                        } else {
                            valor.append(String.format(" %s ", jugadapgn));
                        }
                    }
                    if (turno == 0) {
                        // Each stored move keeps its own number so single moves can be shown on
                        // their own.
                        jugadaanalisis[ca][i] = String.format("%d. %s ", ji, jugadapgn);
                    } else {
                        jugadaanalisis[ca][i] = String.format("%d... %s ", ji, jugadapgn);
                    }
                    piezaanalisis[ca][i] = pieza;
                    desdeanalisis[ca][i] = desde;
                    hastaanalisis[ca][i] = hasta;
                    coronaanalisis[ca][i] = corona;

                    if (turno == 0)
                        turno = 1;
                    else
                        turno = 0;
                }
                enPGN = valor.toString();
            }
        }
        return enPGN;
    }

    /**
     * Plays move j of analysis line ca on the main board with animation, updating castling rights,
     * the en passant square and the side to move.
     */
    private void mueveConAnimacionJugadaAnalisis(int ca, int j) {
        cpanalisis = 0;
        // Square indices are file + rank*8, so 4->6 is e1g1 and 60->62 is e8g8; 8 and -8 are the
        // kings, 5 and -5 the rooks that move with them.
        if (piezaanalisis[ca][j] == 8 && desdeanalisis[ca][j] == 4 && hastaanalisis[ca][j] == 6) {
            // Castling clears the mover's two rights: 12 keeps black's bits, 3 keeps white's.
            enroqueanalisis = enroqueanalisis & 12;
            mesa.paseaPieza(8, 4, 6, 8, animamov);
            mesa.paseaPieza(5, 7, 5, 5, animamov);
        }
        else if (piezaanalisis[ca][j] == 8 && desdeanalisis[ca][j] == 4 && hastaanalisis[ca][j] == 2) {
            enroqueanalisis = enroqueanalisis & 12;
            mesa.paseaPieza(8, 4, 2, 8, animamov);
            mesa.paseaPieza(5, 0, 3, 5, animamov);
        }
        else if (piezaanalisis[ca][j] == -8 && desdeanalisis[ca][j] == 60 && hastaanalisis[ca][j] == 62) {
            enroqueanalisis = enroqueanalisis & 3;
            mesa.paseaPieza(-8, 60, 62, -8, animamov);
            mesa.paseaPieza(-5, 63, 61, -5, animamov);
        }
        else if (piezaanalisis[ca][j] == -8 && desdeanalisis[ca][j] == 60 && hastaanalisis[ca][j] == 58) {
            enroqueanalisis = enroqueanalisis & 3;
            mesa.paseaPieza(-8, 60, 58, -8, animamov);
            mesa.paseaPieza(-5, 56, 59, -5, animamov);
        }
        else {
            mesa.paseaPieza(piezaanalisis[ca][j], desdeanalisis[ca][j], hastaanalisis[ca][j],
                    (coronaanalisis[ca][j] == 0) ? piezaanalisis[ca][j] : coronaanalisis[ca][j], animamov);

            if (piezaanalisis[ca][j] == 1 || piezaanalisis[ca][j] == -1) {
                int fi = desdeanalisis[ca][j]/8,
                        ci = desdeanalisis[ca][j]%8,
                        ff = hastaanalisis[ca][j]/8,
                        cf = hastaanalisis[ca][j]%8;
                // Comprueba si es al paso
                if (cf != ci && mesa.tablero[cf][ff] == 0) {
                    // retira el peon capturado
                    if (piezaanalisis[ca][j] == 1) {
                        mesa.tablero[cf][ff-1] = 0;
                    } else {
                        mesa.tablero[cf][ff+1] = 0;
                    }
                } else {
                    // A pawn double step sets cpanalisis to the skipped square, e.g. 12 to 28
                    // gives 20 (e3); any other move leaves it 0.
                    if (ff == fi+2) {
                        cpanalisis = desdeanalisis[ca][j]+8;
                    } else {
                        if (ff == fi-2) {
                            cpanalisis = desdeanalisis[ca][j]-8;
                        }
                    }
                }
            }
            derechosEnroque(ca, j);
        }
        turnoanalisis = (turnoanalisis == 0 ? 1 : 0);
    }

    /**
     * Same as mueveConAnimacionJugadaAnalisis but on the selected tournament table and using its
     * own animation flag.
     */
    private void mueveConAnimacionJugadaTorneo(int ca, int j) {
        cpanalisis = 0;
        if (piezaanalisis[ca][j] == 8 && desdeanalisis[ca][j] == 4 && hastaanalisis[ca][j] == 6) {
            enroqueanalisis = enroqueanalisis & 12;
            mesatorneo[mesatorneosel].paseaPieza(8, 4, 6, 8, animamovtor);
            mesatorneo[mesatorneosel].paseaPieza(5, 7, 5, 5, animamovtor);
        }
        else if (piezaanalisis[ca][j] == 8 && desdeanalisis[ca][j] == 4 && hastaanalisis[ca][j] == 2) {
            enroqueanalisis = enroqueanalisis & 12;
            mesatorneo[mesatorneosel].paseaPieza(8, 4, 2, 8, animamovtor);
            mesatorneo[mesatorneosel].paseaPieza(5, 0, 3, 5, animamovtor);
        }
        else if (piezaanalisis[ca][j] == -8 && desdeanalisis[ca][j] == 60 && hastaanalisis[ca][j] == 62) {
            enroqueanalisis = enroqueanalisis & 3;
            mesatorneo[mesatorneosel].paseaPieza(-8, 60, 62, -8, animamovtor);
            mesatorneo[mesatorneosel].paseaPieza(-5, 63, 61, -5, animamovtor);
        }
        else if (piezaanalisis[ca][j] == -8 && desdeanalisis[ca][j] == 60 && hastaanalisis[ca][j] == 58) {
            enroqueanalisis = enroqueanalisis & 3;
            mesatorneo[mesatorneosel].paseaPieza(-8, 60, 58, -8, animamovtor);
            mesatorneo[mesatorneosel].paseaPieza(-5, 56, 59, -5, animamovtor);
        }
        else {
            mesatorneo[mesatorneosel].paseaPieza(piezaanalisis[ca][j], desdeanalisis[ca][j], hastaanalisis[ca][j],
                (coronaanalisis[ca][j] == 0) ? piezaanalisis[ca][j] : coronaanalisis[ca][j], animamovtor);

            if (piezaanalisis[ca][j] == 1 || piezaanalisis[ca][j] == -1) {
                int fi = desdeanalisis[ca][j]/8, ci = desdeanalisis[ca][j]%8;
                int ff = hastaanalisis[ca][j]/8, cf = hastaanalisis[ca][j]%8;

                // Comprueba si es al paso
                if (cf != ci && mesatorneo[mesatorneosel].tablero[cf][ff] == 0) {
                    // retira el peon capturado
                    if (piezaanalisis[ca][j] == 1) {
                        mesatorneo[mesatorneosel].tablero[cf][ff-1] = 0;
                    } else {
                        mesatorneo[mesatorneosel].tablero[cf][ff+1] = 0;
                    }
                } else {
                    if (ff == fi+2) {
                        cpanalisis = desdeanalisis[ca][j]+8;
                    } else {
                        if (ff == fi-2) {
                            cpanalisis = desdeanalisis[ca][j]-8;
                        }
                    }
                }
            }
            derechosEnroque(ca, j);
        }
        turnoanalisis = (turnoanalisis == 0 ? 1 : 0);
    }

}
