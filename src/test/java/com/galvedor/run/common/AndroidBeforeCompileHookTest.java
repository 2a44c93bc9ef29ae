package com.galvedor.run.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.MainRun;

/**
 * The Cordova hook {@link AndroidBeforeCompileHook} (<code>[projectDir] [-plugin_fingerprint]</code>) on a project
 * folder with the texts of {@link CodeModifier#loadTextFile} in <code>texts-utf8.txt</code> and the Android folder
 * <code>platforms/android/res</code>: the app name of each language goes to its <code>strings.xml</code>, the
 * <code>AFP_</code> texts to <code>fpauth-strings.xml</code>, and <code>build-extras.gradle</code> gets the lint
 * settings. A project without the Android folder ends with exit code 1.
 */
class AndroidBeforeCompileHookTest {

	private static final String TEXTS = ":en\nAPP_NAME\tMy App\nAFP_title\tSign in\nAFP_cancel\tCancel\nAFP_hint\tTouch\\nthe sensor\n"
			+ ":fr_CA\nAPP_NAME\tMon appli\nAFP_title\tConnexion\n:de\nAFP_title\tAnmelden\n";

	@Test
	void writesTheStringsOfEachLanguageAndTheGradleExtras(@TempDir Path project) throws Exception {
		Files.writeString(project.resolve("texts-utf8.txt"), TEXTS);
		Path res = Files.createDirectories(project.resolve("platforms/android/res/values"));
		Files.writeString(res.resolve("strings.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<resources><string name=\"launcher_name\">Launcher</string><string name=\"app_name\">Old</string></resources>\n");
		Files.writeString(project.resolve("platforms/android/build-extras.gradle"), "ext.before = 1\n");

		AndroidBeforeCompileHook.main(new String[] { project.toString(), "-plugin_fingerprint" });

		Path android = project.resolve("platforms/android");
		String strings = Files.readString(res.resolve("strings.xml")).replaceAll(">\\s+<", "><");
		assertTrue(strings.contains("<string name=\"launcher_name\">Launcher</string><string name=\"app_name\">My App</string>"), strings);
		assertFalse(strings.contains("Old"), strings);
		assertTrue(Files.readString(android.resolve("res/values-fr-rCA/strings.xml")).contains("<string name=\"app_name\">Mon appli</string>"));
		assertTrue(Files.readString(android.resolve("res/values-de/strings.xml")).contains("<string name=\"app_name\">My App</string>"));

		String fpauth = Files.readString(res.resolve("fpauth-strings.xml"));
		assertTrue(fpauth.contains("<string name=\"title\">Sign in</string>") && fpauth.contains("<string name=\"cancel\">Cancel</string>"), fpauth);
		assertTrue(fpauth.contains("<string name=\"hint\">Touch\nthe sensor</string>"), fpauth); // a line break, escaped in its entry
		fpauth = Files.readString(android.resolve("res/values-de/fpauth-strings.xml"));
		assertTrue(fpauth.contains("<string name=\"title\">Anmelden</string>") && fpauth.contains("<string name=\"cancel\">Cancel</string>"), fpauth);

		String gradle = Files.readString(android.resolve("build-extras.gradle"));
		assertTrue(gradle.startsWith("ext.before = 1\n\next.postBuildExtras = {\n"), gradle);
		assertTrue(gradle.endsWith("  android { lintOptions { disable 'MissingTranslation', 'ExtraTranslation' } }\n}"), gradle);
	}

	@Test
	void aProjectWithoutTheAndroidFolderFails(@TempDir Path project) throws Exception {
		Files.writeString(project.resolve("texts-utf8.txt"), TEXTS);
		MainRun run = MainRun.run(AndroidBeforeCompileHook.class, project.toString());
		String output = run.output();

		assertEquals(1, run.exitCode(), output);
		assertTrue(output.contains("java.io.FileNotFoundException: Android 'res' directory not found: "
				+ project.toRealPath().resolve("platforms/android/res")), output);
		assertFalse(output.contains("completed successfully"), output);
	}
}
