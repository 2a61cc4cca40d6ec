/*
 * Carries the main app's temperature unit choice, and is Serializable so it can travel in a
 * Bundle.
 */
package com.brinedor.weather.ipc.data;

import java.io.Serializable;

public class WeatherConfig implements Serializable {

    // 0: Celsius, else Fahrenheit.
    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
