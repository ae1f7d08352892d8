/*
 * Splits a text stream into one paragraph per '\n'-terminated line and installs the shared outline
 * rule list that later decides which paragraphs start outline entries. process decodes the stream
 * with the configured encoding, or EnUtility's default when that is blank. It tracks a character
 * offset and a kept-line counter so that each TxtParagraph gets a TxtPosition of offset, length
 * and line. Lines rejected by the inherited filterParagraph still advance the offset but not the
 * line counter.
 */
package kr.obnetec.parse;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import kr.obnetec.parse.rule.OutlineRuleCircledAbc;
import kr.obnetec.parse.rule.OutlineRuleCircledAbcC;
import kr.obnetec.parse.rule.OutlineRuleCircledHanja;
import kr.obnetec.parse.rule.OutlineRuleCircledKanada;
import kr.obnetec.parse.rule.OutlineRuleCircledKiuk;
import kr.obnetec.parse.rule.OutlineRuleCircledNumber;
import kr.obnetec.parse.rule.OutlineRuleHanja;
import kr.obnetec.parse.rule.OutlineRuleHanjaKap;
import kr.obnetec.parse.rule.OutlineRuleKanada;
import kr.obnetec.parse.rule.OutlineRuleKap;
import kr.obnetec.parse.rule.OutlineRuleKiuk;
import kr.obnetec.parse.rule.OutlineRuleNumber;
import kr.obnetec.parse.rule.OutlineRuleParenthesesNumber;
import kr.obnetec.parse.rule.OutlineRuleRoma;
import kr.obnetec.parse.rule.OutlineRuleRomaC;
import kr.obnetec.parse.rule.RectangleCharOutlineRule;
import kr.obnetec.parse.rule.UnknownCharOutlineRule;
import kr.obnetec.util.EnUtility;

/**
 * TXT 파서
 */
public class TxtParser extends Parser {

	/**
	 * Order matters: BaseOutlineRule.makeOutlineBase walks this array and returns the first rule
	 * that yields an outline, so the number rules are tried before the character-table rules and
	 * UnknownCharOutlineRule comes last.
	 */
	public final static OutlineRule[] OUTLINE_RULES;
	static {
		List<OutlineRule> list = new ArrayList<OutlineRule>();
		list.add(new OutlineRuleNumber('.'));
		list.add(new OutlineRuleNumber(')'));
		list.add(new OutlineRuleNumber('.', '-'));
		list.add(new OutlineRuleNumber(')', '-'));
		list.add(new OutlineRuleNumber(' '));
		list.add(new OutlineRuleParenthesesNumber('(', ')'));
		list.add(new OutlineRuleParenthesesNumber('[', ']'));
		list.add(new OutlineRuleCircledNumber());
		list.add(new OutlineRuleCircledAbc());
		list.add(new OutlineRuleCircledAbcC());
		list.add(new OutlineRuleCircledKanada());
		list.add(new OutlineRuleCircledHanja());
		list.add(new OutlineRuleCircledKiuk());
		list.add(new OutlineRuleRoma('.'));
		list.add(new OutlineRuleRomaC('.'));
		list.add(new OutlineRuleKanada(')'));
		list.add(new OutlineRuleKanada('.'));
		list.add(new OutlineRuleKap('.'));
		list.add(new OutlineRuleHanjaKap('.'));
		list.add(new OutlineRuleHanja('.'));
		list.add(new OutlineRuleKiuk('.'));
		list.add(new RectangleCharOutlineRule());
		list.add(new UnknownCharOutlineRule());
		OUTLINE_RULES = list.toArray(new OutlineRule[list.size()]);
	}

	private String encoding;

	public TxtParser() {
		this(null);
	}

	public TxtParser(String encoding) {
		setEncoding(encoding);
		setOutlineRules(OUTLINE_RULES);
	}

	@Override
	protected Paragraph[] process(IParserExecuteMonitor monitor, InputStream is) throws Exception {
		// A null stream gives null, not an empty array.
		if (is == null) {
			return null;
		}

		String encoding = getEncoding();
		if (EnUtility.isBlank(encoding)) {
			encoding = EnUtility.getDefaultEncoding();
		}
		InputStreamReader reader = new InputStreamReader(is, encoding);

		List<TxtParagraph> list = new ArrayList<TxtParagraph>();
		StringBuffer buffer = new StringBuffer();
		// index is the position of the character just read, counted in chars from the reader;
		// offset is where the current line began; line counts the paragraphs kept so far, not
		// physical lines.
		int index = 0;
		int offset = 0;
		int line = 0;

		int ch = -1;
		while(true) {
			ch = reader.read();
			if (ch == -1) {
				// A last line without a trailing '\n' is added only if non-empty and is not passed
				// to filterParagraph; an empty tail after a final '\n' adds nothing.
				if (buffer.length() > 0) {
					String text = buffer.toString();
					TxtParagraph paragraph = new TxtParagraph(new TxtPosition(offset, text.length(), line), text);
					list.add(paragraph);
				}
				break;
			}
			if (ch == '\n') {
				// Only '\n' splits, so a '\r' before it stays at the end of the paragraph text and
				// counts in its length.
				String text = buffer.toString();
				buffer.delete(0, buffer.length());
				TxtParagraph paragraph = new TxtParagraph(new TxtPosition(offset, text.length(), line), text);
				boolean add = filterParagraph(paragraph);
				if (!add) {
					// The skip path bumps index itself because continue bypasses the increment at
					// the end of the loop.
					offset = index + 1;
					index++;
					continue;
				}
				list.add(paragraph);
				line++;
				offset = index + 1;
			} else {
				buffer.append((char)ch);
			}

			index++;
		}

		return list.toArray(new TxtParagraph[list.size()]);
	}

	@Override
	public Position makePosition(String text) throws Exception {
		TxtPosition position = new TxtPosition();
		position.fromString(text);
		return position;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
