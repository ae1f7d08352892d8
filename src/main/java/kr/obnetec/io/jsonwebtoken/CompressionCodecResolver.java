package kr.obnetec.io.jsonwebtoken;

/**
 * Knows how to find and return a {@link CompressionCodec CompressionCodec} instance based on the given JWT header,
 * or {@code null} if the header does not indicate a {@code CompressionCodec} should be used.
 */
public interface CompressionCodecResolver {

    /**
     * Returns a {@code CompressionCodec} based on the given JWT header, or {@code null} if the header
     * does not indicate a {@code CompressionCodec} should be used.
     *
     * @param header the JWT header for which a Claims or byte array body has been declared
     * @return a {@code CompressionCodec} based on the given JWT header, or {@code null} if the header
     * does not indicate a {@code CompressionCodec} should be used.
     */
    CompressionCodec resolveCompressionCodec(Header header) throws CompressionException;
}
