/*
 * Loads an XML logic document into a pool of elements keyed by id, then runs it as a step machine
 * over a shared name-to-value variable map. Parsing through LogicXmlParser yields the start
 * element, the id-to-element map and an exception-class-to-handler map; each element is then
 * initialized with this handler and validated before the document is accepted, so a parse must
 * succeed before execute can run. execute walks from the start element and asks each nextable
 * element for its successor, which a variable naming the next id can override, until an end
 * element evaluates the return expression. Thrown errors go to the first matching
 * exception-handler element or are rethrown as LogicException, and an optional monitor receives
 * per-step start/end events, can pause or stop the run, and gates debug logging.
 */
package kr.obnetec.logic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;

import kr.obnetec.EtcSource;
import kr.obnetec.classloader.ClassFactory;
import kr.obnetec.common.TitledMap;
import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.expression.JavaKeyWordTable;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.properties.PropertyInfomation;
import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.parse.KeyWordTable;
import kr.obnetec.xml.XMLUtility;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 로직 파서 및 실행 핸들러
 */
@SuppressWarnings("unchecked")
public class LogicHandler extends EtcSource implements LogicKeyword {
    /**
     * Appended by the static getPath(String) only when the path has no '.' anywhere: "order/save"
     * becomes "order/save.lgc", but "dir.v1/save" is returned unchanged because lastIndexOf finds
     * the dot in the directory part.
     */
    public static final String SUFFIX = ".lgc";
    /**
     * Passed together with documentPath to EnUtility.findResource/existResource for every lookup;
     * it is null when the handler was built from a path alone.
     */
    private Object resourceLocator;
    /**
     * Base for resolving other resource paths and the source of the process name in debug logs;
     * when null, execute skips the start message and the process prefix.
     */
    private String documentPath;

    /**
     * Replaced as a whole by each parse; execute, findNextElement and exception-handler jumps
     * resolve element ids through it.
     */
    private Map<String, LogicElement> elementPool;

    /**
     * Where execute begins; it stays null until a parse assigns it, and execute throws "noStart"
     * while it is null.
     */
    private StartLogicElement startLogicElement;
    /**
     * Exception class to handler element; execute picks the first key, in this map's iteration
     * order, that is assignable from the unwrapped exception.
     */
    private Map<Class, ExceptionHandlerLogicElement> exceptionHandlerMap;

    /**
     * Defaults to JavaKeyWordTable.INSTANCE when no table is given.
     */
    private KeyWordTable keyWordTable;

    /**
     * Created lazily by getClassFactory on the first parse and reused afterwards.
     */
    private ClassFactory classFactory;

    /**
     * Include element that invoked this handler; execute follows this chain of callers to build
     * the id prefix used in its log messages.
     */
    private IncludeLogicElement caller;

    /**
     * Fields are assigned before initElement because resolving the path goes through
     * getResourceLocator and getDocumentPath; the same path is both the stored document path and
     * the resource to load.
     */
    public LogicHandler(Object resourceLocator, String path, KeyWordTable keyWordTable) throws LogicException {
        this.resourceLocator = resourceLocator;
        documentPath = path;
        this.keyWordTable = keyWordTable;

        initElement(path);
    }

    public LogicHandler(Object resourceLocator, String path) throws LogicException {
        this(resourceLocator, path, JavaKeyWordTable.INSTANCE);
    }

    public LogicHandler(String path, KeyWordTable keyWordTable) throws LogicException {
        this(null, path, keyWordTable);
    }

    public LogicHandler(String path) throws LogicException {
        this(null, path, JavaKeyWordTable.INSTANCE);
    }

    /**
     * Leaves the document unloaded: initElementFromBinary or initElementFromText must succeed
     * before execute, otherwise it fails with "noStart".
     */
    public LogicHandler(KeyWordTable keyWordTable) {
        this.keyWordTable = keyWordTable;
    }

    public LogicHandler() {
        this.keyWordTable = JavaKeyWordTable.INSTANCE;
    }

