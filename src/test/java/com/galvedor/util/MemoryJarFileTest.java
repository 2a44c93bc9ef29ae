package com.galvedor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

/**
 * An application jar held in memory, as the system app and the apps of the database are loaded: its classes and
 * resources are served by a {@link JarClassLoader}.
 */
class MemoryJarFileTest {

	/** The class put in the jar: it depends on the JDK only. */
	public static class Greeting implements Supplier<String> {
		@Override
		public String get() {
			return "hello from the jar";
		}
	}

	private static final String CLASS_ENTRY = Greeting.class.getName().replace('.', '/') + ".class";

	private static byte[] appJar() throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Application-Name", "iiziApp");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(out, manifest);
				InputStream classBytes = MemoryJarFileTest.class.getResourceAsStream("/" + CLASS_ENTRY)) {
			jar.putNextEntry(new JarEntry(CLASS_ENTRY));
			classBytes.transferTo(jar);
			jar.putNextEntry(new JarEntry("app/texts.txt"));
			jar.write("Bonjour".getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	@Test
	void loadsClassesAndResourcesOfAnInMemoryJar() throws Exception {
		MemoryJarFile jar = MemoryJarFile.createJarFile(new JarInputStream(new ByteArrayInputStream(appJar())), -1L);
		assertEquals("iiziApp", jar.getManifest().getMainAttributes().getValue("Application-Name"));

		try (JarClassLoader loader = new JarClassLoader(jar, ClassLoader.getPlatformClassLoader())) {
			loader.initialize();
			Class<?> cls = loader.loadClass(Greeting.class.getName());
			assertSame(loader, cls.getClassLoader());
			Object greeting = cls.getConstructor().newInstance();
			assertEquals("hello from the jar", ((Supplier<?>) greeting).get());

			URL url = loader.getResource("app/texts.txt");
			try (InputStream in = url.openStream()) {
				assertEquals("Bonjour", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			assertNull(loader.getResource("app/missing.txt"));
			assertThrows(ClassNotFoundException.class, () -> loader.loadClass("com.galvedor.util.NotInTheJar"));
		}
	}
}
