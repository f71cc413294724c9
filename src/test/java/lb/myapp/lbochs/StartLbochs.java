package lb.myapp.lbochs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import app.sdl.settings.OptionsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        Lbochs lbochs = Harness.start();
        System.out.println("session started: " + lbochs.started + ", engine arguments: " + String.join(" ", lbochs.getArguments()));
        if (ShadowToast.shownToastCount() > 0)
            System.out.println("toast (latest of " + ShadowToast.shownToastCount() + "): " + ShadowToast.getTextOfLatestToast());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog) System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle());
        Harness.openMenu(lbochs);
        System.out.println("menu shown: " + lbochs.menu.shown);
        for (OptionsMenu.MenuItem item : lbochs.menu.items) System.out.println("menu: " + item.title);
    }
}
