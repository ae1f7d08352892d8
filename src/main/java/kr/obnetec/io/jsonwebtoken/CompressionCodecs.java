/*
 * Holds the predefined DEFLATE and GZIP codecs, each created by reflection from its class name
 * when this class is initialized.
 */
package kr.obnetec.io.jsonwebtoken;

import kr.obnetec.io.jsonwebtoken.lang.Classes;

/**
 * Predefined {@link CompressionCodec} instances.
 */
public final class CompressionCodecs {

    /* prevent instantiation */
    private CompressionCodecs() {}

    public static final CompressionCodec DEFLATE = (CompressionCodec) Classes.newInstance("kr.obnetec.io.jsonwebtoken.impl.compression.DeflateCompressionCodec");
    public static final CompressionCodec GZIP = (CompressionCodec) Classes.newInstance("kr.obnetec.io.jsonwebtoken.impl.compression.GzipCompressionCodec");
}
