/*
 * Starts, serves and stops a repeating weather refresh every 30 minutes. schedulePeriodicRefresh
 * asks WeatherClientService for data at once. It then registers an inexact wakeup alarm whose
 * PendingIntent targets that service with PERIODIC_ALARM_ACTION. cancelPeriodicRefresh rebuilds a
 * matching PendingIntent and cancels it. When the action arrives here as a broadcast, onReceive
 * turns it into the same data request, gated by FeatureGate and RefreshPolicy.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.RefreshPolicy;
import com.brinedor.weather.widget.FeatureGate;
import com.brinedor.weather.widget.service.WeatherClientService;

public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.weatherclockwidgetworld.receiver.action.widget.PERIODIC_ALARM";

    public static final long  LARGE_TIMEOUT_MS = 1000000L;
    public static final int ONE_SECOND_MS      = 1000;
    /**
     * Derived values: ONE_MINUTE_MS is 60,000 and ONE_HOUR_MS is 3,600,000.
     */
    public static final int ONE_MINUTE_MS      = ONE_SECOND_MS * 60;
    public static final int ONE_HOUR_MS        = ONE_MINUTE_MS * 60;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!FeatureGate.isEnabled()) return;

        if (!RefreshPolicy.isRefreshAllowed(context)) {
            return;
        }
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case PERIODIC_ALARM_ACTION:
                WeatherClientService.startWithAction(
                    context,
                    "com.weather.widget.weatherclockwidgetworldservice.REQUEST_WEATHER_DAT");
                break;
        }
    }

    public static void schedulePeriodicRefresh(Context context) {

        if (!FeatureGate.isEnabled()) return;

        // 定时
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The immediate request means callers get fresh data now rather than after the first
        // 30-minute wait.
        WeatherClientService.startWithAction(context,
                "com.weather.widget.weatherclockwidgetworldservice.REQUEST_WEATHER_DAT");

        // Component, action and request code 0 must match cancelPeriodicRefresh exactly, or
        // cancellation would target a different PendingIntent.
        PendingIntent pi = PendingIntent
            .getService(context, 0, new Intent(context, WeatherClientService.class)
                .setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first means each call restarts the countdown from now. This method is called
        // often: from widget updates, enabling, screen-on and refresh taps.
        mgr.cancel(pi);
        // The first trigger and the interval are both 30 × 60,000 = 1,800,000 ms. Because the
        // alarm is inexact, the system may batch or delay it.
        mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 30 * ONE_MINUTE_MS,
                30 * ONE_MINUTE_MS,
                pi);
    }

    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT discards any existing matching PendingIntent before creating one,
        // and mgr.cancel then removes the alarm tied to that intent.
        PendingIntent pi = PendingIntent.getService(context,
            0,
            new Intent(context,
                WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION),
            PendingIntent.FLAG_CANCEL_CURRENT);
        mgr.cancel(pi);
    }

}
