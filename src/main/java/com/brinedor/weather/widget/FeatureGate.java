package com.brinedor.weather.widget;

public class FeatureGate {

    // The switch for the periodic refresh: on.
    public static boolean isEnabled() {
        return true;
    }
}
