/*
 * Callback that receives a located position as longitude and latitude strings.
 */
package com.meltavan.zhly.utils;

public interface AmapLocationListener {
    void location(String longitude, String latitude);
}
