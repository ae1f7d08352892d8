package kr.obnetec.io.jsonwebtoken.io;

/**
 * Converts a byte array to a Java object in a precise fashion.
 *
 * @param <T> the type to be produced.
 */
public interface Deserializer<T> {
    /**
     * Builds a T from the given bytes; failures surface as DeserializationException.
     */
    T deserialize(byte[] serialized) throws DeserializationException;
}
