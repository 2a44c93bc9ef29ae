package com.galvedor.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.galvedor.os.OSSystemInfo.Details;
import com.galvedor.os.OSSystemInfo.HistoryEntry;

/**
 * Host information: what {@link OSSystemInfo} reads of this machine and the usage history it gathers at an
 * interval with the information of its source, keeping its maximum number of entries; a maximum under 100 is refused.
 */
class OSSystemInfoTest {

	@Test
	void readsTheOperatingSystemAndTheUsageOfThisProcess() {
		OSSystemInfo.Basic basic = OSSystemInfo.getBasic();
		assertEquals(System.getProperty("os.name"), basic.osName);
		assertEquals(System.getProperty("os.arch"), basic.osArchitecture);

		com.sun.management.OperatingSystemMXBean bean = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		for (int i = 0; i < 2; i++) { // the first call finds what is available, the next ones read it
			long before = bean.getProcessCpuTime() / 1_000_000;
			Details details = OSSystemInfo.getDetails();
			assertEquals(bean.getTotalMemorySize(), details.totalPhysicalMemorySize);
			assertTrue(details.processCPUTime >= before && details.processCPUTime <= bean.getProcessCpuTime() / 1_000_000, "CPU time in ms");
			assertTrue(details.totalJVMMemorySize >= details.freeJVMMemorySize);
		}
	}

	@Test
	void theHistoryKeepsTheLatestEntriesWithTheirInformation() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		OSSystemInfo<Integer> info = new OSSystemInfo<>(calls::incrementAndGet);
		info.setMaxHistorySize(100);
		assertTrue(info.startHistory(5));
		try {
			assertFalse(info.startHistory(5), "already gathering");
			long deadline = System.currentTimeMillis() + 30_000;
			while (calls.get() < 120 && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			assertTrue(info.stopHistory());
		} finally {
			info.stopHistory();
		}
		assertFalse(info.isGatheringHistory());
		Thread.sleep(100); // a check that was running when stopped adds its entry

		HistoryEntry<Integer>[] history = info.getHistory(0);
		assertEquals(100, history.length);
		assertEquals(calls.get(), history[99].info);
		assertTrue(history[0].info > 20, "the oldest entries are removed");
		for (int i = 1; i < 100; i++) {
			assertEquals(history[0].info + i, history[i].info);
		}
		HistoryEntry<Integer>[] recent = info.getHistory(history[60].timestamp);
		assertTrue(recent.length >= 40 && recent[recent.length - 1] == history[99], "entries at or after a time");
		assertEquals(0, info.getHistory(history[99].timestamp + 1).length);

		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> info.setMaxHistorySize(99));
		assertEquals("Invalid range: 100-100_000): 99", refused.getMessage());
	}
}
