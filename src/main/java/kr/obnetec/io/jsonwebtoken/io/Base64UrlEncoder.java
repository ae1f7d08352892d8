/*
 * Sets up a Base64 encoder that uses the URL-safe alphabet.
 */
package kr.obnetec.io.jsonwebtoken.io;

class Base64UrlEncoder extends Base64Encoder {
    Base64UrlEncoder() {
        super(Base64.URL_SAFE);
    }
}
