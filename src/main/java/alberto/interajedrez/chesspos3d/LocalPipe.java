/*
 * A synchronized in-memory line queue. Writers append lines and wake a waiting reader, readers
 * take lines in arrival order, and close ends reading.
 */
package alberto.interajedrez.chesspos3d;

import java.util.LinkedList;
import java.util.Locale;

public class LocalPipe {
    private LinkedList<String> lines = new LinkedList<String>();
    private boolean closed = false;

    public final synchronized void printLine(String format){
        // Even without arguments, the text is treated as a format string, so a literal % must be
        // written as %%.
        String s = String.format(Locale.US,format);
        addLine(s);
    }

    public final synchronized void printLine(String format,Object... args){
        String s = String.format(Locale.US,format,args);
        addLine(s);
    }

    public final synchronized void addLine(String line){
        lines.add(line);
        notify();
    }
		
    public final synchronized String readLine()  { return readLine(-1); }
    /**
     * Returns null once the queue is closed, even if lines are still queued, or when the wait is
     * interrupted. Returns "" when the wait ends with nothing queued and the queue still open, as
     * after a timeout. A timeout of 0 or less waits without limit.
     */
    public final synchronized String readLine(int timeoutMillis) {
        if (closed) return null;
        try {
            if (lines.isEmpty()){
                if (timeoutMillis > 0)
                    wait(timeoutMillis);
                else wait();
            }
            if (lines.isEmpty()) {
                return closed?null:"";
            } else {
                String ret = lines.get(0);
                lines.remove(0);
                return ret;
            }
        } catch (InterruptedException ex) { }
        return null;
    }

    public final synchronized void close(){
        this.closed = true;
        notify();
    }

    public final synchronized boolean isClosed() { return this.closed; }
}
