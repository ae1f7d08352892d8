package kr.obnetec.io.jsonwebtoken;

/**
 * Implementations know how to compress and decompress byte arrays for a specific compression algorithm.
 */
public interface CompressionCodec {

    /**
     * Returns the name used to represent the compression algorithm implementation.
     *
     * @return the header value representing the compression algorithm used to compress the payload.
     */
    String getAlgorithmName();

    /**
     * compress and decompress must undo each other for the same algorithm. Failures raise
     * CompressionException.
     */
    byte[] compress(byte[] bytes) throws CompressionException;

    byte[] decompress(byte[] bytes) throws CompressionException;

}
