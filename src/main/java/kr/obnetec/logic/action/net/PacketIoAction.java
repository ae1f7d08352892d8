package kr.obnetec.logic.action.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.net.CompareGroup;
import kr.obnetec.net.InvalidContentTypeException;
import kr.obnetec.net.NetData;
import kr.obnetec.packet.PacketHandler;
import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;

import org.xml.sax.SAXException;

/**
 * {@link IoAction} 의 구현체로 EnSocket 패킷을 이용하는 Action이다.
 *
 */
public class PacketIoAction extends IoAction {

    /**
     * 송신할 일반 필드 매핑 정보의 property name prefix이다. EnScript에서 사용되는 이름앞에 prefix를 붙인
     * 이름으로 property 이름을 만든다.
     */
    public static final String MAPPING_FIELD_PREFIX = "_MAPPING_"; //$NON-NLS-1$

    /**
     * 송신할 일반 필드 매핑 정보의 property name prefix의 길이
     */
    public static final int MAPPING_FIELD_PREFIX_LENGTH = MAPPING_FIELD_PREFIX.length();

    /**
     * 송신할 일반 데이터로부터 패킷 데이터를 생성할 때 사용할 xml기반 패킷 정의된 xml의 위치 property name
     */
    public static final String SEND_PACKET_PATH_PROPS_NAME = "sendPacketPath"; //$NON-NLS-1$

    /** 송신할 일반 데이터로부터 패킷 데이터를 생성할 때 사용할 xml기반 패킷 정의된 xml의 위치 */
    private Substitution sendPacketPath;

    /**
     * 송신할 일반 데이터의 로직 변수, 상수의 필드명과 팬킷의 필드 사이의 매핑 정보 테이블
     */
    private Map<String, ExpressionResolver> mappingTable;

    /**
     * 수신한 데이터로부터 일반 데이터를 생성할 때 사용할 xml기반 패킷 정의를 결정하기 위한 비교 조건들 정보
     */
    private CompareGroup[] compareGroups;

    /**
     * 액션 객체의 기본 설정 정보들을 설정한다. EnScript로 기술된 매핑 정보를 {@link ExpressionResolver} 객체로
     * 생성한다.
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
        sendPacketPath = new Substitution( properties.get( SEND_PACKET_PATH_PROPS_NAME ) );

        // Iterates over a copy of the key array. Each key that starts with the prefix defines one
        // mapping, and the packet field name is whatever follows the prefix. For example,
        // "_MAPPING_user.name" maps to field "user.name".
        for( String key : properties.keySet().toArray( new String[0] ) ) {
            if( key.startsWith( MAPPING_FIELD_PREFIX ) ) {
                String value = properties.get( key );
                String fieldName = key.substring( MAPPING_FIELD_PREFIX_LENGTH );

                // The table stays null when no key carries the prefix. getSendData uses that null
                // to skip mapping entirely.
                if( mappingTable == null ) {
                    mappingTable = new HashMap<>();
                }

                // With a null handler, mapping entries are silently dropped. The table is still
                // created empty, though, so getSendData takes the mapping branch with nothing to
                // evaluate.
                if( handler != null ) {
                    try {
                        mappingTable.put( fieldName, new ExpressionResolver( value, handler.getKeyWordTable() ) );
                    }
                    catch( Exception e ) {
                        // A bad expression fails init, and the message carries the offending
                        // expression text.
                        throw new LogicException( Messages.getString( "PacketIoAction.expressionError", value ), e ); //$NON-NLS-1$
                    }
                }
            }
        }

        // May yield null or an empty array. validateError and getRecvData both treat either case
        // as "no receive definition".
        compareGroups = CompareGroup.getCompareGroups( properties );
    }

    /**
     * 액션 객체의 설정 정보를 점검하고, 설정 에러에 대한 메시지 문자열을 반환한다. {@link IoAction} 의
     * {@link IoAction#isSendAction()} 메소드와 {@link IoAction#isRecvAction()}
     * 메소드를 사용하여 송신 액션인지 수신 액션인지 여부를 확인한다. 각각의 action 타입에 따라 요구되는 속성 정보가 모두 있는 지 확인하고 없는
     * 경우 메시지 문자열을 생성한다.
     *
     * @return 설정값 확인 후 에러가 있는 경우 메시지를 반환한다. 정상적인 경우는 null 이다.
     */
    @Override
    public String validateError() {

        String error = super.validateError();

        // Errors from the base class take precedence over the checks below.
        if( !EnUtility.isBlank( error ) ) {
            return error;
        }

        if( isSendAction() ) {
            // Checks the raw property rather than sendPacketPath, so a missing or blank path is
            // caught here even though init already wrapped it.
            if( EnUtility.isBlank( properties.get( SEND_PACKET_PATH_PROPS_NAME ) ) ) {
                return Messages.getString( "PacketIoAction.sendPacketPathIsBlank" ); //$NON-NLS-1$
            }
        }

        if( isRecvAction() ) {
            // Derives the groups from properties if init has not set them yet.
            if( compareGroups == null ) {
                compareGroups = CompareGroup.getCompareGroups( properties );
            }
            if( compareGroups == null || compareGroups.length == 0 ) {
                return Messages.getString( "PacketIoAction.recvPacketPathIsBlank" ); //$NON-NLS-1$
            }
        }

        return null;
    }

