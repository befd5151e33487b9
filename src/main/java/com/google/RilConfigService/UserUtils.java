/*
 * Disables the whole application package when the current user is not the system user, returning
 * true only in that case. A missing UserManager counts as not the system user, so it also leads to
 * disabling.
 */
package com.google.RilConfigService;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.UserManager;

public final class UserUtils {

    public static boolean disableApplicationIfNotSystemUser(Context context) {
        if (!isSystemUser(context)) {
          disableApplication(context);
          return true;
        }
        return false;
    }

    private static boolean isSystemUser(Context context) {
        UserManager userManager = context.getSystemService(UserManager.class);
        return (userManager != null) ? userManager.isSystemUser() : false;
    }

    private static void disableApplication(Context context) {
        PackageManager pm = context.getPackageManager();
        // A flags value of 0 leaves the platform's default handling of the disable in place.
        pm.setApplicationEnabledSetting(
            context.getPackageName(),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            0);
    }
}
