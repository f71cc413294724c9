/*
 * Serves SDL's native calls from plain Java. nativeSetupJNI, run from each SDLActivity onCreate,
 * clears this class's fields and those of ShadowJavaInterfaceLbochs and ShadowSDLActivityExtItf,
 * so every activity starts a fresh session. nativeRunMain takes the -f and -r arguments, fills the
 * runtime parameters through seed, options and number, and sets the 640x480 screen. Its commands
 * go through SDLActivity.sendCommand, so the activity sees them only when the main looper runs.
 * The key, mouse and touch calls append one text line each to events.
 */
package engine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the native engine behind org.libsdl.app.SDLActivity: SDL's native side and the
 * emulator's main. nativeSetupJNI (each activity's onCreate) starts the engine afresh. The main
 * reads its -f config and seeds the runtime parameters the dialogs read, answers -r <folder> with
 * commands 111 and 112 around restoring the state saved there, then sends 101 and returns; the
 * screen is then 640x480. Key, mouse and touch events are recorded in events.
 */
@Implements(value = SDLActivity.class, isInAndroidSdk = false)
public class ShadowSDLActivity extends ShadowActivity {

    // "down <keycode>", "up <keycode>", "mouse <button> <action> <x> <y> <relative>",
    // "touch <finger> <action> <x> <y>", "user <shortcut>"
    public static final List<String> events = new ArrayList<>();
    public static final Map<String, String> hints = new HashMap<>();
    public static String[] mainArguments;
    public static boolean nativePaused;
    public static boolean quit;

    // Clears the engine's session state; the validity date (ShadowValidityItf) is kept.
    public static void reset() {
        events.clear();
        hints.clear();
        mainArguments = null;
        nativePaused = false;
        quit = false;
        ShadowJavaInterfaceLbochs.reset();
        ShadowSDLActivityExtItf.reset();
    }

    @Implementation
    protected static int nativeSetupJNI() {
        reset();
        return 0;
    }

