package kr.obnetec.io.jsonwebtoken;

import java.security.Key;

/**
 * A {@code SigningKeyResolver} knows how to find a signing key that can be used to verify a JWS signature before
 * the JWS is fully parsed/validated.  Implementations determine the necessary signing key based on
 * the JWS contents - the {@link JwsHeader} or the JWT payload.
 */
public interface SigningKeyResolver {

    /**
     * Returns the signing key used to verify the JWS's signature.
     *
     * @param header the parsed, but not yet verified {@link JwsHeader}
     * @param claims the parsed {@link Claims} (aka JWT body) necessary to select the correct key
     * @return the signing key used to verify the JWS's signature.
     */
    Key resolveSigningKey(JwsHeader header, Claims claims);

    /**
     * Returns the signing key used to verify the JWS's signature.
     *
     * @param header the parsed, but not yet verified {@link JwsHeader}
     * @param plaintext the plaintext String body necessary to select the correct key
     * @return the signing key used to verify the JWS's signature.
     */
    Key resolveSigningKey(JwsHeader header, String plaintext);
}
