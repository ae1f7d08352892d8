package kr.obnetec.parse.rule;

import java.util.Locale;

import kr.obnetec.parse.Outline;
import kr.obnetec.parse.OutlineRuleContext;

/**
 * 숫자 
 */
public class OutlineRuleNumber extends SeqOutlineRule {

	private char endChar;
	private char separator;
	private String type;
	
	public OutlineRuleNumber(char endChar) {
		this(endChar, (char)0);
	}

	public OutlineRuleNumber(char endChar, char separator) {
		this.endChar = endChar;
		this.separator = separator;
		// The separator is not part of the type. Number('.') and Number('.', '-') therefore share
		// "Num.", and OutlineRuleParenthesesNumber with ')' shares "Num)".
		this.type = "Num" + (((endChar == 0) ? "" : endChar));
	}

	/**
	 * The number runs up to the first endChar after index 0, compared after Util.convertChar, and
	 * at least one char must follow it. With separator '-', "2-3. 범위" gives prefix "2-3." and
	 * sequence 2.003.
	 */
	@Override
	public Outline makeOutline(String text, char[] chars, OutlineRuleContext context) {
		int sIdx = -1;
		for (int i = 1; i < chars.length; i++) {
			if (Util.convertChar(chars[i]) == endChar) {
				sIdx = i;
				break;
			}
		}
		if (sIdx > 0 && sIdx < chars.length - 1) {
			// Any exception, including a non-numeric prefix failing Float.parseFloat, ends in
			// null.
			try {
				// TODO 특수한 숫자 체계일때 여기서 처리해야함 
				// prefix
				String prefix = new String(chars, 0, sIdx);
				// 텍스트 일반숫자로 변환 처리
				String temp = makeNumberText(prefix);
				if (temp == null) {
					return null;
				}
				// 전각을 반각 변환
				boolean converted = false;
				char[] tempCs = temp.toCharArray();
				for (int k = 0; k < tempCs.length; k++) {
					char c = tempCs[k];
					tempCs[k] = Util.convertChar(c);
					if (!converted) {
						converted = (c != tempCs[k]);
					}
				}
				if (converted) {
					temp = new String(tempCs);
				}

				if (separator != 0) {
					// The sub-number takes three decimal places, so 2-10 gives 2.010, after 2-9
					// (2.009) and apart from 2-1 (2.001).
					int sep = temp.indexOf(separator);
					if (sep != -1) {
						temp = temp.substring(0, sep) + String.format(Locale.ROOT, ".%03d", Integer.parseInt(temp.substring(sep + 1)));
					}
				}

				// 숫자가 아닌것 필터
				float seq = Float.parseFloat(temp);
				// 번호가 1000을 넘으면 아웃라인으로 보지 않음
				if (seq > 1000) {
					return null;
				}
				// A digit right after '.' makes this a decimal such as "3.14", not an item.
				if (endChar == '.' && Character.isDigit(chars[sIdx + 1])) {
					return null;
				}
				// Unlike char-sequence rules, the outline text keeps the whole line including the
				// prefix.
				String outlineText = new String(chars, 0, chars.length);

				if (endChar != 0) {
					prefix = prefix + endChar;
				}

				return context.getInstance(this, getType(), seq, prefix, outlineText);
			} catch (Exception ex) {
			}
		}
		return null;
	}

	protected String makeNumberText(String temp) {
		return temp;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String[] getParentFindType(Outline outline) {
		return null;
	}

}
