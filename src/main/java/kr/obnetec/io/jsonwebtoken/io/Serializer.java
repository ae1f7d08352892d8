package kr.obnetec.io.jsonwebtoken.io;

/**
 * Converts a Java object as a byte array in a precise fashion.
 * <p>
 * In the JJWT library, this interface is used because JSON Object Signing and Encryption (JOSE) spec
 * requires JSON as bytes in JWT data values which are signed and/or encrypted so the bytes can be verified
 * or decrypted.  As a result, instances of this interface help ensure JJWT produces byte arrays for
 * JWT data values in a consistent and precise way.
 * </p>
 *
 * @param <T> the type to be converted.
 */
public interface Serializer<T> {

    /**
     * Returns the byte form of t; any failure surfaces as SerializationException, giving callers
     * one exception type to handle.
     */
    byte[] serialize(T t) throws SerializationException;
}
