/*
 * Static helpers that look for an su binary on PATH and then confirm root by running id through
 * the shared ShellTerminal su shell.
 */
package cn.symetix.gallavia.root;

import com.garretra.kshare.utils.ULog;

import java.io.File;

public class Root {
    private static final String TAG = "Root";

    public static boolean hasSuCmd() {
        boolean flag = false;
        try {
             if (findSuByShellBin() != null) {
                 flag = true;
             }
        } catch (Exception e) {
        }
        return flag;
    }

    /**
     * Splits PATH on colons and returns the first su that exists. For PATH=/sbin:/system/bin it
     * tries /sbin/su and then /system/bin/su, and it returns null if neither exists or if PATH is
     * unset or empty.
     */
    public static String findSuByShellBin() {
      String str = System.getenv("PATH");
      ULog.d(TAG,"linux path = " + str);
      if (str != null && str.length() > 0) {
          String[] dirStr = str.split(":");
          for (String dir : dirStr) {
              File file = new File(dir, "su");
              if (file.exists()) {
                  return file.getPath();
              }
          }
      }
      return null;
    }

    public static boolean isRootAvailable() {

    	boolean isSuccess = false;
        if (hasSuCmd()) {
            ShellTerminal vt = null;
            try {
                vt = ShellTerminal.getInstance();
                // The first getInstance call starts an su process. The check passes when the text
                // from result() contains root, and any exception counts as failure.
                int sepo = vt.runCommand("id").result().indexOf("root");

                if (-1 != sepo) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
            } catch (Exception e) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }
}
