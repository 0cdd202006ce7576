/*
 * Deletes one file on a new thread and posts the boolean result of File.delete to the callback on
 * the main looper. Each execute call starts its own thread, and the callback runs once for each
 * call.
 */
package com.valvarix.sykrdalyinsurance;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports the outcome on the main thread.
 */
public class FileDeleter {
    public interface DeleteCallback {
        void onComplete(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // False when the file is missing or could not be deleted.
                final boolean successful = new File(path).delete();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(successful);
                    }
                });
            }
        }).start();
    }
}
