package kr.obnetec.io.jsonwebtoken;

/**
 * An interface that allows you to act upon a parsed JWT - an instance of {@link Jwt} or {@link Jws} - without knowing
 * in advance which type is actually being processed.
 *
 * @param <T> the type of object returned by a method when the JWT instance has been acted upon.
 */
public interface JwtHandler<T> {

    /**
     * One method for each pairing of body type (plain text or claims) with an unsigned JWT or a
     * signed JWS.
     */
    T onPlaintextJwt(Jwt<Header, String> jwt);

    T onClaimsJwt(Jwt<Header, Claims> jwt);

    T onPlaintextJws(Jws<String> jws);

    T onClaimsJws(Jws<Claims> jws);
}
