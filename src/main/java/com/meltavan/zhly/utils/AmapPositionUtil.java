/*
 * Wraps the AMap location SDK in a shared instance that starts continuous positioning, passes each
 * successful fix to an AmapLocationListener as longitude and latitude strings, and computes
 * great-circle distances in kilometres. startLocalService first tears down any running client. It
 * then builds a new client with the options from getDefaultOption and installs the callback before
 * starting. Failed fixes are shown as a toast on the UI thread of the context last given to
 * getInstance, so that context must be an Activity. The string distance overload parses
 * "longitude,latitude" pairs and hands them to the numeric one.
 */
package com.meltavan.zhly.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.quanetia.android.biometric.core.utils.ToolUtils;

/**
 * 高德定位服务
 */
public class AmapPositionUtil {
    private Context context;
    /**
     * Single shared instance; getInstance creates it once and afterwards only swaps its context.
     */
    private static AmapPositionUtil INSTANCE;
    /**
     * Static, so the one client reference is shared by the instance; stopLocalService nulls it,
     * and the next start builds a fresh one.
     */
    private static AMapLocationClient mLocationClient = null;
    private AMapLocationClientOption mLocationOption = null;
    /**
     * Earth radius in kilometres, which is what makes distance return kilometres.
     */
    private static final double EARTH_RADIUS = 6378.137;

    private AmapPositionUtil(Context context) {
        this.context = context;
    }

    public static AmapPositionUtil getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AmapPositionUtil(context);
        }
        // Refreshed on every call so the failure toast uses the latest caller's context, which is
        // cast to Activity there.
        INSTANCE.context = context;
        return INSTANCE;
    }

    //启动定位服务
    public void startLocalService(final AmapLocationListener amapLocationListener) {
        // Releases any client from an earlier start, so a repeated call replaces the client rather
        // than adding a second one.
        stopLocalService();
        mLocationClient = new AMapLocationClient(ToolUtils.getApplicationContext());
        mLocationOption = getDefaultOption();
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(final AMapLocation aMapLocation) {
                if (aMapLocation != null) {
                    // Error code 0 marks a successful fix; only then are the coordinates passed
                    // on, as String.valueOf of the doubles.
                    if (aMapLocation.getErrorCode() == 0) {
                        amapLocationListener.location(String.valueOf(aMapLocation.getLongitude()), String.valueOf(aMapLocation.getLatitude()));
                    } else {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "定位失败\n" +
                                                "错误码：" + aMapLocation.getErrorCode() + "\n" +
                                                "错误信息:" + aMapLocation.getErrorInfo() + "\n" +
                                                "错误描述:" + aMapLocation.getLocationDetail()
                                        , Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
        mLocationClient.startLocation();
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
            }
        });
    }

    //停止定位服务
    public void stopLocalService() {
        // Does nothing when no client exists, so it can be called before any start.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
            mLocationClient.stopLocation();
            // Nulling the static client makes a second stop a no-op.
            mLocationClient = null;
            mLocationOption = null;
        }
    }

    //高德地图定位配置
    private AMapLocationClientOption getDefaultOption() {
        // A new option object is built on each start; the protocol setting below is a static call
        // on the class and is not stored in mOption.
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        //可选，设置定位模式，可选的模式有高精度、仅设备、仅网络。默认为高精度模式
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //可选，设置是否gps优先，只在高精度模式下有效。默认关闭
        mOption.setGpsFirst(false);
        //可选，设置网络请求超时时间。默认为30秒。在仅设备模式下无效
        mOption.setHttpTimeOut(30000);
        //可选，设置定位间隔。默认为2秒
        mOption.setInterval(2000);
        //可选，设置是否返回逆地址信息。默认是true
        mOption.setNeedAddress(true);
        //可选，设置是否单次定位。默认是false
        mOption.setOnceLocation(false);
        //可选，设置是否等待wifi刷新，默认为false.如果设置为true,会自动变为单次定位，持续定位时不要使用
        mOption.setOnceLocationLatest(false);
        //可选， 设置网络请求的协议。可选HTTP或者HTTPS。默认为HTTP
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        //可选， 设置是否使用传感器。默认是false
        mOption.setSensorEnable(false);
        //可选，设置是否开启wifi扫描。默认为true，如果设置为false会同时停止主动刷新，停止以后完全依赖于系统刷新，定位位置可能存在误差
        mOption.setWifiScan(true);
        //可选，设置是否使用缓存定位，默认为true
        mOption.setLocationCacheEnable(true);
        //可选，设置逆地址信息的语言，默认值为默认语言（根据所在地区选择语言）
        mOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);
        return mOption;
    }

    /**
     * @param longitude1 当前位置经度
     * @param latitude1  当前位置纬度
     * @param longitude2 目标位置经度
     * @param latitude2  目标位置纬度
     * @return 返回两个坐标距离（公里，保留四位小数）
     */
    public double distance(double longitude1, double latitude1, double longitude2, double latitude2) {
        //1.将经纬度转换为弧度
        double Lat1 = radian(latitude1);
        double Lat2 = radian(latitude2);
        double Lon1 = radian(longitude1);
        double Lon2 = radian(longitude2);
        // Latitude and longitude differences in radians feed the haversine formula below.
        double a = Lat1 - Lat2;
        double b = Lon1 - Lon2;
        // Haversine central angle in radians: 2·asin(sqrt(sin²(Δlat/2) + cos lat1·cos
        // lat2·sin²(Δlon/2))); two points on one meridian 1 degree apart give Δlat = 0.0174533 and
        // s = 0.0174533.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(Lat1) * Math.cos(Lat2) * Math.pow(Math.sin(b / 2), 2)));
        // Angle times radius gives kilometres; the extra factor 10000, with round and /10000.0
        // below, keeps four decimals, so the 1-degree example becomes 111.3195 km.
        s = s * EARTH_RADIUS * 10000;
        // 四舍五入保留四位小数
        s = Math.round(s) / 10000.0;
        return s;
    }

    /**
     * @param lnglat1    当前位置经纬，格式 "经度,纬度"
     * @param longitude2 目标位置经纬，格式 "经度,纬度"
     * @return 两个坐标距离
     */
    public double distance(String lnglat1, String longitude2) {
        // An input of just "," has no numbers to parse, so 9999.0 is returned as a large distance
        // instead of throwing.
        if (lnglat1.equals(",") || longitude2.equals(",")) {
            return 9999.0;
        }
        // Each string must be "longitude,latitude", with spaces allowed since parts are trimmed; a
        // missing part throws ArrayIndexOutOfBoundsException and non-numeric text throws
        // NumberFormatException from Double.valueOf.
        String[] arr1 = lnglat1.split(",");
        String[] arr2 = longitude2.split(",");
        double lnt1 = Double.valueOf(arr1[0].trim());
        double lat1 = Double.valueOf(arr1[1].trim());
        double lnt2 = Double.valueOf(arr2[0].trim());
        double lat2 = Double.valueOf(arr2[1].trim());
        return distance(lnt1, lat1, lnt2, lat2);
    }

    /**
     * Degrees to radians, e.g. 180 becomes π.
     */
    private static double radian(double d) {
        return d * Math.PI / 180.0;
    }
}
