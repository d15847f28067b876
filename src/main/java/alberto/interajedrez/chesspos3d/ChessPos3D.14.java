package alberto.interajedrez.chesspos3d;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Locale;

// Analizador con motor de ajedrez
public class ChessPos3D extends Activity {

    // Opciones portada del programa
    public static int tipovista;    // Tipo de vista del tablero (1: una sola mesa, otro valor: torneo)
    public static boolean analizando = false; //indica si el programa está analizando o no
    private static PopupWindow 	panelanalisis;     	// Se declara un pop up para la ventana de análisis
    private static ProgressBar	analisisbalance;	// Barra para visualizar el balance de las evaluaciones
    private static Button 		bcpumas;      		// Añadir una CPU para máquinas multiprocesador
    private static TextView		tnumcpus;     		// Label para mostrar el nº de CPUs que se usa en el análisis
    private static Button 		bcpumenos;    		// Quitar una CPU para máquinas multiprocesador
    private static TextView 	analisisnodos;	  	// Número de nodos analizados
    private static TextView 	analisisprofundidad;// Profundidad del análisis

    // Fila para salida a pantalla del movimiento valorado en análisis:
    private static TextView anajugada;

    private static TextView analisisscore1;   // Valoración de la primera línea
    private static TextView analisisscore2;   // Valoración de la segunda línea
    private static TextView analisisscore3;   // Valoración de la tercera línea
    private static TextView analisislinea1;   // Linea de juego con mejor valoración
    private static TextView analisislinea2;   // Linea de juego con segunda mejor valoración
    private static TextView analisislinea3;   // Linea de juego con tercera mejor valoración
    private static Button   analisissalvar;   // Salvar el análisis como un fichero PGN
    private static int mesatorneosel;         // Índice de la mesa seleccionada del torneo
    private static int anchopaneltorneo;      // # de pixeles de ancho del panel de la mesa del torneo que
    // separa cada mesa para cuando se hace el scroll automático
    private static ImageButton bprimerotorneo;// Botón de navegación por las mesas de torneo
    private static ImageButton batrastorneo;  // Botón de navegación por las mesas de torneo
    private static ImageButton badelantetorneo;// Botón de navegación por las mesas de torneo
    private static ImageButton bultimotorneo; // Botón de navegación por las mesas de torneo
    private HorizontalScrollView scrolltorneo; // Scroll para recorrer las mesas del torneo
    private static Mesita[] mesatorneo;       // Array de mesas del torneo
    private Mesa mesa;                        // Mesa de la vista de una sola partida
    public PartidaPGN pgn			  = new PartidaPGN(); // Objeto para recuperar y manejar fichero PGN
    public int regactual			  = -1;	  // número de registro en el que estamos posicionados

    // Casillas de origen y destino de la última jugada marcada
    public int lddesde;
    public int ldhasta;

    private boolean uciok;
    private boolean motorlisto;
    private int lineaseleccionada;
    private int cursoranalisis;               // Cursor para recorrer las jugadas del análisis

    // Array de las dos jugadas que se tienen que dibujar del motor en la parte de análisis
    public int[] anadesde;
    public int[] anahasta;
    private int[] anadesdeant;
    private int[] anahastaant;

    private long ultimamodificacionGUI = 0;    // hora de la última refrescada de la GUI
    private boolean analisismodificado = false;// Bandera si el análisis ha introducido cambios

    private String nombremodulo;
    private String  posicionfenanalisis;
    private int vscore[];
    private String score[];
    private String lineaanalisis[];
    private int maxcursoranalisis[];             // Cursor máximo para recorrer las jugadas del análisis
    private String[][] jugadaanalisis;           // Jugadas de cada una de las líneas del análisis
    private int turnoinianalisis;              // Turno inicial al hacer el análisis
    private int jugadamotor;

    private Motor uci;
    private Thread hiloLecturaMotor;
    public int turnomotor;
    private int profundidadanalisis;
    private int nodosanalisis;

