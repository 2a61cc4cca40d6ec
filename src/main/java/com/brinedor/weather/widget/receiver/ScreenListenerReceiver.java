/*
 * On screen-on, at most once per ten minutes, either reschedules periodic refresh when the main
 * app is installed or broadcasts CLICK_REFRESH to the widget. The time of the last accepted event
 * is kept in the "screen_on" preference.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.RefreshPolicy;
import com.brinedor.weather.widget.util.PrefsHelper;

public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG            = "ScreenListenerReceiver";
    /**
     * 10 × 60,000 = 600,000 ms.
     */
    private static final long   THROTTLE_MS    = 10 * PeriodicRefreshReceiver.ONE_MINUTE_MS;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;

        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                refreshOnScreenOn(context);
                break;
            case Intent.ACTION_SCREEN_OFF:
            default:
                break;
        }
    }

    private void refreshOnScreenOn(Context context) {
        // 限频
        long lastOn = PrefsHelper.getLong(context, "screen_on", 0L);
        long now = System.currentTimeMillis();
        // Example: last event at 1,000,000 and now 1,400,000 gives a gap of 400,000, which is
        // below 600,000, so the event is skipped. The default of 0 lets the first event through.
        if ((now - lastOn) < THROTTLE_MS) return;
        // The time is stored before the work runs, so a new throttle window starts even if the
        // refresh does nothing.
        PrefsHelper.putLong(context, "screen_on", now);

        if (RefreshPolicy.isMainAppInstalled(context)) {
            PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        } else {
            WidgetProvider.sendBroadcastAction(
                context, "com.weather.widget.weatherclockwidgetworld.CLICK_REFRESH");
        }

    }

}
