package common.util.storable;

/**
 * Adds the version in which a class was introduced. It is separate from getTypeVersion.
 */
public interface StorableWithVersion extends Storable{

    /**
    * detects in which version this Object class was introduced
    */
    int getIntroducedInVersion();
}
