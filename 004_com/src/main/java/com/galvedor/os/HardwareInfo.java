/*
 * Takes a single snapshot of machine facts through OSHI (computer system, CPU, memory, OS, network
 * interfaces, file stores, disks) together with environment variables and system properties. The
 * constructor stores them as labelled display strings in an ordered map and also builds one
 * identification string per HardwareIdentication type. A lazily created singleton holds the
 * snapshot. get returns a cached identification string or rebuilds it from OSHI, and lookups of
 * host names and addresses filtered by caller-supplied IPv4 addresses bypass the cache. The
 * hardware layer and the network interface list are fetched once and reused by the constructor and
 * by get.
 */
package com.galvedor.os;

import com.galvedor.Utilities;
import com.galvedor.license.HardwareIdentication;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oshi.SystemInfo;
import oshi.hardware.Baseboard;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.Firmware;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.FileSystem;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;
import oshi.util.GlobalConfig;

public class HardwareInfo {
	/**
	 * Insertion order matters here: toString walks this map in order and starts a new group
	 * whenever the key prefix changes.
	 */
	final LinkedHashMap<String, String> info = new LinkedHashMap<>();
	/**
	 * Filled by the constructor and read by get. get writes to it only when store is true and the
	 * request is not a filtered host lookup.
	 */
	final HashMap<HardwareIdentication, String> identificationCache = new HashMap<>();
	private SystemInfo systemInfo = new SystemInfo();
	private static HardwareInfo instance;
	private final String systemEnvironment;
	
	/**
	 * The fast path reads the field without locking. Inside the lock the field is read again, so a
	 * thread that lost the race returns the instance already built rather than creating a second
	 * one. The first call pays for all the hardware queries in the constructor.
	 */
	public static HardwareInfo getInstance() {
		HardwareInfo var = instance;
		if(var != null) {
			return var;
		}
		synchronized(HardwareInfo.class) {
			var = instance;
			if(var == null) {
				instance = var = new HardwareInfo();
			}
		}
		return var;
	}
	
