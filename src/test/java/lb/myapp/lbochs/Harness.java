package lb.myapp.lbochs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import app.sdl.settings.OptionsMenu;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: does the host's part for Lbochs (start, looper, menu picks). */
public final class Harness {

    private Harness() {}

    /** Starts Lbochs with the launcher intent, plus the extras of {@code extras} when given. */
    public static ActivityController<Lbochs> launch(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Lbochs.class);
        if (extras != null) intent.putExtras(extras);
        ActivityController<Lbochs> controller = Robolectric.buildActivity(Lbochs.class, intent).setup();
        Lbochs lbochs = controller.get();
        await(() -> lbochs.started || lbochs.isFinishing());
        return controller;
    }

    public static Lbochs start() {
        return launch(null).get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    public static void openMenu(Lbochs lbochs) {
        lbochs.onBackPressed();
        idle();
    }

    /** Opens the menu at its root (退出 shown): Back, closing and opening again while it opens in a submenu. */
    public static void openRoot(Lbochs lbochs) {
        for (int i = 0; i < 5; i++) {
            if (lbochs.menu.shown) lbochs.menu.dialog.cancel();
            openMenu(lbochs);
            for (OptionsMenu.MenuItem item : lbochs.menu.items) if (item.id == 999901) return;
        }
        throw new AssertionError("menu root not reached");
    }

    /** Picks the item with this id in the menu list that is shown, as a tap on its row. */
    public static OptionsMenu.MenuItem pick(Lbochs lbochs, int id) {
        OptionsMenu menu = lbochs.menu;
        for (int i = 0; i < menu.items.size(); i++) {
            OptionsMenu.MenuItem item = menu.items.get(i);
            if (item.id == id) {
                ListView list = menu.dialog.getListView();
                list.performItemClick(null, i, id);
                idle();
                return item;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    /** Opens the menu and follows the ids: submenus, then the item. */
    public static OptionsMenu.MenuItem menu(Lbochs lbochs, int... ids) {
        if (!lbochs.menu.shown) openMenu(lbochs);
        OptionsMenu.MenuItem item = null;
        for (int id : ids) item = pick(lbochs, id);
        return item;
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the row with this text in the latest list dialog. */
    public static void choose(String text) {
        AlertDialog dialog = latestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    public static void writeConfig(Lbochs lbochs, String text) throws IOException {
        Files.write(Paths.get(lbochs.configPath), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String readConfig(Lbochs lbochs) throws IOException {
        return new String(Files.readAllBytes(Paths.get(lbochs.configPath)), StandardCharsets.UTF_8);
    }
}
