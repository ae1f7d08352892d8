/*
 * Checks DictionaryTranslater in both directions. Lookups ignore case in either language, entries
 * come from inline key=value lines and from a further file named by a line, and an unknown word
 * gives null.
 */
package kr.obnetec.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DictionaryTranslaterTest {
	@TempDir
	Path dir;

	@Test
	void translatesBothWaysThroughDictionaryTextAndFile() throws Exception {
		// a line without '=' names a further dictionary file (read in the platform charset, so ASCII here)
		Path more = dir.resolve("more.dic");
		Files.write(more, "Save=jeojang".getBytes(Charset.defaultCharset()));
		DictionaryTranslater translater = new DictionaryTranslater();
		// The last line is the path of more.dic, whose Save entry joins the inline Hello and File
		// entries.
		translater.setDictionary("Hello=안녕하세요\nFile=파일\n" + more);

		assertEquals("안녕하세요", translater.translate("HELLO", Translater.LANG_EN, Translater.LANG_KR));
		assertEquals("File", translater.translate("파일", Translater.LANG_KR, Translater.LANG_EN));
		assertEquals("jeojang", translater.translate("save", Translater.LANG_EN, Translater.LANG_KR));
		// JeoJang matches jeojang, so case is ignored on the Korean side too.
		assertEquals("Save", translater.translate("JeoJang", Translater.LANG_KR, Translater.LANG_EN));
		assertNull(translater.translate("Open", Translater.LANG_EN, Translater.LANG_KR));
	}
}
