/*
 * Static helper routines used across the program: quote-aware string splitting, conversion of maps
 * and properties to and from text, padding and cutting by byte width, hex encoding and dump
 * formatting, duration formatting, conversion of strings to typed values, file and classpath
 * resource lookup, path normalization, running external commands, version comparison and password
 * rule checks. Many routines build on getStringList, splitString and isBlank, so a change to those
 * reaches a large part of the class. The three NumberFormat fields set up in the static block are
 * shared state, read by the time2String overloads. Every member is static and the constructor is
 * private, so no call order or setup is needed.
 */
package kr.obnetec.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.obnetec.common.EnException;
import kr.obnetec.common.EnRuntimeException;
import kr.obnetec.common.Substitution;
import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.LogOutputStream;
import org.apache.commons.exec.PumpStreamHandler;

public class EnUtility {
	/**
	 * Wildcards understood by makeLikeString: '?' stands for one character, '%' for any run, and
	 * the backslash makes the next character literal.
	 */
	private static final char SINGLE_MATCH_CH = '?';
	private static final char ALL_MATCH_CH = '%';
	private static final char ESCAPE_CH = '\\';

	/**
	 * Private so the class is never instantiated; every member is used statically.
	 */
	private EnUtility() {
	}
	
	/**
	 * Reads file.encoding, then the JVM default charset, then "utf-8" as a last resort. The result
	 * always goes through convertEncoding, so the two MS949 spellings come back as "euc-kr" and
	 * every other name is lowercased.
	 */
	public static final String getDefaultEncoding() {
		String encoding = System.getProperty("file.encoding");
		if(isBlank(encoding)) {
			Charset charSet = Charset.defaultCharset();
			if (charSet == null) {
				encoding = "utf-8";
			} else {
				encoding = charSet.name();
			}
		}

		return convertEncoding(encoding);
	}
	
	/**
	 * Only the two MS949 aliases are remapped. Null passes through unchanged and other names are
	 * lowercased, e.g. "UTF-8" becomes "utf-8".
	 */
	public static final String convertEncoding(String encodine) {
		if ("MS949".equalsIgnoreCase(encodine) || "x-windows-949".equalsIgnoreCase(encodine)) {
			return "euc-kr";
		} else {
			return	encodine == null ? encodine : encodine.toLowerCase();
		}
	}

	/**
	 * Depends on the sun.arch.data.model property; if it is absent or holds anything but "64", the
	 * result is false.
	 */
	public static boolean is64bit() {
		return "64".equals(System.getProperty("sun.arch.data.model"));
	}
	
	/**
	 * Builds the list of name parts by walking getParentFile from the leaf up, so the root entry
	 * comes first as an empty name. Example "/a/b/../c" gives ["", "a", "b", "..", "c"], which
	 * reduces to ["", "a", "c"] and is joined to "a/c" before the root is restored.
	 */
	public static String normalizePath(String path) {
		if(path == null) return null;

		LinkedList<String> list = new LinkedList<String>();

		File f = new File(path);
		while(f != null){
			list.addFirst(f.getName());
			f = f.getParentFile();
		}

		// remove ".", "..:
		int skip = 0;
		// Walks right to left so each ".." can cancel the nearest real name on its left. The skip
		// counter carries pending cancellations, and empty names such as the root entry are never
		// cancelled.
		for (int i = list.size() - 1; i >= 0; --i) {
			String name = list.get(i);
			if (name.equals(".")) {
				list.remove(i);
			} else if (name.equals("..")) {
				list.remove(i);
				++skip;
			} else if (skip > 0 && name.length() > 0) {
				list.remove(i);
				--skip;
			}
		}
		// ".." above the start of a relative path is kept; above the root it is dropped.
		if (list.isEmpty() || list.getFirst().length() > 0)
			for (; skip > 0; --skip) list.addFirst("..");

		// The empty root entry adds no text and no separator, because a separator goes in only
		// once the buffer holds something.
		StringBuffer buffer = new StringBuffer();
		for(String string: list){
			if(buffer.length() > 0){
				buffer.append(File.separator);
			}
			buffer.append(string);
		}

		// The root marker was lost in the join, so it is taken back from the input: the platform
		// separator, a forward slash, or a drive prefix such as "C:" plus separator.
		if (path.startsWith(File.separator)) {
			buffer.insert(0, File.separator);
		} else if(path.startsWith("/")) {
			buffer.insert(0, "/");
		} else if (Character.isLetter(path.charAt(0))
		    && path.length() >= 2
		    && path.charAt(1) == ':'
		    && path.length() >= 3
		    && path.charAt(2) == File.separatorChar) {
			buffer.insert(0, path.substring(0, 3));
		}

		return buffer.toString();
	}

	/**
	 * Plain-text (non-regex) replacement of every non-overlapping occurrence, scanned left to
	 * right. A null or empty src returns str unchanged. Example ("aaa", "aa", "b") gives "ba".
	 */
	public static String replaceString(String str, String src, String des) throws Exception {
		if (str == null || src == null || src.length() == 0) return str;
		StringBuffer sb = new StringBuffer(str.length());
		int startIdx = 0;
		int oldIdx = 0;
		while (true) {
			startIdx = str.indexOf(src, startIdx);
			if (startIdx == -1) {
				sb.append(str.substring(oldIdx));
				break;
			}
			sb.append(str.substring(oldIdx, startIdx));
			sb.append(des);
			// Resumes the search after the match, so inserted text is never searched again and
			// overlapping matches are not counted.
			oldIdx = startIdx += src.length();
		}
		return sb.toString();
	}

	/**
	 * The key is className.methodName(paramStr with no closing parenthesis, reduced to
	 * String.hashCode, so two different keys can produce the same ID.
	 */
	public static int makeMethodID(String className, String methodName, String paramStr) {
		return getStringID(className + "." + methodName + "(" + paramStr);
	}

	/**
	 * Null maps to 0; otherwise this is the standard String hash.
	 */
	public static int getStringID(String str) {
		if (str == null) return 0;
		return str.hashCode();
	}
	
	/**
	 * Default form: no direction arrow, local side first, local IP included, and the identity hash
	 * appended in brackets.
	 */
	public static String toStringChannel(SelectableChannel channel) {
		return toStringChannel(channel, ' ', false, true, true);
	}
	
	/**
	 * A server channel shows only its listening address, a socket channel shows a local/remote
	 * pair, and any other channel type, or any exception while formatting, falls back to the class
	 * name. objId is the bracketed hex identity hash when obj is true.
	 */
	public static String toStringChannel(SelectableChannel channel, char type, boolean reverse, boolean localIp, boolean obj) {
		if(channel==null) return null;
		String objId = obj ? "[" + getObjectID(channel) + "]" : "";
		try {
			if(channel instanceof ServerSocketChannel) {
				return toStringSocket(((ServerSocketChannel)channel).socket())+objId;
			} else if(channel instanceof SocketChannel) {
				return toStringSocket(((SocketChannel)channel).socket(), type, reverse, localIp)+objId;
			} else {
				return channel.getClass().getName()+objId;
			}
		} catch (Throwable e) {
			return channel.getClass().getName()+objId;
		}
	}
	
	/**
	 * Same address text with no object ID; a channel that is not a socket channel is shown only by
	 * its identity hash.
	 */
	public static String toStringChannelAddress(SelectableChannel channel) {
		if(channel instanceof ServerSocketChannel) {
			return toStringSocket(((ServerSocketChannel)channel).socket());	
		} else if(channel instanceof SocketChannel) {
			return toStringSocket(((SocketChannel)channel).socket());	
		} else {
			return getObjectID(channel);
		}
	}
	
	/**
	 * Shows "ip:port" for the bound address, or only the port when the address is null.
	 */
	public static String toStringSocket(ServerSocket socket) {
		if(socket==null) return "";
		return toStringInetAddress2(socket.getInetAddress(), socket.getLocalPort());
	}
	
	public static String toStringSocket(Socket socket) {
		return toStringSocket(socket, ' ', false, true);
	}
	
	/**
	 * A closed or null socket gives "". With local L and remote R, type 'C' gives L>R and 'A'
	 * gives L<R; reverse swaps both the order and the arrow, so 'C' reversed is R<L. Any other
	 * type uses "-".
	 */
	public static String toStringSocket(Socket socket, char type, boolean reverse, boolean localIp) {
		if(socket==null) return "";
		if (socket.isClosed()) {
			return "";
		}
		String midChar = "-";
		if(!reverse) {
			if('C' == type) {
				midChar = ">";
			} else if('A' == type) {
				midChar = "<";
			}
			// When localIp is false, the local side is printed as a bare port number.
			return toStringInetAddress2(localIp ? socket.getLocalAddress() : null, socket.getLocalPort()) + midChar + toStringInetAddress(socket.getInetAddress(), socket.getPort()); 
		} else {
			if('C' == type) {
				midChar = "<";
			} else if('A' == type) {
				midChar = ">";
			}
			return toStringInetAddress(socket.getInetAddress(), socket.getPort()) + midChar + toStringInetAddress2(localIp ? socket.getLocalAddress() : null, socket.getLocalPort()); 
		}
	}

	/**
	 * A null address drops both the IP and the colon, leaving only the port digits.
	 */
	public static String toStringInetAddress2(InetAddress address, int port) {
		return (address==null ? "" : address.getHostAddress()+":") + port;
	}
	
	public static String toStringInetAddress(InetAddress address, int port) {
		return (address==null ? "0.0.0.0" : address.getHostAddress()) + ":" + port;
	}
	
	/**
	 * An unresolved InetSocketAddress has no InetAddress, so the host name is printed in its
	 * place.
	 */
	public static String toStringInetAddress(InetSocketAddress address) {
		if (address == null) {
			return "0.0.0.0:0";
		}
		
		String ip = null;
		InetAddress ipAddress = address.getAddress();
		if (ipAddress == null) {
			ip = address.getHostName();
		} else {
			ip = ipAddress.getHostAddress();
		}
		return (ip == null ? "0.0.0.0" : ip) + ":" + address.getPort();
	}

	/**
	 * Right-aligned and zero-padded, e.g. ("42", 5) gives "00042"; longer input is cut to the
	 * first length bytes.
	 */
	public static String fixLengthNumber(String str, int length) {
		return fixLength(str, length, '0', false);
	}

	public static String fixLengthBlankNumber(String str, int length) {
		return fixLength(str, length, ' ', false);
	}
	
	/**
	 * Left-aligned and padded on the right with NUL characters.
	 */
	public static String fixLengthStringNull(String str, int length) {
		return fixLength(str, length, (char) 0, true);
	}
	
	public static String fixLengthString(String str, int length) {
		return fixLength(str, length, ' ', true);
	}

	/**
	 * Widths are counted in bytes of the platform default charset, not in characters, so a
	 * multibyte character takes more than one position. The pad char is cast to byte, keeping only
	 * its low 8 bits. Examples: ("abc", 5, '*', true) gives "abc**"; ("abcdef", 4, ...) gives
	 * "abcd".
	 */
	public static String fixLength(String str, int length, char ch, boolean leftAlign) {
		str = str == null ? "" : str;
		byte[] newBytes = new byte[length];
		byte[] strBytes = str.getBytes();

		int len = strBytes.length;
		// When the byte length already matches, the input String is returned as is, without being
		// decoded again.
		if (len == length) {
			return str;
		}
		
		byte chByte = (byte)ch;
		if (len <= length) {
			if (leftAlign) {
				System.arraycopy(strBytes, 0, newBytes, 0, len);
				for (int i = len; i < length; i++) {
					newBytes[i] = chByte;
				}
			} else {
				// temp is the number of pad bytes placed in front of a right-aligned value.
				int temp = (length - len);
				for (int i = 0; i < temp; i++) {
					newBytes[i] = chByte;
				}
				System.arraycopy(strBytes, 0, newBytes, temp, len);
			}
		} else {
			// Too-long input keeps its leading bytes whatever leftAlign says.
			System.arraycopy(strBytes, 0, newBytes, 0, length);
		}
		
		return new String(newBytes);
	}
	
