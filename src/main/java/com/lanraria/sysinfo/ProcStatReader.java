/*
 * Reads Linux CPU time counters from procfs. readCpuStat parses the aggregate first line of
 * /proc/stat into a CpuStat, and readProcessCpuTime sums one process's user and system time from
 * /proc/<pid>/stat. Each call opens the file, reads one line and closes it in a finally block, so
 * every result is a fresh snapshot.
 */
package com.lanraria.sysinfo;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ProcStatReader {
	
	public static class CpuStat {
		public long user;
		public long nice;
		public long system;
		public long idle;
		public long iowait;
		public long irq;
		public long softirq;
	}	
	
	public static class ProcessCpuStat {	
		public long cpuTime;
	}	
	
	public static CpuStat readCpuStat() throws IOException {
		CpuStat result;
		RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
		try {
			String load = reader.readLine();
			
			// Splitting on single spaces puts the label at index 0 and leaves index 1 unused, so
			// the counters are read from index 2 onward.
			String[] toks = load.split(" ");
			result = new CpuStat();
			result.user = Long.parseLong(toks[2]);
			result.nice = Long.parseLong(toks[3]);
			result.system = Long.parseLong(toks[4]);
			result.idle = Long.parseLong(toks[5]);
			result.iowait = Long.parseLong(toks[6]);
			result.irq = Long.parseLong(toks[7]);
			result.softirq = Long.parseLong(toks[8]);
		} catch (IOException ex) {
			throw ex;
		} finally {
			reader.close();
		}
		return result;
	}
	
	public static ProcessCpuStat readProcessCpuTime (long pid) throws IOException {
		ProcessCpuStat result;
		RandomAccessFile reader = new RandomAccessFile("/proc/" + Long.toString(pid) + "/stat", "r");
		try {
			String load = reader.readLine();
			String[] toks = load.split(" ");
			
			result = new ProcessCpuStat();
			// Tokens 13 and 14 are the process's user-mode and kernel-mode clock ticks, so cpuTime
			// is their sum.
			result.cpuTime = Long.parseLong(toks[13]) + Long.parseLong(toks[14]);
		} catch (IOException ex) {
			throw ex;
		} finally {
			reader.close();
		}
		return result;
	}
}
