package kr.obnetec.io.jsonwebtoken;

import java.util.Date;

/**
 * Provides setters for the reserved JWT claims.
 *
 * @param <T> the subinterface of ClaimsMutator, used for method chaining.
 */
public interface ClaimsMutator<T extends ClaimsMutator> {

    /**
     * Each setter returns T, so calls chain on the concrete type.
     */
    T setIssuer(String iss);

    T setSubject(String sub);

    T setAudience(String aud);

    T setExpiration(Date exp);

    T setNotBefore(Date nbf);

    T setIssuedAt(Date iat);

    T setId(String jti);
}
