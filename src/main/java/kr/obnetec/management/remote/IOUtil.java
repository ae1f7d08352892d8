/*
 * Encodes and decodes the framed messages of the remote management protocol. A frame is a 4-byte
 * length, one flag byte and a Java-serialized body holding the job code, the call id and then any
 * data objects. write builds the frame and hands it to the channel. read takes the bytes after the
 * length prefix and returns a ReadResult that has already read the job code and call id; callers
 * then read the remaining objects in order through getObject or getString.
 */
package kr.obnetec.management.remote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

import kr.obnetec.net.BaseSocketChannel;
import kr.obnetec.util.QuickLZ;

public class IOUtil {
	public static final String JOB_CODE_MBEAN_CALL = "MBeanCall";
	public static final String JOB_CODE_LOGIN = "Login";
	public static final String JOB_CODE_NOTIFICATION = "Notification";
	public static final String JOB_CODE_CANCEL = "Cancel";

	public static final int LENGTH_OF_LENGTH = 4;

	private static final byte FLAG_REQ = 0b0000_0000;
	private static final byte FLAG_RES = 0b0000_0001;

	private static final int CURRENT_VERSION = 1;

	public static class ReadResult {
		private boolean request;
		private int version;
		private String jobCode;
		private String callId;
		private final ObjectInputStream stream;

		private ReadResult(byte[] data, final ClassLoader calssLoader, boolean stringsOnly) throws IOException, ClassNotFoundException {
			byte flag = data[0];
			// The upper bits hold the version and bit 0 is set for responses, so a version 1
			// response written uncompressed has flag 0x11 and decodes as version 1, response.
			this.version = (flag & 0b0000_1111_0000) >> 4;
			this.request = (flag & 0b0000_0000_0001) == 0;
			ByteArrayInputStream bais = null;
			// Bit 1 marks a compressed body and is honored only from version 1 on; the whole body
			// after the flag byte is decompressed before any object is read.
			if (this.version >= CURRENT_VERSION && (flag & 0b0000_0000_0010) != 0) {
				byte[] temp = new byte[data.length - 1];
				System.arraycopy(data, 1, temp, 0, temp.length);
				data = QuickLZ.decompress(temp);
				bais = new ByteArrayInputStream(data);
			} else {
				bais = new ByteArrayInputStream(data, 1, data.length - 1);
			}
			this.stream = new ObjectInputStream(bais) {
				@Override
				protected Class resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					try {
						return super.resolveClass(desc);
					} catch (ClassNotFoundException e) {
						// A class that default resolution cannot find is tried again through the
						// given loader, so types known only to the application can still be read.
						if (calssLoader != null) {
							return calssLoader.loadClass(desc.getName());
						}
						throw e;
					}
				}
			};
			if (stringsOnly) {
				// Strings are read without a class check, so this refuses every other object.
				this.stream.setObjectInputFilter(info -> info.serialClass() == null ? ObjectInputFilter.Status.UNDECIDED
						: ObjectInputFilter.Status.REJECTED);
			}
			// Both header strings are read in the constructor, so a ReadResult always starts past
			// the header and a malformed header fails here.
			this.jobCode = this.getString();
			this.callId = this.getString();
		}

		public boolean isResponse() {
			return !this.request;
		}

		public boolean isRequest() {
			return this.request;
		}

		public int getVersion() {
			return this.version;
		}

		public String getJobCode() {
			return this.jobCode;
		}

		public String getCallId() {
			return this.callId;
		}

		public Object getObject() throws IOException, ClassNotFoundException {
			return this.stream.readObject();
		}

		public String getString() throws IOException, ClassNotFoundException {
			// A non-string object here throws ClassCastException.
			return (String) this.stream.readObject();
		}
	}

	/**
	 * 인자로 전달된 byte[]를 {@link ReadResult}로 만들어 반환한다.
	 * 
	 * @param data
	 *            처리할 byte[]
	 * @return 성공하여 {@link ReadResult}가 만들어지면 반환한다.
	 * @throws IOException
	 *             읽는 중 오류가 발생하였을 경우
	 * @throws ClassNotFoundException
	 *             네트워크로 전송된 객체 중 application에서 load할 수 없는 class가 있는 경우
	 */
	public static final ReadResult read(byte[] data, ClassLoader calssLoader) throws IOException, ClassNotFoundException {
		return read(data, calssLoader, false);
	}

	/**
	 * With stringsOnly, as for a session that has to log in first, the frame may hold strings alone,
	 * as a login does; any other object in it is refused when it is read.
	 */
	public static final ReadResult read(byte[] data, ClassLoader calssLoader, boolean stringsOnly) throws IOException, ClassNotFoundException {
		// Null or empty input gives null instead of a ReadResult.
		if (data == null || data.length == 0) {
			return null;
		}
		return new ReadResult(data, calssLoader, stringsOnly);
	}

	public static final void writeRequest(BaseSocketChannel sc, String jobCode, String callId, Object[] data)
			throws IOException {
		IOUtil.write(sc, CURRENT_VERSION, FLAG_REQ, jobCode, callId, data);
	}

	public static final void writeResponse(BaseSocketChannel sc, String jobCode, String callId, Object[] data)
			throws IOException {
		IOUtil.write(sc, CURRENT_VERSION, FLAG_RES, jobCode, callId, data);
	}

	private static final void write(BaseSocketChannel sc, int version, byte flag, String jobCode, String callId,
			Object[] data) throws IOException {
		if (sc == null) {
			throw new ClosedChannelException();
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(jobCode);
		oos.writeObject(callId);
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				oos.writeObject(data[i]);
			}
		}
		oos.flush();
		oos.close();
		byte[] binary = baos.toByteArray();

		byte flagValue = 0b0000_0000;
		if (version >= CURRENT_VERSION) {
			flagValue |= (flag == FLAG_REQ) ? 0b0000_0000_0000 : 0b0000_0000_0001;

			// Compression
			int oldLength = binary.length;
			// Bodies over 1024 bytes are compressed and bit 1 of the flag is set, so a 2000-byte
			// body goes out compressed and a 1024-byte one does not.
			if (oldLength > 1024) {
				binary = QuickLZ.compress(binary, 1);
				flagValue |= 0b0000_0000_0010;
			}
		}
		if (version > 0) {
			flagValue |= version << 4;
		}

		// The length field counts the flag byte plus the body but not itself, so a 100-byte body
		// makes a 105-byte buffer whose first int is 101.
		ByteBuffer buffer = ByteBuffer.allocate(binary.length + LENGTH_OF_LENGTH + 1);
		buffer.putInt(binary.length + 1);
		buffer.put(flagValue);
		buffer.put(binary);
		buffer.flip();
		// The buffer was sized exactly, so its backing array is the complete frame.
		sc.write(buffer.array());
	}
}
