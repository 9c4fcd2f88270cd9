/*
 * Round-trips values through StorableOutputStream and StorableInputStream over byte arrays, with
 * both sides sharing one registry that maps Point to code 100. It covers null, boxed primitives,
 * strings, nested Vector and Hashtable, primitive, String and Object arrays including 3000 ints,
 * and a registered Storable and its array. It also checks the failures: writing an unsupported or
 * unregistered class, and reading an unknown code, a different type version, a negative length or
 * cut-off data. Finally it checks that the registry refuses code 99 and a code that is already
 * taken.
 */
package common.util.storable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class StorableStreamTest {

    /**
     * Fields are stored as an int, then an object, and must be restored in that same order, or
     * each read would pick up the wrong field's bytes.
     */
    public static class Point implements Storable {

        public Point() {
        }

        Point(int x, String name) {
            this.x = x;
            this.name = name;
        }

        /**
         * Version 3 here is what the hand-built stream with version 4 is checked against.
         */
        public int getTypeVersion() {
            return 3;
        }

        public void storeObject(StorableOutputStream out) throws IOException {
            out.writeInt(x);
            // The name goes through writeObject, so a null or a string carries its own type code
            // and comes back through readObject.
            out.writeObject(name);
        }

        public void restoreObject(StorableInputStream in) throws IOException {
            x = in.readInt();
            name = (String)in.readObject();
        }

        int x;
        String name;
    }

    static class TestTypes extends StorableTypes {
        TestTypes() {
            addStorableType(Point.class, 100);
        }
    }

    /**
     * A single shared instance means writer and reader agree that code 100 is Point.
     */
    private static final StorableTypes types = new TestTypes();

    /**
     * Each call puts exactly one object in a fresh buffer, so read sees nothing before or after
     * it.
     */
    private static byte[] write(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new StorableOutputStream(bytes, types).writeObject(o);
        return bytes.toByteArray();
    }

    private static Object read(byte[] data) throws IOException {
        return new StorableInputStream(
                    new ByteArrayInputStream(data), types).readObject();
    }

    private static Object roundTrip(Object o) throws IOException {
        return read(write(o));
    }

    // the stream as a writer that skipped the checks would leave it
    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for(int i=0; i<values.length; i++)
            out.writeInt(values[i]);
        return bytes.toByteArray();
    }

    @Test
    public void singleValuesComeBackEqual() throws IOException {
        // Non-ASCII char and string values check that the encoding isn't limited to ASCII.
        Object[] values = {null, Boolean.TRUE, Byte.valueOf((byte)-7),
                           Character.valueOf('\u00e9'), Short.valueOf((short)-300),
                           Integer.valueOf(-70000), Long.valueOf(1L << 40),
                           Float.valueOf(1.5f), Double.valueOf(-2.25), "h\u00e9llo"};
        for(int i=0; i<values.length; i++)
            assertEquals(values[i], roundTrip(values[i]));
    }

    @Test
    public void nestedVectorAndHashtableComeBackEqual() throws IOException {
        Hashtable inner = new Hashtable();
        inner.put("k", Integer.valueOf(1));
        Vector v = new Vector();
        v.addElement("a");
        // A null element and, below, an empty Vector are the edge cases for nested containers.
        v.addElement(null);
        v.addElement(inner);
        Hashtable ht = new Hashtable();
        ht.put(Integer.valueOf(2), v);
        ht.put("empty", new Vector());
        assertEquals(ht, roundTrip(ht));
    }

    @Test
    public void arraysComeBackEqual() throws IOException {
        assertArrayEquals(new boolean[] {true, false},
                          (boolean[])roundTrip(new boolean[] {true, false}));
        assertArrayEquals(new byte[] {-1, 2}, (byte[])roundTrip(new byte[] {-1, 2}));
        assertArrayEquals(new char[] {'a', '\uffff'},
                          (char[])roundTrip(new char[] {'a', '\uffff'}));
        assertArrayEquals(new short[] {-5, 300},
                          (short[])roundTrip(new short[] {-5, 300}));
        // An empty array checks the zero-length case.
        assertArrayEquals(new int[] {}, (int[])roundTrip(new int[] {}));
        assertArrayEquals(new long[] {-1L, 1L << 50},
                          (long[])roundTrip(new long[] {-1L, 1L << 50}));
        assertArrayEquals(new float[] {0.5f, -3f},
                          (float[])roundTrip(new float[] {0.5f, -3f}), 0f);
        assertArrayEquals(new double[] {0.25, -1e300},
                          (double[])roundTrip(new double[] {0.25, -1e300}), 0.0);
        // A null element and an empty string must stay distinct after the trip.
        assertArrayEquals(new String[] {"x", null, ""},
                          (String[])roundTrip(new String[] {"x", null, ""}));
        Object[] mixed = {Integer.valueOf(1), "two", null, new int[] {3, 4}};
        assertArrayEquals(mixed, (Object[])roundTrip(mixed));

        // longer than the first allocation of 1024, so the array has to grow twice
        int[] big = new int[3000];
        for(int i=0; i<big.length; i++)
            big[i] = i;
        assertArrayEquals(big, (int[])roundTrip(big));
    }

    @Test
    public void registeredStorableAndItsArrayKeepTheirFields() throws IOException {
        Point p = (Point)roundTrip(new Point(7, "seven"));
        assertEquals(7, p.x);
        assertEquals("seven", p.name);

        Object read = roundTrip(new Point[] {new Point(1, "one"), null});
        // The reader must rebuild the array with component type Point, not as Object[].
        assertEquals(Point[].class, read.getClass());
        Point[] points = (Point[])read;
        assertEquals(2, points.length);
        assertEquals(1, points[0].x);
        assertEquals("one", points[0].name);
        assertNull(points[1]);
    }

    @Test
    public void writingAnUnsupportedClassThrows() {
        // StringBuffer has neither a built-in code nor a registered one.
        assertThrows(StorableTypes.UnsupportedException.class,
                     () -> write(new StringBuffer("no")));
        // a Storable class that is not registered
        assertThrows(StorableTypes.UnsupportedException.class,
                     () -> new StorableOutputStream(new ByteArrayOutputStream())
                                .writeObject(new Point(1, "one")));
    }

    @Test
    public void readingAStreamThatDoesNotMatchThrows() throws IOException {
        // a code that is not registered
        assertThrows(IOException.class, () -> read(ints(150)));
        // the registered code with another type version than getTypeVersion
        assertThrows(IOException.class, () -> read(ints(100, 4, 1)));
        // A negative length after the INT_ARRAY code has to surface as an IOException.
        assertThrows(IOException.class,
                     () -> read(ints(StorableTypes.INT_ARRAY, -1)));
        byte[] data = write(new int[] {1, 2, 3});
        // Dropping the last byte cuts the final int short, so the read ends in EOFException.
        assertThrows(EOFException.class,
                     () -> read(Arrays.copyOf(data, data.length-1)));
    }

    @Test
    public void addStorableTypeRejectsLowAndTakenCodes() {
        // Code 99 is refused; a fresh TestTypes for each call keeps the two checks independent.
        assertThrows(IllegalArgumentException.class,
                     () -> new TestTypes().addStorableType(String.class, 99));
        // Code 100 is already taken by Point in the TestTypes constructor.
        assertThrows(IllegalArgumentException.class,
                     () -> new TestTypes().addStorableType(String.class, 100));
    }
}