	HardwareInfo() {
		// Set before getHardware2 creates the hardware layer, so the flag is already in place when
		// the disk stores are queried further down.
		GlobalConfig.set("oshi.os.windows.perfdisk.disabled", true); 
		HardwareAbstractionLayer hal = getHardware2(false);
		ComputerSystem system = hal.getComputerSystem();
		String manufacturer = system.getManufacturer();
		info.put("HW-manufacturer", manufacturer);
		String model = system.getModel();
		info.put("HW-model", model);
		String serial = system.getSerialNumber();
		info.put("HW-serial", serial);
		Baseboard baseboard = system.getBaseboard();
		info.put("HW-baseboard-version", baseboard.getVersion());
		Firmware firmware = system.getFirmware();
		String firmwareVersion = firmware.getVersion();
		// Collapses runs of spaces by repeating a pairwise replace until nothing changes. For
		// example, four spaces become two on the first pass and one on the second.
		while(true) {
			String firmwareVersion2 = firmwareVersion.replace("  ", " ");
			if(!firmwareVersion2.equals(firmwareVersion)) {
				firmwareVersion = firmwareVersion2;
				continue;
			}
			break;
		}
		info.put("HW-firmware-version", firmwareVersion);
		String releaseDate = firmware.getReleaseDate();
		info.put("HW-firmware-version-date", (releaseDate != null) ? releaseDate.toString() + " (ISO date as YYYY-MM-DD)" : "n/a");
		// Uses the same layout get builds for ComputerInfo, so a cached value and a recomputed
		// value have the same format.
		identificationCache.put(HardwareIdentication.ComputerInfo,
			"Manufacturer:\t" + manufacturer + "\n" +
			"Model:\t" + model + "\n" +
			"Serial:\t" + serial);
		CentralProcessor processor = hal.getProcessor();
		CentralProcessor.ProcessorIdentifier processorIdentifier = processor.getProcessorIdentifier();
		String processorInfo = processor.toString();
		info.put("CPU-info", processorInfo);
		String processorIdentifierText = processorIdentifier.getIdentifier();
		info.put("CPU-identifier", processorIdentifierText);
		String processorID = processorIdentifier.getProcessorID();
		info.put("CPU-processorID", processorID);
		String processorModel = processorIdentifier.getModel();
		info.put("CPU-model", processorModel);
		int physicalProcessorCount = processor.getPhysicalProcessorCount();
		info.put("CPU-physical-count", Integer.toString(physicalProcessorCount));
		int logicalProcessorCount = processor.getLogicalProcessorCount();
		info.put("CPU-logical-count", Integer.toString(logicalProcessorCount));
		identificationCache.put(HardwareIdentication.ProcessorInfo,
			"Information:\t" + processorInfo + "\n" +
			"Identifier:\t" + processorIdentifierText + "\n" +
			"ProcessorID:\t" + processorID + "\n" +
			"Model:\t" + processorModel + "\n" +
			"Physical:\t" + physicalProcessorCount + "\n" +
			"Logical:\t" + logicalProcessorCount);
		GlobalMemory memory = hal.getMemory();
		long totalSize = memory.getTotal();
		long availableSize = memory.getAvailable();
		long pageSize = memory.getPageSize();
		info.put("mem-total-size", Utilities.getEnglishSize(totalSize));
		info.put("mem-available-size", Utilities.getEnglishSize(availableSize));
		info.put("mem-page-size", Utilities.getEnglishSize(pageSize));
		// Keeps only raw byte counts for total and page size, leaving out available memory, so
		// this identification does not depend on current usage.
		identificationCache.put(HardwareIdentication.MemoryInfo,
			"Total:\t" + totalSize + "\n" +
			"Page:\t" + pageSize);
		OperatingSystem operatingSystem = systemInfo.getOperatingSystem();
		OperatingSystem.OSVersionInfo operatingSystemVersionInfo = operatingSystem.getVersionInfo();
		String operatingSystemFamily = operatingSystem.getFamily();
		info.put("OS-family", operatingSystemFamily);
		String operatingSystemManufacturer = operatingSystem.getManufacturer();
		info.put("OS-manufacturer", operatingSystemManufacturer);
		String operatingSystemVersion = operatingSystemVersionInfo.getVersion();
		info.put("OS-version", operatingSystemVersion);
		identificationCache.put(HardwareIdentication.OperatingSystem,
			"Family:\t" + operatingSystemFamily + "\n" +
			"Manufacturer:\t" + operatingSystemManufacturer);
		identificationCache.put(HardwareIdentication.OperatingSystemWithVersion,
			"Family:\t" + operatingSystemFamily + "\n" +
			"Manufacturer:\t" + operatingSystemManufacturer + "\n" +
			"Version:\t" + operatingSystemVersion);
		// Empty placeholders fix the position of these keys ahead of the per-interface NW_
		// entries. The later puts replace the values without moving the keys in the LinkedHashMap.
		info.put("NWMacs-all", "");
		info.put("NWMacs-IPv4", "");
		info.put("NWMacs-IPv6", "");
		String allMacs = "";
		String ipv4Macs = "";
		String ipv6Macs = "";
		// Every interface's MAC goes into the all-list. Only interfaces with a positive speed and
		// at least one IPv4 (or IPv6) address join those lists. For example, an interface with
		// speed 0 appears only in NWMacs-all.
		for(NetworkIF net : getNetworkInterfaces(false)) {
			String mac = net.getMacaddr();
			if(!allMacs.isEmpty()) {
				allMacs += ",";
			}
			allMacs += mac;
			long speed = net.getSpeed();
			if(speed > 0) {
				if(net.getIPv4addr().length > 0) {
					if(!ipv4Macs.isEmpty()) {
						ipv4Macs += ",";
					}
					ipv4Macs += mac;
				}
				if(net.getIPv6addr().length > 0) {
					if(!ipv6Macs.isEmpty()) {
						ipv6Macs += ",";
					}
					ipv6Macs += mac;
				}
			}
			// Per-interface keys are keyed by MAC, so two interfaces reporting the same MAC write
			// to the same keys and the later one wins.
			String mc = "NW_" + mac;
			info.put(mc + "-displayName", net.getDisplayName());
			info.put(mc + "-name", net.getName());
			info.put(mc + "-IPv4", Arrays.toString(net.getIPv4addr()));
			info.put(mc + "-IPv6", Arrays.toString(net.getIPv6addr()));
			info.put(mc + "-MTU", Long.toString(net.getMTU()));
			info.put(mc + "-speed-size", Utilities.getEnglishSize(speed));
			info.put(mc + "-inPackets", Long.toString(net.getPacketsRecv()));
			info.put(mc + "-outPackets", Long.toString(net.getPacketsSent()));
		}
		info.put("NWMacs-all", allMacs);
		info.put("NWMacs-IPv4", ipv4Macs);
		info.put("NWMacs-IPv6", ipv6Macs);
		identificationCache.put(HardwareIdentication.AllMacAddresses, allMacs);
		identificationCache.put(HardwareIdentication.IPv4MacAddresses, ipv4Macs);
		identificationCache.put(HardwareIdentication.IPv6MacAddresses, ipv6Macs);
		String fsUuids = "";
		info.put("FileStores-UUIDs", "");
		FileSystem fileSystem = operatingSystem.getFileSystem();
		for(OSFileStore fileStore : fileSystem.getFileStores()) {
			String uuid = fileStore.getUUID();
			if(!fsUuids.isEmpty()) {
				fsUuids += ",";
			}
			fsUuids += uuid;
			String mc = "FS_" + uuid;
			info.put(mc + "-name", fileStore.getName());
			info.put(mc + "-volume", fileStore.getVolume());
			info.put(mc + "-mount", fileStore.getMount());
			info.put(mc + "-type", fileStore.getType());
			info.put(mc + "-description", fileStore.getDescription());
			long totalSize2 = fileStore.getTotalSpace();
			info.put(mc + "-total-size", Utilities.getEnglishSize(totalSize2));
			long availableSize2 = fileStore.getUsableSpace();
			info.put(mc + "-usable-size", Utilities.getEnglishSize(availableSize2));
		}
		info.put("FileStores-UUIDs", fsUuids);
		List<HWDiskStore> diskStores = hal.getDiskStores();
		String diskUuidsAll = "";
		String diskUuidsValid = "";
		info.put("Disk-serials-all", "");
		info.put("Disk-serials-valid", "");
		// Each disk's normalized serial goes into the all-list. A disk is added to the valid list
		// once, at its first partition that has a positive size and a non-empty mount point; the
		// mountedFound flag stops later partitions from adding it again.
		for(HWDiskStore physDisk : diskStores) {
			String diskSerial = normalizeSerial(physDisk.getSerial());
			if(!diskUuidsAll.isEmpty()) {
				diskUuidsAll += ",";
			}
			diskUuidsAll += diskSerial;
			String mc = "DS_" + diskSerial;
			long diskSize = physDisk.getSize();
			info.put(mc + "-name", physDisk.getName());
			info.put(mc + "-model", physDisk.getModel());
			info.put(mc + "-size", Utilities.getEnglishSize(diskSize));
			int partCount = 0;
			boolean mountedFound = false;
			for(HWPartition part : physDisk.getPartitions()) {
				// Partitions are numbered from 1 within each disk, for example Part_<serial>_1,
				// Part_<serial>_2.
				String mc2 = "Part_" + diskSerial + "_" + (++partCount);
				long partSize = part.getSize();
				String mountPoint = part.getMountPoint();
				info.put(mc2 + "-name", part.getName());
				info.put(mc2 + "-mountPoint", mountPoint);
				info.put(mc2 + "-identification", part.getIdentification());
				info.put(mc2 + "-type", part.getType());
				info.put(mc2 + "-UUID", part.getUuid());
				info.put(mc2 + "-size", Utilities.getEnglishSize(partSize));
				if(!mountedFound && partSize > 0 && !mountPoint.isEmpty()) {
					mountedFound = true;
					if(!diskUuidsValid.isEmpty()) {
						diskUuidsValid += ",";
					}
					diskUuidsValid += diskSerial;
				}
			}
		}
		info.put("Disk-serials-all", diskUuidsAll);
		info.put("Disk-serials-valid", diskUuidsValid);
		identificationCache.put(HardwareIdentication.DiskSerials, diskUuidsValid);
		// Any Throwable from reading the environment or the properties ends this block. Whatever
		// was collected up to that point is kept.
		StringBuilder sbEnv = new StringBuilder();
		try {
			ArrayList<String> keys = new ArrayList<>();
			Map<String, String> env = System.getenv();
			Env: for(Map.Entry<String, String> kv : env.entrySet()) {
				String name = kv.getKey();
				// The name is recorded before filtering, so info receives every variable with its
				// full value. Only the summary string applies the exclusions and the truncation.
				keys.add(name);
				String value = kv.getValue();
				// Names are upper-cased so the upper-case patterns match regardless of case. For
				// example, "git_dir" matches "GIT_*".
				String nameUC = name.toUpperCase();
				for(String filter : excludedEnvPatterns) {
					if(filter.endsWith("*")) {
						if(nameUC.startsWith(filter.substring(0, filter.length() - 1))) {
							continue Env;
						}
					} else {
						if(nameUC.equals(filter)) {
							continue Env;
						}
					}
				}
				// Caps each summary value at 80 characters. A 100-character value becomes its
				// first 77 characters plus "...".
				if(value.length() > 80) {
					value = value.substring(0, 77) + "...";
				}
				if(sbEnv.length() > 0) {
					sbEnv.append('\n');
				}
				sbEnv.append(name).append('=').append(value);
			}
			// The summary follows the environment map's own iteration order, while the Env- and
			// SysProp- keys in info are sorted by this English collator.
			Collator col = Collator.getInstance(Locale.ENGLISH);
			keys.sort(col);
			for(String name2 : keys) {
				String value = env.get(name2);
				info.put("Env-" + name2, value);
			}
			keys.clear();
			Properties props = System.getProperties();
			// Only String keys, and later only String values, are copied. Other property entries
			// are skipped.
			for(Object key : props.keySet()) {
				if(key instanceof String) {
					keys.add((String)key);
				}
			}
			keys.sort(col);
			for(String name3 : keys) {
				Object value = props.get(name3);
				if(value instanceof String) {
					info.put("SysProp-" + name3, (String)value);
				}
			}
		} catch(Throwable t) {
			// Appended to whatever summary lines were already built, which makes the failure
			// visible to callers of SystemEnvironment.
			sbEnv.append("NotAvailable=").append(t.toString());
		}
		systemEnvironment = sbEnv.toString();
	}
	
