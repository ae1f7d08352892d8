package kr.obnetec.io.jsonwebtoken;

/**
 * Representation of a Json Web Token.
 */
public interface Jwt<H extends Header, B> {

    H getHeader();

    B getBody();

    ExpiredJwtException getExpire();

    /**
     * Expiry state is exposed alongside the header and body.
     */
    boolean isExpire();

}
