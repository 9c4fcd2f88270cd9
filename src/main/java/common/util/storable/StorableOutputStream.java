/*
 * Writes values in the tagged binary format that StorableInputStream reads back, on top of
 * DataOutputStream. writeObject is the entry point: it writes the NULL code itself, sends arrays
 * to writeArray and sends everything else to writeSingle. Each of those writes an int type code,
 * then a length where the shape has one, then the contents, calling writeObject again for nested
 * elements. A Storable writes its registered code and version, then its own fields. A type that is
 * neither built in nor registered raises StorableTypes.UnsupportedException, a runtime exception,
 * and part of an enclosing container may already be written by then.
 */
package common.util.storable;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StorableOutputStream extends DataOutputStream {

    public StorableOutputStream(OutputStream out) {
        this(out, new StorableTypes());
    }

    /**
     * Only codes travel in the stream, so this registry must map the same classes to the same
     * codes as the reader's.
     */
    public StorableOutputStream(OutputStream out, StorableTypes types) {
        super(out);
        this.types = types;
    }

    /**
     * based on type of the object 'o' decides the type_code to store
     * 'o' and calls an appropriate method to serialize this Object.
     * to restore an Object stored by this method one should call
     * readObject method of StorableInputStream
     * basic types (classes) are directly supported by this method,
     * other classes can be supported if they implement Storable
     * interface.
     */
    public void writeObject(Object o) throws IOException {

        if(o == null) {
            writeInt(StorableTypes.NULL);
        }
        else if (o.getClass().isArray()) {
            writeArray(o);
        }
        else {
            writeSingle(o);
        }
    }

    // =======================================================

    private void writeSingle(Object o) throws IOException {

        // Storable is tested first, so a class that implements Storable and also extends Vector is
        // written through its own storeObject.
        if(o instanceof Storable) {
            writeStorable((Storable)o);
        }
        else if (o instanceof String) {
            writeString((String)o);
        }
        else if(o instanceof Integer) {
            // Each boxed primitive becomes its type code followed by the value in
            // DataOutputStream's fixed width, and the matching case in readObject reads it back.
            writeInt(StorableTypes.INT);
            writeInt(((Integer)o).intValue());
        }
        else if(o instanceof Byte) {
            writeInt(StorableTypes.BYTE);
            writeByte(((Byte)o).byteValue());
        }
        else if(o instanceof Short) {
            writeInt(StorableTypes.SHORT);
            writeShort(((Short)o).shortValue());
        }
        else if(o instanceof Long) {
            writeInt(StorableTypes.LONG);
            writeLong(((Long)o).longValue());
        }
        else if(o instanceof Float) {
            writeInt(StorableTypes.FLOAT);
            writeFloat(((Float)o).floatValue());
        }
        else if(o instanceof Double) {
            writeInt(StorableTypes.DOUBLE);
            writeDouble(((Double)o).doubleValue());
        }
        else if(o instanceof Character) {
            writeCharObj((Character)o);
        }
        else if(o instanceof Boolean) {
            writeBooleanObj((Boolean)o);
        }
        else if (o instanceof Vector) {
            writeVector((Vector)o);
        }
        else if (o instanceof Hashtable) {
            writeHashtable((Hashtable)o);
        }
        else if (o instanceof StorableRuntimeException) {
            writeStorableException((StorableRuntimeException)o);
        }
        else {
            throw new StorableTypes.UnsupportedException(o.getClass());
        }
    }

    /**
     * The layout is code, version, then fields. The code comes from the exact runtime class, so a
     * subclass of a registered class must be registered itself.
     */
    private void writeStorable(Storable s) throws IOException {
        writeInt(typeCodeByClass(s.getClass()));
        writeInt(s.getTypeVersion());
        s.storeObject(this);
    }

    private void writeString(String s) throws IOException {
        writeInt(StorableTypes.STRING);
        writeInt(s.length());
        // writeChars writes two bytes per char and the length is the char count, so "ab" becomes
        // code 9, length 2, then four bytes, which readCharArray reads back.
        writeChars(s);
    }

    private void writeVector(Vector v) throws IOException {
        writeInt(StorableTypes.VECTOR);
        writeInt(v.size());
        for(Enumeration e=v.elements(); e.hasMoreElements(); ) {
            writeObject(e.nextElement());
        }
    }

    /**
     * Each key is followed by its value, both as tagged objects; the count written first tells the
     * reader how many pairs follow.
     */
    private void writeHashtable(Hashtable ht) throws IOException {
        writeInt(StorableTypes.HASHTABLE);
        writeInt(ht.size());
        for(Enumeration e=ht.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            Object value = ht.get(key);
            writeObject(key);
            writeObject(value);
        }
    }

    private void writeStorableException(StorableRuntimeException e)
                    throws IOException {
        System.out.println("writeStorableException");
        // Message and trace go through writeObject, so each carries the STRING code that the
        // reader checks for.
        writeInt(StorableTypes.STORABLEEXCEPTION);
        System.out.println("MESSAGE: "+e.getMessage());
        writeObject(e.getMessage());
        System.out.println("STACK TRACE: "+e.getStackTraceString());
        writeObject(e.getStackTraceString());
    }

    private void writeCharObj(Character c) throws IOException {
        writeInt(StorableTypes.CHAR);
        writeChar(c.charValue());
    }

    private void writeBooleanObj(Boolean b) throws IOException {
        writeInt(StorableTypes.BOOLEAN);
        writeBoolean(b.booleanValue());
    }

    // -------------------------------------------------------

    private void writeArray(Object o) throws IOException {

        // Primitive arrays match by exact type, and reference arrays are tested from most specific
        // down. String[] and Storable[] are also Object[], so testing Object[] first would give
        // them the generic code. An Object[] holding Storable elements is written as OBJECT_ARRAY
        // and read back as Object[].
        if(o instanceof boolean[]) {
            writeBooleanArray((boolean[])o);
        }
        else if (o instanceof byte[]) {
            writeByteArray((byte[])o);
        }
        else if(o instanceof char[]) {
            writeCharArray((char[])o);
        }
        else if(o instanceof short[]) {
            writeShortArray((short[])o);
        }
        else if (o instanceof int[]) {
            writeIntArray((int[])o);
        }
        else if(o instanceof long[]) {
            writeLongArray((long[])o);
        }
        else if(o instanceof float[]) {
            writeFloatArray((float[])o);
        }
        else if (o instanceof double[]) {
            writeDoubleArray((double[])o);
        }
        else if(o instanceof  String[]) {
            writeStringArray((String[])o);
        }
        else if(o instanceof Storable[]) {
            writeStorableArray((Storable[])o);
        }
        else if (o instanceof Object[]) {
            writeObjectArray((Object[])o);
        }
        else {
            throw new StorableTypes.UnsupportedException(o.getClass());
        }
    }


    private void writeBooleanArray(boolean[] barr) throws IOException {
        writeInt(StorableTypes.BOOLEAN_ARRAY);
        writeInt(barr.length);
        for(int i=0; i<barr.length; i++)
            writeBoolean(barr[i]);
    }

    /**
     * The bytes go out in one call; the reader takes them one at a time, which consumes the same
     * bytes.
     */
    private void writeByteArray(byte[] barr) throws IOException {
        writeInt(StorableTypes.BYTE_ARRAY);
        writeInt(barr.length);
        write(barr);
    }

    private void writeCharArray(char[]ca) throws IOException {
        writeInt(StorableTypes.CHAR_ARRAY);
        writeInt(ca.length);
        for(int i=0; i<ca.length; i++)
            writeChar(ca[i]);
    }

    private void writeShortArray(short[] sarr) throws IOException {
        writeInt(StorableTypes.SHORT_ARRAY);
        writeInt(sarr.length);
        // writeChar writes the low 16 bits of the short, the same two bytes writeShort would
        // write, so readShort restores the value: -1 goes out as 0xFFFF and comes back as -1.
        for(int i=0; i<sarr.length; i++)
            writeChar(sarr[i]);
    }

    private void writeIntArray(int[]iarr) throws IOException {
        writeInt(StorableTypes.INT_ARRAY);
        writeInt(iarr.length);
        for(int i=0; i<iarr.length; i++)
            writeInt(iarr[i]);
    }

    private void writeLongArray(long[] larr) throws IOException {
        writeInt(StorableTypes.LONG_ARRAY);
        writeInt(larr.length);
        for(int i=0; i<larr.length; i++)
            writeLong(larr[i]);
    }

    private void writeFloatArray(float[]farr) throws IOException {
        writeInt(StorableTypes.FLOAT_ARRAY);
        writeInt(farr.length);
        for(int i=0; i<farr.length; i++)
            writeFloat(farr[i]);
    }

    private void writeDoubleArray(double[] darr) throws IOException {
        writeInt(StorableTypes.DOUBLE_ARRAY);
        writeInt(darr.length);
        for(int i=0; i<darr.length; i++)
            writeDouble(darr[i]);
    }

    private void writeStringArray(String[] sarr) throws IOException {
        writeInt(StorableTypes.STRING_ARRAY);
        writeInt(sarr.length);
        // writeObject writes a String as writeString does, and a null element as the NULL code
        for(int i=0; i<sarr.length; i++)
            writeObject(sarr[i]);
    }

    private void writeStorableArray(Storable[] sarr) throws IOException {
        // The array's runtime component class picks the code, not the classes of its elements.
        // With the component registered as 120, the array is written as -120. An array created as
        // Storable[] needs the Storable interface itself registered.
        Class ctype = sarr.getClass().getComponentType();
        int array_type_code =
            StorableTypes.arrayTypeCodeByElementCode(typeCodeByClass(ctype));
        writeInt(array_type_code);
        writeInt(sarr.length);
        for(int i=0; i<sarr.length; i++)
            writeObject(sarr[i]);
    }

    /**
     * Elements may be of any supported kind and each is tagged on its own; the reader returns a
     * plain Object[].
     */
    private void writeObjectArray(Object[] oarr) throws IOException {
        writeInt(StorableTypes.OBJECT_ARRAY);
        writeInt(oarr.length);
        for(int i=0; i<oarr.length; i++)
            writeObject(oarr[i]);
    }

    // =============================================================
    // -------------------------------------------------------------
    
    private int typeCodeByClass(Class type) {
        // Lookup is by exact Class, and a missing entry becomes an UnsupportedException rather
        // than an IOException.
        Integer type_code = types.codeByClass(type);
        if(type_code == null)
            throw new StorableTypes.UnsupportedException(type);
        return type_code.intValue();
    }

    // =============================================================

    private final StorableTypes types;
}
