/*
 * Reads values back from the tagged binary format that StorableOutputStream writes, using the
 * DataInputStream primitives it inherits. Every value starts with an int type code. readObject
 * switches on that code and passes control to a reader for that shape. Containers and arrays call
 * readObject again for each element, so nested values are read recursively. Lengths come from the
 * stream and must not be negative. Arrays start small and grow, so a large length costs memory
 * only as its elements actually arrive. User types are resolved through the StorableTypes
 * registry, which must map codes to the same classes as the writer's.
 */
package common.util.storable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

public class StorableInputStream extends DataInputStream {

    public StorableInputStream(InputStream in) {
        // With no registry given, an empty StorableTypes is used, so only built-in codes can be
        // read and any user code ends in an exception.
        this(in, new StorableTypes());
    }
    
    public StorableInputStream(InputStream in, StorableTypes types) {
        super(in);
        this.types = types;
    }

    // =======================================================

    public Object readObject() throws IOException {

        // Every value, null included, begins with this code; if the stream ends here, readInt
        // throws EOFException.
        int type_code = readInt();
        switch(type_code) {

            case StorableTypes.NULL:
                return null;

            case StorableTypes.BOOLEAN:
                return (readBoolean() ?
                         Boolean.TRUE : Boolean.FALSE);
            case StorableTypes.BYTE:
                return new Byte(readByte());
            case StorableTypes.CHAR:
                return new Character(readChar());
            case StorableTypes.SHORT:
                return new Short(readShort());
            case StorableTypes.INT:
                return new Integer(readInt());
            case StorableTypes.LONG:
                return new Long(readLong());
            case StorableTypes.FLOAT:
                return new Float(readFloat());
            case StorableTypes.DOUBLE:
                return new Double(readDouble());
            case StorableTypes.STRING:
                return readString();

            case StorableTypes.VECTOR:
                return readVector();
            case StorableTypes.HASHTABLE:
                return readHashtable();

            case StorableTypes.STORABLEEXCEPTION:
                return readStorableException();

            case StorableTypes.BOOLEAN_ARRAY:
                return readBooleanArray();
            case StorableTypes.BYTE_ARRAY:
                return readByteArray();
            case StorableTypes.CHAR_ARRAY:
                return readCharArray();
            case StorableTypes.SHORT_ARRAY:
                return readShortArray();
            case StorableTypes.INT_ARRAY:
                return readIntArray();
            case StorableTypes.LONG_ARRAY:
                return readLongArray();
            case StorableTypes.FLOAT_ARRAY:
                return readFloatArray();
            case StorableTypes.DOUBLE_ARRAY:
                return readDoubleArray();
            case StorableTypes.STRING_ARRAY:
                return readStringArray();
            case StorableTypes.OBJECT_ARRAY:
                return readObjectArray();

            // Codes with no case above land here. A negative code is taken as an array of a
            // registered Storable type. Any other code is taken as a single Storable, and that
            // includes OBJECT, whose value 10 has no case.
            default:
                if(StorableTypes.isArray(type_code)) {
                    return readStorableArray(type_code);
                }
                else {
                    // user_defined_type
                    return readStorableObject(type_code);
                }
        }
    }

    /**
     * The writer puts the STRING code, a char count and two bytes per char; readObject has already
     * consumed the code, so what remains is exactly what readCharArray reads.
     */
    private String readString() throws IOException {
        return new String(readCharArray());
    }

    private Vector readVector() throws IOException {
        int len = readLength();
        // Capacity is capped at INITIAL_CAPACITY so that a length read from the stream does not
        // reserve memory before its elements arrive; past that cap, the Vector grows by itself.
        Vector v = new Vector(Math.min(len, INITIAL_CAPACITY));
        for(int i=0; i<len; i++) {
            v.addElement(readObject());
        }
        return v;
    }