    /**
     * xml path로 부터 element들을 초기화한다.
     * 
     * @param path
     *            로직 xml path
     * @throws LogicException
     */
    protected void initElement(String path) throws LogicException {
        InputStream is = null;
        try {
            is = EnUtility.findResource(getResourceLocator(), getDocumentPath(), path);

            // A null stream means the resource was not found, which is reported with the requested
            // path.
            if (is == null) {
                throw new LogicException("Cannot read logic xml! - " + path);
            }

            parse(new InputSource(is));

        } finally {
            // Closed here whether parsing succeeded or threw; close failures are ignored so they
            // cannot mask a parse error.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * xml binary 정보로 부터 element들을 초기화 한다.
     * 
     * @param binary
     *            xml binary
     * @throws LogicException
     */
    public void initElementFromBinary(byte[] binary) throws LogicException {
        // Null or empty input is silently ignored, so the handler keeps whatever document it
        // parsed before, or none.
        if (binary != null && binary.length > 0) {
            try {
                // The bytes are turned into text first; an unsupported encoding is wrapped in
                // LogicException.
                String xml = XMLUtility.toString(binary);
                parse(new InputSource(new StringReader(xml)));
            } catch (UnsupportedEncodingException e) {
                throw new LogicException(e);
            }
        }
    }

    /**
     * xml 문서로 부터 element들을 초기화 한다.
     * 
     * @param xml
     *            xml 문서
     * @throws LogicException
     */
    public void initElementFromText(String xml) throws LogicException {
        // Blank text is ignored in the same way as empty binary input.
        if (!EnUtility.isBlank(xml)) {
            parse(new InputSource(new StringReader(xml)));
        }
    }

    /**
     * The start element, element pool and handler map are overwritten as soon as the parser
     * finishes, so they already hold the new document even if a later element fails validation.
     */
    private void parse(InputSource xmlSource) throws LogicException {
        try {
            LogicXmlParser parser = new LogicXmlParser(xmlSource, true, getClassFactory());
            parser.parse();

            startLogicElement = parser.getStartLogicElement();

            elementPool = parser.getElementMap();
            exceptionHandlerMap = parser.getExceptionHandlerMap();

            // Iterates over a snapshot of the ids, so the loop does not walk the live key set
            // while each element's init runs.
            String ids[] = elementPool.keySet().toArray(new String[elementPool.size()]);

            for (String id : ids) {
                LogicElement element = elementPool.get(id);
                // init runs before validateError; the first non-blank validation message aborts
                // the whole parse with that message as the error.
                element.init(this);

                String errorMessage = element.validateError();

                if (!EnUtility.isBlank(errorMessage)) {
                    throw new LogicException(errorMessage);
                }
            }

        } catch (LogicException e) {
            // LogicException and RuntimeException pass through unchanged; any other exception,
            // such as a SAX parse error, is wrapped with a message naming the document path.
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new LogicException(Messages.getString("LogicHandler.1", getDocumentPath()), e);
        } finally {

            // Only sources built from a byte stream have one to close; the StringReader sources
            // from the text and binary entry points have none.
            if (xmlSource != null) {
                InputStream is = xmlSource.getByteStream();
                if (is != null) {
                    try {
                        xmlSource.getByteStream().close();
                    } catch (Exception ignore) {
                    }
                }
            }

        }
    }

    /**
     * @param xml
     *            파싱할 xml
     * @throws SAXException
     * @throws FactoryConfigurationError
     */
    public static final StartLogicElement findStartLogicElement(String xml) throws SAXException,
            FactoryConfigurationError {
        // Blank XML yields null; otherwise the document is only parsed with a fresh class factory,
        // without element init or validation, to read its start element.
        if (EnUtility.isBlank(xml)) {
            return null;
        }

        LogicXmlParser parser = new LogicXmlParser(new InputSource(new StringReader(xml)), true, makeClassFactory());
        parser.parse();

        return parser.getStartLogicElement();
    }

    public StartLogicElement getStartLogicElement(String path) throws SAXException, FactoryConfigurationError,
            IOException {

        // Null when the resource is not found; the bytes are decoded with the platform default
        // charset by new String(data).
        byte[] data = getLogicContents(path);
        if (data == null) {
            return null;
        }
        return findStartLogicElement(new String(data));
    }

    /**
     * Returns the element named by the value of the element's nextIdVar variable when that is set,
     * otherwise defaultNext. Example: nextIdVar "route" with variable route="step3" returns
     * element "step3" and clears route; if no element has id "step3", the pool lookup gives null
     * and defaultNext is returned instead.
     */
    private LogicElement findNextElement(Map<String, Object> variables, NextableLogicElement element,
            LogicElement defaultNext) throws Exception {

        LogicElement nextElement = null;

        String nextIdVar = element.getNextIdVar();

        if (!EnUtility.isBlank(nextIdVar)) {
            Object nextIdVarValue = EnBeanUtility.getFieldValueDrillDown(variables, nextIdVar);

            if (nextIdVarValue != null && !EnUtility.isBlank(nextIdVarValue.toString())) {
                nextElement = elementPool.get(nextIdVarValue.toString());
                // The variable is reset to null once used, so the same redirect is not applied
                // again on a later pass through this element.
                EnBeanUtility.setFieldValueDrillDown(variables, nextIdVar, null);
            }
        }

        return nextElement == null ? defaultNext : nextElement;
    }

    /**
     * name-variable 값을 가지는 Map 파라메터를 받아 로직을 실행시킨다.
     * 
     * @param variables
     * @return 실행 결과값
     */
    public Object execute(Map<String, Object> variables, IExecuteMonitor monitorObject) throws LogicException {

        // The monitor wrapper exists only when a monitor object is given; every monitor call below
        // is guarded by a null check.
        ExecuteMonitor monitor = monitorObject != null ? new ExecuteMonitor(monitorObject) : null;

        if (documentPath != null) {
            if (monitor != null && monitor.isLogModDebug()) {
                monitor.debug(Messages.getString("LogicHandler.logicStart", documentPath)); //$NON-NLS-1$
            }
        }

        if (startLogicElement == null) {
            throw new LogicException(Messages.getString("LogicHandler.noStart")); //$NON-NLS-1$
        }

        // Inputs are checked against the start element's property information before any step
        // runs.
        StartLogicElement.checkInput(variables, getInputInfomations());

        Object returnValue = null;
        String processName = null;

        if (documentPath != null) {
            // Only the file-name part is used: "biz/order/save.lgc" gives "save.lgc".
            processName = new File(documentPath).getName();
        }

        LogicElement element = startLogicElement;
        String prevId = null;

        LogicExecuteContext context = new LogicExecuteContext(variables, monitor);

        String callerId = null;

        // Built only when info logging is on, otherwise callerId stays null and log messages use
        // an empty prefix. Example: if this handler was reached through include "inc2", whose
        // owning handler was reached through include "inc1", the ids are prepended
        // outermost-first, giving "inc1/inc2/".
        if (monitor != null && monitor.isLogModInfo()) {
            StringBuffer buffer = new StringBuffer();
            IncludeLogicElement cl = caller;

            while (cl != null && cl.getLogicHandler() != null) {
                if (buffer.length() > 0) {
                    buffer.insert(0, "/");
                }
                buffer.insert(0, cl.getId());
                cl = cl.getLogicHandler().caller;
            }

            if (buffer.length() > 0) {
                buffer.append("/");
            }

            callerId = buffer.toString();
        }

        try {
            // Runs until an end element returns, an exception escapes, or the monitor reports a
            // stop; falling out of the loop returns returnValue, which only an end element sets.
            while (monitor == null || !monitor.isStoped()) {
                // A null element means the previous step produced no successor; prevId names that
                // step in the message.
                if (element == null) {
                    throw new LogicException(Messages.getString("LogicHandler.invalidLogicFlow", prevId)); //$NON-NLS-1$
                }

                // current is the element whose end is reported to the monitor; it is switched to
                // the handler element when an exception jump happens.
                LogicElement current = element;

                // 일시정지 체크
                if (monitor != null) {
                    // Pause waits on the monitor object itself, so resuming needs a notify on that
                    // object; an interrupt restarts the iteration, which re-checks stop and pause.
                    synchronized (monitorObject) {
                        if (monitorObject.isPaused()) {
                            try {
                                monitorObject.wait();
                            } catch (InterruptedException e) {
                                continue;
                            }
                        }
                    }

                    if (monitor.isLogModDebug()) {
                        StringBuffer buffer = new StringBuffer();

                        if (processName != null) {
                            buffer.append(Messages.getString("LogicHandler.process", processName)); //$NON-NLS-1$
                        }

                        buffer.append(Messages.getString("LogicHandler.processExecuting", //$NON-NLS-1$
                                (callerId != null ? callerId : "") //$NON-NLS-1$
                                        + current.getId()));
                        monitor.debug(buffer.toString());
                    }

                    // The monitor may stop the run in reaction to executeStart; that return
                    // happens before the timed block, so no executeEnd is reported for this
                    // element.
                    monitor.executeStart(current);

                    if (monitor.isStoped()) {
                        return returnValue;
                    }
                }

                // Start time for the elapsed value passed to executeEnd in the finally below.
                long time = System.currentTimeMillis();
                Throwable error = null;
                try {
                    // Recorded before running so the "invalidLogicFlow" message can name the step
                    // that yielded no successor.
                    prevId = element.getId();

                    try {
                        // An end element evaluates its returnVar expression, or its own id when
                        // returnVar is blank, against the context's variables: end "end1" without
                        // returnVar evaluates "end1". Returning still runs both finally blocks.
                        if (element instanceof EndLogicElement) {
                            String returnVarName = ((EndLogicElement) element).getReturnVar();

                            if (EnUtility.isBlank(returnVarName)) {
                                returnVarName = element.getId();
                            }

                            ExpressionResolver expressionResolver = new ExpressionResolver(returnVarName);
                            returnValue = expressionResolver.evaluate(context.variableMap);
                            return returnValue;
                        }

                        // 일반적으로 throw Error 엘리먼트로 예외를 발생 시키면 이 영역으로 넘어오게 됨
                        if (element instanceof ErrorLogicElement) {
                            // The error element builds its code and message from the variables and
                            // throws; the catch below rethrows this unchanged, so exception
                            // handlers are never consulted for it.
                            ErrorLogicElement errorElement = (ErrorLogicElement) element;

                            String code = errorElement.getCodeVariable(variables);

                            String message = errorElement.getMessage(code, variables);

                            throw new LogicException(code, message);
                        }

                        // Only nextable elements can continue the flow; any other non-end,
                        // non-error element stops execution here.
                        if (!(element instanceof NextableLogicElement)) {
                            throw new LogicException(Messages.getString("LogicHandler.cannotFindNextElement", //$NON-NLS-1$
                                    element.getId()));
                        }

                        // execute returns the element's default successor, which findNextElement
                        // may replace.
                        LogicElement nextElement = element.execute(context);

                        element = findNextElement(variables, (NextableLogicElement) element, nextElement);

                    } catch (Throwable e) {

                        // Errors thrown on purpose by an error element are propagated as-is; every
                        // other failure is logged with its stack trace when debug logging is on.
                        if (e instanceof LogicException && element instanceof ErrorLogicElement) {
                            throw (LogicException) e;
                        } else {
                            if (monitor != null && monitor.isLogModDebug()) {
                                StringWriter sw = new StringWriter();
                                e.printStackTrace(new PrintWriter(sw, true));
                                monitor.debug(sw.toString());
                            }
                        }

                        ExceptionHandlerLogicElement handlerLogicElement = null;

                        // The unwrapped exception is what handler classes are matched against and
                        // what the error map describes, while the map is titled with the original
                        // exception.
                        Throwable t = findRealException(e);
                        TitledMap errorMap = new TitledMap(e);

                        errorMap.put("class", t.getClass().getName());
                        errorMap.put("message", t.getMessage());
                        errorMap.put("cause", t.getCause());

                        // Stored under the failing element's id, replacing any variable of that
                        // name, so later steps can inspect the failure.
                        variables.put(element.getId(), errorMap);

                        // 예외 핸들링이 정의된 게 있으면 그것으로 이동
                        for (Class cl : exceptionHandlerMap.keySet().toArray(new Class[0])) {
                            if (cl.isAssignableFrom(t.getClass())) {

                                ExceptionHandlerLogicElement handler = exceptionHandlerMap.get(cl);

                                if (handler == null) {
                                    continue;
                                } else {
                                    handlerLogicElement = handler;
                                }

                                break;
                            }
                        }

                        if (handlerLogicElement != null) {
                            try {
                                // The handler gets its own map under its id, with "from" naming
                                // the element that failed.
                                TitledMap map = new TitledMap(t);

                                map.put("from", element.getId());
                                map.put("class", t.getClass().getName());
                                map.put("message", t.getMessage());
                                map.put("cause", t.getCause());

                                variables.put(handlerLogicElement.getId(), map);

                                // With a monitor, the failed element's end is reported here with
                                // the error, the timer is restarted and the handler's start
                                // reported; switching current makes the finally report the
                                // handler's end instead of the failed element's.
                                if (monitor != null) { // 에러 처리 로직 시작
                                    long etime = System.currentTimeMillis() - time;
                                    monitor.executeEnd(current, etime, e);

                                    time = System.currentTimeMillis();

                                    monitor.executeStart(handlerLogicElement);

                                    current = handlerLogicElement;
                                }

                                LogicElement nextElement = null;

                                // The handler's nextId gives the default successor, nextIdVar may
                                // override it, and no successor at all is an error.
                                String nextId = handlerLogicElement.getNextId();

                                if (!EnUtility.isBlank(nextId)) { // id로 갈 Element가 정의 되어 있는 경우
                                    nextElement = elementPool.get(nextId);

                                }

                                nextElement = findNextElement(variables, handlerLogicElement, nextElement);

                                if (nextElement == null) {
                                    throw new LogicException(Messages.getString("LogicHandler.noNext"));
                                }

                                // Execution resumes at the handler's successor on the next loop
                                // pass rather than at the failed element's successor.
                                element = nextElement;

                                // Handling 이동 후에는 다시 while문으로 올라가서 처리
                                continue;
                            } catch (LogicException ex) {
                                throw ex;
                            } catch (Throwable ex) {
                                throw new LogicException(Messages.getString("LogicHandler.unknownException"), ex);
                            }
                        } else {
                            // With no matching handler, a LogicException is rethrown as is and any
                            // other throwable is wrapped with the original as its cause.
                            if (e instanceof LogicException) {
                                // Logic영역에서 정의된 예외가 발생된것이면 그대로 throw 한다.
                                throw (LogicException) e;
                            }
                            throw new LogicException(Messages.getString("LogicHandler.unknownException"), e);
                        }
                    }
                } catch (LogicException e) {
                    // Records the error for the monitor and stamps it with the current element's
                    // id, which is the failed step, or that step again when routing to its handler
                    // failed.
                    error = e;
                    e.setElementId(element.getId());
                    throw e;
                } finally {
                    // Runs after every step, including handler jumps and the end element's return,
                    // reporting elapsed milliseconds and the error, null on success.
                    if (monitor != null) {
                        // 현재 해당 element 끝
                        long etime = System.currentTimeMillis() - time;
                        monitor.executeEnd(current, etime, error);

                        if (monitor.isLogModDebug()) {
                            StringBuffer buffer = new StringBuffer();

                            if (processName != null) {
                                buffer.append(Messages.getString("LogicHandler.process", processName)); //$NON-NLS-1$
                            }

                            buffer.append(Messages.getString("LogicHandler.processExecuted", //$NON-NLS-1$
                                    (callerId != null ? callerId : "") + current.getId(), EnUtility.time2String(etime,
                                            true)));
                            monitor.debug(buffer.toString());
                        }
                    }
                }
            }

            return returnValue;

        } catch (LogicException e) {
            // On failure the context is closed with true; the finally then closes it again on
            // every exit, passing true only when the monitor was stopped.
            context.close(true);
            throw e;

        } finally {
            context.close(monitor != null && monitor.isStoped());
        }
    }

    /**
     * Calls destroy on each element while holding the pool's lock; the pool itself is kept, not
     * cleared.
     */
    public void destroy() {
        if (elementPool != null) {
            synchronized (elementPool) {
                for (String key : elementPool.keySet().toArray(new String[0])) {
                    LogicElement element = elementPool.get(key);

                    if (element != null) {
                        element.destroy();
                    }
                }
            }
        }
    }

    /**
     * 실질적으로 발생한 예외 찾음. Reflection을 이용하여 호출하는 경우, 해당 메서드에서 발생한 예외를 얻기 위해 사용함.
     * 
     * @param e
     *            최초 예외
     * @return 실질 발생 예외
     */
    static Throwable findRealException(Throwable e) {
        // Unwraps only LogicException and InvocationTargetException layers that have a cause.
        // Example: LogicException wrapping InvocationTargetException wrapping an SQLException
        // yields the SQLException; a LogicException without a cause is returned itself.
        if (e == null) {
            return null;
        } else {
            Throwable ex = e;
            while ((ex instanceof LogicException || ex instanceof InvocationTargetException)
                    && ex.getCause() != null) {
                ex = ex.getCause();
            }
            return ex;
        }
    }

    /**
     * 로직을 실행시킨다.
     * 
     * @return 실행 결과값
     */
    public Object execute(IExecuteMonitor monitor) throws LogicException {
        // Starts from an empty insertion-ordered map, so only a start element without required
        // inputs can pass checkInput.
        return execute(new LinkedHashMap<String, Object>(), monitor);
    }

    /**
     * Writes to standard output; nested maps are printed under their key, indented four more
     * spaces: {a=1, m={b=2}} prints "a=1", "m=" and "    b=2".
     */
    public static final void println(Map<String, Object> variables) {
        println(0, variables);
    }

    private static final void println(int indent, Map<String, Object> variables) {

        // The argument is only the buffer's initial capacity; the indent spaces are appended by
        // the loop.
        StringBuffer buffer = new StringBuffer(indent);

        for (int i = 0; i < indent; i++) {
            buffer.append(" ");
        }

        for (String key : variables.keySet().toArray(new String[0])) {
            Object value = variables.get(key);

            if (value instanceof Map) {
                System.out.println(buffer.toString() + key + "=");
                println(indent + 4, (Map) value);
            } else {
                System.out.println(buffer.toString() + key + "=" + value);
            }
        }
    }

    /**
     * 변수 값 얻기
     * 
     * @param variables
     * @param name
     * @throws LogicException
     */
    public static Object getVariableValue(Map<String, Object> variables, String name) throws LogicException {
        // Any failure resolving the drill-down name is wrapped in LogicException naming the
        // variable.
        try {
            return EnBeanUtility.getFieldValueDrillDown(variables, name);
        } catch (Exception e) {
            throw new LogicException(Messages.getString("LogicHandler.cannotGetVar", name), e); //$NON-NLS-1$
        }
    }

    /**
     * 변수 값 얻기
     * 
     * @param variables
     * @param name
     * @throws LogicException
     */
    public static boolean getVariableBoolean(Map<String, Object> variables, String name) throws LogicException {
        // Null gives false, a Boolean is unboxed, anything else goes through Boolean.parseBoolean:
        // "TRUE" gives true, "yes" gives false.
        try {
            Object value = EnBeanUtility.getFieldValueDrillDown(variables, name);

            if (value == null) {
                return false;
            }

            if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            } else {
                return Boolean.parseBoolean(value.toString());
            }
        } catch (Exception e) {
            throw new LogicException(Messages.getString("LogicHandler.cannotGetVar", name), e); //$NON-NLS-1$
        }
    }

    /**
     * 변수 값 얻기
     * 
     * @param variables
     * @param name
     * @throws LogicException
     */
    public static int getVariableInt(Map<String, Object> variables, String name) throws LogicException {
        // Null gives 0 and numbers are truncated by intValue (3.9 gives 3); strings are parsed, so
        // "3.9" fails and is reported as a LogicException.
        try {
            Object value = EnBeanUtility.getFieldValueDrillDown(variables, name);

            if (value == null) {
                return 0;
            }

            if (value instanceof Number) {
                return ((Number) value).intValue();
            } else {
                return Integer.parseInt(value.toString());
            }
        } catch (Exception e) {
            throw new LogicException(Messages.getString("LogicHandler.cannotGetVar", name), e); //$NON-NLS-1$
        }
    }

    /**
     * 변수 값 얻기
     * 
     * @param variables
     * @param name
     * @throws LogicException
     */
    public static long getVariableLong(Map<String, Object> variables, String name) throws LogicException {
        // Same rules as getVariableInt, but widened to long.
        try {
            Object value = EnBeanUtility.getFieldValueDrillDown(variables, name);

            if (value == null) {
                return 0;
            }

            if (value instanceof Number) {
                return ((Number) value).longValue();
            } else {
                return Long.parseLong(value.toString());
            }
        } catch (Exception e) {
            throw new LogicException(Messages.getString("LogicHandler.cannotGetVar", name), e); //$NON-NLS-1$
        }
    }

    /**
     * 변수 값 얻기
     * 
     * @param variables
     * @param name
     * @throws LogicException
     */
    public static String getVariableString(Map<String, Object> variables, String name) throws LogicException {
        // Null stays null; any non-string value is converted with toString.
        try {
            Object value = EnBeanUtility.getFieldValueDrillDown(variables, name);

            if (value == null) {
                return null;
            }

            if (value instanceof String) {
                return (String) value;
            }

            return value.toString();
        } catch (Exception e) {
            throw new LogicException(Messages.getString("LogicHandler.cannotGetVar", name), e); //$NON-NLS-1$
        }
    }

    /**
     * 변수 값 설정하기
     * 
     * @param variables
     * @param name
     * @param value
     * @throws LogicException
     */
    public static void setVariableValue(Map<String, Object> variables, String name, Object value)
            throws LogicException {
        // Failures reuse the "cannotGetVar" message key, the same one used when reading.
        try {
            EnBeanUtility.setFieldValueDrillDown(variables, name, value);
        } catch (Exception e) {
            throw new LogicException(Messages.getString("LogicHandler.cannotGetVar", name), e); //$NON-NLS-1$
        }
    }

    /**
     * 변수의 이름와 Property상의 이름이 혼란될 때 사용된다. include 시에 name 이 변수명이고, property 상의 name
     * 은 logic 파일 상에서의 변수명이다.
     * 
     * @param properties
     *            <property,variable> map
     * @param name
     *            변수명
     * @return logic 상에서의 변수명
     */
    public static String getVariableName(Map<String, String> properties, String name) {
        // Maps an include's variable name to the name used inside the logic file, falling back to
        // the name itself: with {"amount"="totalAmt"}, "amount" gives "totalAmt" and "other" gives
        // "other".
        String value = properties.get(name);

        if (value == null) {
            return name;
        }

        return value;
    }

    public KeyWordTable getKeyWordTable() {
        return keyWordTable;
    }

    /**
     * Created on first use and kept, so every later parse by this handler uses the same factory.
     */
    protected ClassFactory getClassFactory() {
        if (classFactory == null) {
            classFactory = makeClassFactory();
        }
        return classFactory;
    }

    /**
     * Loads classes through the thread context loader, falling back to the loader of
     * LogicXmlParser, then to the system loader; the factory reports that it is not reloadable.
     */
    public static ClassFactory makeClassFactory() {
        return new ClassFactory() {

            public Class loadClass(String name) throws ClassNotFoundException {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl == null) {
                    cl = LogicXmlParser.class.getClassLoader();
                }
                if (cl == null) {
                    cl = ClassLoader.getSystemClassLoader();
                }

                if (cl != null) {
                    return cl.loadClass(name);
                }

                return null;
            }

            public boolean isReloadable() {
                return false;
            }
        };
    }

