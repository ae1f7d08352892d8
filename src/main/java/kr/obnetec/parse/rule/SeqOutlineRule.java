package kr.obnetec.parse.rule;

import java.util.List;

import kr.obnetec.parse.Outline;

/**
 * 순차적인 OUTLINE RULE
 * OUTLINE이 순차적으로 증가해야 함
 */
public abstract class SeqOutlineRule extends BaseOutlineRule {
	
	public void validate(Outline outline, List<String> errorList, List<String> warningList) {
		super.validate(outline, errorList, warningList);
		String oType = outline.getType();
		if ( oType != null && oType.equals(getType())) {
			Outline parent = outline.getParent();
			// Only an outline that is its parent's first child is checked; there, a positive
			// sequence is an error unless the outline reports isFirst().
			if ( (parent != null) && (parent.getFirstChild() == outline) && outline.getSequence() > 0){
				if (!outline.isFirst()) {
					//첫번째 OUTLINE이 아닌데 sequence가 0보다 클 수 없습니다.
					String message = Messages.getString("SeqOutlineRule.notFirstError", outline.getText()); //$NON-NLS-1$
					errorList.add(message);
				}
			} 
		}
	}

}
