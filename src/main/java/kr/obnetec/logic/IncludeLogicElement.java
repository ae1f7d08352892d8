/*
 * Runs another logic definition as a sub-step of this one. init compiles each non-blank property
 * value into a resolver. The first execute loads the target path's contents through the owning
 * handler and builds a child LogicHandler that routes its logic and packet lookups back to that
 * owner. Every execute then evaluates the resolvers against the caller's variables and converts
 * them to the target's declared input types. It runs the child and stores the result under this
 * element's id. init must run before execute, and the child is cached until
 * clearTargetLogicHandler.
 */
package kr.obnetec.logic;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.obnetec.common.TitledMap;
import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.MultiExpressionResolver;
import kr.obnetec.properties.PropertyInfomation;
import kr.obnetec.util.EnUtility;

/**
 * 
 * <b>로직을 포함한다.</b>
 */
public class IncludeLogicElement extends NextableLogicElement {
	/**
	 * Passed through LogicHandler.getPath both when the target is loaded in execute and when it is
	 * checked in validateError.
	 */
	private String path;

	/**
	 * Input name to expression text; insertion order decides the order of the resolvers and of the
	 * argument map built in execute.
	 */
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	/**
	 * Created only in init; execute reads it without a null check, so init has to run first.
	 */
	private Map<String, MultiExpressionResolver> resolverMap;

	/**
	 * Volatile so the double-checked lock in execute publishes a fully built handler to other
	 * threads.
	 */
	private volatile LogicHandler targetLogicHandler;

	public IncludeLogicElement() {
		super(null, null, null);
	}

	public IncludeLogicElement(String id, String desc, String nextId, String path) {
		super(id, desc, nextId);
		this.path = path;
	}

	public void init(LogicHandler handler) throws LogicException {
		super.init(handler);
		this.resolverMap = new LinkedHashMap<String, MultiExpressionResolver>();
		if (!this.properties.isEmpty()) {
			for (String name : this.properties.keySet().toArray(new String[this.properties.size()])) {
				String value = this.properties.get(name);
				// A blank value gets no resolver, so that input reaches the target only as the
				// null passed to the type conversion in execute.
				if (!EnUtility.isBlank(value)) {
					try {
						MultiExpressionResolver expression = new MultiExpressionResolver(value,
								handler.getKeyWordTable());
						this.resolverMap.put(name, expression);
					} catch (ExpressionException e) {
						throw new LogicException(Messages.getString("IncludeLogicElement.expressionError", name, value),
								e);
					}
				}
			}
		}
	}