    /**
     * @return the inputInfomations
     */
    public PropertyInfomation[] getInputInfomations() {
        // Null until a document has been parsed.
        if (startLogicElement == null) {
            return null;
        }
        return startLogicElement.getPropertyInfomations();
    }

    /**
     * Skips null or already closed objects; after a successful close the object is removed from
     * the context's closeables, while a failed close is only reported to the monitor, never
     * thrown, and the object stays registered.
     */
    public static void close(Closeable object, ExecuteMonitor monitor, LogicExecuteContext context) {
        if (object != null && !object.isClosed()) {
            String objInfo = null;
            try {
                objInfo = object.getObjectInfo();
                object.close(monitor);
                if (monitor != null && monitor.isLogModDebug()) {
                    monitor.debug(Messages.getString("LogicHandler.objClosed", EnUtility.getObjectID(object), objInfo)); //$NON-NLS-1$
                }
                context.removeCloseable(object);
            } catch (Throwable e) {
                if (monitor != null) {
                    monitor.error(BaseLogger.makeErrorMessage(Messages.getString(
                            "LogicHandler.objClosedFail", EnUtility.getObjectID(object), objInfo), e), e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Returns the same value as getDocumentPath.
     */
    public String getPath() {
        return documentPath;
    }

    public LogicElement getLogicElement(String id) {
        return elementPool.get(id);
    }

    public String[] getAllLogicElementIds() {
        return elementPool.keySet().toArray(new String[elementPool.size()]);
    }

    public Object getResourceLocator() {
        return resourceLocator;
    }

    public String toString() {
        return documentPath;
    }

    public IncludeLogicElement getCaller() {
        return caller;
    }

    public void setCaller(IncludeLogicElement caller) {
        this.caller = caller;
    }

    /**
     * 지정한 path의 리소스가 존재하는 지 아닌 지 알려준다.
     * 
     * @param path
     */
    public boolean existLogic(String path) {
        // Resolved exactly like existPacket, against the locator and the current document path.
        return EnUtility.existResource(getResourceLocator(), getDocumentPath(), path);
    }

    /**
     * path로 부터 컨텐츠를 얻는다.
     * 
     * @param path
     *            logic 컴포넌트 path
     * @throws IOException
     */
    public byte[] getLogicContents(String path) throws IOException {

        // Null when the resource is not found; otherwise the whole stream is read and it is always
        // closed afterwards.
        InputStream is = null;
        try {
            is = EnUtility.findResource(getResourceLocator(), getDocumentPath(), path);

            if (is == null) {
                return null;
            }

            return is.readAllBytes();

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * 지정한 path의 리소스가 존재하는 지 아닌 지 알려준다.
     * 
     * @param path
     */
    public boolean existPacket(String path) {
        return EnUtility.existResource(getResourceLocator(), getDocumentPath(), path);
    }

    /**
     * path로 부터 컨텐츠를 얻는다.
     * 
     * @param path
     *            패킷 컴포넌트 path
     * @throws IOException
     */
    public byte[] getPacketContents(String path) throws IOException {

        // Same resolution and reading as getLogicContents.
        InputStream is = null;
        try {
            is = EnUtility.findResource(getResourceLocator(), getDocumentPath(), path);

            if (is == null) {
                return null;
            }

            return is.readAllBytes();

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * @param path
     *            the path to set
     */
    public void setPath(String path) {
        // Changes the base for later resource lookups and log messages only; the loaded document
        // is not re-parsed.
        this.documentPath = path;
    }

    /**
     * @param keyWordTable
     *            the keyWordTable to set
     */
    public void setKeyWordTable(KeyWordTable keyWordTable) {
        this.keyWordTable = keyWordTable;
    }

    public StartLogicElement getStartLogicElement() {
        return startLogicElement;
    }

    /**
     * Always false for this handler.
     */
    public boolean isUiValidator() {
        return false;
    }

    /**
     * @param resourceLocator
     *            the resourceLocator to set
     */
    public void setResourceLocator(Object resourceLocator) {
        this.resourceLocator = resourceLocator;
    }

    /**
     * @return the documentPath
     */
    public String getDocumentPath() {
        return documentPath;
    }

    /**
     * Blank paths are returned as given; a path without any '.' gets SUFFIX appended.
     */
    public static final String getPath(String path) {
        if (EnUtility.isBlank(path)) {
            return path;
        }

        int idx = path.lastIndexOf('.');

        if (idx == -1) {
            return path + SUFFIX;
        }

        return path;
    }

}
