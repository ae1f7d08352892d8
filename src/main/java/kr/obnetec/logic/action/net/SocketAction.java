package kr.obnetec.logic.action.net;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.channels.ServerSocketChannel;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.BaseAction;
import kr.obnetec.logic.ExceptionInfo;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.net.BaseServerSocketChannel;
import kr.obnetec.net.BaseSocketChannel;
import kr.obnetec.util.EnUtility;

/**
 * {@link BaseAction} 추상 클래스의 구현체로 Socket 통신을 유기적으로 연결하는 Action을 정의한다. socket 통신을 위한
 * host와 port 정보의 property를 정의하고 문자열 치환 속성들을 지정한다. 또한 socket 통신을 위한 {@link BaseSocketChannel},
 * {@link BaseServerSocketChannel} 객체의 생성 작업도 처리한다.
 *
 */
public abstract class SocketAction extends BaseAction {

    /** socket 통신을 위한 호스트 또는 IP 정보를 정하는 property name */
    public static final String HOST_PROPS_NAME = "host"; //$NON-NLS-1$

    /** socket 통신을 위한 포트 정보를 정하는 property name */
    public static final String PORT_PROPS_NAME = "port"; //$NON-NLS-1$

    /** socket 읽기 동작 시간 초과 정보를 정하는 property name */
    public static final String TIMEOUT_PROPS_NAME = "timeout"; //$NON-NLS-1$

    /** 지정된 포트를 다시 점유하기 위한 socket 옵션 정보를 정하는 property name */
    public static final String REUSE_ADDRESS_PROPS_NAME = "reuseAddress"; //$NON-NLS-1$

    /**
     * SSL 접속을 사용하기 위한 SSLSocket 객체를 사용하기 위한 SSL 접속 사용 여부를 지정하는 property
     * name
     */
    public static final String SSL_PROPS_NAME = "ssl"; //$NON-NLS-1$

    /** socket 접속을 위한 host 문자열 치환 정보 */
    protected Substitution host;

    /** socket 접속을 위한 port 문자열 치환 정보 */
    protected Substitution port;

    /** socket 읽기 동작 시간 초과 정보값 */
    protected int timeout;

    /** 지정된 포트를 다시 점유하기 위한 socket 옵션 정보값 */
    protected boolean reuseAddr = true;

    /** SSLSocket 객체를 사용하기 위한 SSL 접속 사용 여부 정보값 */
    protected boolean ssl = false;

    /**
     * socket 통신을 위한 host, port 와 property 설정에 따른 문자열 치환을 위한 템플릿을 준비하고, 소켓 읽기 동작의
     * 시간을 위한 socket의 오픈 옵션을 확인하여 설정한다.
     *
     * @param handler
     *            현재 로직의 컨텍스트를 유지하는 {@link LogicHandler} 객체
     * @param id
     *            로직 문서 내에서 현재 액션의 유일 ID 값
     * @param properties
     *            로직 문서 내에 지정된 현재 액션에 대한 모든 속성 맵
     * @throws LogicException
     *             기본 설정 처리 중 에러가 발생한 경우
     */
    @Override
    public void init( LogicHandler handler, String id, Map<String , String> properties ) throws LogicException {

        super.init( handler, id, properties );

        host = new Substitution( properties.get( HOST_PROPS_NAME ) );

        port = new Substitution( properties.get( PORT_PROPS_NAME ) );

        // A blank timeout leaves 0, which means no read timeout is set. A non-integer value fails
        // init.
        String str = properties.get( TIMEOUT_PROPS_NAME );
        if( !EnUtility.isBlank( str ) ) {
            try {
                timeout = Integer.parseInt( str );
            }
            catch( NumberFormatException e ) {
                throw new LogicException( Messages.getString( "SocketAction.invalidTimeoutValue", str ) ); //$NON-NLS-1$
            }
        }

        str = properties.get( REUSE_ADDRESS_PROPS_NAME );
        if( !EnUtility.isBlank( str ) ) {
            // Only the exact, case-sensitive text "true" enables the option; any other non-blank
            // text disables it. A blank value keeps the default of true.
            reuseAddr = "true".equals( str ); //$NON-NLS-1$
        }

        str = properties.get( SSL_PROPS_NAME );
        if( !EnUtility.isBlank( str ) ) {
            // Same parsing rule as reuseAddress, but the default is false.
            ssl = "true".equals( str ); //$NON-NLS-1$
        }
    }

