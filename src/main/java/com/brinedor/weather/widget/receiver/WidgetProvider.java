/*
 * Draws current weather and up to four forecast rows into RemoteViews and pushes them, through a
 * ComponentName, to every widget instance of this provider. onEnabled and onUpdate start periodic
 * refresh, and onDisabled stops it. onReceive handles custom broadcasts: new weather data, refresh
 * tap, skin change, and main-app install or removal. Click targets are PendingIntents to
 * WeatherClientService whose actions depend on whether the main app is installed. Android creates
 * a new receiver instance for each broadcast, so the instance fields last only for that one call.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataCache;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.StatsLogger;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.RefreshPolicy;
import com.brinedor.weather.widget.util.TextStyle;
import com.brinedor.weather.widget.util.PrefsHelper;
import com.brinedor.weather.widget.util.DateFormatUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Filled only by restoreBackground from the stored preference.
     */
    private String lastBackgroundPath;
    /**
     * Set by updateWeatherViews once a WeatherModel is present. onUpdate checks it to avoid
     * reloading cached data within the same instance.
     */
    private boolean weatherLoaded = false;

    /**
     * Sends an implicit broadcast carrying only the action. Any exception is printed rather than
     * thrown, so calling receivers carry on.
     */
    public static void sendBroadcastAction(Context context, String action) {
        try {
            Intent intent = new Intent(action);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super routes the standard widget actions to onUpdate, onEnabled and the other callbacks.
        // Those actions then reach the switch's default case.
        super.onReceive(context, intent);
        // A fresh layout instance. The skin, install and removal cases below push it with only
        // their own changes applied.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        switch (intent.getAction()) {
            case "com.weather.widget.weatherclockwidgetworld.ACTION_UPDATE_WEATHER":
                WeatherSetModel data = intent.getParcelableExtra("INTENT_KEY_DATA");
                // The id -1 has no effect because updateWeatherViews never reads appWidgetId.
                updateWeatherViews(context, -1, data);
                break;

            case "com.weather.widget.weatherclockwidgetworld.CLICK_REFRESH":
                StatsLogger.logEvent("点击刷新按钮");
                refreshWidget(context);
                break;

            case "com.weather.widget.weatherclockwidgetworld.CLICK_SKIN":
                //换肤
                restoreBackground(context, remoteViews);
                break;

            case "com.weather.widget.weatherclockwidgetworld.INSTALLED_MAINAPP":
                //用户激活了天气主App
                bindSettingsClick(context, remoteViews);
                bindRelativeLayoutClick(context, remoteViews);
                break;

            case "com.weather.widget.weatherclockwidgetworld.REMOVE_MAINAPP":
                //用户卸载了天气主App
                StatsLogger.logEvent("移除主天气app");
                // showDefaultLogo and bindWidgetClick each push their own update, so the widget is
                // updated twice.
                showDefaultLogo(context, remoteViews);
                bindWidgetClick(context, remoteViews);
                break;

            default:
                break;

        }
    }

    private void restoreBackground(Context context, RemoteViews remoteViews) {
        // A null or empty stored path leaves the widget unchanged. Otherwise the file is decoded,
        // blurred with factor 2 and pushed at once.
        lastBackgroundPath = PrefsHelper.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        if (lastBackgroundPath != null && !lastBackgroundPath.equals("")) {
            remoteViews.setImageViewBitmap(R.id.widget_background, BitmapUtil.blur(BitmapUtil.decodeFile(lastBackgroundPath),2));
            ComponentName componentName = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
        }
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each update reschedules the alarm, which also fires an immediate data request.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

        if(!weatherLoaded) {
            // Shows the latest cached data before the service answers. A null cache leaves the
            // views as they are.
            WeatherSetModel weatherSetModel = WeatherDataCache.getInstance(context).getLatest();
            if (weatherSetModel != null) {
                updateWeatherViews(context, 0, weatherSetModel);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        StatsLogger.logEvent("添加桌面小部件");
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        StatsLogger.logEvent("移除桌面小部件");
        // Runs when the last widget instance is removed. It stops the service and the alarm so no
        // refresh runs without a widget.
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    private void refreshWidget(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);

        // Swaps the refresh icon for a progress indicator.
        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);

        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

        // The icon comes back on a fixed 5000 ms timer, not when data arrives. The Timer's own
        // thread runs the task.
        final Timer timer = new Timer();
        final TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName componentName = new ComponentName(context, WidgetProvider.class);

                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);

                AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
                // Cancelling after the single run ends the Timer's thread.
                timer.cancel();
            }
        };
        timer.schedule(refreshTask, 5000);
        // The spinner state is pushed now, and the timer task reverses it about 5 seconds later.
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
    }

    public void updateWeatherViews(Context context, int appWidgetId, WeatherSetModel weatherSetModel) {
        // Returns without touching the widget if the set, its WeatherModel or the WeatherConfig is
        // null.
        if (weatherSetModel == null)
            return;
        WeatherModel weatherModel = weatherSetModel.getWeatherModel();
        if (weatherModel == null)
            return;
        // This is set before the config check, so a missing config still marks the data as loaded.
        weatherLoaded = true;
        WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();
        if (weatherConfig == null) {
            return;
        }
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);

        remoteViews.setTextViewText(R.id.city, weatherModel.getCity());
        remoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());

        // Besides setting the background, restoreBackground pushes these partly built views. The
        // full state arrives with the final update below.
        restoreBackground(context, remoteViews);

        int textSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));

        // Unit 0 selects Celsius-style values and any other value selects the Fah getters. The
        // (int) cast truncates toward zero: 21.7 shows "21°" and -3.6 shows "-3°".
        if (weatherConfig.getTemperatureUnit() == 0) {
            Bitmap tempBitmap = BitmapUtil.textToBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()),
                TextStyle.getTypeface(), textSize, Color.WHITE);
            remoteViews.setImageViewBitmap(R.id.temp, tempBitmap);
        } else {
            Bitmap tempBitmap = BitmapUtil.textToBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()),
                TextStyle.getTypeface(), textSize, Color.WHITE);
            remoteViews.setImageViewBitmap(R.id.temp, tempBitmap);
        }

        // The helpers inside push updates early. The skin and refresh bindings reach the widget
        // only through the final updateAppWidget.
        bindClickActions(context, remoteViews);

        WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();
        if (weatherDailyModel != null && weatherDailyModel.getWeathers() != null) {
            List<WeatherDailyModel.WeatherDailyInfo> weatherDailyInfoList;
            // At most 5 entries are used: entry 0 fills the max_min header and the rest become
            // rows. With 7 days, subList(0,5) gives the header plus 4 rows.
            if (weatherDailyModel.getWeathers().size() > 5) {
                weatherDailyInfoList = weatherDailyModel.getWeathers().subList(0, 5);
            } else {
                weatherDailyInfoList = weatherDailyModel.getWeathers();
            }
            // Clears rows from earlier updates so repeated calls don't stack duplicates.
            remoteViews.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < weatherDailyInfoList.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo weatherDailyInfo = weatherDailyInfoList.get(i);
                if (i == 0) {
                    //第一个展示在最上面
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°",
                            (int) weatherDailyInfo.getTempMax(), (int) weatherDailyInfo.getTempMin()));
                    } else {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°",
                            (int) weatherDailyInfo.getTempMaxFah(), (int) weatherDailyInfo.getTempMinFah()));
                    }
                } else {
                    RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        item.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°",
                            (int) weatherDailyInfo.getTempMax(), (int) weatherDailyInfo.getTempMin()));
                    } else {
                        item.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°",
                            (int) weatherDailyInfo.getTempMaxFah(), (int) weatherDailyInfo.getTempMinFah()));
                    }
                    item.setTextViewText(R.id.item_week, DateFormatUtil.formatWeekday(weatherDailyInfo.getDt()));
                    item.setImageViewResource(R.id.item_weather, getWeatherIconRes(weatherDailyInfo.getWeatherIconID()));
                    remoteViews.addView(R.id.linearLayout, item);
                }
            }
        }

        // Pushes the full state to every instance of this provider.
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);

    }


    public int getWeatherIconRes(int weatherIconID) {
        // Ids outside 1–19, including 0 and negatives, keep this default. Several ids share an
        // icon; for example 11–14 and 19 all map to rain.
        int resId = R.mipmap.clear;
        switch (weatherIconID) {
            case 1:
                resId = R.mipmap.nt_clear;
                break;
            case 2:
                resId = R.mipmap.fewclouds;
                break;
            case 3:
                resId = R.mipmap.nt_fewclouds;
                break;
            case 4:
                resId = R.mipmap.scatteredclouds;
                break;
            case 5:
                resId = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                resId = R.mipmap.brokenclouds;
                break;
            case 7:
                resId = R.mipmap.brokenclouds;
                break;
            case 8:
                resId = R.mipmap.fog;
                break;
            case 9:
                resId = R.mipmap.fog;
                break;
            case 10:
                resId = R.mipmap.hazy;
                break;
            case 11:
                resId = R.mipmap.rain;
                break;
            case 12:
                resId = R.mipmap.rain;
                break;
            case 13:
                resId = R.mipmap.rain;
                break;
            case 14:
                resId = R.mipmap.rain;
                break;
            case 15:
                resId = R.mipmap.snow;
                break;
            case 16:
                resId = R.mipmap.tstorms;
                break;
            case 17:
                resId = R.mipmap.snow;
                break;
            case 18:
                resId = R.mipmap.snow;
                break;
            case 19:
                resId = R.mipmap.rain;
                break;
        }
        return resId;
    }

    public void launchMainApp(Context context) {
        try {
            PackageManager pack = context.getPackageManager();
            // A null launch intent makes addFlags throw, and the catch prints it.
            Intent launchIntent = pack.getLaunchIntentForPackage(RefreshPolicy.MAIN_APP);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //显示天气logo
    public void showDefaultLogo(Context context, RemoteViews remoteViews) {
        // Shown when the main app is absent. The button's click goes to the service as
        // CLICK_WIDGET.
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            // Every PendingIntent here uses request code 0 and the same component. They differ
            // only by action, and because the action counts in intent matching, each action keeps
            // a separate PendingIntent.
            remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                    .setAction("com.weather.widget.weatherclockwidgetworld.CLICK_WIDGET"),
                PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
    }

    public void bindSettingsClick(Context context, RemoteViews remoteViews) {
        // Shown when the main app is installed, so the same button opens settings through
        // CLICK_SETTING.
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                .setAction("com.weather.widget.weatherclockwidgetworld.CLICK_SETTING"),
            PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
    }

    public void bindWidgetClick(Context context, RemoteViews remoteViews) {
        try {
            // The intent matches bindRelativeLayoutClick, but here failures are caught and
            // printed.
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                    .setAction("com.weather.widget.weatherclockwidgetworld.CLICK_WIDGET"),
                PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
    }

    public void bindRelativeLayoutClick(Context context, RemoteViews remoteViews) {
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                .setAction("com.weather.widget.weatherclockwidgetworld.CLICK_WIDGET"),
            PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
    }

    /**
     * Both helper pairs are chosen by whether the main app is installed. The whole-widget click
     * sends CLICK_WIDGET in either case; only the iv_setting icon and action differ.
     */
    private void bindClickActions(Context context, RemoteViews views) {
        //主App是否安装
        if (!RefreshPolicy.isMainAppInstalled(context)) {
            //没有安装
            showDefaultLogo(context, views);
        } else {
            //已激活
            bindSettingsClick(context, views);
        }


        //绑定整个widget的点击
        if (!RefreshPolicy.isMainAppInstalled(context)) {
            bindWidgetClick(context, views);
        } else {
            bindRelativeLayoutClick(context, views);
        }

        //绑定换肤按钮
        Intent skinIntent = new Intent(context, WeatherClientService.class);
        // CLICK_SKIN and CLICK_REFRESH taps go to WeatherClientService, not directly to this
        // provider.
        skinIntent.setAction("com.weather.widget.weatherclockwidgetworld.CLICK_SKIN");
        views.setOnClickPendingIntent(R.id.iv_skin, PendingIntent.getService(context,
            0,
            skinIntent,
            PendingIntent.FLAG_UPDATE_CURRENT));

        //绑定刷新按钮
        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.weatherclockwidgetworld.CLICK_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_refresh, PendingIntent.getService(context,
            0,
            refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT));

    }
}
