/*
 * Catches any exception that no thread handles, records it, then ends the process. init stores a
 * Context and installs the single instance as the default handler. uncaughtException prints the
 * trace to standard error and calls handleException, which writes the crash through
 * saveCrashInfoToFile; it then sleeps three seconds and kills the process through CommonUtil. Each
 * crash goes to its own timestamped .log file and is also appended to a shared crash_all file. The
 * per-crash file is then read back and handed to KgLog.
 */
package com.garretra.kshare.exception;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.KgLog;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.DateUtil;
import com.garretra.kshare.utils.IOUtil;
import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;

/**
 * 全局捕获crash，捕获到信息保持在某个文件中，供分析么有在ui上未捕获到的crash信息.<br>
 * 调用init() 进行异常捕获：
 * 
 * @hide
 */

public class CrashHandlerException implements Thread.UncaughtExceptionHandler {

	public static final String TAG = "Crash";

	private CrashHandlerException() {

	}

	// 设置为内部单例模式
	private static class SingletonHolder {
		/**
		 * Created when SingletonHolder is first touched, which is the first getInstance call; JVM
		 * class initialisation runs this once even if threads race.
		 */
		public static CrashHandlerException holder = new CrashHandlerException();
	}

	public static CrashHandlerException getInstance() {
		return SingletonHolder.holder;
	}

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	/**
	 * 注册为默认的未捕获异常处理器,crash信息保存到指定目录
	 */

	public void init(Context context) {
		mContext = context;
		// Keeps the handler installed before this one so uncaughtException can hand off to it; it
		// has to be read before the next line replaces it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		System.err.println(result);
		// handleException returns true on each of its paths, so the else branch runs here. That
		// branch pauses three seconds and then kills the process with the Context given to init,
		// so init must have been called first.
		if (!handleException(ex) && mDefaultHandler != null) {

			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			SystemClock.sleep(3000);
			CommonUtil.killProcess(mContext);
		}
	}

	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return true;
		}
		ex.printStackTrace();
		// Starts a separate thread with its own prepared Looper and running message loop,
		// alongside the crashed thread that stays in this handler through the save and the pause.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Looper.loop();
			}
		}.start();
		// 获取报错信息并保持到文件
		try {
			saveCrashInfoToFile(ex);
		} catch (Exception e) {

		}
		return true;
	}

	private static final String CRASH_EXTENSION = ".log";

	private void saveCrashInfoToFile(Throwable ex) {

		// Nothing is written unless getSDCardStatus returns 1.
		if (1 == CommonUtil.getSDCardStatus()) {

			try {
				String crashPath = Session.getRoot() + "/crash";
				File crashDir = new File(crashPath);
				if (!crashDir.exists()) {
					crashDir.mkdirs();
				}
				PrintWriter pWriter2 = null;
				Calendar mCalendar = Calendar.getInstance();
				mCalendar.setTimeInMillis(System.currentTimeMillis());
				// The name joins the date and a millisecond time, with "_" passed as the time
				// separator, so each crash normally gets its own file under the root's crash
				// directory.
				String crashFileName = crashPath + "/crash-" + DateUtil.getDate(mCalendar, "") + "-"
						+ DateUtil.getTimeWithMillSec(mCalendar, "_") + CRASH_EXTENSION;
				
				String defileName = crashPath + "/crash_all";
				// Opened in append mode (second argument true), so crash_all keeps every crash,
				// each entry starting with a date and colon-separated time line.
				FileWriter fw = new FileWriter(new File(defileName), true);
				pWriter2 = new PrintWriter(fw);
				pWriter2.write(DateUtil.getDate(mCalendar, "") + "-"
						+ DateUtil.getTimeWithMillSec(mCalendar, ":") + "\n");

				PrintWriter pWriter = new PrintWriter(crashFileName);
				pWriter.write("-----infromation----\n");
				pWriter2.write("-----infromation----\n");
				String deviceInfo = getDeviceInfo();
				pWriter.write(deviceInfo);
				pWriter2.write(deviceInfo);
				ex.printStackTrace(pWriter);
				ex.printStackTrace(pWriter2);
				// Walks the cause chain and prints each cause's trace to both writers after the
				// top-level trace.
				Throwable cause = ex.getCause();
				while (cause != null) {
					cause.printStackTrace(pWriter);
					cause.printStackTrace(pWriter2);
					cause = cause.getCause();
				}
				pWriter.write("\n\n----exception localized message----\n");
				pWriter2.write("\n\n----exception localized message----\n");
				pWriter.close();
				pWriter.flush();
				pWriter.close();
				pWriter2.close();
				pWriter2.flush();
				pWriter2.close();
				
				// Reads back the per-crash file written above, which has to be closed first; KgLog
				// receives the same text the file holds.
				String logData = IOUtil.readStringToFile(new File(crashFileName)).toString();
				KgLog kgLog = new KgLog(logData);
				kgLog.doCrash();
			} catch (Exception e) {
				ULog.e(TAG, "an error occured while writing report file...", e);
			}

		}
	}

	/**
	 * Builds one KEY=value line per Build field, each preceded by a newline and the whole ending
	 * with one; the same text goes to both files after the header.
	 */
	private String getDeviceInfo() {
		StringBuilder userinfo = new StringBuilder();
		userinfo.append("\nMODEL=").append(android.os.Build.MODEL);
		userinfo.append("\nHOST=").append(android.os.Build.HOST);
		userinfo.append("\nUSER=").append(android.os.Build.USER);
		userinfo.append("\nTIME=").append(android.os.Build.TIME);
		userinfo.append("\nTAGS=").append(android.os.Build.TAGS);
		userinfo.append("\nTYPE=").append(android.os.Build.TYPE);
		userinfo.append("\nHARDWARE=").append(android.os.Build.HARDWARE);
		userinfo.append("\nRADIO=").append(android.os.Build.RADIO);
		userinfo.append("\nBOOTLOADER=").append(android.os.Build.BOOTLOADER);
		userinfo.append("\nBRAND=").append(android.os.Build.BRAND);
		userinfo.append("\nMANUFACTURER=").append(android.os.Build.MANUFACTURER);
		userinfo.append("\nBOARD=").append(android.os.Build.BOARD);
		userinfo.append("\nDEVICE=").append(android.os.Build.DEVICE);
		userinfo.append("\nCPU_ABI=").append(android.os.Build.CPU_ABI);
		userinfo.append("\nCPU_ABI2=").append(android.os.Build.CPU_ABI2);
		userinfo.append("\nDISPLAY=").append(android.os.Build.DISPLAY);
		userinfo.append("\nPRODUCT=").append(android.os.Build.PRODUCT);
		userinfo.append("\nID=").append(android.os.Build.ID);
		userinfo.append("\nVERSION.SDK=").append(android.os.Build.VERSION.SDK);
		userinfo.append("\nFINGERPRINT=").append(android.os.Build.FINGERPRINT);
		userinfo.append("\n");

		return userinfo.toString();
	}

}
