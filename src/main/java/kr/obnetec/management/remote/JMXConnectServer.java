package kr.obnetec.management.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ServerSocketChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import kr.obnetec.cipher.EnCipher;
import kr.obnetec.common.CriticalException;
import kr.obnetec.common.Null;
import kr.obnetec.management.LoginException;
import kr.obnetec.management.NotificationElement;
import kr.obnetec.management.Work;
import kr.obnetec.management.WorkThreadPool;
import kr.obnetec.management.mbean.MBeanAttributeMethod;
import kr.obnetec.management.mbean.MBeanOperation;
import kr.obnetec.management.mbean.NotificationListenerProxy;
import kr.obnetec.net.BaseSocketChannel;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.Filter;

/**
 * JMX 원격 관리를 위한 서버 - 실제 구현
 * - Client에서 MBeanServer를 생성하여 접속(Login) 인증 후 사용 가능
 * @see JMXConnectClient
 */
public class JMXConnectServer extends WorkThreadPool {

    public final static String RESULT_CODE_USERID_MISS = "USERID_MISS"; // 로그인 id가 없음
    public final static String RESULT_CODE_PASSWORD_MISS = "PASSWORD_MISS"; // password가 불일치
    public final static String RESULT_CODE_DENIED = "DENIED"; // 접속 IP로 인해 접근이 거절됨
    private MBeanServer mbeanServer;
    SelectorThread selectorThread;
    NotificationDispatcherThread notificationDispatcherThread;
    protected String userId;
    protected String password;
    final LinkedList<NotificationElement> notiElementList = new LinkedList<NotificationElement>();
    protected boolean detailLog;
    private int port;
    protected boolean tlsUse;
    protected String tlsVersion;
    protected String tlsType;
    protected String certificatePassword;
    protected byte[] certificate;
    protected int callTimeout; // 호출시 Timeout 기본 설정(초) : 기본 0 = Timeout 없음
    protected int sessionExpireTime; // 클라이언트 session 만료 시간(milliseconds)
    private Filter ipFilter;
    protected boolean statistics = true;
    private long callCount;
    private long callCountError;
    private long etimeTotal;
    private long etimeMax;
    private long lastCalledTime;
    private long notiCount;
    private PasswordSupplier passwordSupplier;
    private OtherProtocolHandler otherProtocolHandler;

    /**
     * 생성자
     * @param mbeanServer
     */
    public JMXConnectServer(MBeanServer mbeanServer) {
        super();
        this.mbeanServer = mbeanServer;
    }

    /**
     * MBeanServer 반환
     * @return
     */
    public MBeanServer getMbeanServer() {
        return mbeanServer;
    }

    /**
     * MBeanServer 설정
     * @param mbeanServer
     */
    public void setMbeanServer(MBeanServer mbeanServer) {
        this.mbeanServer = mbeanServer;
    }

    /**
     * 서버 start
     * - 주의) 이 메소드는 스레드를 실행하고 즉시 리턴됨
     * @throws IOException
     * @throws InterruptedException
     */
    @MBeanOperation
    public synchronized void start() throws IOException, InterruptedException {
        start(false);
    }

    /**
     * 서버 start
     * - join이 true인 경우, SelectorThread가 종료될 때 까지 호출 스레드가 기다림
     * @param join
     * @throws IOException
     * @throws InterruptedException
     */
    public synchronized void start(boolean join) throws IOException, InterruptedException {
        // Notification dispatch thread start
        if (notificationDispatcherThread != null) {
            notificationDispatcherThread.stopThread();
        }
        notificationDispatcherThread = new NotificationDispatcherThread(this);
        notificationDispatcherThread.start();
        // Socket thread start
        if (selectorThread != null) {
            selectorThread.stopThread();
        }
        selectorThread = new SelectorThread(this, port);
        selectorThread.start();
        // main thread를 blocking
        if (join) {
            selectorThread.join();
        }
    }

    /**
     * 서버 stop
     */
    @MBeanOperation
    public synchronized void stop() {
        stop(false);
    }

    /**
     * 서버 stop
     * @param event stop 관련 stoped callback 호출 여부
     */
    public synchronized void stop(boolean event) {
        try {
            if (notificationDispatcherThread != null) {
                notificationDispatcherThread.stopThread();
            }
        } finally {
            notificationDispatcherThread = null;
        }
        try {
            if (selectorThread != null) {
                selectorThread.stopThread();
            }
        } finally {
            selectorThread = null;
            if (event) {
                stoped();
            }
        }
    }

    /**
     * 서버가 종료 후 호출 됨
     */
    protected void stoped() {}

