package kr.obnetec.rule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.obnetec.EtcSource;
import kr.obnetec.execute.Closeable;
import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.expression.JavaKeyWordTable;
import kr.obnetec.expression.VariableResolver;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.parse.KeyWordTable;

/**
 * 엑셀 입력값으로 스크립트/식을 수행하는 handler
 *
 */
public class RuleHandler extends EtcSource {

	/**
	 * 기본 확장자
	 */
	private static final String SUFFIX = ".rul";

	protected Object resourceLocator;

	/**
	 * rule 경로
	 */
	protected String documentPath;

	protected KeyWordTable keyWordTable;
	/**
	 * 규칙 DAO
	 */
	protected RuleDao dao;

	/**
	 * constructor
	 *
	 * @param	keyWordTable	default : JavaKeyWordTable.INSTANCE
	 */
	public RuleHandler(Object resourceLocator, String path, String encoding, KeyWordTable keyWordTable) throws RuleException {
		this.resourceLocator = resourceLocator;
		this.documentPath = path;
		this.keyWordTable = keyWordTable;
		// parse() reads documentPath and resourceLocator through the getters, so both fields must
		// be set before this call.
		this.dao = this.parse(path, encoding);
	}

	/**
	 * constructor
	 *
	 * @param	keyWordTable	default : JavaKeyWordTable.INSTANCE
	 */
	public RuleHandler(Object resourceLocator, String path, KeyWordTable keyWordTable) throws RuleException {
		this(resourceLocator, path, null, keyWordTable);
	}

	/**
	 * constructor
	 */
	public RuleHandler(Object resourceLocator, String path, String encoding) throws RuleException {
		this(resourceLocator, path, encoding, JavaKeyWordTable.INSTANCE);
	}

	/**
	 * constructor
	 */
	public RuleHandler(Object resourceLocator, String path) throws RuleException {
		this(resourceLocator, path, null, JavaKeyWordTable.INSTANCE);
	}

	public RuleHandler(String path, String encoding, KeyWordTable keyWordTable) throws RuleException {
		this(null, path, encoding, keyWordTable);
	}

	/**
	 * constructor
	 *
	 * @param	keyWordTable	default : JavaKeyWordTable.INSTANCE
	 */
	public RuleHandler(String path, KeyWordTable keyWordTable) throws RuleException {
		this(null, path, null, keyWordTable);
	}

	/**
	 * constructor : 규칙파일이 notepad 등으로 저장된 고정길이 파일의 경우 encoding를 지정해야 함
	 */
	public RuleHandler(String path, String encoding) throws RuleException {
		this(null, path, encoding, JavaKeyWordTable.INSTANCE);
	}

	/**
	 * constructor
	 */
	public RuleHandler(String path) throws RuleException {
		this(null, path, null, JavaKeyWordTable.INSTANCE);
	}

	/**
	 * constructor : 규칙을 생성자에서 읽지 않고 개별 메소드로 읽을 경우
	 *
	 * @param	keyWordTable	default : JavaKeyWordTable.INSTANCE
	 */
	public RuleHandler(KeyWordTable keyWordTable) {
		this.keyWordTable = keyWordTable;
	}

	/**
	 * default constructor : 규칙을 생성자에서 읽지 않고 개별 메소드({@link #setDao(RuleDao)})로 읽을 경우
	 */
	public RuleHandler() {
		this.keyWordTable = JavaKeyWordTable.INSTANCE;
	}

	/**
	 * 엑셀 파일에 대한 규칙을 읽어오는 메소드.
	 * 지원 포맷은 엑셀과 고정길이 형식. (xlsx 파일은 엑셀로 인식)
	 * 파일의 새 생성자가 호출될 때 파일경로를 인자로 받은 파일을 읽기 위해 사용된다.
	 *
	 * @param path 엑셀/고정길이 파일
	 */
	public RuleDao parse(String path) throws RuleException {
		return this.parse(path, null);
	}

