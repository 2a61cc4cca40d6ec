/*
 * Application subclass that exposes itself statically and holds the current WeatherConfig.
 * WeatherClientService replaces that config when the main app answers.
 */
package com.brinedor.weather.widget;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

public class App extends Application {

    private static App instance;

    // Celsius until the main app sends its config.
    private WeatherConfig weatherConfig = new WeatherConfig(0);

    public static App getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // ACTION_SCREEN_ON reaches only receivers registered at run time.
        registerReceiver(new ScreenListenerReceiver(), new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    public WeatherConfig getWeatherConfig() {
        return weatherConfig;
    }

    public void setWeatherConfig(WeatherConfig weatherConfig) {
        // Replaces the whole config; readers get the new object on their next getWeatherConfig
        // call.
        this.weatherConfig = weatherConfig;
    }
}
