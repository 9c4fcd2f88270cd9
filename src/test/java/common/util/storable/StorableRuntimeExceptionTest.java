/*
 * Tests that StorableRuntimeException puts its message, then any wrapped cause's description, then
 * one stack frame per line into toString, and that writing it to a StorableOutputStream and
 * reading it back keeps its class, message and that whole text. It covers an exception with no
 * cause, one wrapping a cause thrown a call deeper, and one made inside a thread's run method.
 */
package common.util.storable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class StorableRuntimeExceptionTest {

    /**
     * Throwing from its own method gives the cause's trace a ".fail(" frame that the wrapper's
     * trace lacks.
     */
    static void fail() {
        throw new IllegalStateException("disk full");
    }

    static StorableRuntimeException wrapped() {
        try {
            fail();
            return null;
        }
        catch(IllegalStateException e) {
            // The wrapper is created one call above the throw, so the two traces share their outer
            // frames and differ in the innermost ones.
            return new StorableRuntimeException("save failed", e);
        }
    }

    // every line from the first frame on is one whole frame
    private static void assertTrace(StorableRuntimeException e, int first_frame)
                    throws IOException {
        String[] lines = e.toString().split(StorableRuntimeException.LINE_SEP);
        // Demands at least one frame line, so a trace with no frames fails here.
        assertTrue(lines.length > first_frame);
        for(int i=first_frame; i<lines.length; i++)
            assertTrue(lines[i], lines[i].matches("\tat [^\t()]+\\([^()]*\\)"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // These streams get no StorableTypes argument, so the test expects the exception to
        // round-trip without any registered code.
        new StorableOutputStream(bytes).writeObject(e);
        Object read = new StorableInputStream(
                    new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(StorableRuntimeException.class, read.getClass());
        assertEquals(e.getMessage(), ((StorableRuntimeException)read).getMessage());
        // Comparing toString checks that the trace text itself crossed the stream, not just the
        // message.
        assertEquals(e.toString(), read.toString());
    }

    @Test
    public void keepsItsTraceTextAcrossAStream() throws Exception {
        StorableRuntimeException plain = new StorableRuntimeException("plain");
        assertTrue(plain.toString().startsWith("plain" + StorableRuntimeException.LINE_SEP));
        assertTrace(plain, 1);

        StorableRuntimeException e = wrapped();
        assertTrue(e.toString().startsWith("save failed" + StorableRuntimeException.LINE_SEP
                        + "java.lang.IllegalStateException: disk full"));
        assertTrue(e.toString().contains(".fail("));
        assertTrace(e, 2);

        // wrapped in a thread's outermost method, where the two traces share no line
        final StorableRuntimeException[] outermost = new StorableRuntimeException[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    fail();
                }
                catch(IllegalStateException e) {
                    outermost[0] = new StorableRuntimeException("save failed", e);
                }
            }
        };
        // Joining before reading outermost[0] makes sure run has finished and its assignment is
        // visible.
        t.start();
        t.join();
        assertTrace(outermost[0], 2);
    }
}
