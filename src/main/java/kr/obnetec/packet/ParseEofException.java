package kr.obnetec.packet;

import kr.obnetec.packet.format.FormatElement;

/**
 * Format Element에 설정된 길이만큼 Source가 존재하지 않아 문제가 발생할 경우 예외 처리를 위한 컨테이너
 */
public class ParseEofException extends ParseException {
	private static final long	serialVersionUID = -3286511526153561475L;

	/**
	 * "Message"를 가진 새로운 객체를 생성한다.
	 * 
	 * @param msg					예외 메시지
	 * @param linkedDocument		작성 중인 문서의 명칭
	 * @param source				작업한 Source
	 * @param parsedData			파싱한 데이터
	 */
	ParseEofException(String msg, String linkedDocument, FormatElement source, Object parsedData) {
		// Package-private, so only this package creates it; parsedData stays reachable through
		// getParsedData.
		super(msg, linkedDocument, source, parsedData);
	}
}
