/*
 * Captures the generic type of a list of Device subtypes, so Gson can build the list at runtime.
 */
package com.evvabex.activity.activity;

import com.evvabex.activity.model.Device;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson 解析设备列表时使用的类型。
 */
public final class DeviceListTypeToken extends TypeToken<List<? extends Device>> {
    DeviceListTypeToken() {}
}