	/**
	 * Drops tokens that are empty or all whitespace, and keeps the others untrimmed: "a,, b" split
	 * on ',' gives ["a", " b"].
	 */
	public static String[] splitString2(String str, char delimiter) {
		if (str == null) return null;
		String[] token = splitString(str, delimiter);
		
		ArrayList<String> list = new ArrayList<String>(token.length);
		
		for (String string : token) {
			if (!EnUtility.isBlank(string)) {
				list.add(string);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Same filtering as splitString2, but kept tokens are trimmed: "a,, b" gives ["a", "b"].
	 */
	public static String[] splitString3(String str, char delimiter) {
		if (str == null) return null;
		String[] token = splitString(str, delimiter);
		
		ArrayList<String> list = new ArrayList<String>(token.length);
		
		for (String string : token) {
			if (!EnUtility.isBlank(string)) {
				list.add(string.trim());
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Unlike getStringList, null input gives an empty array rather than null.
	 */
	public static String[] splitString(String str, char delimiter) {
		String [] empty = new String[0];
		List<String> list = getStringList(str, delimiter);
		if (list == null) return empty;
		return list.toArray(empty);
	}

	/**
	 * Works in two passes. The first pass finds closed quote spans (single or double; a quote of
	 * the other kind inside a span is ignored) and hides the delimiters inside them behind a
	 * placeholder. The second pass splits on the delimiters that remain and puts the hidden ones
	 * back. Quote characters stay in the tokens. Example a,'b,c',d gives [a, 'b,c', d], and "a,"
	 * gives ["a", ""].
	 */
	public static List<String> getStringList(String str, char delimiter) {
		if (str == null) return null;
		
		// Placeholder char; any input character equal to it also comes back as the delimiter when
		// tokens are restored.
		final char DUMMY = (char)65535;
		char[] chs = str.toCharArray();
		int sqIdx = -1;
		int dqIdx = -1;
		for (int i = 0; i < chs.length; ++i) {
			if (chs[i] == '\'' && dqIdx == -1) {
				if (sqIdx != -1) {
					// Only a closed span is masked, from the opening quote up to (not including)
					// the closing one; an unclosed quote leaves its delimiters active.
					for (int j = sqIdx ; j < i; ++j) {
						chs[j] = chs[j] == delimiter ? DUMMY : chs[j];
					}
					sqIdx = -1;
				} else {
					sqIdx = i;
				}
			} else if (chs[i] == '"' && sqIdx == -1) {
				if (dqIdx != -1) {
					for (int j = dqIdx ; j < i; ++j) {
						chs[j] = chs[j] == delimiter ? DUMMY : chs[j];
					}
					dqIdx = -1;
				} else {
					dqIdx = i;
				}
			}
		}
		
		List<String> temp = new LinkedList<String>();
		int s = 0;
		int i = 0;
		int c = 0;
		// s marks the start of the current token; each delimiter ends a token, including empty
		// ones between adjacent delimiters.
		while(i < chs.length) {
			if(chs[i] == delimiter) { 
				c = i - s;
				String word = new String(chs, s, c);
				word = word.replace(DUMMY, delimiter);
				temp.add(word);
				
				s = ++i;
			} else {
				i++;
			}
		}
		
		// The text after the last delimiter is always added, so the list is never empty and a
		// trailing delimiter yields a trailing "".
		c = i - s;
		String word = new String(chs, s, c);
		word = word.replace(DUMMY, delimiter);
		temp.add(word);
		return temp;
	}

	/**
	 * Whitespace-only strings count as blank, because trim removes leading and trailing characters
	 * at or below space.
	 */
	public static boolean isBlank(String str) {
		if (str == null || str.trim().length() == 0) {
			return true;
		}
		return false; 
	}
	
	public static boolean isNotBlank(String str) {
		if (str == null || str.trim().length() == 0) {
			return false;
		}
		return true; 
	}
	
	/**
	 * Display-width estimate: any char above U+00FF counts 2 and others count 1, so "ab" plus one
	 * such character gives 4.
	 */
	public static int strlength(String str) {
		if (str == null) return 0;
		int strLength = str.length();

		int length = 0;
		for (int i = 0; i < strLength; ++i) {
			length += (((0xFF00 & str.charAt(i)) == 0) ? 1 : 2);
		}

		return length;
	}
	
	/**
	 * Accepts Boolean values and only the exact lowercase strings "true" and "false"; "TRUE" gives
	 * false.
	 */
	public static boolean isBoolean(Object value) {
		if (value == null) return false;
		if (value instanceof Boolean || value.getClass().equals(Boolean.class)) {
			return true;
		}
		if (value instanceof String && (value.equals("true") || value.equals("false"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Any Number instance passes. Other values are checked on their toString: an optional sign
	 * only at position 0, at most one dot, digits, and at least one digit. "-.5" passes; "+",
	 * "1e3" and "1.2.3" fail (a second dot falls through to the final return false).
	 */
	public static boolean isNumber(Object value) {
		if (value == null) return false;
		if (value instanceof Number) return true;
		
		final char[] chs = value.toString().toCharArray();
		if (chs.length == 0) return false;
		
		int digitCount = 0;
		int dotCount = 0;
		for (int i = 0; i < chs.length; ++i) {
			if (chs[i] == '+' || chs[i] == '-') {
				if (i == 0) {
					continue;
				} else {
					return false;
				}
			} else if (chs[i] == '.' && dotCount == 0) {
				++dotCount;
				continue;
			} else if (chs[i] >= '0' && chs[i] <= '9') {
				++digitCount;
				continue;
			}
			return false;
		}
		
		if (digitCount > 0) return true;
		return false;
	}
	
	/**
	 * Needs at least two characters with the same quote kind at both ends, so "''" passes and
	 * "'a\"" does not.
	 */
	public static boolean isString(String str) {
		if (str == null || str.length() < 2) {
			return false;
		} else if ((str.startsWith("\'") && str.endsWith("\'"))
			|| (str.startsWith("\"") && str.endsWith("\""))) {
			return true;
		} 
		return false;
	}
	
	public static boolean existQuartMark(String str) {
		if (str == null || str.length() < 2) {
			return false;
		} else if ((str.startsWith("\'") && str.endsWith("\'"))
			|| (str.startsWith("\"") && str.endsWith("\""))) {
			return true;
		} 
		return false;
	}
	
	/**
	 * Removes exactly one pair of matching outer quotes; anything else, including mismatched
	 * quotes, comes back unchanged.
	 */
	public static String removeQuartMark(String str) {
		if (str == null || str.length() < 2) {
			return str;
		} else if ((str.startsWith("\'") && str.endsWith("\'"))
			|| (str.startsWith("\"") && str.endsWith("\""))) {
			str = str.substring(1, str.length()-1);
		} 
		return str;
	}
	
	public static String[] getNameValue(String tag) {
		return getNameValue(tag, '=');
	}
	
	/**
	 * Splits at the first delimiter only, e.g. "x=y=z" gives ["x", "y=z"]. With no delimiter the
	 * whole tag is trimmed and the value is ""; with a delimiter neither side is trimmed, so "a =
	 * b" gives ["a ", " b"].
	 */
	public static String[] getNameValue(String tag, char delimiter) {
		if (tag == null) return null;
		String[] temp = new String[2];
		int idx = tag.indexOf(delimiter);
		if (idx == -1) {
			temp[0] = tag.trim();
			temp[1] = "";
		} else {
			temp[0] = tag.substring(0, idx);
			temp[1] = tag.substring(idx + 1);
		}
		return temp;
	}
	
	/**
	 * Turns a LIKE-style pattern into a regex: '?' becomes '.', '%' becomes ".*", and '.' and '*'
	 * are escaped. Other regex metacharacters pass through unchanged. Example "a%.b?" becomes
	 * "a.*\.b.".
	 */
	public static String makeLikeString(String str) {
		StringBuffer buffer = new StringBuffer();
		
		char[] chs = str.toCharArray();
		for (int i = 0; i < chs.length; ++i) {
			if (chs[i] == SINGLE_MATCH_CH) {
				buffer.append('.');
			} else if (chs[i] == ALL_MATCH_CH) {
				buffer.append(".*");
			} else if (chs[i] == ESCAPE_CH) {
				// The escaped character is copied raw, without regex escaping; a trailing lone
				// backslash is dropped.
				if (i + 1 < chs.length) {
					buffer.append(chs[i+1]);
					++i;
				}
			} else if (chs[i] =='.') {
				buffer.append("\\.");
			} else if (chs[i] =='*') {
				buffer.append("\\*");
			} else {
				buffer.append(chs[i]);
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * Shared by both time2String overloads: NUMBER_FORMAT prints two integer digits with up to two
	 * decimals, NUMBER_FORMAT_SEC prints two integer digits with none, and NUMBER_FORMAT_MSEC
	 * prints two integer digits with exactly two decimals.
	 */
	private static NumberFormat	NUMBER_FORMAT		= NumberFormat.getInstance();
	private static NumberFormat NUMBER_FORMAT_SEC	= NumberFormat.getInstance();
	private static NumberFormat	NUMBER_FORMAT_MSEC	= NumberFormat.getInstance();
	static {
		NUMBER_FORMAT.setMaximumFractionDigits(2);
		NUMBER_FORMAT.setMaximumIntegerDigits(2);
		NUMBER_FORMAT.setMinimumIntegerDigits(2);
		
		NUMBER_FORMAT_SEC.setMaximumIntegerDigits(2);
		NUMBER_FORMAT_SEC.setMinimumIntegerDigits(2);
		NUMBER_FORMAT_SEC.setMinimumFractionDigits(0);
		NUMBER_FORMAT_SEC.setMaximumFractionDigits(0);
		
		NUMBER_FORMAT_MSEC.setMaximumFractionDigits(2);
		NUMBER_FORMAT_MSEC.setMinimumFractionDigits(2);
		NUMBER_FORMAT_MSEC.setMaximumIntegerDigits(2);
		NUMBER_FORMAT_MSEC.setMinimumIntegerDigits(2);
	}
	
	/**
	 * Splits a millisecond span into days, hours, minutes and seconds. Days, hours and minutes are
	 * printed only when nonzero; seconds always are. Example 3,723,500 ms is 1 h, 2 min, 3.5 s,
	 * giving "01:02:03.50" with miliSec, or "01:02:03" without.
	 */
	public static String time2String(long t, boolean miliSec) {
		long temp = 0;
		
		long date = t / (24*60*60*1000);
		temp = t %  (24*60*60*1000);
		long time = temp / (60*60*1000);
		temp %= (60*60*1000);
		long minute = temp / (60*1000);
		temp %= (60*1000);
	
		float second = temp / 1000F;

		StringBuffer str = new StringBuffer();
		// A zero field is left out entirely, so 1 h 0 min 5 s prints as "01:05" and cannot be told
		// apart from 1 min 5 s.
		if(date > 0) {
			str.append(date).append(" ");
		}
		if(time > 0) {
			str.append(NUMBER_FORMAT.format(time)).append(":");
		}
		if(minute > 0) {
			str.append(NUMBER_FORMAT.format(minute)).append(":");
		}
		if (miliSec) {
			str.append(NUMBER_FORMAT_MSEC.format(second));
		} else {
			// Casting to int truncates rather than rounds, so 3.9 s prints as "03".
			str.append(NUMBER_FORMAT_SEC.format((int)second));
		}
		
		return str.toString();
	}
	
	//parse Hexa -> binary
	public static byte[] parseHexaDump(String dump) {
		// Reads back the row layout written by hexaDump. Lines without ':' (such as the title and
		// footer rules) are skipped. After the first ':' the last character, the closing '|' of
		// the text column, is dropped. With three or more '|' fields the first two are the two hex
		// halves; otherwise a short row has only the first field. Each hex token is written as one
		// byte.
		if (dump == null) {
			return null;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			BufferedReader br = new BufferedReader(new StringReader(dump));
			String line = null;
			int idx = -1;
			while ((line = br.readLine()) != null) {
				idx = line.indexOf(':');
				if (idx == -1) {
					continue;
				}
				line = line.substring(idx + 1, line.length() - 1).trim();
				String[] fields = EnUtility.splitString(line, '|');
				String data = null;
				if (fields.length >= 3) {
					data = fields[0].trim() + " " + fields[1].trim();
				} else if (fields.length >= 1) {
					data = fields[0].trim();
				}
				String[] bytes = EnUtility.splitString(data, ' ');
				for (int j = 0; j < bytes.length; ++j) {
					baos.write(Integer.parseInt(bytes[j], 16));
				}
			}
		} catch (IOException ex) {
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Parallel tables: a digit's index in HEXA_CHAR is its value in HEXA_NUMBER.
	 */
	private static final char [] HEXA_CHAR = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	private static final byte [] HEXA_NUMBER = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
	
	/**
	 * Case-insensitive. Each pair of digits becomes one byte, high nibble first. With odd length
	 * the last digit becomes a high nibble over a zero low nibble, so "ABC" gives {0xAB, 0xC0}. An
	 * invalid digit throws IllegalArgumentException with a localized message.
	 */
	public static byte[] toBinary(String hexa) throws IllegalArgumentException {
		if (hexa == null) return null;
		
		char[] cs = hexa.toUpperCase().toCharArray();
		int hexaLength = cs.length;
		int length = hexaLength / 2;
		if (hexaLength % 2 == 1) {
			++length;
		}
		byte[] binary = new byte[length];
		
		for (int i = 0; i < cs.length; ++i, ++i) {
			char c1 = cs[i];
			int index = -1;
			for (int j = 0; j < HEXA_CHAR.length; ++j) {
				if (HEXA_CHAR[j] == c1) {
					index = j;
					break;
				}
			}
			if (index == -1) {
				throw new IllegalArgumentException(Messages.getString("EnUtility.invalidHextChar", c1));
			}
			byte num = HEXA_NUMBER[index];
			// The first digit of the pair moves into the high nibble before the second digit is
			// ORed in.
			num = (byte)(num<<4);
			
			if (i < cs.length - 1) {
				c1 = cs[i+1];
				index = -1;
				for (int j = 0; j < HEXA_CHAR.length; ++j) {
					if (HEXA_CHAR[j] == c1) {
						index = j;
						break;
					}
				}
				if (index == -1) {
					throw new IllegalArgumentException(Messages.getString("EnUtility.invalidHextChar", c1));
				}
				num |= HEXA_NUMBER[index];
			}
			// i advances by two, so i / 2 is the output byte index.
			binary[i / 2] = num;
		}
		
		return binary;
	}
	
	/**
	 * Uppercase with two digits per byte and no separators, e.g. {0x0A, (byte)0xFF} gives "0AFF".
	 */
	public static String toHexString(byte [] data) {
		return toHexString(data, 0, data.length);
	}
	
	public static String toHexString(byte [] data, int offset, int length) {
		if (data == null) {
			return null;
		}
		
		StringBuffer buffer = new StringBuffer();
		String hex = null;
		for (int i = offset; i < offset + length; ++i) {
			// Masking with 0xFF turns a signed byte into 0..255, so negative bytes do not come out
			// as "FFFFFFxx"; single digits get a leading '0'.
			hex = Integer.toHexString(0xFF & data[i]);
			hex = hex.toUpperCase();
			if(hex.length() == 1) {
				buffer.append('0' + hex);
			}else {
				buffer.append(hex);
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * Climbs from the current thread's group to the root group, then collects threads from the
	 * whole tree recursively. This is a snapshot: activeCount is an estimate, so threads that
	 * start or stop during the walk may be missed.
	 */
	public static Thread[] findAllThread() {
		List<Thread> temp = new LinkedList<Thread>();
		ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();	
		ThreadGroup rootThreadGroup = threadGroup;
		
		while(threadGroup != null) {
			rootThreadGroup = threadGroup;
			threadGroup = threadGroup.getParent();
		}
		findAllThread(rootThreadGroup, temp);
		return temp.toArray(new Thread[0]);
	}

	/**
	 * The list is shared across the recursion; the contains check stops a thread from being added
	 * twice.
	 */
	private static void findAllThread(ThreadGroup threadGroup, List<Thread> list) {
	    //now, recursively enumerate the tree
	    int tCount = threadGroup.activeCount();
	    Thread[] threads = new Thread[tCount];
	    threadGroup.enumerate(threads);     //get the threads
	    for (int i = 0; i < threads.length; i++) {
	    	if (!list.contains(threads[i])) {
	    		list.add(threads[i]);
	    	}
	    }

	    //get the thread subgroups of this thread
	    int gCount = threadGroup.activeGroupCount();
	    ThreadGroup[] threadGroups = new ThreadGroup[gCount];
	    threadGroup.enumerate(threadGroups);    //now get the ThreadGroups	
	    for (int i = 0; i < threadGroups.length; i++) {
	    	findAllThread(threadGroups[i], list);
	    }
	}	
	
	/**
	 * Text before the last dot; no dot, or a dot only at index 0, gives "". "a.b.C" gives "a.b".
	 */
	public static String getPackageName(String sClassName) {
		int idx = sClassName.lastIndexOf(".");
		if(idx>0) {
			return sClassName.substring(0, idx);
		} else {
			return "";
		}
	}
	
	/**
	 * Text after the last dot, e.g. "a.b.C" gives "C"; without a dot past index 0 the input is
	 * returned.
	 */
	public static String getOnlyClassName(String sClassName) {
		int idx = sClassName.lastIndexOf(".");
		if(idx>0) {
			return sClassName.substring(idx+1);
		} else {
			return sClassName;
		}
	}

	/**
	 * Sets the position to 0 and reads up to the limit, so the buffer's earlier position is lost
	 * and it ends at the limit.
	 */
	public static String hexaDump(ByteBuffer buffer) {
		buffer.position(0);
		byte[] data = new byte[buffer.limit()];
		buffer.get(data);
		return hexaDump(data);
	}
	
	public static String hexaDump(byte [] bytes) {
		return hexaDump(16, bytes, 0, bytes.length, "", '='); 
	}
	
	public static String hexaDump(byte [] bytes, String title) {
		return hexaDump(16, bytes, 0, bytes.length, title, '='); 
	}

	public static String hexaDump(int width, byte [] bytes, String title) {
		return hexaDump(width, bytes, 0, bytes.length, title, '='); 
	}
	
	public static String hexaDump(byte [] bytes , int off, int length, String title) {
		return hexaDump(16, bytes, off, length, title, '=');
	}
	
	public static String hexaDump(byte [] bytes , int off, int length) {
		return hexaDump(16, bytes, off, length, "", '=');
	}
	
	/**
	 * Each row holds an 8-digit zero-padded decimal offset (relative to off), ": ", the hex bytes
	 * with " | " after the middle byte, padding for short rows, then the printable text between
	 * '|' marks. A rule line of the delimiter char, showing [title] when given, comes before and
	 * after the rows; delimiter 0 leaves out both. For width 16 a rule is 48+16+2+8+4 = 78 chars.
	 */
	public static String hexaDump(int width, byte [] bytes , int off, int length, String title, char delimiter) {
		int offsetLength = 8;
		// Index of the last byte in the left half: 7 for width 16.
		int halfWidth = (width / 2) - 1;
		StringBuffer buffer = new StringBuffer();
		int delimiterLength = (width * 3) + width + 2 + offsetLength + 4;
		if (delimiter != 0) {
			buffer.append(EnUtility.fixLength(EnUtility.isBlank(title) ? "" : "[" + title + "]", delimiterLength, delimiter, true)).append("\n");
		}
		
		if (bytes == null) {
			return buffer.toString();
		}
		
		// Clamps a negative off to 0 and shortens length so the dump never reads past the array
		// end.
		off = off < 0 ? 0 : off;
		length = (off + length) > bytes.length ?  bytes.length - off :length;
		
		// Row count is the ceiling of length / width: 20 bytes at width 16 gives 2 rows, the
		// second holding 4 bytes.
		int count = length / width;
		count += length % width > 0 ? 1 : 0;
		int offset = 0;
		int subLength = 0;
		for (int i = 0; i < count; ++i) {
			offset = (i * width);
			// Full rows hold width bytes and the last row holds what remains, which is a full
			// width when length is a multiple of width.
			subLength = (length - (offset + width)) > 0 ? width : length - offset;
			buffer.append(EnUtility.fixLength(""+offset, offsetLength, '0', false)).append(": ");
			for (int j = 0; j < subLength; ++j) {
				byte b = bytes[off + offset + j];
				String hexStr = Integer.toHexString(0x000000FF & b).toUpperCase();
				if (hexStr.length() == 1) {
					buffer.append("0");
				}
				buffer.append(hexStr);
				if (j != halfWidth) {
					buffer.append(' ');
				} else {
					buffer.append(" | ");
				}
			}
			
			// Three spaces for each missing byte keep the text column aligned on a short last row.
			if (subLength < width) {
				for (int j = 0; j < width-subLength; ++j) {
					buffer.append("   ");
				}
			}
			
			// A row that ended before the middle never got the " | " separator, which is two chars
			// wider than a plain space, so two spaces make up the difference.
			if (subLength <= halfWidth) {
				buffer.append("  ");
			}
			
			buffer.append('|');
			for (int j = 0; j < subLength; ++j) {
				// A negative byte becomes a char above U+FF00 and prints as '.'; whitespace of any
				// kind prints as a space.
				char c = (char)bytes[off + offset + j];
				if (Character.isWhitespace(c)) {
					buffer.append(" ");
				} else if (c >= 32 && c <= 128) {
					buffer.append(c);
				} else {
					buffer.append(".");
				}
			}
			

			if (subLength < width) {
				for (int j = 0; j < width-subLength; ++j) {
					buffer.append(" ");
				}
			}
			
			buffer.append("|\n");
		}
		
		if (delimiter != 0) {
			buffer.append(EnUtility.fixLength(delimiter+"", delimiterLength, delimiter, true));
		}
		return buffer.toString();
	}
	
	/**
	 * Deletes depth-first and returns false at the first child that cannot be removed, leaving
	 * later siblings in place. Each failed delete is also registered with deleteOnExit. The result
	 * is whether the top entry itself was deleted.
	 */
	public static boolean removeDir(File dir) {
		if (dir.isDirectory()) {
			String[] list = dir.list();

			for (int i = 0; i < list.length; ++i) {
				File f = new File(dir, list[i]);
				if (!removeDir(f)) {
					return false;
				}
			}
			boolean re = dir.delete();
			if (!re) {
				dir.deleteOnExit();
			}
			return re;
		} else {
			boolean re = dir.delete();
			if (!re) {
				dir.deleteOnExit();
			}
			return re;
		}
	}
	
	/**
	 * Empties a directory but keeps it; failures are ignored, and a non-directory is left alone.
	 */
	public static void removeSubDirs(File dir) {
		if (dir.isDirectory()) {
			String[] list = dir.list();

			for (int i = 0; i < list.length; ++i) {
				File f = new File(dir, list[i]);
				removeDir(f);
			}
		} else {
			return;
		}		
	}
	
	/**
	 * Like removeDir, but it goes on past failures and reports nothing.
	 */
	public static void removeDir2(File dir) {
		if (dir.isDirectory()) {
			String[] list = dir.list();

			for (int i = 0; i < list.length; ++i) {
				File f = new File(dir, list[i]);
				removeDir2(f);
			}
			boolean re = dir.delete();
			if (!re) {
				dir.deleteOnExit();
			}
		} else {
			boolean re = dir.delete();
			if (!re) {
				dir.deleteOnExit();
			}
		}
	}
	
	/**
	 * Uppercases only the first character: "abc" gives "Abc"; null and "" pass through.
	 */
	public static String toCapitalCase(String str) {
		if (str == null || str.length() == 0) return str;
		String temp = str.substring(0, 1);
		temp = temp.toUpperCase();
		return temp + str.substring(1);
	}
	
	public static String toUnCapitalCase(String str) {
		if (str == null || str.length() == 0) return str;
		String temp = str.substring(0, 1);
		temp = temp.toLowerCase();
		return temp + str.substring(1);
	}
	
	/**
	 * Same test strlength and cutString use: any char above U+00FF counts as two columns.
	 */
	public static boolean isMultiByteChar(char c) {
		if ((c & 0xFF00) > 0) return true;
		return false; 
	}
	
	public static void moveStreamData(InputStream is, OutputStream os)throws IOException {
		moveStreamData(is, os, 0, 0);
	}
	
	public static void moveStreamData(InputStream is, OutputStream os, int bufferSize)throws IOException {
		moveStreamData(is, os, bufferSize, 0);
	}

	/**
	 * Copies to end of stream or, when length > 0, exactly length bytes; length <= 0 means until
	 * EOF. bufferSize <= 0 becomes 4080. Example length 10000 with a 4080 buffer reads 4080, 4080
	 * and then 1840. os is flushed, and neither stream is closed.
	 */
	public static void moveStreamData(InputStream is, OutputStream os, int bufferSize, long length) throws IOException {
		bufferSize = bufferSize <= 0 ? 4080 : bufferSize;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		long remaind = length;
		while (true) {
			if(length > 0 && remaind == 0){
				break;
			}
			
			// Caps each read at the bytes still wanted, so no more than length bytes are taken
			// from is.
			int rLen = length > 0 ? Math.min((int)remaind, bufferSize) : bufferSize;
			
			len = is.read(buffer, 0, rLen);
			if (len <0) {
				break;
			} else if (len == 0) {
				continue;
			}
			
			if(length > 0){
				remaind -= len;
			}
			
			os.write(buffer, 0, len);
		}
		
		os.flush();
	}
	
	public static void moveChar(Reader r, Writer w) throws IOException {
		moveChar(r, w, 0, 5120);
	}
	
	public static void moveChar(Reader r, Writer w, int length) throws IOException {
		moveChar(r, w, length, 5120);
	}
	
	/**
	 * Character version of moveStreamData: length 0 means until EOF, and the buffer shrinks when
	 * length is smaller. Here a read returning 0 ends the copy. The writer is flushed but not
	 * closed.
	 */
	public static void moveChar(Reader r, Writer w, int length, int bufferSize) throws IOException {
		if(length > 0 && length < bufferSize) bufferSize = length;
		char[] buffer = new char[bufferSize];
		int totalRead = 0;
		while(true) {
			if(length > 0 && totalRead == length) {
				break;
			}
			
			int readSize = bufferSize;
			if(length > 0 && length - totalRead < bufferSize) {
				readSize = length - totalRead; 
			}
			
			int len = r.read(buffer, 0, readSize);
			if (len <= 0) {
				break;
			}
			
			totalRead += len;
			w.write(buffer, 0, len);
		}
		w.flush();
	}
	
	/**
	 * The caller lookups return the literal "Unkown" (or -1 for the line number) when getCaller
	 * finds no frame after the frames of c.
	 */
	public static String getCallerClassName(Class<?> c) {
		StackTraceElement ste = getCaller(c);
		if(ste == null) return "Unkown";
		return ste.getClassName();
	}
	
	public static String getCallerMethodName(Class<?> c) {
		StackTraceElement ste = getCaller(c);
		if(ste == null) return "Unkown";
		return ste.getMethodName();
	}
	
	public static String getCallerFileName(Class<?> c) {
		StackTraceElement ste = getCaller(c);
		if(ste == null) return "Unkown";
		return ste.getFileName();
	}

	public static int getCallerLineNo(Class<?> c) {
		StackTraceElement ste = getCaller(c);
		if(ste == null) return -1;
		return ste.getLineNumber();
	}
	
	// first stack frame that follows the frames of class c
	public static StackTraceElement getCaller(Class<?> c) {
		// Frames of EnUtility are skipped wherever they appear. Once a frame of c is seen, the
		// next frame of any other class is returned. Example: A.m calls B.n, which calls
		// getCallerClassName(B.class); the trace holds EnUtility frames, B.n, then A.m, so A.m is
		// returned. It is null when c is not on the stack or has no caller.
		Exception ex = new Exception();
		StackTraceElement [] ele = ex.getStackTrace();
		
		String utilCName = EnUtility.class.getName();
		String cName = c.getName();
		boolean found = false;
		
	    for (int i = 0; i < ele.length; i++) {
	    	if (!ele[i].getClassName().equals(utilCName) ) {
				if (ele[i].getClassName().equals(cName)) {
					found = true;
				} else if (found) {
					return ele[i];
				}
	    	}
	    }	
	    return null;
	}	
	
	/**
	 * Pads to length bytes with ch, with the text at the start when right is false and at the end
	 * when true. Null gives a string of only ch. Input already longer than length is returned
	 * unchanged, not cut (deTrimAndCut cuts). Any exception, such as a negative length, returns
	 * str.
	 */
	public static String deTrim(String str, int length, char ch, boolean right) {
		try{
			byte [] data = new byte[length];
			for (int i = 0; i < length; ++i) {
				data[i] = (byte)ch;
			}
			if (str == null) {
				return new String(data);  
			}
			byte[] strData = str.getBytes();
			if (strData.length > length) {
				return str;
			}
			
			int startIdx = !right ? 0 : data.length-strData.length;
			System.arraycopy(strData, 0, data, startIdx, strData.length);
			
			return new String(data);
			
		}catch (Exception e) {
		}
		
		return str;
	}

	/**
	 * Closes a chunk as soon as its byte length reaches length, so a chunk can exceed length when
	 * its last character is multibyte. "abcde" with 2 gives ["ab", "cd", "e"]; "" gives [""] and
	 * null gives an empty array.
	 */
	public static String[] cutString2(String str, int length) {
		if (str == null) return new String[0];
		LinkedList<String> tempList = new LinkedList<String>();
		
		char[] charts = str.toCharArray();
		if(charts.length==0) return new String[] {str};
		
		StringBuffer buffer = new StringBuffer(length);
		
		for (int i = 0; i < charts.length; i ++) {
			buffer.append(charts[i]);
			String tempStr = buffer.toString();
			if (tempStr.getBytes().length>=length) {
				tempList.add(tempStr);
				buffer.delete(0, buffer.length());
			}
		}
		
		if(buffer.length()>0) {
			tempList.add(buffer.toString());
		}
		
		return tempList.toArray(new String[0]);
	}
	
	public static boolean isMultiLine(String str) {
		if (str == null) return false;
		if (str.indexOf('\n') !=-1) return true;
		return false;
	}
	
	/**
	 * Blank text becomes 0 (false, or char 0) for primitive targets and null for wrapper targets;
	 * BigInteger, BigDecimal and Number get zero instead. Boolean.valueOf is true only for "true"
	 * in any case. Every failure is rethrown as an Exception whose message names the value and the
	 * type, with the cause attached.
	 */
	public static Object string2Object(String value, Class<?> type) throws Exception{
		if(type==null) return null;
		try{
			if (type.equals(Byte.class) || type.equals(Byte.TYPE)) {
				if (!isBlank(value)) {
					return Byte.valueOf(value);
				} else {
					return type.isPrimitive() ? Byte.valueOf((byte)0) : null;
				}
			} else if (type.equals(Integer.class) || type.equals(Integer.TYPE)) {
				if (!isBlank(value)) {
					return Integer.valueOf(value);
				} else {
					return type.isPrimitive() ? Integer.valueOf(0) : null;
				}
			} else if (type.equals(Double.class) || type.equals(Double.TYPE)) {
				if (!isBlank(value)) {
					return Double.valueOf(value);
				} else {
					return type.isPrimitive() ? Double.valueOf(0) : null;
				}
			} else if (type.equals(Float.class) || type.equals(Float.TYPE)) {
				if (!isBlank(value)) {
					return Float.valueOf(value);
				} else {
					return type.isPrimitive() ? Float.valueOf(0) : null;
				}
			} else if (type.equals(Long.class) || type.equals(Long.TYPE)) {
				if (!isBlank(value)) {
					return Long.valueOf(value);
				} else {
					return type.isPrimitive() ? Long.valueOf(0) : null;
				}
			} else if (type.equals(Short.class) || type.equals(Short.TYPE)) {
				if (!isBlank(value)) {
					return Short.valueOf(value);
				} else {
					return type.isPrimitive() ? Short.valueOf((short)0) : null;
				}
			} else if (type.equals(BigInteger.class)) {
				if (!isBlank(value)) {
					return new BigInteger(value);
				} else {
					return new BigInteger("0");
				}
			} else if (type.equals(BigDecimal.class) || type.equals(Number.class)) {
				if (!isBlank(value)) {
					return new BigDecimal(value);
				} else {
					return new BigDecimal("0");
				}
			} else if (type.equals(Boolean.class) || type.equals(Boolean.TYPE)) {
				if (value != null) {
					return Boolean.valueOf(value);
				} else {
					return type.isPrimitive() ? Boolean.FALSE : null;
				}				
			} else if (type.equals(Character.class) || type.equals(Character.TYPE)) {
				if (value != null) {
					return Character.valueOf(value.charAt(0));
				} else {
					return type.isPrimitive() ? Character.valueOf((char)0) : null;
				}				
			} else if (type.equals(String.class)) {
				return value;
			} else if (type.equals(StringBuffer.class)) {
				return new StringBuffer(value);
			} else if (type.equals(URL.class)) {
				return new URL(value);				
			} else if(Date.class.isAssignableFrom(type)) {
				if(value==null) return null;
				if(isNumber(value)) {
					Constructor<?> cons = type.getConstructor(Long.TYPE);
					return cons.newInstance(Long.valueOf(value));
				} else {
					DateFormat[] formats = new DateFormat[] {
							new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH),			
							new SimpleDateFormat("yyyy-MM-dd"),
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"),			
							DateFormat.getDateInstance(DateFormat.FULL),
							DateFormat.getDateInstance(DateFormat.LONG),
							DateFormat.getDateInstance(DateFormat.MEDIUM),
							DateFormat.getDateInstance(DateFormat.SHORT),
							DateFormat.getDateInstance(DateFormat.FULL, Locale.ENGLISH),
							DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH),
							DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH),
							DateFormat.getDateInstance(DateFormat.SHORT, Locale.ENGLISH),
					};

					for(int i=0;i<formats.length;i++) {
						try{
							return formats[i].parse(value);						
						}catch (Exception e) {
						}
					}
				}
			} else if(Collection.class.isAssignableFrom(type)) {
				if(value==null) return null;
				Collection<String> coll = (Collection<String>)type.newInstance();
				if(value.startsWith("[")&&value.endsWith("]")) {
					value = value.substring(1, value.length()-1);
				}
				String [] values = splitString(value, ',');
				for (int i = 0; i < values.length; ++i) {
					coll.add(removeQuartMark(values[i].trim()));
				}
				return coll;
			} else if (Map.class.isAssignableFrom(type)) {
				if(value==null) return null;
				Map<String,String> map = (Map<String,String> )type.newInstance();
				if(value.startsWith("{")&&value.endsWith("}")) {
					value = value.substring(1, value.length()-1);
				}
				String [] values = splitString(value, ',');
				for (int i = 0; i < values.length; ++i) {
					values[i] = removeQuartMark(values[i].trim());
					String [] nameValue = getNameValue(values[i], '=');
					map.put(nameValue[0], nameValue[1]);
				}
				return map;
			}
			
			// Arrays are rejected; every other type is passed to EnBeanUtility.newInstance.
			if(type.isArray()) {
				throw new Exception(Messages.getString("EnUtility.notSupportedTypeArray", type.getName()));
			}
			return EnBeanUtility.newInstance(type, value);
		}catch (Exception e) {
			throw new Exception(Messages.getString("EnUtility.cannotConvertData", value, type.getName()), e);
		}
	}
	
	/**
	 * Returns value itself when it already fits the type. A Map or Collection is copied into a new
	 * instance of the target type. Everything else goes through toString and string2Object. A null
	 * value or null type returns value unchanged.
	 */
	public static Object object2Object(Object value, Class<?> type) throws Exception {
		if(value==null || type==null) return value;
		Class<?> valueType = value.getClass();
		if(valueType.equals(type)) {
			return value;
		}	
		if(type.isAssignableFrom(valueType)) {
			return value;
		}
		
		if(Map.class.isAssignableFrom(type) && value instanceof Map) {
			Map map = (Map)type.newInstance();
			map.putAll((Map)value);
			return map;
		} 
		
		if(Collection.class.isAssignableFrom(type) && value instanceof Collection) {
			Collection map = (Collection)type.newInstance();
			map.addAll((Collection)value);
			return map;
		}

		return string2Object(value.toString(),type);
	}
	
	/**
	 * Components are unpadded and shown only when nonzero, each followed by its title; zero gives
	 * "0" plus sTitle. Seconds get two decimals only when miliSec is set and milliseconds are left
	 * over. Example 90,500 ms with titles "d ", "h ", "m ", "s " gives "1m 30.50s". The final trim
	 * removes a title's trailing space.
	 */
	public static String time2String(long t, String dTitle, String hTitle, String mTitle, String sTitle, boolean miliSec) {
		if(t==0) {
			return "0" + sTitle;
		}
		long temp = 0;
		
		long date = t / (24*60*60*1000);
		temp = t %  (24*60*60*1000);
		long time = temp / (60*60*1000);
		temp %= (60*60*1000);
		long minute = temp / (60*1000);
		temp %= (60*1000);
	
		float second = temp / 1000F;
		int mSecond  = (int) (temp % 1000L);

		StringBuffer str = new StringBuffer();
		if(date > 0) {
			str.append(date).append(dTitle);
		}
		if(time > 0) {
			str.append(time).append(hTitle);
		}
		if(minute > 0) {
			str.append(minute).append(mTitle);
		}
		if(second > 0) {
			if (miliSec && mSecond > 0) {
				str.append(NUMBER_FORMAT_MSEC.format(second)).append(sTitle);
			} else {
				// Under one second with no leftover milliseconds this branch is skipped; with
				// leftovers and miliSec off, 500 ms prints as "00" plus sTitle.
				str.append(NUMBER_FORMAT_SEC.format((int)second)).append(sTitle);
			}
		}
		
		return str.toString().trim();
	}
	
	public static String time2String(long t) {
		// Labels come from the message bundle, each with a trailing space; time2StringShort
		// differs only by turning the millisecond part off.
		return time2String(t, Messages.getString("EnUtility.day")+" ", Messages.getString("EnUtility.time")+" ", Messages.getString("EnUtility.min")+" ", Messages.getString("EnUtility.sec")+" ", true);
	}
	
	public static String time2StringShort(long t) {
		return time2String(t, Messages.getString("EnUtility.day")+" ", Messages.getString("EnUtility.time")+" ", Messages.getString("EnUtility.min")+" ", Messages.getString("EnUtility.sec")+" ", false);
	}

	/**
	 * Fills result with {column, line} counters for the character at offset. A newline resets the
	 * column, and the newline itself then counts one. Traces for "ab\ncd": offset 0 gives {0, 1},
	 * offset 1 gives {1, 1}, offset 3 gives {1, 2}. An offset past the end counts the whole
	 * string. Arrays shorter than two are left untouched.
	 */
	public static void getOffsetCoordinate(String str, int offset, int[] result) {
		if (str == null || result == null || result.length < 2) {
			return;
		}
		
		result[0] = 0;
		result[1] = 0;
		
		char[] chs = str.toCharArray();
		for (int i = 0; i < chs.length; ++i) {
			if (chs[i] == '\n') {
				++result[1];
				result[0] = 0;
			}
			++result[0];
			if (i == offset) {
				break;
			}
		}
		++result[1];
		--result[0];
	}
	
	/**
	 * Whitespace tokenization through getStringList(str), which returns an empty list for null.
	 */
	public static Iterator<String> getStringTokens(String str) {
		ArrayList<String> empty = new ArrayList<String>(0);
		ArrayList<String> list = getStringList(str);
		if (list == null) return empty.iterator();
		
		return list.iterator();
	}
	
	/**
	 * Delimiter tokenization; null input gives an empty iterator because getStringList returns
	 * null for it.
	 */
	public static Iterator<?> getStringTokens(String str, char delimiter) {
		ArrayList<?> empty = new ArrayList<Object>(0);
		List<?> list = getStringList(str, delimiter);
		if (list == null) return empty.iterator();
		
		return list.iterator();
	}
	
	/**
	 * Splits on whitespace outside quotes. Only the quote char that opened a span closes it, and
	 * the quotes are kept. Runs of whitespace produce no empty tokens. Example: a "b c" 'd' gives
	 * [a, "b c", 'd'].
	 */
	public static ArrayList<String> getStringList(String str) {
		ArrayList<String> data = new ArrayList<String>();
		if(str==null) return data;
		
		char [] chars = str.toCharArray();
		StringBuffer buffer = new StringBuffer(500);
		
		int quot = -1;
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if(c=='"'||c=='\'') {
				if(quot==c) {
					quot = -1;
				} else if(quot==-1) {
					quot = c;
				}
			}
			
			if (Character.isWhitespace(c) && quot==-1) {
				if(buffer.length() > 0) {
					data.add(buffer.toString());
					buffer.delete(0, buffer.length());
				}
			} else {
				buffer.append(c);
			}
		}
		
		if(buffer.length() > 0) {
			data.add(buffer.toString());
			buffer.delete(0, buffer.length());
		}
		
		return data;
	}
	
	/**
	 * Keeps the first line lines, each shortened by cutString when length > 0, joined with "\n".
	 * Dropped lines add no marker. line <= 0 treats the whole string as one piece for cutString.
	 */
	public static String cutLine(String str, int line, int length) {
		if(str == null) {
			return str;
		}
		if(line <= 0) {
			return cutString(str, length);
		}
		
		BufferedReader br = new BufferedReader(new StringReader(str));
		StringBuffer buffer = new StringBuffer();
		String s = null;
		try{
			for(int count = 0; (s = br.readLine()) != null;){
				if(count < line){
					if(count > 0){
						buffer.append("\n");
					}
					buffer.append((length > 0 ? cutString(s, length) : s));
				}else{
					break;
				}
				count++;
			}
		}catch (Exception e) {
			return str;
		}
		
		return buffer.toString();
	}
	
	/**
	 * Widths follow isMultiByteChar (2 or 1). The loop stops when the next char would pass length.
	 * A result that ended one column short gets a space, and "..." is added when anything was
	 * dropped. Trace "abcdef" with 4: after 'd' the width is 4 and the next char would make 5, so
	 * the result is "abcd...". "abcd" with 4 is returned whole.
	 */
	public static String cutString(String str, int length) {
		if(str == null) {
			return str;
		}
		
		if(length <= 0) {
			return str;
		}
		
		int len = 0;
		char[] chs = str.toCharArray();
		int i=0;
		for (i = 0; i < chs.length; i++) {
			len += EnUtility.isMultiByteChar(chs[i]) ? 2 : 1;
			int nextLen = 0;
			if (i<chs.length-1) {
				nextLen = EnUtility.isMultiByteChar(chs[i+1]) ? 2 : 1;
			}
			if (len + nextLen > length) {
				break;
			}
		}
		String reStr = null;
		if (i==chs.length) {
			reStr = str;
		} else {
			reStr = new String(chs, 0, i+1) + (len < length ? " " : "");
		}
		if (str.length() > reStr.length()) {
			reStr += "...";
		}
		return reStr;
	}
	
	/**
	 * With no locator, a relative path and an absolute dir, dir is taken as a file path and its
	 * parent directory becomes the File locator.
	 */
	private static Object convertLocator(Object locator, String dir, String path) {
		if(locator==null && !isAbsolutePath(path) && isAbsolutePath(dir)) {
			locator = new File(dir).getParentFile();
		}
		return locator;
	}
	
	/**
	 * For a Class locator and a bare file name (no '/'), the path is prefixed with dir up to and
	 * including its last '/': dir "conf/app.xml" with path "db.xml" gives "conf/db.xml".
	 */
	private static String convertPath(Object locator, String dir, String path) {
		if (locator!=null && locator instanceof Class && !isAbsolutePath(path) && path.indexOf('/')==-1 && dir!=null) {
			int idx = dir.lastIndexOf('/');
			if(idx!=-1) {
				path = dir.substring(0,idx+1)+path;
			}
		}
		return path;
	}
	
	public static boolean existResource(Object locator, String dir, String path) {
		return existResource(convertLocator(locator, dir, path), convertPath(locator, dir, path));
	}
	
	/**
	 * Tries the file system first (under a File locator, else the path as given), then the
	 * classpath through the locator's class, the locator object's class, or EnUtility.
	 * Class.getResource resolves names without a leading '/' against that class's package.
	 */
	public static boolean existResource(Object locator, String path) {
		if (isBlank(path)) return false;
		File file = locator!=null && locator instanceof File ? new File((File)locator, path) : new File(path);
		if(file.exists()) return true;
		
		Class<?> clazz = null;
		if(locator!=null && locator instanceof Class) {
			clazz = (Class<?>)locator;
		} else if(locator!=null) {
			clazz = locator.getClass();
		} else {
			clazz = EnUtility.class;
		}
		
		if(clazz.getResource(path)!=null) return true;
		return false;
	}
	
	public static InputStream findResource(Object locator, String dir, String path) {
		if (isBlank(path)) return null;
		return findResource(convertLocator(locator, dir, path), convertPath(locator, dir, path));
	}
	
	/**
	 * With a File locator it tries the path under the locator, then the path itself if absolute,
	 * and returns null if neither exists, without a classpath lookup. Otherwise it tries the plain
	 * file, then the classpath. The caller owns and must close the returned stream.
	 */
	public static InputStream findResource(Object locator, String path) {
		if (isBlank(path)) return null;
		if(locator!=null && locator instanceof File) {
			File file = new File((File)locator, path);
			if(!file.exists() && isAbsolutePath(path)) {
				file = new File(path);
			}
			if(file.exists()) {
				try{
					return new FileInputStream(file);
				}catch (FileNotFoundException e) {
					return null;
				}
			} else {
				return null;
			}
		} else {
			File file;
			file = new File(path);
			if(file.exists()) {
				try{
					return new FileInputStream(file);
				}catch (FileNotFoundException e) {
				}
			}
		}
	
		Class<?> clazz = null;
		if(locator!=null && locator instanceof Class) {
			clazz = (Class<?>)locator;
		} else if(locator!=null) {
			clazz = locator.getClass();
		} else {
			clazz = EnUtility.class;
		}
		
		return clazz.getResourceAsStream(path);
	}
	
	public static String getIPAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
		}
		
		return "127.0.0.1";
	}

	/**
	 * Runs the hostname command first, returning all of its output lines; if running it throws, it
	 * falls back to the InetAddress lookup and then to "localhost".
	 */
	public static String getHostName() {
		try {
			return exec("hostname");
		} catch (Exception e) {
		}

		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
		}
		return "localhost";
	}
	
	public static String toStringObject(Object object) throws Exception  {
		return toStringObject(object, false);
	}

	/**
	 * Java-serializes the object (it must be Serializable) and Base64-encodes the bytes with
	 * Base64Coder. The same multiLine flag must be passed to fromStringObject, since it chooses
	 * the matching decoder.
	 */
	public static String toStringObject(Object object, boolean multiLine) throws Exception  {
		if(object==null) return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(object);
		oos.flush();
		byte[] data = baos.toByteArray();
		return multiLine ? Base64Coder.encodeLines(data) : Base64Coder.encodeString(data);
	}
	
	public static Object fromStringObject(String text, final ClassLoader loader) throws Exception {
		return fromStringObject(text, loader, false);
	}
	
	/**
	 * Class resolution tries the stream's default lookup first and falls back to the given loader
	 * only on ClassNotFoundException; a null loader rethrows the error.
	 */
	public static Object fromStringObject(String text, final ClassLoader loader, boolean multiLine) throws Exception {
		if(text==null) return null;
		byte[] data = multiLine ? Base64Coder.decodeLines(text) : Base64Coder.decode(text);
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		ObjectInputStream ois = new ObjectInputStream(bais){
			@Override
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				try {
					return super.resolveClass(desc);
				} catch (ClassNotFoundException e) {
					if(loader != null){
						return loader.loadClass(desc.getName());
					} else {
						throw e; 
					}
				}
			};
		};
		return ois.readObject();
	}

	public static Object fromStringObject(String text) throws Exception {
		return fromStringObject(text, null);
	}
	
	/**
	 * Prefixes names while walking up from file until it equals dir. File.equals compares paths,
	 * so both must be given in the same form. Example /a/b/c.txt under /a gives "b/c.txt" with the
	 * platform separator. If dir is never reached, the walk goes to the root.
	 */
	public static final String getSubPath(File file, File dir) {
		StringBuffer buffer = new StringBuffer();
		while(file != null && !dir.equals(file)) {
			if(buffer.length() > 0) {
				buffer.insert(0, File.separator);
			}
			buffer.insert(0, file.getName());
			file = file.getParentFile();
		}
		
		return buffer.toString();
	}
	
	public static String getFixedString(String str) {
		return getFixedString(str, System.getProperties());
	}
	
	/**
	 * Replaces each ${code} with EnBeanUtility.getFieldValueDrillDown(props, code); null becomes
	 * "". A lookup that throws puts the placeholder back unchanged.
	 */
	public static String getFixedString(String str, Object props) {
		if (str == null) return str;
		
		String prefix = "${";
		String suffix = "}";
		
		int sIdx = 0;
		while ((sIdx = str.indexOf(prefix, sIdx)) != -1) {
			int eIdx = str.indexOf(suffix, sIdx); 
			if (eIdx == -1) {
				break;
			}

			String code = str.substring(sIdx + 2, eIdx);
			Object value = null;
			try {
				value = EnBeanUtility.getFieldValueDrillDown(props, code);
			} catch (Exception e) {
				value = prefix + code + suffix;
			}
			value = value == null ? "" : value;
			
			str = str.substring(0, sIdx) + value + str.substring(eIdx + 1);
			// The next search starts one char after the replaced spot, so a ${...} inside the
			// substituted text is expanded too, while a restored placeholder is passed over.
			sIdx++;
		}
		
		return str;
	}
	
	/**
	 * Collects distinct codes into a HashSet, so order is not kept: "${x}-${y}-${x}" gives x and y
	 * once each.
	 */
	public static String [] getPropertyCodes(String str) {
		HashSet<String> set = new HashSet<String>();
		if (str == null) return set.toArray(new String[set.size()]);
		
		String prefix = "${";
		String suffix = "}";
		
		int sIdx = 0;
		while ((sIdx = str.indexOf(prefix, sIdx)) != -1) {
			int eIdx = str.indexOf(suffix, sIdx); 
			if (eIdx == -1) {
				break;
			}

			String code = str.substring(sIdx + 2, eIdx);
			set.add(code);
			sIdx++;
		}
		return set.toArray(new String[set.size()]);
	}
	
	/**
	 * A drive-letter prefix such as "C:" means backslash; any other non-blank path means '/';
	 * blank means the platform separator.
	 */
	public static final char getSeparatorChar(String path) {
		if(isBlank(path)) return File.separatorChar;
		path = path.trim();
		if(Character.isLetter(path.charAt(0)) && path.length() >= 2 &&  path.charAt(1) == ':'){
			return '\\';
		}else{
			return '/';
		}
	}
	
	/**
	 * Absolute means a leading platform separator, a leading '/', or a drive letter with a colon
	 * ("C:" counts even without a slash), checked after trimming.
	 */
	public static final boolean isAbsolutePath(String path) {
		if(isBlank(path)) return false;
		path = path.trim();
		
		if(path.startsWith(File.separator)) {
			return true;
		} else if(path.startsWith("/")) {
			return true;
		} else if(Character.isLetter(path.charAt(0)) && path.length()>=2 &&  path.charAt(1)==':') {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Blank gives null; an absolute path ignores parent.
	 */
	public static final File makeAbsolutePath (File parent, String path) {
		if(isBlank(path)) return null;
		
		if(isAbsolutePath(path)) {
			return new File(path);
		}
		
		return new File(parent, path);
	}

	public static final void readFully(InputStream is, byte b[]) throws IOException {
	   readFully(is, b, 0, b.length);
	}
	
	/**
	 * Loops until len bytes are in b starting at off. End of stream first throws EOFException,
	 * leaving any partial data in b.
	 */
	public static final void readFully(InputStream is, byte b[], int off, int len) throws IOException {
		if (len < 0) {
			throw new IndexOutOfBoundsException();
		}
		
		int n = 0;
		while (n < len) {
			int count = is.read(b, off + n, len - n);
			if (count < 0) {
				throw new EOFException();
			}
			n += count;
		}
	}
	
	/**
	 * The identity hash in uppercase hex, unaffected by an overridden hashCode.
	 */
	public static final String getObjectID(Object object) {
		if(object == null) return "";
		return Integer.toHexString(System.identityHashCode(object)).toUpperCase();
	}
	
	public static final String getObjectText(Object object) {
		return getObjectText(object, "");
	}
	
	/**
	 * Formats as ClassName{IDENTITYHASH}, or nullStr for null.
	 */
	public static final String getObjectText(Object object, String nullStr) {
		if(object == null) return nullStr;
		return object.getClass().getName() + "{" + getObjectID(object) + "}";
	}
	
	public static boolean existTab(String str) {
		if (str == null) return false;
		if (str.indexOf('\t') !=-1) return true;
		return false;
	}
	
	public static final String getErrorMessage(Throwable t) {
		return getErrorMessage(t, true);
	}
	
	/**
	 * With drilldown the message comes from the deepest cause in the chain, not from t.
	 */
	public static final String getErrorMessage(Throwable t, boolean drilldown) {
		if(t == null) return null;
		Throwable ex = drilldown ? getCause(t) : t;
		return ex.getMessage();
	}
	
	public static final String getErrorTrace(Throwable t) {
		return getErrorTrace(t, true);
	}
	
	/**
	 * Picks the deepest cause the same way as getCause and returns its printed stack trace.
	 */
	public static final String getErrorTrace(Throwable t, boolean drilldown) {
		if(t == null) return null;
		Throwable ex = t;
		if(drilldown){
			Throwable tr = t;
			while(tr != null) {
				ex = tr;
				tr = tr.getCause();
			}
		}
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		ex.printStackTrace(pw);
		return sw.toString();
	}
	
	public static final String readLine(InputStream is) throws IOException {
		return readLine(is, null);
	}
	
	/**
	 * A blank encoding uses the platform default charset.
	 */
	public static final String readLine(InputStream is, String encoding) throws IOException {
		byte[] data = readLineData(is, false);
		if(data == null) return null;
		return !isBlank(encoding) ? new String(data, encoding) : new String(data);
	}

	/**
	 * Reads byte by byte. A line ends at "\n", at "\r\n", or at "\r" followed by end of stream. A
	 * "\r" followed by any other byte is kept as data and reading goes on. includeSepa decides
	 * whether the terminator bytes are returned. null means nothing was read at all, so an empty
	 * line comes back as an empty array. "ab\r\ncd" yields "ab", then "cd", then null.
	 */
	public static final byte[] readLineData(InputStream is, boolean includeSepa) throws IOException {
		if(is == null) {
			return null;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		int count = 0;
		int ch;
		while((ch = is.read()) != -1){
			if(ch == '\r'){
				int ch2 = is.read();
				if(ch2 != -1){
					if(ch2 != '\n'){
						baos.write(ch);
						baos.write(ch2);
						count += 2;
						continue;
					}else{
						if(includeSepa) {
							baos.write(ch);
							baos.write(ch2);
						}
						count += 2;
					}
				}
				break;
			}else if(ch == '\n'){
				if(includeSepa) {
					baos.write(ch);
				}
				count++;
				break;
			}
			
			count++;
			baos.write(ch);
		}

		return count > 0 ? baos.toByteArray() : null;
	}
	
	/**
	 * Writes CR, LF and tab as the two-char escapes \r, \n and \t so a value fits on one line;
	 * singleToMulti reverses this.
	 */
	public static final String multiToSingle(String str){
		if(str == null) return null;
		
		StringBuffer buffer = new StringBuffer(str.length());
		char[] cs = str.toCharArray();
		for(int i = 0; i < cs.length; i++){
			char c = cs[i];
			if(c == '\r'){
				buffer.append("\\r");
			}else if(c == '\n'){
				buffer.append("\\n");
			}else if(c == '\t'){
		        buffer.append("\\t");
		    }else{
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Turns \n, \r and \t escapes back into real characters, but only outside quotes. Quote chars
	 * switch the quoted state and are kept, so a\nb gets a real newline while 'a\nb' is left as
	 * written.
	 */
	public static final String singleToMulti(String str){
		if(str == null) return null;
		
		StringBuffer buffer = new StringBuffer(str.length());
		char[] cs = str.toCharArray();
		boolean sqs = false;
		boolean dqs = false;
		for(int i = 0; i < cs.length; i++){
			char c = cs[i];
			if(c=='"') {
				dqs = !dqs;
			} else if(c=='\'') {
				sqs = !sqs;
			} else if(c=='\\' && i < cs.length-1) {
				char cc = cs[i+1];
				if((cc=='n' || cc=='r' || cc=='t') && !sqs && !dqs) {
					i++;
					if(cc=='n') {
						buffer.append("\n");
					} else if(cc=='r') {
						buffer.append("\r");
					} else if(cc=='t') {
						buffer.append("\t");
					}
					continue;
				} 
			}
			buffer.append(c);
		}
		return buffer.toString();
	}
	
	//property -> String
	public static String propertiesToString(Map<String, String> props) {
		// Writes one key=value line per entry in the map's iteration order, with values escaped by
		// multiToSingle. The values are cast to String.
		if(props == null) return "";
		
		StringBuffer buffer = new StringBuffer();
		Object[] keys = props.keySet().toArray();
		
		for(int i = 0; i < keys.length; i++){
			String key = keys[i].toString();
			String value = (String) props.get(key);
			
			if(buffer.length() > 0){
				buffer.append("\n");
			}
			buffer.append(key);
			buffer.append("=");
			buffer.append(multiToSingle(value));
		}
		
		return buffer.toString();
	}
	
	//String -> property
	public static Properties stringToProperties(String text) {
		// Blank lines are skipped. Each line is unescaped as a whole, then split at its first '=';
		// a line without '=' becomes a key with value "". Keys and values are not trimmed.
		Properties map = new Properties();
		if(isBlank(text)) return map;
		String[] lines = text.split("\n");
		for(int i = 0; i < lines.length; i++){
			String line = lines[i];
			if(!isBlank(line)){
				line = singleToMulti(line);
				int idx = line.indexOf('=');
				if(idx == -1){
					map.put(line, "");
				}else{
					map.setProperty(line.substring(0, idx), line.substring(idx + 1));
				}
			}
		}
		return map;
	}
	
	/**
	 * Joins key=value pairs with commas; a null value prints as "key=". Content is written as is,
	 * with no escaping.
	 */
	public static final String mapToString(Map<?, ?> map) {
		if (map == null) return null;
		StringBuffer buffer = new StringBuffer();
		Object[] keys = map.keySet().toArray();
		for (int i=0; i<keys.length; i++) {
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			Object value = map.get(keys[i]);
			buffer.append(keys[i]).append("=");
			if (value != null) {
				buffer.append(value);
			}
		}
		
		return buffer.toString();
	}
	
	public static final Map<String, String> stringToMap(String str) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		stringToMap(str, map);
		return map;
	}

	/**
	 * Always clears map first, even for null str. Entries split quote-aware on ',' and then on
	 * '=', and only the first two parts are used: "a=b=c" maps a to b, and "a" maps a to null.
	 */
	public static final void stringToMap(String str, Map<String, String> map) {
		if (map == null) return;
		map.clear();
		if (str == null) return;
		
		String[] tokens = splitString(str, ',');
		for (int i = 0; i < tokens.length; ++i) {
			String[] nameValue = splitString(tokens[i], '=');
			if (nameValue == null || nameValue.length == 0) {
				continue;
			}
			String name = nameValue[0];
			String value = nameValue.length > 1 ? nameValue[1] : null; 
			
			map.put(name, value);
		}
	}

	public static final Map<String, String> stringToMap2(String str) {
		Map map = new LinkedHashMap();
		stringToMap2(str, map);
		return map;
	}

	/**
	 * Splits each entry at its first '=', so "a=b=c" maps a to "b=c". A token without '=' maps to
	 * "", and empty tokens are skipped.
	 */
	public static final void stringToMap2(String str, Map map) {
		if (map == null) return;
		map.clear();
		if (str == null) return;
		
		String[] tokens = splitString(str, ',');
		for (int i = 0; i < tokens.length; ++i) {
			int idx = tokens[i].indexOf('=');
			if (idx == -1) {
				if (tokens[i].length() > 0) map.put(tokens[i], "");
				continue;
			}
			String name = tokens[i].substring(0, idx);
			String value = tokens[i].substring(idx + 1, tokens[i].length()); 
			
			map.put(name, value);
		}
	}

	public static final void sleep(long time){
		sleep(time, false);
	}
	
	public static final void sleepForce(long time){
		sleep(time, true);
	}
	
	/**
	 * Interruption is caught and ignored, which leaves the thread's interrupted status cleared.
	 * force always sleeps 1 ms first: sleepForce(10) sleeps 1 then 9 ms, and sleepForce(0) sleeps
	 * only 1 ms.
	 */
	private static final void sleep(long time, boolean force){
		if(force){
			try{
				time = time-1;
				Thread.sleep(1);
			}catch (InterruptedException e) {
			}
		}
		
		if(time > 0){
			try{
				Thread.sleep(time);
			}catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Codes returned by getOSCode and getOSCode2; -1 means unrecognized. Only getOSCode2 ever
	 * returns OS_CODE_LINUX.
	 */
	public static final int OS_CODE_LINUX = 0;
	public static final int OS_CODE_WINDOWS = 1;
	public static final int OS_CODE_UNIX = 2;
	public static final int OS_CODE_MAC = 3;
	
	/**
	 * Linux is grouped with the other Unix names as OS_CODE_UNIX; "win" is tested before "mac".
	 */
	public static final int getOSCode(){
		String os = System.getProperty("os.name").toLowerCase();
		if(os.indexOf("win") >= 0){
			return OS_CODE_WINDOWS;
		} else if(os.indexOf("mac") >= 0){
			return OS_CODE_MAC;
		} else if(os.indexOf("hp-ux") >= 0 || os.indexOf("aix") >= 0 || os.indexOf("sunos") >= 0 || os.indexOf("linux") >= 0) {
			return OS_CODE_UNIX;
		} else {
			return -1;
		}
	}
	
	/**
	 * Same as getOSCode except that Linux gets its own OS_CODE_LINUX.
	 */
	public static final int getOSCode2(){
		String os = System.getProperty("os.name").toLowerCase();
		if(os.indexOf("win") >= 0){
			return OS_CODE_WINDOWS;
		} else if(os.indexOf("mac") >= 0){
			return OS_CODE_MAC;
		} else if(os.indexOf("hp-ux") >= 0 || os.indexOf("aix") >= 0 || os.indexOf("sunos") >= 0) {
			return OS_CODE_UNIX;
		} else if(os.indexOf("linux") >= 0) {
			return OS_CODE_LINUX;
		} else {
			return -1;
		}
	}


	/**
	 * True when v1 <= v2 under versionCompare, i.e. v2 is at least v1; a null v2 also passes and a
	 * null v1 fails.
	 */
	public static boolean isVersionMatched(String v1, String v2) {
		if (versionCompare(v1, v2) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 *	return v1과 v2의 관계
	 *
	 *	if v1 == null return -1;
	 *	if v2 == null return 1;
	 *
	 *	if(v1==v2) return 0;
	 *	if(v1<v2) return 1;
	 *	if(v1>v2) return -1;
	 */
	public static int versionCompare(String v1, String v2) {
		// Pads the shorter version with "0" components, then weights each component by 1000 per
		// position from the right. "1.2" vs "1.10" is 1002 vs 1010, giving 1; "1.2" vs "1.2.0" is
		// equal. Empty components are dropped by splitString2, and a non-numeric component throws
		// NumberFormatException.
		if (v1 == null) return -1;
		if (v2 == null) return 1;		
		if (v1.equals(v2)) return 0;
	
		String[] tokens1 = EnUtility.splitString2(v1, '.');
		String[] tokens2 = EnUtility.splitString2(v2, '.');
		int sizeGap = tokens2.length - tokens1.length;

		//size match
		if (sizeGap > 0) {
			String[] temp = new String[tokens2.length];
			System.arraycopy(tokens1, 0, temp, 0, tokens1.length);
			for (int i = tokens1.length; i < temp.length; ++i) {
				temp[i] = "0";
			}
			tokens1 = temp;
		} else {
			String[] temp = new String[tokens1.length];
			System.arraycopy(tokens2, 0, temp, 0, tokens2.length);
			for (int i = tokens2.length; i < temp.length; ++i) {
				temp[i] = "0";
			}
			tokens2 = temp;
			
		}

		double version1 = 0;
		double version2 = 0;
		int digit = 3;
		int num = 0;
		int z = 0;
		for (int i = 0; i < tokens1.length; ++i) {
			num = Integer.parseInt(tokens1[i]);
			z = tokens1.length - (i+1);
			if (z > 0) {
				num = (int)(num* Math.pow(10, z*digit));
			}
			
			version1 += num;
		}

		for (int i = 0; i < tokens2.length; ++i) {
			num = Integer.parseInt(tokens2[i]);
			z = tokens2.length - (i+1);
			if (z > 0) {
				num = (int)(num* Math.pow(10, z*digit));
			}
			
			version2 += num;
		}
		
		if (version1 < version2) return 1;
		if (version1 > version2) return -1;
		
		return 0;
	}

	/**
	 * Runs the command on a daemon thread that reads all of stdout and then all of stderr, and
	 * waits up to timeout ms (0 waits without limit, as in Thread.join). Runtime.exec(String)
	 * splits the command on whitespace. The result is stdout then stderr, joined by "\n" with
	 * blank parts left out. Launch errors are swallowed and give "".
	 */
	public static String exec(final String command, int timeout) {
		final String [] in = new String[1];
		final String [] error = new String[1];
		final Process[] proc = new Process[1];
		Thread t = new Thread() {
			@Override
			public void run() {
				try{
					proc[0] = Runtime.getRuntime().exec(command);					
					
					// Each stream's text is stored only once it has been fully read, so output cut
					// off by the timeout is not returned.
					in[0] = EnUtility.read(proc[0].getInputStream());
					error[0] = EnUtility.read(proc[0].getErrorStream());

				}catch(Throwable e){
				}finally {
					if (proc[0] != null) {
						proc[0].destroy();
						proc[0] = null;
					}
				}
			}
		}; 
		t.setDaemon(true);
		t.start();
		
		try{
			t.join(timeout);
		}catch (InterruptedException e) {
		}
		
		// The worker clears proc[0] in its finally block, so a non-null value here means it was
		// still running when the wait ended; the process is then destroyed.
		Process p = proc[0];
		if (p != null) {
			t.interrupt();
			p.destroy();
			proc[0] = null;
		}
		
		StringBuffer buffer = new StringBuffer();
		if (!EnUtility.isBlank(in[0])) {
			buffer.append(in[0]);
		}
		
		if (!EnUtility.isBlank(error[0])) {
			if(buffer.length() > 0){
				buffer.append("\n");
			}
			
			buffer.append(error[0]);
		}
		
		return buffer.toString();
	}
	
	/**
	 * Joins lines with "\n"; an exception ends the reading and returns what was already collected.
	 */
	private static String read(InputStream is){
		StringBuffer result = new StringBuffer();
		try{
			String line = null;
			while((line = EnUtility.readLine(is)) != null){
				if(result.length() > 0){
					result.append("\n");
				}
				result.append(line);
			}
			
		} catch (Exception ex) {
		} 

		return result.toString();
	}
	
	/**
	 * Formats the given epoch millis with a new SimpleDateFormat on each call.
	 */
	public static String getNowDate(String pattern, long now) {
		SimpleDateFormat dtFormat = new SimpleDateFormat(pattern);
		return dtFormat.format(new Date(now));
	}
	
	/**
	 * ASCII letters and digits only; blank input is false.
	 */
	public static boolean isAlphaNumeric(String str) {
		if (isBlank(str)) {
			return false;
		}
		
		char c;
		for (int i = 0; i < str.length(); ++i) {
			c = str.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				continue;
			} else {
				return false;
			}
		}
		
		return true;
	}
	
    public static File getUserHome() {
        String path = System.getProperty("user.home");
        if (path == null) return null;
        return new File(path);
    }
    
    /**
     * Uses java.io.tmpdir, else "temp" under the user home; neither directory is created.
     */
    public static File getTempHome() {
        String path = System.getProperty("java.io.tmpdir");
        if (path == null) {
		    File home = getUserHome();
	        if (home == null) return null;
	        return new File(home, "temp");
        } else {
        	return new File(path);
        }
    } 
    
    /**
     * Java의 버전을 반환
     * @return 1.x 형식이면 x, 그 외에는 첫 번째 버전 번호, 알 수 없으면 0
     */
    public static int getJavaVersion() {
        // "1.8.0_x" gives 8 and "17.0.2" gives 17. A first component that is not plain digits,
        // such as "21-ea", makes parseInt throw, so the result is 0.
        String versionStr = System.getProperty("java.version");

        if (isBlank(versionStr)) {
        	return 0;
        }
        
        String[] tokens = splitString(versionStr, '.');
        if (tokens.length < 1) {
        	return 0;
        }
        
        try {
        	int n1 = Integer.parseInt(tokens[0]);
        	int n2 = tokens.length > 1 ? Integer.parseInt(tokens[1]) : 0;
        	
        	return (n1 != 1) ? n1 : n2;
        } catch (Exception ex) {
            return 0;
        }
    }
    
    //property -> String
    public static final String mapToString(Map<?, ?> map, char delimiter) {
        // Same as the comma form, with a caller-chosen separator between pairs.
        if (map == null) return null;
        StringBuffer buffer = new StringBuffer();
        Object[] keys = map.keySet().toArray();
        for (int i=0; i<keys.length; i++) {
            if (buffer.length() > 0) {
                buffer.append(delimiter);
            }
            Object value = map.get(keys[i]);
            buffer.append(keys[i]).append("=");
            if (value != null) {
                buffer.append(value);
            }
        }
        
        return buffer.toString();
    }

    /**
     * Always returns a new map. Tokens are split quote-aware on delimiter, then at their first
     * '='; a token without '=', including an empty one, maps to "".
     */
    public static final Map<String, String> stringToMap(String str, char delimiter) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (str == null) return map;
        
        String[] tokens = splitString(str, delimiter);
        for (int i = 0; i < tokens.length; ++i) {
            String token = tokens[i];
            int idx = token.indexOf('=');
            if (idx == -1) {
            	map.put(token, "");
            } else {
	            String name = token.substring(0, idx);
	            String value = token.substring(idx + 1, token.length()); 
	            map.put(name, value);
            }
        }
        
        return map;
    }
    
    public static String getRealString(String str) {
    	return getRealString(str, (Map)null);
    }

    /**
     * Copies the Properties into a plain map so lookups can use the Map overload.
     */
    public static String getRealString(String str, Properties props) {
    	Map<String, Object> map = new HashMap<String, Object>();
    	for (Object c: props.keySet()) {
    		String name = (String)c;
    		map.put(name, props.getProperty(name));
    	}
    	return getRealString(str, map);
    }
    
    /**
     * Looks up each ${code} in props, then in the system properties, and falls back to "", so
     * unlike getFixedString no placeholder survives. Substituted text is scanned again from one
     * char past the replaced spot.
     */
    public static String getRealString(String str, Map<String, Object> props) {
        if (str == null) return str;
        
        String prefix = "${";
        String suffix = "}";
        
        int sIdx = 0;
        while ((sIdx = str.indexOf(prefix, sIdx)) != -1) {
            int eIdx = str.indexOf(suffix, sIdx); 
            if (eIdx == -1) {
                break;
            }

            String code = str.substring(sIdx + 2, eIdx);
            Object obj = props != null ? props.get(code) : null;
            String value = null;
            if (obj == null) {
            	value = System.getProperty(code);
            	value = value == null ? "" : value;
            } else {
            	value = obj.toString();
            }
            
            str = str.substring(0, sIdx) + value + str.substring(eIdx + 1);
            sIdx++;
        }
        
        return str;
    }
    
	/**
	 * Prefixes "0" and keeps the last two chars; this handles negative bytes whose hex is
	 * "FFFFFFxx" and single digits alike: (byte)0xAB gives "AB", 5 gives "05".
	 */
	public static String binaryToString(byte [] binary) {
		if (binary == null) return null;
		if (binary.length==0) return "";
		
		StringBuffer buffer = new StringBuffer();
		
		String value = null;
		for (int i=0; i < binary.length; ++i) {
			value = "0" + Integer.toHexString(binary[i]).toUpperCase();
			buffer.append((value).substring(value.length()-2));
		}
		
		return buffer.toString();
	}
	
	/**
	 * Produces length / 2 bytes, so an odd trailing char is ignored. An all-blank pair leaves 0;
	 * any other non-hex pair throws NumberFormatException with a localized message.
	 */
	public static byte[] stringToBinary(String str) {
		if (str == null) return null;
		if (str.length() == 0) return new byte[0];
		
		int length = str.length() / 2;
		byte[] value = new byte[length];
		
		int len = str.length();
		int valueIdx = -1;
		String temp = null;
		for (int i=0; i < len && (i+1 < len); ++i, ++i) {
			valueIdx = i / 2;
			if (valueIdx >= length) {
				break;
			}
			
			try {
				temp = str.substring(i, i+2);
				if (!isBlank(temp)) {
					value[valueIdx] = (byte)Integer.parseInt(temp, 16);
				}
			}
			catch (NumberFormatException ex) {
				throw new NumberFormatException(Messages.getString("Bitmap.numberFormatError", str));
			}
		}
		
		return value;
	}
	
	/**
	 * Each tag found by Substitution is used as a SimpleDateFormat pattern applied to now, and the
	 * text is rebuilt through getText. The directory (the parent when file is true) is then
	 * created with mkdirs, whose result is not checked.
	 */
	public static String getRealPath(String path, long now, boolean file) {
		Substitution sub = new Substitution(path);
	    
        if(sub.getTagCount() > 0) {
        	HashMap<String, Object> dateMap = new HashMap<String, Object>();
        	List<String> tagDataList = sub.getTagDataList();
        	if (tagDataList != null) {
        		SimpleDateFormat dtFormat; 
		        for(String tagData : tagDataList) {
		        	dtFormat = new SimpleDateFormat(tagData);
		            dateMap.put(tagData, dtFormat.format(new Date(now)));
		        }
		        path = sub.getText(dateMap);
        	}
        }
        
        File dir = new File(path);
        if(file){
        	dir = dir.getParentFile();
        }
        if(dir != null && !dir.exists()){
        	dir.mkdirs();
        }
        
        return path;
	}

	/**
	 * 64 symbols: '-', the ten digits, 26 uppercase letters, '_', then 26 lowercase letters.
	 */
	private static final char [] BOUNDARY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz".toCharArray();
	
	/**
	 * Picks length symbols uniformly with a fresh java.util.Random per call; length <= 0 gives "".
	 */
	public static String makeBoundary(int length) {
		StringBuffer sb = new StringBuffer();
		Random r = new Random();
		for (int i = 0; i < length; i++) {
			sb.append(BOUNDARY_CHARS[r.nextInt(BOUNDARY_CHARS.length)]);
		}
		return sb.toString();
	}
	
	/**
	 * Replaces c followed by 'u' and four hex digits with that char: with c '%', "a%u0041" gives
	 * "aA". Success returns trimmed text. Any failure, including c at the very end or a bad hex
	 * run, returns the original untrimmed str.
	 */
	public static String unicodeConvert(String str, char c) {
		if (isBlank(str)) {
			return str;
		}
		try {
			StringBuffer sb = new StringBuffer();
			String text = str.trim();
			char[] chars = text.toCharArray();
			for (int i=0; i<chars.length; i++) {
				char ch = chars[i];
				if (ch == c && chars[i+1] == 'u') {
					sb.append((char) Integer.parseInt(text.substring(i+2, i+6), 16));
					i += 5;
				} else {
					sb.append(ch);
				}
			}
			return sb.toString();			
		} catch (Exception e) {
			return str;
		}
	}
	
	/**
	 * Lists only fields declared on the runtime class, not on superclasses, as [(name)value],
	 * skipping static finals. Fields that cannot be read are left out silently. Null returns null.
	 */
	public static Object toString(Object obj) {
		if (obj == null) {
			return obj;
		}
		
		Field[] fields = obj.getClass().getDeclaredFields();
		if (fields == null) {
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		for (Field field : fields) {
			try {
				int mod = field.getModifiers();
				if (Modifier.isFinal(mod) && Modifier.isStatic(mod)) {
					continue;
				}
				field.setAccessible(true);
				sb.append("[(" + field.getName() + ")" + field.get(obj) + "]" );
			} catch (Exception e) {
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Like deTrim, but longer input is cut: right false keeps the first length bytes and right
	 * true keeps the last. "abcdef" with 4 gives "abcd" or "cdef"; ("ab", 4, '0', true) gives
	 * "00ab".
	 */
	public static String deTrimAndCut(String str, int length, char ch, boolean right) {
		if (str == null) {
			byte[] data = new byte[length];
			for (int i = 0; i < length; ++i) {
				data[i] = (byte) ch;
			}
			return new String(data);
		} else {
			byte[] strData = str.getBytes();
			if (strData.length == length) {
				return str;
			} else {
				if (strData.length > length) {
					if (!right) {
						return new String(strData, 0, length);
					} else {
						return new String(strData, strData.length - length, length);
					}
				} else {
					byte[] data = new byte[length];
					for (int i = 0; i < length; ++i) {
						data[i] = (byte) ch;
					}

					int startIdx = !right ? 0 : length - strData.length;
					System.arraycopy(strData, 0, data, startIdx, strData.length);

					return new String(data);
				}
			}
		}
	}
	
	/**
	 * Splits quote-aware on ',', drops blank tokens without trimming the others, keeps first-seen
	 * order and merges duplicates.
	 */
	public static Set<String> stringToSet(String str) {
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		if (isBlank(str)) return set;
		String[] tokens = splitString2(str, ',');
		if (tokens == null || tokens.length == 0) return set;
		for (String string : tokens) {
			set.add(string);
		}
		
		return set;
	}   
	
	/**
	 * Every element gets a trailing comma, including the last: {a, b} gives "a,b,". stringToSet
	 * reads this back because the final empty token is dropped.
	 */
	public static String setToString(Set<String> set) {
		if (set == null || set.isEmpty()) return "";

		StringBuffer sb = new StringBuffer();
		for (String str: set) {
			sb.append(str).append(",");
		}
		return sb.toString();
	}	
	/**
	 * Calls a public no-arg close() through reflection when the loader's class has one; any
	 * failure is ignored.
	 */
	public static void closeClassLoader(ClassLoader loader) {
		if(loader != null) {
			try {
				Method method = loader.getClass().getMethod("close");
				method.invoke(loader);				
			} catch (Exception ex) {}
		}
	}
	
	/**
	 * Removes every whitespace char, not only those at the ends.
	 */
	public static final String trimAll(String text) {
		if(text == null) return null;
		StringBuffer buffer = new StringBuffer();
		char[] cs = text.toCharArray();
		for(int i = 0; i < cs.length; i++) {
			if(!Character.isWhitespace(cs[i])) {
				buffer.append(cs[i]);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Resolves the resource URL, URL-decodes it with file.encoding and strips a known scheme
	 * prefix. A jar URL is cut at '!'; a directory URL is cut where resourceName starts, leaving a
	 * trailing '/'. Unknown schemes give null. resourceName is a ClassLoader-style name without a
	 * leading '/'.
	 */
	public static final String findJarPath(ClassLoader classLoader, String resourceName) {
		URL url = null;
		if(classLoader == null) {
			classLoader = ClassLoader.getSystemClassLoader();
		}

		if(classLoader == null) {
			url = EnUtility.class.getResource(resourceName);
		} else {
			url = classLoader.getResource(resourceName);
		}

		if(url == null) {
			return null;
		}
		
		String str = url.toString();
		try{
			str = URLDecoder.decode(str, System.getProperty("file.encoding"));
		}catch (Throwable e) {
		}
		
		int idx1 = -1;
		if(str.startsWith("jar:file:")) {
			idx1 = "jar:file:".length();
		} else if(str.startsWith("jarentry:")) {
			idx1 = "jarentry:".length();
		} else if(str.startsWith("file:")) {
			idx1 = "file:".length();
		} else if(str.startsWith("zip:")) {
			idx1 = "zip:".length();
		}

		if(idx1 == -1) {
			return null;
		}
		
		int idx2 = str.indexOf('!');
		String path = null;
		if(idx2 != -1){
			path = str.substring(idx1, idx2);
		} else {
			int idx3 = str.indexOf(resourceName);
			if(idx3 > 0) {
				path = str.substring(idx1, idx3);
			}
		}
		
		// Removes the leading '/' before a drive letter: "/C:/lib/x.jar" becomes "C:/lib/x.jar".
		if(path != null && path.length()>=3 &&  path.charAt(0)=='/' && path.charAt(2)==':') {
			path = path.substring(1);
		}
		return path;
	}
	
	/**
	 * Returns null before running anything when filter is blank. Otherwise it keeps only the lines
	 * that contain filter, joined by "\n". PumpStreamHandler sends stdout and stderr to the same
	 * line handler, and DefaultExecutor throws ExecuteException, an IOException, on a non-zero
	 * exit.
	 */
	public static String exec(String command, final String filter) throws IOException {
		final StringBuffer buffer = new StringBuffer();
		if (isBlank(filter)) return null;
		
		CommandLine cmdLine = CommandLine.parse(command);
		DefaultExecutor executor = new DefaultExecutor();
		
		executor.setStreamHandler(new PumpStreamHandler(new LogOutputStream() {
			@Override
			protected void processLine(String line, int level) {
				if (line.indexOf(filter) != -1) {
					if (buffer.length() > 0) {
						buffer.append("\n");
					}
					buffer.append(line);
				}
			}
		}));

		executor.execute(cmdLine);
		return buffer.toString();
	}

	/**
	 * Same as the filtered form but keeps every output line.
	 */
	public static String exec(String command) throws IOException {
		final StringBuffer buffer = new StringBuffer();
		
		CommandLine cmdLine = CommandLine.parse(command);
		DefaultExecutor executor = new DefaultExecutor();
		
		executor.setStreamHandler(new PumpStreamHandler(new LogOutputStream() {
			@Override
			protected void processLine(String line, int level) {
				if (buffer.length() > 0) {
					buffer.append("\n");
				}
				buffer.append(line);
			}
		}));

		executor.execute(cmdLine);
		return buffer.toString();
	}
	
	/**
	 * Follows getCause to the deepest throwable; null gives null.
	 */
	public static Throwable getCause(Throwable t) {
		Throwable result = null;
		while (t != null) {
			result = t;
			t = t.getCause();
		}
		
		return result;
	}

	/**
	 * Returns the first EnException or EnRuntimeException in the chain, starting with t itself, or
	 * else the deepest cause.
	 */
	public static Throwable getCauseToEn(Throwable t) {
		Throwable result = null;
		while (t != null) {
			result = t;
			if (result instanceof EnException || result instanceof EnRuntimeException) {
				break;
			}
			t = t.getCause();
		}
		
		return result;
	}
	
	/**
	 * On Windows it grants userId full rights with ICACLS; on the Unix code (which includes Linux
	 * here) it runs chown. Other systems, a missing file, a non-zero exit or an interruption give
	 * false. An IOException from launching propagates.
	 */
	public static final boolean chown(File file, String userId) throws IOException {
		if(file == null || !file.exists()){
			return false;
		}
		
		String[] command = null;
		int osCode = getOSCode();
		switch(osCode){
			case EnUtility.OS_CODE_WINDOWS:
				command = new String[] {"ICACLS", file.getAbsolutePath(), "/Q", "/GRANT", userId + ":(F)"};
				break;
			case EnUtility.OS_CODE_UNIX:
				command = new String[] {"chown", userId, file.getAbsolutePath()};
				break;
		}
		
		if(command == null) {
			return false;
		}
		
		Process p = null;
		try{
			p = Runtime.getRuntime().exec(command);
			try{
				if (p.waitFor() != 0) {
					return false;
				}
			}catch (InterruptedException e) {
				return false;
			}
		}finally{
			try{p.destroy();}catch (Exception e) {}
		}
		
		return true;
	}
	
	/**
	 * On the Unix code it parses df output and keeps every whitespace token that starts with '/'
	 * and is an existing directory, which selects mount points rather than device names. Any
	 * failure, and every other OS, falls back to File.listRoots.
	 */
	public static final File [] listRoots(){
		if(EnUtility.getOSCode() == EnUtility.OS_CODE_UNIX){
			try{
				ArrayList list = new ArrayList();
				String df = exec("df");
				df = df.replaceAll("\n", " ");
				String[] tw = splitString2(df, ' ');
				for(int i = 0; i < tw.length; i++){
					if(tw[i].startsWith("/")){
						File file = new File(tw[i]);
						if(file.exists() && file.isDirectory()){
							list.add(file);
						}
					}
				}
				
				return (File []) list.toArray(new File[list.size()]);
			}catch (Exception e) {
			}
		}
		
		return File.listRoots();
	}
	
	/**
	 * Only null is replaced; an empty string is kept.
	 */
	public static String nvl(String value, String defaultValue) {
		return value == null ? defaultValue : value;
	}
	
	/**
	 * Defaults: letters of either case are enough, with length 8 to 20.
	 */
	public static String passwordValidate(String passwd) {
		return passwordValidate(passwd, true, 8, 20);
	}

	/**
	 * Returns null when accepted, otherwise the localized message of the first failing check: a
	 * space, the length range, four identical characters in a row, a sequential run, then
	 * composition. Composition needs letters (either case, or both cases when ignoreAlphabetCase
	 * is false), a digit, one of ! @ $ % ^ & *, and no other characters. "Abcd1357!" passes;
	 * "Abcd1357#" fails composition.
	 */
	public static String passwordValidate(String passwd, boolean ignoreAlphabetCase, int min, int max) {
		String returnValue=null;
		
		Pattern p2=Pattern.compile("(\\w)\\1\\1\\1");
        Matcher m2=p2.matcher(passwd);
        
        Pattern p3=Pattern.compile("([\\{\\}\\[\\]\\/?.,;:|\\)*~`!^\\-_+<>@\\#$%&\\\\\\=\\(\\'\\\"])\\1\\1\\1");
        Matcher m3=p3.matcher(passwd);
        
		if(spaceCheck(passwd)) { //공백체크
			returnValue = Messages.getString("EnBeanUtility.passwdChkSpace");
		} else if( passwd.length() < min || passwd.length() > max) { //자릿수 확인
			returnValue = Messages.getString("EnBeanUtility.passwdChkLength", min, max);
		} else if(m2.find() || m3.find()) { //연속된 글자확인
			returnValue = Messages.getString("EnBeanUtility.passwdChkSameChar");
		} else if(continueNumberCheck(passwd)) { //연속된 숫자 확인
			returnValue = Messages.getString("EnBeanUtility.passwdChkContNum");
		} else { //허용가능한 문자들 
			String allowSpecialCharaters="\\!\\@\\$\\%\\^\\&\\*"; //허용될 특수문자 추가하
			
			
			Pattern pU = Pattern.compile("[A-Z]");
			Matcher mU = pU.matcher(passwd);
			
			Pattern pL = Pattern.compile("[a-z]");
			Matcher mL = pL.matcher(passwd);
			
			Pattern pN = Pattern.compile("[0-9]");
			Matcher mN = pN.matcher(passwd);
			
			Pattern pS = Pattern.compile("[" + allowSpecialCharaters+"]");
			Matcher mS = pS.matcher(passwd);
			
			Pattern pD = Pattern.compile("[^a-zA-Z0-9"+ allowSpecialCharaters+"]");
			Matcher mD = pD.matcher(passwd);

            boolean bU=mU.find();
			boolean bL=mL.find();
			boolean bN=mN.find();
			boolean bS=mS.find();
			boolean bD=mD.find();
			boolean bAllow = (ignoreAlphabetCase ? (bU||bL) : (bU&&bL)) && bN && bS  && !bD;
			//알파벳대문자,소문자,숫자,특수문자 허용됨과 동시에 금지된 특수문자 없으면 returnValue값은 null이므로 오류없이 변경되게 한다.
			if ( !(bAllow)) {
				returnValue = Messages.getString("EnBeanUtility.passwdChkNotallow", min, max);
			} 

		}
		return returnValue;
	
	}
	
	/**
	 * Looks only for the space char, not tabs; setting i past the length ends the loop early.
	 */
	public static boolean spaceCheck(String spaceCheck) {
		boolean returnVal=false;
		for (int i=0; i<spaceCheck.length();i++) {
			if (spaceCheck.charAt(i)  == ' ') {	//공백체크
				returnVal=true;
				i= spaceCheck.length()+1;
			}
		}
		 
		return returnVal;
	}
	
	/**
	 * Tracks the code difference between neighbouring chars; when a difference of -1, 0 or +1
	 * repeats, the run counter n grows, and it returns true once n exceeds 1. "1234" and "dcba"
	 * trigger at the fourth char and "123" does not. Because d starts at 0, three identical chars
	 * at the very start, like "aaa", already trigger.
	 */
	public static boolean continueNumberCheck(String numberCheck) {
		boolean returnVal=false;
		int o = 0;
		int d = 0;
		int p = 0;
		int n = 0;
		int limit=4; //몇개연속된 숫자인지 설정
		for (int i=0; i <numberCheck.length();i++) {
			int tempVal=numberCheck.charAt(i) ;
			if(i>0 && (p = o - tempVal) > -2 && p < 2
					&& (n = (p == d ? n + 1 : 0)) > (limit-3)) {
				returnVal = true;
				break;
			}
			d = p;
			o=tempVal;
		}			
		return returnVal;
	}
	
	/**
	 * Each hex digit becomes four binary chars, a space becomes four spaces, and any other char is
	 * right-aligned in four spaces: "A 3" gives "1010    0011".
	 */
	public static char[] stringToBitmapChar(String str) {
		if (str == null) return null;
		if (str.length() == 0) return new char[0];

		char[] cs = str.toCharArray();
		StringBuilder sb = new StringBuilder(cs.length * 4);
		for (char c : cs) {
			if (c == ' ') {
				sb.append(fixLength(c + "", 4, c, false));
				continue;
			} else {
				try {
					sb.append(fixLength(Integer.toBinaryString(Integer.parseInt(c + "", 16)), 4, '0', false));
				} catch (NumberFormatException e) {
					sb.append(fixLength(c + "", 4, ' ', false));
				}
			}
		}
		
		return sb.toString().toCharArray();
	}
	
	/**
	 * Reverses stringToBitmapChar and expects a length that is a multiple of 4. A blank group
	 * becomes ' ', a binary group becomes one uppercase hex digit, and anything else is trimmed
	 * and copied.
	 */
	public static String bitmapCharToString(char [] cs) {
		if (cs == null) return null;
		if (cs.length == 0) return "";

		StringBuilder sb = new StringBuilder(cs.length / 4);
		String s = null;
		for (int i=0; i<cs.length; i+=4) {
			s = String.copyValueOf(cs, i, 4);
			if(isBlank(s)) {
				sb.append(' ');
			}else {
				try{
					sb.append(Integer.toHexString(Integer.parseInt(s, 2)).toUpperCase());
				}catch (NumberFormatException e) {
					sb.append(s.trim());
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Expects "date time" as d-d-d h:h:h. Fields holding '*' are copied into the pattern as
	 * literal text and so always match themselves; the other fields become yyyy, MM, dd, HH, mm
	 * and ss and are compared with the current time. Example "*-*-* *:30:00" is true only at
	 * second 0 of minute 30 of any hour.
	 */
	public static final boolean isTimeMatch(String value) {
		if(value == null) return false;
		String[] tokens = splitString(value, ' ');
		if(tokens.length != 2) return false;
		String[] dates = splitString(tokens[0], '-');
		if(dates.length != 3) return false;
		String[] times = splitString(tokens[1], ':');
		if(times.length != 3) return false;
		
		StringBuffer buffer = new StringBuffer();
		if (dates[0].indexOf("*") != -1) {
			buffer.append(dates[0]);
		} else {
			buffer.append("yyyy");
		}
		buffer.append("-");
		if (dates[1].indexOf("*") != -1) {
			buffer.append(dates[1]);
		} else {
			buffer.append("MM");
		}
		buffer.append("-");
		if (dates[2].indexOf("*") != -1) {
			buffer.append(dates[2]);
		} else {
			buffer.append("dd");
		}
		buffer.append(" ");
		if (times[0].indexOf("*") != -1) {
			buffer.append(times[0]);
		} else {
			buffer.append("HH");
		}
		buffer.append(":");
		if (times[1].indexOf("*") != -1) {
			buffer.append(times[1]);
		} else {
			buffer.append("mm");
		}
		buffer.append(":");
		if (times[2].indexOf("*") != -1) {
			buffer.append(times[2]);
		} else {
			buffer.append("ss");
		}
		
		String format = buffer.toString();
		String time = new SimpleDateFormat(format).format(new Date());
		return value.equals(time);
	}	
	
	/**
	 * Copies src into the front of target with an unchecked cast and returns target itself; later
	 * slots are left as they were. A null target, or one shorter than src, gives null.
	 */
	public static <T,A> T [] castArray(T[] target, A[] src){
		if(target == null) return null;
		if(target.length < src.length){
			return null;
		}
		
		for(int i = 0; i < src.length; i++){
			target[i] = (T)src[i];
		}
		
		return target;
	}
}
