package kr.obnetec.logic.action.etl;

import kr.obnetec.logic.BaseAction;

/**
 * Shared key names for the ETL actions. FROM_ keys describe the source side and TO_ keys the
 * destination side. The file sources and sinks read even the _VAR_NAME keys from the properties
 * map.
 */
public abstract class EtlBaseAction extends BaseAction {

	/**
	 * Single-letter file-type codes for Excel, CSV and formatted (column-defined) files.
	 */
	public final static String FILE_TYPE_EXCEL = "E";
	public final static String FILE_TYPE_CSV = "C";
	public final static String FILE_TYPE_FORMATED = "F";

	public final static String FROM_CONNECTION_NAME_PROPS_NAME = "fromConnName";		// 출발 DB 커넥션 이름
	public final static String FROM_CONNECTION_JNDI_NAME_PROPS_NAME = "fromConnJndiName";		// 출발 JNDI DataSource 이름
	public final static String FROM_CONNECTION_DRIVER_PATH_PROPS_NAME = "fromConnDriverPath";	// 출발 Driver Class Jar 파일 이름
	public final static String FROM_CONNECTION_DRIVER_CLASS_PROPS_NAME = "fromConnDriverClass";// 출발 Driver 클래스 이름
	public final static String FROM_CONNECTION_URL_PROPS_NAME = "fromConnUrl";	// 출발 JDBC URL
	public final static String FROM_CONNECTION_USER_PROPS_NAME = "fromConnUser";	// 출발 로그인 계정
	public final static String FROM_CONNECTION_PASSWORD_PROPS_NAME = "fromConnPassword";	// 출발 로그인 패스워드
	public final static String FROM_SQL_PROPS_NAME = "fromSql";		// 출발 데이터 조회 SQL
	public final static String FROM_SQL_FETCH_COUNT_VAR_NAME = "fromFetchCount";
	public final static String FROM_DELETE_VAR_NAME = "fromDelete";	// 데이터 이동 시 원본 데이터 삭제

	public final static String TO_CONNECTION_NAME_PROPS_NAME = "toConnName";
	public final static String TO_CONNECTION_JNDI_NAME_PROPS_NAME = "toConnJndiName";	// 도착 JNDI DataSource 이름
	public final static String TO_CONNECTION_DRIVER_PATH_PROPS_NAME = "toConnDriverPath";
	public final static String TO_CONNECTION_DRIVER_CLASS_PROPS_NAME = "toConnDriverClass";
	public final static String TO_CONNECTION_URL_PROPS_NAME = "toConnUrl";		// 도착 JDBC URL
	public final static String TO_CONNECTION_USER_PROPS_NAME = "toConnUser";	// 도착 로그인 계정
	public final static String TO_CONNECTION_PASSWORD_PROPS_NAME = "toConnPassword";// 도착 로그인 패스워드
	public final static String TO_SQL_PROPS_NAME = "toSql";	// 도착 자료 입력 SQL
	public final static String TO_SQL_BATCH_COUNT_VAR_NAME = "toBatchCount";	// 도착 Batch 실행 단위

	/**
	 * A blank or missing address means the path is a local file, and no FTP connection is opened.
	 */
	public final static String FROM_SERVER_ADDRESS_PROPS_NAME = "fromServerAddress";	// 출발 FTP 서버 주소
	public final static String FROM_SERVER_JNDI_NAME_PROPS_NAME = "fromServerJndiName";// 출발 FTP JNDI DataSource 이름
	public final static String FROM_SERVER_PORT_PROPS_NAME = "fromServerPort";		// 출발 FTP 서버 포트
	public final static String FROM_USERID_PROPS_NAME = "fromUserId";		// 출발 FTP 서버 계정 ID
	public final static String FROM_PASSWORD_PROPS_NAME = "fromPassword";		// 출발 FTP 서버 계정 패스워드
	public final static String FROM_TRANSFER_TYPE_PROPS_NAME = "fromTransferType";		// 출발 FTP 서버 전송 형식
	public final static String FROM_SERVER_CONN_TYPE_PROPS_NAME = "fromServerType";	// 출발 FTP 서버 접속 유형
	/**
	 * Only the exact value "true" turns passive mode on. Any other non-blank value, such as "TRUE"
	 * or "yes", leaves it off.
	 */
	public final static String FROM_SERVER_PASSIVE_PROPS_NAME = "fromServerPassive";	// 출발 FTP 서버 Passive Mode 접속
	/**
	 * Its value names a variable holding a ConnectionWrapper. When that variable resolves, its
	 * connection is reused and is not closed by the source.
	 */
	public final static String FROM_FTP_CLIENT_VAR_NAME = "fromFtpClientName";	// 출발 기존에 열린 FTP Client 변수 명
	public final static String FROM_FILE_PATH_VAR_NAME = "fromFilePath";	// 출발 파일 경로 (FTP 서버 접속 시 FTP 서버 상의 경로)
	public final static String FROM_FILE_TYPE_VAR_NAME = "fromFileType";	// 출발 파일 타입 (Excel, CSV, Format)
	public final static String FROM_FILE_FORMAT_VAR_NAME = "fromFileFormat";// 출발 파일 형식 (Format일 경우의 Column 정의)
	public final static String FROM_FILE_DELETE_VAR_NAME = "fromFileDelete";	// 원본 파일 삭제

	public final static String TO_SERVER_ADDRESS_PROPS_NAME = "toServerAddress";	// 도착 FTP 서버 주소
	public final static String TO_SERVER_JNDI_NAME_PROPS_NAME = "toServerJndiName";// 도착 FTP JNDI DataSource 이름
	public final static String TO_SERVER_PORT_PROPS_NAME = "toServerPort";		// 도착 FTP 서버 포트
	public final static String TO_USERID_PROPS_NAME = "toUserId";		// 도착 FTP 서버 계정 ID
	public final static String TO_PASSWORD_PROPS_NAME = "toPassword";		// 도착 FTP 서버 계정 패스워드
	public final static String TO_TRANSFER_TYPE_PROPS_NAME = "toTransferType";		// 도착 FTP 서버 전송 형식
	public final static String TO_SERVER_CONN_TYPE_PROPS_NAME = "toServerType";	// 도착 FTP 서버 접속 유형
	public final static String TO_SERVER_PASSIVE_PROPS_NAME = "toServerPassive";	// 도착 FTP 서버 Passive Mode 접속
	/**
	 * Works like the source-side key: a resolved connection is reused and left open when the sink
	 * closes.
	 */
	public final static String TO_FTP_CLIENT_VAR_NAME = "toFtpClientName";	// 도착 기존에 열린 FTP Client 변수 명
	public final static String TO_FILE_PATH_VAR_NAME = "toFilePath";	// 도착 파일 경로 (FTP 서버 접속 시 FTP 서버 상의 경로)
	public final static String TO_FILE_TYPE_VAR_NAME = "toFileType";	// 도착 파일 타입 (Excel, CSV, Format)
	public final static String TO_FILE_FORMAT_VAR_NAME = "toFileFormat";// 도착 파일 형식 (Format일 경우의 Column 정의)
	public final static String TO_FILE_OVERWRITE_VAR_NAME = "toFileOverwrite";// 도착 파일 덮어쓰기 허용


}
