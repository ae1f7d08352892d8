/*
 * Sets up a Base64 decoder that uses the URL-safe alphabet.
 */
package kr.obnetec.io.jsonwebtoken.io;

class Base64UrlDecoder extends Base64Decoder {
    Base64UrlDecoder() {
        super(Base64.URL_SAFE);
    }
}
