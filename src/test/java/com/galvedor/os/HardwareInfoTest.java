package com.galvedor.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.galvedor.license.HardwareIdentication;

/**
 * The hardware identification values of this machine, as {@link HardwareInfo} reads them with OSHI for
 * {@link HardwareIdentication}: the values a license is bound to.
 */
class HardwareInfoTest {

	private static long number(String value, String label) {
		Matcher m = Pattern.compile("(?m)^" + label + ":\t(\\d+)$").matcher(value);
		assertTrue(m.find(), label + " in " + value);
		return Long.parseLong(m.group(1));
	}

	@Test
	void identifiesTheOperatingSystemProcessorAndMemoryOfThisMachine() {
		HardwareInfo info = HardwareInfo.getInstance();
		assertSame(info, HardwareInfo.getInstance());

		String os = info.get(HardwareIdentication.OperatingSystem, false, false);
		assertTrue(os.matches("Family:\t\\S.*\nManufacturer:\t.*"), os);
		String osWithVersion = info.get(HardwareIdentication.OperatingSystemWithVersion, false, false);
		assertTrue(osWithVersion.startsWith(os + "\nVersion:\t"), osWithVersion);

		String processor = info.get(HardwareIdentication.ProcessorInfo, false, false);
		long physical = number(processor, "Physical");
		assertTrue(physical >= 1, processor);
		assertTrue(number(processor, "Logical") >= physical, processor);

		String memory = info.get(HardwareIdentication.MemoryInfo, false, false);
		assertTrue(number(memory, "Total") >= Runtime.getRuntime().totalMemory(), memory);
		assertTrue(number(memory, "Page") > 0, memory);

		assertTrue(info.get(HardwareIdentication.ComputerInfo, false, false).matches("Manufacturer:\t.*\nModel:\t.*\nSerial:\t.*"));
	}

	@Test
	void cachedValuesAreTheOnesReadAgain() {
		HardwareInfo info = HardwareInfo.getInstance();
		for (HardwareIdentication type : new HardwareIdentication[] { HardwareIdentication.ComputerInfo,
				HardwareIdentication.ProcessorInfo, HardwareIdentication.MemoryInfo, HardwareIdentication.OperatingSystem,
				HardwareIdentication.OperatingSystemWithVersion, HardwareIdentication.AllMacAddresses,
				HardwareIdentication.IPv4MacAddresses, HardwareIdentication.IPv6MacAddresses }) {
			String cached = info.get(type, false, false);
			assertEquals(cached, info.get(type, true, false), type.name());
			assertSame(cached, info.get(type, false, false), type.name());
		}
	}

	@Test
	void environmentSummaryLeavesOutThePathAndCutsLongValues() {
		String summary = HardwareInfo.getInstance().get(HardwareIdentication.SystemEnvironment, false, false);
		assertTrue(System.getenv("PATH") != null && !("\n" + summary).contains("\nPATH="), summary);
		int listed = 0;
		for (String line : summary.split("\n")) {
			int equals = line.indexOf('=');
			String value = equals > 0 ? System.getenv(line.substring(0, equals)) : null;
			if (value != null && !value.contains("\n")) {
				String shown = value.length() > 80 ? value.substring(0, 77) + "..." : value;
				assertEquals(shown, line.substring(equals + 1), line);
				listed++;
			}
		}
		assertTrue(listed > 0, summary);
	}

	@Test
	void hostValuesFilteredByAnAddressOfNoInterfaceAreEmptyAndNotCached() {
		HardwareInfo info = HardwareInfo.getInstance();
		// the loopback address is on no interface OSHI lists, so no name is looked up
		assertEquals("", info.get(HardwareIdentication.HostAddressesIPv4, false, true, "127.0.0.1"));
		assertEquals("", info.get(HardwareIdentication.HostNames, false, true, "127.0.0.1"));
		assertFalse(info.identificationCache.containsKey(HardwareIdentication.HostNames));
	}
}
