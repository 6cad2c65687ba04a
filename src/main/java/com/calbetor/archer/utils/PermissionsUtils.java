/*
 * Tells whether a Context holds a permission by comparing Context.checkSelfPermission with
 * PackageManager.PERMISSION_GRANTED; any other result gives false.
 */
package com.calbetor.archer.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 权限工具类
 */
public class PermissionsUtils {

    /**
     * 是否已获得该权限
     *
     * @param context
     * @param permission
     * @return
     */
    public static boolean checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
