// The start: Robolectric is Android here; this class does the launcher's part. It installs the main app's
// stand-in (weather from -Dweather, default stubs/weather.properties), adds one widget, runs each service
// the widget starts and prints what the widget shows. Run: mvn -q test -Dtest=HomeScreen [-Dweather=FILE]
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.temperature.weather.MainWeatherApp;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    @Test
    public void run() throws Exception {
        Properties weather = new Properties();
        try (Reader in = new FileReader(System.getProperty("weather", "stubs/weather.properties"))) {
            weather.load(in);
        }
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo mainApp = new PackageInfo();
        mainApp.packageName = "com.brinedor.temperature.weather";
        shadowOf(app.getPackageManager()).installPackage(mainApp);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(mainApp.packageName,
            mainApp.packageName + ".WeatherService"), new MainWeatherApp(weather).getBinder());

        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidgets(WidgetProvider.class, R.layout.weather_widget, 1)[0];
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (!app.getPackageName().equals(started.getComponent().getPackageName())) continue; // a bind is recorded too
            Robolectric.buildService(WeatherClientService.class, started).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }

        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        System.out.println("city: " + text(widget, R.id.city));
        System.out.println("description: " + text(widget, R.id.weather_des));
        System.out.println("max/min: " + text(widget, R.id.max_min));
        ViewGroup items = widget.findViewById(R.id.linearLayout);
        for (int i = 0; i < items.getChildCount(); i++) {
            System.out.println("forecast: " + text(items.getChildAt(i), R.id.item_week) + " " + text(items.getChildAt(i), R.id.item_temp));
        }
        System.out.println("loading_error: " + (widget.findViewById(R.id.loading_error).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