    private int numCPUs;    // Nº de CPUs usadas en el análisis
    private int numMaxCPUs; // Nº máximo de CPUs que admite el sistema

    // Lógica interna de la actividad
    private void salvaPartida(String nombre) {

        // An empty name writes nothing.
        if (nombre.length() == 0) {
            return;
        }

        // Directorio del programa en el almacenamiento externo
        File confdir = new File(Environment.getExternalStorageDirectory(), "chesspos3d");
        if (!confdir.exists()) {
            Global.creaDirectorio(confdir);
        }

        // This is checked again after the create attempt, because creation may fail. Without the
        // directory, no file is written.
        if (!confdir.exists()) {
            return;
        }

        // Comprueba que existe el sub directorio chesspos3d/analisis
        File analisisdir = new File(confdir, "analisis");
        if (!analisisdir.exists()) {
            Global.creaDirectorio(analisisdir);
        }

        if (!analisisdir.exists()) {
            return;
        }

        File f = new File(analisisdir, nombre + ".pgn");
        if (!f.exists()) {
            f.delete();
        }

        OutputStreamWriter fp = null;
        try {
            try {
                // The file is written in windows-1252, not the platform default.
                fp = new OutputStreamWriter(new FileOutputStream(f), "windows-1252");
                String sline;

                // Sacar información del PGN ya recuperado
                String torneo = pgn.event;
                String sitio  = pgn.site;

                // Escribir una línea con las cabeceras Event y Site y línea en blanco y FEN
                sline = String.format(Locale.US, "[Event \"%s\"]\n", torneo);
                fp.write(sline);
                sline = String.format(Locale.US, "[Site \"%s\"]\n", sitio);
                fp.write(sline);
                // Obtener fecha actual
                Calendar fechaactual = Calendar.getInstance();
                // Calendar.MONTH is zero-based, hence + 1. For example, March gives 2 + 1 = 3,
                // written as "03".
                sline = String.format(Locale.US, "[Date \"%04d.%02d.%02d\"]\n", fechaactual.get(Calendar.YEAR),
                        fechaactual.get(Calendar.MONTH) + 1, fechaactual.get(Calendar.DATE));
                fp.write(sline);

                String ronda  = pgn.round;
                String blanco = pgn.white;
                String negro  = pgn.black;
                sline = String.format(Locale.US, "[Round \"%s\"]\n", ronda);
                fp.write(sline);
                sline = String.format(Locale.US, "[White \"%s\"]\n", blanco);
                fp.write(sline);
                sline = String.format(Locale.US, "[Black \"%s\"]\n", negro);
                fp.write(sline);

                // El análisis se graba siempre como partida sin resultado
                sline = String.format(Locale.US, "[Result \"%s\"]\n", "*");
                fp.write(sline);
                String welo   = pgn.whiteelo;
                String belo   = pgn.blackelo;
                String eco    = pgn.eco;
                sline = String.format(Locale.US, "[WhiteElo \"%s\"]\n", welo);
                fp.write(sline);
                sline = String.format(Locale.US, "[BlackElo \"%s\"]\n", belo);
                fp.write(sline);
                sline = String.format(Locale.US, "[ECO \"%s\"]\n", eco);
                fp.write(sline);

                // Indicar que la partida parte de una posición FEN
                fp.write("[Setup \"1\"]\n");
                // Escribir FEN evaluado
                sline = String.format(Locale.US, "[FEN \"%s\"]\n", posicionfenanalisis);
                fp.write(sline);
                // The blank line separates the tag section from the movetext.
                fp.write("\n");

                // Comentarios con el nombre del motor y la profundidad alcanzada
                sline = String.format(Locale.US, "{%s %s}{}\n", Idioma.msg[Idioma.lengua][41], nombremodulo);
                fp.write(sline);
                sline = String.format(Locale.US, "{%s %d}{}{}\n", Idioma.msg[Idioma.lengua][67],
                        profundidadanalisis);
                fp.write(sline);

                int pos2;	// posición de los puntos suspensivos de una jugada de negras
                String partejugada2; // texto de la jugada sin numeración

                // Primera jugada de la línea principal
                partejugada2 = jugadaanalisis[0][0].trim();
                fp.write(partejugada2 + " ");

                // Segunda línea como variante entre paréntesis
                if (maxcursoranalisis[1] > 0) {
                    fp.write("\n\n(");	// ponemos paréntesis en el inicio de una variación
                    fp.write(jugadaanalisis[1][0].trim() + " ");
                    // Las jugadas de negras llevan "... " delante, que se elimina
                    for (int steljugada2 = 1; steljugada2 < maxcursoranalisis[1]; steljugada2++) {
                        pos2 = jugadaanalisis[1][steljugada2].indexOf("... ");
                        if (pos2 != -1) {
                            // pos2 + 4 skips the four characters of "... " that precede a Black
                            // move, so it is written in plain PGN movetext.
                            partejugada2 = jugadaanalisis[1][steljugada2].substring(pos2 + 4).trim();
                            fp.write(partejugada2 + " ");
                        }
                        else {
                            partejugada2 = jugadaanalisis[1][steljugada2].trim();
                            fp.write(partejugada2 + " ");
                        }
                    }
                    sline = String.format(Locale.US, "{%s})", score[1]);
                    fp.write(sline);
                }
                // Tercera línea como variante entre paréntesis
                if (maxcursoranalisis[2] > 0) {
                    fp.write("\n\n(");	// ponemos paréntesis en el inicio de una variación
                    fp.write(jugadaanalisis[2][0].trim() + " ");
                    for (int steljugada2 = 1; steljugada2 < maxcursoranalisis[2]; steljugada2++) {
                        pos2 = jugadaanalisis[2][steljugada2].indexOf("... ");
                        if (pos2 != -1) {
                            partejugada2 = jugadaanalisis[2][steljugada2].substring(pos2 + 4).trim();
                            fp.write(partejugada2 + " ");
                        }
                        else {
                            partejugada2 = jugadaanalisis[2][steljugada2].trim();
                            fp.write(partejugada2 + " ");
                        }
                    }
                    sline = String.format(Locale.US, "{%s})", score[2]);
                    fp.write(sline);
                }

                // Resto de la línea principal
                if (maxcursoranalisis[0] > 1) {
                    // Separar de las variantes si las hay
                    if (maxcursoranalisis[1] > 0 || maxcursoranalisis[2] > 0) {
                        fp.write("\n\n");
                    }
                    // The move at index 1 is written as is. The loop strips "... " only from index
                    // 2 onward.
                    partejugada2 = jugadaanalisis[0][1].trim();
                    fp.write(partejugada2 + " ");

                    for (int steljugada2 = 2; steljugada2 < maxcursoranalisis[0]; steljugada2++) {
                        pos2 = jugadaanalisis[0][steljugada2].indexOf("... ");
                        if (pos2 != -1) {
                            partejugada2 = jugadaanalisis[0][steljugada2].substring(pos2 + 4).trim();
                            fp.write(partejugada2 + " ");
                        }
                        else {
                            partejugada2 = jugadaanalisis[0][steljugada2].trim();
                            fp.write(partejugada2 + " ");
                        }
                    }
                }
                // The main-line score becomes the final comment, and "*" ends the game text to
                // match the Result tag.
                sline = String.format(Locale.US, "{%s} *\n", score[0]);
                fp.write(sline);
                muestraMensaje(0, Idioma.msg[Idioma.lengua][66],
                        Idioma.msg[Idioma.lengua][28]);
            } catch (Exception e) {
                ;
            }
        } finally {
            if(fp!= null)
                try {
                    fp.close();
                } catch (IOException ex) {
                }
        }
    }