	/**
	 * Copies the map while holding its lock. Callers get their own map and cannot alter the
	 * snapshot.
	 */
	public LinkedHashMap<String, String> getProperties() {
		synchronized(info) {
			return (LinkedHashMap<String, String>)info.clone();
		}
	}
	
	private synchronized SystemInfo getSystemInfo() {
		return systemInfo;
	}
	
	private HardwareAbstractionLayer hardware;
	/**
	 * The layer is obtained from SystemInfo on the first call; every later call returns the same
	 * instance.
	 */
	private synchronized HardwareAbstractionLayer getHardware2(boolean refresh) {
		if(hardware == null) {
			hardware = getSystemInfo().getHardware();
		}
		return hardware;
	}
	
	private List<NetworkIF> networkInterfaces;
	/**
	 * With refresh true the list is fetched again and replaces the stored one. Otherwise the list
	 * from the first call is reused.
	 */
	private synchronized List<NetworkIF> getNetworkInterfaces(boolean refresh) {
		if(refresh || networkInterfaces == null) {
			networkInterfaces = getHardware2(refresh).getNetworkIFs();
		}
		return networkInterfaces;
	}
	
	/**
	 * Trims, drops one trailing period, then trims again. For example, " ABC123 . " becomes
	 * "ABC123 ." then "ABC123 " then "ABC123". A null serial throws NullPointerException at trim.
	 */
	private String normalizeSerial(String serial) {
		String serial2 = serial.trim();
		if(serial2.endsWith(".")) {
			serial2 = serial2.substring(0, serial2.length() - 1).trim();
		}
		return serial2;
	}
	
