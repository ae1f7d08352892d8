package kr.obnetec.logic.action.net;

import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.net.NetData;

/**
 * {@link IoAction} 의 구현체로 텍스트 데이터를 사용하는 Action이다. 송신시 지정된 텍스트 문자열 내의
 * EnScript변수는 로직의 변수 값들로 치환한다.
 *
 */
public class TextIoAction extends IoAction {

    /**
     * EnLogic 로직 문서의 액션에 타입과 동일하게 기본 텍스트 문자열 데이터를 보내기 위해 사용되는 property name
     */
    public static final String SEND_DATA_PROPS_NAME = "sendData"; //$NON-NLS-1$

    /** 송신할 텍스트 문자열에 대한 문자열 치환 정보 */
    private Substitution sendData;

    /**
     * 액션 객체의 기본 설정 정보들을 설정한다. <br>
     * sendData 를 문자열 치환 처리로 준비한다.
     *
     * @param handler
     *            로직 핸들러 객체
     * @param id
     *            액션 ID
     * @param properties
     *            액션의 전체 property
     * @throws LogicException
     *             기본 설정 정보 설정 중에 에러가 발생한 경우
     */
    @Override
    public void init( LogicHandler handler, String id, Map<String , String> properties ) throws LogicException {

        super.init( handler, id, properties );

        // A missing property yields a blank substitution, and getSendData then returns null.
        sendData = new Substitution( properties.get( SEND_DATA_PROPS_NAME ) );
    }

    /**
     * 송신할 텍스트 문자열을 생성한다. 지정된 텍스트 문자열은 문자열 Substitution 을 이용하여 로직 변수,
     * 상수 값으로 치환된다.
     *
     * @param varMap
     *            로직 변수 데이터 맵
     * @param monitor
     *            액션 수행 중 로그를 기록하는 모니터 객체
     * @return 치환된 송신 텍스트 문자열. 지정된 텍스트가 없는 경우는 null 이다.
     * @throws Exception
     *             송신 데이터 재 구성 중 에러가 발생한 경우
     */
    @Override
    public Object getSendData( Map<String , Object> varMap, ExecuteMonitor monitor ) throws Exception {

        String sendDataCopy = null;

        // Blank text sends nothing, and null is returned.
        if( !sendData.isBlank() ) {
            sendDataCopy = sendData.getText( varMap );
            // Logs only when the text contained substitution tags, showing the template next to
            // the result.
            if( sendData.getTagCount() > 0 ) {
                if( monitor != null && monitor.isLogModDebug() ) {
                    monitor.debug( Messages.getString( "TextIoAction.sendDataFixed", sendData, sendDataCopy ) ); //$NON-NLS-1$
                }
            }
        }

        return sendDataCopy;
    }

    /**
     * 수신한 데이터를 문자열로 변환하여 반환한다. 변환된 문자열은 주어진 버퍼에도 추가된다.
     *
     * @param netData
     *            수신된 데이터
     * @param varMap
     *            로직 변수 데이터 맵
     * @param contents
     *            변환된 문자열이 추가되는 버퍼
     * @param monitor
     *            액션 수행 중 로그를 기록하는 모니터 객체
     * @return 수신한 데이터를 변환한 문자열. 수신 데이터가 없는 경우는 null 이다.
     * @throws Exception
     *             수신 데이터 조작 중 에러가 발생한 경우
     */
    @Override
    public Object getRecvData( NetData netData, Map<String , Object> varMap, StringBuffer contents, ExecuteMonitor monitor ) throws Exception {

        // Null data returns null and leaves the buffer unchanged.
        if( netData != null ) {
            String contentsString = netData.toStringBody();
            // The same string is appended to the caller's buffer and returned.
            contents.append( contentsString );
            return contentsString;
        }
        else {
            return null;
        }
    }
}
