package kr.obnetec.packet;

import kr.obnetec.packet.format.FormatElement;

public class ParseException extends PacketException {
	private static final long serialVersionUID = 7149219129314131623L;

	/**
	 * Null when one of the constructors without parsedData was used, until setParsedData is
	 * called.
	 */
	private Object	parsedData;

	/**
	 * "Message"를 가진 새로운 객체를 생성한다.
	 * 
	 * @param msg					예외 메시지
	 * @param linkedDocument		작업 중인 문서의 명칭
	 * @param source				작업한 Source
	 * @param parsedData			파싱한 데이터
	 */
	public ParseException(String msg, String linkedDocument, FormatElement source, Object parsedData) {
		// The parent appends the layout position to the message when source is not null.
		super(msg, linkedDocument, source);
		this.parsedData = parsedData;
	}

	/**
	 * "Message"의 발생 원인이 되는 "Cause"를 가진 새로운 객체를 생성한다.
	 * 
	 * @param msg					예외 메시지
	 * @param linkedDocument		작업 중인 문서의 명칭
	 * @param source				작업한 Source
	 * @param parsedData			파싱한 데이터
	 * @param cause					이 예외를 발생한 Throwable 객체로 허용되지 않는다면 <code>null</code>
	 */
	public ParseException(String msg, String linkedDocument, FormatElement source, Object parsedData, Throwable cause) {
		super(msg, linkedDocument, source, cause);
		this.parsedData = parsedData;
	}

	/**
	 * "Message"를 가진 새로운 객체를 생성한다.
	 * 
	 * @param msg					예외 메시지
	 * @param linkedDocument		작업 중인 문서의 명칭
	 * @param source				작업한 Source
	 */
	public ParseException(String msg, String linkedDocument, FormatElement source) {
		// parsedData is left null by this constructor.
		super(msg, linkedDocument, source);
	}

	/**
	 * "Message"의 원인이 되는 "Cause"를 가진 새로운 객체를 생성한다.
	 * 
	 * @param msg					예외 메시지
	 * @param linkedDocument		작업 중인 문서의 명칭
	 * @param source				작업한 Source
	 * @param cause					이 예외를 발생한 Throwable 객체로 허용되지 않는다면 <code>null</code>
	 */
	public ParseException(String msg, String linkedDocument, FormatElement source, Throwable cause) {
		// parsedData is left null here too; it can be attached later with setParsedData.
		super(msg, linkedDocument, source, cause);
	}

	/**
	 * 작업한 데이터를 조회한다.
	 * 
	 * @return 작업한 데이터
	 */
	public Object getParsedData() {
		return parsedData;
	}

	/**
	 * 지정된 값을 작업한 데이터를 설정한다.
	 * 
	 * @param parsedData 작업한 데이터
	 */
	public void setParsedData(Object parsedData) {
		// Replaces any data given at construction; null is accepted.
		this.parsedData = parsedData;
	}
}