    private Hashtable readHashtable() throws IOException {
        int len = readLength();
        Hashtable ht = new Hashtable(Math.max(1, Math.min(len, INITIAL_CAPACITY)));
        for(int i=0; i<len; i++) {
            Object key = readObject();
            Object value = readObject();
            // Keys and values arrive as alternating tagged objects. A repeated key keeps the later
            // value, and a NULL code for either makes Hashtable.put throw NullPointerException.
            ht.put(key, value);
        }
        return ht;
    }

    private StorableRuntimeException readStorableException()
                                                 throws IOException {
        boolean broken_data = false;
        // Both fields are read as full tagged objects, matching the writer's writeObject calls,
        // and each must turn out to be a String.
        Object message = readObject();
        if(!(message instanceof String)) broken_data = true;
        Object stackTrace = readObject();
        if(!(stackTrace instanceof String)) broken_data = true;
        if(broken_data) {
            throw new IOException("Broken StorableRuntimeException "+
                                  "object read");
        }
        return new StorableRuntimeException((String)message,
                                            (String)stackTrace);
    }

    private boolean[] readBooleanArray() throws IOException {
        int len = readLength();
        boolean[] result = (boolean[])newArray(boolean.class, len);
        for(int i=0; i<len; i++) {
            // Every array reader uses this growth step: when the index reaches the current
            // capacity, grow doubles it but never beyond len. For len 3000 the array starts at
            // 1024, becomes 2048 at index 1024 and becomes 3000 at index 2048.
            if(i == result.length) result = (boolean[])grow(result, len);
            result[i] = readBoolean();
        }
        return result;
    }

    private byte[] readByteArray() throws IOException {
        int len = readLength();
        byte[] result = (byte[])newArray(byte.class, len);
        for(int i=0; i<len; i++) {
            if(i == result.length) result = (byte[])grow(result, len);
            result[i] = readByte();
        }
        return result;
    }

    private char[] readCharArray() throws IOException {
        int len = readLength();
        char[] result = (char[])newArray(char.class, len);
        for(int i=0; i<len; i++) {
            if(i == result.length) result = (char[])grow(result, len);
            result[i] = readChar();
        }
        return result;
    }

    private short[] readShortArray() throws IOException {
        int len = readLength();
        short[] result = (short[])newArray(short.class, len);
        for(int i=0; i<len; i++) {
            if(i == result.length) result = (short[])grow(result, len);
            result[i] = readShort();
        }
        return result;
    }

    private int[] readIntArray() throws IOException {
        int len = readLength();
        int[] result = (int[])newArray(int.class, len);
        for(int i=0; i<len; i++) {
            if(i == result.length) result = (int[])grow(result, len);
            result[i] = readInt();
        }
        return result;
    }

    private long[] readLongArray() throws IOException {
        int len = readLength();
        long[] result = (long[])newArray(long.class, len);
        for(int i=0; i<len; i++) {
            if(i == result.length) result = (long[])grow(result, len);
            result[i] = readLong();
        }
        return result;
    }

    private float[] readFloatArray() throws IOException {
        int len = readLength();
        float[] result = (float[])newArray(float.class, len);
        for(int i=0; i<len; i++) {
            if(i == result.length) result = (float[])grow(result, len);
            result[i] = readFloat();
        }
        return result;
    }

    private double[] readDoubleArray() throws IOException {
        int len = readLength();
        double[] result = (double[])newArray(double.class, len);
        for(int i=0; i<len; i++) {
            if(i == result.length) result = (double[])grow(result, len);
            result[i] = readDouble();
        }
        return result;
    }

    private String[] readStringArray() throws IOException {
        int len = readLength();
        String[] result = (String[])newArray(String.class, len);
        for(int i=0; i<len; i++) {
            if(i == result.length) result = (String[])grow(result, len);
            // STRING CODE FOR EVERY STRING IN THE ARRAY..
            // MEM-EXPENSIVE
            // A null element was written as the NULL code alone, and stays null.
            if(readInt() != StorableTypes.NULL)
                result[i] = readString();
        }
        return result;
    }