    /**
     * 액션 객체의 설정 정보를 점검하고, 설정 에러에 대한 메시지 문자열을 반환한다. socket통신의 두가지 연결 방식(connect,
     * bind)에 따라서 확인 작업이 구분되어 관리된다. socket 통신을 위한 host와 port 속성 모두가 있는 지 확인하고
     * 없는 경우 메시지 문자열을 생성한다.
     *
     * @return 설정값 확인 후 에러가 있는 경우 메시지를 반환한다. 정상적인 경우는 null 이다.
     */
    @Override
    public String validateError() {

        String error = super.validateError();
        if( !EnUtility.isBlank( error ) ) {
            return error;
        }

        // Subclasses override isHostCheck to skip these checks and isServer to allow a blank host,
        // which a server binds on all local addresses.
        if( isHostCheck() ) {
            if( !isServer() && host.isBlank() ) {
                return Messages.getString( "SocketAction.hostIsBlank" ); //$NON-NLS-1$
            }
            if( port.isBlank() ) {
                return Messages.getString( "SocketAction.portIsBlank" ); //$NON-NLS-1$
            }
        }

        return null;
    }

    protected boolean isServer() {
        return false;
    }

    protected boolean isHostCheck() {
        return true;
    }

    /**
     * 현재 액션의 socket 설정 정보를 이용하여 {@link BaseSocketChannel} 객체를 생성하고 주어진 호스트와 포트로
     * 접속한다.
     *
     * @param varMap
     *            변수 데이터 맵
     * @param monitor
     *            액션 수행 중 로그를 기록하는 모니터 객체
     * @return 현재 액션의 설정 정보에 따라 연결된 socket 채널 객체
     * @throws LogicException
     *             socket 채널 객체 생성 중 에러가 발생한 경우
     */
    protected BaseSocketChannel makeBaseSocketChannel( Map<String , Object> varMap, ExecuteMonitor monitor ) throws LogicException {

        String hostStr = null;
        String portStr = null;
        int portNum = 0;

        try {
            hostStr = host.getText( varMap );
            portStr = port.getText( varMap );
            if( monitor != null && monitor.isLogModDebug() ) {
                if( host.existTag() ) {
                    monitor.debug( Messages.getString( "ConnectAction.settingFixed", HOST_PROPS_NAME, host, hostStr ) ); //$NON-NLS-1$
                }
                if( port.existTag() ) {
                    monitor.debug( Messages.getString( "ConnectAction.settingFixed", PORT_PROPS_NAME, port, portStr ) ); //$NON-NLS-1$
                }
            }
            // Any failure in resolving the templates or parsing the port is reported with both the
            // templates and the resolved texts.
            portNum = Integer.parseInt( portStr );
        }
        catch( Exception e ) {
            throw new LogicException( Messages.getString( "ConnectAction.connetionInfoParseError", host + ":" + port, hostStr, portStr ), e ); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // No name is passed, so a new connection is always made.
        return getBaseSocketChannel( null, hostStr, portNum, reuseAddr, ssl, timeout, monitor );
    }

    public static BaseSocketChannel getBaseSocketChannel( String name, String host, int port, boolean reuseAddr, boolean ssl, int timeout, ExecuteMonitor monitor ) throws LogicException {

        // With a name, a non-null lookup result is returned as is. A null result falls through to
        // a new connection. A failed lookup is fatal only when no host is given; otherwise it is
        // logged as a warning and a connection is made.
        if( !EnUtility.isBlank( name ) ) {
            InitialContext context = null;
            try {
                context = new InitialContext();
                BaseSocketChannel channel = (BaseSocketChannel) context.lookup( name );
                if( channel != null ) {
                    return channel;
                }
            }
            catch( NamingException e ) {
                if( EnUtility.isBlank( host ) ) {
                    throw new LogicException( Messages.getString( "SocketAction.nameNotFound", name ), e ); //$NON-NLS-1$
                }
                monitor.warn( Messages.getString( "SocketAction.nameNotFound", name ) ); //$NON-NLS-1$
            }
            finally {
                try {
                    // The empty catch also absorbs the failure when the context was never created.
                    context.close();
                }
                catch( Exception e ) {
                }
            }
        }

        try {
            BaseSocketChannel channel = new BaseSocketChannel( false );
            // The timeout is in milliseconds, and the read timeout is set in whole seconds. For
            // example, 2500 gives 2 seconds, while 1 to 999 gives 0. The connect call receives the
            // value unchanged.
            if( timeout > 0 ) {
                channel.setReadTimeoutSecond( timeout / 1000 );
            }
            channel.setSsl( ssl );
            // A false result from connect becomes a LogicException. An IOException is wrapped
            // below with the same host:port text.
            if( !channel.connect( new InetSocketAddress( host, port ), null, 0, 0, reuseAddr, timeout ) ) {
                throw new LogicException( Messages.getString( "SocketAction.connectFailToServer", host + ":" + port ) ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if( monitor != null && monitor.isLogModDebug() ) {
                monitor.debug( Messages.getString( "SocketAction.clientCreated", host + ":" + port, channel ) ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return channel;
        }
        catch( IOException e ) {
            throw new LogicException( Messages.getString( "SocketAction.cannotConnectToServer", host + ":" + port ), e ); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    protected BaseServerSocketChannel makeBaseServerSocketChannel( Map<String , Object> varMap, ExecuteMonitor monitor ) throws LogicException {

        String hostStr = null;
        String portStr = null;
        int portNum = 0;

        try {
            hostStr = host.getText( varMap );
            portStr = port.getText( varMap );
            if( monitor != null && monitor.isLogModDebug() ) {
                if( host.existTag() ) {
                    monitor.debug( Messages.getString( "ConnectAction.settingFixed", HOST_PROPS_NAME, host, hostStr ) ); //$NON-NLS-1$
                }
                if( port.existTag() ) {
                    monitor.debug( Messages.getString( "ConnectAction.settingFixed", PORT_PROPS_NAME, port, portStr ) ); //$NON-NLS-1$
                }
            }
            portNum = Integer.parseInt( portStr );
        }
        catch( Exception e ) {
            throw new LogicException( Messages.getString( "ConnectAction.connetionInfoParseError", host + ":" + port, hostStr, portStr ), e ); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // No name is passed, so a new server socket is always bound.
        return getBaseServerSocketChannel( null, hostStr, portNum, reuseAddr, monitor );
    }

    public static BaseServerSocketChannel getBaseServerSocketChannel( String name, String host, int port, boolean reuseAddr, ExecuteMonitor monitor ) throws LogicException {

        // Follows the same lookup and fallback rules as getBaseSocketChannel.
        if( !EnUtility.isBlank( name ) ) {
            InitialContext context = null;
            try {
                context = new InitialContext();
                BaseServerSocketChannel channel = (BaseServerSocketChannel) context.lookup( name );
                if( channel != null ) {
                    return channel;
                }
            }
            catch( NamingException e ) {
                if( EnUtility.isBlank( host ) ) {
                    throw new LogicException( Messages.getString( "SocketAction.nameNotFound", name ), e ); //$NON-NLS-1$
                }
                monitor.warn( Messages.getString( "SocketAction.nameNotFound", name ) ); //$NON-NLS-1$
            }
            finally {
                try {
                    context.close();
                }
                catch( Exception e ) {
                }
            }
        }

        try {
            InetSocketAddress isa = null;
            // A blank host binds the wildcard address on the given port.
            if( !EnUtility.isBlank( host ) ) {
                isa = new InetSocketAddress( host, port );
            }
            else {
                isa = new InetSocketAddress( port );
            }

            ServerSocketChannel ssc = ServerSocketChannel.open();
            ServerSocket ss = ssc.socket();
            // Must be set before bind; ServerSocket leaves the effect of changing it after binding
            // unspecified.
            try {
                ss.setReuseAddress( reuseAddr );
                ss.bind( isa );
            }
            catch( IOException e ) {
                try {
                    ssc.close();
                }
                catch( IOException ce ) {
                }
                throw e;
            }

            BaseServerSocketChannel channel = new BaseServerSocketChannel( ssc, null );

            if( monitor != null && monitor.isLogModDebug() ) {
                monitor.debug( Messages.getString( "SocketAction.serverCreated", host + ":" + port, channel ) ); //$NON-NLS-1$ //$NON-NLS-2$
            }

            return channel;
        }
        catch( IOException e ) {
            throw new LogicException( Messages.getString( "SocketAction.cannotBindServerSocket", host + ":" + port ), e ); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @Override
    protected void getDefaultExceptionInfos( Set<ExceptionInfo> exceptionInfos ) {

        super.getDefaultExceptionInfos( exceptionInfos );

        // These connection and read failures are added to the default exception list on top of the
        // base ones.
        exceptionInfos.add( new ExceptionInfo( ConnectException.class ) );
        exceptionInfos.add( new ExceptionInfo( SocketTimeoutException.class ) );
        exceptionInfos.add( new ExceptionInfo( IOException.class ) );
    }

}
