package kr.obnetec.net;

import java.util.Map;

import kr.obnetec.net.http.HttpPacketFormatter;
import kr.obnetec.net.http.SoapPacketFormatter;

/**
 * Fields of an interface are implicitly public static final: INTERNAL_FORMATTER cannot be
 * reassigned, but its elements can.
 */
public interface Formatter {
	/**
	 * Key prefix for formatter entries in property maps.
	 */
	public static final String FORMATTER_PROPS_PREFIX = "formatter.";

	/**
	 * Direction names for sending and receiving.
	 */
	public static final String TYPE_SEND = "send";
	public static final String TYPE_RECV = "recv";


	/**
	 * Describe the content this formatter handles.
	 */
	public String getContentType();
	public String getContentEncoding();


	/**
	 * Body data indented if the format is xml.
	 */
	public boolean isContentIndenting();


	/**
	 * Initial properties of Formatter for an using in process time.
	 *
	 * @param props
	 * @throws Exception
	 */
	public void setProperties(Map<String, String> props) throws Exception;


	/**
	 * Read message data from the IO Channel object and deserialize to object.
	 * @param in
	 *
	 * @see #packetRead(IOChannel, NetData)
	 */
	public NetData packetRead(IOChannel in) throws Exception;


	/**
	 * Read message data from the IO Channel object and deserialize to object.
	 * @param in		IO Channel
	 * @param out		출력 데이터 객체에 일부 데이터를 첨부하기 위한 것이므로, null 이 입력될 수 있음.
	 * 					내부적으로 out 객체가 사용되는 경우에만 null check가 필요함.
	 */
	public NetData packetRead(IOChannel in, NetData out) throws Exception;


	/**
	 * Datas serialize and out to IO Channel.
	 *
	 * @param out			output channel.
	 * @param data			data to send.
	 * @return				success data length
	 * @see #serialize(Object)
	 */
	public int packetWrite(IOChannel out, Object data) throws Exception;


	/**
	 * Serialize datas.
	 *
	 * @param data			data to serialize.
	 * @return if success, serlized byte array. if fail, null.
	 * @see #packetWrite(IOChannel, Object)
	 */
	public byte[] serialize(Object data) throws Exception;


	/** Built-in formatter classes */
	public static Class[] INTERNAL_FORMATTER = {
		StreamBinFormatter.class,
		StreamFormatter.class,
		StreamFixedFormatter.class,
		VLengthFormatter.class,
		LineFormatter.class,
		StreamHeaderFormatter.class,
		SoapPacketFormatter.class,
		HttpPacketFormatter.class,
	};
}
