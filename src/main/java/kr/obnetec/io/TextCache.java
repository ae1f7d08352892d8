package kr.obnetec.io;

/**
 * Looks up text by a key together with a class name.
 */
public interface TextCache {
    String getText(String key, String className);
}