    private Object[] readObjectArray() throws IOException {
        int len = readLength();
        Object[] result = (Object[])newArray(Object.class, len);
        for(int i=0; i<len; i++) {
            if(i == result.length) result = (Object[])grow(result, len);
            result[i] = readObject();
        }
        return result;
    }

    /**
     * The array code is the negated element code, so for array code -120 the elements belong to
     * the class registered under 120. Each element still carries its own type code and version,
     * because the writer stores it with writeObject.
     */
    private Storable[] readStorableArray(int type_code)
                                              throws IOException {
        int size = readLength();
        int type_of_arrays_elements = StorableTypes
                    .elementTypeCodeByArrayTypeCode(type_code);
        Class comp_type = types.classByCode(type_of_arrays_elements);
        if(comp_type == null) {
            throw new IllegalStateException(
                                    "comp_type not found for "+type_code);
        }
        // The array is created with the registered component class, so it has that runtime type
        // and callers can cast it to the concrete array type.
        Storable[] result = (Storable[])newArray(comp_type, size);
        for(int i=0; i<size; i++) {
            if(i == result.length) result = (Storable[])grow(result, size);
            result[i] = (Storable)readObject();//obj to Storable
        }
        return result;
    }

    /**
     * Every count in the format passes through here. Zero gives an empty result. A negative count
     * means the stream is out of step or damaged, so it is rejected before it reaches an
     * allocation.
     */
    private int readLength() throws IOException {
        int len = readInt();
        if(len < 0) {
            throw new IOException("Negative length read: " + len);
        }
        return len;
    }

    private Object newArray(Class comp_type, int len) {
        return Array.newInstance(comp_type, Math.min(len, INITIAL_CAPACITY));
    }

    private Object grow(Object array, int len) {
        int cap = Array.getLength(array);
        // The doubling is done in long, so a capacity above Integer.MAX_VALUE / 2 cannot overflow
        // before len caps it; the max with 1 keeps a zero capacity from staying zero.
        int new_cap = (int)Math.min(len, Math.max(1L, cap * 2L));
        Object bigger = Array.newInstance(
                            array.getClass().getComponentType(), new_cap);
        System.arraycopy(array, 0, bigger, 0, cap);
        return bigger;
    }

    /**
    * called by readObject() to read custom type after its type_code
    * has been already read. reads a single Storable
    */
    private Object readStorableObject (int type_code)
                                        throws IOException {
        Class c = null;
        try {
            // Only codes registered in this stream's StorableTypes can be read; any other code is
            // reported as an IOException.
            c = types.classByCode(type_code);
            if(c == null) {
                throw new IOException("Unsupported type_code: [" +
                                      type_code+"]");
            }
            // make a new Storable
            Storable s = (Storable)c.newInstance();

            // read Storable's version, check its compatibility
            int type_ver = readInt();
            // The writer sent the version right after the type code. The fresh instance, built
            // with its no-argument constructor, reports the local version, and the two must be
            // equal before any field is read.
            if(s.getTypeVersion() != type_ver) {
                throw new IOException(
                                "Incompatible local/remote class version "+
                                 s.getTypeVersion()+" vs "+type_ver);
            }
            // The object reads its own fields from this stream in the order its storeObject wrote
            // them, and it may call readObject for nested values.
            s.restoreObject(this);
            return s;
        }
        catch(InstantiationException ie) {
            throw new IOException("Unable to instantiate class [" +
                                  c+"] - "+ie.getMessage());
        }
        catch(IllegalAccessException iae) {
            throw new IOException("Unable to instantiate class [" +
                                  c+"] - "+iae.getMessage());
        }
    }

    // ==================================================================
    
    private static final int INITIAL_CAPACITY = 1024;

    /**
     * Registry for user codes; if it disagrees with the writer's, codes resolve to the wrong class
     * or to no class at all.
     */
    private final StorableTypes types;
}
