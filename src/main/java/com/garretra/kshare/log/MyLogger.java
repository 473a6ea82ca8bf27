/*
 * Writes app events in JSON-like form to a log file through java.util.logging and sends a separate
 * output log file to the server at most once a day. getLogger() builds a single shared instance
 * whose file handler appends to ktvIn.log with LogFormatter. Each logEvent() call writes a line
 * and then calls sendLog(), which checks the network, a 24-hour throttle based on the "sendLog"
 * preference, a failure count and whether a send has already succeeded, and if all pass sends
 * ktvOut.log as a KgLog. sendLogListener reads the result and updates that shared state.
 */
package com.garretra.kshare.log;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.KgLog;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.DateUtil;
import com.garretra.kshare.utils.IOUtil;
import com.garretra.kshare.utils.NetWorkUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class MyLogger {
	private static final String TAG = "MyLogger";
	public static final String logRootPath = CommonUtil.getKshareRootPath()
			+ File.separator + "log";
	public static final String logIn = "ktvIn.log";
	public static final String logOut = "ktvOut.log";
	private static MyLogger instance;
	private Logger mLogger;
	private Calendar mCalendar;
	private int failed = 0;
	private boolean mHasSendLog = false;
	File fileOut = new File(logRootPath, logOut);
	long lastSend = -1;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the smallest gap between two sends.
	 */
	private final long MIN_TIME = 24L * 60 * 60 * 1000;
	
	
	private RequestObj.RequestListener sendLogListener = new RequestObj.RequestListener() {
		@Override
		public void onRequestStarted(RequestObj robj) {
		}

		@Override
		public void onRequesting(RequestObj robj) {
		}

		// A success deletes the output file and sets mHasSendLog, which blocks further sends for
		// this instance. A finished request with sendOK false only resets the failure count,
		// leaving lastSend at the attempt time.
		@Override
		public void onRequestFinished(RequestObj rObj) {
			if (rObj.getClass() == KgLog.class) {
				KgLog log = (KgLog) rObj;
				failed = 0;
				if (log.sendOK) {
					PreferencesUtils.savePrefLong(KShareApplication.getInstance(), "sendLog", System.currentTimeMillis());
					mHasSendLog = true;
					fileOut.delete();
				}
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			failed++;
			ULog.d(TAG, "request faild : " + ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
			// Reloading the stored time undoes the in-memory lastSend set when the send began, so
			// the next sendLog() can retry at once until failed exceeds 3.
			lastSend = PreferencesUtils.loadPrefLong(KShareApplication.getInstance(), "sendLog", -1);
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			failed++;
			ULog.d(TAG, "onRequestCancel");
			lastSend = PreferencesUtils.loadPrefLong(KShareApplication.getInstance(), "sendLog", -1);
		}
	};

	private MyLogger() {
		mLogger = Logger.getLogger(MyLogger.class.getName());
		mLogger.setLevel(Level.ALL);// 设置log记录等级
		mCalendar = Calendar.getInstance();
		FileHandler fh = null;
		try {
			String fileName = logRootPath + File.separator + logIn;
			ULog.i(TAG, fileName);
			// Opened in append mode, so entries build up across runs. If opening fails, the logger
			// has no file handler and entries are not written to the file.
			fh = new FileHandler(fileName, true);
			fh.setEncoding("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (fh != null) {
			fh.setFormatter(new LogFormatter());
			mLogger.addHandler(fh);

		}

	}

	public static synchronized MyLogger getLogger() {
		if (instance == null) {
			instance = new MyLogger();
		}
		return instance;
	}

	/**
	 * begin selects FINE, which LogFormatter writes as a separate time header. Otherwise INFO is
	 * used, whose message is appended directly after an eventTime field.
	 */
	private synchronized void log(String message, boolean begin) {
		if (begin) {
			mLogger.fine(message);
		} else {
			mLogger.info(message);
		}
	}

	/**
	 * 获取手机设备信息
	 */
	public void getMobileDev() {
		ULog.i(TAG, "DEV:" + SystemDevice.getInstance().toString());
		log(SystemDevice.getInstance().toString(), true);
	}

	public void logEvent(Class className, String event, String desc) {
		ULog.d(TAG, "logEvent 01");
		StringBuilder sb = new StringBuilder();
		// The leading comma and closing brace complete the object that LogFormatter starts, for
		// example {"eventTime":"<date> <time>","event":"click","description":"desc"}.
		sb.append(",").append("\"event\":\"").append(event).append("\"")
				.append(",").append("\"description\":\"").append(desc)
				.append("\"}");
		ULog.d(TAG, "logEvent 02");
		log(sb.toString(), false);
		ULog.d(TAG, "logEvent 03");
		sendLog();
		ULog.d(TAG, "logEvent 04");
	}

	/**
	 * 
	 * @param className
	 *            类名
	 * @param desc
	 *            描述
	 */
	public void LogClick(Class className, String desc) {
		ULog.d(TAG, "do LogClick: " + className + "; desc: " + desc);
		logEvent(className, "click", desc);
	}

	public void sendLog() {
		if (!NetWorkUtil.NO_NETWORK) {
			if (lastSend < 0) {//第一次进入时从配置中读取
				lastSend = PreferencesUtils.loadPrefLong(KShareApplication.getInstance(), "sendLog", -1);
				ULog.d(TAG, "first lastSend: " + lastSend);
			}
			ULog.d(TAG, "lastSend: " + lastSend + "; mHasSendLog = "
					+ mHasSendLog);
			// With no stored time lastSend is -1, so the difference is huge and the check passes.
			// A send at time T blocks calls until T + 86,400,000 ms.
			if (System.currentTimeMillis() - lastSend < MIN_TIME) {
				ULog.d(TAG, "return");
				return;
			}
			if (failed > 3 || !fileOut.exists() || mHasSendLog) return;
			// Set before the asynchronous send so that calls arriving while the request is in
			// flight are throttled. This also holds when the file is empty and nothing is sent.
			lastSend = System.currentTimeMillis();
			String content = IOUtil.readStringToFile(fileOut).toString();
			if (content.length() > 0) {
				KgLog log = new KgLog(content);
				log.setListener(sendLogListener);
				log.doSend();
			}
		}
	}

	class LogFormatter extends Formatter {
		@Override
		public String format(LogRecord record) {
			// mCalendar is shared, but format runs inside the synchronized log() call through the
			// handler.
			mCalendar.setTimeInMillis(record.getMillis());

			StringBuilder sb = null;
			if (record.getLevel() == Level.FINE) {
				sb = new StringBuilder();
				sb.append("{\"time\":\"")
						.append(DateUtil.getDate(mCalendar, "-"))
						.append("\"}\n").append(record.getMessage())
						.append("\n");
				return sb.toString();
			} else {
				sb = new StringBuilder();
				sb.append("{\"eventTime\":\"")
						.append(DateUtil.getDate(mCalendar, "-")).append(" ")
						.append(DateUtil.getTimeWithMillSec(mCalendar, ":"))
						.append("\"").append(record.getMessage()).append("\n");
				return sb.toString();
			}
		}
	}
}