	/**
	 * 엑셀 파일에 대한 규칙을 읽어오는 메소드.
	 * 지원 포맷은 엑셀과 고정길이 형식. (xlsx 파일은 엑셀로 인식)
	 * 파일의 새 생성자가 호출될 때 파일경로를 인자로 받은 파일을 읽기 위해 사용된다.
	 *
	 * @param path 엑셀/고정길이 파일
	 */
	public RuleDao parse(String path, String encoding) throws RuleException {
		// A blank path leaves dao null. execute() then fails with the noField message until
		// setDao() supplies rules.
		if(EnUtility.isBlank(path)) {
			return null;
		}

		// The constructors pass the same path as both documentPath and path, so the lookup base
		// and the target are the same string.
		InputStream is = EnUtility.findResource(this.getResourceLocator(), this.getDocumentPath(), path);

		if(is == null) {
			throw new RuleException(Messages.getString("RuleHandler.5", this.getDocumentPath()));
		}

		try {
			RuleDao dao = new RuleDao();

			// The encoding is applied only when it is non-blank. Otherwise RuleDao keeps its own
			// default.
			if (!EnUtility.isBlank(encoding)) {
				dao.setEncoding(encoding);
			}

			// Only a name ending in ".xlsx" (any case) is read as Excel. Every other name,
			// including ".xls", goes to the fixed-length loader.
			if(path.toLowerCase().endsWith(".xlsx")) {
				if (!dao.importFromExcel(null, false, is, null)) {
					throw new RuleException(Messages.getString("RuleHandler.2", this.getDocumentPath()));
				}
			}
			else {
				dao.load(is);
			}

			return dao;
		}
		catch(RuleException e) {
			throw e;
		}
		catch(RuntimeException e) {
			throw e;
		}
		catch(Exception e) {
			throw new RuleException(Messages.getString("RuleHandler.1", this.getDocumentPath()), e);
		}
		finally {
			// A failure while closing is ignored so it cannot replace the parse result or the
			// exception already being thrown.
			if (is != null) {
				try {
					is.close();
				}
				catch (Exception e) {
				}
			}
		}
	}
	
	public Object getResourceLocator() {
		return this.resourceLocator;
	}
	
	public String getDocumentPath() {
		return this.documentPath;
	}

	public boolean existRule(String path) {
		return EnUtility.existResource(this.getResourceLocator(), this.getDocumentPath(), path);
	}
	
