/*
 * Stand-in for the JsonReader of a modified Gson (kr.obnetec.google.gson.stream.JsonReader), which
 * cannot be had as is. It is com.google.gson.stream.JsonReader with numbers read as BigDecimal.
 */
package kr.obnetec.google.gson.stream;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;

public class JsonReader extends com.google.gson.stream.JsonReader {
	public JsonReader(Reader in) {
		super(in);
	}

	/**
	 * Reads a number token without loss of precision.
	 */
	public BigDecimal nextNumber() throws IOException {
		return new BigDecimal(super.nextString());
	}
}
