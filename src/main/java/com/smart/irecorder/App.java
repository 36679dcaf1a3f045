/*
 * Runs once per process before any component starts: publishes the instance for static lookups,
 * then starts the shared services in a fixed order. The model callback resumes pending
 * transcriptions only when it reports ready, so a failed load leaves them waiting.
 */
package com.smart.irecorder;

import android.app.Application;

import com.amber.lib.config.GlobalConfig;
import com.smart.irecorder.controller.RecordController;
import com.smart.irecorder.controller.transcribe.TranscribeService;
import com.smart.irecorder.view.notifycation.NotificationChannels;
import com.zlw.main.recorderlib.vosk.VoskManager;

/**
 * Starts what nothing else starts: the record controller (which also installs AppMonitor), the
 * notification channels and the recognizer model. Transcriptions left in progress (state 1) are
 * resumed once the model is ready, since they need it.
 */
public class App extends Application {

    private static App sApp;

    public static App getApplication() {
        return sApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because SPUtils fetches its preferences through getApplication() on every
        // call, so anything that touches preferences after this line has a context.
        sApp = this;
        GlobalConfig.getInstance().setGlobalContext(this);
        RecordController.getInstance().init(this);
        NotificationChannels.createAllNotificationChannels(this);
        VoskManager.init(this, ready -> {
            if (ready) {
                TranscribeService.resume(this);
            }
        });
    }
}
