/*
 * Answers permission questions for the running app. hasPermission checks only whether a permission
 * is declared in the package, while the location checks ask whether the permission is actually
 * granted. targetsApi30 reports whether the app targets API 30 (Android 11) or newer.
 */
package analytics.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import sdk.support.MetricsHelper;

public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        // If the package lookup fails, the stack trace is printed and the permission is treated as
        // not declared.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);

            String[] permissions = info.requestedPermissions;
            if (permissions != null) {
                // This is an exact, case-sensitive name match. A permission that is declared but
                // denied still returns true.
                for (String permission_ : permissions) {
                    if (permission_.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return false;
    }

    public static boolean hasCoarseLocation(Context context) {
        // When this runs inside an incoming IPC call, the calling process's grant is checked;
        // otherwise this app's own grant is checked.
        return context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION")
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasFineLocation(Context context) {
        return context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean targetsApi30(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            // The comparison is at least, not above, so a target of exactly 30 returns true.
            return info.targetSdkVersion >= Build.VERSION_CODES.R;
        } catch (PackageManager.NameNotFoundException e) {
            MetricsHelper.logException(e);
            return false;
        }
    }
}
