package com.brinedor.weather.widget;

public class FeatureGate {

    // The switch for the periodic refresh.
    private static final boolean PERIODIC_REFRESH = true;

    public static boolean isEnabled() {
        return PERIODIC_REFRESH;
    }
}
