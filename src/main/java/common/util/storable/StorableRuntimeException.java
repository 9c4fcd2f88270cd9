package common.util.storable;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * RuntimeException that keeps its stack trace as a string, so it
 * can be written to a StorableOutputStream and printed after it has
 * been read back on the other side.
 */
public class StorableRuntimeException extends RuntimeException {

    public StorableRuntimeException() {
        super("");
        stackTraceString = createStackTraceString(null);
    }

    public StorableRuntimeException(String s) {
        super((s == null ? "" : s));
        stackTraceString = createStackTraceString(null);
    }

    /**
     * The message is kept, and the trace text merges the given throwable's trace with this one.
     */
    public StorableRuntimeException(String s, Throwable throwable) {
        super((s == null ? "" : s));
        stackTraceString = createStackTraceString(throwable);
    }

    public StorableRuntimeException(Throwable throwable) {
        super("");
        stackTraceString = createStackTraceString(throwable);
    }

    /**
     * created from the stream
     */
    StorableRuntimeException(String s, String stackTrace) {
        // Used by StorableInputStream. The text is taken as read, without rebuilding a trace.
        super(s);
        stackTraceString = stackTrace;
    }

    // -------------------------------------------------------------

    private String createStackTraceString(Throwable cause) {

        StringWriter sw = new StringWriter();
        // Both traces are trimmed of their trailing line separator, so the backward comparison
        // starts on the last real character.
        super.printStackTrace(new PrintWriter(sw));
        String native_st = sw.toString();
        if(native_st.endsWith(LINE_SEP)) {
            native_st = native_st.substring(
                                    0, 
                                    native_st.length()-LINE_SEP_LEN);
        }
        // head is the offset just past our own header in our own trace: printStackTrace wrote
        // that header as our toString(). Only the frames from head onward are kept.
        int head = toString().length()+LINE_SEP_LEN;
        // Without a cause, only this exception's own trace is kept.
        if(cause == null)
            return native_st.substring(head);

        sw = new StringWriter();
        cause.printStackTrace(new PrintWriter(sw));
        String cause_st = sw.toString();
        if(cause_st.endsWith(LINE_SEP)) {
            cause_st = cause_st.substring(
                                    0, 
                                    cause_st.length()-LINE_SEP_LEN);
        }
        
        char[] cause_chars = cause_st.toCharArray();
        char[] native_chars = native_st.toCharArray();
        int cause_chars_length = cause_chars.length;
        int native_chars_length = native_chars.length;
        int i_c = cause_chars_length;
        int i_n = native_chars_length;
        int tail = cause_chars_length;

        // cut the cause's trace at the last line it shares with our own trace
        while(true) {
            if(--i_c < 0) break;
            if(--i_n < 0) break;
            char char_c = cause_chars[i_c];
            char char_n = native_chars[i_n];
            if(char_n != char_c) break;
            if(char_c == '\n') tail = i_c+1;
        }

        int head_len = native_chars_length-head;
        // If our trace is shorter than head, the cause trace alone is returned.
        if(head_len < 0) return cause_st;

        StringBuffer sb =
            new StringBuffer(tail+head_len);
        sb.append(cause_chars, 0, tail);
        // Where the traces share no line, the kept cause trace still lacks its last separator.
        if(tail == cause_chars_length) sb.append(LINE_SEP);
        sb.append(native_chars, head, head_len);

        return sb.toString();
    }

    // -------------------------------------------------------------

    String getStackTraceString() {
        return stackTraceString;
    }

    public String toString() {
        // The string includes the stored trace text, so it is printed even after a round trip
        // through a stream.
        return (getLocalizedMessage()+LINE_SEP+stackTraceString);
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }

    public void printStackTrace(PrintStream s) {
        // Prints the stored text instead of the live stack, which is all that exists after reading
        // from a stream.
        s.println(stackTraceString);
    }

    public void printStackTrace(PrintWriter s) {
        s.println(stackTraceString);
    }

    // =============================================================

    public static final String LINE_SEP =
                                System.getProperty("line.separator");
    /**
     * Used to trim one trailing separator. Its length is 1 or 2 depending on the platform.
     */
    public static final int LINE_SEP_LEN = LINE_SEP.length();

    private String stackTraceString;
}
