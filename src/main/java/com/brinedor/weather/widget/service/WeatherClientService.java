/*
 * Started service that turns widget actions into work. Refresh and skin clicks and the periodic
 * alarm are sent on as broadcasts through WidgetProvider. Setting and widget clicks open the main
 * app or its store page. The weather request binds to the main app, and the reply, handled on the
 * main looper, updates App's config, the cache and the widget by broadcast, then unbinds. onBind
 * returns null, so clients cannot bind to this service.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brinedor.weather.WeatherDataCache;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.RefreshPolicy;

public class WeatherClientService extends Service {

    public static void startWithAction(Context context, String action) {
        // Starts this service with an explicit intent; the action picks the branch in
        // onStartCommand.
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        switch (intent.getAction()) {
            case "com.weather.widget.weatherclockwidgetworldservice.REQUEST_WEATHER_DAT":
                requestWeather();
                break;
            case "com.weather.widget.weatherclockwidgetworld.CLICK_REFRESH":
            case "com.weather.widget.weatherclockwidgetworld.CLICK_SKIN":
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                WidgetProvider.sendBroadcastAction(this, intent.getAction());
                break;
            case "com.weather.widget.weatherclockwidgetworld.CLICK_SETTING":
                new WidgetProvider().launchMainApp(this);
                break;
            case "com.weather.widget.weatherclockwidgetworld.CLICK_WIDGET":
                if (RefreshPolicy.isMainAppInstalled(this)) {
                    new WidgetProvider().launchMainApp(this);
                } else {
                    // Activities started from a service need FLAG_ACTIVITY_NEW_TASK. The market
                    // URI asks the store to show the main app's page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + RefreshPolicy.MAIN_APP))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            default:
                break;
        }
        // Not sticky: if the process is killed, the system does not restart the service for these
        // one-shot actions.
        return START_NOT_STICKY;
    }

    // Asks the main app's weather service through a Messenger; the answer updates the widget.
    private void requestWeather() {
        // The bind below and the unbind in the reply handler use this one context; unbindService
        // must be called on the context that bound.
        final Context context = getApplicationContext();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                final ServiceConnection self = this;
                Message request = Message.obtain(null, 1); // what=1: the weather, please
                // The main app answers to this Messenger. Its Handler runs on the main looper, so
                // the cache write and the broadcast happen there.
                request.replyTo = new Messenger(new Handler(Looper.getMainLooper(), reply -> {
                    Bundle data = reply.getData();
                    // The Bundle comes from another process, so its class loader is set before the
                    // Parcelable is read.
                    data.setClassLoader(WeatherSetModel.class.getClassLoader());
                    WeatherSetModel set = data.getParcelable("INTENT_KEY_DATA");
                    App.getInstance().setWeatherConfig((WeatherConfig) data.getSerializable("INTENT_KEY_CONFIG"));
                    // Saving to the cache lets a new process draw this weather before the next
                    // answer arrives.
                    WeatherDataCache.getInstance(context).put(set);
                    context.sendBroadcast(new Intent("com.weather.widget.weatherclockwidgetworld.ACTION_UPDATE_WEATHER")
                        .putExtra("INTENT_KEY_DATA", set));
                    // One request, one reply: the connection is released once the answer has been
                    // handled.
                    context.unbindService(self);
                    return true;
                }));
                try {
                    new Messenger(service).send(request);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent().setComponent(new ComponentName(RefreshPolicy.MAIN_APP, RefreshPolicy.MAIN_APP + ".WeatherService"));
        // If the main app is absent, bindService finds no service, onServiceConnected never runs
        // and nothing changes.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
