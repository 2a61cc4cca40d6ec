/*
 * Robolectric tests that drive the widget as a host would. Each test starts with a fresh cache
 * singleton and one new widget, then sends broadcasts or clicks, runs the services those start and
 * reads the host's views. Weather reaches the widget either directly through the
 * ACTION_UPDATE_WEATHER broadcast or through MainWeatherApp bound as the main app's
 * WeatherService. The helpers idle the main looper after acting, so queued receivers and handler
 * messages have run before the views are read.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.brinedor.temperature.weather.MainWeatherApp;
import com.brinedor.weather.WeatherDataCache;
import com.brinedor.weather.ipc.data.*;
import com.brinedor.weather.ipc.data.api.*;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.widget.receiver.*;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.DateFormatUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    static final String MAIN = "com.brinedor.temperature.weather", ACTION = "com.weather.widget.weatherclockwidgetworld.";
    static final String REQUEST = "com.weather.widget.weatherclockwidgetworldservice.REQUEST_WEATHER_DAT";
    final Application app = RuntimeEnvironment.getApplication();
    ShadowAppWidgetManager host;
    ShadowAlarmManager alarms;
    int id;

    @Before
    public void setUp() throws Exception {
        // The cache singleton is static and would carry over between tests. Clearing it makes the
        // next getInstance read the cache file again, which the first test uses to act out a new
        // process.
        Field instance = WeatherDataCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        host = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        // Adding the widget already starts a weather request and schedules the refresh alarm,
        // which later tests check or consume.
        id = host.createWidgets(WidgetProvider.class, R.layout.weather_widget, 1)[0];
    }

    static WeatherSetModel weather(int days) {
        List<WeatherDailyInfo> list = new ArrayList<>();
        // Each day is 86400 seconds after the one before, with max 20+i and min 10+i: day 0 is
        // 20/10 and day 3 is 23/13.
        for (int i = 0; i < days; i++) list.add(new WeatherDailyInfo(1796083200L + i * 86400, 11, 20 + i, 10 + i));
        return new WeatherSetModel(new WeatherModel("Oslo", "Rain", 11, 15), new WeatherDailyModel(list));
    }

    void installMain() {
        // Registers a launcher activity under the main package, which the tests count as the main
        // app being installed.
        ComponentName launcher = new ComponentName(MAIN, MAIN + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    View broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the receivers the broadcast queued before the host's view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return host.getViewFor(id);
    }

    // Robolectric drops the manifest filter's data scheme, so the package broadcast names its receiver.
    View packageBroadcast(String action) {
        return broadcast(new Intent(action, Uri.parse("package:" + MAIN)).setClass(app, InstallationReceiver.class));
    }

    void noMainApp() {
        // From here on, bindService to the main app's WeatherService fails, so no reply comes.
        shadowOf(app).declareComponentUnbindable(new ComponentName(MAIN, MAIN + ".WeatherService"));
    }

    View draw(WeatherSetModel set) {
        // Sends the same broadcast WeatherClientService sends after a reply, so drawing does not
        // involve the main app.
        return broadcast(new Intent(ACTION + "ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA", set));
    }

    /** Runs the next service the widget started and returns its action. */
    String runService() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) return null;
        // Uses flags 0 and start id 1. Each call builds a new service instance for the recorded
        // intent.
        Robolectric.buildService(WeatherClientService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return started.getAction();
    }

    /**
     * Empties Robolectric's record of started services, so the next runService sees only what the
     * coming action starts.
     */
    void drainServices() {
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    String click(int viewId) {
        drainServices();
        // performClick on the host's view fires the click's pending intent, which records a
        // service start for runService.
        host.getViewFor(id).findViewById(viewId).performClick();
        return runService();
    }

    int visibility(int viewId) {
        return host.getViewFor(id).findViewById(viewId).getVisibility();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void addingWidgetSchedulesRefreshAndDrawsCachedWeather() throws Exception {
        // Written to the file through the current singleton, before setUp clears that singleton.
        WeatherDataCache.getInstance(app).put(weather(3));
        setUp(); // a new process: the cache comes back from its file
        assertEquals(REQUEST, shadowOf(app).getNextStartedService().getAction());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The refresh runs every 30 minutes: 30 * 60 * 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000, alarm.interval);
        assertEquals(ACTION + "receiver.action.widget.PERIODIC_ALARM", shadowOf(alarm.operation).getSavedIntent().getAction());
        // id now names the widget the second setUp added, drawn from the cache the new singleton
        // read from the file.
        assertEquals("Oslo", text(host.getViewFor(id), R.id.city));
    }

    @Test
    public void weatherArrivesInCelsiusOrFahrenheitWithAtMostFourForecastItems() {
        // Before any data arrives, the error view is shown.
        assertEquals(View.VISIBLE, visibility(R.id.loading_error));
        View widget = draw(weather(7));
        assertEquals("Rain", text(widget, R.id.weather_des));
        // The header shows day 0's 20/10, not the current 15.
        assertEquals("20°/10°", text(widget, R.id.max_min));
        assertEquals(View.GONE, visibility(R.id.loading_error));
        assertEquals(View.VISIBLE, visibility(R.id.relativeLayout));
        ViewGroup items = widget.findViewById(R.id.linearLayout);
        // Seven days arrive, but only four items are drawn.
        assertEquals(4, items.getChildCount());
        // The first item is day 1, one day after day 0.
        assertEquals(DateFormatUtil.formatWeekday(1796083200L + 86400), text(items.getChildAt(0), R.id.item_week));
        // The fourth item is day 4: 20+4 over 10+4.
        assertEquals("24°/14°", text(items.getChildAt(3), R.id.item_temp));

        App.getInstance().setWeatherConfig(new WeatherConfig(1));
        widget = draw(weather(2));
        // Unit 1 means Fahrenheit: 20 and 10 become 68 and 50.
        assertEquals("68°/50°", text(widget, R.id.max_min));
        // Day 1's 21 and 11 become 69.8 and 51.8, and the widget is expected to show them with the
        // fraction dropped.
        assertEquals("69°/51°", text(((ViewGroup) widget.findViewById(R.id.linearLayout)).getChildAt(0), R.id.item_temp));
    }

    @Test
    public void fetchAsksTheMainAppAndDrawsItsAnswer() throws Exception {
        Properties answer = new Properties();
        // The answer comes from the properties file MainWeatherApp reads; the assertions below
        // expect Bergen and unit 0 from it.
        answer.load(new FileReader("stubs/weather.properties"));
        installMain();
        // Binding to the main app's WeatherService now returns MainWeatherApp's Messenger binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(MAIN, MAIN + ".WeatherService"),
            new MainWeatherApp(answer).getBinder());
        assertEquals(REQUEST, runService());
        // A second idle delivers the reply that the request posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bergen", text(host.getViewFor(id), R.id.city));
        assertEquals("Bergen", WeatherDataCache.getInstance(app).getLatest().getWeatherModel().getCity());
        assertEquals(0, App.getInstance().getWeatherConfig().getTemperatureUnit());
    }

    @Test
    public void fetchWithoutTheMainAppChangesNothing() {
        noMainApp();
        assertEquals(REQUEST, runService());
        assertNull(WeatherDataCache.getInstance(app).getLatest());
        assertEquals(View.VISIBLE, visibility(R.id.loading_error));
    }

    @Test
    public void refreshShowsSpinnerSchedulesRefreshAndRestoresIconAfterFiveSeconds() throws Exception {
        draw(weather(2));
        assertEquals(ACTION + "CLICK_REFRESH", click(R.id.iv_refresh));
        // Runs what the forwarded CLICK_REFRESH broadcast queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, visibility(R.id.iv_refresh));
        assertEquals(View.VISIBLE, visibility(R.id.progress));
        assertEquals(REQUEST, shadowOf(app).getNextStartedService().getAction());
        // Waits on the real clock, past the five seconds, before checking that the icon is back.
        Thread.sleep(5500);
        assertEquals(View.VISIBLE, visibility(R.id.iv_refresh));
        assertEquals(View.GONE, visibility(R.id.progress));
    }

    @Test
    public void skinDrawsTheSavedBackground() {
        draw(weather(2));
        String path = new File("src/main/res/mipmap/rain.png").getAbsolutePath();
        // Saves the background path under the key the skin action reads; commit writes it at once.
        app.getSharedPreferences("widget_prefs", 0).edit().putString("KEY_LASTEST_WIDGET_BACKGROUND", path).commit();
        assertEquals(ACTION + "CLICK_SKIN", click(R.id.iv_skin));
        shadowOf(Looper.getMainLooper()).idle();
        BitmapDrawable background = (BitmapDrawable) ((ImageView) host.getViewFor(id)
            .findViewById(R.id.widget_background)).getDrawable();
        assertEquals(48, background.getBitmap().getWidth());
        draw(weather(2));
        host.reconstructWidgetViewAsIfPhoneWasRotated(id); // the host rebuilds the widget from the last views it got
        // A later weather update must keep the background, or the rebuilt view would lose it.
        assertNotNull(((ImageView) host.getViewFor(id).findViewById(R.id.widget_background)).getDrawable());
    }

    @Test
    public void widgetClickOpensStoreWithoutMainAppAndSettingsOpensMainApp() {
        draw(weather(2));
        assertEquals(ACTION + "CLICK_WIDGET", click(R.id.relativeLayout));
        // Without the main app, the widget click opens its store page.
        assertEquals(Uri.parse("market://details?id=" + MAIN), shadowOf(app).getNextStartedActivity().getData());
        installMain();
        draw(weather(2));
        // Rebuilding makes the host use the views sent after the install, with clicks set up for
        // an installed main app.
        host.reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertEquals(ACTION + "CLICK_SETTING", click(R.id.iv_setting));
        assertEquals(MAIN, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(ACTION + "CLICK_WIDGET", click(R.id.relativeLayout));
        assertEquals(MAIN, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void mainAppInstalledOnceLaunchesItBindsSettingsAndSchedulesRefresh() {
        installMain();
        // Takes the alarm the widget scheduled in setUp, so the check below sees only a new one.
        alarms.getNextScheduledAlarm();
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED);
        assertEquals(MAIN, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertNotNull(alarms.getNextScheduledAlarm());
        assertEquals(ACTION + "CLICK_SETTING", click(R.id.iv_setting));
        shadowOf(app).clearNextStartedActivities();
        // A second install broadcast, after the setting click, starts no activity.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mainAppRemovedShowsLogoThatLeadsToWidgetClick() {
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED);
        // After removal, the setting button sends CLICK_WIDGET, which opens the store page while
        // the main app is absent.
        assertEquals(ACTION + "CLICK_WIDGET", click(R.id.iv_setting));
    }

    @Test
    public void periodicAlarmFetchesOnlyWithNetwork() throws Exception {
        noMainApp();
        drainServices();
        // Fires the alarm's PendingIntent as AlarmManager would.
        alarms.peekNextScheduledAlarm().operation.send();
        assertEquals(ACTION + "receiver.action.widget.PERIODIC_ALARM", runService());
        // The periodic action, forwarded to the widget, starts a weather request while a network
        // is connected.
        assertEquals(REQUEST, runService());
        // With no active network, RefreshPolicy.isRefreshAllowed returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        alarms.peekNextScheduledAlarm().operation.send();
        // The periodic service still runs, but no request follows it.
        runService();
        assertNull(runService());
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() {
        noMainApp();
        drainServices();
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(View.VISIBLE, visibility(R.id.progress));
        assertEquals(REQUEST, runService());
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // A second screen-on, with the clock not moved, starts nothing.
        assertNull(runService());
    }

    @Test
    public void removingWidgetStopsServiceAndCancelsAlarm() {
        // ACTION_APPWIDGET_DISABLED is what the system sends when the last widget of a provider is
        // removed.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, WidgetProvider.class));
        assertEquals(WeatherClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void iconMapping() {
        WidgetProvider provider = new WidgetProvider();
        // These four ids pin the mapping from weather icon IDs to drawables.
        assertEquals(R.mipmap.nt_clear, provider.getWeatherIconRes(1));
        assertEquals(R.mipmap.brokenclouds, provider.getWeatherIconRes(7));
        assertEquals(R.mipmap.tstorms, provider.getWeatherIconRes(16));
        assertEquals(R.mipmap.clear, provider.getWeatherIconRes(20));
    }
}
