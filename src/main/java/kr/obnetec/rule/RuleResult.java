/*
 * Holds one RuleResultElement per executed rule element, keyed by element id in insertion order,
 * and folds them into a field-by-field summary map. RuleHandler fills it during execution and then
 * calls makeSummaryRuleResultElement. That method reduces each field's values by its group code,
 * then runs the rule DAO's expression resolver over the folded map. The result becomes the map
 * returned by getSummary.
 */
package kr.obnetec.rule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.MultiExpressionResolver;

/**
 * Rule 실행 결과
 *
 */
@SuppressWarnings("serial")
public class RuleResult extends LinkedHashMap<Integer, RuleResultElement> {

	/**
	 * 규칙
	 */
	private RuleHandler handler;

	/**
	 * summary 값
	 */
	private Map<String, Object> summary;

	RuleResult(RuleHandler handler) {
		this.handler = handler;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		Object[] keys = this.keySet().toArray();

		if(keys != null) {
			for(Object key : keys) {
				if(buffer.length() > 0) {
					buffer.append("\n");
				}

				buffer.append(key).append("=").append(this.get(key));
			}
		}

		return buffer.toString();
	}

	/**
	 * 실행 결과 중에 <b style = 'color: orange;'>item의 실행결과 값</b>만 추출해서 꺼내는 메소드
	 *
	 * @return 실행 결과 element 목록
	 */
	public RuleResultElement[] getRuleResultElements() {
		Object[] keys = this.keySet().toArray();

		if(keys == null) {
			return null;
		}

		RuleResultElement[] elements = new RuleResultElement[keys.length];

		for(int i = 0; i < keys.length; i++) {
			elements[i] = this.get(keys[i]);
		}

		return elements;
	}

	/**
	 * 실행 결과의 summary 값을 만들어주는 메소드
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	RuleResult makeSummaryRuleResultElement() throws RuleException {
		// Cleared first so that every early return below leaves getSummary() returning null rather
		// than a summary from an earlier call.
		this.summary = null;

		if(this.handler == null) {
			return this;
		}

		RuleDao dao = this.handler.getDao();

		if(dao == null) {
			return this;
		}

		Map<String, Object> variable = new LinkedHashMap<String, Object>();
		int size = this.size();

		if(size == 0) {
			return this;
		}

		Object[] keys = this.keySet().toArray();
		RuleResultElement[] elements = new RuleResultElement[keys.length];

		for(int i = 0; i < elements.length; i++) {
			elements[i] = this.get(keys[i]);
		}

		RuleField[] fields = dao.getFields();

		if(fields != null) {
			for(RuleField field : fields) {
				String name = field.getVariableName();
				int group = field.group;
				Object value = null;

				// Group codes: 1 keeps the largest Comparable and 2 the smallest; 3 sums numbers
				// and 4 averages them; 5 takes the first element's value and 6 the last. 0 leaves
				// the field out of the summary, and any other code stores null under the field
				// name.
				switch(group) {
					case 1:
					case 2:
						Comparable obj = null;

						for(int i = 0; i < elements.length; i++) {
							// getValue falls back to the element's input variable table when the
							// element has no result under this name.
							Object v = elements[i].getValue(name);

							if(!(v instanceof Comparable)) {
								continue;
							}

							if(obj == null) {
								obj = (Comparable)v;
							}
							else {
								// With group 1 and values 3, 7, 5: 7 against 3 gives signum 1, so
								// 7 is kept; 5 against 7 gives -1, so 7 stays. On a tie the
								// earlier value is kept.
								if(Integer.signum(((Comparable)v).compareTo(obj)) == (group == 1 ? 1 : -1)) {
									obj = (Comparable)v;
								}
							}
						}

						value = obj;
						break;

					case 3:
					case 4:
						double total = 0D;

						for(int i = 0; i < elements.length; i++) {
							Object v = elements[i].getValue(name);

							if(v instanceof Number) {
								total += ((Number)v).doubleValue();
							}
						}

						if(group == 3) {
							value = total;
						}
						else {
							// Divides by every element, even those without a number. For values 10
							// and 20 plus one missing value, 30 / 3 = 10.
							value = total / elements.length;
						}
						break;

					case 5:
						// Index 0 exists because an empty result returned early above.
						value = elements[0].getValue(name);
						break;

					case 6:
						value = elements[elements.length - 1].getValue(name);
						break;

					case 0:
						continue;

					default:
						break;
				}

				variable.put(name, value);
			}
		}

		try {
			MultiExpressionResolver resolver = dao.getResolver(this.handler.keyWordTable);

			if(resolver != null) {
				resolver.evaluate(variable);
			}
		}
		catch(ExpressionException e) {
			throw new RuleException(Messages.getString("RuleResult.scriptError"), e);
		}

		this.summary = variable;

		return this;
	}

	/**
	 * 종합 결과 값을 꺼내는 메소드
	 *
	 * @return 총합 결과
	 */
	public Map<String, Object> getSummary() {
		return this.summary;
	}

	/**
	 * 실제 check 대상들의 목록을 꺼내는 메소드
	 *
	 * @return check 대상 목록
	 */
	public List<Map<String, Object>> getResults() {
		RuleResultElement[] elements = this.getRuleResultElements();

		if(elements == null) {
			return null;
		}

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		for(RuleResultElement element : elements) {
			// Adds the stored element maps themselves, not copies of them.
			list.add(element);
		}

		return list;
	}
}
