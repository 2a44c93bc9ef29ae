package com.galvedor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * INI files: an {@link IniFile} writes sections and items to a file (keeping its comments when it edits one) and reads
 * them back, with case-insensitive or case-sensitive section names and defaults for missing or malformed items.
 */
class IniFileTest {

	@TempDir
	File dir;

	private String write(String name, String... lines) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), List.of(lines), StandardCharsets.ISO_8859_1);
		return file.getPath();
	}

	private List<String> lines(String path) throws IOException {
		return Files.readAllLines(new File(path).toPath(), StandardCharsets.ISO_8859_1);
	}

	@Test
	void writtenSectionsAndItemsAreReadBack() throws IOException {
		String path = new File(dir, "new.ini").getPath();
		IniFile ini = IniFile.createNewIniFile(path);
		ini.setItem("Server", "Port", 8080);
		ini.setItem("Server", "Name", "iizi café");
		ini.setItem("Flags", "level", "high", "Switches");
		ini.setItem("Flags", "debug", true);
		ini.saveFile();

		IniFile read = new IniFile(path);

		assertEquals(8080, read.getData("server", "PORT", 0));
		assertEquals("iizi café", read.getData("SERVER", "name"));
		assertTrue(read.getData("flags", "Debug", false));
		assertEquals("high", read.getData("Flags", "LEVEL"));
		assertEquals(2, read.getSize("Server"));
		assertTrue(lines(path).contains("; *  Switches"));
	}

	@Test
	void editingKeepsCommentsAndFirstValues() throws IOException {
		String path = write("edit.ini",
				"; settings of the test",
				"[Main]",
				"; the title",
				"title = First  ",
				"title=Second",
				"path=/a/\\",
				"b",
				"[Other]",
				"x=1");
		IniFile ini = new IniFile(path, true);
		assertEquals("First", ini.getData("main", "title"));
		assertEquals("/a/b", ini.getData("main", "path"));

		ini.setItem("Main", "title", "First");
		assertFalse(ini.hasChanged());
		ini.setItem("Main", "title", "Third");
		ini.setItem("Main", "count", 3);
		assertTrue(ini.hasChanged());
		ini.saveFile();

		List<String> saved = lines(path);
		assertEquals("; settings of the test", saved.get(0));
		assertEquals("; the title", saved.get(2));
		assertEquals("title=Third", saved.get(3));
		assertEquals(saved.indexOf("path=/a/b") + 1, saved.indexOf("count=3"));
		assertTrue(saved.indexOf("count=3") < saved.indexOf("[Other]"));
		IniFile read = new IniFile(path);
		assertEquals("Third", read.getData("Main", "TITLE"));
		assertEquals(3, read.getData("Main", "count", 0));
		assertEquals("1", read.getData("Other", "x"));
	}

	@Test
	void sectionNamesAreCaseSensitiveOnlyWhenAsked() throws IOException {
		String path = write("case.ini", "[Map]", "a=upper", "[map]", "a=lower");

		IniFile sensitive = new IniFile(true, path);
		IniFile insensitive = new IniFile(false, path);

		assertEquals("upper", sensitive.getData("Map", "A"));
		assertEquals("lower", sensitive.getData("map", "a"));
		assertNull(sensitive.getData("MAP", "a"));
		assertEquals("upper", insensitive.getData("mAP", "a"));
		assertEquals(1, insensitive.getSize("MAP"));
	}

	@Test
	void missingOrMalformedItemsGiveDefaults() throws IOException {
		String path = write("defaults.ini", "orphan=ignored", "[S]", "n=12x", "flag=yes", "empty=");

		IniFile ini = new IniFile(path);

		assertNull(ini.getData("S", "none"));
		assertNull(ini.getData("Nowhere", "n"));
		assertNull(ini.getItems("Nowhere"));
		assertEquals(0, ini.getSize("Nowhere"));
		assertEquals("dflt", ini.getData("S", "none", "dflt"));
		assertEquals("", ini.getData("S", "empty", "dflt"));
		assertEquals(7, ini.getData("S", "n", 7));
		assertTrue(ini.getData("S", "flag", true));
		assertFalse(ini.getData("S", "flag", false));
		assertEquals(3, ini.getSize("S"));
	}

	@Test
	void reloadReadsAnExternalChange() throws IOException {
		String path = write("reload.ini", "[S]", "v=1");
		IniFile ini = new IniFile(path, true);
		assertFalse(ini.needsReload());

		write("reload.ini", "[S]", "v=22");

		assertTrue(ini.needsReload());
		assertTrue(ini.reload(false));
		assertEquals(22, ini.getData("S", "v", 0));
		assertFalse(ini.reload(false));
	}
}