    // Clicks en los botones de la ventana de Análisis
    public void botCerrarAnalisis(View v) {
        panelanalisis.dismiss();
    }

    public void botCpuMas(View v) {
        // The count never goes above numMaxCPUs.
        if (numCPUs < numMaxCPUs) {
            numCPUs++;
            tnumcpus.setText(Integer.toString(numCPUs));
        }
    }

    public void botCpuMenos(View v) {
        // The count never goes below 1.
        if (numCPUs > 1) {
            numCPUs--;
            tnumcpus.setText(Integer.toString(numCPUs));
        }
    }

    // Vamos a poner a 0 todas las variables para comenzar un análisis limpio
    private void iniciaVistaAnalisis() {
        nodosanalisis=0;
        profundidadanalisis=0;
        anajugada.setText("");	// Quito el movimiento anterior

        // Controls that would change the engine setup or the board are disabled while the analysis
        // is reset.
        bcpumas.setEnabled(false);
        bcpumenos.setEnabled(false);
        if (tipovista == 1) {
            // Vista de una sola mesa: no se puede salvar mientras se analiza
            analisissalvar.setEnabled(false);
        }
        else {
            bprimerotorneo.setEnabled(false);
            batrastorneo.setEnabled(false);
            badelantetorneo.setEnabled(false);
            bultimotorneo.setEnabled(false);
        }

        // All three analysis lines are cleared, one for each MultiPV line.
        for (int i = 0; i < 3; i++) {
            vscore[i] = 0;
            score[i] = "";
            lineaanalisis[i] = "";
        }

        // Seleccionamos la línea 1 para tener la posibilidad de moverse por él
        quitaFondoLineaSeleccionada();
        lineaseleccionada = 0;
        cursoranalisis = 0;
        analisisscore1.setBackgroundColor(0xffcccccc);
        analisislinea1.setBackgroundColor(0xffcccccc);
    }

