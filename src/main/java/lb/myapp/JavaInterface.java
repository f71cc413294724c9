/*
 * Static glue between the native library and the Android UI. The native setters hand file, home,
 * work, storage and picture directory paths to the native side. toastMessage and dialogMessage
 * show text through DialogHelper's activity by posting runnables to its main looper.
 */
package lb.myapp;

import android.os.Handler;

import app.sdl.MessageRunnable;
import app.sdl.settings.DialogHelper;
import app.sdl.settings.ToastRunnable;

public class JavaInterface {

    public static native void setFilesPath(String path);

    public static native void setFilesPathSD(String path);

    public static native void setAppHomeDir(String path);

    public static native void setAppWorkDir(String path);

    public static native void setStoragePath(String path);

    public static native void setStoragePathPictures(String path);

    public static void toastMessage(String message, int duration) {
        // Trailing newlines are removed one at a time, so "done\n\n" is shown as "done".
        while(message.endsWith("\n")) {
            message = message.substring(0, message.length()-1);
        }
        DialogHelper helper = DialogHelper.instance;
        new Handler(helper.activity.getMainLooper()).post(new ToastRunnable(helper, duration, message));
    }

    public static void dialogMessage(String message) {
        while(message.endsWith("\n")) {
            message = message.substring(0, message.length()-1);
        }
        DialogHelper helper = DialogHelper.instance;
        Handler handler = new Handler(helper.activity.getMainLooper());
        // A fresh object serves only as this call's monitor. The post happens while the monitor is
        // held, so any notify from the posted runnable has to wait until lock.wait has released
        // it, and the wakeup cannot be missed.
        String lock = new String();
        // block the caller until the dialog posted to the UI thread has been handled
        synchronized(lock) {
            handler.post(new MessageRunnable(helper, message, lock, 0));
            try {
                lock.wait();
            } catch(InterruptedException ex) {
            }
        }
    }

}
