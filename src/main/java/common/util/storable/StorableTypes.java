/*
 * Defines the int type codes shared by both streams, plus a per-instance registry that maps user
 * Storable classes to codes and back. Built-in codes are fixed constants. A subclass adds user
 * codes through addStorableType, and the streams consult classByCode and codeByClass. Array codes
 * come from negation, so a single registry entry covers a class and its arrays.
 */
package common.util.storable;

import java.util.Hashtable;

public class StorableTypes {
    // built-in types have small positive codes, their arrays use
    // the negated code. user Storable types are registered with
    // codes from STORABLE_CLASS_BOUND up, and an array of such a
    // type uses the negated element code.

    public static final int NULL    = 0;

    public static final int BOOLEAN = 1;

    public static final int BYTE = 2;
    public static final int CHAR = 3;
    public static final int SHORT = 4;
    public static final int INT = 5;
    public static final int LONG = 6;
    public static final int FLOAT = 7;
    public static final int DOUBLE = 8;
    public static final int STRING = 9;
    public static final int OBJECT = 10;

    public static final int VECTOR = 11;
    public static final int HASHTABLE = 12;
    public static final int STORABLEEXCEPTION = 13;

    /**
     * Each array code is the negated element code, which is exactly what
     * arrayTypeCodeByElementCode returns for it.
     */
    public static final int BOOLEAN_ARRAY   = -1;
    public static final int BYTE_ARRAY      = -2;
    public static final int CHAR_ARRAY      = -3;
    public static final int SHORT_ARRAY     = -4;
    public static final int INT_ARRAY       = -5;
    public static final int LONG_ARRAY      = -6;
    public static final int FLOAT_ARRAY     = -7;
    public static final int DOUBLE_ARRAY    = -8;
    public static final int STRING_ARRAY    = -9;
    public static final int OBJECT_ARRAY    = -10;

    // =======================================================

    public static final int STORABLE_CLASS_BOUND = 100;

    // =======================================================

    public static class UnsupportedException extends RuntimeException {

        /**
         * The message shows the class name, or the code in the other constructor, inside square
         * brackets.
         */
        public UnsupportedException(Class type) {
            super("["+type.getName()+"]");
        }

        public UnsupportedException(int type_code) {
            super("["+type_code+"]");
        }
    }

    public static class IncompatibleVersions
                        extends RuntimeException {

        public IncompatibleVersions (int ver1, int ver2) {
            super(ver1+" vs. "+ver2);
        }
    }

    /**
     * Returns null for an unregistered code; the code is boxed because the map keys are Integer
     * objects.
     */
    public Class classByCode(int code) {
        return (Class)code_to_class.get(new Integer(code));
    }

    public Integer codeByClass(Class clazz) {
        return (Integer)class_to_code.get(clazz);
    }

    /**
     * Zero is NULL rather than an array, so array codes are exactly the negative ones.
     */
    public static boolean isArray(int type_code) {
        return type_code < 0;
    }

    /**
     * Covers a user element code and its array code, such as 120 and -120; codes from -99 through
     * 99 are built in or unassigned.
     */
    public static boolean isUserDefinedType(int type_code) {
        if(type_code >= STORABLE_CLASS_BOUND ||
           type_code <= -STORABLE_CLASS_BOUND)
            return true;
        else
            return false;
    }

    /**
     * Idempotent: an array code comes back unchanged, so -120 and 120 both give -120, and NULL
     * maps to itself because -0 is 0.
     */
    public static int arrayTypeCodeByElementCode(int type_code) {
        if(isArray(type_code)) {
            // is already some kind of array
            return type_code;
        }
        return -type_code;
    }

    /**
     * Also idempotent: -120 and 120 both give 120.
     */
    public static int elementTypeCodeByArrayTypeCode(int type_code)
    {
        if(!isArray(type_code)) {
            // is not an array
            return type_code;
        }
        return -type_code;
    }

    // =======================================================

    protected void addStorableType(Class clazz, int type_code) {
        // Codes below the bound are rejected. Otherwise the switch in readObject would catch a
        // small user code first, and a negative one would be read as an array.
        if(type_code < STORABLE_CLASS_BOUND) {
            throw new IllegalArgumentException(
                        "invalid type_code ["+type_code+"]");
        }
        registerType(clazz, type_code);
    }

    // -------------------------------------------------------

    private void registerType(Class clazz, int type_code) {
        Integer key = new Integer(type_code);
        // Each code can be taken only once. The check looks at the code alone, and class_to_code
        // is updated with a plain put.
        if(code_to_class.containsKey(key)) {
            throw new IllegalArgumentException(
                                "type_code "+type_code+
                                " already in the map: we got " +
                                code_to_class.get(key)+
                                " and tried to add "+
                                clazz);
        }
        // Both maps are filled together, so lookups in either direction agree for every registered
        // pair.
        code_to_class.put(key, clazz);
        class_to_code.put(clazz, key);
    }

    // =================================================

    private final Hashtable code_to_class = new Hashtable();
    /**
     * Keys are Class objects compared by identity, so only the exact registered class is found.
     */
    private final Hashtable class_to_code = new Hashtable();
}
