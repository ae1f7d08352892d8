/*
 * Selects whether MultipartStreamHandler parses parts from its channel or assembles and writes
 * them.
 */
package kr.obnetec.stream.multipart;

public enum MultipartType {
    Assemble,
    /**
     * Only Parse allows skipPreamble, parse and getBody; any other value builds assemble
     * boundaries.
     */
    Parse;
}
