package kr.obnetec.io;

/**
 * An IODataReWriter that can also report its total data length.
 */
public interface SizableDataReWriter extends IODataReWriter {
    long getLength();
}
