/*
 * Holds the tag name that Parser checks with existTag to find where the outlines start.
 */
package kr.obnetec.parse;

public class OutlineTags {

    public static final String TAG_START = "Start";

}