	@Override
	public String toString() {
		// Keys are padded to the longest key's length so the values line up. A separator is
		// written whenever a key no longer starts with the group prefix, meaning the text up to
		// and including the first '-'. For example, "HW-model" is followed by a separator before
		// "CPU-info". A key with no '-' gives an empty prefix, which every later key matches.
		StringBuilder sb = new StringBuilder(getClass().getName()).append('[');
		int maxPropNameLength = 0;
		for(String key : info.keySet()) {
			maxPropNameLength = Math.max(maxPropNameLength, key.length());
		}
		String lastNamePart = null;
		for(Map.Entry<String, String> kv : info.entrySet()) {
			String key = kv.getKey();
			if(lastNamePart == null || !key.startsWith(lastNamePart)) {
				if(lastNamePart != null) {
					sb.append("\n----------");
				}
				lastNamePart = key.substring(0, key.indexOf('-') + 1);
			}
			sb.append('\n').append(key);
			for(int ci = maxPropNameLength - key.length(); --ci >= 0;) {
				sb.append(' ');
			}
			sb.append(": ").append(kv.getValue());
		}
		return sb.append("\n]").toString();
	}
	
	// Environment variables left out of the environment summary; a trailing '*' matches a name prefix.
	private static final String[] excludedEnvPatterns = {
			"ANDROID_*", "ANT_*", "GIT_*", "GRADLE_*", "MAVEN_*", "M2_*", "NODE_*", "NPM_*", "PATH", "PATHEXT",
			"PROCESSOR_*", "PSMODULEPATH", "PROMPT", "TEMP", "TMP", "OS"
	};
	