	public byte[] getRuleContents(String path) throws IOException {
		InputStream is = null;

		try {
			is = EnUtility.findResource(this.getResourceLocator(), this.getDocumentPath(), path);

			// A missing resource gives null rather than an exception.
			if(is == null) {
				return null;
			}

			return is.readAllBytes();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 규칙에 대한 스크립트를 수행하는 메소드.
	 *
	 * @param  monitor 수행 상태를 모니터링하는데 사용하는 객체
	 * @return 모든 row에 대한 수행 결과및 grouping 연산에 의해 합산된 결과
	 * @throws RuleException 규칙및 스크립트에 대한 예외
	 */
	public Object execute(IRuleExecuteMonitor monitor) throws RuleException {
		return this.execute(new LinkedHashMap<String, Object>(), monitor);
	}

	/**
	 * 규칙에 대한 스크립트를 수행하는 메소드. (단건)
	 *
	 * @param variables 입력값에 대응되는 변수 테이블
	 * @param monitorObject 수행 상태를 모니터링하는데 사용하는 객체
	 * @return 규칙 수행에 의해 나온 변수 테이블
	 */
	public RuleResult execute(Map<String, Object> variables, final IRuleExecuteMonitor monitorObject) throws RuleException {
		return this.execute(variables, null, monitorObject);
	}

	/**
	 * 규칙에 대한 스크립트를 수행하는 메소드. (단건)
	 * 주로 내부적으로 사용하기 위한 메소드
	 *
	 * @param variables 입력값에 대응되는 변수 테이블
	 * @param returnValue 누적데이터가 있을 수 있는 map. null 일 경우 자동 생성
	 * @param monitorObject 수행 상태를 모니터링하는데 사용하는 객체
	 * @return 규칙 수행에 의해 나온 변수 테이블
	 */
	@SuppressWarnings("unchecked")
	protected RuleResult execute(Map<String, Object> variables, RuleResult returnValue, final IRuleExecuteMonitor monitorObject) throws RuleException {
		// Both the field list and the element list must be non-empty. A null dao is reported as
		// noField.
		RuleField[] fields = this.dao != null ? this.dao.getFields() : null;

		if(fields == null || fields.length == 0) {
			throw new RuleException(Messages.getString("RuleHandler.noField"));
		}

		RuleElement[] elements = this.dao != null ? this.dao.getElements() : null;

		if(elements == null || elements.length == 0) {
			throw new RuleException(Messages.getString("RuleHandler.noDao"));
		}

		// The caller's monitor is wrapped for each call. Pause waits below still use the caller's
		// own object.
		final RuleExecuteMonitor monitor = monitorObject != null ? new RuleExecuteMonitor(monitorObject) : null;

		if(this.documentPath != null && monitor != null && monitor.isLogModDebug()) {
			monitor.debug(Messages.getString("RuleHandler.ruleStart", this.documentPath));
		}

		// Work on a copy so that list conversion and defaults never write into the caller's map.
		// The values themselves are shared, not copied.
		Map<String, Object> variablesLocal = new LinkedHashMap<String, Object>();

		if(variables != null) {
			variablesLocal.putAll(variables);
		}

		// list 형식으로 값을 바꿈
		{
			// Take a snapshot of the keys because values are replaced inside the loop.
			String[] keys = variablesLocal.keySet().toArray(new String[variablesLocal.size()]);

			if(keys != null) {
				for(String key : keys) {
					Object value = variablesLocal.get(key);

					if(value instanceof String) {
						// makeList sees variablesLocal, so keys converted earlier are already
						// lists. A null result keeps the original String.
						List<Object> list = VariableResolver.makeList((String)value, variablesLocal, this.keyWordTable);

						if(list != null) {
							if(monitor != null && monitor.isLogModDebug()) {
								monitor.debug(Messages.getString("RuleHandler.convertToList", value, list));
							}

							variablesLocal.put(key, list);
						}
					}
				}
			}
		}

		// Fields are visited in dao order. A default expression can use variables given by the
		// caller or defaults set by earlier fields.
		for(RuleField field : fields) {
			String varName = field.getVariableName();

			// input/variable 변수에 대해서만 체크
			if(!field.isFlagInput() && !field.isFlagVariable()) {
				continue;
			}

			Object value = variablesLocal.get(varName);

			if(value == null) {
				String expression = field.defaultValue;

				if(!EnUtility.isBlank(expression)) {
					try {
						ExpressionResolver resolver = new ExpressionResolver(expression, this.keyWordTable);
						Object defValue = resolver.evaluate(variablesLocal);
	
						// A default that evaluates to null is treated like no default, so a
						// mandatory field still fails.
						if(defValue != null) {
							variablesLocal.put(varName, defValue);
							continue;
						}
					}
					catch(Exception e) {
						throw new RuleException(Messages.getString("RuleHandler.4", varName, field.defaultValue), e);
					}
				}

				if(field.mandatory) {
					throw new RuleException(Messages.getString("RuleHandler.3", varName));
				}
			}
		}

		// Only a call without an accumulator builds the summary here. The batch execute() shares
		// one RuleResult and summarizes once after all rows.
		boolean grouping = false;

		if(returnValue == null) {
			returnValue = new RuleResult(this);
			grouping = true;
		}

		String processName = null;

		if(this.documentPath != null) {
			processName = new File(this.documentPath).getName();
		}

		RuleExecuteContext context = new RuleExecuteContext(variablesLocal, monitor);

		// A stop request ends the loop without an exception, so the caller gets the results of the
		// elements that already ran.
		for(int i = 0; i < elements.length && (monitor == null || !monitor.isStoped()); i++) {
			RuleElement element = elements[i];

			if(element == null) {
				continue;
			}

			if(monitor != null) {
				// The wait is on the caller's monitor object, so resuming needs a notify on that
				// same object.
				synchronized (monitorObject) {
					if (monitorObject.isPaused()) {
						try {
							monitorObject.wait();
						}
						catch(InterruptedException e) {
							Thread.currentThread().interrupt();
							break;
						}
					}
				}

				if(monitor.isLogModDebug()) {
					StringBuffer buffer = new StringBuffer();

					if(processName != null) {
						buffer.append(Messages.getString("RuleHandler.process", processName));
					}

					buffer.append(Messages.getString("RuleHandler.processExecuting", element.getId()));

					monitor.debug(buffer.toString());
				}

				monitor.executeStart(element);

				// executeStart() may request a stop. If so, the element is not run.
				if(monitor.isStoped()) {
					break;
				}
			}

			long time = System.currentTimeMillis();

			Object result = null;

			try {
				try {
					// Results are keyed by element id. In batch mode a later row replaces an
					// earlier row's entry with the same id, and a null result is not stored.
					RuleResultElement resultElement = element.execute(this, fields, context);

					if(resultElement != null) {
						result = resultElement;
						returnValue.put(element.getId(), resultElement);
					}
				}
				catch(Throwable e) {
					if(monitor != null && monitor.isLogModDebug()) {
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw, true));
						monitor.debug(sw.toString());
					}

					if(e instanceof RuleException) {
						throw (RuleException)e;
					}
					else {
						throw new RuleException(Messages.getString("RuleHandler.unknownException"), e);
					}
				}
			}
			catch(RuleException e) {
				// The first failing element stops the whole run, and its id is attached to the
				// exception. The finally block still reports executeEnd with the exception as the
				// result.
				result = e;
				e.setElementId(element.getId());
				throw e;
			}
			finally {
				if(monitor != null) {
					// Elapsed time is in milliseconds and includes time spent in the catch path.
					long etime = System.currentTimeMillis() - time;
	
					monitor.executeEnd(element, etime, result);
	
					if(monitor.isLogModDebug()) {
						StringBuffer buffer = new StringBuffer();
	
						if(processName != null) {
							buffer.append(Messages.getString("RuleHandler.process", processName));
						}
	
						buffer.append(Messages.getString("RuleHandler.processExecuted", element.getId(), EnUtility.time2String(etime, true)));
	
						monitor.debug(buffer.toString());
					}
				}
			}
		}

		return grouping ? returnValue.makeSummaryRuleResultElement() : returnValue;
	}

