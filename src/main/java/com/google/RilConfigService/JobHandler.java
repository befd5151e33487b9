package com.google.RilConfigService;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Runs the job on the service's HandlerThread looper, off the main thread.
 */
class JobHandler extends Handler {
    static final int MSG_JOB = 1;
    final RilConfigService service;

    JobHandler(RilConfigService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case MSG_JOB:
                // Runs on the handler thread because the sync may sleep 5 s and wait up to 10 s
                // for the hook.
                // Reads mParams when the message is handled, not when it was sent.
                service.handleJob(service.mParams);
                break;
            default:
                Log.e(RilConfigService.TAG, "handleMessage: invalid message");
                break;
        }
    }
}
