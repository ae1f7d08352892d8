package kr.obnetec.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Parses text into paragraphs and an outline tree of numbered headings, checking how marker styles
 * nest, how offsets count a filtered paragraph, and how hyphenated numbers are ordered and linked.
 */
class TxtParserTest {
	/** Writes the tree as "type prefix[children]" so the nesting shows in one line. */
	static String tree(Outline outline) {
		// Children are walked in order; each adds its type and prefix, and one with children adds
		// its own subtree inside brackets through the recursive call.
		StringBuilder sb = new StringBuilder();
		for (Outline child : outline.getChildren()) {
			sb.append(' ').append(child.getType()).append(' ').append(child.getPrefix());
			if (child.hasChildren())
				sb.append(" [").append(tree(child)).append(" ]");
		}
		return sb.toString();
	}

	@Test
	void buildsNestedOutline() throws Exception {
		String text = "1. 목적\n가. 범위\n① 첫째\n② 둘째\nⓐ 세부\nⓑ 세부\nⒶ 대문자\nⒷ 대문자\n③ 셋째\n나. 적용\n2. 용어\n";
		TxtParser parser = new TxtParser("UTF-8");
		parser.parse(new BaseParserExecuteMonitor(), new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		// Each new marker style opens a level under the item before it, and a return to a style
		// already in use closes the deeper levels: ⓐ nests under ②, Ⓐ under ⓑ, and ③ comes back to
		// the circled-number level.
		assertEquals(" Num. 1. [ Kana. 가. [ CNum ① CNum ② [ CAbc ⓐ CAbc ⓑ [ CAbcC Ⓐ CAbcC Ⓑ ] ] CNum ③ ] Kana. 나. ]"
				+ " Num. 2.", tree(parser.getOutline()));
		// The path runs from 1. to 가. to its third child ③, whose text is the whole line.
		assertEquals("③ 셋째", parser.getOutline().getChild(0).getChild(0).getChild(2).getText());
	}

	@Test
	void offsetsSkipAFilteredParagraph() throws Exception {
		TxtParser parser = new TxtParser("UTF-8");
		parser.setParagraphFilter(new ParagraphFilter() {
			public boolean filter(Paragraph paragraph) {
				// Keeps every paragraph except the one whose text is exactly "x".
				return !"x".equals(paragraph.getText());
			}

			public boolean isRightIndex(String text) {
				return true;
			}
		});
		Paragraph[] ps = parser.parse(new BaseParserExecuteMonitor(), new ByteArrayInputStream("ab\nx\ncd\nef".getBytes(StandardCharsets.UTF_8)));
		assertEquals(3, ps.length);
		assertEquals(0, ((TxtParagraph) ps[0]).getTxtPosition().getOffset());
		// Offsets are positions in the whole text: ab at 0, x at 3, cd at 5 and ef at 8, so the
		// dropped x still counts toward the later offsets.
		assertEquals(5, ((TxtParagraph) ps[1]).getTxtPosition().getOffset());
		assertEquals(8, ((TxtParagraph) ps[2]).getTxtPosition().getOffset());
	}

	/** 2-10 follows 2-9 and is not taken for 2-1. */
	@Test
	void separatorSubNumbersStayApart() throws Exception {
		TxtParser parser = new TxtParser("UTF-8");
		parser.parse(new BaseParserExecuteMonitor(), new ByteArrayInputStream("2-1. 가\n2-9. 나\n2-10. 다\n".getBytes(StandardCharsets.UTF_8)));
		Outline[] items = parser.getOutline().getChildren();
		assertEquals(" Num. 2-1. Num. 2-9. Num. 2-10.", tree(parser.getOutline()));
		// 2-10 gets a higher sequence than 2-9.
		assertEquals(true, items[1].getSequence() < items[2].getSequence());
		// findLinkTarget maps 2-10 to itself, not to 2-1.
		assertSame(items[2], parser.getOutline().findLinkTarget(items[2]));
	}
}
