/*
 * Compiles two small classes at test time, packs them into a jar, and runs a flow whose actions
 * create an object, call a static method, sleep, run the jar's main class and run a jar class as
 * an action. Results are checked through the variables map, the file the jar's main writes, and
 * the value the flow returns. destroy runs in finally once the handler is no longer needed.
 */
package kr.obnetec.logic.action;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.obnetec.logic.BaseAction;
import kr.obnetec.logic.LogicHandler;

/**
 * The java actions in one flow: new, method invoke, sleep, a jar's main and an Action from a jar
 * built here.
 */
public class JavaActionsTest {

	@TempDir
	Path dir;

	@Test
	void javaActionsRunInFlow() throws Exception {
		File src = dir.resolve("src").toFile();
		src.mkdirs();
		// Hello.main writes its second argument into the file named by its first, and Act stores
		// its "greeting" property under "acted", so each leaves visible evidence that it ran.
		Files.writeString(new File(src, "Hello.java").toPath(), "public class Hello { public static void main(String[] a) throws Exception {"
				+ " java.nio.file.Files.writeString(java.nio.file.Path.of(a[0]), a[1]); } }");
		Files.writeString(new File(src, "Act.java").toPath(), "public class Act extends kr.obnetec.logic.BaseAction {"
				+ " public String executeAction(java.util.Map<String, Object> v, kr.obnetec.logic.ExecuteMonitor m,"
				+ " kr.obnetec.logic.LogicExecuteContext c) { v.put(\"acted\", properties.get(\"greeting\")); return null; } }");
		// The compile classpath is the location BaseAction was loaded from, so Act can extend it;
		// an exit code of zero means both sources compiled into src.
		String cp = new File(BaseAction.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", src.getPath(),
				new File(src, "Hello.java").getPath(), new File(src, "Act.java").getPath()));
		File jar = dir.resolve("t.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// Entries use bare class names because both classes are in the default package.
			for (String name : new String[] { "Hello.class", "Act.class" }) {
				out.putNextEntry(new JarEntry(name));
				out.write(Files.readAllBytes(new File(src, name).toPath()));
			}
		}
		// Trace: new builds a StringBuilder from the literal 'ab' into sb; max calls
		// Math.max(int,int) with x = 3 and 7 and stores 7 in m; sleep gets a time of 10; main runs
		// Hello from the jar with ${out} and "hi" as arguments; act runs Act with greeting set
		// through the actionProperty. prefix; end returns m.
		Files.writeString(dir.resolve("java.lgc"), "<logic><start id='start' nextId='new'/>"
				+ "<action id='new' handler='kr.obnetec.logic.action.JavaNewAction' nextId='max'>"
				+ "<property name='class' value='java.lang.StringBuilder'/><property name='parameters' value='java.lang.String'/>"
				+ "<property name='parameterVariables' value=\"'ab'\"/><property name='instance' value='sb'/></action>"
				+ "<action id='max' handler='kr.obnetec.logic.action.JavaMethodInvokeAction' nextId='sleep'>"
				+ "<property name='class' value='java.lang.Math'/><property name='method' value='max'/>"
				+ "<property name='parameters' value='int,int'/><property name='parameterVariables' value='x, 7'/>"
				+ "<property name='returnVariable' value='m'/></action>"
				+ "<action id='sleep' handler='kr.obnetec.logic.action.SleepAction' nextId='main'><property name='time' value='10'/></action>"
				+ "<action id='main' handler='kr.obnetec.logic.action.JarCallAction' nextId='act'>"
				+ "<property name='path' value='${jar}'/><property name='class' value='Hello'/>"
				+ "<property name='arguments' value='${out} hi'/></action>"
				+ "<action id='act' handler='kr.obnetec.logic.action.JarActionCallAction' nextId='end'>"
				+ "<property name='path' value='${jar}'/><property name='class' value='Act'/>"
				+ "<property name='actionProperty.greeting' value='hey'/></action>"
				+ "<end id='end' returnVar='m'/></logic>");

		LogicHandler handler = new LogicHandler(dir.toFile(), "java.lgc");
		File out = dir.resolve("out.txt").toFile();
		Map<String, Object> vars = new LinkedHashMap<String, Object>(Map.of("x", 3, "jar", jar.getPath(), "out", out.getPath()));
		try {
			assertEquals(7, handler.execute(vars, null));
		} finally {
			// destroy runs even when the assertion above fails, so the handler is always torn
			// down.
			handler.destroy();
		}
		assertEquals("ab", vars.get("sb").toString());
		assertEquals("hi", Files.readString(out.toPath()));
		assertEquals("hey", vars.get("acted"));
	}
}
