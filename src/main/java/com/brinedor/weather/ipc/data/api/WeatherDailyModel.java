/*
 * Holds the daily forecast list and the Celsius-to-Fahrenheit conversion it shares with
 * WeatherModel. The entries are Serializable, so the whole model can go through object streams and
 * parcels.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

public class WeatherDailyModel implements Serializable {

    private final List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    static double toFahrenheit(double celsius) {
        // celsius is a double, so there is no integer division: 20 gives 20*9/5+32 = 68, and 21
        // gives 69.8 with the fraction kept.
        return celsius * 9 / 5 + 32;
    }

    public static class WeatherDailyInfo implements Serializable {

        private final long dt;
        private final int weatherIconID;
        private final double tempMax;
        private final double tempMin;

        // dt in Unix seconds, temperatures in Celsius.
        public WeatherDailyInfo(long dt, int weatherIconID, double tempMax, double tempMin) {
            this.dt = dt;
            this.weatherIconID = weatherIconID;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
        }

        public long getDt() {
            return dt;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * Converts from the stored Celsius value on each call; no Fahrenheit value is stored.
         */
        public double getTempMaxFah() {
            return toFahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return toFahrenheit(tempMin);
        }
    }
}
