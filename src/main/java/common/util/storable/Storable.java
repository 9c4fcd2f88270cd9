package common.util.storable;

import java.io.IOException;

/**
 * Implemented by user types that are registered in StorableTypes. Reading creates them through a
 * public no-argument constructor and then fills them with restoreObject.
 */
public interface Storable {

    // this method should be implemented so,
    // that it always returns the _SAME_ constant
    int getTypeVersion();

    // it should call out.writeXXX for every
    // field of the derived class in some order
    // to restore objects derived class should call
    // in.readXXX in the same order
    void storeObject(StorableOutputStream out) throws IOException;

    /**
     * Must read exactly what storeObject wrote, in the same order, or every later value in the
     * stream is misread.
     */
    void restoreObject(StorableInputStream in) throws IOException;
}
