/*
 * Installs a bundled engine binary in the app's files directory and runs it as a child process,
 * talking to it one text line at a time over its standard streams. The constructor copies the
 * binary when it is missing or its recorded version does not fit the Android level, and initialize
 * then starts the process. A reader thread pushes each stdout line into a LocalPipe that
 * readLineFromEngine pulls from with a timeout, while a second thread drains stderr. Registered
 * option names are kept lowercase, and setOption writes a command only when a value changes.
 * shutDown sends quit, interrupts both threads and destroys the process.
 */
package alberto.interajedrez.chesspos3d;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class Motor {
    private static final String NB_MOTOR_ANTERIOR="engine.exe";
    private static final String NB_MOTOR_ACTUAL="engine2.exe";
    private ChessPos3D visor;
    /**
     * Static, so every instance shares it; each constructor sets it to the same files-directory
     * path, such as ".../files/engine2.exe".
     */
    public static String exePath;
    private LocalPipe inLines;
    private Process engineProc;
    private Thread stdInThread, stdErrThread;
    /**
     * True only after initialize has started a process; shutDown clears it.
     */
    private boolean processAlive;
    /**
     * Lowercase option names the engine accepts; setOption ignores any other name.
     */
    private HashSet<String> allOptions;
    /**
     * Maps a lowercase option name to the last value sent, so repeating the same value writes
     * nothing.
     */
    private HashMap<String, String> currOptions;
    protected final Context context;

    public Motor(Context context,ChessPos3D v) {
        this.context = context;
        visor=v;
        exePath = String.format("%s/%s", context.getFilesDir().getPath(),NB_MOTOR_ACTUAL);
        processAlive = false;
        allOptions = new HashSet<String>();
        currOptions = new HashMap<String, String>();
        try {
            copiaMotor(context);
        }catch (IOException e){
            e.printStackTrace();
            // A partial copy is removed, so the next Motor copies it again and no start runs it.
            new File(exePath).delete();
        }
    }

    public final void initialize(){
        // Later calls do nothing until shutDown clears the flag. A failed start leaves it clear,
        // so the next call tries again.
        if(!processAlive){ // process not running
            startProcess();
            processAlive=engineProc!=null;
        }
    }

    public void copiaMotor(Context context) throws java.io.IOException{
        File donde=new File(exePath);
        // API 21 and above expects version 2 and older levels expect 1. For example, on API 23
        // with version_motor 1 the binary is replaced even though the file exists.
        if(!donde.exists() || (Build.VERSION.SDK_INT >=21 && Global.version_motor!=2) || (Build.VERSION.SDK_INT <=20 && Global.version_motor!=1)) {
            // The binary under the older file name is removed so only the current one remains.
            File dondeant = new File(String.format("%s/%s", context.getFilesDir().getPath(), NB_MOTOR_ANTERIOR));
            if(dondeant.exists()) {
                dondeant.delete();
            }
            // tipo de motor según versión de Android:
            InputStream is;
            if(Build.VERSION.SDK_INT <21) {
                is = context.getAssets().open("stockfish-armeabi-v7a-ant");
                Global.version_motor=1;
            }else{
                is = context.getAssets().open("stockfish-armeabi-v7a");
                Global.version_motor=2;
            }
            OutputStream os = new FileOutputStream(exePath);
            try {
                byte[] buf = new byte[8192];
                int len;
                // read gives -1 at end of stream, which ends the loop.
                while ((len = is.read(buf)) > 0)
                    os.write(buf, 0, len);
                // Only reached when the whole asset has been written without an exception.
                visor.salvaVersionMotor();
            } finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException ex) { /* ignore */ }
                if (os != null)
                    try {
                        os.close();
                    } catch (IOException ex) { /* ignore */ }
            }
            // Without the execute bit, ProcessBuilder cannot start the copied file.
            donde.setExecutable(true);
        }
    }

    protected void startProcess() {
        // A fresh pipe per start keeps lines from an earlier process out of new reads.
        inLines = new LocalPipe();
        try {
            ProcessBuilder pb = new ProcessBuilder(exePath);
            engineProc = pb.start();

            stdInThread = new Thread(new Runnable() {
                public void run() {
                    // Takes the process reference once, so shutDown setting engineProc to null
                    // does not swap the stream this loop reads.
                    Process ep = engineProc;
                    if (ep != null) {
                        InputStream is = ep.getInputStream();
                        InputStreamReader isr = new InputStreamReader(is);
                        BufferedReader br = new BufferedReader(isr, 8192);
                        String line;
                        try {
                            while ((line = br.readLine()) != null) {
                                // After shutDown interrupts the thread, further lines are dropped
                                // and the thread returns.
                                if (ep != null && Thread.currentThread().isInterrupted() == false) {
                                    synchronized (inLines) {
                                        inLines.addLine(line);
                                    }
                                } else {
                                    return;
                                }
                            }
                        } catch (IOException ex) {
                            visor.muestraMensaje(1,Idioma.msg[Idioma.lengua][41],ex.getMessage());
                        }
                        // Reached when stdout ends or a read fails.
                        inLines.close();
                    }
                }
            });
            stdInThread.start();

            // drains the engine's error stream until it ends
            stdErrThread = new Thread(new Runnable() {
                public void run() {
                    byte[] buffer = new byte[128];
                    int len;
                    while (true) {
                        Process ep = engineProc;
                        if (ep != null && Thread.currentThread().isInterrupted() == false) {
                            try {
                                // Reads one byte at a time and discards it; draining stderr keeps
                                // the engine from blocking on a full error pipe.
                                len = ep.getErrorStream().read(buffer, 0, 1);
                                if (len < 0)
                                    break;
                            } catch (IOException ex) {
                                visor.muestraMensaje(1,Idioma.msg[Idioma.lengua][41],ex.getMessage());
                            }
                        } else {
                            return;
                        }
                    }
                }
            });
            stdErrThread.start();
        } catch (IOException ex) {
            visor.muestraMensaje(1,Idioma.msg[Idioma.lengua][41],ex.getMessage());
        }
    }

    /**
     * Reads a line from the engine.
     *
     * @param timeoutMillis Timeout in millis
     * @return The line which was read or null
     * @throws NullPointerException If the engine is not running
     */
    public String readLineFromEngine(int timeoutMillis) {
        return inLines.readLine(timeoutMillis);
    }

    /**
     * Writes a line to the engine (a newline will be added).
     *
     * @param data The string to write
     */
    public void writeLineToEngine(String data) {
        // The newline marks the end of each command line for the engine.
        String s = data + "\n";
        try {
            Process ep = engineProc;
            if (ep != null) {
                // getBytes uses the platform's default charset.
                ep.getOutputStream().write(s.getBytes());
                ep.getOutputStream().flush();
            }
        } catch (IOException ex) {
            // write errors are ignored
        }
    }

    /**
     * Stops the engine process and its reader threads.
     */
    public void shutDown() {
        if (processAlive) {
            // quit is written only while the process is flagged alive, just before it is
            // destroyed.
            writeLineToEngine("quit");
            processAlive = false;
        }

        if (stdInThread != null) {
            stdInThread.interrupt();
        }
        if (stdErrThread != null) {
            stdErrThread.interrupt();
        }
        if (engineProc != null) {
            engineProc.destroy();
            // With the field null, writeLineToEngine does nothing until startProcess runs again.
            engineProc = null;
        }
    }

    public void clearOptions() {
        // After this, setOption sends nothing until names are registered again.
        allOptions.clear();
        currOptions.clear();
    }

    public void registerOption(String optName) {
        // Locale.US keeps lowercasing the same on every device, so lookups ignore case.
        allOptions.add(optName.toLowerCase(Locale.US));
    }

    protected boolean haveOption(String optName) {
        return allOptions.contains(optName.toLowerCase(Locale.US));
    }

    public void setOption(String name, int value) {
        // Locale.US keeps the digits ASCII.
        setOption(name, String.format(Locale.US, "%d", value));
    }

    public void setOption(String name, boolean value) {
        setOption(name, value ? "true" : "false");
    }

    public void setOption(String name, String value) {
        String lcName = name.toLowerCase(Locale.US);
        if (allOptions.contains(lcName)) {
            String currVal = currOptions.get(lcName);
            // currVal is null on the first set, so the first value for a name is always sent.
            if (value.equals(currVal) == false) {
                // The caller's spelling of the name goes to the engine, while the lowercase form
                // is the map key; e.g. setOption("Hash", 64) twice sends "setoption name Hash
                // value 64" once.
                writeLineToEngine(String.format(Locale.US, "setoption name %s value %s", name, value));
                currOptions.put(lcName, value);
            }
        }
    }


}
