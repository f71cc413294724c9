/*
 * Toggles screen-menu items through Harness and checks the activity's flags, the stored settings,
 * and what the SDL shadows received. Where a setting must survive a restart, a second activity is
 * started to see the stored value applied. Key events go straight to the SDL surface and are read
 * back from ShadowSDLActivity.events.
 */
package lb.myapp.lbochs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import engine.ShadowSDLActivity;
import engine.ShadowSDLActivityExtItf;

import java.time.Duration;
import java.util.Arrays;

import app.sdl.settings.OptionsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The screen menu's running in background, key auto-release and mouse pad keypad. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMenuTest {

    private static Lbochs create() {
        // Each call starts a new activity, so a second call shows what is restored from stored
        // settings.
        return Harness.start();
    }

    private static OptionsMenu.MenuItem item(Lbochs activity, int id) {
        // Returns the first item of the shown menu with this id, or null if the menu has none.
        for (OptionsMenu.MenuItem item : activity.menu.items) if (item.id == id) return item;
        return null;
    }

    @Test
    public void runningInBackgroundTurnsPauseDetectionOffAndDisablesIt() {
        Lbochs activity = create();
        // Pause detection is turned on first so the test can see that running in background turns
        // it off.
        Harness.menu(activity, 999907, 999923);
        assertTrue(activity.detectPause);
        Harness.menu(activity, 999907, 999909);
        // The menu stays open after the pick, and both settings are stored at once.
        assertTrue(activity.menu.shown);
        assertEquals("true", activity.settingsStore.properties.getProperty("runInBackground"));
        assertEquals("false", activity.settingsStore.properties.getProperty("detectPause"));
        OptionsMenu.MenuItem detectPause = item(activity, 999923);
        assertFalse(detectPause.enabled);
        assertFalse(detectPause.checked);
        // a disabled row does nothing
        Harness.menu(activity, 999923);
        assertFalse(activity.detectPause);
        assertTrue(activity.menu.shown);

        activity = create();
        assertTrue(activity.runInBackground);
        // After a restart, the stored setting reaches SDL as the hint SDL_ANDROID_BLOCK_ON_PAUSE
        // set to "0".
        assertEquals("0", ShadowSDLActivity.hints.get("SDL_ANDROID_BLOCK_ON_PAUSE"));
    }

    @Test
    public void keyAutoReleaseSendsTheKeyUpAfterAQuarterSecond() {
        Lbochs activity = create();
        Harness.menu(activity, 999907, 999912);
        assertEquals("自动发送按键释放延迟", ShadowToast.getTextOfLatestToast());
        SDLActivity.j surface = SDLActivity.getSurface();
        ShadowSDLActivity.events.clear();
        surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // With auto-release on, the key's own up is held back. An up is sent 250 ms after the
        // down, and idleFor moves the looper clock forward to run it.
        assertEquals(Arrays.asList("down 29"), ShadowSDLActivity.events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(Arrays.asList("down 29", "up 29"), ShadowSDLActivity.events);
        // a second key releases the one still held
        ShadowSDLActivity.events.clear();
        surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        // A second down first sends the up for the key still held, and then sends its own down.
        assertEquals(Arrays.asList("down 29", "up 29", "down 30"), ShadowSDLActivity.events);
        // the menu's keyboard entry shows that keys are released by themselves
        Harness.openMenu(activity);
        assertEquals(R.drawable.sdl_keyboardtweak, item(activity, 999900).icon);
    }

    @Test
    public void keypadReachesTheEngineAndDropsTheZoom() {
        Lbochs activity = create();
        // The two earlier picks leave state for the keypad item to change. After it, zoomFactorV
        // is 0 and its stored property is removed.
        Harness.menu(activity, 999907, 999913);
        Harness.menu(activity, 999905, 999918);
        Harness.menu(activity, 999916);
        assertEquals("键盘启用", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowSDLActivityExtItf.mousePadKeyPad);
        assertEquals(0f, ShadowSDLActivityExtItf.zoomFactorV, 0f);
        assertEquals("true", activity.settingsStore.properties.getProperty("keyPadEnabled"));
        assertNull(activity.settingsStore.properties.getProperty("zoomFactorV"));

        activity = create();
        // The new activity sets the keypad flag again from the stored keyPadEnabled.
        assertTrue(ShadowSDLActivityExtItf.mousePadKeyPad);
    }
}
