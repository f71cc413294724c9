/*
 * Robolectric tests drive the Lbochs activity by dispatching key events and picking menu ids, then
 * check three places: the menu's current item list, static fields recorded by the engine shadows,
 * and the properties file written by the settings store. Several tests restart the activity to
 * confirm that stored settings are applied again on start. The private helpers wrap key dispatch,
 * dialog buttons and view searches, and each one ends with Harness.idle() so posted work has run
 * before an assertion. The static validity state in ShadowValidityItf is reset after every test.
 */
package lb.myapp.lbochs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;

import app.sdl.settings.OptionsMenu;

import engine.ShadowJavaInterfaceLbochs;
import engine.ShadowSDLActivity;
import engine.ShadowSDLActivityExtItf;
import engine.ShadowValidityItf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The in-app menu, the screen settings (杂项设置, 屏幕选项), screenshots, the keyboard, 设置 → 选项 and 关于. */
@RunWith(RobolectricTestRunner.class)
public class MenuSettingsTest {

    /**
     * ShadowValidityItf keeps its state in static fields, so the beta date set in
     * aboutShowsVersionHostCpuAndCredits would otherwise carry over to later tests in the same
     * run.
     */
    @After
    public void resetValidity() {
        ShadowValidityItf.reset();
    }

    /**
     * All events are dispatched in order before a single idle, so handlers posted by any of them
     * have run by the time the caller asserts.
     */
    private static void key(Lbochs lbochs, KeyEvent... events) {
        for (KeyEvent event : events) lbochs.dispatchKeyEvent(event);
        Harness.idle();
    }

    /**
     * The two-argument KeyEvent constructor leaves both times at zero and sets no long-press flag,
     * so this is a short press; the fast keyboard test builds its long press by hand.
     */
    private static void press(Lbochs lbochs, int keyCode) {
        key(lbochs, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode), new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Ids come back in the order of lbochs.menu.items, and the tests compare them with
     * Arrays.asList, so a change in item order fails those assertions.
     */
    private static List<Integer> ids(Lbochs lbochs) {
        List<Integer> ids = new ArrayList<>();
        for (OptionsMenu.MenuItem item : lbochs.menu.items) ids.add(item.id);
        return ids;
    }

    /**
     * Closes the list through cancel rather than a button; the tests show that reopening after a
     * cancel goes up one level each time.
     */
    private static void cancel(Lbochs lbochs) {
        lbochs.menu.dialog.cancel();
        Harness.idle();
    }

    /**
     * Reads the file at settingsStore.filePath on every call, so assertions check what reached
     * disk rather than in-memory fields; a key that was removed reads as null.
     */
    private static Properties settings(Lbochs lbochs) throws IOException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(lbochs.settingsStore.filePath)) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * The old activity is torn down completely before a new one starts, so its settings can only
     * come back from the stored file; callers must switch to the returned instance.
     */
    private static Lbochs restart(ActivityController<Lbochs> controller) {
        controller.pause().stop().destroy();
        return Harness.start();
    }

    /**
     * Depth-first search that counts the root itself and returns the first match in child order,
     * or null when nothing of that type is in the tree.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Clicks the positive button directly; when the dialog's own handler rejects the input the
     * dialog stays up, which the user-key test relies on.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
    }

    /** The shown number picker dialog: checks its start value, picks the value and presses OK. */
    private static void pickNumber(int start, int value) {
        AlertDialog dialog = Harness.latestDialog();
        // The picker is located by type in the dialog's view tree, so the helper works for any
        // number dialog with a single NumberPicker.
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        // Checking the start value proves the dialog was seeded from the current setting, e.g. 8
        // on the second opening after the alpha was set with 8.
        assertEquals(start, picker.getValue());
        picker.setValue(value);
        ok(dialog);
    }

    private static boolean keyboardVisible(Lbochs lbochs) {
        // Only VISIBLE counts as shown; GONE and INVISIBLE both read as hidden.
        return lbochs.keyboardView.keyboardView.getVisibility() == View.VISIBLE;
    }

