/*
 * Stores root and install-path settings in the default shared preferences and drives a bundled
 * server binary through the root shell. isRoot sets the is-root flag, and startServer and
 * killServer check that flag before doing anything. Both copy the server asset into the app's data
 * directory if it is not already there, then issue shell commands through ShellTerminal. Every
 * preference accessor lazily creates one shared SharedPreferences, writes with commit and catches
 * exceptions, so callers never see them.
 */
package cn.symetix.gallavia.root;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

public class RootUtils {

    public static final String PREF_IS_ROOT = "pref_is_root";
    public static final String PREF_ALLOWS_USE_ROOT = "pref_allows_use_root";

    /**
     * Directory the server binary is copied into; startServer and killServer create it if missing
     * and place the file at data_location plus server.
     */
    public static final String data_location = "/data/data/cn.symetix.gallavia/";
    private static final String PREF_REMEMBER_INSTALLATION_PATH = "remember_installation_path_options";
    private static final String PREF_REMEMBER_INSTALLATION_PATH_NO_LONGER_REMIND = "remember_path_no_longer_remind";
    /**
     * Values for the remembered install-path option; getInstallationPathOptions returns the
     * default value when nothing has been stored.
     */
    public static final String PM_INSTALL_PACKAGE_TO_DEFAULT = "default";
    public static final String PM_INSTALL_PACKAGE_TO_FLASH = "-f";
    public static final String PM_INSTALL_PACKAGE_TO_SDCARD = "-s";

    /**
     * Created from the first Context passed to any accessor and reused afterwards, so later
     * Context arguments are ignored.
     */
    private static SharedPreferences sPref;