	/**
	 * 규칙에 대한 스크립트를 수행하는 메소드. (다건)
	 *
	 * @param variables 규칙에 대한 변수테이블 리스트
	 * @param monitorObject 수행 상태를 모니터링하는데 사용하는 객체
	 * @return 모든 row에 대한 수행 결과및 grouping 연산에 의해 합산된 결과
	 */
	public RuleResult execute(Map<String, Object>[] variables, IRuleExecuteMonitor monitorObject) throws RuleException {
		// A null or empty batch gives null, not an empty result.
		if(variables == null || variables.length == 0) {
			return null;
		}

		RuleResult result = new RuleResult(this);

		for(int i = 0; i < variables.length; i++) {
			this.execute(variables[i], result, monitorObject);
		}

		return result.makeSummaryRuleResultElement();
	}

	/**
	 * 확장자가 없는 경우 기본 확장자를 부여시키는 메소드
	 *
	 * @param path 대상 문자열
	 * @return 확장자가 붙은 문자열
	 */
	public static final String getPath(String path) {
		if(EnUtility.isBlank(path)) {
			return path;
		}

		// Any dot anywhere in the path counts as an extension. For example, "rules/a" becomes
		// "rules/a.rul", but "v1.2/a" is returned unchanged.
		int idx = path.lastIndexOf('.');

		if(idx != -1) {
			return path;
		}

		return path + SUFFIX;
	}

	/**
	 * 입력 객체를 닫는 메소드
	 *
	 * @param object 대상 객체
	 * @param monitor 모니터가 null이 아닌 경우 로그를 기록한다.
	 * @param context closed로 닫히거나 close 메소드를 실행해서 닫힌 객체는 map에서 제거해 주어야 한다.(context에서 remove로 빼주어야 함)
	 */
	public static void close(Closeable object, RuleExecuteMonitor monitor, RuleExecuteContext context) {
		// A null or already closed object is ignored.
		if(object == null || object.isClosed()) {
			return;
		}

		String objInfo = null;

		try {
			objInfo = object.getObjectInfo();

			object.close(monitor);

			if(monitor != null && monitor.isLogModDebug()) {
				monitor.debug(Messages.getString("RuleHandler.objClosed", EnUtility.getObjectID(object), objInfo));
			}

			// The object is removed from the context only after close succeeds. On failure it
			// stays registered, and the error is logged only when a monitor exists and is then
			// swallowed.
			context.removeCloseable(object);
		}
		catch(Throwable e) {
			if(monitor != null) {
				monitor.error(BaseLogger.makeErrorMessage(Messages.getString("RuleHandler.objClosedFail", EnUtility.getObjectID(object), objInfo), e), e);
			}
		}
	}

	/**
	 * 규칙에 대한 입력 필드들 중 입력 flag가 설정된 필드들을 필터링해주는 메소드
	 *
	 * @return input field 리스트
	 */
	public RuleField[] getInputFields() {
		List<RuleField> list = new ArrayList<RuleField>();

		if(this.dao != null) {
			RuleField[] fields = this.dao.getFields();

			if(fields != null && fields.length > 0) {
				for(RuleField field : fields) {
					if(field.isFlagInput()) {
						list.add(field);
					}
				}
			}
		}

		// Returns null rather than an empty array when no field has the input flag.
		return list.isEmpty() ? null : list.toArray(new RuleField[list.size()]);
	}

	public RuleDao getDao() {
		return this.dao;
	}

	public void setDao(RuleDao dao) {
		this.dao = dao;
	}

	/**
	 * @return 필드 목록 꺼내기
	 */
	public RuleField[] getFields() {
		return this.dao != null ? this.dao.getFields() : null;
	}

	/**
	 * @param id 필드명
	 * @return 필드 꺼내기
	 */
	public RuleField getField(String id) {
		return this.dao != null ? this.dao.getField(id) : null;
	}

	/**
	 * @return element 목록 꺼내기
	 */
	public RuleElement[] getElements() {
		return this.dao != null ? this.dao.getElements() : null;
	}

	/**
	 * @param id element id
	 * @return element 꺼내기
	 */
	public RuleElement getElement(int id) {
		return this.dao != null ? this.dao.getElement(id) : null;
	}

	public String getCellValue(int elementId, String fieldId) {
		if(this.dao == null || fieldId == null) {
			return null;
		}

		RuleElement[] elements = this.dao.getElements();

		if(elements != null) {
			for(RuleElement element : elements) {
				// The first element whose id matches wins.
				if(elementId == element.getId()) {
					return element.get(fieldId);
				}
			}
		}

		return null;
	}
}