    // Llama al análisis
    private int analiza(String posicion) {
        // Devuelve 0 en caso de inicializar correctamente el análisis
        // Devuelve -1 si falla algo o si se para el análisis
        int cuenta;

        // Calling this method toggles the analysis: it starts when no engine is running, and stops
        // otherwise.
        if (uci == null || !analizando) {
            // Iniciar análisis
            lddesde=-1;

            turnomotor = turnoinianalisis;
            jugadamotor=1;
            // The move counter starts at 1 and becomes 2 when turnomotor is 0.
            if (turnomotor==0)
                jugadamotor++;

            nombremodulo = "";
            uci = new Motor(this, this);
            uci.initialize();
            analizando = true;

            // Deshabilitar los botones
            habilitaBotonesPartida(false);

            // Borrar opciones registradas
            uci.clearOptions();
            // Crear hilo para la lectura del análisis del motor
            hiloLecturaMotor = new Thread(new Runnable() {
                @Override
                public void run() {
                    monitorLoop(uci);
                }
            });
            hiloLecturaMotor.start();

            // Paso 1 - UCI
            uci.writeLineToEngine("uci");
            uciok = false;
            uci.writeLineToEngine("isready");
            // The loop waits up to 15 × 200 ms = 3 s for "uciok". An interrupt sets the counter to
            // 15, which ends the wait early. If the flag is still false, the engine is closed and
            // -1 is returned.
            for (cuenta=0; cuenta<15 && !uciok; cuenta++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    cuenta = 15;
                }
            }
            if (!uciok) {
                terminarAnalisis();
                uci = null;
                return -1;
            }

            String posicionTotal = String.format("position fen %s",posicion);
            // Paso 2 - Enviar posición al tablero
            uci.writeLineToEngine("ucinewgame");
            motorlisto = false;
            uci.writeLineToEngine("isready");
            // Every command below is followed by "isready" and the same 3 s wait for "readyok".
            // This keeps the steps in order, so the engine never receives the position or the
            // options before it has finished the previous command.
            for (cuenta=0; cuenta<15 && !motorlisto; cuenta++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    cuenta = 15;
                }
            }
            if (!motorlisto) {
                terminarAnalisis();
                uci = null;
                return -1;
            }

