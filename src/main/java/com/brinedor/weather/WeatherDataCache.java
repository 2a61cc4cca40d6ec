/*
 * Keeps one process-wide copy of the newest WeatherSetModel in memory and mirrors it to a private
 * file. The single instance reads the file once when getInstance first builds it. Later reads come
 * from memory, and put replaces both the memory copy and the file.
 */
package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

// The last weather from the main app, kept in a file so that it outlives the process.
public class WeatherDataCache {

    private static WeatherDataCache instance;

    private final File file;
    private WeatherSetModel latest;

    private WeatherDataCache(Context context) {
        // The file is in the app's private files directory. A missing or unreadable file leaves
        // latest null, as on first start.
        file = new File(context.getFilesDir(), "weather_cache");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Reads the two objects in the order put writes them: current weather first, then the
            // daily list.
            latest = new WeatherSetModel((WeatherModel) in.readObject(), (WeatherDailyModel) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            latest = null;
        }
    }

    public static synchronized WeatherDataCache getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton holds on to no Activity or
            // Service.
            instance = new WeatherDataCache(context.getApplicationContext());
        }
        return instance;
    }

    public WeatherSetModel getLatest() {
        return latest;
    }

    public void put(WeatherSetModel set) {
        // Set before writing, so getLatest returns the new value even if the file write fails.
        latest = set;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(set.getWeatherModel());
            out.writeObject(set.getDailyModel());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
