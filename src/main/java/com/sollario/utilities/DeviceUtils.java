package com.sollario.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceUtils {

    /** True on a screen smaller than large. */
    public static boolean isPhone(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** An id that stays the same for this device and user. */
    public static String generateUdid(Context context, String user) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((androidId + ":" + user).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
