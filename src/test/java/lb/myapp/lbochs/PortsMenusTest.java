/*
 * Walks the serial, parallel and USB port dialogs with helpers shared from ConfigMenusTest and
 * Harness, and checks the lines written to the config file. Each test starts from the BASE config
 * written in setUp. Enabling a port type adds its plugin to plugin_ctrl and writes that type's
 * disabled entries. The port settings are checked after OK on the inner dialog and then on the
 * ports dialog kept from earlier.
 */
package lb.myapp.lbochs;

import static lb.myapp.lbochs.ConfigMenusTest.BASE;
import static lb.myapp.lbochs.ConfigMenusTest.chooseFile;
import static lb.myapp.lbochs.ConfigMenusTest.click;
import static lb.myapp.lbochs.ConfigMenusTest.ok;
import static lb.myapp.lbochs.ConfigMenusTest.rows;
import static lb.myapp.lbochs.ConfigMenusTest.type;
import static lb.myapp.lbochs.Harness.choose;
import static lb.myapp.lbochs.Harness.idle;
import static lb.myapp.lbochs.Harness.latestDialog;
import static lb.myapp.lbochs.Harness.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 端口: serial, parallel and USB ports, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class PortsMenusTest {
    Lbochs lb;

    @Before
    public void setUp() throws Exception {
        lb = Harness.start();
        // Writing BASE gives every test the same plugin_ctrl line, which enabling then extends.
        Harness.writeConfig(lb, BASE);
    }

    String line(String key) throws Exception {
        // Returns the first config line that starts with the key and a colon, or null if none
        // does. The colon stops the key from matching a longer key with the same start.
        for (String line : Harness.readConfig(lb).split("\n")) if (line.startsWith(key + ":")) return line;
        return null;
    }

    /**
     * Confirms a dialog held from earlier, because by then latestDialog returns an inner dialog.
     */
    static void okOn(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void serialPortsAreEnabledInOrderAndOkWritesTheirModeAndDev() throws Exception {
        menu(lb, 999100, 999117, 999134, 999177, 999174);
        assertEquals(Arrays.asList("ENABLED"), rows());
        choose("ENABLED");
        assertEquals("plugin_ctrl: unmapped=1, speaker=1, sb16=1, ne2k=1, serial=1", line("plugin_ctrl"));
        // Enabling serial ports writes com1 to com4 as disabled lines just before the mouse line.
        assertTrue(Harness.readConfig(lb).contains("com1: enabled=0\ncom2: enabled=0\ncom3: enabled=0\ncom4: enabled=0\nmouse:"));
        AlertDialog ports = latestDialog();
        assertEquals(Arrays.asList("ENABLED", "com1", "com2", "com3", "com4"), rows());
        choose("com2");
        choose("mode = ");
        choose("file");
        choose("dev = ");
        type("out.txt");
        ok();
        // The inner ok confirms com2's settings, and then the ports dialog is confirmed. After
        // that, com2 carries mode and dev while com1 stays disabled.
        okOn(ports);
        assertEquals("com2: enabled=1, mode=file, dev=out.txt", line("com2"));
        assertEquals("com1: enabled=0", line("com1"));
    }

    @Test
    public void parallelPortsAreEnabledAndOkWritesTheirFile() throws Exception {
        menu(lb, 999100, 999117, 999134, 999177, 999175);
        choose("ENABLED");
        assertEquals("plugin_ctrl: unmapped=1, speaker=1, sb16=1, ne2k=1, parallel=1", line("plugin_ctrl"));
        // The parallel ports are added the same way as the serial ones, with two disabled entries
        // ahead of the mouse line.
        assertTrue(Harness.readConfig(lb).contains("parport1: enabled=0\nparport2: enabled=0\nmouse:"));
        AlertDialog ports = latestDialog();
        choose("parport1");
        choose("file = ");
        type("lpt.txt");
        ok();
        okOn(ports);
        assertEquals("parport1: enabled=1, file=lpt.txt", line("parport1"));
        assertEquals("parport2: enabled=0", line("parport2"));
    }

    @Test
    public void usbPortsStoreADeviceOrADiskWithItsGeometry() throws Exception {
        // A one-byte file is enough for the file picker to list it.
        Files.write(new File(lb.workingDir, "usb.img").toPath(), new byte[1]);
        menu(lb, 999100, 999117, 999134, 999177, 999176);
        choose("ENABLED");
        assertEquals("plugin_ctrl: unmapped=1, speaker=1, sb16=1, ne2k=1, usb_uhci=1", line("plugin_ctrl"));
        AlertDialog ports = latestDialog();
        choose("usb_uhci");
        assertEquals(Arrays.asList("port1 = ", "port2 = "), rows());
        choose("port1 = ");
        // A port offers eight device kinds, and choosing disk, disk vvfat or cdrom opens a further
        // dialog.
        assertEquals(Arrays.asList("none", "mouse", "tablet", "keypad", "disk", "disk vvfat", "cdrom", "printer"), rows());
        choose("mouse");
        choose("port2 = ");
        choose("disk");
        Dialog disk = ShadowDialog.getLatestDialog();
        click(disk, R.id.hdDialogSearch);
        chooseFile("usb.img");
        click(disk, R.id.hdGeometry);
        choose("cylinders = ");
        type("20");
        choose("heads = ");
        type("16");
        choose("spt = ");
        type("63");
        ok();
        click(disk, R.id.dialogOk);
        // The row shows only the device and path. The geometry is written as options2 when the
        // config is saved.
        assertEquals(Arrays.asList("port1 = mouse", "port2 = disk::usb.img"), rows());
        // opened again, the flat format is chosen, and a typed path is the one stored
        Files.write(new File(lb.workingDir, "usb2.img").toPath(), new byte[1]);
        choose("port2 = disk::usb.img");
        choose("disk");
        disk = ShadowDialog.getLatestDialog();
        // Reopening a stored disk shows the flat type checked, and text typed into the path field
        // replaces the path picked before.
        assertEquals(R.id.hdFlat, ((RadioGroup) disk.findViewById(R.id.hdType)).getCheckedRadioButtonId());
        ((EditText) disk.findViewById(R.id.hdPath)).setText("usb2.img");
        click(disk, R.id.dialogOk);
        ok();
        okOn(ports);
        assertEquals("usb_uhci: enabled=1, port1=mouse, port2=disk::usb2.img, options2=\"cylinders=20,heads=16,spt=63\"",
                line("usb_uhci"));
    }

    @Test
    public void usbPortsStoreASharedDirWithItsSizeAndACdrom() throws Exception {
        new File(lb.workingDir, "share").mkdir();
        Files.write(new File(lb.workingDir, "cd.iso").toPath(), new byte[1]);
        // usb_uhci is already in plugin_ctrl and the config, so the ports dialog opens without the
        // ENABLED step.
        Harness.writeConfig(lb, BASE.replace("ne2k=1", "ne2k=1, usb_uhci=1") + "usb_uhci: enabled=0\n");
        menu(lb, 999100, 999117, 999134, 999177, 999176);
        AlertDialog ports = latestDialog();
        choose("usb_uhci");
        choose("port1 = ");
        choose("disk vvfat");
        Dialog shared = ShadowDialog.getLatestDialog();
        click(shared, R.id.dirDialogSearch);
        chooseFile("share");
        // ok closes the folder picker before the size is typed into the vvfat dialog.
        ok();
        ((EditText) shared.findViewById(R.id.dirSize)).setText("512M");
        click(shared, R.id.dialogOk);
        choose("port2 = ");
        choose("cdrom");
        Dialog cdrom = ShadowDialog.getLatestDialog();
        click(cdrom, R.id.cdromDialogSearch);
        chooseFile("cd.iso");
        click(cdrom, R.id.dialogOk);
        // opened again, the dialog shows the stored path; cleared, the drive is stored empty
        choose("port2 = cdrom:cd.iso");
        choose("cdrom");
        assertEquals("cd.iso", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.cdromPath)).getText().toString());
        click(ShadowDialog.getLatestDialog(), R.id.cdromDialogClearPath);
        click(ShadowDialog.getLatestDialog(), R.id.dialogOk);
        ok();
        okOn(ports);
        // The vvfat folder is stored with its size as options1, and the cleared cdrom is stored as
        // cdrom: with nothing after the colon.
        assertEquals("usb_uhci: enabled=1, port1=disk:vvfat:share, options1=size:512M, port2=cdrom:", line("usb_uhci"));
    }
}
