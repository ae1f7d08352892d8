package kr.obnetec.io.jsonwebtoken.io;

/**
 * A Decoder converts a {@code T} instance to an {@code R} instance in a specific way, such as a String to a byte array,
 * throwing a {@link DecodingException} if the conversion is unable to be properly completed.
 *
 * @param <T> the input type to be decoded (convert from)
 * @param <R> the result type after decoding (convert to)
 */
public interface Decoder<T, R> {

    /**
     * Decode the specified {@code T} instance to a result of type {@code R} in a precise way.
     *
     * @param t the type to decode
     * @return The result of type {@code R} as the decoded data.
     * @throws DecodingException if a problem occurs decoding.
     */
    R decode(T t) throws DecodingException;
}