	/**
	 * SystemEnvironment always returns the constructor's summary. Other types are answered from
	 * the cache unless refresh is set or the request is dynamic. A cache miss or a refresh
	 * rebuilds the value from OSHI. Types without a case in the switch yield null.
	 */
	public String get(HardwareIdentication identication, boolean refresh, boolean store, final String... values) {
		HardwareIdentication type = identication;
		if(type.equals(HardwareIdentication.SystemEnvironment)) {
			return systemEnvironment;
		}
		String id = null;
		// Host lookups restricted to given addresses are dynamic: their results depend on the
		// arguments, so they are neither read from nor written to the cache.
		boolean dynamic = values.length > 0 && (type.equals(HardwareIdentication.HostAddressesIPv4)
				|| type.equals(HardwareIdentication.HostNamesWithDomain)
				|| type.equals(HardwareIdentication.HostNames));
		if(!dynamic && !refresh) {
			id = identificationCache.get(type);
			if(id != null) {
				return id;
			}
		}
		switch(type) {
			case ComputerInfo: {
				ComputerSystem computerSystem = getHardware2(false).getComputerSystem();
				id = "Manufacturer:\t" + computerSystem.getManufacturer() + "\n" +
						"Model:\t" + computerSystem.getModel() + "\n" +
						"Serial:\t" + computerSystem.getSerialNumber();
				break;
			}
			case ProcessorInfo: {
				CentralProcessor processor = getHardware2(refresh).getProcessor();
				CentralProcessor.ProcessorIdentifier processorIdentifier = processor.getProcessorIdentifier();
				id = "Information:\t" + processor.toString() + "\n" +
						"Identifier:\t" + processorIdentifier.getIdentifier() + "\n" +
						"ProcessorID:\t" + processorIdentifier.getProcessorID() + "\n" +
						"Model:\t" + processorIdentifier.getModel() + "\n" +
						"Physical:\t" + processor.getPhysicalProcessorCount() + "\n" +
						"Logical:\t" + processor.getLogicalProcessorCount();
				break;
			}
			case OperatingSystem: {
				OperatingSystem os = getSystemInfo().getOperatingSystem();
				id = "Family:\t" + os.getFamily() + "\n" +
						"Manufacturer:\t" + os.getManufacturer();
				break;
			}
			case MemoryInfo: {
				GlobalMemory memory = getHardware2(refresh).getMemory();
				id = "Total:\t" + memory.getTotal() + "\n" +
						"Page:\t" + memory.getPageSize();
				break;
			}
			case OperatingSystemWithVersion: {
				OperatingSystem os = getSystemInfo().getOperatingSystem();
				id = "Family:\t" + os.getFamily() + "\n" +
						"Manufacturer:\t" + os.getManufacturer() + "\n" +
						"Version:\t" + os.getVersionInfo().getVersion();
				break;
			}
			case AllMacAddresses: {
				id = "";
				for(NetworkIF net : getNetworkInterfaces(refresh)) {
					if(!id.isEmpty()) {
						id += ",";
					}
					id += net.getMacaddr();
				}
				break;
			}
			case IPv4MacAddresses: {
				id = "";
				for(NetworkIF net : getNetworkInterfaces(refresh)) {
					if(net.getSpeed() > 0 && net.getIPv4addr().length > 0) {
						if(!id.isEmpty()) {
							id += ",";
						}
						id += net.getMacaddr();
					}
				}
				break;
			}
			case IPv6MacAddresses: {
				id = "";
				for(NetworkIF net : getNetworkInterfaces(refresh)) {
					if(net.getSpeed() > 0 && net.getIPv6addr().length > 0) {
						if(!id.isEmpty()) {
							id += ",";
						}
						id += net.getMacaddr();
					}
				}
				break;
			}
			// Both host-name variants resolve the same set of addresses; the flag only decides
			// whether the domain part is cut off.
			case HostNamesWithDomain:
				id = resolveHostNames(collectIPv4Addresses(refresh, values), false);
				break;
			case HostNames:
				id = resolveHostNames(collectIPv4Addresses(refresh, values), true);
				break;
			case HostAddressesIPv4:
				id = String.join(",", collectIPv4Addresses(refresh, values));
				break;
			case DiskSerials: {
				id = "";
				// Unlike the other branches, this one skips disks whose normalized serial is
				// empty. Each disk counts once, at its first partition with a positive size and a
				// non-empty mount point.
				for(HWDiskStore physDisk : getHardware2(refresh).getDiskStores()) {
					for(HWPartition part : physDisk.getPartitions()) {
						if(part.getSize() > 0 && !part.getMountPoint().isEmpty()) {
							String diskSerial = normalizeSerial(physDisk.getSerial());
							if(!diskSerial.isEmpty()) {
								if(!id.isEmpty()) {
									id += ",";
								}
								id += diskSerial;
								break; // loop part
							}
						}
					}
				}
				break;
			}
			default:
				break;
		}
		// When store is true and the result is not dynamic, the value is stored, which replaces
		// any earlier cached value, including after a refresh.
		if(store && !dynamic) {
			identificationCache.put(type, id);
		}
		return id;
	}
	
