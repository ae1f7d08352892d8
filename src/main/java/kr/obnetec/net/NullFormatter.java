package kr.obnetec.net;

/**
 * NullFormatter 포맷형식의 FormatTransformer
 * <BR>
 * 어떤 처리도 하지 않는다.
 */
public class NullFormatter extends BaseFormatter
{
	/**
	 * @CONSTRUCTOR
	 */
	public NullFormatter()
	{
		super();
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.BaseFormatter#packetRead(kr.obnetec.net.IOChannel, kr.obnetec.net.NetData)
	 */
	public NetData packetRead(IOChannel ioc, NetData netData) throws Exception
	{
		// Passes the data through unchanged.
		return netData;
	}

	/* (non-Javadoc)
	 * @see kr.obnetec.net.BaseFormatter#packetWrite(kr.obnetec.net.IOChannel, java.lang.Object)
	 */
	public int packetWrite(IOChannel ioc, Object data) throws Exception
	{
		// Writes nothing and reports 0 bytes written.
		return 0;
	}
}
