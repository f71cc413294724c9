/*
 * Drives Lbochs through Robolectric and the Harness helpers, then checks what a start leaves
 * behind: installed files under the app's files and external files folders, the engine arguments
 * caught by ShadowSDLActivity, and the dialogs, toasts, services and notifications the app shows.
 * Many tests run two or more launches in a row through restart, so each later launch reads the
 * config, record and settings files the earlier one wrote. Shadow classes hold class-level state
 * (validity date, media, pause flags, main arguments) that the tests set and read directly. The
 * validity shadow is reset after every test so one test's date cannot end the launches of the
 * next.
 */
package lb.myapp.lbochs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.PointerIcon;
import android.widget.ListAdapter;

import app.sdl.settings.AssetInstaller;
import app.sdl.settings.FilePicker;

import engine.ShadowJavaInterfaceLbochs;
import engine.ShadowSDLActivity;
import engine.ShadowValidityItf;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import lb.myapp.JavaInterface;
import lb.myapp.SDLActivityExtItf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Start, lifecycle, launches from intents and the engine's calls into the app. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The Robolectric application context; its files folder and external files folder are where
     * these tests find the installed assets, config.cfg, the record file and the settings files.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // ShadowValidityItf keeps its date and media at class level, so a past date set by one
        // test would otherwise make every later launch finish at once.
        ShadowValidityItf.reset();
    }

    private static String read(File file) throws IOException {
        // Decodes as UTF-8, the same charset Harness.writeConfig and readConfig use, so texts
        // compared across the two stay equal.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are made first so that files such as work/sub/game.iso can be written
        // before the folder exists; the mkdirs result is ignored, so a folder that cannot be made
        // shows up as an IOException from Files.write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Ends the running activity and starts the app again, as the launcher does. */
    private static ActivityController<Lbochs> restart(ActivityController<Lbochs> controller, Intent extras) {
        // The old activity goes through pause, stop and destroy in lifecycle order before the new
        // one is built, so the new launch sees only what the old one left on disk and in the
        // shadows.
        controller.pause().stop().destroy();
        return Harness.launch(extras);
    }

    private static Intent launched(String appName, File config, File workDir) {
        return new Intent().putExtra("launched", true).putExtra("appName", appName)
                .putExtra("cfgFilePath", config.getPath()).putExtra("workingDirPath", workDir.getPath() + "/");
    }

    private static String message(Dialog dialog) {
        // getMessage may return null; String.valueOf turns it into the text "null", so a missing
        // message fails an assertEquals with a readable value instead of a NullPointerException.
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    /** The last shown dialog with this title (the menu may be up above it). */
    private static AlertDialog shownDialog(String title) {
        // Every shown dialog is scanned and the last match is kept, so when the same title was
        // shown more than once the newest one is returned.
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                found = (AlertDialog) dialog;
        // The title is passed as the assertion message, so a failure names the dialog that was
        // never shown.
        assertNotNull(title, found);
        return found;
    }

    private static ProgressDialog progressShown(String text) {
        // Returns null rather than failing, so callers can assert either presence or absence; the
        // cast to AlertDialog works because ProgressDialog is an AlertDialog, and it gives access
        // to the shadow's message.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
                return (ProgressDialog) dialog;
        return null;
    }

    /** Taps the row of this name in the file picker. */
    private static void pickEntry(AlertDialog dialog, String name) {
        // Every row of the picker's adapter is taken to be a FilePicker.FileEntry; a row of
        // another type would throw ClassCastException here.
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((FilePicker.FileEntry) adapter.getItem(i)).name.equals(name)) {
                shadowOf(dialog).clickOnItem(i);
                // Idling the looper lets the picker's click handler run, so a folder row has
                // already opened its next picker before the caller asks for
                // Harness.latestDialog().
                Harness.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    @Test
    public void firstStartInstallsTheAssetsAndASecondStartNothing() throws Exception {
        ActivityController<Lbochs> controller = Harness.launch(null);
        Lbochs lbochs = controller.get();
        assertTrue(lbochs.started);
        assertNotNull(progressShown("初始化中...请稍后"));
        File files = app.getFilesDir();
        assertTrue(new File(files, "bios/BIOS-lanmetec-latest").isFile());
        assertTrue(new File(files, "bios/VGABIOS-lgpl-latest-cirrus").isFile());
        File help = new File(files, "bxrc.txt");
        assertTrue(help.isFile());
        String defaultConfig = new File(app.getExternalFilesDir(null), "lbochs.bxrc").getAbsolutePath();
        assertEquals(defaultConfig, lbochs.configPath);
        assertTrue(read(new File(defaultConfig)).contains("floppya: 1_44=\"FREEDOS.FD\""));
        // the images that the default config names are where it finds them: in the working dir
        for (String image : new String[]{"FREEDOS.FD", "CDROM.ISO", "LBOCHS.HD", "DISKFAT"})
            assertTrue(image, new File(lbochs.toAbsolutePath(image)).exists());
        assertTrue(new File(lbochs.toAbsolutePath("DISKFAT"), "README.TXT").isFile());
        // config.cfg holds just the chosen config path, with no newline, since the comparison is
        // for exact equality.
        assertEquals(defaultConfig, read(new File(files, "config.cfg")));
        // No saved-state folder exists yet, so the engine gets exactly these three arguments and
        // no "-r" pair.
        assertArrayEquals(new String[]{"-q", "-f", defaultConfig}, ShadowSDLActivity.mainArguments);

        // same version and ABI: nothing is installed again
        write(help, "my notes");
        Files.write(new File(defaultConfig).toPath(), "# mine\n".getBytes(), StandardOpenOption.APPEND);
        // The number of dialogs shown so far marks where the second start begins, so the loop
        // below checks only its dialogs.
        int progressCount = ShadowDialog.getShownDialogs().size();
        lbochs = restart(controller, null).get();
        assertTrue(lbochs.started);
        assertEquals("my notes", read(help));
        assertTrue(read(new File(defaultConfig)).endsWith("# mine\n"));
        assertFalse(new File(defaultConfig + ".old").exists());
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(progressCount, ShadowDialog.getShownDialogs().size()))
            assertFalse(dialog instanceof ProgressDialog);
    }

    @Test
    public void aNewVersionOrAbiInstallsAgain() throws Exception {
        ActivityController<Lbochs> controller = Harness.launch(null);
        File files = app.getFilesDir();
        File record = new File(files, AssetInstaller.RECORD_FILE);
        File help = new File(files, "bxrc.txt");
        String helpText = read(help);
        String defaultConfig = controller.get().configPath;
        Files.write(new File(defaultConfig).toPath(), "# mine\n".getBytes(), StandardOpenOption.APPEND);
        controller.get().settingsStore.put("cpu", "586");

        // an older version was installed last: the assets come again, the old config is kept aside
        // and the settings are reset
        write(help, "my notes");
        List<String> lines = Files.readAllLines(record.toPath());
        // The test treats the record's first line as the installed version and its second line as
        // the ABI; writing an older version here forces a reinstall on the next start.
        lines.set(0, "0.9");
        Files.write(record.toPath(), lines);
        controller = restart(controller, null);
        Lbochs lbochs = controller.get();
        assertEquals(helpText, read(help));
        // The user's edited config survives only in the ".old" copy, while the new default config
        // no longer has the marker line.
        assertTrue(read(new File(defaultConfig + ".old")).endsWith("# mine\n"));
        assertFalse(read(new File(defaultConfig)).contains("# mine"));
        assertTrue(ShadowToast.showedToast("Old config file renamed"));
        assertEquals("686", lbochs.getCpuModel());

        // another ABI was installed for last
        write(help, "my notes");
        lines = Files.readAllLines(record.toPath());
        // Only the ABI line differs now; the reinstall still restores the help text, and the toast
        // names the device's Build.CPU_ABI.
        lines.set(1, "mips");
        Files.write(record.toPath(), lines);
        lbochs = restart(controller, null).get();
        assertEquals(helpText, read(help));
        assertTrue(ShadowToast.showedToast(Build.CPU_ABI + " Target CPU"));
    }

    @Test
    public void aSavedStateIsRestoredUnderItsProgress() throws Exception {
        // The presence of this folder in the external files folder makes the launch add "-r" and
        // its absolute path to the engine arguments.
        File state = new File(app.getExternalFilesDir(null), "Lbochs");
        state.mkdirs();
        Lbochs lbochs = Harness.start();
        assertArrayEquals(new String[]{"-q", "-f", lbochs.configPath, "-r", state.getAbsolutePath()},
                ShadowSDLActivity.mainArguments);
        ProgressDialog progress = progressShown("恢复中...");
        assertNotNull(progress);
        // The restore progress dialog was shown and is already closed once the start has settled,
        // and no save progress dialog is left behind.
        assertFalse(progress.isShowing());
        assertNull(lbochs.saveProgressDialog);
    }

    @Test
    public void aMissingConfigFileFallsBackToTheDefault() throws Exception {
        ActivityController<Lbochs> controller = Harness.launch(null);
        String defaultConfig = controller.get().configPath;
        String gone = new File(app.getExternalFilesDir(null), "gone.bxrc").getAbsolutePath();
        // config.cfg now names a file that does not exist, so the next start has to fall back.
        write(new File(app.getFilesDir(), "config.cfg"), gone);
        Lbochs lbochs = restart(controller, null).get();
        assertEquals("配置文件" + gone + " not found!", message(shownDialog("MESSAGE")));
        assertEquals(defaultConfig, lbochs.configPath);
        // Index 1 and 2 of the engine arguments are the "-f" flag and the config path, as in the
        // full arrays checked by the first test.
        assertEquals("-f " + defaultConfig, ShadowSDLActivity.mainArguments[1] + " " + ShadowSDLActivity.mainArguments[2]);
        assertEquals(defaultConfig, read(new File(app.getFilesDir(), "config.cfg")));
    }

    @Test
    public void mediaMissingAtStartAreDisabled() throws Exception {
        ActivityController<Lbochs> controller = Harness.launch(null);
        Lbochs lbochs = controller.get();
        String gone = app.getExternalFilesDir(null).getAbsolutePath() + "/gone/";
        File floppy = new File(app.getExternalFilesDir(null), "here.img");
        write(floppy, "floppy");
        // Each replace depends on the exact lines of the bundled default config; if that text
        // changes, a replace silently does nothing and the assertions below fail instead.
        String config = Harness.readConfig(lbochs)
                .replace("floppya: 1_44=\"FREEDOS.FD\", status=ejected", "floppya: 1_44=\"" + floppy + "\", status=inserted")
                .replace("#ata0-master: type=disk, path=\"LBOCHS.HD\"", "ata0-master: type=disk, path=\"" + gone + "hd.img\"")
                .replace("#ata0-slave: type=disk, path=\"DISKFAT\"", "ata0-slave: type=disk, path=\"" + gone + "shared\"")
                .replace("path=\"CDROM.ISO\", status=ejected", "path=\"" + gone + "cd.iso\", status=inserted")
                .replace("#ata1-slave: type=disk, path=\"DISK2.HD\"", "ata1-slave: type=disk, path=\"" + gone + "hd2.img\"");
        Harness.writeConfig(lbochs, config);
        controller = restart(controller, null);
        lbochs = controller.get();
        String result = Harness.readConfig(lbochs);
        // A missing disk is disabled by commenting its line out with "#", while a missing CD keeps
        // its line and is switched to status=ejected.
        assertTrue(result, result.contains("#ata0-master: type=disk, path=\"" + gone + "hd.img\""));
        assertTrue(result, result.contains("#ata0-slave: type=disk, path=\"" + gone + "shared\""));
        assertTrue(result, result.contains("#ata1-slave: type=disk, path=\"" + gone + "hd2.img\""));
        assertTrue(result, result.contains("ata1-master: type=cdrom, path=\"" + gone + "cd.iso\", status=ejected"));
        // the floppy whose file is there stays inserted
        assertTrue(result, result.contains("floppya: 1_44=\"" + floppy + "\", status=inserted"));
        assertTrue(ShadowToast.showedToast("Invalid disk - disabled"));
        assertTrue(ShadowToast.showedToast("Invalid CD - disabled"));
        assertTrue(ShadowToast.showedToast("Invalid shared disk - disabled"));
        assertFalse(ShadowToast.showedToast("Invalid floppy - disabled"));

        // then the floppy goes too
        floppy.delete();
        lbochs = restart(controller, null).get();
        assertTrue(Harness.readConfig(lbochs).contains("floppya: 1_44=\"" + floppy + "\", status=ejected"));
        assertTrue(ShadowToast.showedToast("Invalid floppy - disabled"));
    }

    @Test
    public void aLaunchFromAnIntentUsesItsConfigDirCpuAndSettings() throws Exception {
        File config = new File(app.getExternalFilesDir(null), "vm/pc.bxrc");
        config.getParentFile().mkdirs();
        File workDir = new File(app.getExternalFilesDir(null), "work");
        // The bundled asset config is copied so that the launched VM has a complete, valid config
        // in a folder of its own.
        Files.copy(app.getAssets().open("lbochs.bxrc"), config.toPath());
        workDir.mkdirs();
        Intent extras = launched("TestPC", config, workDir).putExtra("CPU", "586").putExtra("about", "Packed for tests");
        ActivityController<Lbochs> controller = Harness.launch(extras);
        Lbochs lbochs = controller.get();
        assertTrue(lbochs.started);
        assertEquals(config.getPath(), lbochs.configPath);
        assertEquals(config.getPath(), ShadowSDLActivity.mainArguments[2]);
        assertEquals(workDir.getPath() + "/", lbochs.workingDir);
        // The CPU extra chooses which native library SDL loads: "586" here gives liblbochs586.so.
        assertEquals("liblbochs586.so", SDLActivity.mMainLibrary);
        // The settings file is named after the appName extra, and the default settings.dat is
        // never created for such a launch.
        File settings = new File(app.getFilesDir(), "settings_TestPC.dat");
        assertEquals(settings.getAbsolutePath(), lbochs.settingsStore.filePath);
        assertTrue(settings.exists());
        assertFalse(new File(app.getFilesDir(), "settings.dat").exists());
        // This menu path opens the About dialog, whose title gains the app name and whose message
        // carries the about extra on a line of its own.
        Harness.menu(lbochs, 999100, 999120);
        AlertDialog about = Harness.latestDialog();
        assertEquals("Lbochs 1.0 - TestPC", String.valueOf(shadowOf(about).getTitle()));
        assertTrue(message(about).contains("\nPacked for tests\n"));

        // resetConfig deletes that settings file
        lbochs.settingsStore.put("useQwerty", "false");
        lbochs = restart(controller, extras.putExtra("resetConfig", true)).get();
        // After the reset launch the stored key is absent and the field is back at its default of
        // true.
        assertNull(lbochs.settingsStore.properties.getProperty("useQwerty"));
        assertTrue(lbochs.useQwerty);
    }

    @Test
    public void vMediaIsMountedOrLocated() throws Exception {
        File workDir = new File(app.getExternalFilesDir(null), "work");
        File config = new File(workDir, "pc.bxrc");
        File other = new File(workDir, "other.iso");
        write(other, "cd");
        String cdConfig = "display_library: sdl2\nclock: sync=realtime\n"
                + "ata1-master: type=cdrom, path=\"" + other + "\", status=inserted\n";
        // an empty drive takes it too
        write(config, cdConfig.replace("inserted", "ejected"));
        write(new File(workDir, "game.iso"), "cd");
        // The vMedia name is relative; found in the working folder, it is written into the CD
        // drive's line as inserted and handed to the engine as the ata.1.master.path parameter.
        ActivityController<Lbochs> controller = Harness.launch(launched("Game", config, workDir).putExtra("vMedia", "game.iso"));
        assertTrue(read(config).contains("ata1-master: type=cdrom, path=\"game.iso\", status=inserted"));
        assertEquals("game.iso", ShadowJavaInterfaceLbochs.params.getProperty("ata.1.master.path"));

        // missing: the picker looks for it, and the picked file's folder becomes the working dir
        write(config, cdConfig.replace("inserted", "ejected"));
        new File(workDir, "game.iso").delete();
        write(new File(workDir, "sub/game.iso"), "cd");
        controller = restart(controller, launched("Game", config, workDir).putExtra("vMedia", "game.iso"));
        Lbochs lbochs = controller.get();
        // The picker's title names the missing file; tapping the folder row opens a second picker
        // for its contents, which becomes the latest dialog.
        pickEntry(shownDialog("Please select file: game.iso"), "sub");
        pickEntry(Harness.latestDialog(), "game.iso");
        String sub = new File(workDir, "sub").getAbsolutePath() + "/";
        assertEquals(sub, lbochs.workingDir);
        // The picked file's folder, with a trailing slash, is both the live working folder and a
        // stored setting, so later launches can reuse it.
        assertEquals(sub, lbochs.settingsStore.properties.getProperty("workingDir"));
        assertTrue(read(config).contains("ata1-master: type=cdrom, path=\"game.iso\", status=inserted"));
        assertFalse(lbochs.isFinishing());

        // the next launch works in that folder, over the intent's, and finds it there
        write(config, cdConfig);
        controller = restart(controller, launched("Game", config, workDir).putExtra("vMedia", "game.iso"));
        lbochs = controller.get();
        assertEquals(sub, lbochs.workingDir);
        assertTrue(read(config).contains("ata1-master: type=cdrom, path=\"game.iso\", status=inserted"));

        // cancelling the picker ends the app
        lbochs.settingsStore.put("workingDir", null);
        lbochs = restart(controller, launched("Game", config, workDir).putExtra("vMedia", "game.iso")).get();
        shownDialog("Please select file: game.iso").cancel();
        Harness.idle();
        assertTrue(lbochs.isFinishing());
    }

    @Test
    public void validityChecksStayInForce() throws Exception {
        // no date: no beta line
        ActivityController<Lbochs> controller = Harness.launch(null);
        Lbochs lbochs = controller.get();
        Harness.menu(lbochs, 999100, 999120);
        assertFalse(message(Harness.latestDialog()).contains("Beta"));
        assertEquals("Lbochs 1.0", String.valueOf(shadowOf(Harness.latestDialog()).getTitle()));

        // a date to come: About tells it
        ShadowValidityItf.setDate("2999/12/31");
        controller = restart(controller, null);
        lbochs = controller.get();
        assertFalse(lbochs.isFinishing());
        Harness.menu(lbochs, 999100, 999120);
        assertTrue(message(Harness.latestDialog()).contains("\nBeta version expires on 2999/12/31"));

        // a past date ends the session
        ShadowValidityItf.setDate("2001/01/01");
        controller = restart(controller, null);
        assertTrue(controller.get().isFinishing());
        // A session ended by the validity check leaves no SDL thread running.
        assertNull(SDLActivity.mSDLThread);
        // Reset before the next launch so that its refusal comes from the media checks alone and
        // not from the past date.
        ShadowValidityItf.reset();

        // a launch with media checks is refused
        File workDir = new File(app.getExternalFilesDir(null), "work");
        write(new File(workDir, "game.iso"), "cd");
        // The first activity's configPath still names the default config, which is a valid config
        // for this launch.
        controller = restart(controller, launched("Game", new File(lbochs.configPath), workDir)
                .putExtra("vMedia", "game.iso").putExtra("vMediaChecks", "12,34,x"));
        assertTrue(controller.get().isFinishing());
        // The shadow records the media name that was checked, showing the vMedia value reached the
        // validity check.
        assertEquals("game.iso", ShadowValidityItf.media);
    }

    @Test
    public void stopPausesAndNotifiesAndStartResumes() throws Exception {
        ActivityController<Lbochs> controller = Harness.launch(null);
        Lbochs lbochs = controller.get();
        // The menu may be up after start; it is closed first because with the menu shown the
        // native side is not paused on stop, as the end of this test shows.
        if (lbochs.menu.shown) lbochs.menu.dialog.cancel();
        Harness.idle();
        controller.pause().stop();
        assertTrue(ShadowJavaInterfaceLbochs.paused);
        assertTrue(ShadowSDLActivity.nativePaused);
        Intent service = shadowOf(lbochs).getNextStartedService();
        assertEquals(ActivityKeepAlive.class.getName(), service.getComponent().getClassName());

        // The intent recorded for the started service is used to build and start the service by
        // hand, after which its notification can be read from the manager.
        ServiceController<ActivityKeepAlive> keepAlive = Robolectric.buildService(ActivityKeepAlive.class, service).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Lbochs", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("System paused", notification.extras.getString(Notification.EXTRA_TEXT));
        // The paused icon is the small icon, and a large icon and the service's notification
        // channel must both exist.
        assertEquals(R.drawable.back_paused, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertNotNull(manager.getNotificationChannel(ActivityKeepAlive.CHANNEL_ID));

        // Coming back to the foreground stops the keep-alive service and unpauses both the Java
        // interface and the native side.
        controller.restart().start().resume();
        Harness.idle();
        assertEquals(ActivityKeepAlive.class.getName(), shadowOf(lbochs).getNextStoppedService().getComponent().getClassName());
        keepAlive.destroy();
        // Destroying the service removes its notification, leaving the manager with none posted.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertFalse(ShadowJavaInterfaceLbochs.paused);
        assertFalse(ShadowSDLActivity.nativePaused);

        // notifications turned off in the menu: nothing posted; with the menu up, SDL is not paused
        Harness.menu(lbochs, 999100, 999164, 999165, 999133);
        assertFalse(lbochs.useNotification);
        Harness.openMenu(lbochs);
        controller.pause().stop();
        assertTrue(ShadowJavaInterfaceLbochs.paused);
        assertFalse(ShadowSDLActivity.nativePaused);
        // With notifications off, stopping starts no keep-alive service at all.
        assertNull(shadowOf(lbochs).getNextStartedService());
    }

    @Test
    public void theEngineCallsIntoTheApp() throws Exception {
        Lbochs lbochs = Harness.start();
        int toasts = ShadowToast.shownToastCount();
        // Kinds 0 to 3 are sent, each with trailing newlines that the shown toast text no longer
        // has.
        for (int kind = 0; kind < 4; kind++) JavaInterface.toastMessage("kind " + kind + "\n\n", kind);
        Harness.idle();
        // kinds 0, 1 and 2 are shown, others not
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
        assertEquals("kind 2", ShadowToast.getTextOfLatestToast());

        // the engine's thread waits until the message is answered
        Thread caller = new Thread(() -> JavaInterface.dialogMessage("Disk full\n"));
        caller.start();
        Harness.await(() -> Harness.latestDialog() != null && message(Harness.latestDialog()).equals("Disk full"));
        AlertDialog dialog = Harness.latestDialog();
        assertEquals("Disk full", message(dialog));
        caller.join(200);
        // After 200 ms the caller is still blocked, since the dialog has not been answered yet.
        assertTrue(caller.isAlive());
        // Pressing the positive button releases the waiting thread, which then ends within the 5 s
        // join.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        caller.join(5000);
        assertFalse(caller.isAlive());

        // Showing the pointer enables the on-screen keyboard view and sets an arrow pointer on the
        // SDL surface; hiding it disables the view and sets a custom pointer.
        SDLActivityExtItf.setPointerIconVisible(true);
        assertTrue(lbochs.keyboardView.enabled);
        assertEquals(PointerIcon.TYPE_ARROW, SDLActivity.getSurface().getPointerIcon().getType());
        SDLActivityExtItf.setPointerIconVisible(false);
        assertFalse(lbochs.keyboardView.enabled);
        assertEquals(PointerIcon.TYPE_CUSTOM, SDLActivity.getSurface().getPointerIcon().getType());

        // An exit from the engine finishes the activity and leaves no SDL thread.
        SDLActivityExtItf.exit();
        assertTrue(lbochs.isFinishing());
        assertNull(SDLActivity.mSDLThread);
    }

    @Test
    public void dnsIsTheActiveNetworksFirstServer() throws Exception {
        Harness.start();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getByName("10.0.0.53"));
        link.addDnsServer(InetAddress.getByName("10.0.0.54"));
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), link);
        // Of the two servers on the active network's link, only the first is returned.
        assertEquals("10.0.0.53", JavaInterfaceLbochs.getDNS());

        // a network that reports none: a public resolver
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), new LinkProperties());
        // A link with no DNS servers makes getDNS fall back to a public resolver instead of null.
        assertEquals("8.8.8.8", JavaInterfaceLbochs.getDNS());

        // not connected, or no network: none
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), link);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setActiveNetworkInfo(info);
        assertNull(JavaInterfaceLbochs.getDNS());
        // Both a disconnected active network and an inactive default network give null.
        shadowOf(manager).setDefaultNetworkActive(false);
        assertNull(JavaInterfaceLbochs.getDNS());
    }
}
