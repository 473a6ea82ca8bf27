/*
 * Describes the running device for logs, requests and quality choices. The singleton holds the
 * device id and a model flag, both computed once in its constructor. The static helpers read the
 * core count from sysfs and the memory from /proc/meminfo, and measureLever turns them into a
 * level. initMachineLever stores that level in preferences only where none is stored yet, and
 * getMachineLever and getMachineVideoLever read the stored values back.
 */
package com.garretra.kshare.log;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import cn.symetix.gallavia.utils.SharedPreferencesUtil;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.utils.ULog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * 设备信息: the device's id and model sent with every request, its cores and memory, and the
 * performance level (MachineLever) that picks the live and local video sizes.
 */
public class SystemDevice {

	private static final String TAG = "SystemDevice";

	/**
	 * 机器性能级别. SharedPreferencesUtil stores it as High=0, Mid=1, Low=2.
	 */
	public static enum MachineLever {
		High, Mid, Low
	}

	/**
	 * Created lazily under the class lock by getInstance and never reset.
	 */
	private static SystemDevice instance;

	/** Settings.Secure.ANDROID_ID, "" when the system gives none. */
	public String DEVICE_ID = "";

	/** The Meizu MX3, whose microphone has to be started on the capture thread. */
	public boolean isMeizu3 = false;

	/**
	 * Reads the id only when the application instance exists; otherwise DEVICE_ID keeps its empty
	 * default for the singleton's whole life.
	 */
	private SystemDevice() {
		Context context = KShareApplication.getInstance();
		if (context != null) {
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			DEVICE_ID = id == null ? "" : id;
		}
		// Build.MODEL is guarded against null so the comparisons below cannot throw. The flag
		// needs the maker name plus one of three model codes or an MX3 prefix, all compared
		// ignoring case.
		String model = Build.MODEL == null ? "" : Build.MODEL;
		isMeizu3 = "Meizu".equalsIgnoreCase(Build.MANUFACTURER)
				&& (model.equalsIgnoreCase("M351") || model.equalsIgnoreCase("M353")
						|| model.equalsIgnoreCase("M355") || model.toUpperCase().startsWith("MX3"));
	}

	/**
	 * synchronized makes concurrent first calls build only one instance.
	 */
	public static synchronized SystemDevice getInstance() {
		if (instance == null) {
			instance = new SystemDevice();
		}
		return instance;
	}

	/**
	 * 机型: manufacturer and model, e.g. "samsung_GT-I9300", with spaces as underscores.
	 */
	public String getSystemMachine() {
		String machine = Build.MANUFACTURER + "_" + Build.MODEL;
		return machine.replace(' ', '_');
	}

	/**
	 * The device block that MyLogger writes at each start.
	 */
	@Override
	public String toString() {
		// Each call reads cores and memory from the system files again, along with the two stored
		// levels.
		StringBuilder sb = new StringBuilder();
		sb.append("{\"device_id\":\"").append(DEVICE_ID).append("\"")
				.append(",\"machine\":\"").append(getSystemMachine()).append("\"")
				.append(",\"android\":\"").append(Build.VERSION.RELEASE).append("\"")
				.append(",\"sdk\":").append(Build.VERSION.SDK_INT)
				.append(",\"cores\":").append(getNumCores())
				.append(",\"memory_kb\":").append(getTotalMemory())
				.append(",\"lever\":\"").append(getMachineLever()).append("\"")
				.append(",\"video_lever\":\"").append(getMachineVideoLever()).append("\"}");
		return sb.toString();
	}

	/**
	 * CPU核数: the cpuN folders under /sys/devices/system/cpu, or what the VM reports when that
	 * folder cannot be read.
	 */
	public static int getNumCores() {
		try {
			File dir = new File("/sys/devices/system/cpu/");
			final Pattern cpu = Pattern.compile("cpu[0-9]+");
			// Matches cpu0, cpu1 and cpu12 but not cpufreq or cpuidle, so only the per-core
			// folders count.
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return cpu.matcher(pathname.getName()).matches();
				}
			});
			// listFiles gives null when the folder cannot be listed; null and empty both fall
			// through to availableProcessors, which may count only the cores online at that
			// moment.
			if (files != null && files.length > 0) {
				return files.length;
			}
		} catch (SecurityException e) {
			ULog.d(TAG, "getNumCores", e);
		}
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * 总内存 in kB: MemTotal from /proc/meminfo, else ActivityManager's total, else 0.
	 */
	public static long getTotalMemory() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/meminfo"), 1024);
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					// A line such as "MemTotal:   1882492 kB" keeps only its digits, giving
					// 1882492.
					String digits = line.replaceAll("[^0-9]", "");
					if (!TextUtils.isEmpty(digits)) {
						return Long.parseLong(digits);
					}
				}
			}
		} catch (IOException e) {
			ULog.d(TAG, "getTotalMemory", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// the value is already read or lost
				}
			}
		}
		// Reached when the file is missing or unreadable or has no MemTotal line; totalMem is in
		// bytes, so it is divided by 1024 to match the kB of the first path.
		Context context = KShareApplication.getInstance();
		if (context != null) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null) {
				ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(info);
				return info.totalMem / 1024;
			}
		}
		return 0;
	}

	/**
	 * The level measured from cores and memory: High with 4 or more cores and at least 1.5 GB,
	 * Mid with 2 or more cores and at least 700 MB, Low otherwise.
	 */
	private static MachineLever measureLever() {
		int cores = getNumCores();
		long memKb = getTotalMemory();
		// Thresholds in kB are 1536 * 1024 = 1572864 and 700 * 1024 = 716800. For example, 4 cores
		// with 1000000 kB miss High on memory but are Mid, and 8 cores with 0 kB (memory unknown)
		// are Low.
		if (cores >= 4 && memKb >= 1536L * 1024) {
			return MachineLever.High;
		} else if (cores >= 2 && memKb >= 700L * 1024) {
			return MachineLever.Mid;
		}
		return MachineLever.Low;
	}

	/**
	 * Measures the device once and stores its level and video level; a stored level (also one set
	 * by the user or the server) is kept.
	 */
	public static void initMachineLever() {
		// Measured on every call, even when both levels are already stored and the result goes
		// unused.
		MachineLever lever = measureLever();
		if (!SharedPreferencesUtil.isSetMachineLever()) {
			SharedPreferencesUtil.setMachineLever(lever);
		}
		if (!SharedPreferencesUtil.isSetMachineVideoLever()) {
			SharedPreferencesUtil.setMachineVideoLever(lever);
		}
		// Logs the stored values, which differ from this measurement when they were set earlier.
		ULog.d(TAG, "initMachineLever: " + getMachineLever() + "; video: " + getMachineVideoLever());
	}

	public static MachineLever getMachineLever() {
		return SharedPreferencesUtil.getMachineLever();
	}

	public static MachineLever getMachineVideoLever() {
		return SharedPreferencesUtil.getMachineVideoLever();
	}
}
