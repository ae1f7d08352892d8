package kr.obnetec.net;

import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.log.ILogger;
import kr.obnetec.util.EnUtility;

public abstract class HeaderFormatter extends BaseFormatter {
	/** Formatter에서 내부 사용용도를 위해 사용하기 위한 key prefix */
	public static final String HEADER_KEY_PREFIX = "_HEADER_";


	/** stream 조회시 사용하는 버퍼 크기. */
	// 기본값은 1024*1024 임.
	private int bufferSize = 1024 * 1024;


	//  ###########################
	//  Public Methods
	//  ###########################

	/**
	 * @param props
	 * @throws Exception
	 */
	public void setProperties(Map<String, String> props) throws Exception {
		super.setProperties(props);

		String value = props.get("bufferSize");
		if(!EnUtility.isBlank(value)) {
			try {
				// A value that does not parse is ignored and the previous size, 1048576 bytes by
				// default, stays.
				bufferSize = Integer.parseInt(value);
			} catch(Exception e) {
			}
		}
	}


	/**
	 * @param log
	 * @param property
	 * @param value
	 * @param newValue
	 */
	public static void printRefinedMessage(ILogger log
			, String property
			, Substitution value
			, String newValue)
	{
		// Writes at debug level without checking it; log and value must not be null.
		log.debug(Messages.getString("HeaderFormatter.valueRefined"
				, property, value.getOriginal(), newValue));
	}


	//  ###########################
	//  Getters & Setters
	//  ###########################

	/**
	 * 전문 내의 데이터를 조회하기 위한 용도의 버퍼 데이터 크기.
	 *
	 * @see #bufferSize
	 */
	public int getBufferSize() {
		return bufferSize;
	}


	/**
	 * bufferSize의 값을 정할 때 이 값이 사용된다.
	 *
	 * @param bufferSize the bufferSize to set
	 */
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
}
