/*
 * Checks whether a newer build of the app is available and offers it to the user. checkUpdateInfo
 * reads the installed version name and code, builds a confirm dialog, attaches a request listener
 * and then starts the request through doUpdate. When the request finishes with errno -1000 and the
 * server version code is greater than the installed one, the change log is shown as HTML in the
 * dialog. Confirming opens appUrl with a VIEW intent, or, if that throws, downloads it through
 * DownloadManager and stores the download id in preferences.
 */
package com.garretra.kshare.requestobjs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.symetix.gonghui.R;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.utils.PreferencesUtils;

/**
 * Allows the API level 9 DownloadManager calls below; the runtime SDK check keeps older devices
 * off that path.
 */
@TargetApi(9)
public class UpdateInfo extends RequestObj {
	/**
	 * Together with DOWNLOAD_FILE_NAME, names the target of the fallback download in external
	 * public storage.
	 */
	public static final String DOWNLOAD_FOLDER_NAME = "gallavia";
	public static final String DOWNLOAD_FILE_NAME = "gallavia.apk";
	public String platform = "android";
	public String currentVersion = "";
	public String currentVersionCode = "";
	public String serverVersion = "";
	public String serverVersionCode = "";
	public String changeLog = "";
	// contains download url
	public String appUrl = "";
	public boolean error = false;
	// currentVersion is or not the final Version
	public boolean update = false;

	
	/**
	 * currentVersionCode must hold a decimal integer, because onRequestFinished parses it with
	 * Integer.parseInt.
	 */
	public UpdateInfo(String currentVersion, String currentVersionCode) {
		this.currentVersion = currentVersion;
		this.currentVersionCode = currentVersionCode;
	}

	/**
	 * Results arrive only through the listener, which checkUpdateInfo sets before calling this.
	 */
	public void doUpdate() {
		this.doAPI(APIKey.APIKey_GetUpdateInfo);
	}
	
	public static void checkUpdateInfo(final Activity activity) {
		String currentVersion;
		String currentVersionCode;
		try {
			// If the package lookup fails, the method returns and no update check is made.
			int versionNum = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0).versionCode;
			currentVersion = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0).versionName;
			// The int code is kept as text, so 12 becomes "12" and is parsed back when the
			// response is compared.
			currentVersionCode = "" + versionNum;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		final ProgressDialog mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage(activity.getResources().getString(
				R.string.downloading));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setButton(activity.getResources().getString(
				R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				mProgressDialog.dismiss();
			}
		});

		// Final so the listener can attach the change log view and show it later; the negative
		// button only closes the dialog.
		final android.app.AlertDialog.Builder updateDialog = new AlertDialog.Builder(activity);
		updateDialog.setTitle(R.string.findupdate);
		updateDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
		
		// Both the OK button and the listener read this instance, so appUrl is read at click time,
		// after the response has arrived.
		final UpdateInfo updateInfo = new UpdateInfo(currentVersion, currentVersionCode);
		updateDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					@SuppressLint("NewApi")
					public void onClick(DialogInterface arg0, int arg1) {
						try { 
							activity.startActivity(new Intent("android.intent.action.VIEW",
									Uri.parse(updateInfo.appUrl)));
						} catch (Exception e) {
							// Build.VERSION.SDK is a string, so "8" parses to 8 and skips the
							// download.
							int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
							// fall back to the system download manager when no app can open the url
							if (sdkVersion >= 9) {
								DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
								DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateInfo.appUrl));	
								request.setTitle(activity.getString(R.string.app_name));
								request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
								request.setVisibleInDownloadsUi(false);
								request.setDestinationInExternalPublicDir(DOWNLOAD_FOLDER_NAME,DOWNLOAD_FILE_NAME);
								long downloadId = downloadManager.enqueue(request);
								// Saves the enqueue id under "download_id" so it remains available
								// after this callback returns.
								PreferencesUtils.savePrefLong(activity, "download_id", downloadId);
							}	
						}
					}
				});
		updateInfo.setListener(new RequestObj.RequestListener() {
			@Override
			public void onRequesting(RequestObj rObj) {
			}
			@Override
			public void onRequestStarted(RequestObj rObj) {
			}
			@Override
			public void onRequestFinished(RequestObj rObj) {
				// The exact class comparison rejects subclasses of UpdateInfo.
				if(rObj.getClass() == UpdateInfo.class) {
					if (rObj.getErrno() == -1000) {
						UpdateInfo info = (UpdateInfo) rObj;
						// An empty or non-numeric code throws NumberFormatException. With server
						// "15" and current "12" the dialog is shown; with equal codes nothing
						// happens.
						int sversionCode = Integer.parseInt(info.serverVersionCode);
						int currentcode = Integer.parseInt(info.currentVersionCode);
						// Skips the dialog when the activity is already closing.
						if (sversionCode > currentcode && !activity.isFinishing()) {
							String description = info.changeLog;
							View v = activity.getLayoutInflater().inflate(R.layout.updatelog, null);
							TextView leastupdatelog = (TextView) v.findViewById(R.id.leastupdatelog);
							leastupdatelog.setText(Html.fromHtml(description));
							updateDialog.setView(v);
							// create() builds a new dialog from the builder on each call.
							updateDialog.create().show();
						}
					}
				}
			}
			@Override
			public void onRequestFailed(RequestObj rObj) {
				
			}
			@Override
			public void onRequestCancel(RequestObj rObj) {
				
			}
		});
		// Called last, after the dialog and listener are fully wired.
		updateInfo.doUpdate();
	}
	
}
