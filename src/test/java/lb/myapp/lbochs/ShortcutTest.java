/*
 * Exercises the create-shortcut dialog, starting from a shortcut's intent, and setting the working
 * directory. It checks files on disk, pinned shortcuts in Robolectric's ShortcutManager, and
 * settings files. Creating a shortcut may copy or rewrite the chosen config to fit the CPU level
 * picked. The level, name and icon travel as intent extras that a later launch reads back. Helpers
 * find dialogs through Harness.latestDialog and ShadowDialog, and each click idles the looper so
 * the dialog's handlers have run before an assertion.
 */
package lb.myapp.lbochs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.sdl.settings.FilePicker;
import app.sdl.settings.OptionsMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import engine.ShadowSDLActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

/** Home-screen shortcuts and the working directory. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    static ShortcutManager shortcuts() {
        return RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
    }

    static List<Integer> ids(Lbochs lbochs) {
        List<Integer> ids = new ArrayList<>();
        // Collects the ids of the menu currently shown, used to check which items a submenu
        // offers.
        for (OptionsMenu.MenuItem item : lbochs.menu.items) ids.add(item.id);
        return ids;
    }

    /** Taps the row of this file or folder in the file picker shown. */
    static void pickRow(String name) {
        AlertDialog dialog = Harness.latestDialog();
        // Compares each row's FileEntry name and clicks the first match by position through the
        // dialog shadow. If no row matches, the test fails.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (((FilePicker.FileEntry) dialog.getListView().getAdapter().getItem(i)).name.equals(name)) {
                shadowOf(dialog).clickOnItem(i);
                Harness.idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    static void button(int which) {
        // which is one of the AlertDialog BUTTON_ constants, and the button is taken from the
        // dialog shown last.
        Harness.latestDialog().getButton(which).performClick();
        Harness.idle();
    }

    static Dialog openShortcutDialog(Lbochs lbochs) {
        // The shortcut item 999159 sits under 999100, and the dialog it opens is the last one
        // shown.
        Harness.menu(lbochs, 999100, 999159);
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Harness.idle();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void createShortcutCopiesConfigIntoFolderAndPinsShortcutWithTheExtras() throws Exception {
        Lbochs lbochs = Harness.start();
        String config = Harness.readConfig(lbochs);
        File folder = new File(lbochs.configDir, "dos");
        // A folder under configDir gives the picker a folder to enter.
        assertTrue(folder.mkdir());

        Dialog dialog = openShortcutDialog(lbochs);
        assertTrue(dialog.isShowing());
        // The dialog starts with the running config path and the app name.
        assertEquals(lbochs.configPath, text(dialog, R.id.diagScConfigFile));
        assertEquals(lbochs.appName, text(dialog, R.id.diagScName));

        // a folder: into it, show folders, take the current one
        click(dialog, R.id.diagScSearch);
        pickRow("dos");
        button(AlertDialog.BUTTON_NEUTRAL);
        button(AlertDialog.BUTTON_POSITIVE);
        // Taking a folder sets the target to lbochs.bxrc inside it and ticks copy.
        String target = folder.getAbsolutePath() + "/lbochs.bxrc";
        assertEquals(target, text(dialog, R.id.diagScConfigFile));
        assertTrue(((CheckBox) dialog.findViewById(R.id.diagScCheckCopy)).isChecked());

        ((TextView) dialog.findViewById(R.id.diagScName)).setText("Dos6");
        click(dialog, R.id.rb486);
        // Picking a level sets the icon button to that level's drawable while no picture has been
        // chosen.
        assertEquals(R.drawable.icon486, shadowOf(((ImageButton) dialog.findViewById(R.id.diagScImageSearch)).getDrawable()).getCreatedFromResId());
        click(dialog, R.id.diagScButCreateSC);
        assertFalse(dialog.isShowing());

        // the copy gets the 486 level: no model, no PCI; the current config stays
        String copy = new String(Files.readAllBytes(new File(target).toPath()), StandardCharsets.UTF_8);
        // In the copy, the cpu line starts with ips and has no model, and PCI is off.
        assertTrue(copy, copy.contains("\ncpu: ips=50M,"));
        assertTrue(copy, copy.contains("\npci: enabled=0,"));
        assertEquals(config, Harness.readConfig(lbochs));

        // Exactly one shortcut is pinned, and its intent targets Lbochs. A resource icon is passed
        // as its id in decimal text.
        List<ShortcutInfo> pinned = shortcuts().getPinnedShortcuts();
        assertEquals(1, pinned.size());
        ShortcutInfo info = pinned.get(0);
        assertEquals("Dos6", info.getShortLabel().toString());
        Intent intent = info.getIntent();
        assertEquals(Lbochs.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("shortcut", false));
        assertEquals(target, intent.getStringExtra("cfgFilePath"));
        assertEquals("486", intent.getStringExtra("CPU"));
        assertEquals("Dos6", intent.getStringExtra("appName"));
        assertEquals(Integer.toString(R.drawable.icon486), intent.getStringExtra("shortcutIconPath"));
    }

    @Test
    public void createRefusesWithoutLevelAndOverAnExistingCopyTarget() throws Exception {
        Lbochs lbochs = Harness.start();
        File existing = new File(lbochs.configDir, "old.bxrc");
        Files.write(existing.toPath(), "cpu: model=pentium\n".getBytes(StandardCharsets.UTF_8));
        Dialog dialog = openShortcutDialog(lbochs);

        ((RadioGroup) dialog.findViewById(R.id.cpuRadios)).clearCheck();
        // With no level checked, create shows an alert and leaves the dialog open.
        click(dialog, R.id.diagScButCreateSC);
        assertEquals("CPU not defined", shadowOf(Harness.latestDialog()).getMessage().toString());
        assertTrue(dialog.isShowing());

        click(dialog, R.id.rb586);
        ((TextView) dialog.findViewById(R.id.diagScConfigFile)).setText(existing.getAbsolutePath());
        ((CheckBox) dialog.findViewById(R.id.diagScCheckCopy)).setChecked(true);
        // A copy onto a file that already exists is refused. The file's bytes stay the same and
        // nothing is pinned.
        click(dialog, R.id.diagScButCreateSC);
        assertEquals("File already exists!\nCopy Aborted", shadowOf(Harness.latestDialog()).getMessage().toString());
        assertTrue(dialog.isShowing());
        assertEquals("cpu: model=pentium\n", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));
        assertTrue(shortcuts().getPinnedShortcuts().isEmpty());
    }

    @Test
    public void targetConfigKeepsAModelOfTheLevelElseTakesTheLevelsDefault() throws Exception {
        Lbochs lbochs = Harness.start();
        File mmx = new File(lbochs.configDir, "mmx.bxrc");
        Files.write(mmx.toPath(), "cpu: model=pentium_mmx, ips=10M\npci: enabled=0\n".getBytes(StandardCharsets.UTF_8));
        Dialog dialog = openShortcutDialog(lbochs);

        // a file: taken as it is, copy cleared
        ((CheckBox) dialog.findViewById(R.id.diagScCheckCopy)).setChecked(true);
        click(dialog, R.id.diagScSearch);
        pickRow("mmx.bxrc");
        assertEquals(mmx.getAbsolutePath(), text(dialog, R.id.diagScConfigFile));
        assertFalse(((CheckBox) dialog.findViewById(R.id.diagScCheckCopy)).isChecked());
        // With copy off, the picked file itself is rewritten. The pentium_mmx model fits 586, so
        // it is kept with its ips, and PCI is turned on with chipset i430fx.
        click(dialog, R.id.rb586);
        click(dialog, R.id.diagScButCreateSC);
        String text = new String(Files.readAllBytes(mmx.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("cpu: model=pentium_mmx, ips=10M\npci: enabled=1, chipset=i430fx\n"));

        // x64 takes 686 only and gives its default model
        dialog = openShortcutDialog(lbochs);
        ((TextView) dialog.findViewById(R.id.diagScConfigFile)).setText(mmx.getAbsolutePath());
        // x64 disables the other levels, checks 686 and sets icon686x64. The stored model does not
        // fit that level, so the level's default replaces it, the chipset becomes i440fx, and the
        // CPU extra is 686X64.
        click(dialog, R.id.diagScX64);
        assertFalse(dialog.findViewById(R.id.rb386).isEnabled());
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb686)).isChecked());
        assertEquals(R.drawable.icon686x64, shadowOf(((ImageButton) dialog.findViewById(R.id.diagScImageSearch)).getDrawable()).getCreatedFromResId());
        click(dialog, R.id.diagScButCreateSC);
        text = new String(Files.readAllBytes(mmx.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("cpu: model=p4_prescott_celeron_336, ips=10M\npci: enabled=1, chipset=i440fx\n"));
        assertEquals("686X64", shortcuts().getPinnedShortcuts().get(0).getIntent().getStringExtra("CPU"));
    }

    @Test
    public void imagePickerScalesPictureIntoIcon128() throws Exception {
        Lbochs lbochs = Harness.start();
        File picture = new File(lbochs.configDir, "pc.png");
        // A 256x128 PNG is written with ImageIO so the picker has a real picture to offer.
        ImageIO.write(new BufferedImage(256, 128, BufferedImage.TYPE_INT_ARGB), "png", picture);
        Dialog dialog = openShortcutDialog(lbochs);

        click(dialog, R.id.diagScImageSearch);
        pickRow("pc.png");
        Bitmap icon = ((BitmapDrawable) ((ImageButton) dialog.findViewById(R.id.diagScImageSearch)).getDrawable()).getBitmap();
        assertEquals(128, icon.getWidth());
        // Both sides become 128, so a 2:1 picture is not kept in proportion.
        assertEquals(128, icon.getHeight());
        // a level picked now leaves the chosen picture
        click(dialog, R.id.rb386);
        assertEquals(icon, ((BitmapDrawable) ((ImageButton) dialog.findViewById(R.id.diagScImageSearch)).getDrawable()).getBitmap());

        click(dialog, R.id.diagScButCreateSC);
        ShortcutInfo info = shortcuts().getPinnedShortcuts().get(0);
        // For a picture, the icon extra holds its file path instead of a resource id.
        assertEquals(picture.getAbsolutePath(), info.getIntent().getStringExtra("shortcutIconPath"));
        assertEquals(128, info.getIcon().getBitmap().getWidth());
    }

    @Test
    public void startFromShortcutUsesItsConfigLevelNameIconAndSettingsFile() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dos");
        folder.mkdirs();
        File config = new File(folder, "dos.bxrc");
        // The bundled asset is copied into a folder under the external files dir so the shortcut
        // launch has a real config file.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("lbochs.bxrc")) {
            Files.copy(in, config.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent extras = new Intent().putExtra("shortcut", true).putExtra("cfgFilePath", config.getAbsolutePath())
                .putExtra("CPU", "486").putExtra("appName", "Dos6")
                .putExtra("shortcutIconPath", Integer.toString(R.drawable.icon486));
        ActivityController<Lbochs> controller = Harness.launch(extras);
        Lbochs lbochs = controller.get();

        assertEquals(config.getAbsolutePath(), lbochs.configPath);
        // The config path reaches the engine as its third main argument, and the second library
        // name takes the level as its suffix.
        assertEquals(config.getAbsolutePath(), ShadowSDLActivity.mainArguments[2]);
        assertEquals("lbochs486", lbochs.getLibraries()[1]);
        assertEquals("Dos6", lbochs.appName);

        Harness.menu(lbochs, 999100, 999164, 999106);
        // For a shortcut, settings are written to settings_ plus the app name plus .dat, and the
        // default settings.dat is not created.
        assertTrue(lbochs.settingsStore.filePath.endsWith("/settings_Dos6.dat"));
        assertTrue(new String(Files.readAllBytes(new File(lbochs.settingsStore.filePath).toPath()), StandardCharsets.UTF_8)
                .contains("fastKeybLand=true"));
        assertFalse(new File(lbochs.getFilesDir(), "settings.dat").exists());

        Harness.openRoot(lbochs);
        Harness.pick(lbochs, 999100);
        // Under a shortcut launch, these menus lack 999159, 999160 and 999155 but keep 999154.
        assertFalse(ids(lbochs).contains(999159));
        Harness.pick(lbochs, 999117);
        Harness.pick(lbochs, 999118);
        assertFalse(ids(lbochs).contains(999160));
        Harness.pick(lbochs, 999119);
        assertFalse(ids(lbochs).contains(999155));
        assertTrue(ids(lbochs).contains(999154));

        // the notification shows the level's icon
        controller.pause().stop();
        // Stopping the activity builds the keep-alive notification, whose large icon follows the
        // level's resource.
        assertNotNull(ActivityKeepAlive.largeIcon);
        assertEquals(R.drawable.icon486, shadowOf(ActivityKeepAlive.largeIcon).getCreatedFromResId());

        // an icon image that is gone gives the app's own icon
        controller.destroy();
        // With invalid image data refused, a missing picture cannot be decoded, and the
        // notification falls back to iconsmall.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        controller = Harness.launch(extras.putExtra("shortcutIconPath", new File(folder, "gone.png").getPath()));
        controller.pause().stop();
        assertEquals(R.drawable.iconsmall, shadowOf(ActivityKeepAlive.largeIcon).getCreatedFromResId());
    }

    @Test
    public void shortcutItemOnlyWhenPinningIsSupported() {
        // With pinning unsupported, the menu leaves out the shortcut item.
        shadowOf(shortcuts()).setIsRequestPinShortcutSupported(false);
        Lbochs lbochs = Harness.start();
        Harness.menu(lbochs, 999100);
        assertFalse(ids(lbochs).contains(999159));
    }

    @Test
    public void setWorkingDirectoryStoresPickedFolderWithSlash() throws Exception {
        ActivityController<Lbochs> controller = Harness.launch(new Intent().putExtra("launched", true));
        Lbochs lbochs = controller.get();
        Harness.menu(lbochs, 999100);
        // Launched with the launched extra, the menu also lacks 999159.
        assertFalse(ids(lbochs).contains(999159));
        File folder = new File(lbochs.workingDir, "vm");
        assertTrue(folder.mkdir());

        Harness.pick(lbochs, 999117);
        Harness.pick(lbochs, 999118);
        Harness.pick(lbochs, 999160);
        pickRow("vm");
        button(AlertDialog.BUTTON_POSITIVE);
        // The stored directory ends with a slash. The same string is written to the settings file
        // and returned by getWorkingDirectory.
        String dir = folder.getAbsolutePath() + "/";
        assertEquals(dir, lbochs.workingDir);
        assertTrue(new String(Files.readAllBytes(new File(lbochs.settingsStore.filePath).toPath()), StandardCharsets.UTF_8)
                .contains("workingDir=" + dir));
        assertEquals(dir, lbochs.getWorkingDirectory());
    }
}
