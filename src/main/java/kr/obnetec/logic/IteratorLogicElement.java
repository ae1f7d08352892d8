/*
 * Loops over a value by jumping back and forth between this element and a loop-body element. On
 * the first visit it evaluates exp and wraps the result in an iterator over a Collection, a Map's
 * keys, an Object[] or the single value itself. That iterator is stored in the context's internal
 * variables under "Iterator@" plus the id. Each visit puts the next item into variableMap under
 * this element's id and returns existElement, whose chain is expected to lead back here. When
 * items run out or breakExp is true, the item and the stored iterator are removed and control
 * moves to the next element.
 */
package kr.obnetec.logic;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.util.EnUtility;

/**
 * 
 * <b>반복문 element</b>
 * <p>
 * <pre>
 * loop 
 * {
 * 	&lt;IteratorLogicElement id="iteratorElementId" desc="..." nextElementId="nextElementId" existId="loopElementId" exp="Collection/Map/Array/String 조회할 변수"/&gt;
 * }
 * 
 * loop location
 * {
 * 	&lt;XXX id="loopElementId"/&gt;
 * }
 * 
 * iterator element id 변수에 값을 가져온다. iterator element id 는 계속 값을 가져오지만 값이 없을 경우 nextElementId 으로 이동한다.
 * </pre>
 * </p>
 */
public class IteratorLogicElement extends NextableLogicElement {
	private String exp;
	private String breakExp;
	private String existId;
	private transient ExpressionResolver expressionResolver;
	private transient ExpressionResolver breakExpressionResolver;
	/**
	 * Looked up by existId in init, before super.init; stays null when existId is blank or
	 * unknown, which validateError reports.
	 */
	transient LogicElement existElement;
	/**
	 * When false, init builds no resolvers, so without a stored iterator execute goes straight to
	 * the next element.
	 */
	transient boolean makeExp;

	public IteratorLogicElement() {
		super(null, null, null);
	}

	/**
	 * @param id
	 * @param desc
	 * @param nextId
	 * @param exp
	 * @param breakExp
	 *            참이면 반복을 중단하는 조건식
	 * @param existId
	 * @param makeExp
	 */
	public IteratorLogicElement(String id, String desc, String nextId, String exp, String breakExp, String existId,
			boolean makeExp) {
		super(id, desc, nextId);
		this.exp = exp;
		this.breakExp = breakExp;
		this.existId = existId;
		this.makeExp = makeExp;
	}

	public void init(LogicHandler handler) throws LogicException {
		if (!EnUtility.isBlank(this.existId)) {
			this.existElement = handler.getLogicElement(this.existId);
		}
		super.init(handler);
		if (this.makeExp) {
			if (!EnUtility.isBlank(this.exp)) {
				try {
					this.expressionResolver = new ExpressionResolver(this.exp, handler.getKeyWordTable());
				} catch (ExpressionException e) {
					throw new LogicException(Messages.getString("ConditionLogicElement.expressionError", this.exp), e);
				}
			}
			if (!EnUtility.isBlank(this.breakExp)) {
				try {
					this.breakExpressionResolver = new ExpressionResolver(this.breakExp, handler.getKeyWordTable());
				} catch (ExpressionException e) {
					throw new LogicException(Messages.getString("ConditionLogicElement.expressionError", this.breakExp),
							e);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public LogicElement execute(final LogicExecuteContext context) throws Exception {
		Iterator iterator = null;
		// Keyed by element id, so loops with different ids keep separate positions within one
		// context.
		String iterId = "Iterator@" + this.getId();
		Object object = context.getInternalVariable(iterId);
		if (object != null && object instanceof Iterator) {
			iterator = (Iterator) object;
		} else if (this.expressionResolver != null) {
			// A null result yields no iterator, so the body is skipped and control goes to the
			// next element.
			Object value = this.expressionResolver.evaluate(context.variableMap);
			if (value != null) {
				if (value instanceof Collection) {
					iterator = ((Collection) value).iterator();
				} else if (value instanceof Map) {
					iterator = ((Map) value).keySet().iterator();
				} else if (value instanceof Object[]) {
					iterator = new ArrayIterator((Object[]) value);
				} else {
					// Any other value, including a String or a primitive array such as int[]
					// (which is not an Object[]), becomes a one-item loop, so the body runs once.
					iterator = new ArrayIterator(new Object[] { value });
				}
				if (iterator != null) {
					context.putInternalVariable(iterId, iterator);
				}
			}
		}
		if (iterator != null) {
			if (iterator.hasNext()) {
				// The item is stored before the break check so breakExp can test the current item.
				context.variableMap.put(this.getId(), iterator.next());
				boolean isBreak = false;
				if (breakExpressionResolver != null) {
					isBreak = breakExpressionResolver.evaluateBoolean(context.variableMap);
				}
				if (!isBreak) {
					// With no loop body the iterator is kept and control falls through to the next
					// element, so a later visit continues from the next item.
					if (this.existElement != null) {
						return this.existElement;
					}
				} else {
					// The finally block removes the stored iterator even if removing the item
					// variable throws, so a later visit starts a fresh loop.
					try {
						context.variableMap.remove(this.getId());
					} finally {
						context.removeInternalVariable(iterId);
					}
					ExecuteMonitor monitor = context.getMonitor();
					if (monitor != null && monitor.isLogModDebug()) {
						monitor.debug(Messages.getString("IteratorLogicElement.break", this.getId()));
					}
				}
			} else {
				try {
					context.variableMap.remove(this.getId());
				} finally {
					context.removeInternalVariable(iterId);
				}
			}
		}
		// Reached when the items are exhausted, the break condition held, no iterator could be
		// made, or there is no loop body.
		return super.execute(context);
	}

	/** java Object[] 형을 Iterator 로 바꿔 준다. */
	public static class ArrayIterator implements Iterator {
		private Object[] array;
		int idx = 0;

		private ArrayIterator(Object[] array) {
			this.array = array;
		}

		public boolean hasNext() {
			if (array == null)
				return false;
			else if (idx < array.length)
				return true;
			return false;
		}

		public Object next() {
			return array[idx++];
		}

		public void remove() {
		}

	}

	public String getExp() {
		return this.exp;
	}

	public String getExistId() {
		return this.existId;
	}

	/**
	 * existId 가 설정되어 있고 해당 요소가 있는지 확인한다.
	 */
	public String validateError() {
		String message = super.validateError();
		if (message != null) {
			return message;
		}
		if (EnUtility.isBlank(this.existId)) {
			return Messages.getString("IteratorLogicElement.existIdIsBlank");
		} else if (this.existElement == null) {
			return Messages.getString("IteratorLogicElement.existElementNull", this.existId);
		}
		return null;
	}

	public String validateWarning() {
		String message = super.validateWarning();
		if (message != null) {
			return message;
		}
		// A blank expression is only a warning; at run time it produces no iterator and the loop
		// body never runs.
		if (EnUtility.isBlank(this.exp)) {
			return Messages.getString("IteratorLogicElement.expressionBlank");
		}
		return null;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public void setExistId(String gotoId) {
		this.existId = gotoId;
	}

	public LogicElement getExistElement() {
		return existElement;
	}

	public void setExistElement(LogicElement existElement) {
		this.existElement = existElement;
	}

	public String getBreakExp() {
		return breakExp;
	}

	public void setBreakExp(String breakExp) {
		this.breakExp = breakExp;
	}

}
