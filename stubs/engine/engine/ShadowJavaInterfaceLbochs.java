/*
 * Keeps the emulator engine's state in public static fields that the app's JavaInterfaceLbochs
 * calls write and read and tests inspect; reset puts every field back to its default, which
 * ShadowSDLActivity.reset does at each activity's setup. The runtime parameters sit as text in one
 * Properties table that ShadowSDLActivity.seed fills when the native main starts, so the typed
 * getters parse that text back: a missing number reads as 0, a missing boolean as false and a
 * missing string as null. The lock keys flip through keyDown, which the shadowed key-down call
 * invokes. saveSimState stores the table in <folder>/state and sends command 110, and
 * restoreSimState loads that file back.
 */
package engine;

import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lb.myapp.lbochs.JavaInterfaceLbochs;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine behind lb.myapp.lbochs.JavaInterfaceLbochs: the emulator's
 * runtime parameters (seeded from the config by the native main, see ShadowSDLActivity), lock
 * keys, pause, reset, mixer volume, the status bar toggles, saving the state and bximage.
 */
@Implements(value = JavaInterfaceLbochs.class, isInAndroidSdk = false)
public class ShadowJavaInterfaceLbochs extends ShadowJavaInterface {

    // Runtime parameters by name, kept as text: numbers and enums in digits, booleans as true/false.
    public static final Properties params = new Properties();
    public static String firstCdrom;
    public static boolean capsLock;
    public static boolean numLock;
    public static boolean scrollLock;
    public static boolean paused;
    public static boolean actuallyPaused;
    public static Boolean lastReset;
    public static int mixerVolume;
    public static boolean defaultKeypadQwerty;
    public static boolean showScreen;
    public static boolean showIps;
    public static boolean showIpsPerc;
    public static int runtimeUpdates;
    public static final List<String[]> bximageCalls = new ArrayList<>();

    public static void reset() {
        ShadowJavaInterface.reset();
        params.clear();
        firstCdrom = null;
        capsLock = numLock = scrollLock = false;
        paused = actuallyPaused = false;
        lastReset = null;
        mixerVolume = 0;
        defaultKeypadQwerty = false;
        showScreen = showIps = true;
        showIpsPerc = false;
        runtimeUpdates = 0;
        bximageCalls.clear();
    }

    // A key pressed on the emulated keyboard: the lock keys flip their state.
    public static void keyDown(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_CAPS_LOCK) capsLock = !capsLock;
        if (keyCode == KeyEvent.KEYCODE_NUM_LOCK) numLock = !numLock;
        if (keyCode == KeyEvent.KEYCODE_SCROLL_LOCK) scrollLock = !scrollLock;
    }

    /**
     * bximage -mode=create -fd=1.44M|2.88M|720k|-hd=<n>M [-imgmode=...] -q <image>, or
     * bximage -mode=convert -imgmode=... -q <source> <image> (a copy). An existing image or a
     * missing source fails with 1.
     */
    @Implementation
    protected static int bximage(String[] args) {
        bximageCalls.add(args);
        boolean convert = false;
        long size = 0;
        List<String> files = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-mode=convert")) convert = true;
            else if (arg.equals("-fd=1.44M")) size = 1474560;
            else if (arg.equals("-fd=2.88M")) size = 2949120;
            else if (arg.equals("-fd=720k")) size = 737280;
            else if (arg.startsWith("-hd=")) size = Long.parseLong(arg.substring(4, arg.length() - 1)) * 1024 * 1024;
            else if (!arg.startsWith("-")) files.add(arg);
        }
        File image = new File(files.get(files.size() - 1));
        if (image.exists()) return 1;
        try {
            if (convert) {
                File source = new File(files.get(0));
                if (!source.isFile()) return 1;
                Files.copy(source.toPath(), image.toPath());
            } else {
                if (size == 0) return 1;
                try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
                    file.setLength(size);
                }
            }
        } catch (IOException e) {
            return 1;
        }
        return 0;
    }

    @Implementation
    protected static void handlePause(boolean actuallyPause) {
        paused = true;
        actuallyPaused = actuallyPause;
    }

    @Implementation
    protected static void handleResume() {
        paused = false;
        actuallyPaused = false;
    }

    // null when no ata channel holds an active cdrom
    @Implementation
    protected static String getFirstCdrom() {
        return firstCdrom;
    }

    @Implementation
    protected static void updateRuntimeOptions() {
        runtimeUpdates++;
    }

    @Implementation
    protected static void toggleScreen() {
        showScreen = !showScreen;
    }

    @Implementation
    protected static void toggleShowIps() {
        showIps = !showIps;
    }

    @Implementation
    protected static void toggleShowIpsPerc() {
        showIpsPerc = !showIpsPerc;
    }

    @Implementation
    protected static boolean mtEnabled() {
        return true;
    }

    @Implementation
    protected static int getParamNum(String name) {
        return Integer.parseInt(params.getProperty(name, "0"));
    }

    @Implementation
    protected static void setParamNum(String name, int value) {
        params.setProperty(name, Integer.toString(value));
    }

    @Implementation
    protected static String getParamString(String name) {
        return params.getProperty(name);
    }

    @Implementation
    protected static void setParamString(String name, String value) {
        params.setProperty(name, value);
    }

    @Implementation
    protected static boolean getParamBool(String name) {
        return Boolean.parseBoolean(params.getProperty(name));
    }

    @Implementation
    protected static void setParamBool(String name, boolean value) {
        params.setProperty(name, Boolean.toString(value));
    }

    @Implementation
    protected static int getParamEnum(String name) {
        return getParamNum(name);
    }

    @Implementation
    protected static void setParamEnum(String name, int value) {
        setParamNum(name, value);
    }

    @Implementation
    protected static void reset(boolean kbd) {
        lastReset = kbd;
    }

    @Implementation
    protected static boolean getCapsLock() {
        return capsLock;
    }

    @Implementation
    protected static boolean getNumLock() {
        return numLock;
    }

    @Implementation
    protected static boolean getScrollLock() {
        return scrollLock;
    }

    // The user shortcut is sent as one recorded key event.
    @Implementation
    protected static void sendUserKey() {
        ShadowSDLActivity.events.add("user " + params.getProperty("keyboard_mouse.keyboard.user_shortcut"));
    }

    // The state (the runtime parameters) goes to <folder>/state; command 110 reports it done.
    @Implementation
    protected static void saveSimState(String fileName) {
        try (FileOutputStream out = new FileOutputStream(new File(fileName, "state"))) {
            params.store(out, null);
        } catch (IOException e) {
        }
        SDLActivity.sendCommand(110, null);
    }

    // Restoring a state folder written by saveSimState; a folder without one changes nothing.
    public static void restoreSimState(String fileName) {
        File state = new File(fileName, "state");
        if (!state.exists()) return;
        try (FileInputStream in = new FileInputStream(state)) {
            params.load(in);
        } catch (IOException e) {
        }
    }

    @Implementation
    protected static void setSdlMixerVolume(int volume) {
        mixerVolume = volume;
    }

    @Implementation
    protected static void setDefaultKeypad(boolean qwerty) {
        defaultKeypadQwerty = qwerty;
    }
}
