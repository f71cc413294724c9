/*
 * Drives the on-screen PC keyboard under Robolectric and checks what reached the engine through
 * the shared ShadowSDLActivity.events list. Keys are pressed by sending touch events at the middle
 * of each key. Tests cover showing and hiding the keyboard through the menu, lock states read from
 * ShadowJavaInterfaceLbochs, the three meta modes for modifiers, lock keys, switching between the
 * v1 and v2 layouts, choosing a layout XML from screen qualifiers, and short and long presses of
 * Back. Each test gets its activity from Harness.start or Harness.launch, and events() drains the
 * list so each assertion sees only the events since the previous call.
 */
package lb.myapp.lbochs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.keyboard.KeyboardController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import engine.ShadowJavaInterfaceLbochs;
import engine.ShadowSDLActivity;

import lb.myapp.pckeyboard.PcKeyboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The on-screen PC keyboard, pressed as a finger does, with the engine stand-in receiving the keys. */
@RunWith(RobolectricTestRunner.class)
public class PcKeyboardTest {

    /** Taps the key with this code on the keyboard shown, a touch down and up at its middle. */
    static void tap(Lbochs lbochs, int code) {
        PcKeyboardView view = lbochs.keyboardView.keyboardView;
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                // Key coordinates are relative to the keyboard, so the view's padding is added.
                // For example, a key at x=100 and width 60 in a view with left padding 8 is hit at
                // 8+100+30=138.
                float x = view.getPaddingLeft() + key.x + key.width / 2f;
                float y = view.getPaddingTop() + key.y + key.height / 2f;
                // Both events share down time t, which makes them one gesture, and the up carries
                // an event time 50 ms later.
                long t = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                // Idling runs the handlers that the touch posted before the caller reads events or
                // flags.
                Harness.idle();
                return;
            }
        }
        // Only each key's first code is compared, so no match on that code fails the test here.
        throw new AssertionError("no key " + code);
    }

    /**
     * Copies the list and then clears it, so each call returns only what arrived since the last
     * call. Tests call it once first to drop the events from start-up.
     */
    static List<String> events() {
        List<String> events = new ArrayList<>(ShadowSDLActivity.events);
        ShadowSDLActivity.events.clear();
        return events;
    }

    static boolean hasKey(Lbochs lbochs, int code) {
        // Reads the controller's loaded Keyboard, so the result follows the layout that the
        // controller currently holds.
        for (Keyboard.Key key : lbochs.keyboardView.keyboard.getKeys()) if (key.codes[0] == code) return true;
        return false;
    }

    @Test
    @Config(qualifiers = "land")
    public void keyboardShowsInLandscapeTogglesWithMenuAndTakesLockStatesFromEngine() {
        Lbochs lbochs = Harness.start();
        PcKeyboardView view = lbochs.keyboardView.keyboardView;
        assertEquals(View.VISIBLE, view.getVisibility());

        // Item 999900 hides the visible keyboard here, and picking it again shows it.
        Harness.menu(lbochs, 999900);
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(lbochs.keyboardShown);

        // the guest turned Num Lock on meanwhile
        ShadowJavaInterfaceLbochs.numLock = true;
        // The shadow's numLock was set while the keyboard was hidden, so these checks show that
        // lock states are taken from the engine when the keyboard is shown again.
        Harness.menu(lbochs, 999900);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(lbochs.keyboardShown);
        assertTrue(lbochs.keyboardView.numLock);
        assertFalse(lbochs.keyboardView.capsLock);
    }

    @Test
    @Config(qualifiers = "land")
    public void withPcKeyboardOffTheKeyboardItemTogglesTheSoftKeyboard() {
        Lbochs lbochs = Harness.start();
        View view = lbochs.keyboardView.keyboardView;
        InputMethodManager imm = (InputMethodManager) lbochs.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With the PC keyboard turned off through this menu path, the same keyboard item toggles
        // the system soft input instead, checked through the InputMethodManager shadow.
        Harness.menu(lbochs, 999100, 999164, 999104);
        assertFalse(lbochs.useQwerty);
        assertEquals("PC键盘disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(shadowOf(imm).isSoftInputVisible());

        Harness.openRoot(lbochs);
        Harness.pick(lbochs, 999900);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void keyPressReachesEngineAsDownAndUp() {
        Lbochs lbochs = Harness.start();
        // Drops the start-up events so the next assertion sees only the tap.
        events();
        tap(lbochs, KeyEvent.KEYCODE_A);
        // One tap gives a down and an up carrying the Android key code, 29 being KEYCODE_A.
        assertEquals(Arrays.asList("down 29", "up 29"), events());
    }

    @Test
    @Config(qualifiers = "land")
    public void modifiersLatchByMetaMode() {
        Lbochs lbochs = Harness.start();
        KeyboardController keyboard = lbochs.keyboardView;
        events();

        // TRANS: released after the next key
        tap(lbochs, 59);
        // Tapping Shift (59, KEYCODE_SHIFT_LEFT) only sets the latch flag and sends nothing. Its
        // down goes out just before the next key and its up just after that key, and then the flag
        // clears.
        assertTrue(keyboard.leftShift);
        tap(lbochs, 29);
        assertEquals(Arrays.asList("down 59", "down 29", "up 29", "up 59"), events());
        assertFalse(keyboard.leftShift);
        // a second tap releases, with no key down
        tap(lbochs, 113);
        tap(lbochs, 113);
        // Tapping Ctrl (113) the first time sends nothing, and the second tap sends its down and
        // up together.
        assertEquals(Arrays.asList("down 113", "up 113"), events());
        assertFalse(keyboard.leftCtrl);

        // PERM: kept over keys until tapped again
        tap(lbochs, 555002);
        assertEquals("Meta键不自动释放", ShadowToast.getTextOfLatestToast());
        tap(lbochs, 57);
        tap(lbochs, 29);
        tap(lbochs, 47);
        // In PERM, Alt (57) stays held across both following keys and is released only by tapping
        // it again.
        assertTrue(keyboard.leftAlt);
        tap(lbochs, 57);
        assertEquals(Arrays.asList("down 57", "down 29", "up 29", "down 47", "up 47", "up 57"), events());
        // leaving PERM releases what is still latched
        tap(lbochs, 114);
        tap(lbochs, 555002);
        assertEquals("Meta键作为普通键", ShadowToast.getTextOfLatestToast());
        // Right Ctrl (114) latched in PERM is sent as a down and an up when the mode is left, and
        // its flag is cleared.
        assertEquals(Arrays.asList("down 114", "up 114"), events());
        assertFalse(keyboard.rightCtrl);

        // NONE: plain keys
        tap(lbochs, 60);
        // In NONE, Shift sets no latch flag and is sent as its own down and up on its tap.
        assertFalse(keyboard.rightShift);
        tap(lbochs, 29);
        assertEquals(Arrays.asList("down 60", "up 60", "down 29", "up 29"), events());

        tap(lbochs, 555002);
        assertEquals("Meta键自动释放", ShadowToast.getTextOfLatestToast());
        assertEquals(KeyboardController.MetaMode.TRANS, keyboard.metaMode);
        // Going back to TRANS sends nothing because no modifier is latched.
        assertEquals(Arrays.asList(), events());
    }

    @Test
    @Config(qualifiers = "land")
    public void lockKeysFlipTheirStateAndReachEngine() {
        Lbochs lbochs = Harness.start();
        KeyboardController keyboard = lbochs.keyboardView;
        events();
        tap(lbochs, 115);
        tap(lbochs, 143);
        tap(lbochs, 116);
        // 115, 143 and 116 are the caps, num and scroll lock codes. Each tap sends a down and an
        // up and flips the matching flag, so a second caps tap turns caps lock off.
        assertEquals(Arrays.asList("down 115", "up 115", "down 143", "up 143", "down 116", "up 116"), events());
        assertTrue(keyboard.capsLock && keyboard.numLock && keyboard.scrollLock);
        tap(lbochs, 115);
        assertFalse(keyboard.capsLock);
        assertEquals(Arrays.asList("down 115", "up 115"), events());
    }

    @Test
    @Config(qualifiers = "land")
    public void layoutSwitchKeySwapsLayouts() {
        Lbochs lbochs = Harness.start();
        // The activity starts on the v1 layout, which has no Insert key. Key 555001 swaps to v2,
        // which has one, and the keyboard stays visible across the swap.
        assertFalse(hasKey(lbochs, KeyEvent.KEYCODE_INSERT));
        tap(lbochs, 555001);
        assertFalse(lbochs.keyboardView.v1Layout);
        assertTrue(hasKey(lbochs, KeyEvent.KEYCODE_INSERT));
        assertEquals(View.VISIBLE, lbochs.keyboardView.keyboardView.getVisibility());
        events();
        tap(lbochs, KeyEvent.KEYCODE_INSERT);
        // Insert reaches the engine as KEYCODE_INSERT, 124.
        assertEquals(Arrays.asList("down 124", "up 124"), events());
        tap(lbochs, 555001);
        assertTrue(lbochs.keyboardView.v1Layout);
        assertFalse(hasKey(lbochs, KeyEvent.KEYCODE_INSERT));
    }

    /** The layout loaded after the screen turns to these qualifiers. */
    static int layoutAfter(ActivityController<Lbochs> controller, List<Integer> loaded, String qualifiers) {
        // Applies the qualifiers and pushes a configuration change to the activity. It then
        // returns the last id that the overriding loadLayout recorded, so a change that loads no
        // layout returns the id from before.
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        Harness.idle();
        return loaded.get(loaded.size() - 1);
    }

    @Test
    public void layoutFollowsOrientationScreenSizeAndNearFourThree() {
        ActivityController<Lbochs> controller = Harness.launch(null);
        Lbochs lbochs = controller.get();
        final List<Integer> loaded = new ArrayList<>();
        // The subclass records every layout id it is asked to load and still loads it as normal.
        lbochs.keyboardView = new KeyboardController(lbochs) {
            @Override
            public void loadLayout(int id) {
                loaded.add(id);
                super.loadLayout(id);
            }
        };
        // v1: portrait ignores the size; landscape above 9 inches takes the bs layouts
        assertEquals(R.xml.pc_keyboard_v1, layoutAfter(controller, loaded, "w360dp-h640dp-port"));
        assertEquals(R.xml.pc_keyboard_v1_43, layoutAfter(controller, loaded, "w768dp-h1024dp-port"));
        assertEquals(R.xml.pc_keyboard_v1, layoutAfter(controller, loaded, "w640dp-h360dp-land"));
        assertEquals(R.xml.pc_keyboard_v1_43, layoutAfter(controller, loaded, "w1024dp-h768dp-land"));
        assertEquals(R.xml.pc_keyboard_v1bs, layoutAfter(controller, loaded, "w1280dp-h800dp-land"));
        assertEquals(R.xml.pc_keyboard_v1bs_43, layoutAfter(controller, loaded, "w1280dp-h960dp-land"));
        // v2: portrait above 6 inches takes the x layouts
        lbochs.keyboardView.v1Layout = false;
        // At 160 dp per inch, 600x1067 dp is about 7.7 inches across the diagonal and takes x in
        // portrait, while 320x470 dp is about 3.6 inches.
        assertEquals(R.xml.pc_keyboard_v2, layoutAfter(controller, loaded, "w320dp-h470dp-port"));
        assertEquals(R.xml.pc_keyboard_v2x, layoutAfter(controller, loaded, "w600dp-h1067dp-port"));
        assertEquals(R.xml.pc_keyboard_v2x_43, layoutAfter(controller, loaded, "w768dp-h1024dp-port"));
        assertEquals(R.xml.pc_keyboard_v2, layoutAfter(controller, loaded, "w640dp-h360dp-land"));
        assertEquals(R.xml.pc_keyboard_v2_43, layoutAfter(controller, loaded, "w1024dp-h768dp-land"));
        assertEquals(R.xml.pc_keyboard_v2bs, layoutAfter(controller, loaded, "w1280dp-h800dp-land"));
        assertEquals(R.xml.pc_keyboard_v2bs_43, layoutAfter(controller, loaded, "w1280dp-h960dp-land"));
    }

    static void back(Lbochs lbochs, boolean longPress) {
        // Sends a Back down and, for a long press, a repeated down with repeat count 1 and
        // FLAG_LONG_PRESS. It then sends the up, with all three events sharing down time t.
        long t = SystemClock.uptimeMillis();
        lbochs.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        if (longPress)
            lbochs.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0,
                    KeyEvent.FLAG_LONG_PRESS));
        lbochs.dispatchKeyEvent(new KeyEvent(t, t + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        Harness.idle();
    }

    @Test
    public void backWithQuickKeyboardTogglesOnShortPressAndOpensMenuOnLongPress() {
        Lbochs lbochs = Harness.start();
        View view = lbochs.keyboardView.keyboardView;
        // Without landscape qualifiers the keyboard starts hidden.
        assertEquals(View.GONE, view.getVisibility());
        // After this menu path turns long-press Back on, a short Back toggles the keyboard instead
        // of opening the menu.
        Harness.menu(lbochs, 999100, 999164, 999106);
        assertTrue(lbochs.longPressBackMenu);
        assertEquals("长按返回键打开菜单", ShadowToast.getTextOfLatestToast());
        assertFalse(lbochs.menu.shown);

        back(lbochs, false);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(lbochs.menu.shown);
        back(lbochs, false);
        assertEquals(View.GONE, view.getVisibility());

        // A long press opens the menu and leaves the keyboard hidden.
        back(lbochs, true);
        assertTrue(lbochs.menu.shown);
        assertEquals(View.GONE, view.getVisibility());
    }
}
