/*
 * Listens for the app coming to the foreground and then rescans recordings by running
 * RecordController.refreshModels on a ThreadPoolUtils task.
 */
package com.smart.irecorder.controller;

import android.content.Context;

import com.smart.irecorder.common.AppMonitor;
import com.smart.irecorder.common.ThreadPoolUtils;

public class AppForegroundHelper extends AppMonitor.CallbackAdapter {

    private final Context application;

    public AppForegroundHelper(Context application) {
        this.application = application;
    }

    @Override
    public void onAppForeground() {
        super.onAppForeground();
        ThreadPoolUtils.run(()-> {
            RecordController.getInstance().refreshModels();
        });
    }

}
