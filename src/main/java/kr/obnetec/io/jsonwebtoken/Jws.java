package kr.obnetec.io.jsonwebtoken;

/**
 * A {@link Jwt} that is composed of a JWS signature.
 */
public interface Jws<B> extends Jwt<JwsHeader, B> {

    /**
     * Returns the JWS signature part as a string.
     */
    String getSignature();
}
