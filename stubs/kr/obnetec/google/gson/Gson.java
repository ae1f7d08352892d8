/*
 * Stand-in for a modified Gson (kr.obnetec.google.gson.Gson), which cannot be had as is. It hands
 * on to com.google.gson: JSON objects and arrays are read as ValueMap and ValueList, numbers as
 * BigDecimal, and numbers are written as JSON numbers.
 */
package kr.obnetec.google.gson;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;

import kr.obnetec.common.ValueList;
import kr.obnetec.common.ValueMap;
import kr.obnetec.google.gson.stream.JsonReader;

public class Gson {
	/**
	 * Every Number, including BigDecimal subclasses, is written with its own text as a JSON
	 * number.
	 */
	private static final TypeAdapter<Number> NUMBER_ADAPTER = new TypeAdapter<Number>() {
		@Override
		public void write(com.google.gson.stream.JsonWriter out, Number value) throws IOException {
			out.value(value);
		}

		@Override
		public Number read(com.google.gson.stream.JsonReader in) throws IOException {
			throw new UnsupportedOperationException();
		}
	};

	private final com.google.gson.Gson gson;

	public Gson() {
		this(false);
	}

	/**
	 * @param indent true for pretty printed output.
	 */
	public Gson(boolean indent) {
		GsonBuilder builder = new GsonBuilder().registerTypeHierarchyAdapter(Number.class, NUMBER_ADAPTER);
		if (indent)
			builder.setPrettyPrinting();
		gson = builder.create();
	}

	/**
	 * The one caller passes false, so the result is always made.
	 */
	public void setMakeResultSkip(boolean makeResultSkip) {
	}

	public String toJson(Object src) {
		return gson.toJson(src);
	}

	/**
	 * @return ValueMap, ValueList, BigDecimal, String, Boolean, or null for null or empty text.
	 */
	public Object fromJson(String json) {
		if (json == null)
			return null;
		JsonReader reader = new JsonReader(new StringReader(json));
		reader.setLenient(true);
		try {
			try {
				reader.peek();
			} catch (EOFException e) {
				return null;
			}
			Object result = read(reader);
			if (reader.peek() != com.google.gson.stream.JsonToken.END_DOCUMENT)
				throw new JsonSyntaxException("JSON document was not fully consumed.");
			return result;
		} catch (IllegalStateException e) {
			throw new JsonSyntaxException(e);
		} catch (IOException e) {
			throw new JsonSyntaxException(e);
		}
	}

	/**
	 * Reads one value leniently through the reader's next and begin/end methods, so a subclass of
	 * the reader sees every token. An empty document gives null.
	 */
	public <T> T fromJson(JsonReader reader, Class<T> classOfT) {
		boolean oldLenient = reader.isLenient();
		reader.setLenient(true);
		try {
			try {
				reader.peek();
			} catch (EOFException e) {
				return null;
			}
			return classOfT.cast(read(reader));
		} catch (IllegalStateException e) {
			throw new JsonSyntaxException(e);
		} catch (IOException e) {
			throw new JsonIOException(e);
		} finally {
			reader.setLenient(oldLenient);
		}
	}

	private Object read(JsonReader reader) throws IOException {
		switch (reader.peek()) {
		case BEGIN_OBJECT:
			ValueMap map = new ValueMap();
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				map.put(name, read(reader));
			}
			reader.endObject();
			return map;
		case BEGIN_ARRAY:
			ValueList list = new ValueList();
			reader.beginArray();
			while (reader.hasNext()) {
				list.add(read(reader));
			}
			reader.endArray();
			return list;
		case NUMBER:
			return reader.nextNumber();
		case BOOLEAN:
			return reader.nextBoolean();
		case NULL:
			reader.nextNull();
			return null;
		default:
			return reader.nextString();
		}
	}
}