    private static boolean softInputVisible(Lbochs lbochs) {
        // Uses Robolectric's InputMethodManager shadow, which tracks the soft keyboard apart from
        // the PC keyboard view.
        return shadowOf((InputMethodManager) lbochs.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    @Test
    public void menuOpensWithBackAndMenuKeyAndReturnsToTheParent() {
        Lbochs lbochs = Harness.start();
        press(lbochs, KeyEvent.KEYCODE_BACK);
        assertTrue(lbochs.menu.shown);
        // no storage permission: no screenshot entry
        assertEquals(Arrays.asList(999901, 999121, 999100, 999907, 999900), ids(lbochs));
        cancel(lbochs);
        assertFalse(lbochs.menu.shown);
        press(lbochs, KeyEvent.KEYCODE_MENU);
        assertTrue(lbochs.menu.shown);

        // Each pick replaces the current items with that entry's submenu, so the next ids call
        // sees the child list.
        Harness.pick(lbochs, 999100);
        assertEquals(Arrays.asList(999107, 999164, 999117, 999159, 999120), ids(lbochs));
        Harness.pick(lbochs, 999164);
        assertTrue(ids(lbochs).contains(999104));
        // After a cancel, the next opening lands on the parent of the last list: first the list
        // that holds 999164, after a second cancel the top list with 999901.
        cancel(lbochs);
        Harness.openMenu(lbochs);
        assertTrue(ids(lbochs).contains(999164));
        cancel(lbochs);
        Harness.openMenu(lbochs);
        assertTrue(ids(lbochs).contains(999901));

        // The same one-level-up rule holds in the screen branch: after going into 999905 and
        // cancelling, the reopened list is the one holding 999908.
        Harness.pick(lbochs, 999907);
        assertTrue(ids(lbochs).contains(999908));
        Harness.pick(lbochs, 999905);
        assertTrue(ids(lbochs).contains(999911));
        cancel(lbochs);
        Harness.openMenu(lbochs);
        assertTrue(ids(lbochs).contains(999908));
    }

    @Test
    public void quitAsksAndFinishesOnOk() {
        Lbochs lbochs = Harness.start();
        Harness.menu(lbochs, 999901);
        AlertDialog dialog = Harness.latestDialog();
        assertEquals("退出？", shadowOf(dialog).getTitle().toString());
        // Negative leaves the activity running; only the positive button below makes it finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idle();
        assertFalse(lbochs.isFinishing());
        Harness.menu(lbochs, 999901);
        Harness.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertTrue(lbochs.isFinishing());
    }

    @Test
    public void screenMenuSettingsReachTheEngineAndComeBackOnTheNextStart() throws IOException {
        // Launched through a controller so restart can pause, stop and destroy this exact instance
        // later.
        ActivityController<Lbochs> controller = Harness.launch(null);
        Lbochs lbochs = controller.get();
        Harness.menu(lbochs, 999907);
        assertEquals(Arrays.asList(999905, 999909, 999908, 999910, 999924, 999926, 999912, 999913, 999923), ids(lbochs));
        Harness.pick(lbochs, 999908);
        // The flag is tested bitwise because the window attributes hold other flags as well.
        assertTrue((lbochs.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Harness.menu(lbochs, 999907, 999910);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lbochs.getRequestedOrientation());
        Harness.menu(lbochs, 999907, 999924);
        Harness.menu(lbochs, 999907, 999926);
        assertTrue(ShadowSDLActivityExtItf.immersiveMode);
        Harness.menu(lbochs, 999907, 999923);
        // the mouse pad shows the screen menu again, now with tap on screen
        Harness.menu(lbochs, 999907, 999913);
        assertEquals("鼠标垫启用", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowSDLActivityExtItf.mousePadEnabled);
        Harness.pick(lbochs, 999917);
        assertTrue(ShadowSDLActivityExtItf.mousePadClickOnScreen);
        // control overlay and key background sit in 屏幕选项 while the mouse pad is on
        Harness.menu(lbochs, 999907, 999905, 999914);
        // Picker value 8 is asserted to give engine alpha 255 and value 3 to give 96.
        pickNumber(0, 8);
        assertEquals(255, ShadowSDLActivityExtItf.alphaDisplay);
        // The path starts at 999905 because at this point the menu reopens inside the screen menu
        // rather than at the top.
        Harness.menu(lbochs, 999905, 999914);
        pickNumber(8, 3);
        assertEquals(96, ShadowSDLActivityExtItf.alphaDisplay);
        Harness.menu(lbochs, 999905, 999922);
        assertFalse(ShadowSDLActivityExtItf.mousePadBackground);

        // Values are stored as strings, so booleans and numbers are compared with their text form,
        // e.g. "96" for the alpha.
        Properties stored = settings(lbochs);
        assertEquals("true", stored.getProperty("screenOnEnabled"));
        assertEquals("false", stored.getProperty("rotationEnabled"));
        assertEquals("false", stored.getProperty("pipEnabled"));
        assertEquals("true", stored.getProperty("useImmersive"));
        assertEquals("true", stored.getProperty("detectPause"));
        assertEquals("true", stored.getProperty("mousePadEnabled"));
        assertEquals("true", stored.getProperty("clickOnScreenEnabled"));
        assertEquals("96", stored.getProperty("alphaDisplay"));
        assertEquals("false", stored.getProperty("mousePadBackColor"));

        // After the restart every engine value and window setting must match what was stored,
        // proving the start-up path reads the file.
        lbochs = restart(controller);
        assertTrue((lbochs.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lbochs.getRequestedOrientation());
        assertFalse(lbochs.pipEnabled);
        assertTrue(lbochs.detectPause);
        assertTrue(ShadowSDLActivityExtItf.immersiveMode);
        assertTrue(ShadowSDLActivityExtItf.mousePadEnabled);
        assertTrue(ShadowSDLActivityExtItf.mousePadClickOnScreen);
        assertEquals(96, ShadowSDLActivityExtItf.alphaDisplay);
        assertFalse(ShadowSDLActivityExtItf.mousePadBackground);
        Harness.menu(lbochs, 999907);
        // Checkmarks are rebuilt from the stored settings: each checkable item is ticked except
        // the five listed ids, which stay unticked, and the message names the item that fails.
        for (OptionsMenu.MenuItem item : lbochs.menu.items)
            if (item.checkable) assertEquals("item " + item.id, item.id != 999909 && item.id != 999910 && item.id != 999912 && item.id != 999916 && item.id != 999924, item.checked);
    }

    @Test
    public void turningTheMousePadOffDropsZoomAndItsItems() throws IOException {
        Lbochs lbochs = Harness.start();
        Harness.menu(lbochs, 999907, 999913);
        // A zoom is set first so there is a stored zoomFactorV for disabling the mouse pad to
        // remove.
        Harness.pick(lbochs, 999905);
        Harness.pick(lbochs, 999918);
        assertNotNull(settings(lbochs).getProperty("zoomFactorV"));
        Harness.menu(lbochs, 999913);
        assertEquals("鼠标垫disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowSDLActivityExtItf.mousePadEnabled);
        // Turning the pad off resets the engine zoom to 0 and deletes the property rather than
        // writing a value.
        assertEquals(0f, ShadowSDLActivityExtItf.zoomFactorV, 0f);
        assertNull(settings(lbochs).getProperty("zoomFactorV"));
        assertFalse(ids(lbochs).contains(999917));
        Harness.pick(lbochs, 999905);
        assertFalse(ids(lbochs).contains(999914));
        assertFalse(ids(lbochs).contains(999922));
    }

    /**
     * 999918 stores a vertical zoom of "1.1", 999919 a horizontal zoom of "1.0", 999920 clears the
     * vertical one in engine and file, and 999921 sets quality 1.
     */
    @Test
    public void screenOptionsSetFittingAndZoom() throws IOException {
        Lbochs lbochs = Harness.start();
        Harness.menu(lbochs, 999907, 999905, 999918);
        assertEquals("1.1", settings(lbochs).getProperty("zoomFactorV"));
        Harness.menu(lbochs, 999905, 999919);
        assertEquals("1.0", settings(lbochs).getProperty("zoomFactorH"));
        Harness.menu(lbochs, 999905, 999920);
        assertEquals(0f, ShadowSDLActivityExtItf.zoomFactorV, 0f);
        assertNull(settings(lbochs).getProperty("zoomFactorV"));
        Harness.menu(lbochs, 999905, 999921);
        assertEquals(1, ShadowSDLActivityExtItf.zoomQuality);
        assertEquals("1", settings(lbochs).getProperty("zoomQuality"));

        // The three arrays run in step by index, e.g. i = 0 picks 999903, expects the toast 全屏,
        // engine fitting 2 and stored fittingType "2".
        int[] ids = {999903, 999904, 999906, 999902};
        String[] toasts = {"全屏", "仅收缩", "智能缩放", "原始尺寸"};
        int[] modes = {2, 1, 3, 0};
        for (int i = 0; i < ids.length; i++) {
            // The vertical zoom is set again on each pass so the check after the pick shows that
            // this fitting, too, drops it.
            Harness.menu(lbochs, 999905, 999918);
            // the fitting before dropped the zoom, in the engine too
            assertEquals("1.1", settings(lbochs).getProperty("zoomFactorV"));
            Harness.menu(lbochs, 999905, 999911);
            AlertDialog fitDialog = lbochs.menu.dialog;
            // The fitting list order differs from the loop order, so the loop covers every choice
            // independent of its position.
            assertEquals(Arrays.asList(999906, 999904, 999903, 999902), ids(lbochs));
            Harness.pick(lbochs, ids[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], ShadowSDLActivityExtItf.screenFitting);
            Properties stored = settings(lbochs);
            assertEquals("" + modes[i], stored.getProperty("fittingType"));
            // Any fitting choice removes both zoom properties from the file.
            assertNull(stored.getProperty("zoomFactorV"));
            assertNull(stored.getProperty("zoomFactorH"));
            // 屏幕选项 comes back in the same list
            assertSame(fitDialog, lbochs.menu.dialog);
            assertTrue(ids(lbochs).contains(999911));
            cancel(lbochs);
            if (modes[i] == 0) break;
        }
        // the original size has no zoom
        Harness.menu(lbochs, 999905);
        assertFalse(ids(lbochs).contains(999918));
    }

    @Test
    public void screenshotsEndUpAsPngInTheScreenshotFolder() {
        // Storage permissions are granted before start, so the screenshot entries appear; without
        // them the first test shows none.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Lbochs lbochs = Harness.start();
        File bmp = new File(lbochs.getExternalFilesDir(null), "Lbochs.bmp");
        // Two routes are checked: item 999925 on the top list and 999121 followed by 999125.
        for (int[] path : new int[][] {{999925}, {999121, 999125}}) {
            Harness.menu(lbochs, path);
            assertFalse(lbochs.menu.shown);
            // The name must be Lbochs_ followed by exactly 14 digits and .png, and exactly one
            // such non-empty file may exist.
            File[] pngs = lbochs.screenshotDir.listFiles((dir, name) -> name.matches("Lbochs_\\d{14}\\.png"));
            assertEquals(1, pngs.length);
            assertTrue(pngs[0].length() > 0);
            // The intermediate Lbochs.bmp in the app's external files folder must be gone once the
            // PNG is written.
            assertFalse(bmp.exists());
            assertEquals("截图已保存", ShadowToast.getTextOfLatestToast());
            // Deleting the PNG keeps the count at one on the next pass.
            pngs[0].delete();
        }
        // a granted storage request moves the screenshots to the public pictures folder
        lbochs.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), lbochs.screenshotDir);
    }

    @Test
    public void keyboardTogglesThePcKeyboardOrElseTheSoftKeyboard() {
        Lbochs lbochs = Harness.start();
        assertFalse(keyboardVisible(lbochs));
        // With the PC keyboard enabled, 999900 shows and hides the keyboard view on alternate
        // picks.
        Harness.menu(lbochs, 999900);
        assertTrue(keyboardVisible(lbochs));
        Harness.menu(lbochs, 999900);
        assertFalse(keyboardVisible(lbochs));

        // Turns the PC keyboard off through 999104, after which 999900 switches the soft keyboard
        // instead.
        Harness.menu(lbochs, 999100, 999164, 999104);
        assertFalse(lbochs.isQwertyEnabled());
        // The starting soft input state is captured rather than assumed, and two toggles must
        // return to it.
        boolean soft = softInputVisible(lbochs);
        // the menu shows 设置 first, its parent
        Harness.openMenu(lbochs);
        // Cancelling here brings the next opening back to the top list so 999900 can be picked.
        cancel(lbochs);
        Harness.menu(lbochs, 999900);
        assertEquals(!soft, softInputVisible(lbochs));
        assertFalse(keyboardVisible(lbochs));
        Harness.menu(lbochs, 999900);
        assertEquals(soft, softInputVisible(lbochs));
    }

    @Test
    public void optionsSetKeyboardKeypadVolumeAndAspect() throws IOException {
        Lbochs lbochs = Harness.start();
        Harness.menu(lbochs, 999900);
        Harness.menu(lbochs, 999100, 999164);
        assertEquals(Arrays.asList(999104, 999106, 999105, 999170, 999172, 999165), ids(lbochs));
        // windowed: its own setting
        shadowOf(lbochs).setInMultiWindowMode(true);
        Harness.pick(lbochs, 999104);
        assertEquals("false", settings(lbochs).getProperty("useQwertyWindow"));
        assertTrue(lbochs.useQwerty);
        assertFalse(keyboardVisible(lbochs));
        shadowOf(lbochs).setInMultiWindowMode(false);
        Harness.openMenu(lbochs);
        cancel(lbochs);
        // Back in full screen the full-screen setting still applies, so 999900 shows the PC
        // keyboard again.
        Harness.menu(lbochs, 999900);
        assertTrue(keyboardVisible(lbochs));
        Harness.menu(lbochs, 999100, 999164, 999104);
        // Disabling it in full screen hides the view at once and writes useQwerty as "false".
        assertEquals("PC键盘disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(keyboardVisible(lbochs));
        assertEquals("false", settings(lbochs).getProperty("useQwerty"));
        // windowed, with the full-screen PC keyboard off, offers no PC keyboard item
        shadowOf(lbochs).setInMultiWindowMode(true);
        Harness.menu(lbochs, 999164);
        assertFalse(ids(lbochs).contains(999104));
        cancel(lbochs);
        shadowOf(lbochs).setInMultiWindowMode(false);

        Harness.menu(lbochs, 999164, 999106);
        // 999106 reports through a toast that a long back press opens the menu, and stores
        // fastKeybLand.
        assertEquals("长按返回键打开菜单", ShadowToast.getTextOfLatestToast());
        assertEquals("true", settings(lbochs).getProperty("fastKeybLand"));
        Harness.menu(lbochs, 999164, 999105);
        assertTrue(ShadowJavaInterfaceLbochs.defaultKeypadQwerty);
        assertEquals("true", settings(lbochs).getProperty("fullKeypad"));
        Harness.menu(lbochs, 999164, 999170);
        // Volume starts at picker 8; picking 5 is asserted to give mixer volume 80, stored as
        // "80".
        pickNumber(8, 5);
        assertEquals(80, ShadowJavaInterfaceLbochs.mixerVolume);
        assertEquals("80", settings(lbochs).getProperty("sdlMixerVolume"));
        Harness.menu(lbochs, 999164, 999172);
        assertFalse(ShadowSDLActivityExtItf.screenAR43);
        assertEquals("false", settings(lbochs).getProperty("fixAr43"));
        // Turning the aspect option back on removes fixAr43 from the file instead of writing
        // "true".
        Harness.menu(lbochs, 999164, 999172);
        assertTrue(ShadowSDLActivityExtItf.screenAR43);
        assertNull(settings(lbochs).getProperty("fixAr43"));
    }

    @Test
    public void fastKeyboardOpensTheMenuOnALongBackAndTogglesTheKeyboardOnAShortOne() {
        Lbochs lbochs = Harness.start();
        Harness.menu(lbochs, 999100, 999164, 999106);
        // With the fast keyboard on, a short back press toggles the keyboard view instead of
        // opening the menu.
        press(lbochs, KeyEvent.KEYCODE_BACK);
        assertFalse(lbochs.menu.shown);
        assertTrue(keyboardVisible(lbochs));
        long now = android.os.SystemClock.uptimeMillis();
        // A long press is built as a down at now, a repeat at now + 600 with count 1 and
        // FLAG_LONG_PRESS, and an up at now + 700; it opens the menu while the keyboard view stays
        // as it was.
        key(lbochs, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0),
                KeyEvent.changeTimeRepeat(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0),
                        now + 600, 1, KeyEvent.FLAG_LONG_PRESS),
                new KeyEvent(now, now + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        assertTrue(lbochs.menu.shown);
        assertTrue(keyboardVisible(lbochs));
    }

    @Test
    public void displayPageSetsNotificationStatusBarIpsAndSendsTheUserKey() throws IOException {
        Lbochs lbochs = Harness.start();
        Harness.menu(lbochs, 999100, 999164, 999165);
        // The display page has five items in this order while the config holds a user shortcut.
        assertEquals(Arrays.asList(999133, 999101, 999102, 999103, 999158), ids(lbochs));
        Harness.pick(lbochs, 999133);
        assertEquals("false", settings(lbochs).getProperty("useNotification"));
        Harness.menu(lbochs, 999165, 999101);
        assertFalse(ShadowJavaInterfaceLbochs.showScreen);
        assertEquals("false", settings(lbochs).getProperty("showSB"));
        Harness.menu(lbochs, 999165, 999102);
        assertFalse(ShadowJavaInterfaceLbochs.showIps);
        assertEquals("false", settings(lbochs).getProperty("showIPS"));
        Harness.menu(lbochs, 999165, 999103);
        assertTrue(ShadowJavaInterfaceLbochs.showIpsPerc);
        // The percentage option is also written into the display_library line of the engine config
        // as options="ipsperc".
        assertTrue(Harness.readConfig(lbochs).contains("display_library: sdl2, options=\"ipsperc\""));

        // 发送用户按键: the engine's shortcut to edit; each key must be one the engine knows
        Harness.menu(lbochs, 999165, 999158);
        AlertDialog dialog = Harness.latestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        // The edit field starts from the shortcut in the config, here ctrl-alt-del.
        assertEquals("ctrl-alt-del", input.getText().toString());
        input.setText("ctrl-x");
        ok(dialog);
        // An unknown token is named in the toast, here x, and the dialog stays open for another
        // try.
        assertEquals("密钥序列无效：x", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        input.setText("ctrl-alt-bksp");
        ok(dialog);
        // A valid sequence closes the dialog, is written to the config, is put into the engine
        // parameters, and is sent as the last engine event, "user ctrl-alt-bksp".
        assertFalse(dialog.isShowing());
        String config = Harness.readConfig(lbochs);
        assertTrue(config.contains("user_shortcut=ctrl-alt-bksp"));
        assertEquals("ctrl-alt-bksp", ShadowJavaInterfaceLbochs.params.getProperty("keyboard_mouse.keyboard.user_shortcut"));
        assertEquals("user ctrl-alt-bksp", ShadowSDLActivity.events.get(ShadowSDLActivity.events.size() - 1));
        // without a user shortcut in the config there is nothing to send
        Harness.writeConfig(lbochs, config.replace(", user_shortcut=ctrl-alt-bksp", ""));
        Harness.menu(lbochs, 999100, 999164, 999165);
        assertFalse(ids(lbochs).contains(999158));
    }

    @Test
    public void aboutShowsVersionHostCpuAndCredits() {
        Lbochs lbochs = Harness.start();
        // The expected CPU label follows the host JVM: amd64 or x86_64 expects X86-64, any other
        // arch ARM-64.
        String abi = System.getProperty("os.arch").matches("amd64|x86_64") ? "X86-64" : "ARM-64";
        Harness.menu(lbochs, 999100, 999120);
        AlertDialog dialog = Harness.latestDialog();
        assertEquals("Lbochs 1.0", shadowOf(dialog).getTitle().toString());
        String text = shadowOf(dialog).getMessage().toString();
        // The message must open with the CPU line followed by the thanks list headed by SDL, and
        // must end with the porting credit.
        assertTrue(text, text.startsWith("Host CPU type: " + abi + "\n\nThanks to:\nSDL (libsdl.org)\n"));
        assertTrue(text, text.endsWith("\n\nPorting by Alex T."));
        // a beta build names its expiry
        ShadowValidityItf.setDate("2999/01/01");
        Harness.menu(lbochs, 999100, 999120);
        dialog = Harness.latestDialog();
        // With a validity date set, the title gains " (Beta)" and the message carries an expiry
        // line with that date.
        assertEquals("Lbochs 1.0 (Beta)", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("\nBeta version expires on 2999/01/01\n"));
    }
}
