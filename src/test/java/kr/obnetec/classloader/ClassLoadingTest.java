/*
 * Compiles a one-class program, p.Greeter, into a temporary folder at run time. It checks that
 * ExternalClassLoader loads the class from that folder and from a jar built by JarFileMaker, and
 * that ClassUtil.findClassNames lists classes in both. It also checks that ReloadClassFactory
 * keeps returning its cached class until the class file's time changes. compile writes into the
 * same classes folder each time, so a second call replaces the first class file.
 */
package kr.obnetec.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.obnetec.jar.JarFileMaker;

class ClassLoadingTest {
	@TempDir
	Path dir;

	/** Compiles p.Greeter, whose toString gives text, into dir/classes. */
	File compile(String text) throws Exception {
		Path src = dir.resolve("src/p/Greeter.java");
		Files.createDirectories(src.getParent());
		// text is placed in a Java string literal without escaping, so it must hold no quote or
		// backslash.
		Files.write(src, ("package p; public class Greeter { public String toString() { return \"" + text + "\"; } }").getBytes(StandardCharsets.UTF_8));
		File out = dir.resolve("classes").toFile();
		out.mkdirs();
		// Zero is the compiler's success status; the null streams fall back to the standard ones.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(), src.toString()));
		return out;
	}

	static String greet(Class<?> c) throws Exception {
		return c.getDeclaredConstructor().newInstance().toString();
	}

	@Test
	void loadsFromFolderAndJar() throws Exception {
		File classes = compile("v1");
		ExternalClassLoader folderLoader = new ExternalClassLoader(getClass().getClassLoader(), new String[] { classes.getPath() });
		Class<?> c = folderLoader.loadClass("p.Greeter");
		// The class is defined by folderLoader itself, since the parent loader cannot see the
		// temporary folder.
		assertSame(folderLoader, c.getClassLoader());
		assertEquals("v1", greet(c));

		File jar = dir.resolve("g.jar").toFile();
		JarFileMaker maker = new JarFileMaker();
		maker.addEntry("p/Greeter.class", Files.readAllBytes(new File(classes, "p/Greeter.class").toPath()));
		Files.write(jar.toPath(), maker.toByteArray());
		ExternalClassLoader jarLoader = new ExternalClassLoader(getClass().getClassLoader(), jar.getPath());
		// Resources found inside a jar come back with the "jarentry" URL protocol.
		assertEquals("jarentry", jarLoader.getResource("p/Greeter.class").getProtocol());
		assertEquals("v1", greet(jarLoader.loadClass("p.Greeter")));
		jarLoader.clearCache();

		// A one-byte Root.class at the folder root still appears as "Root", so findClassNames goes
		// by file names and paths, not by file contents.
		Files.write(new File(classes, "Root.class").toPath(), new byte[] { 0 });
		assertEquals(new TreeSet<>(Arrays.asList("Root", "p.Greeter")), new TreeSet<>(Arrays.asList(ClassUtil.findClassNames(new String[] { classes.getPath() }))));
		assertEquals(Arrays.asList("p.Greeter"), Arrays.asList(ClassUtil.findClassNames(new String[] { jar.getPath() })));
	}

	@Test
	void reloadsChangedClass() throws Exception {
		File classes = compile("v1");
		ReloadClassFactory factory = new ReloadClassFactory(getClass().getClassLoader());
		factory.setClassPath(classes.getPath());
		Class<?> first = factory.loadClass("p.Greeter");
		assertEquals("v1", greet(first));
		// Without any change on disk the factory hands back the identical Class object.
		assertSame(first, factory.loadClass("p.Greeter"));

		compile("v2");
		// The new timestamp is set five seconds ahead so the recompiled file differs in time even
		// if both compiles fall in one timestamp step.
		new File(classes, "p/Greeter.class").setLastModified(System.currentTimeMillis() + 5000);
		Class<?> second = factory.loadClass("p.Greeter");
		assertNotSame(first, second);
		assertEquals("v2", greet(second));
	}
}
