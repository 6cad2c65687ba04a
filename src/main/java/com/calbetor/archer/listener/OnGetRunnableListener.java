/*
 * Callbacks for a GET job's outcome, each carrying an ArcherCode status; success delivers the
 * result as an InputStreamReader.
 */
package com.calbetor.archer.listener;

import java.io.InputStreamReader;

public interface OnGetRunnableListener {
    void onFailure(int statusCode, String error_msg);

    void onSuccess(int statusCode, InputStreamReader inputStreamReader);

    void onCancel(int statusCode,String msg);
}