    /**
     * 서버의 시작 여부 반환
     * @return
     */
    @MBeanAttributeMethod
    public synchronized boolean isStarted() {
        if (selectorThread != null && selectorThread.isAlive()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 로그 출력
     * @param messgae
     */
    public void printLog(String messgae) {
        printLog(messgae, null);
    }

    /**
     * 로그 사용 여부
     * @return
     */
    protected boolean isLogOn() {
        return true;
    }

    /**
     * 로그를 System.out로 출력
     */
    @Override
    public void printLog(String messgae, Throwable t) {
        System.out.println(messgae);
        if (t != null) {
            t.printStackTrace();
        }
    }

    /**
     * Client가 요청한 Job 처리
     * @param jobCode
     * @param callId
     * @param readResult - 요청 데이터
     * @param sInfo
     * @return
     * @throws IOException
     */
    final Object execute(String jobCode, String callId, IOUtil.ReadResult readResult, SessionInfo sInfo) throws IOException {
        SessionInfo.getThreadLocalData().copy(sInfo); // ThreadLocal에 세션 정보 카피
        kr.obnetec.acl.Client client = kr.obnetec.acl.Client.getThreadLocalData();
        // ACL 처리용 Client 생성
        if (sInfo != null) {
            sInfo.copyTo(client);
        } else {
            client.clear();
        }
        Object result = null;
        try {
            if ("Login".equals(jobCode)) {
                // 사용자 로그인 처리
                String inUserid = readResult.getString();
                String inPassword = readResult.getString();
                String clientType = readResult.getString();
                String clientName = readResult.getString();
                result = login(inUserid, inPassword, clientType, clientName, sInfo);
            } else if ("MBeanCall".equals(jobCode)) {
                // MBeanServer 메소드 호출
                String methodName = readResult.getString();
                String[] signature = (String[]) readResult.getObject();
                Object[] paramValue = (Object[]) readResult.getObject();
                result = mbeanCall(methodName, signature, paramValue, sInfo);
            } else {
                // 그 외 Job 코드
                result = new IOException(Messages.getString("JMXConnectServer.invalidJobCode", jobCode)); //$NON-NLS-1$
            }
        } catch (Throwable e) {
            result = e;
        } finally {
            if (jobCode != null && callId != null) {
                // 일반적인 프로토콜 수행
                return result;
            } else {
                // 프로토콜이 잘못될 경우, 클라이언트로 즉시 전송 하지 않고 에러가 발생되도록 함
                throw new IOException(Messages.getString("JMXConnectServer.invalidProtocol")); //$NON-NLS-1$
            }
        }
    }

    /**
     * 사용자 로그인 처리
     * @param inUserid
     * @param inPassword
     * @param clientType
     * @param clientName
     * @param sInfo
     * @return
     */
    private Object login(String inUserid, String inPassword, String clientType, String clientName, SessionInfo sInfo) {
        try {
            inUserid = EnCipher.decryptAES128(inUserid, "_USERID_"); //$NON-NLS-1$
        } catch (Throwable e) {
            // Nothing
        }
        // IP Filter check
        Filter filter = this.ipFilter;
        if (filter != null && "C".equals(clientType)) { //$NON-NLS-1$
            String ip = sInfo.socketChannel.socket().getInetAddress().getHostAddress();
            if (!"127.0.0.1".equals(ip) && !filter.isFiltered(ip)) { //$NON-NLS-1$
                printLog(Messages.getString("JMXConnectServer.rejectClient", inUserid, EnUtility.getObjectID(sInfo), //$NON-NLS-1$
                    sInfo.clientName, sInfo.clientType, (sInfo.clientRole == null ? "-" : sInfo.clientRole))); //$NON-NLS-1$
                return RESULT_CODE_DENIED;
            }
        }
        String pass = null;
        if (userId != null && userId.equals(inUserid)) {
            pass = password;
        }
        PasswordSupplier passwordSupplier = this.getPasswordSupplier();
        if (EnUtility.isBlank(pass) && passwordSupplier != null) {
            try {
                pass = passwordSupplier.getPassword(inUserid);
            } catch (LoginException e) { // 로그인 정책상 에러가 되어야 할 경우
                printLog(Messages.getString("JMXConnectServer.passwdGetError"), e); //$NON-NLS-1$
                return e.getCode() == null ? RESULT_CODE_USERID_MISS : e.getCode(); // 기본: 사용자 없음
            }
        }
        if (!EnUtility.isBlank(pass)) {
            try {
                if (!EnCipher.decryptPasswdUnidirectional(pass).equals(EnCipher.decryptPasswdUnidirectional(inPassword))) { // 입력한 password가 서버의 password와 다를 경우
                    String message = Messages.getString("JMXConnectServer.loginFail", inUserid, EnUtility.getObjectID(sInfo), //$NON-NLS-1$
                        (sInfo != null ? sInfo.clientAddress : "-"), clientName, clientType); //$NON-NLS-1$
                    printLog(message, new CriticalException(message));
                    if (passwordSupplier == null) {
                        return RESULT_CODE_PASSWORD_MISS; // 기본: password 불일치
                    } else {
                        // Password 검증시 실패가 되었을 경우, PasswordSupplier.loginCheck 호출 하여 최종 처리
                        String result = passwordSupplier.loginCheck(inUserid, RESULT_CODE_PASSWORD_MISS);
                        if (result == null) {
                            return RESULT_CODE_PASSWORD_MISS;
                        } else {
                            return result;
                        }
                    }
                }
            } catch (Exception e) {
                printLog(Messages.getString("JMXConnectServer.passwdChkFail"), e); //$NON-NLS-1$
                return RESULT_CODE_PASSWORD_MISS; // password 검증 불가: password 불일치로 처리
            }
            // Password 미스 매치가 아닐 경우, PasswordSupplier.loginCheck 호출
            if (passwordSupplier != null) {
                try {
                    String result = passwordSupplier.loginCheck(inUserid, null);
                    if (result != null) {
                        return result;
                    }
                } catch (LoginException e) { // Ex) 인증 정책상 허용되지 않는 상태
                    printLog(Messages.getString("JMXConnectServer.checkError"), e); //$NON-NLS-1$
                    return e.getCode() == null ? RESULT_CODE_USERID_MISS : e.getCode(); // 기본: 사용자 없음
                }
            }
            // 로그인 처리
            if (selectorThread != null && sInfo != null) {
                sInfo.userId = inUserid;
                sInfo.clientName = clientName;
                // clientType과 clientRole 분리
                sInfo.clientType = null;
                sInfo.clientRole = null;
                if (clientType != null) {
                    int idx = clientType.indexOf('_');
                    if (idx != -1) {
                        sInfo.clientType = clientType.substring(0, idx);
                        sInfo.clientRole = clientType.substring(idx+1);
                    } else {
                        sInfo.clientType = clientType;
                    }
                }
                sInfo.loginTime = System.currentTimeMillis();
                if (passwordSupplier != null) {
                    passwordSupplier.initClient(sInfo); // 사용자 초기화
                }
            }
            if (isLogOn()) {
                printLog(Messages.getString("JMXConnectServer.logined", inUserid, EnUtility.getObjectID(sInfo), sInfo.clientName, sInfo.clientType, //$NON-NLS-1$
                    (sInfo.clientRole == null ? "-" : sInfo.clientRole))); //$NON-NLS-1$
            }
            String result = logined(sInfo);
            if (result == null) {
                result = ""; //$NON-NLS-1$
            }
            return result;
        } else {
            if (passwordSupplier != null) {
                try {
                    String result = passwordSupplier.loginCheck(inUserid, RESULT_CODE_USERID_MISS);
                    if (result == null) {
                        return RESULT_CODE_USERID_MISS; // 기본: 사용자 없음
                    } else {
                        return result;
                    }
                } catch (LoginException e) {
                    printLog(Messages.getString("JMXConnectServer.checkError"), e); //$NON-NLS-1$
                    return RESULT_CODE_USERID_MISS; // 기본: 사용자 없음
                }
            }
            return RESULT_CODE_USERID_MISS; // 기본: 사용자 없음
        }
    }

    /**
     * 하위 클래스에서 오버라이드 가능한 callback
     */
    protected void executed(SessionInfo sInfo) {}

    /**
     * 사용자 로그인 성공 시 호출
     * @param sInfo
     * @return 로그인 성공 코드. "" 또는 null을 리턴하면 성공
     */
    protected String logined(SessionInfo sInfo) {
        return ""; //$NON-NLS-1$
    }

    /**
     * 클라이언트 연결 해제 됨
     * @param sInfo
     */
    protected void closed(SessionInfo sInfo) {
    }

    /**
     * 패스워드 변경 시 호출됨
     * @param newPassword - 평문
     */
    protected void changePassword(String newPassword) {
    }

    /**
     * MBeanServer 메소드 호출 시 Login status를 검사
     * - 오버라이드 되었을 경우, 해당 로직으로 검사 진행
     * @param methodName
     * @param signature
     * @param paramValue
     * @param sInfo
     * @throws Exception
     */
    protected void loginCheck(String methodName, String[] signature, Object[] paramValue, SessionInfo sInfo) throws Exception {
        if (!EnUtility.isBlank(userId)) { // 서버에 인증용 사용자 id가 존재하면 Login 검사
            if (!sInfo.isLogined()) {
                throw new Exception(Messages.getString("JMXConnectServer.notLogin")); //$NON-NLS-1$
            }
        }
    }

    /**
     * MBeanServer 메소드 호출
     * - 오버라이드 가능
     * @param methodName - 메소드 이름
     * @param signature - 메소드 시그네쳐(클래스의 타입 풀네임)
     * @param paramValue - 인자 값
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    protected Object mbeanCall(String methodName, String[] signature, Object[] paramValue, SessionInfo sInfo) throws Exception{
        if (mbeanServer == null) {
            throw new Exception(Messages.getString("JMXConnectServer.serverIsNull")); //$NON-NLS-1$
        }
        // 호출 조사 : 로그인을 하지 않은 상태에서 접속을 해제하지 않았을 경우, 클라이언트가 서버로 접속 가능하지만 로그인을 하지 않았기 때문에 메소드를 호출하지 못하도록 예외를 발생
        loginCheck(methodName, signature, paramValue, sInfo);
        // Execute method
        long eTime = System.currentTimeMillis();
        boolean error = false;
        try {
            Class[] paramClasses = null;
            if (signature != null) { // signature가 null이면 인자가 없는 메소드
                paramClasses = new Class[signature.length];
                for (int i = 0; i < paramClasses.length; i ++) {
                    paramClasses[i] = Class.forName(signature[i]);
                }
            }
            Class serverClass = MBeanServer.class;
            Method method = serverClass.getMethod(methodName, paramClasses);
            if ((this.notiElementList != null) && ("addNotificationListener".equals(method.getName()))) { //$NON-NLS-1$
                // 리스너를 추가하는 경우 - paramValue는 (ObjectName, NotificationListener)
                if ((paramValue != null) && (paramValue.length >= 2) && (paramValue[1] instanceof String)) { // 리스너 대신 listener id가 전달된 경우
                    final NotificationElement element = new NotificationElement();
                    element.client = sInfo;
                    element.objectName = (ObjectName) paramValue[0];
                    element.listenerId = (String) paramValue[1];
                    if (paramValue.length > 3) { // handbak 처리
                        element.handbak = paramValue[3];
                    }
                    // Remote listener 생성
                    paramValue[1] = element.listener = new NotificationListenerProxy(element.listenerId) {
                        @Override
                        public void handleNotification(final Notification notification, final Object handback) { // call from MBeanServer
                            if (isStatistics()) {
                                synchronized (JMXConnectServer.this) {
                                    notiCount ++;
                                }
                            }
                            if (sInfo == null || sInfo.socketChannel == null || !sInfo.socketChannel.isOpen() || notificationDispatcherThread == null) { // 접속이 끊겼을 경우
                                try {
                                    element.removeListener(mbeanServer);
                                } catch (Exception e) {
                                    printLog(Messages.getString("JMXConnectServer.listenerRemoveFail"), e); //$NON-NLS-1$
                                }
                            } else {
                                String notiListenerId = NotificationListenerProxy.getListenerId(notification.getUserData());
                                if (notiListenerId != null && !getId().endsWith(notiListenerId)) {
                                    return;
                                }
                                // Notification 전송 처리
                                notificationDispatcherThread.put(new Work() {
                                    @Override
                                    public void run() {
                                        try {
                                            selectorThread.write(sInfo.socketChannel, "Notification", element.listenerId, new Object[]{notification, handback}); //$NON-NLS-1$
                                        } catch (ClosedChannelException e) {
                                            // Nothing
                                        } catch (Throwable e) {
                                            printLog(Messages.getString("JMXConnectServer.handleNotoFail", sInfo, notification.getSource()), e); //$NON-NLS-1$
                                        }
                                    }
                                });
                            }
                        }
                    };
                    synchronized (notiElementList) {
                        notiElementList.add(element);
                    }
                }
            } else if ((this.notiElementList != null) && ("removeNotificationListener".equals(method.getName())) //$NON-NLS-1$
                    && (paramValue != null) && (paramValue.length >= 2) && (paramValue[1] instanceof String)) {
                // 리스너를 삭제하는 경우 - 리스너 삭제 : NotificationElement.removeListener
                NotificationElement removeElement = null;
                synchronized (notiElementList) {
                    Iterator<NotificationElement> iter = notiElementList.iterator();
                    NOTI_REMOVE_FIND:
                    while (iter.hasNext()) {
                        NotificationElement element = iter.next();
                        if (paramValue.length > 2) {
                            if (element.objectName.equals(paramValue[0]) && element.listenerId.equals(paramValue[1]) && ((element.filter == null) ? true : element.filter.equals(paramValue[2]))) {
                                removeElement = element;
                                break NOTI_REMOVE_FIND;
                            }
                        } else {
                            if (element.objectName.equals(paramValue[0]) && element.listenerId.equals(paramValue[1])) {
                                removeElement = element;
                                break NOTI_REMOVE_FIND;
                            }
                        }
                    } // end of while
                }
                if (removeElement != null) {
                    synchronized (notiElementList) {
                        notiElementList.remove(removeElement);
                    }
                    paramValue[1] = removeElement.listener; // 해당 메소드가 MBeanSever.removeNotificationListener(ObjectName, NotificationListener) 형식이기 때문
                    if (paramValue.length > 2) {
                        paramValue[2] = removeElement.filter;
                        paramValue[3] = removeElement.handbak;
                    }
                }
            }
            // 메소드 호출
            Object returnValue = method.invoke(mbeanServer, paramValue);
            return returnValue == null ? new Null() : returnValue;
        } catch (Exception e) {
            error = true;
            // The MBean server's own exception goes back to the client, not its reflective wrapper.
            throw (e instanceof InvocationTargetException && e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
        } finally {
            // Execute time, statistics 처리
            eTime = System.currentTimeMillis() - eTime;
            if (isStatistics()) {
                synchronized (this) {
                    this.callCount ++;
                    this.callCountError += error ? 1:0;
                    this.etimeTotal += eTime;
                    this.etimeMax = Math.max(this.etimeMax, eTime);
                    this.lastCalledTime = System.currentTimeMillis();
                }
            }
            // Detail log 처리
            if (isDetailLog() && isLogOn()) {
                String fullName = makeMethodFullName(methodName, signature); // method full name
                printLog(Messages.getString("JMXConnectServer.methodCall", fullName, sInfo, eTime)); //$NON-NLS-1$
            }
        }
    }

    /**
     * 메소드 풀네임 생성
     * @param methodName
     * @param signature
     * @return
     */
    private static String makeMethodFullName(String methodName, String[] signature) {
        StringBuffer buffer = new StringBuffer(methodName);
        if (signature != null) {
            buffer.append("("); //$NON-NLS-1$
            for (int i = 0; i < signature.length; i ++) {
                if (i > 0) {
                    buffer.append(", "); //$NON-NLS-1$
                }
                buffer.append(signature[i]);
            }
            buffer.append(")"); //$NON-NLS-1$
        } else {
            buffer.append("()"); //$NON-NLS-1$
        }
        return buffer.toString();
    }

    /**
     * 상세 로그 인지 반환
     * @return
     */
    @MBeanAttributeMethod
    public boolean isDetailLog() {
        return detailLog;
    }

    /**
     * 상세 로그 인지 설정
     * @param detailLog
     */
    @MBeanAttributeMethod
    public void setDetailLog(boolean detailLog) {
        this.detailLog = detailLog;
    }

    /**
     * 사용 포트 반환
     * @return
     */
    @MBeanAttributeMethod
    public int getPort() {
        return port;
    }

    /**
     * 사용 포트 설정
     * @param port
     */
    @MBeanAttributeMethod
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * 인증 사용자 id 반환
     * - 값이 있으면 로그인 인증 처리, 없으면 인증 없음
     * @return
     */
    @MBeanAttributeMethod
    public String getUserId() {
        return userId;
    }

    /**
     * 인증 사용자 id 설정
     * @param id
     */
    @MBeanAttributeMethod
    public void setUserId(String id) {
        this.userId = id;
    }

    /**
     * 인증 사용자 password 반환
     * - 주의) 단방향 암호화된 값임
     * @return
     */
    @MBeanAttributeMethod
    public String getPassword() {
        return password;
    }

    /**
     * 인증 사용자 password 설정
     * - 주의) 평문으로 전달되며 단방향 암호화 후 password가 설정됨
     * @param password
     */
    @MBeanAttributeMethod
    public void setPassword(String password) throws Exception {
        String old = this.password;
        this.password = EnCipher.encryptPasswdUnidirectional(password);
        if (old == null || !old.equals(this.password)) {
            changePassword(password); // 비밀 번호가 변경될 때, changePassword 메소드 호출
        }
    }

    /**
     * 인증 사용자 password 설정 (변환 없이 그대로 설정)
     * @param password 설정할 password
     */
    public void setPasswordC(String password) {
        this.password = password;
    }

    /**
     * 접속된 클라이언트 수 반환
     * @return
     */
    @MBeanAttributeMethod
    public int getClientCount() {
        if (selectorThread != null) {
            return selectorThread.getClientCount();
        } else {
            return 0;
        }
    }

    /**
     * 통계 사용 여부 반환
     * @return
     */
    @MBeanAttributeMethod
    public boolean isStatistics() {
        return this.statistics;
    }

    /**
     * 통계 사용 여부 설정
     * @param statistics
     */
    @MBeanAttributeMethod
    public void setStatistics(boolean statistics) {
        this.statistics = statistics;
    }

    /**
     * 통계 정보 초기화
     */
    @MBeanOperation
    public synchronized void clearStatistics() {
        this.callCount = 0;
        this.callCountError = 0;
        this.etimeTotal = 0;
        this.etimeMax = 0;
        this.lastCalledTime = 0;
        this.notiCount = 0;
    }

    /**
     * 메주드 호출 건수
     */
    @MBeanAttributeMethod
    public long getCallCount() {
        return this.callCount;
    }

    /**
     * 메주드 호출 후 에러 건수
     */
    @MBeanAttributeMethod
    public long getCallCountError() {
        return this.callCountError;
    }

    /**
     * 메주드 호출 평균 시간(milliseconds)
     */
    @MBeanAttributeMethod
    public long getEtimeAvg() {
        if (this.callCount == 0) {
            return 0;
        } else {
            return this.etimeTotal / this.callCount;
        }
    }

    /**
     * 메주드 호출 중 최대 시간(milliseconds)
     */
    @MBeanAttributeMethod
    public long getEtimeMax() {
        return this.etimeMax;
    }

    /**
     * 메주드 최종 호출 시간
     */
    @MBeanAttributeMethod
    public long getLastCalledTime() {
        return this.lastCalledTime;
    }

    /**
     * Notification 수신 건수
     */
    @MBeanAttributeMethod
    public long getNotiCount() {
        return this.notiCount;
    }

    /**
     * 접속된 클라이언트 전체를 종료 시킴
     */
    @MBeanOperation
    public void closeAllClientSession() {
        if (selectorThread != null) {
            selectorThread.closeAllClientSession();
        }
    }

    /**
     * 해당 주소(ip:port)의 접속을 종료
     * @param address
     * @return true : 접속 해제 됨, false : 해당 접속 없음
     */
    @MBeanOperation
    public boolean closeClientSession(String address) {
        if (address == null) {
            return false;
        }
        SelectorThread selThread = this.selectorThread;
        if (selThread != null) { // start 된 상태
            BaseSocketChannel[] scs = selThread.getAllSocketChannel(); // 접속된 클라이언트 속성 정보 수집
            for (int i = 0; i < scs.length; i ++) {
                BaseSocketChannel sc = scs[i];
                String addr = null;
                try {
                    addr = sc.socket().getInetAddress().getHostAddress() + ":" + sc.socket().getPort(); //$NON-NLS-1$
                } catch (Exception e) {
                    // Not open
                }
                if (address.equals(addr)) {
                    selThread.closeSocketChannelNoException(sc, "By User"); //$NON-NLS-1$
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 접속 클라이언트 정보 반환
     * @param clientOlny - true : 실 client만 반환
     * @return
     * @throws Exception
     */
    @MBeanOperation
    public TabularData getAllClients(boolean clientOlny) throws Exception {
        String typeName = "ClientInfo"; //$NON-NLS-1$
        String[] names = new String[] {"Index", "Address", "User", "Type", "Role", "Name", "StartTime", "LastAccessTime", "Status", "Works"}; //$NON-NLS-10$
        String[] descs = new String[] {"Row Index", "Client address", "Client user id", "Client type", "Client role", "Client name", "Start timestamp", "Last access timestamp", "Current status", "Work count"}; //$NON-NLS-10$
        OpenType[] types = new OpenType[] {SimpleType.INTEGER, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.INTEGER}; //$NON-NLS-10$
        // Row type 생성
        CompositeType rowType = new CompositeType(typeName, "Row type of " + typeName, names, descs, types); //$NON-NLS-1$
        // Table type 생성
        TabularType tableType = new TabularType(typeName, "Table type of " + typeName, rowType, new String[]{"Index"}); //$NON-NLS-1$ //$NON-NLS-2$
        // Table data
        TabularDataSupport data = new TabularDataSupport(tableType);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
        // selectorThread 에서 데이터 추출
        SelectorThread selThread = selectorThread;
        if (selThread != null) { // start 된 상태
            BaseSocketChannel[] scs = selThread.getAllSocketChannel(); // 접속된 클라이언트 속성 정보 수집
            for (int i = 0; i < scs.length; i ++) {
                BaseSocketChannel sc = scs[i];
                SessionInfo sessionInfo = selThread.getSessionInfo(sc);
                if (sessionInfo != null) {
                    // Only Client 필터링 조사
                    if (!clientOlny || "C".equals(sessionInfo.clientType)) {
                        String address = "-"; //$NON-NLS-1$
                        try {
                            address = sc.socket().getInetAddress().getHostAddress() + ":" + sc.socket().getPort(); //$NON-NLS-1$
                        } catch (Exception e) {
                            // Not open
                        }
                        CompositeDataSupport rowData = new CompositeDataSupport(rowType, names, new Object[] { i, address, sessionInfo.userId, sessionInfo.clientType,
                            sessionInfo.clientRole, sessionInfo.clientName, (sessionInfo.started > 0 ? format.format(new Date(sessionInfo.started)):""), (sessionInfo.lastIOTime > 0 ? format.format(new Date(sessionInfo.lastIOTime)):""), sessionInfo.status, sessionInfo.getWorkCount() }); //$NON-NLS-1$
                        data.put(rowData);
                    }
                }
            }
            return data;
        } else {
            return data;
        }
    }

    /**
     * SessionInfo 생성
     * @param socketChannel
     * @return
     */
    public SessionInfo makeSessionInfo(SelectorThread selectorThread, BaseSocketChannel socketChannel) {
        return new SessionInfo(selectorThread, socketChannel, this.callTimeout * 1000); // seconds to milliseconds
    }

    /**
     * MBeanServer와 notiElementList에서 해당 element 제거
     * @param element
     */
    void removeNotificationElement(NotificationElement element) {
        if (element == null) {
            return;
        }
        // Remove listener from mbeanServer
        try {
            mbeanServer.removeNotificationListener(element.objectName, element.listener);
        } catch (Throwable e) {
            // Nothing
        }
        // Remove from notiElementList
        try {
            synchronized (notiElementList) {
                notiElementList.remove(element);
            }
        } catch (Throwable e) {
            // Nothing
        }
    }

    /**
     * 호출시 timeout 기본 설정(초) 반환(기본 0 = Timeout 없음)
     * @return
     */
    @MBeanAttributeMethod
    public int getCallTimeout() {
        return callTimeout;
    }

    /**
     * 호출시 timeout 기본 설정(초) 설정(기본 0 = Timeout 없음)
     * @param callTimeout 새로은 Timeout(초) (기본 0 = Timeout 없음)
     */
    @MBeanAttributeMethod
    public void setCallTimeout(int callTimeout) {
        this.callTimeout = callTimeout;
        // Update all sessions
        if (selectorThread != null && selectorThread.clientMap != null) {
            Object[] keys = selectorThread.clientMap.keySet().toArray();
            if (keys != null) {
                for (int i = 0; i < keys.length; i ++) {
                    SessionInfo sInfo = selectorThread.clientMap.get(keys[i]);
                    if (sInfo != null) {
                        sInfo.callTimeout =  callTimeout * 1000; // seconds to milliseconds
                    }
                }
            }
        }
    }

    /* (비Javadoc)
     * @see kr.obnetec.management.WorkThreadPool#getThreadNamePrefix()
     */
    @Override
    public String getThreadNamePrefix() {
        return "Server"; //$NON-NLS-1$
    }

    /**
     * 리스너 개수 반환
     * @return
     */
    @MBeanAttributeMethod
    public int getNotificationListenerCount() {
        synchronized (notiElementList) {
            return notiElementList.size();
        }
    }

    /**
     * 전체 생성된 session 배열 반환
     * @return
     */
    public SessionInfo[] getAllSessionInfo() {
        List<SessionInfo> list = null;
        // selectorThread 에서 데이터 추출
        if (selectorThread != null && selectorThread.clientMap != null) {
            Object[] keys = selectorThread.clientMap.keySet().toArray();
            if (keys != null) {
                list = new ArrayList<SessionInfo>(keys.length);
                for (int i = 0; i < keys.length; i ++) {
                    SessionInfo info = selectorThread.clientMap.get(keys[i]);
                    if (info != null) {
                        list.add(info);
                    }
                }
            }
        }
        return list == null ? null : list.toArray(new SessionInfo[list.size()]);
    }

    /**
     * 클라이언트 session 만료 시간(밀리세컨드) 반환
     * @return
     */
    @MBeanAttributeMethod
    public int getSessionExpireTime() {
        return sessionExpireTime;
    }

    /**
     * 클라이언트 session 만료 시간(밀리세컨드) 설정
     * @param sessionExpireTime
     */
    @MBeanAttributeMethod
    public void setSessionExpireTime(int sessionExpireTime) {
        this.sessionExpireTime = sessionExpireTime;
    }

    /**
     * 접속 IP filter(접속 허용 IP pattern)
     * @return
     */
    @MBeanAttributeMethod
    public String getIpFilter() {
        return (ipFilter != null) ? ipFilter.getPattern() : null;
    }

    /**
     * 접속 IP filter(접속 허용 IP pattern) 설정
     * @param ipFilter
     */
    @MBeanAttributeMethod
    public void setIpFilter(String ipFilter) {
        if (!EnUtility.isBlank(ipFilter)) {
            this.ipFilter = new Filter(ipFilter);
        } else {
            this.ipFilter = null;
        }
    }

    /**
     * 접속 IP filter 객체 획득
     * @return
     */
    public Filter getIpFilterObject() {
        return ipFilter;
    }

    /**
     * 서버에서 사용되는 ipAddress 반환(문자열)
     * @return
     */
    @MBeanAttributeMethod
    public String getLocalAddress() {
        if (selectorThread == null) {
            return null;
        }
        ServerSocketChannel ssc = selectorThread.getServerSocketChennel();
        if (ssc == null || ssc.socket() == null) {
            return null;
        }
        InetAddress address = ssc.socket().getInetAddress();
        if (address == null) {
            return null;
        }
        String str = address.getHostAddress();
        if ("0.0.0.0".equals(str)) {
            str = EnUtility.getIPAddress();
        }
        return str;
    }

    /**
     * 계정의 패스워드 검사 처리자 반환
     * @return
     */
    public PasswordSupplier getPasswordSupplier() {
        return passwordSupplier;
    }

    /**
     * 계정의 패스워드 검사 처리자 설정
     * @param passwordSupplier
     */
    public void setPasswordSupplier(PasswordSupplier passwordSupplier) {
        this.passwordSupplier = passwordSupplier;
    }

    /**
     * 다른 프로토콜에 대한 처리
     * @param protocol
     * @param sc
     * @param buffer - NIO에서 부터 사용되어 넘어온 버퍼 데이터, socketChannel에서 추가 읽을 경우, buffer부터 사용하도록 함
     */
    protected void otherProtocolProcess(String protocol, BaseSocketChannel sc, ByteBuffer buffer) {
        boolean processed = false;
        try {
            printLog(Messages.getString("SelectorThread.otherProtocolFound", protocol, sc.toChannelString())); //$NON-NLS-1$
            OtherProtocolHandler current = this.otherProtocolHandler;
            if (current != null) {
                if (current.otherProtocolProcess(protocol, sc, buffer, selectorThread)) {
                    processed = true;
                }
            }
        } catch (Exception e) {
            printLog(Messages.getString("SelectorThread.otherProtocolProcFail", protocol, sc.toChannelString()), e); //$NON-NLS-1$
        } finally {
            if (!processed) {
                selectorThread.closeSocketChannelNoException(sc, "InvalidProtocol");
            }
        }
    }

    /**
     * 다른 프로토콜에 대한 처리자 반환
     * @return
     */
    public OtherProtocolHandler getOtherProtocolHandler() {
        return otherProtocolHandler;
    }

    /**
     * 다른 프로토콜에 대한 처리자 설정
     * - 처리자가 true를 반환하지 않으면 해당 접속은 종료됨
     * @param otherProtocolHandler
     */
    public void setOtherProtocolHandler(OtherProtocolHandler otherProtocolHandler) {
       this.otherProtocolHandler = otherProtocolHandler;
    }

    @MBeanAttributeMethod
    public String getTlsVersion() {
        return tlsVersion;
    }

    @MBeanAttributeMethod
    public void setTlsVersion(String tlsVersion) {
        this.tlsVersion = tlsVersion;
    }

    @MBeanAttributeMethod
    public String getTlsType() {
        return tlsType;
    }

    @MBeanAttributeMethod
    public void setTlsType(String tlsType) {
        this.tlsType = tlsType;
    }

    @MBeanAttributeMethod
    public String getCertificatePassword() {
        return certificatePassword;
    }

    @MBeanAttributeMethod
    public void setCertificatePassword(String certificatePassword) {
        this.certificatePassword = certificatePassword;
    }

    @MBeanAttributeMethod
    public byte[] getCertificate() {
        return certificate;
    }

    @MBeanAttributeMethod
    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    /**
     * 인증서 설정
     * @param is - 인증서 데이터 stream (인증서 자체는 byte[]로 관리됨)
     * @throws IOException
     */
    public void setCertificate(InputStream is) throws IOException {
        if (is == null) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        EnUtility.moveStreamData(is, baos);
        certificate = baos.toByteArray();
    }

    @MBeanAttributeMethod
    public boolean isTlsUse() {
        return tlsUse;
    }

    @MBeanAttributeMethod
    public void setTlsUse(boolean tlsUse) {
        this.tlsUse = tlsUse;
    }
}
