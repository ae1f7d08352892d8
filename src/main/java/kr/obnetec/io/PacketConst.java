/*
 * Shared constants for a binary packet format: byte widths of values, boolean bytes, and the text
 * pointer prefix and length.
 */
package kr.obnetec.io;

public interface PacketConst {
    String DEFAULT_ENCODING = System.getProperty("file.encoding");

    int TYPE_LENGTH = 4;
    int LENGTH_BYTE = 1;
    int LENGTH_SHORT = 2;
    int LENGTH_CHAR = 2;
    int LENGTH_INT = 4;
    int LENGTH_LONG = 8;
    int LENGTH_FLOAT = 4;
    int LENGTH_DOUBLE = 8;
    int LENGTH_BOOLEAN = 1;
    int LENGTH_ARRAY_LENGTH = 4;
    /**
     * Written in place of an array length to mark a null array.
     */
    int LENGTH_ARRAY_NULL = -1;

    byte BOOLEAN_TRUE = 1;
    byte BOOLEAN_FALSE = 0;

    int TEXT_POINTER_LENGTH = 20;
    String TEXT_POINTER_PREFIX = "__TP:";
    int TEXT_POINTER_PREFIX_LENGTH = TEXT_POINTER_PREFIX.length();
}
