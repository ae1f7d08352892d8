package kr.obnetec.io.jsonwebtoken.io;

/**
 * An Encoder converts a {@code T} instance to another type of object in a specific way, such as a byte array to a String,
 * throwing an {@link EncodingException} if the conversion is unable to be properly completed.
 *
 * @param <T> the type of the object to be converted (the type to convert from)
 * @param <R> the encoded result type
 *
 */
public interface Encoder<T, R> {

    /**
     * Encode the specified {@code T} instance in some precise way.
     *
     * @param t the type to encode
     * @return the encoded R result.
     * @throws EncodingException if prevented encoding to type R.
     */
    R encode(T t) throws EncodingException;

}
