/*
 * Drives the drive dialogs, disk-image tools and run menu through Robolectric, as a user would.
 * Each test starts the app with startOn, a shortcut intent that points at a vm.bxrc in its own
 * "vm" folder, and creates the image files it needs there. It then walks the menu by id and fills
 * the dialog that opens using the view-id helpers. Last, it checks the params pushed to the
 * shadowed native interface, the rewritten config, menu icons, and error messages shown in
 * AlertDialogs. Image-making jobs run in the background: tests wait for loadingDialog to become
 * null before checking files.
 */
package lb.myapp.lbochs;

import static lb.myapp.lbochs.Harness.idle;
import static lb.myapp.lbochs.Harness.latestDialog;
import static lb.myapp.lbochs.Harness.menu;
import static lb.myapp.lbochs.Harness.readConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import app.sdl.settings.FilePicker;
import app.sdl.settings.OptionsMenu;

import engine.ShadowJavaInterfaceLbochs;
import engine.ShadowSDLActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives, disk tools and the run menu, as a user runs them from the menu. */
@RunWith(RobolectricTestRunner.class)
public class DrivesTest {

    /**
     * A floppy drive line with no media inserted.
     */
    private static final String FLOPPY = "floppya: 1_44=\"a.fd\", status=ejected, write_protected=0\n";
    /**
     * An ejected CD-ROM line.
     */
    private static final String CDROM = "ata1-master: type=cdrom, path=\"cd.iso\", status=ejected\n";
    /**
     * A flat hard disk line with no geometry keys.
     */
    private static final String DISK = "ata0-master: type=disk, path=\"c.img\", mode=flat\n";

    /**
     * Set by startOn. Relative paths in configs and in expected messages resolve against this
     * folder.
     */
    private File vm;

