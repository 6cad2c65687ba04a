/*
 * Turns a file name into an absolute path under the app's external files directory, falling back
 * to the internal files directory when getExternalFilesDir returns null. Each getInstance call
 * wraps the given Context in a new object, so instances share no state.
 */
package com.calbetor.archer.utils;

import android.content.Context;

import java.io.File;

/**
 * 应用外部存储目录（Froyo起的getExternalFilesDir）
 */
public class ArcherExternalOverFroyo {

    private Context mContext;

    private ArcherExternalOverFroyo(Context context) {
        mContext = context;
    }

    public static ArcherExternalOverFroyo getInstance(Context context) {
        return new ArcherExternalOverFroyo(context);
    }

    /**
     * 返回外部存储目录下该文件名的绝对路径，目录不存在时创建；外部存储不可用时用内部files目录
     *
     * @param name
     * @return
     */
    public String createExternalFile(String name) {
        File dir = mContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = mContext.getFilesDir();
        }
        dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }
}
