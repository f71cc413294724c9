/*
 * Entry points for screen clearing and repainting, immersive and multi-window modes, aspect and
 * zoom, screenshots and the mouse pad. All but two are native declarations whose work happens in
 * the native library. The two Java bodies go through the SdlSettingsActivity singleton to show or
 * hide the pointer icon and to end the activity.
 */
package lb.myapp;

import android.app.Activity;

import app.sdl.settings.SdlSettingsActivity;

import org.libsdl.app.SDLActivity;

public class SDLActivityExtItf {

    public static native void setApiLevel(int level);

    public static native void clearScreen();
    public static native void repaintScreen();

    public static native void setImmersiveMode(boolean hideScreenNavigationBar);
    public static native void setMultiWindowMode(boolean allowMultiWindow);

    public static native void setAlphaDisplay(int alpha);

    public static native void setScreenAR43(boolean setAR43);
    public static native void setScreenFitting(int mode);
    public static native void setScreenFitZoomIn();
    public static native void setScreenFitZoomOut();
    public static native void setScreenFitZoomOff();
    public static native void setZoomFactor(float vert, float horz);
    public static native void setZoomQuality(int quality);
    public static native float getZoomFactorH();
    public static native float getZoomFactorV();

    public static native void setScreenshotPath(String path, String namePrefix);

    public static native void takeScreenshot();
    public static native String getLastScreenshot();

    public static native void setMousePadPlugged(boolean plugged, int mode, boolean alt);
    public static native void setMousePadEnabled(boolean enabled);
    public static native void setMousePadClickOnScreenEnabled(boolean enabled);
    public static native void setMousePadKeyPadEnabled(boolean enabled);
    public static native void setMousePadUseBackgroundColor(boolean useBackground);

    /**
     * Delegates to the settings activity instance, which must already exist, since the getInstance
     * result is used without a null check.
     */
    public static void setPointerIconVisible(boolean visible) {
        SdlSettingsActivity.getInstance().setPointerVisible(visible);
    }

    public static native int getSdlScreenW(boolean allowPerc);
    public static native int getSdlScreenH(boolean allowPerc);

    public static native void setManageTouchMouseButtons(boolean manageButtons);

    /**
     * The activity is finished through the settings activity singleton. SDLActivity.mSDLThread is
     * nulled first, so code that reads that static field after this call finds no thread.
     */
    public static void exit() {
        Activity activity = SdlSettingsActivity.getInstance();
        SDLActivity.mSDLThread = null;
        activity.finish();
    }

}
