package kr.obnetec.logic.action.ftp;

import java.util.Map;

import kr.obnetec.logic.Closeable;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;

/**
 * 원격 서버를 연결한다.
 * 
 * 변수명으로 참조하기 위해 <code>closeable</code>로 구성된다.
 * 
 */
public class ConnectAction extends FtpAction {
    /** 마지막 연결 정보 문자열 */
    private String conName;

    @Override
    public String executeAction(Map<String, Object> context, ExecuteMonitor monitor, LogicExecuteContext executeContext)
            throws Exception {
        ConnectionWrapper connWrapper = new ConnectionWrapper(getFTPConnection(context, monitor));
        // Captured for toString, so the text stays even after the connection is closed.
        conName = connWrapper.toString();

        // 종료할 때 알 수 있도록 closeable에 등록 및 컨텍스트에 설정
        Object beforeConnObj = context.put(id, connWrapper);
        if (beforeConnObj != null && beforeConnObj instanceof Closeable) {
            LogicHandler.close((Closeable) beforeConnObj, monitor, executeContext);
        }
        // Registered with the execute context so it is closed together with its other closeables.
        executeContext.addCloseable(connWrapper);
        return null;
    }

    @Override
    public String toString() {
        return conName == null ? "" : conName;
    }
}
