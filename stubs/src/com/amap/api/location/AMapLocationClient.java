/*
 * Stand-in for AMap's location client (the served com.amap.api:location gives no location here):
 * the members that the app calls. It takes the device's location from Android's LocationManager
 * (GPS, and the network provider unless the mode is Device_Sensors) and hands each one to every
 * registered listener on the main thread; without the location permission it reports error 12.
 */
package com.amap.api.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMapLocationClient {
    private final LocationManager manager;
    private final List<AMapLocationListener> listeners = new CopyOnWriteArrayList<>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final LocationListener deviceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(new AMapLocation(location));
            if (option.once) stopLocation();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /** registers a listener (every registered one gets each location) */
    public void setLocationListener(AMapLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    private void deliver(AMapLocation location) {
        for (AMapLocationListener l : listeners) l.onLocationChanged(location);
    }

    @SuppressLint("MissingPermission")
    public void startLocation() {
        if (started) return;
        try {
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, option.interval, 0, deviceListener, Looper.getMainLooper());
            }
            started = true;
        } catch (SecurityException e) {
            deliver(new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限"));
        }
    }

    public void stopLocation() {
        manager.removeUpdates(deviceListener);
        started = false;
    }

    public void onDestroy() {
        stopLocation();
        listeners.clear();
    }
}
