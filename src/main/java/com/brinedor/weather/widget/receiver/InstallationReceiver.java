/*
 * Handles package install and removal broadcasts, acting only when the changed package is
 * RefreshPolicy.MAIN_APP. The first time an install is seen, tracked by the "first_installed"
 * preference, it logs an event, broadcasts INSTALLED_MAINAPP so WidgetProvider rebinds its click
 * targets, starts the main app and schedules periodic refresh. On removal it logs an event and
 * broadcasts REMOVE_MAINAPP.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.StatsLogger;
import com.brinedor.weather.widget.util.RefreshPolicy;
import com.brinedor.weather.widget.util.PrefsHelper;

public class InstallationReceiver extends BroadcastReceiver {

    public InstallationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The package name comes from the data URI's scheme-specific part, so an intent without
        // data is ignored.
        if (intent != null && intent.getData() != null) {
            String act = intent.getAction();
            String pkgName = intent.getData().getSchemeSpecificPart();

            switch (act) {
                case Intent.ACTION_PACKAGE_ADDED:
                    // The removal branch never clears "first_installed", so once the flag is set,
                    // a reinstall skips this whole block.
                    if (RefreshPolicy.MAIN_APP.equals(pkgName)
                            && !PrefsHelper.getBoolean(context, "first_installed", false)) {
                        PrefsHelper.putBoolean(context, "first_installed", true);
                        StatsLogger.logEvent("激活天气主app");
                        WidgetProvider.sendBroadcastAction(
                                context, "com.weather.widget.weatherclockwidgetworld.INSTALLED_MAINAPP");
                        // If no launch intent exists, the null result makes addFlags throw. The
                        // catch absorbs that, so scheduling below still runs.
                        if (RefreshPolicy.isMainAppInstalled(context)) {
                            PackageManager pack = context.getPackageManager();
                            try {
                                Intent launchIntent = pack.getLaunchIntentForPackage(RefreshPolicy.MAIN_APP);
                                // NEW_TASK is required because a receiver's Context is not an
                                // Activity.
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(launchIntent);
                            } catch (Exception e) {
                                // A failed launch of the main app is ignored.
                            }

                            PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                        }
                    }
                    break;
                case Intent.ACTION_PACKAGE_REMOVED:
                    if (RefreshPolicy.MAIN_APP.equals(pkgName)) {
                        StatsLogger.logEvent("移除主天气app");
                        WidgetProvider.sendBroadcastAction(
                                context, "com.weather.widget.weatherclockwidgetworld.REMOVE_MAINAPP");
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