	private Set<String> collectIPv4Addresses(boolean refresh, final String... values) {
		LinkedHashSet<String> addresses = new LinkedHashSet<>();
		for(NetworkIF net : getNetworkInterfaces(refresh)) {
			if(net.getSpeed() > 0) {
				for(String address : net.getIPv4addr()) {
					boolean include = false;
					if(values.length == 0) {
						include = true;
					} else {
						for(String filter : values) {
							if(filter.equals(address)) {
								include = true;
								break;
							}
						}
					}
					if(include) {
						addresses.add(address);
					}
				}
			}
		}
		return addresses;
	}
	
	/**
	 * Each address is turned into a host name with InetAddress and lower-cased. With noDomain, the
	 * name is cut at its first dot when that dot is not at position 0. An UnknownHostException
	 * falls back to the address text. "localhost" and repeated names are dropped, and the rest are
	 * joined with commas in address order.
	 */
	private String resolveHostNames(Set<String> ipv4addr, boolean noDomain) {
		ArrayList<String> hostNames = new ArrayList<>();
		for(String addr : ipv4addr) {
			String hostName;
			try {
				hostName = InetAddress.getByName(addr).getHostName().toLowerCase(Locale.ENGLISH);
				if(noDomain) {
					int ix = hostName.indexOf('.');
					if(ix > 0) {
						hostName = hostName.substring(0, ix);
					}
				}
			} catch(UnknownHostException x) {
				hostName = addr;
			}
			if(!hostName.equals("localhost") && !hostNames.contains(hostName)) {
				hostNames.add(hostName);
			}
		}
		return String.join(",", hostNames);
	}
}
