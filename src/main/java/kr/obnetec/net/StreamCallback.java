/*
 * Declares callbacks for an InputStream that reaches its end or is closed.
 */
package kr.obnetec.net;

import java.io.InputStream;

public interface StreamCallback {
    void eof(InputStream input);
    void closed(InputStream input);
}
