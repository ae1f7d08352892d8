/*
 * Joins the two operands of a separator into a Group, so a chain a, b, c grows one list: (a, b)
 * gives a new [a, b], then ([a, b], c) appends c to that same Group.
 */
package kr.obnetec.expression.opcode;

import kr.obnetec.expression.ExpressionException;
import kr.obnetec.expression.Variable;
import kr.obnetec.expression.VariableResolver;

/**
 * SeparatorOPCode 결과를 그룹으로 묶어준다.
 * 
 */
public class SeparatorOPCode extends OPCode {

	public SeparatorOPCode(String key, int tp) {
		super(key, tp);
	}

	public SeparatorOPCode(String key, int tp, int pri) {
		super(key, tp, pri);
	}

	@Override
	public Object makeResult(VariableResolver varResolver, Object lop, Object rop) throws ExpressionException {
		boolean lopFromVariable = lop instanceof Variable;
		if (lop instanceof Variable)
			lop = ((Variable) lop).getValue();
		if (rop instanceof Variable)
			rop = ((Variable) rop).getValue();

		Group list = null;
		if (lop instanceof Group) {
			Group group = (Group) lop;
			// A Group read from a Variable is copied before appending so the list stored in the
			// variable is not changed.
			if (lopFromVariable) {
				// 변수에 저장된 그룹은 복사본을 사용한다.
				group = new Group();
				for (int i = 0; i < ((Group) lop).size(); i++)
					group.add(((Group) lop).get(i));
			}
			if (rop instanceof Group) { // )(인 경우
				// When both sides are Groups, rop is appended only if lop already holds Groups;
				// otherwise both are wrapped, so [x, y] and [p] give [[x, y], [p]], and a further
				// [r] then gives [[x, y], [p], [r]].
				if (!group.isEmpty() && group.get(group.size() - 1) instanceof Group) {
					// (( 인 경우
					list = group;
				}
			} else {
				list = group;
			}
		}

		if (list == null) {
			list = new Group();
			list.add(lop);
		}

		list.add(rop);

		return list;
	}
}