	public LogicElement execute(final LogicExecuteContext context) throws Exception {
		// Double-checked locking: only the first caller loads and parses the target, and later
		// calls skip the lock.
		if (this.targetLogicHandler == null) {
			synchronized (this) {
				if (this.targetLogicHandler == null) {
					byte[] contents = this.handler.getLogicContents(LogicHandler.getPath(this.path));
					// When no contents come back the field stays null, the include is skipped for
					// this run, and loading is tried again on the next execute.
					if (contents != null) {
						// The child shares the keyword table and routes every lookup to the owning
						// handler, so nested includes resolve paths from the same source.
						LogicHandler target = new LogicHandler(this.handler.getKeyWordTable()) {
							public byte[] getLogicContents(String path) throws IOException {
								return IncludeLogicElement.this.handler.getLogicContents(path);
							}

							public boolean existLogic(String path) {
								return IncludeLogicElement.this.handler.existLogic(path);
							}

							public byte[] getPacketContents(String path) throws IOException {
								return IncludeLogicElement.this.handler.getPacketContents(path);
							}

							public boolean existPacket(String path) {
								return IncludeLogicElement.this.handler.existPacket(path);
							}
						};
						target.setPath(this.path);
						target.initElementFromBinary(contents);
						// Assigned only after parsing succeeds, so a failed parse leaves the field
						// null and the next execute retries.
						this.targetLogicHandler = target;
					}
				}
			}
		}
		if (this.targetLogicHandler != null) {
			Map<String, Object> variable = new LinkedHashMap<String, Object>();
			if (!this.resolverMap.isEmpty()) {
				for (String key : this.resolverMap.keySet().toArray(new String[this.resolverMap.size()])) {
					MultiExpressionResolver expression = this.resolverMap.get(key);
					if (expression != null) {
						// Expressions are evaluated against the caller's variables, e.g. "a + 1"
						// with a = 2 passes 3.
						variable.put(key, expression.evaluate(context.variableMap));
					}
				}
			}

			PropertyInfomation[] inputInfo = this.targetLogicHandler.getInputInfomations();
			if (inputInfo != null) {
				// 저장된 Type 으로 변경한다.
				for (PropertyInfomation propertyInfomation : inputInfo) {
					// Every declared input is written back, even when no property supplied it. A
					// missing name is converted from null.
					Object obj = variable.get(propertyInfomation.getName());
					Object value = EnUtility.object2Object(obj, propertyInfomation.getType());
					variable.put(propertyInfomation.getName(), value);
				}
			}

			ExecuteMonitor monitor = context.getMonitor();
			if (monitor != null && monitor.isLogModDebug()) {
				monitor.debug(Messages.getString("IncludeLogicElement.parameter", variable));
			}
			// The target receives only this fresh map, not the caller's variableMap.
			Object result = this.targetLogicHandler.execute(variable, monitor);
			if (monitor != null && monitor.isLogModDebug()) {
				monitor.debug(Messages.getString("IncludeLogicElement.result", result));
			}
			// Later expressions in the calling logic read the result and the arguments used
			// through this element's id.
			context.variableMap.put(this.getId(), new TitledMap(result, variable));
		}
		// The next element is taken whether or not the target was found and run.
		return super.execute(context);
	}

	public String getPath() {
		return this.path;
	}

	/**
	 * 1. id
	 * 2. 대상 logic 존재여부, 대상 Logic 의 시작요소 존재
	 */
	public String validateError() {
		String message = super.validateError();
		if (message != null) {
			return message;
		}
		if (EnUtility.isBlank(this.path)) {
			return Messages.getString("IncludeLogicElement.pathIsNull");
		}
		// Without a handler (before init) only the id and the path are checked.
		if (this.handler != null) {
			String temp = LogicHandler.getPath(this.path);
			if (!this.handler.existLogic(temp)) {
				return Messages.getString("IncludeLogicElement.cannotFindLogic", temp);
			}
			try {
				byte[] data = this.handler.getLogicContents(temp);
				// Missing or blank contents are not reported as errors.
				if (data == null) {
					return null;
				}
				// Decoded with the platform default charset.
				String xml = new String(data);
				if (EnUtility.isBlank(xml)) {
					return null;
				}
				StartLogicElement startElement = LogicHandler.findStartLogicElement(xml);
				if (startElement == null) {
					return Messages.getString("IncludeLogicElement.cannotFindStartElement", temp);
				}
				// 입력항목체크
				// Property values are expressions evaluated only at run time, so only the presence
				// of each required input is checked here; types are converted when the target runs.
				PropertyInfomation[] inputInfo = startElement.getPropertyInfomations();
				if (inputInfo != null) {
					for (PropertyInfomation info : inputInfo) {
						if (!info.isNullable() && EnUtility.isBlank(this.properties.get(info.getName()))) {
							return Messages.getString("StartLogicElement.cannotFoundInput", info.getName());
						}
					}
				}
				return null;
			} catch (Exception e) {
				// Any failure while reading or parsing the target is treated as no error.
				return null;
			}
		}
		return null;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Map<String, String> getProperties() {
		return this.properties;
	}

	public void clearTargetLogicHandler() {
		// Forces the next execute to reload and reparse the target.
		this.targetLogicHandler = null;
	}

	public LogicHandler getTargetLogicHandler() {
		return this.targetLogicHandler;
	}
}
