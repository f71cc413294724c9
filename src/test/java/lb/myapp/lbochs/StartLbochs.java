package lb.myapp.lbochs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import app.sdl.settings.OptionsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part: starts Lbochs as the launcher does, runs the main looper until the engine reports
 * the session started, opens the menu and prints what the screen shows.
 * Run with: mvn -B test -Dtest=StartLbochs -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartLbochs {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Lbochs.class);
        Lbochs lbochs = Robolectric.buildActivity(Lbochs.class, launch).setup().get();
        for (long end = System.currentTimeMillis() + 30000; !lbochs.started && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("session started: " + lbochs.started + ", engine arguments: " + String.join(" ", lbochs.getArguments()));
        if (ShadowToast.shownToastCount() > 0)
            System.out.println("toast (latest of " + ShadowToast.shownToastCount() + "): " + ShadowToast.getTextOfLatestToast());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog) System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle());
        lbochs.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("menu shown: " + lbochs.menu.shown);
        for (OptionsMenu.MenuItem item : lbochs.menu.items) System.out.println("menu: " + item.title);
    }
}
