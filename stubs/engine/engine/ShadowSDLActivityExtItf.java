/*
 * Holds the screen settings the app pushes into SDL as public static fields, which
 * ShadowSDLActivity.reset clears; the screen size stays -1 until nativeRunMain sets it. A zoom
 * factor of 0 means no zoom and a step counts from 1, so one zoom-in from 0 gives 1.1 and one
 * zoom-out gives 0.9, never less than 0.1; setScreenFitting drops both factors to 0.
 * takeScreenshot writes a 24-bit BMP header followed by zeroed pixel rows, each padded to a
 * multiple of 4 bytes (640 wide is 1920 bytes a row), then sends command 102, which it skips when
 * the write fails.
 */
package engine;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lb.myapp.SDLActivityExtItf;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine behind lb.myapp.SDLActivityExtItf: the SDL screen and its
 * settings. The screen is 640x480 once the native main runs (-1 before); a screenshot is a black
 * BMP of that size written as <screenshot path>/<prefix, blanks as _>.bmp, followed by command 102.
 */
@Implements(value = SDLActivityExtItf.class, isInAndroidSdk = false)
public class ShadowSDLActivityExtItf {

    public static int apiLevel;
    public static int screenW = -1;
    public static int screenH = -1;
    public static int screenFitting;
    public static int zoomQuality;
    public static float zoomFactorV;
    public static float zoomFactorH;
    public static int alphaDisplay;
    public static boolean screenAR43;
    public static boolean immersiveMode;
    public static boolean multiWindowMode;
    public static boolean mousePadPlugged;
    public static boolean mousePadEnabled;
    public static boolean mousePadClickOnScreen;
    public static boolean mousePadKeyPad;
    public static boolean mousePadBackground;
    public static boolean manageTouchMouseButtons;
    public static String screenshotPath;
    public static String screenshotPrefix;
    public static String lastScreenshot;

    public static void reset() {
        apiLevel = 0;
        screenW = screenH = -1;
        screenFitting = zoomQuality = alphaDisplay = 0;
        zoomFactorV = zoomFactorH = 0;
        screenAR43 = immersiveMode = multiWindowMode = false;
        mousePadPlugged = mousePadEnabled = mousePadClickOnScreen = mousePadKeyPad = mousePadBackground = false;
        manageTouchMouseButtons = false;
        screenshotPath = screenshotPrefix = lastScreenshot = null;
    }

    @Implementation
    protected static void setApiLevel(int level) {
        apiLevel = level;
    }

    @Implementation
    protected static void setImmersiveMode(boolean hide) {
        immersiveMode = hide;
    }

    @Implementation
    protected static void setMultiWindowMode(boolean allow) {
        multiWindowMode = allow;
    }

    @Implementation
    protected static void setAlphaDisplay(int alpha) {
        alphaDisplay = alpha;
    }

    @Implementation
    protected static void setScreenAR43(boolean setAR43) {
        screenAR43 = setAR43;
    }

    @Implementation
    protected static void setScreenFitting(int mode) {
        screenFitting = mode;
        // A new fitting starts without zoom, as the app drops its stored factors.
        zoomFactorV = zoomFactorH = 0;
    }

    // A factor of 0 is no zoom; each step in or out is 0.1 from 1.
    @Implementation
    protected static void setScreenFitZoomIn() {
        zoomFactorV = (zoomFactorV == 0 ? 1 : zoomFactorV) + 0.1f;
        zoomFactorH = (zoomFactorH == 0 ? 1 : zoomFactorH) + 0.1f;
    }

    @Implementation
    protected static void setScreenFitZoomOut() {
        zoomFactorV = Math.max(0.1f, (zoomFactorV == 0 ? 1 : zoomFactorV) - 0.1f);
        zoomFactorH = Math.max(0.1f, (zoomFactorH == 0 ? 1 : zoomFactorH) - 0.1f);
    }

    @Implementation
    protected static void setScreenFitZoomOff() {
        zoomFactorV = zoomFactorH = 0;
    }

    @Implementation
    protected static void setZoomFactor(float vert, float horz) {
        zoomFactorV = vert;
        zoomFactorH = horz;
    }

    @Implementation
    protected static void setZoomQuality(int quality) {
        zoomQuality = quality;
    }

    @Implementation
    protected static float getZoomFactorH() {
        return zoomFactorH;
    }

    @Implementation
    protected static float getZoomFactorV() {
        return zoomFactorV;
    }

    @Implementation
    protected static void setScreenshotPath(String path, String namePrefix) {
        screenshotPath = path;
        screenshotPrefix = namePrefix;
    }

    @Implementation
    protected static void takeScreenshot() {
        int w = Math.max(screenW, 1);
        int h = Math.max(screenH, 1);
        int row = (w * 3 + 3) & ~3;
        ByteBuffer bmp = ByteBuffer.allocate(54 + row * h).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte)'B').put((byte)'M').putInt(54 + row * h).putInt(0).putInt(54);
        bmp.putInt(40).putInt(w).putInt(h).putShort((short)1).putShort((short)24).putInt(0).putInt(row * h);
        bmp.putInt(2835).putInt(2835).putInt(0).putInt(0);
        String file = screenshotPath + "/" + screenshotPrefix.replaceAll("\\s+", "_") + ".bmp";
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bmp.array());
        } catch (IOException e) {
            return;
        }
        lastScreenshot = file;
        SDLActivity.sendCommand(102, null);
    }

    @Implementation
    protected static String getLastScreenshot() {
        return lastScreenshot;
    }

    @Implementation
    protected static void setMousePadPlugged(boolean plugged, int mode, boolean alt) {
        mousePadPlugged = plugged;
    }

    @Implementation
    protected static void setMousePadEnabled(boolean enabled) {
        mousePadEnabled = enabled;
    }

    @Implementation
    protected static void setMousePadClickOnScreenEnabled(boolean enabled) {
        mousePadClickOnScreen = enabled;
    }

    @Implementation
    protected static void setMousePadKeyPadEnabled(boolean enabled) {
        mousePadKeyPad = enabled;
    }

    @Implementation
    protected static void setMousePadUseBackgroundColor(boolean useBackground) {
        mousePadBackground = useBackground;
    }

    @Implementation
    protected static int getSdlScreenW(boolean allowPerc) {
        return screenW;
    }

    @Implementation
    protected static int getSdlScreenH(boolean allowPerc) {
        return screenH;
    }

    @Implementation
    protected static void setManageTouchMouseButtons(boolean manageButtons) {
        manageTouchMouseButtons = manageButtons;
    }
}