    /** Starts Lbochs from a shortcut to a config in its own folder, with these 1.44M images there. */
    private Lbochs startOn(String config, String... images) throws Exception {
        // The folder sits in the app's external files directory. Images default to 1474560 bytes,
        // the size of a 1.44M floppy.
        vm = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "vm");
        vm.mkdirs();
        for (String image : images) image(image, 1474560);
        File cfg = new File(vm, "vm.bxrc");
        Files.write(cfg.toPath(), config.getBytes(StandardCharsets.UTF_8));
        return Harness.launch(new Intent().putExtra("shortcut", true).putExtra("cfgFilePath", cfg.getPath())
                .putExtra("appName", "vm")).get();
    }

    /**
     * setLength gives the file its size without writing any data. It extends or truncates a file
     * that already exists.
     */
    private void image(String name, long size) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(new File(vm, name), "rw")) {
            out.setLength(size);
        }
    }

    private static Dialog shown() {
        // Returns any Dialog, so it works for the custom-layout drive dialogs, which
        // latestDialog's AlertDialog type would not cover.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * setChecked fires the button's listeners. Inside a RadioGroup it also selects that button and
     * clears the others.
     */
    private static void check(Dialog dialog, int id) {
        ((CompoundButton) dialog.findViewById(id)).setChecked(true);
        idle();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    private static int checked(Dialog dialog, int group) {
        // -1 when no button in the group is checked.
        return ((RadioGroup) dialog.findViewById(group)).getCheckedRadioButtonId();
    }

    /** Taps the file of this name in the file picker that is shown. */
    private static void pickFile(String name) {
        AlertDialog picker = latestDialog();
        ListView list = picker.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FilePicker.FileEntry) list.getAdapter().getItem(i)).name.equals(name)) {
                shadowOf(picker).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no file " + name);
    }

    private static String message() {
        // Error texts shown by the dialogs are read from the latest AlertDialog. The result is
        // "null" when it has no message.
        return String.valueOf(shadowOf(latestDialog()).getMessage());
    }

    private static OptionsMenu.MenuItem item(Lbochs lbochs, int id) {
        // Returns null when the id is not in the current menu. Tests use this to assert that an
        // item is hidden.
        for (OptionsMenu.MenuItem item : lbochs.menu.items) if (item.id == id) return item;
        return null;
    }

    /** Taps row {@code row} of the geometry editor shown and enters the value; the editor comes back. */
    private static void editEntry(int row, String value) {
        shadowOf(latestDialog()).clickOnItem(row);
        idle();
        AlertDialog input = latestDialog();
        ((EditText) shadowOf(input).getView()).setText(value);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String row(int row) {
        return String.valueOf(latestDialog().getListView().getAdapter().getItem(row));
    }

    /** Closes the menu and opens it afresh at the root, then follows the ids. */
    private static void freshMenu(Lbochs lbochs, int... ids) {
        // Cancelling and resetting the menu state makes the next path start at the root and
        // rebuild the items from the current config.
        lbochs.menu.dialog.cancel();
        idle();
        lbochs.resetMenuState();
        menu(lbochs, ids);
    }

    private static String param(String name) {
        return ShadowJavaInterfaceLbochs.params.getProperty(name);
    }

    private static void setTotalMemory(long mb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Converts MB to bytes: 2048 becomes 2147483648.
        info.totalMem = mb * 1048576L;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(info);
    }

    @Test
    public void drivesMenuShowsTheMediaOfConfiguredDrives() throws Exception {
        Lbochs lbochs = startOn(FLOPPY.replace("ejected", "inserted") + CDROM.replace("ejected", "inserted"), "a.fd", "cd.iso");
        menu(lbochs, 999100, 999107);
        // An inserted status in the config gives the inserted icon.
        assertEquals(R.drawable.floppy_inserted, item(lbochs, 999109).icon);
        assertTrue(item(lbochs, 999109).enabled);
        assertEquals(R.drawable.cdrom_inserted, item(lbochs, 999110).icon);
        assertTrue(item(lbochs, 999110).enabled);
        // The create-floppy item is present while a floppy drive is configured.
        assertNotNull(item(lbochs, 999113));

        // "#" comments the CD-ROM line out.
        Harness.writeConfig(lbochs, FLOPPY + "#" + CDROM);
        freshMenu(lbochs, 999100, 999107);
        assertEquals(R.drawable.floppy, item(lbochs, 999109).icon);
        assertTrue(item(lbochs, 999109).enabled);
        assertEquals(R.drawable.cdrom, item(lbochs, 999110).icon);
        // An ejected floppy keeps a plain icon but stays enabled, while the commented-out CD-ROM
        // drive is disabled.
        assertFalse(item(lbochs, 999110).enabled);

        Harness.writeConfig(lbochs, CDROM);
        freshMenu(lbochs, 999100, 999107);
        assertFalse(item(lbochs, 999109).enabled);
        // With no floppy line, the floppy item is disabled and create-floppy is gone.
        assertNull(item(lbochs, 999113));

        Harness.writeConfig(lbochs, "#" + CDROM);
        freshMenu(lbochs, 999100);
        // With no active drive lines at all, the drives submenu itself is not offered.
        assertNull(item(lbochs, 999107));
    }

    @Test
    public void floppyDialogPicksAnImageAndInsertsIt() throws Exception {
        Lbochs lbochs = startOn(FLOPPY + CDROM, "a.fd");
        // 737280 bytes is the size of a 720K floppy.
        image("b.img", 737280);
        menu(lbochs, 999100, 999107, 999109);
        Dialog dialog = shown();
        assertEquals("a.fd", text(dialog, R.id.floppyPath));
        assertEquals(R.id.floppy144, checked(dialog, R.id.floppyType));
        assertEquals(R.id.floppyEjected, checked(dialog, R.id.floppyStatus));

        click(dialog, R.id.floppyDialogSearch);
        pickFile("b.img");
        assertEquals("b.img", text(dialog, R.id.floppyPath));
        // The floppy type radio follows the picked file's size.
        assertEquals(R.id.floppy720, checked(dialog, R.id.floppyType));
        check(dialog, R.id.floppyInserted);
        check(dialog, R.id.floppyReadonly);
        // OK pushes path, type, status and read-only to the emulator and rewrites the line under
        // the 720k key.
        click(dialog, R.id.dialogOk);

        assertFalse(dialog.isShowing());
        assertEquals("b.img", param("floppy.0.path"));
        assertEquals("14", param("floppy.0.type"));
        assertEquals("1", param("floppy.0.status"));
        assertEquals("true", param("floppy.0.readonly"));
        assertTrue(readConfig(lbochs), readConfig(lbochs).contains("floppya: 720k=\"b.img\", status=inserted, write_protected=1\n"));
        // The menu stays shown after the dialog closes, with the floppy icon updated.
        assertTrue(lbochs.menu.shown);
        assertEquals(R.drawable.floppy_inserted, item(lbochs, 999109).icon);
    }

    @Test
    public void floppyOkNeedsAnExistingFileWhenInsertedAndAType() throws Exception {
        Lbochs lbochs = startOn("floppya: status=ejected\n");
        ShadowJavaInterfaceLbochs.params.setProperty("floppy.0.type", "11"); // 1.2M, which the dialog does not list
        menu(lbochs, 999100, 999107, 999109);
        Dialog dialog = shown();
        // The type in the params is not one the dialog lists, so no type button is checked.
        assertEquals(-1, checked(dialog, R.id.floppyType));
        check(dialog, R.id.floppyInserted);
        type(dialog, R.id.floppyPath, "none.fd");
        click(dialog, R.id.dialogOk);
        // Checks run in order: an inserted floppy needs an existing file, resolved against the vm
        // folder.
        assertEquals("File does not exist:\n" + new File(vm, "none.fd"), message());
        click(dialog, R.id.floppyDialogClearPath);
        click(dialog, R.id.dialogOk);
        // An empty path is refused while inserted.
        assertEquals("File name is null", message());
        check(dialog, R.id.floppyEjected);
        click(dialog, R.id.dialogOk);
        // Even when ejected, a type is required.
        assertEquals("Floppy type not specified", message());

        assertTrue(dialog.isShowing());
        assertEquals("floppya: status=ejected\n", readConfig(lbochs));
        // None of the refused attempts changed the config or the status param.
        assertEquals("0", param("floppy.0.status"));
    }

    @Test
    public void cdromDialogInsertsADisc() throws Exception {
        Lbochs lbochs = startOn(CDROM, "cd.iso", "other.iso");
        menu(lbochs, 999100, 999107, 999110);
        Dialog dialog = shown();
        assertEquals("cd.iso", text(dialog, R.id.cdromPath));
        assertEquals(R.id.cdromEjected, checked(dialog, R.id.cdromStatus));
        click(dialog, R.id.cdromDialogSearch);
        pickFile("other.iso");
        check(dialog, R.id.cdromInserted);
        click(dialog, R.id.dialogOk);

        assertEquals("other.iso", param("ata.1.master.path"));
        assertEquals("1", param("ata.1.master.status"));
        assertEquals("ata1-master: type=cdrom, path=\"other.iso\", status=inserted\n", readConfig(lbochs));
        assertEquals(R.drawable.cdrom_inserted, item(lbochs, 999110).icon);
    }

    @Test
    public void cdromDialogNeedsADriveAndAnInsertedDiscAFile() throws Exception {
        Lbochs lbochs = startOn("#" + CDROM);
        Harness.writeConfig(lbochs, CDROM);
        menu(lbochs, 999100, 999107, 999110);
        // The drive was commented out at start. The menu still reports no CD-ROM after the file is
        // uncommented, so the check uses the drives read at start, not the current file.
        assertEquals("No CDROM configured", message());

        // No images are passed here, so cd.iso does not exist.
        lbochs = startOn(CDROM);
        menu(lbochs, 999100, 999107, 999110);
        Dialog dialog = shown();
        check(dialog, R.id.cdromInserted);
        click(dialog, R.id.dialogOk);
        assertEquals("File does not exist:\n" + new File(vm, "cd.iso"), message());
        assertTrue(dialog.isShowing());
        assertEquals(CDROM, readConfig(lbochs));
    }

    @Test
    public void hardDiskDialogsWriteTheMasterAndSlaveLines() throws Exception {
        // Both disk lines start commented out, and the dialog shows them as disabled. Enabling
        // uncomments the line.
        Lbochs lbochs = startOn("#ata0-master: type=disk, path=\"c.img\", mode=flat, cylinders=10, heads=16, spt=63\n"
                + "#ata1-slave: type=disk, path=\"d.hd\", mode=growing\n" + FLOPPY, "c.img", "d.hd", "e.vdi");
        menu(lbochs, 999100, 999107, 999108, 999111);
        Dialog dialog = shown();
        assertEquals("c.img", text(dialog, R.id.hdPath));
        assertEquals(R.id.hdFlat, checked(dialog, R.id.hdType));
        assertEquals(R.id.hdDisabled, checked(dialog, R.id.hdStatus));
        check(dialog, R.id.hdEnabled);
        click(dialog, R.id.hdGeometry);
        assertEquals("cylinders = 10", row(0));
        // The first geometry row is cylinders. 10 becomes 20 here, and the editor's positive
        // button then closes it.
        editEntry(0, "20");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        click(dialog, R.id.dialogOk);
        assertTrue(readConfig(lbochs), readConfig(lbochs).startsWith(
                "ata0-master: type=disk, path=\"c.img\", mode=flat, cylinders=20, heads=16, spt=63\n"));
        assertEquals(R.drawable.disk_inserted, item(lbochs, 999111).icon);

        Harness.pick(lbochs, 999112);
        dialog = shown();
        assertEquals("d.hd", text(dialog, R.id.hdPath));
        assertEquals(R.id.hdGrowing, checked(dialog, R.id.hdType));
        // Geometry only applies to some formats, and growing images disable it.
        assertFalse(dialog.findViewById(R.id.hdGeometry).isEnabled());
        click(dialog, R.id.hdDialogSearch);
        pickFile("e.vdi");
        // Picking a .vdi file selects the matching format button.
        assertEquals(R.id.hdVdi, checked(dialog, R.id.hdType));
        check(dialog, R.id.hdEnabled);
        click(dialog, R.id.dialogOk);
        // The vdi button is written as mode=vbox on the slave line.
        assertTrue(readConfig(lbochs), readConfig(lbochs).contains("\nata1-slave: type=disk, path=\"e.vdi\", mode=vbox\n"));
        assertEquals(R.drawable.disk_inserted, item(lbochs, 999112).icon);
    }

    @Test
    public void hardDiskOkNeedsAFileAndAFormatWhenEnabledAndAWholeGeometry() throws Exception {
        String config = DISK.replace("flat", "undoable") + FLOPPY;
        Lbochs lbochs = startOn(config, "c.img");
        menu(lbochs, 999100, 999107, 999108, 999111);
        Dialog dialog = shown();
        // undoable is not among the listed formats, so no format button is checked.
        assertEquals(-1, checked(dialog, R.id.hdType));
        click(dialog, R.id.dialogOk);
        // Checks run in order: format, then an existing file, then a non-empty name.
        assertEquals("Disk format not specified", message());
        type(dialog, R.id.hdPath, "none.img");
        click(dialog, R.id.dialogOk);
        assertEquals("File does not exist:\n" + new File(vm, "none.img"), message());
        click(dialog, R.id.hdDialogClearPath);
        click(dialog, R.id.dialogOk);
        assertEquals("File name is null", message());
        // No refused attempt changes the file.
        assertEquals(config, readConfig(lbochs));

        check(dialog, R.id.hdDisabled);
        check(dialog, R.id.hdFlat);
        click(dialog, R.id.hdGeometry);
        editEntry(0, "20");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        click(dialog, R.id.dialogOk);
        // Only cylinders was set, since DISK has no heads or spt. A partial geometry is refused
        // even for a disabled disk.
        assertEquals("Wrong disk geometry", message());
        assertEquals(config, readConfig(lbochs));
    }

    @Test
    public void sharedDiskDialogTurnsTheSizeIntoGeometry() throws Exception {
        // as a start leaves a shared disk whose folder is gone: no path, no geometry
        Lbochs lbochs = startOn("#ata0-slave: type=disk, mode=vvfat\n" + FLOPPY);
        // The folder is made after the start, so the dialog opens with an empty path.
        new File(vm, "share").mkdir();
        menu(lbochs, 999100, 999107, 999108, 999116);
        Dialog dialog = shown();
        assertEquals("", text(dialog, R.id.dirPath));
        click(dialog, R.id.dirDialogSearch);
        pickFile("share");
        // A folder is confirmed with the picker's positive button, not by tapping it.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("share", text(dialog, R.id.dirPath));
        assertEquals(R.id.dirDisabled, checked(dialog, R.id.dirStatus));
        check(dialog, R.id.dirEnabled);
        click(dialog, R.id.hdGeometry);
        editEntry(0, "520");
        editEntry(1, "16");
        editEntry(2, "63");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The size comes from cylinders × heads × sectors × 512 bytes, rounded down to whole MB:
        // 520 × 16 × 63 × 512 = 268369920 bytes, which shows as 255M.
        assertEquals("255M", text(dialog, R.id.dirSize));
        type(dialog, R.id.dirSize, "1G");
        click(dialog, R.id.hdGeometry);
        // Typing a size and reopening the editor derives cylinders from it: 1073741824 / (16 × 63
        // × 512) = 2080.5, kept as 2080.
        assertEquals("cylinders = 2080", row(0));
        assertEquals("heads = 16", row(1));
        editEntry(0, "1040");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // 1040 × 16 × 63 × 512 = 536739840 bytes, which shows as 511M.
        assertEquals("511M", text(dialog, R.id.dirSize));
        click(dialog, R.id.dialogOk);

        // The line is uncommented, and path and geometry are appended after mode.
        assertEquals("ata0-slave: type=disk, mode=vvfat, path=\"share\", cylinders=1040, heads=16, spt=63\n" + FLOPPY, readConfig(lbochs));
        assertEquals(R.drawable.shared_disk_enabled, item(lbochs, 999116).icon);
    }

    @Test
    public void sharedDiskNeedsAnExistingFolderAndASizeFrom128MTo128G() throws Exception {
        String config = "#ata0-slave: type=disk, path=\"share\", mode=vvfat\n" + FLOPPY;
        Lbochs lbochs = startOn(config, "file.img");
        menu(lbochs, 999100, 999107, 999108, 999116);
        Dialog dialog = shown();
        check(dialog, R.id.dirEnabled);
        click(dialog, R.id.dialogOk);
        // While enabled, the path must be an existing directory and must not be empty.
        assertEquals("Directory does not exist:\n" + new File(vm, "share"), message());
        type(dialog, R.id.dirPath, "file.img");
        click(dialog, R.id.dialogOk);
        assertEquals("Not a directory:\n" + new File(vm, "file.img"), message());
        type(dialog, R.id.dirPath, "");
        click(dialog, R.id.dialogOk);
        assertEquals("Directory name is null", message());

        check(dialog, R.id.dirDisabled);
        type(dialog, R.id.dirSize, "64M");
        click(dialog, R.id.dialogOk);
        // The size is checked even when disabled, and 64M is below the range.
        assertEquals("Size must be >=128M and <=128G", message());
        type(dialog, R.id.dirSize, "129G");
        click(dialog, R.id.hdGeometry);
        // Opening the geometry editor also applies the range check.
        assertEquals("Size must be >=128M and <=128G", message());
        type(dialog, R.id.dirSize, "2T");
        click(dialog, R.id.dialogOk);
        // Only the M and G units are accepted.
        assertEquals("Size must be a number + M or G", message());
        assertEquals(config, readConfig(lbochs));
    }

    @Test
    public void createFloppyMakesTheImage() throws Exception {
        Lbochs lbochs = startOn(FLOPPY, "a.fd");
        menu(lbochs, 999100, 999107, 999113);
        Dialog dialog = shown();
        type(dialog, R.id.floppyPath, "new.fd");
        check(dialog, R.id.floppy288);
        click(dialog, R.id.dialogOk);
        Harness.await(() -> lbochs.loadingDialog == null);
        // 2.88M is 2949120 bytes.
        assertEquals(2949120, new File(vm, "new.fd").length());
        assertEquals("Floppy created", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createFloppyRefusesAnEmptyNameAnExistingFileAndAFolder() throws Exception {
        Lbochs lbochs = startOn(FLOPPY, "a.fd");
        new File(vm, "dir").mkdir();
        menu(lbochs, 999100, 999107, 999113);
        Dialog dialog = shown();
        type(dialog, R.id.floppyPath, "");
        click(dialog, R.id.dialogOk);
        assertEquals("Path name is empty", message());
        type(dialog, R.id.floppyPath, "a.fd");
        click(dialog, R.id.dialogOk);
        assertEquals("File already exists:\n" + new File(vm, "a.fd"), message());
        AlertDialog last = latestDialog();
        type(dialog, R.id.floppyPath, "dir");
        click(dialog, R.id.dialogOk);
        // A folder name shows no new message dialog, and no image is made.
        assertSame(last, latestDialog());
        assertTrue(ShadowJavaInterfaceLbochs.bximageCalls.isEmpty());
        // The existing a.fd keeps its original size.
        assertEquals(1474560, new File(vm, "a.fd").length());
    }

    @Test
    public void createHardDiskMakesTheImageInTheChosenFormat() throws Exception {
        Lbochs lbochs = startOn(DISK + FLOPPY, "c.img");
        menu(lbochs, 999100, 999107, 999108, 999114);
        Dialog dialog = shown();
        check(dialog, R.id.hdVmdk);
        // Choosing a format fills in a default name with that format's extension.
        assertEquals("disk.vmdk", text(dialog, R.id.hdPath));
        type(dialog, R.id.hdSize, "10");
        click(dialog, R.id.dialogOk);
        Harness.await(() -> lbochs.loadingDialog == null);
        // The size is in MB: 10 gives 10485760 bytes.
        assertEquals(10 * 1048576, new File(vm, "disk.vmdk").length());
        // The format reaches the image tool as the fourth argument of its first call.
        assertEquals("-imgmode=vmware4", ShadowJavaInterfaceLbochs.bximageCalls.get(0)[3]);
        assertEquals("Hard Disk created", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createHardDiskNeedsANumericSizeAndANewName() throws Exception {
        Lbochs lbochs = startOn(DISK + FLOPPY, "c.img");
        menu(lbochs, 999100, 999107, 999108, 999114);
        Dialog dialog = shown();
        check(dialog, R.id.hdFlat);
        click(dialog, R.id.dialogOk);
        // Checks run in order: a size is needed, it must be numeric, and the name must be new.
        assertEquals("No size specified", message());
        type(dialog, R.id.hdSize, "ten");
        click(dialog, R.id.dialogOk);
        assertEquals("Value format error", message());
        type(dialog, R.id.hdPath, "c.img");
        click(dialog, R.id.dialogOk);
        assertEquals("File already exists:\n" + new File(vm, "c.img"), message());
        assertTrue(ShadowJavaInterfaceLbochs.bximageCalls.isEmpty());
    }

    @Test
    public void convertDiskCopiesAnUnmountedImage() throws Exception {
        setTotalMemory(2048);
        Lbochs lbochs = startOn(DISK + FLOPPY, "c.img", "x.img");
        menu(lbochs, 999100, 999107, 999108, 999115);
        Dialog dialog = shown();
        click(dialog, R.id.sourceHdDialogSearch);
        pickFile("c.img");
        // An image used by the running config is refused as a conversion source.
        assertEquals("Sorry, disk is mounted:\n" + new File(vm, "c.img"), message());
        click(dialog, R.id.sourceHdDialogSearch);
        pickFile("x.img");
        assertEquals("x.img", text(dialog, R.id.sourceHdPath));
        // The destination name is "new_" plus the source name.
        assertEquals("new_x.img", text(dialog, R.id.destHdName));
        check(dialog, R.id.hdVpc);
        // Choosing a format swaps the destination's extension to match it.
        assertEquals("new_x.vhd", text(dialog, R.id.destHdName));
        click(dialog, R.id.dialogOk);
        Harness.await(() -> lbochs.loadingDialog == null);
        assertEquals(1474560, new File(vm, "new_x.vhd").length());
        assertEquals("转换终止", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void convertDiskRulesAndLowMemory() throws Exception {
        setTotalMemory(2048);
        Lbochs lbochs = startOn(DISK + FLOPPY, "c.img", "x.img");
        menu(lbochs, 999100, 999107, 999108, 999115);
        Dialog dialog = shown();
        type(dialog, R.id.sourceHdPath, "none.img");
        type(dialog, R.id.destHdName, "c.img");
        click(dialog, R.id.dialogOk);
        // Checks run in order: source exists, destination is new, format is chosen.
        assertEquals("Source file does not exist:\n" + new File(vm, "none.img"), message());
        type(dialog, R.id.sourceHdPath, "x.img");
        click(dialog, R.id.dialogOk);
        assertEquals("Destination file is invalid or already exists:\n" + new File(vm, "c.img"), message());
        type(dialog, R.id.destHdName, "y.img");
        click(dialog, R.id.dialogOk);
        assertEquals("Disk format not specified", message());
        assertTrue(ShadowJavaInterfaceLbochs.bximageCalls.isEmpty());

        setTotalMemory(1024);
        lbochs = startOn(DISK + FLOPPY);
        menu(lbochs, 999100, 999107, 999108);
        // With 1024 MB of device memory the convert item is disabled, while 2048 MB enables it.
        assertFalse(item(lbochs, 999115).enabled);
    }

    @Test
    public void runMenuSavesTheStateForTheNextStartAndResets() throws Exception {
        Lbochs lbochs = startOn(FLOPPY);
        menu(lbochs, 999121, 999122);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Saving the state creates a progress dialog, which is dismissed once the save ends.
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertTrue(new File(vm, "vm/state").exists());

        menu(lbochs, 999121, 999124);
        // The two reset items pass different flags to the native reset.
        assertEquals(Boolean.FALSE, ShadowJavaInterfaceLbochs.lastReset);
        menu(lbochs, 999121, 999123);
        assertEquals(Boolean.TRUE, ShadowJavaInterfaceLbochs.lastReset);

        lbochs = startOn(FLOPPY);
        assertTrue(lbochs.started);
        // The next start finds the saved state and passes its folder after -r, alongside the
        // config after -f.
        assertEquals(Arrays.asList("-q", "-f", new File(vm, "vm.bxrc").getPath(), "-r", new File(vm, "vm").getPath()),
                Arrays.asList(ShadowSDLActivity.mainArguments));
        // A start that restores state shows no save dialog.
        assertNull(lbochs.saveProgressDialog);
    }
}