    public static void setAllowsUseRoot(Context ctx, boolean isUse) {

        if (sPref == null)
            sPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        try {
            SharedPreferences.Editor e = sPref.edit();
            e.putBoolean(PREF_ALLOWS_USE_ROOT, isUse);
            // commit writes to disk synchronously, so the value is saved by the time this method
            // returns.
            e.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getIsAllowsUseRoot(Context ctx) {

        if (sPref == null)
            sPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        boolean flag = true;
        try {
            flag = sPref.getBoolean(PREF_ALLOWS_USE_ROOT, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return flag;
    }


    public static void setIsRoot(Context ctx, boolean isRoot) {

        if (sPref == null)
            sPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        try {
            SharedPreferences.Editor e = sPref.edit();
            e.putBoolean(PREF_IS_ROOT, isRoot);
            e.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value last stored by setIsRoot, which isRoot may write only after a background
     * check; returns false before anything is stored.
     */
    public static boolean getIsRoot(Context ctx) {

        if (sPref == null)
            sPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        boolean flag = true;
        try {
            flag = sPref.getBoolean(PREF_IS_ROOT, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return flag;
    }

    public static void setInstallationPathOptions(Context ctx, String options) {

        if (sPref == null)
            sPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        try {
            SharedPreferences.Editor e = sPref.edit();
            e.putString(PREF_REMEMBER_INSTALLATION_PATH, options);
            e.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getInstallationPathOptions(Context ctx) {

        if (sPref == null)
            sPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        String s = PM_INSTALL_PACKAGE_TO_FLASH;
        try {
            s = sPref.getString(PREF_REMEMBER_INSTALLATION_PATH, PM_INSTALL_PACKAGE_TO_DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;
    }

    public static void setNoLongerRemindInstallationPath(Context ctx, boolean isRemind) {

        if (sPref == null)
            sPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        try {
            SharedPreferences.Editor e = sPref.edit();
            e.putBoolean(PREF_REMEMBER_INSTALLATION_PATH_NO_LONGER_REMIND, isRemind);
            e.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getNoLongerRemindInstallationPath(Context ctx) {

        if (sPref == null)
            sPref = PreferenceManager.getDefaultSharedPreferences(ctx);

        boolean flag = false;
        try {
            flag = sPref.getBoolean(PREF_REMEMBER_INSTALLATION_PATH_NO_LONGER_REMIND, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * Decides root in one of two ways. Without su on PATH it stores false at once. With su it
     * starts a MyRootAvailableThread whose doSomething stores the check's outcome, so the flag
     * changes only after that thread finishes, and a getIsRoot call made right after this returns
     * may still see the old value.
     */
    public static void isRoot(Context mContext) {

        if (Root.hasSuCmd()) {
            Thread thread = new MyRootAvailableThread(mContext) {

                @Override
                public void doSomething(boolean isRoot) {
                    RootUtils.setIsRoot(mContext, isRoot);
                }

            };

            thread.start();
        } else {
            RootUtils.setIsRoot(mContext, false);
        }

    }

    /**
     * Only acts when the stored is-root flag is true. The steps run in order: copy the asset if
     * absent, log running processes, killall -9 server, kill each ps line naming the target path,
     * chmod 755 the file, then launch it with -d. Each step's outcome is only logged, and an
     * exception in the shell steps skips the rest of them.
     */
    public static void startServer(Context c) {
        if(getIsRoot(c)) {

            File dl = new File(data_location);
            if(!dl.exists()) {
                dl.mkdirs();
            }
            File target = new File(data_location + "server");

            try {
                // override is false, so an existing file is kept and a changed asset does not
                // replace it; a copy failure is logged and the shell steps still run.
                writeFileToData(c, false, target);
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            try {

                String format = null;
                boolean isSuccess = false;

                killProcess(target.getAbsolutePath());
                format = "killall -9 server";
                ULog.d("RecordFragmentActivity", " startformat= " + format);
                ShellTerminal.CommandResult res = ShellTerminal.getInstance().runCommand(format);
                isSuccess = -1 != res.result().indexOf("Success");
                ULog.d("RecordFragmentActivity", " result= " + res.result().toString());
                ULog.d("RecordFragmentActivity", " isSuccesskill= " + isSuccess);

                format = "ps |grep " + target.getAbsolutePath();
                ULog.d("RecordFragmentActivity", " startformat= " + format);
                res = ShellTerminal.getInstance().runCommand(format);
                String tl[] = res.stdout.split("\n");
                // kill any leftover server processes listed by ps (pid is the second column)
                for(String process : tl) {
                    ULog.d("RecordFragmentActivity", "process: " + process);
                    String plist[] = process.split("\\s+");
                    int sepo = process.indexOf(target.getAbsolutePath());
                    // sepo > 0 skips lines where the path is at the very start. For a line such as
                    // root 1234 1 ... /data/data/cn.symetix.gallavia/server, the split gives
                    // plist[1] = 1234, so kill 1234 is sent.
                    if(sepo > 0 && plist.length > 2) {
                        String killpro = "kill " + plist[1];
                        ShellTerminal.getInstance().runCommand(killpro);
                    }
                }

                // res still holds the ps result here, not the result of the kill commands.
                isSuccess = -1 != res.result().indexOf("Success");
                ULog.d("RecordFragmentActivity", " isSuccesskill= " + isSuccess);

                format = "chmod 755 " + target.getAbsolutePath();
                ULog.d("RecordFragmentActivity", " startformat= " + format);
                res = ShellTerminal.getInstance().runCommand(format);
                isSuccess = -1 != res.result().indexOf("Success");
                ULog.d("RecordFragmentActivity", " result= " + res.result().toString());
                ULog.d("RecordFragmentActivity", " isSuccesskill= " + isSuccess);

                // Runs the binary with -d through the shared su shell; runCommand returns only
                // after the shell echoes the end marker.
                format = target.getAbsolutePath() + " -d";
                ULog.d("RecordFragmentActivity", " startformat= " + format);
                res = ShellTerminal.getInstance().runCommand(format);
                isSuccess = -1 != res.result().indexOf("Success");
                ULog.d("RecordFragmentActivity", " result= " + res.result().toString());
                ULog.d("RecordFragmentActivity", " isSuccesskill= " + isSuccess);

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Only logs the pid, uid and process name of every running app process and of up to 1024
     * running services; the processname argument is not read and nothing is killed.
     */
    public static void killProcess(String processname) {

        ActivityManager mActivityManager = (ActivityManager) KShareApplication
                .getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List appProcessList = mActivityManager.getRunningAppProcesses();
        Iterator it = appProcessList.iterator();
        while (it.hasNext()) {
            ActivityManager.RunningAppProcessInfo appProcessInfo = (ActivityManager.RunningAppProcessInfo)it.next();
            int pid = appProcessInfo.pid;
            int uid = appProcessInfo.uid;
            String processName = appProcessInfo.processName;
            ULog.d("RecordFragmentActivity process", "pid: " + pid + "\t uid: " + uid + "\t name: " + processName);
        }

        List appServerList = mActivityManager.getRunningServices(1024);
        it = appServerList.iterator();
        while (it.hasNext()) {
            ActivityManager.RunningServiceInfo appServerInfo = (ActivityManager.RunningServiceInfo)it.next();
            int pid = appServerInfo.pid;
            int uid = appServerInfo.uid;
            String processName = appServerInfo.process;
            ULog.d("RecordFragmentActivity service", "pid: " + pid + "\t uid: " + uid + "\t name: " + processName);
        }
    }

    /**
     * Same guard and asset copy as startServer, followed only by killall -9 server; isSuccess is
     * true when the text from result() contains Success, and it is just logged.
     */
    public static void killServer(Context c) {

        if(getIsRoot(c)) {

            boolean isSuccess = false;
            String format = null;

            File dl = new File(data_location);
            if (!dl.exists()) {
                dl.mkdirs();
            }
            File target = new File(data_location + "server");

            try {
                writeFileToData(c, false, target);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                format = "killall -9 server";
                ULog.d("RecordFragmentActivity", " startformat= " + format);
                ShellTerminal.CommandResult res = ShellTerminal.getInstance().runCommand(format);
                if (-1 != res.result().indexOf("Success")) {
                    isSuccess = true;
                }
                ULog.d("RecordFragmentActivity", " result= " + res.result().toString());
                ULog.d("RecordFragmentActivity", " isSuccesskill= " + isSuccess);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Copies the server asset to target in 1024-byte chunks unless override is false and target
     * already exists; the loop ends when read returns 0 or -1.
     */
    private static void writeFileToData(Context c, boolean override, File target) throws Exception {

        if(!override && target.exists()) {
            return;
        }

        OutputStream out = new FileOutputStream(target);
        byte buf[] = new byte[1024];
        int len;

        InputStream sbInput = c.getAssets().open("server");
        while((len = sbInput.read(buf)) > 0) {
            out.write(buf,0,len);
        }
        sbInput.close();
        out.close();
    }

    /**
     * Runs command through Runtime.exec without su and without waiting for it; returns sucess when
     * exec did not throw and error on IOException.
     */
    private static String executeCommand(String command) {

        String str = "error";

        try {
            Runtime.getRuntime().exec(command);

            str = "sucess";
        } catch (IOException e) {
        }

        return str;
    }
}