    /**
     * 변수 데이터 맵에 저장된 송신할 일반 데이터를 패킷 포맷으로 생성하기 위해 데이터를 재 구성한다. 송신할 데이터는 변수 데이터에서
     * 현재 액션 ID로 조회할 수 있다. EnScript 표현식의 로직 변수, 상수 값으로 데이터를 재 구성한다.
     *
     * @param varMap
     *            로직 변수 데이터 맵
     * @param monitor
     *            액션 수행 중 로그를 기록하는 모니터 객체
     * @return 패킷 포맷으로 생성된 송신 데이터
     * @throws Exception
     *             송신 데이터 재 구성 중 에러가 발생한 경우
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object getSendData( Map<String , Object> varMap, ExecuteMonitor monitor ) throws Exception {

        Map<String , Object> dataMap = null;

        // The data to send is looked up in varMap under this action's id. A value that is not a
        // Map is ignored.
        Object obj = varMap.get( id );
        if( obj != null && obj instanceof Map<?, ?> ) {
            dataMap = (Map<String , Object> )obj;
        }

        // Mapped values are written into dataMap. When a Map was stored under id, that same map is
        // modified, so the values remain visible there after sending.
        if( mappingTable != null ) {
            if( dataMap == null ) {
                dataMap = new LinkedHashMap<>();
            }

            boolean logModDebug = ( monitor != null && monitor.isLogModDebug() );
            // Collects only the mapped values so the debug log can show them apart from the full
            // data map. It is built only when debug logging is on.
            Map<String , Object> tempMap = logModDebug ? new LinkedHashMap<>() : null;
            Object value;

            for( String fieldName : mappingTable.keySet().toArray( new String[mappingTable.size()] ) ) {
                ExpressionResolver expression = mappingTable.get( fieldName );
                if( expression != null ) {
                    // The mapping key is resolved against varMap first. The resolved name is what
                    // gets logged and written.
                    fieldName = EnUtility.getFixedString( fieldName, varMap );
                    value = expression.evaluate( varMap );
                    if( tempMap != null ) {
                        tempMap.put( fieldName, value );
                    }
                    EnBeanUtility.setFieldValueDrillDown( dataMap, fieldName, value );
                }
            }

            if( logModDebug ) {
                monitor.debug( Messages.getString( "PacketIoAction.mappingValue", tempMap, dataMap ) ); //$NON-NLS-1$
            }

        }
        else {
            // Without mappings and without data under id, the whole variable map is formatted into
            // the packet.
            if( dataMap == null ) {
                dataMap = varMap;
            }
        }

        PacketHandler packetHandler = makePacketHandler( handler, varMap, monitor, sendPacketPath );

        // A null formatter passes null content type and charset on to formatPacket.
        String contentType = sendFormater != null ? sendFormater.getContentType() : null;
        String charsetName = sendFormater != null ? sendFormater.getContentEncoding() : null;

        try {
            return NetData.formatPacket( packetHandler, contentType, dataMap, charsetName );
        }
        catch( InvalidContentTypeException e ) {
            // The message names the content type that was rejected.
            throw new LogicException( Messages.getString( "PacketIoAction.invalidContentType", contentType ) ); //$NON-NLS-1$
        }
    }

    /**
     * EnSocket 패킷 포맷으로 수신된 데이터를 일반 데이터로 생성한다. 수신된 패킷의 바이트 스트림 데이터를 패킷정의에 따라 필드들로
     * 해석된 객체를 생성한다.
     *
     * @param data
     *            수신된 데이터
     * @param varMap
     *            로직 변수 데이터 맵
     * @param text
     *            사용된 패킷 정의 문서의 경로가 추가되는 버퍼
     * @param monitor
     *            액션 수행 중 로그를 기록하는 모니터 객체
     * @return 수신된 데이터를 변환된 일반 데이터. 비교 조건이 없는 경우는 null 이다.
     * @throws Exception
     *             수신 패킷 데이터 조작 중 에러가 발생한 경우
     */
    @Override
    public Object getRecvData( NetData data, Map<String , Object> varMap, StringBuffer text, ExecuteMonitor monitor ) throws Exception {

        // Without compare conditions no definition can be chosen, so null is returned and the data
        // is left unparsed.
        if( compareGroups == null || compareGroups.length == 0 ) {
            return null;
        }

        // Chooses the packet definition path from the received data and the variables. A blank
        // result means no condition matched.
        String packetPath = CompareGroup.getPath( null, compareGroups, data, varMap );

        if( EnUtility.isBlank( packetPath ) ) {
            throw new LogicException( Messages.getString( "PacketIoAction.cannotFindRecvPacket" ) ); //$NON-NLS-1$
        }

        if( monitor != null && monitor.isLogModDebug() ) {
            monitor.debug( Messages.getString( "PacketIoAction.recvPacketPath", packetPath ) ); //$NON-NLS-1$
        }

        PacketHandler packetHandler = makePacketHandler( handler, varMap, monitor, new Substitution( packetPath ) );
        // The caller's buffer receives the path of the definition actually used.
        text.append( packetHandler.getDocumentPath() );

        String contentType = recvFormater != null ? recvFormater.getContentType() : null;
        String charsetName = recvFormater != null ? recvFormater.getContentEncoding() : null;

        try {
            return NetData.parsePacket( packetHandler, contentType, charsetName, data.content );
        }
        catch( InvalidContentTypeException e ) {
            throw new LogicException( Messages.getString( "PacketIoAction.invalidContentType", contentType ) ); //$NON-NLS-1$
        }
    }

    /**
     * Resolves the path template against varMap and builds a handler that reads packet definitions
     * through the logic handler. handler must be non-null whenever the returned object looks up a
     * packet.
     */
    public static PacketHandler makePacketHandler( LogicHandler handler, Map<String , Object> varMap, ExecuteMonitor monitor, Substitution path ) throws IOException, SAXException {
        String packetPath = path.getText( varMap );
        // Logs only when the path contained substitution tags, showing the template next to the
        // resolved path.
        if( path.existTag() ) {
            if( monitor != null && monitor.isLogModDebug() ) {
                monitor.debug( Messages.getString( "PacketIoAction.packetPathFixed", path, packetPath ) ); //$NON-NLS-1$
            }
        }
        // 패킷 정의 문서는 로직 핸들러를 통해 조회한다.
        return new PacketHandler( null, PacketHandler.getPath( packetPath ) ) {
            @Override
            public boolean existPacket( String name ) {
                return handler.existPacket( name );
            }

            @Override
            public byte[] getPacketContents( String name ) throws IOException {
                return handler.getPacketContents( name );
            }
        };
    }

}
