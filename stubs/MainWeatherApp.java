// Stand-in for the main weather app com.brinedor.temperature.weather (another program): its weather
// service answers the widget's Messenger request (what=1) with the weather and config built from properties.
package com.brinedor.temperature.weather;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads days from day.1, day.2 and so on until the first missing index, so day.1, day.2 and day.4
 * give two days; any missing or malformed key throws instead of replying.
 */
public class MainWeatherApp {

    private final Properties p;

    public MainWeatherApp(Properties properties) {
        p = properties;
    }

    public IBinder getBinder() {
        return new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what != 1) return false;
            List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
            for (int i = 1; p.containsKey("day." + i); i++) {
                String[] d = p.getProperty("day." + i).split(",");
                days.add(new WeatherDailyModel.WeatherDailyInfo(Long.parseLong(d[0].trim()), Integer.parseInt(d[1].trim()),
                    Double.parseDouble(d[2].trim()), Double.parseDouble(d[3].trim())));
            }
            Bundle data = new Bundle();
            data.putParcelable("INTENT_KEY_DATA", new WeatherSetModel(new WeatherModel(p.getProperty("city"),
                p.getProperty("desc"), Integer.parseInt(p.getProperty("icon")), Double.parseDouble(p.getProperty("temp"))),
                new WeatherDailyModel(days)));
            data.putSerializable("INTENT_KEY_CONFIG", new WeatherConfig(Integer.parseInt(p.getProperty("unit"))));
            Message reply = Message.obtain(null, 1);
            reply.setData(data);
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
            return true;
        })).getBinder();
    }
}
