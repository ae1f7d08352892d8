package kr.obnetec.logic.action.ftp;

import kr.obnetec.logic.Closeable;
import kr.obnetec.logic.ExecuteMonitor;

/**
 * 서버 연결 실행 컨텍스트 객체
 * 
 * 자원 닫기를 위해 Closeable 객체로 생성한다.
 * 
 */
public class ConnectionWrapper implements Closeable {
    /**
     * Read directly by CopyAction. It is null once closed.
     */
    public FtpConnection connection;

    ConnectionWrapper(FtpConnection connection) {
        this.connection = connection;
    }

    @Override
    public String getObjectInfo() {
        return toString();
    }

    /**
     * 자원 종료 여부 반환
     * 
     * @return true 리소스 종료
     */
    @Override
    public boolean isClosed() {
        if (connection == null) {
            return true;
        }
        return false;
    }

    /**
     * 리소스 닫기
     * 
     * @param monitor 모니터 정보
     * @throws Exception 실행 오류
     */
    @Override
    public void close(ExecuteMonitor monitor) throws Exception {
        // A second close does nothing. Once the field is cleared, isClosed is true and toString is
        // empty.
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * 연결 정보 반환
     */
    @Override
    public String toString() {
        return connection != null ? connection.toString() : "";
    }
}
