/*
 * Gathers device statistics from Linux procfs and sysfs and from Android services: total, free and
 * available memory, the current and maximum clock of cpu0, processor description lines,
 * per-process memory, and the names of the mobile, Wi-Fi and Bluetooth network interfaces. Each
 * reader opens its file, scans only until it has the lines it needs, and closes the reader in a
 * finally block. Failures are logged and reported as null or -1 rather than thrown. parseMemValue
 * converts "<number> <unit>" text to bytes and is shared by the system and per-process memory
 * readers. Interface names are probed in a fixed preference order through NetworkAddressCollector
 * and cached in static fields.
 */
package com.lanraria.sysinfo;

import android.app.ActivityManager;
import android.content.Context;

import com.lanraria.siteremote.ArgumentNullException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class SystemInfo {
	private static Logger logger = Logger.getLogger("SiteRemote Client");
    private static final char[] csvSpecialChars = new char[]{',', '\"', '\r', '\n'};
    private static final char[] htmlSpecialChars = new char[]{'<', '>', '&', '\'', '"', '\n'};
    // Order is important! The first available network interface will be used.
    private static final String[] mobileInterfaces = {"rmnet0", "pdp0", "ppp0"};
    /**
     * Probed in this order as well, and the first one reported available is kept.
     */
    private static final String[] wifiInterfaces = {"eth0", "tiwlan0", "wlan0", "athwlan0", "eth1"};
    private static final String[] bluetoothInterfaces = {"bnep0"};
    /**
     * These stay null until a probe finds an available interface. A null result is not cached, so
     * a failed lookup runs again on every call.
     */
    private static String cachedMobileInterface = null;
    private static String cachedWifiInterface = null;
    private static String cachedBluetoothInterface = null;

    /**
     * Returns {MemTotal, MemFree, availMem} in bytes. The first two come from /proc/meminfo
     * through parseMemValue, and the third comes from ActivityManager. A missing line leaves -1 in
     * its slot. Any exception, including one from a null ctx, is logged and the method returns
     * null.
     */
    public static long[] readMemInfo(Context ctx) {
        BufferedReader reader = null;
        try {
            long[] rslt = null;
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File("/proc/meminfo"))), 1024);
            String line;
            String ttlLn = null;
            String frLn = null;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal") == true) {
                    ttlLn = line;
                } else if (line.startsWith("MemFree") == true) {
                    frLn = line;
                }
                // Stops as soon as both lines have been seen, so the rest of the file is not read.
                if (ttlLn != null && frLn != null)
                    break;
            }
            rslt = new long[3];
            rslt[0] = parseMemValue(ttlLn);
            rslt[1] = parseMemValue(frLn);
            ActivityManager aMgr = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            aMgr.getMemoryInfo(memInfo);
            // availMem from MemoryInfo is already in bytes, so it needs no unit conversion.
            rslt[2] = memInfo.availMem;
            return rslt;
        } catch (Exception ex) {
            logger.error(String.format("%s: Failed to read memory information from '%s'. Exception: %s'", SystemInfo.class.getName(), "/proc/meminfo", ex.getMessage()), ex);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioEx) {
                    logger.error(String.format("%s: Failed to close reader. Exception: %s'", SystemInfo.class.getName(), ioEx.getMessage()), ioEx);
                }
            }
        }
    }

    /**
     * Parses the text after the first colon as "<number> <unit>" and scales kB, mB or gB, in any
     * case, by powers of 1024. For example, "MemTotal:   2048 kB" trims to "2048 kB", which splits
     * into "2048" and "kB" and gives 2048*1024 = 2097152. An unknown unit logs a warning and
     * returns the number unscaled. Null input, no colon, no space, or a non-numeric number all
     * give -1.
     */
    static long parseMemValue(String memInfoLine) {
        if (memInfoLine != null) {
            int colpos = memInfoLine.indexOf(':');
            if (colpos != -1) {
                String val = memInfoLine.substring(colpos + 1).trim();
                // The last space separates the unit from the number, so a value with no unit is
                // rejected.
                int valendpos = val.lastIndexOf(' ');
                if (valendpos != -1) {
                    String unit = val.substring(valendpos + 1);
                    try {
                        long valAsLong = Long.parseLong(val.substring(0, valendpos).trim());
                        if ("kb".equalsIgnoreCase(unit)) {
                            valAsLong = valAsLong * (long)1024; // KB
                        } else if ("mb".equalsIgnoreCase(unit)) { // MB
                            valAsLong = valAsLong * (long)(1024*1024);
                        } else if ("gb".equalsIgnoreCase(unit)) { // GB
                            // 1024*1024*1024 is 2^30, which still fits in an int before the cast.
                            valAsLong = valAsLong * (long)(1024*1024*1024);
                        } else {
                            logger.warn(String.format("%s: Unexpected mem unit format: '%s'", SystemInfo.class.getName(), val));
                        }
                        return valAsLong;
                    } catch (Exception ex) {
                        logger.error(String.format("%s: Failed to parse line. Exception: %s'", SystemInfo.class.getName(), ex.getMessage()), ex);
                    }
                } else {
                    logger.error(String.format("%s: Unexpected mem value format: %s'", SystemInfo.class.getName(), val));
                }
            } else {
                logger.error(String.format("%s: Unexpected mem value format: %s'", SystemInfo.class.getName(), memInfoLine));
            }
        }
        return -1;
    }

  /**
   * Returns {current, maximum} for cpu0 in kHz, read from the cpufreq sysfs files. Each file is
   * read on its own, so if one fails, -1 stays in its slot while the other may still be read.
   */
  public static long[] readCpuFrequency() {
        File scalingCurFreqFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
        File cpuInfoFreqFile = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        long curCpuFreq = -1;
        long maxCpuFreq = -1;

        try {
            curCpuFreq = readLongFromFile(scalingCurFreqFile);
        } catch (Exception ex) {
            logger.error(String.format("%s: Failed to read frequency info from '%s'. Exception: %s'", SystemInfo.class.getName(), scalingCurFreqFile.getPath(), ex.getMessage()), ex);
        }

        try {
            maxCpuFreq = readLongFromFile(cpuInfoFreqFile);
        } catch (Exception ex) {
            logger.error(String.format("%s: Failed to read frequency info from '%s'. Exception: %s'", SystemInfo.class.getName(), cpuInfoFreqFile.getPath(), ex.getMessage()), ex);
        }
        return new long[]{curCpuFreq, maxCpuFreq};
  }

    /**
     * Parses the first line of the file, trimmed, as a long. A null file throws
     * ArgumentNullException, a missing file throws FileNotFoundException, an empty file throws
     * IOException, and a non-numeric line throws NumberFormatException. A failure to close is only
     * logged.
     */
    private static long readLongFromFile(File file) throws IOException {
        if (file == null) {
            throw new ArgumentNullException("file");
        }
        BufferedReader reader = null;
        try {
            long rslt;
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            // The buffer is small because only one short line is read.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 32);
            String line = reader.readLine();
            if (line != null) {
                rslt = Long.parseLong(line.trim());
            } else {
                throw new IOException("Cannot read information from the file");
            }
            return rslt;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioEx) {
                    logger.error(String.format("%s: Failed to close reader. Exception: %s'", SystemInfo.class.getName(), ioEx.getMessage()), ioEx);
                }
            }
        }
    }

    /**
     * Returns {processor, BogoMIPS, serial}, taken from the matching /proc/cpuinfo lines after the
     * colon. A slot is null when its line is not seen. On any exception the method logs and
     * returns null.
     */
    public static String[] readCpuInfo() {
        File cpuInfoFile = new File("/proc/cpuinfo");
        BufferedReader reader = null;
        try {
            String[] rslt = null;
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(cpuInfoFile)), 1024);
            String line;
            String prsLn = null;
            String bmLn = null;
            String snLn = null;
            String modelName = null;

            while ((line = reader.readLine()) != null) {
                // The null checks keep the first occurrence of each key. startsWith is
                // case-sensitive, so only "Processor" with a capital P matches.
                if (prsLn == null && line.startsWith("Processor") == true) {
                    prsLn = line;
                } else if (bmLn == null && line.startsWith("BogoMIPS") == true) {
                    bmLn = line;
                } else if (snLn == null && line.startsWith("Serial") == true) {
                    snLn = line;
                }
                if (line.startsWith("model name") == true) {
                    modelName = line;
                }
                // The scan ends at the first "model name" line or once all three keys are found.
                // So if "model name" comes before "BogoMIPS", the BogoMIPS slot stays null.
                if ((modelName != null) || (prsLn != null && bmLn != null && snLn != null)) {
                    break;
                }
            }

            prsLn = extractValue(prsLn);
            bmLn = extractValue(bmLn);
            snLn = extractValue(snLn);

            // When no "Processor" line was seen, the value of the model name line fills the first
            // slot instead.
            if (prsLn == null) {
                prsLn = extractValue(modelName);
            }
            rslt = new String[3];
            rslt[0] = prsLn;
            rslt[1] = bmLn;
            rslt[2] = snLn;
            return rslt;
        } catch (Exception ex) {
            logger.error(String.format("%s: Failed to read CPU info from '%s'. Exception: %s'", SystemInfo.class.getName(), cpuInfoFile.getPath(), ex.getMessage()), ex);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioEx) {
                    logger.error(String.format("%s: Failed to close reader. Exception: %s'", SystemInfo.class.getName(), ioEx.getMessage()), ioEx);
                }
            }
        }
    }

    // Helper utility to extract value from the "key : value" pair.
    private static String extractValue(String kvPair) {
        String value = null;
        if (kvPair != null) {
            // Only the first colon splits the pair, so a value that contains colons is kept whole.
            // Input with no colon returns null.
            int colonPos = kvPair.indexOf(':');
            if (colonPos != -1) {
                value = kvPair.substring(colonPos + 1).trim();
            }
        }
        return value;
    }

    /**
     * Returns the first Bluetooth interface that NetworkAddressCollector reports available and
     * caches it after the first hit. Returns null if none is available.
     */
    public static String getBluetoothInterface() {
        if (cachedBluetoothInterface == null) {
            for (String networkInterface : bluetoothInterfaces) {
                if (NetworkAddressCollector.isAvailable(networkInterface)) {
                    cachedBluetoothInterface = networkInterface;
                    break;
                }
            }
        }

        return cachedBluetoothInterface;
    }

    /**
     * Returns the first entry of mobileInterfaces that is reported available, cached after the
     * first hit, or null if none is.
     */
    public static String getMobileInterface() {
        if (cachedMobileInterface == null) {
            for (String networkInterface : mobileInterfaces) {
                if (NetworkAddressCollector.isAvailable(networkInterface)) {
                    cachedMobileInterface = networkInterface;
                    break;
                }
            }
        }

        return cachedMobileInterface;
    }

    /**
     * Returns the first available Wi-Fi interface in wifiInterfaces order, cached once found, or
     * null if none is.
     */
    public static String getWifiInterface() {
        if (cachedWifiInterface == null) {
            for (String networkInterface : wifiInterfaces) {
                if (NetworkAddressCollector.isAvailable(networkInterface)) {
                    cachedWifiInterface = networkInterface;
                    break;
                }
            }
        }

        return cachedWifiInterface;
    }

    /**
     * Lists the available mobile, Wi-Fi and Bluetooth interface names in that order and leaves out
     * any kind that has none. The result is an empty array when no interface is available.
     */
    public static synchronized String[] getNetworkInterfaces() {
      List<String> tmp = new ArrayList<String>();
      if (getMobileInterface() != null) tmp.add(getMobileInterface());
      if (getWifiInterface() != null) tmp.add(getWifiInterface());
      if (getBluetoothInterface() != null) tmp.add(getBluetoothInterface());

      return tmp.toArray(new String[tmp.size()]);
    }

    /**
     * Returns {VmRSS, VmSize} in bytes from /proc/<pid>/status, converted by parseMemValue. On any
     * exception, such as a process that no longer exists, the method logs and returns null.
     */
    public static long[] readProcessMemory(int pid) {
        BufferedReader reader = null;
        String pidStr;
        long[] mem = null;
        try {
            pidStr = Integer.toString(pid);
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File( "/proc/" + pidStr + "/status"))), 1024);
            String line;
            String vmRSSline = null;
            String vmSizeLine = null;
            while ((line = reader.readLine()) != null) {
                if (vmRSSline == null && line.startsWith("VmRSS")) vmRSSline += line;
                if (vmSizeLine == null && line.startsWith("VmSize")) vmSizeLine += line;
                if (vmSizeLine != null && vmRSSline != null) break;
            }
            mem = new long[2];
            // A line not found in the status file leaves -1 in its slot.
            mem[0] = parseMemValue(vmRSSline);
            mem[1] = parseMemValue(vmSizeLine);
            return mem;
        } catch (Exception ex) {
            logger.error(String.format("%s: Failed to read process (%d) memory info. Exception: %s'", SystemInfo.class.getName(), pid, ex.getMessage()), ex);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioEx) {
                    logger.error(String.format("%s: Failed to close reader. Exception: %s'", SystemInfo.class.getName(), ioEx.getMessage()), ioEx);
                }
            }
        }
    }
}