            uci.writeLineToEngine(posicionTotal);
            motorlisto = false;
            uci.writeLineToEngine("isready");
            for (cuenta=0; cuenta<15 && !motorlisto; cuenta++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    cuenta = 15;
                }
            }
            if (!motorlisto) {
                terminarAnalisis();
                uci = null;
                return -1;
            }

            // Paso 3 - Introducir opciones de análisis (3 líneas de juego)
            uci.setOption("MultiPV", 3);
            motorlisto = false;
            uci.writeLineToEngine("isready");
            for (cuenta=0; cuenta<15 && !motorlisto; cuenta++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    cuenta = 15;
                }
            }
            if (!motorlisto) {
                terminarAnalisis();
                uci = null;
                return -1;
            }

            uci.setOption("UCI_AnalyseMode", true);
            motorlisto = false;
            uci.writeLineToEngine("isready");
            for (cuenta=0; cuenta<15 && !motorlisto; cuenta++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    cuenta = 15;
                }
            }
            if (!motorlisto) {
                terminarAnalisis();
                uci = null;
                return -1;
            }

            // The thread count comes from numCPUs, which the +/- buttons keep within
            // 1..numMaxCPUs.
            uci.setOption("Threads", numCPUs);
            motorlisto = false;
            uci.writeLineToEngine("isready");
            for (cuenta=0; cuenta<15 && !motorlisto; cuenta++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    cuenta = 15;
                }
            }
            if (!motorlisto) {
                terminarAnalisis();
                uci = null;
                return -1;
            }

            // Paso 4 - Lanzar análisis a tiempo indefinido
            uci.writeLineToEngine("go infinite");
            return 0;
        }
        else {
            // Parar análisis
            analizando = false;
            // Habilitar los botones
            habilitaBotonesPartida(true);

            // Paramos el análisis y cerramos el motor
            try {
                // "stop" is sent before "quit" so that the search ends before the engine exits.
                // Errors while writing are ignored, because the engine is discarded anyway.
                uci.writeLineToEngine("stop");
                uci.writeLineToEngine("quit");
            } catch (Exception e) {
            }
            uci = null;
            return -1;
        }
    }

    private void terminarAnalisis() {
        // Parar análisis
        if (uci != null && analizando) {
            uci.writeLineToEngine("stop");
            uci.writeLineToEngine("quit");
        }
        analizando = false;
        uci = null;
        // Habilitar los botones
        habilitaBotonesPartida(true);
    }

    // Recuperar simplemente la posición de la vista con el tablero de portada del programa
    private void recuperaSoloPosicion() {
        if (tipovista == 1) {
            // The board jumps to the current record only if a PGN record is loaded. Otherwise the
            // starting position is shown.
            if (pgn.ultreglp >= 1 && regactual != -1) {
                // Situar el tablero en el registro actual
                situaPosicion(regactual);
            } else {
                mesa.posicionDePartida();
            }
        }
        else {
            // Situar las mesas al estilo torneo en su posición de inicio y refrescarla
            if (mesatorneosel != -1) {
                mesatorneo[mesatorneosel].posicionDePartida();
                mesatorneo[mesatorneosel].refrescamesa();
            }
        }
    }

    // Método auxiliar que quita el fondo de la línea de análisis seleccionada
    private void quitaFondoLineaSeleccionada() {
        switch (lineaseleccionada) {
            case 0:
                analisisscore1.setBackgroundColor(0);
                analisislinea1.setBackgroundColor(0);
                break;
            case 1:
                analisisscore2.setBackgroundColor(0);
                analisislinea2.setBackgroundColor(0);
                break;
            case 2:
                analisisscore3.setBackgroundColor(0);
                analisislinea3.setBackgroundColor(0);
                break;
        }
    }

    // Método auxiliar que pone el fondo de la línea de análisis seleccionada
    private void ponFondoLineaSeleccionada() {
        switch (lineaseleccionada) {
            case 0:
                analisisscore1.setBackgroundColor(0xffcccccc);
                analisislinea1.setBackgroundColor(0xffcccccc);
                break;
            case 1:
                analisisscore2.setBackgroundColor(0xffcccccc);
                analisislinea2.setBackgroundColor(0xffcccccc);
                break;
            case 2:
                analisisscore3.setBackgroundColor(0xffcccccc);
                analisislinea3.setBackgroundColor(0xffcccccc);
                break;
        }
    }

    // Método auxiliar para quitar todas las flechas de la vista del tablero del análisis
    private void quitaFlechasAnalisis() {
        lddesde=-1;
        // Both the current and the previous arrow squares are set to -1. Clearing only the current
        // ones would leave them equal to stale previous values, and marcaJugadasMesa() could then
        // skip the redraw.
        anadesde[0] = anadesdeant[0] = -1;
        anadesde[1] = anadesdeant[1] = -1;
        anahasta[0] = anahastaant[0] = -1;
        anahasta[1] = anahastaant[1] = -1;
    }

    private void inicioLineaAnalisis() {
        // Comprobar si está analizando
        if (!analizando) {
            // The cursor is reset only while no analysis is running.
            cursoranalisis = 0;
            anajugada.setText("");
            posicionInicialAnalisis();
            mesa.refrescamesa();
        }
    }

    // Opción de mover el índice del análisis a la linea 1
    public void botLinea1(View v) {
        cambioLinea(0);
    }

    // Opción de mover el índice del análisis a la linea 2
    public void botLinea2(View v) {
        cambioLinea(1);
    }

    // Opción de mover el índice del análisis a la linea 3
    public void botLinea3(View v) {
        cambioLinea(2);
    }

    private void cambioLinea(int l) {
        // An empty line cannot be selected, so the current selection stays.
        if (lineaanalisis[l].length()==0) {
            return;
        }
        // Quito el fondo de la línea que estaba seleccionada y lo pongo en esta
        quitaFondoLineaSeleccionada();
        // Cojo el nuevo
        lineaseleccionada = l;
        ponFondoLineaSeleccionada();
        // Actualizo la barra del balance
        int prog = vscore[lineaseleccionada]+500;
        if (prog<0) prog = 0;
        if (prog>1000) prog = 1000;
        analisisbalance.setProgress(prog);
        // Quitar la última jugada marcada
        lddesde=-1;
        ldhasta=-1;
        // Calculo las posiciones
        calculaFlechasLinea(lineaanalisis[lineaseleccionada]);
        // Preparo la línea para ese análisis, con el cursor a 0
        inicioLineaAnalisis();
        // Refresco mesa
        marcaJugadasMesa();
    }

    // Devuelve tiempo máximo de bloqueo para atender a todos los eventos
    private final synchronized int getReadTimeout() {
        // With no pending GUI change, the read may block almost indefinitely, because nothing
        // needs redrawing until the engine sends a line.
        int timeout = 2000000000;
        // Si hay que actualizar la GUI, calcular el tiempo en milisegundos hasta la siguiente refrescada de GUI
        if (analisismodificado) {
            long current = System.currentTimeMillis();
            // Milliseconds left until the next 100 ms refresh, plus one. For example, a last
            // refresh at 1000 and a current time of 1050 give 1000 + 100 - 1050 + 1 = 51 ms. The
            // result is then clamped to 1..1000, so an overdue refresh still waits at least 1 ms.
            timeout = (int) (ultimamodificacionGUI + 100L - current + 1);
            // Limitar rango de valores permitidos
            timeout = Math.max(1, Math.min(1000, timeout));
        }
        return timeout;
    }

    // Bucle central del análisis
    private final void monitorLoop(Motor uci) {
        // The loop ends when the engine stream returns null or the thread is interrupted.
        // Interruption is checked between every step.
        while (true) {
            // Leer una línea dentro de tiempo máximo
            int timeout = getReadTimeout();
            // Comprobar si se ha cancelado la tarea
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Leer nueva línea
            String line = uci.readLineFromEngine(timeout);
            // Comprobar si se ha cancelado la tarea
            if (line == null || Thread.currentThread().isInterrupted()) {
                return;
            }
            // Procesar línea nueva
            processEngineOutput(uci, line);
            // Comprobar si se ha cancelado la tarea
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Notificar modificaciones de GUI cada 100ms
            notifyGUI();
            // Comprobar si se ha cancelado la tarea
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }
    }

    // Notifica al hilo de la GUI que hay que actualizar la pantalla
    private final synchronized void notifyGUI() {
        // Comprobar si se ha cancelado la tarea
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // Comprobar si hay que redibujar la GUI (cada 100ms)
        long current = System.currentTimeMillis();
        // Redraws are throttled to at most one every 100 ms. Intermediate engine updates are drawn
        // only in the next redraw.
        if (current >= ultimamodificacionGUI + 100L) {
            ultimamodificacionGUI = current;
            // Redibujar GUI
            if (analizando) {
                // The views may only be touched on the UI thread, while this method runs on the
                // reader thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // La barra del análisis va de 0 a 1000, con el equilibrio en 500
                        int prog = vscore[lineaseleccionada]+500;
                        if (prog<0) prog = 0;
                        if (prog>1000) prog = 1000;
                        analisisbalance.setProgress(prog);
                        actualizaVistaAnalisis();
                    }
                });
            }
        }
    }

    private void actualizaVistaAnalisis() {
        int var;

        // Se hace el scroll de forma que se situe sobre la mesa de torneo seleccionada
        if ((var = mesatorneosel * anchopaneltorneo) != scrolltorneo.getScrollX()) {
            scrolltorneo.setScrollX(var);
        }

        analisisnodos.setText(Integer.toString(nodosanalisis));
        analisisprofundidad.setText(Integer.toString(profundidadanalisis));

        analisisscore1.setText(score[0]);
        analisisscore2.setText(score[1]);
        analisisscore3.setText(score[2]);

        analisislinea1.setText(lineaanalisis[0]);
        analisislinea2.setText(lineaanalisis[1]);
        analisislinea3.setText(lineaanalisis[2]);

        marcaJugadasMesa();
    }

    private void marcaJugadasMesa() {
        // Solo se refresca la mesa si han cambiado las jugadas marcadas
        if (anadesde[0] != anadesdeant[0] ||
                anadesde[1] != anadesdeant[1] ||
                anahasta[0] != anahastaant[0] ||
                anahasta[1] != anahastaant[1]) {
            if (tipovista == 1) {
                mesa.refrescamesa();
            }
            else {
                mesatorneo[mesatorneosel].refrescamesa();
            }
            anadesdeant[0] = anadesde[0];
            anadesdeant[1] = anadesde[1];
            anahastaant[0] = anahasta[0];
            anahastaant[1] = anahasta[1];
        }
    }

    // Procesar entrada del motor de análisis
    private final synchronized void processEngineOutput(Motor uci, String line) {
        // While no analysis is running, any engine line sets both handshake flags and is otherwise
        // ignored. analiza() sets analizando to true before the reader thread starts, so during
        // startup the lines go through the normal parsing below.
        if (!analizando) {
            uciok = true;
            motorlisto = true;
            return;
        }
        // Comprobar si se ha cancelado la tarea
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // Comprobar si se ha cerrado el stream del motor de análisis
        if (line == null) {
            uci.shutDown();
            return;
        }
        // Comprobar si se ha leído una línea vacía
        if (line.length() == 0) {
            return;
        }
        // Tomar las primeras palabras de la línea recibida
        if ("uciok".equals(line)) {
            // El motor ha respondido al comando "uci"
            uciok = true;
        }
        else if ("readyok".equals(line)) {
            // El motor está listo
            motorlisto = true;
        }
        else if (line.startsWith("info ")) {
            // El motor está enviando datos de análisis
            actualizaAnalisis(line.substring(5).trim());
        }
        else {
            String[] tokens = SeparaPorBlancos(line);
            if (tokens.length > 1) {
                if (tokens[0].equals("option")) {
                    if (tokens[1].equals("name")) {
                        // Registrar la opción que admite el motor
                        uci.registerOption(tokens[2]);
                    }
                }
                else if (tokens[0].equals("id") && tokens[1].equals("name")) {
                    // Nombre del modulo
                    nombremodulo = line.substring(8);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), ChessPos3D.this.nombremodulo, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }


}