    @Implementation
    protected static int nativeRunMain(String library, String function, Object arguments) {
        // SDL's own nativeRunMain calls the named function in the library and returns only when
        // that function ends. Here no library is called, and the return comes right after command
        // 101.
        String[] args = (String[])arguments;
        mainArguments = args;
        String config = null;
        String restore = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-f")) config = args[++i];
            else if (args[i].equals("-r")) restore = args[++i];
        }
        try {
            seed(config);
        } catch (IOException e) {
            return 1;
        }
        ShadowSDLActivityExtItf.screenW = 640;
        ShadowSDLActivityExtItf.screenH = 480;
        if (restore != null) {
            SDLActivity.sendCommand(111, null);
            ShadowJavaInterfaceLbochs.restoreSimState(restore);
            SDLActivity.sendCommand(112, null);
        }
        SDLActivity.sendCommand(101, null);
        return 0;
    }

    // The runtime parameters from the config; bochs's defaults where it says nothing.
    public static void seed(String configPath) throws IOException {
        Properties p = ShadowJavaInterfaceLbochs.params;
        p.setProperty("floppy.0.path", "");
        p.setProperty("floppy.0.type", "10");
        p.setProperty("floppy.0.status", "0");
        p.setProperty("floppy.0.readonly", "false");
        p.setProperty("keyboard_mouse.keyboard.serial_delay", "250");
        p.setProperty("keyboard_mouse.keyboard.paste_delay", "100000");
        p.setProperty("keyboard_mouse.keyboard.user_shortcut", "");
        p.setProperty("display.vga_update_frequency", "5");
        p.setProperty("sound.sb16.dmatimer", "1000000");
        p.setProperty("sound.sb16.dmadyn", "false");
        ShadowJavaInterfaceLbochs.firstCdrom = null;
        for (String line : Files.readAllLines(Paths.get(configPath))) {
            line = line.trim();
            int colon = line.indexOf(':');
            if (line.startsWith("#") || colon < 0) continue;
            String key = line.substring(0, colon).trim();
            Map<String, String> o = options(line.substring(colon + 1));
            if (key.equals("floppya")) {
                String[] sizes = {"1_44", "2_88", "720k"};
                for (int i = 0; i < sizes.length; i++) {
                    if (o.containsKey(sizes[i])) {
                        p.setProperty("floppy.0.path", o.get(sizes[i]));
                        p.setProperty("floppy.0.type", Integer.toString(12 + i));
                    }
                }
                p.setProperty("floppy.0.status", "inserted".equals(o.get("status")) ? "1" : "0");
                p.setProperty("floppy.0.readonly", Boolean.toString("1".equals(o.get("write_protected"))));
            } else if (key.matches("ata[0-3]-(master|slave)") && "cdrom".equals(o.get("type"))
                    && ShadowJavaInterfaceLbochs.firstCdrom == null) {
                String device = "ata." + key.charAt(3) + "." + key.substring(5);
                ShadowJavaInterfaceLbochs.firstCdrom = device;
                p.setProperty(device + ".path", o.containsKey("path") ? o.get("path") : "");
                p.setProperty(device + ".status", "inserted".equals(o.get("status")) ? "1" : "0");
            } else if (key.equals("keyboard")) {
                if (o.containsKey("serial_delay")) p.setProperty("keyboard_mouse.keyboard.serial_delay", number(o.get("serial_delay")));
                if (o.containsKey("paste_delay")) p.setProperty("keyboard_mouse.keyboard.paste_delay", number(o.get("paste_delay")));
                if (o.containsKey("user_shortcut")) p.setProperty("keyboard_mouse.keyboard.user_shortcut", o.get("user_shortcut"));
            } else if (key.equals("vga")) {
                if (o.containsKey("update_freq")) p.setProperty("display.vga_update_frequency", number(o.get("update_freq")));
            } else if (key.equals("sb16")) {
                if (o.containsKey("dmatimer")) p.setProperty("sound.sb16.dmatimer", number(o.get("dmatimer")));
                p.setProperty("sound.sb16.dmadyn", Boolean.toString("1".equals(o.get("dmadyn"))));
            }
        }
    }

    // name=value options, split at commas outside quotes; quotes are dropped
    public static Map<String, String> options(String text) {
        Map<String, String> map = new HashMap<>();
        for (String option : text.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            int eq = option.indexOf('=');
            if (eq > 0) map.put(option.substring(0, eq).trim(), option.substring(eq + 1).trim().replace("\"", ""));
        }
        return map;
    }

    // "1000K" is 1000000, "2M" 2000000
    public static String number(String value) {
        if (value.endsWith("K")) return Long.toString(Long.parseLong(value.substring(0, value.length() - 1)) * 1000);
        if (value.endsWith("M")) return Long.toString(Long.parseLong(value.substring(0, value.length() - 1)) * 1000000);
        return value;
    }

    @Implementation
    protected static void nativeQuit() {
        quit = true;
    }

    @Implementation
    protected static void nativePause() {
        nativePaused = true;
    }

    @Implementation
    protected static void nativeResume() {
        nativePaused = false;
    }

    @Implementation
    protected static void nativeSetHint(String name, String value) {
        hints.put(name, value);
    }

    @Implementation
    protected static void onNativeKeyDown(int keycode) {
        events.add("down " + keycode);
        ShadowJavaInterfaceLbochs.keyDown(keycode);
    }

    @Implementation
    protected static void onNativeKeyUp(int keycode) {
        events.add("up " + keycode);
    }

    @Implementation
    protected static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        events.add("mouse " + button + " " + action + " " + x + " " + y + " " + relative);
    }

    @Implementation
    protected static void onNativeTouch(int touchDevId, int pointerFingerId, int action, float x, float y, float p) {
        events.add("touch " + pointerFingerId + " " + action + " " + x + " " + y);
    }
}
