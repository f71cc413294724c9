/*
 * Drives the emulator's configuration menus through Robolectric, each test working on its own
 * config text. Each test starts the app through Harness and overwrites its config with BASE, or a
 * variant of it. It then walks a menu path by id with Harness.menu and works the dialog that opens
 * with the helpers below. Last, it checks the rewritten config line, the value pushed to the
 * shadowed native interface, or a toast. Every helper that confirms or clicks idles the main
 * looper afterwards, so posted work has run before the next assertion.
 */
package lb.myapp.lbochs;

import static lb.myapp.lbochs.Harness.choose;
import static lb.myapp.lbochs.Harness.idle;
import static lb.myapp.lbochs.Harness.latestDialog;
import static lb.myapp.lbochs.Harness.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.sdl.settings.FilePicker;
import app.sdl.settings.OptionsMenu;

import engine.ShadowJavaInterfaceLbochs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The emulated PC's configuration menus, run as a user runs them on a config file of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class ConfigMenusTest {
    /**
     * Expected strings in the tests are exact lines or prefixes of this text, so any edit here
     * changes many assertions. Line order matters too: some checks expect a newly added section to
     * sit just before "pci:".
     */
    static final String BASE = "plugin_ctrl: unmapped=1, speaker=1, sb16=1, ne2k=1\n"
            + "display_library: sdl2, options=\"st\"\n"
            + "cpu: model=p4_willamette, ips=50M, cpuid_limit_winnt=0\n"
            + "memory: guest=64, host=64\n"
            + "romimage: file=$BXSHARE/bios/BIOS-lanmetec-latest\n"
            + "vgaromimage: file=$BXSHARE/bios/VGABIOS-lgpl-latest-cirrus\n"
            + "vga: extension=cirrus, update_freq=10, realtime=1\n"
            + "floppya: 1_44=\"FREEDOS.FD\", status=ejected\n"
            + "boot: disk, cdrom\n"
            + "clock: sync=realtime, time0=local, rtc_sync=1\n"
            + "com1: enabled=1, mode=null\n"
            + "mouse: enabled=0, type=ps2\n"
            + "keyboard: type=mf, serial_delay=250, paste_delay=100000\n"
            + "speaker: enabled=1, mode=sound\n"
            + "sb16: enabled=1, wavemode=1, dmatimer=1000K\n"
            + "ne2k: enabled=1, card=0, type=isa, mac=b0:c4:28:00:00:00, ioaddr=0x320, irq=3, ethmod=slirp\n"
            + "pci: enabled=1, chipset=i440fx, slot1=cirrus\n";

    /**
     * A new instance is created for every test in setUp.
     */
    Lbochs lb;

    @Before
    public void setUp() throws Exception {
        lb = Harness.start();
        // The config is written after the start, so every test reads and edits BASE rather than
        // what a start might leave behind.
        Harness.writeConfig(lb, BASE);
    }

    /**
     * Depth-first, pre-order search. A matching view is returned before its children are looked
     * at, the first match wins, and null means no view of that type exists below.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T find(Class<T> type) {
        // Looks through the whole window of the most recent dialog, so it works for custom layouts
        // as well as AlertDialogs.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
    }

    static void ok() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Fills the first EditText found, which assumes the dialog has a single text field, then
     * confirms with the positive button.
     */
    static void type(String text) {
        find(EditText.class).setText(text);
        ok();
    }

    static void pickNumber(int value) {
        find(NumberPicker.class).setValue(value);
        ok();
    }

    static List<String> rows() {
        ListView list = latestDialog().getListView();
        List<String> rows = new ArrayList<>();
        // String.valueOf gives the text of each adapter item, and "null" for a null item.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    static String checkedRow() {
        // getCheckedItemPosition is -1 when nothing is checked, and get(-1) then throws. Use this
        // only on single-choice lists that have a checked row.
        return rows().get(latestDialog().getListView().getCheckedItemPosition());
    }

    /**
     * Matches FileEntry names exactly and fails the test with an AssertionError when the name is
     * not listed.
     */
    static void chooseFile(String name) {
        ListView list = latestDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FilePicker.FileEntry) list.getAdapter().getItem(i)).name.equals(name)) {
                shadowOf(latestDialog()).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no file " + name);
    }

    static void click(Dialog dialog, int viewId) {
        dialog.findViewById(viewId).performClick();
        idle();
    }

    String line(String key) throws Exception {
        // Requires the key to be followed directly by a colon, so a "#key:" line or a longer key
        // with the same prefix does not match. Returns null when no line matches.
        for (String line : Harness.readConfig(lb).split("\n")) if (line.startsWith(key + ":")) return line;
        return null;
    }

    static String param(String name) {
        // Reads values that the menus pushed to the running emulator through the shadowed native
        // interface.
        return ShadowJavaInterfaceLbochs.params.getProperty(name);
    }

    @Test
    public void guiThreadSwitchesBetweenMtAndSt() throws Exception {
        // The first call starts at the root id. Later calls in a test leave it out, because the
        // menu stays open at the submenu the previous pick returned to.
        menu(lb, 999100, 999117, 999132);
        assertEquals("display_library: sdl2, options=\"mt\"", line("display_library"));
        menu(lb, 999117, 999132);
        // The second toggle removes the options key entirely instead of writing options="st".
        assertEquals("display_library: sdl2", line("display_library"));
    }

    @Test
    public void cpuIpsReadsMKAndBareValuesAndWritesM() throws Exception {
        Harness.writeConfig(lb, BASE.replace("ips=50M", "ips=4000K"));
        menu(lb, 999100, 999117, 999127);
        // The field shows whole millions: 4000K = 4,000,000 shows as "4".
        assertEquals("4", find(EditText.class).getText().toString());
        type("2.5");
        // "2.5" is refused with a toast, and the cpu line keeps its original 4000K.
        assertEquals("Number format error", ShadowToast.getTextOfLatestToast());
        assertEquals("cpu: model=p4_willamette, ips=4000K, cpuid_limit_winnt=0", line("cpu"));
        type("80");
        // "80" is written back with an M suffix as 80M, whatever suffix the line had before.
        assertEquals("cpu: model=p4_willamette, ips=80M, cpuid_limit_winnt=0", line("cpu"));
        Harness.writeConfig(lb, BASE.replace("ips=50M", "ips=3000000"));
        menu(lb, 999117, 999127);
        // A bare count with no suffix is also read: 3000000 shows as "3".
        assertEquals("3", find(EditText.class).getText().toString());
    }

    @Test
    public void ramRefusesAValueOutOfRangeAndTakes4096OnA64BitHost() throws Exception {
        menu(lb, 999100, 999117, 999130);
        type("4097");
        // The range is 1..4096. 4097 is refused, and the dialog stays open for another try.
        assertEquals("Value must be >=1 and <=4096", ShadowToast.getTextOfLatestToast());
        assertTrue(latestDialog().isShowing());
        assertEquals("memory: guest=64, host=64", line("memory"));
        type("4096");
        // One accepted value sets both guest and host.
        assertEquals("memory: guest=4096, host=4096", line("memory"));
    }

    @Test
    public void clockSyncWritesOnlyAChange() throws Exception {
        menu(lb, 999100, 999117, 999128);
        assertEquals("realtime & rtcsync", checkedRow());
        choose("realtime & rtcsync");
        // Picking the row that is already checked leaves the file byte-for-byte unchanged.
        assertEquals(BASE, Harness.readConfig(lb));
        menu(lb, 999117, 999128);
        choose("slowdown");
        // Changing sync to slowdown also drops rtc_sync from the line.
        assertEquals("clock: sync=slowdown, time0=local", line("clock"));
    }

    @Test
    public void bootDateIsLocalUtcOrADateAndATimePickedInTurn() throws Exception {
        menu(lb, 999100, 999117, 999118, 999129);
        assertEquals(Arrays.asList("local", "utc", "CUSTOM (...)"), rows());
        choose("utc");
        // The zone keyword is written quoted, and sync and rtc_sync stay as they were.
        assertEquals("clock: sync=realtime, time0=\"utc\", rtc_sync=1", line("clock"));
        menu(lb, 999118, 999129);
        choose("CUSTOM (...)");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1999, 0, 2);
        ok();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(0, 30);
        ok();
        assertEquals("clock: sync=realtime, time0=\"Sat Jan 02 00:30:00 1999\", rtc_sync=1", line("clock"));
        assertEquals("配置启动时间设置为Sat Jan 02 00:30:00 1999", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootOrderIsRebuiltInFloppyCdromDiskOrder() throws Exception {
        menu(lb, 999100, 999107, 999131);
        ListView list = latestDialog().getListView();
        // Checks are read from "boot: disk, cdrom": floppy is unchecked, while cdrom and disk are
        // checked.
        assertFalse(list.isItemChecked(0));
        assertTrue(list.isItemChecked(1) && list.isItemChecked(2));
        choose("floppy");
        ok();
        // The line is rebuilt in the fixed order floppy, cdrom, disk, comma-joined without spaces,
        // whatever order the config had.
        assertEquals("boot: floppy,cdrom,disk", line("boot"));
    }

    @Test
    public void cpuLevelIsStoredAndAppliesItsRules() throws Exception {
        // Builds a config full of features that the 486 rules remove: voodoo, usb_uhci and es1370
        // plugins, cpu count and quantum, PCI slots, and an ne2k card on PCI.
        Harness.writeConfig(lb, BASE.replace("ne2k=1", "ne2k=1, voodoo=1, usb_uhci=1, es1370=1").replace("sb16=1, ", "")
                .replace("ips=50M", "count=1:2:1, quantum=8, ips=50M").replace("sb16: enabled=1", "es1370: enabled=1")
                .replace("type=isa, mac=b0:c4:28:00:00:00, ioaddr=0x320, irq=3", "type=pci, mac=b0:c4:28:00:00:00")
                .replace("slot1=cirrus", "slot1=cirrus, slot2=ne2k, slot3=voodoo")
                + "voodoo: enabled=1, model=voodoo1\nusb_uhci: enabled=1, port1=mouse\n");
        menu(lb, 999100, 999117, 999134, 999136, 999138);
        assertEquals("686", checkedRow());
        choose("486");
        // The model is stored for the next app start, as the toast says. The config is rewritten
        // at once.
        assertEquals("486", lb.getCpuModel());
        assertEquals("CPU will be a 486 on next app start.", ShadowToast.getTextOfLatestToast());
        String config = Harness.readConfig(lb);
        // Only the plugins kept for a 486 remain in plugin_ctrl.
        assertTrue(config, config.startsWith("plugin_ctrl: unmapped=1, speaker=1, ne2k=1\n"));
        // model, count and quantum are removed from the cpu line, and ips and cpuid_limit_winnt
        // are kept.
        assertEquals("cpu: ips=50M, cpuid_limit_winnt=0", line("cpu"));
        assertEquals("romimage: file=$BXSHARE/bios/BIOS-lanmetec-legacy", line("romimage"));
        assertEquals("pci: enabled=0, chipset=i440fx", line("pci"));
        // The network card goes back to ISA with ioaddr and irq restored. The es1370, voodoo and
        // usb_uhci sections are then removed entirely.
        assertEquals("ne2k: enabled=1, card=0, type=isa, mac=b0:c4:28:00:00:00, ioaddr=0x320, irq=3, ethmod=slirp", line("ne2k"));
        assertNull(line("es1370"));
        assertNull(line("voodoo"));
        assertNull(line("usb_uhci"));
    }

    @Test
    public void cpuModelQuantumAndCpuidLimit() throws Exception {
        menu(lb, 999100, 999117, 999134, 999136, 999139);
        assertEquals(Arrays.asList("Pentium II", "Pentium III", "Pentium IV", "Core Duo T2400", "Atom N270"), rows());
        // The checked row comes from model=p4_willamette in BASE.
        assertEquals("Pentium IV", checkedRow());
        choose("Core Duo T2400");
        // Choosing this model also inserts count=1:2:1 right after the model key.
        assertEquals("cpu: model=core_duo_t2400_yonah, count=1:2:1, ips=50M, cpuid_limit_winnt=0", line("cpu"));
        Harness.pick(lb, 999173);
        pickNumber(8);
        // quantum is inserted after count.
        assertEquals("cpu: model=core_duo_t2400_yonah, count=1:2:1, quantum=8, ips=50M, cpuid_limit_winnt=0", line("cpu"));
        menu(lb, 999136, 999173);
        // The later check shows that 16 leaves no quantum key in the line at all.
        pickNumber(16);
        menu(lb, 999136, 999140);
        // The cpuid limit item toggles the value from 0 to 1.
        assertEquals("cpu: model=core_duo_t2400_yonah, count=1:2:1, ips=50M, cpuid_limit_winnt=1", line("cpu"));
    }

    @Test
    public void biosChoicesFollowPciAndCustomPicksARomFile() throws Exception {
        // A one-byte file, so the file picker has a ROM to list.
        Files.write(new File(lb.workingDir, "my.rom").toPath(), new byte[1]);
        menu(lb, 999100, 999117, 999134, 999137, 999141);
        // With PCI enabled, the whole BIOS list is offered.
        assertEquals(Arrays.asList("LANMETEC LEGACY", "LANMETEC LATEST", "SEABIOS 1.7.0", "SEABIOS 1.8.0", "SEABIOS 1.13.0",
                "CUSTOM (...)"), rows());
        assertEquals("LANMETEC LATEST", checkedRow());
        choose("CUSTOM (...)");
        chooseFile("my.rom");
        // The custom choice writes the picked file's name as the romimage file.
        assertEquals("romimage: file=my.rom", line("romimage"));
        Harness.writeConfig(lb, Harness.readConfig(lb).replace("pci: enabled=1", "pci: enabled=0"));
        menu(lb, 999137, 999141);
        // With PCI disabled, only the legacy BIOS and the custom row remain. The custom row shows
        // the file currently set.
        assertEquals(Arrays.asList("LANMETEC LEGACY", "CUSTOM (my.rom)"), rows());
        assertEquals("CUSTOM (my.rom)", checkedRow());
        menu(lb, 999137, 999142);
        assertEquals(Arrays.asList("SVGA CIRRUS", "SVGA VESA VBE", "VGA", "CUSTOM (...)"), rows());
        assertEquals("SVGA CIRRUS", checkedRow());
        choose("VGA");
        // Each VGA BIOS choice writes its own vgaromimage file.
        assertEquals("vgaromimage: file=$BXSHARE/bios/VGABIOS-elpin-2.40", line("vgaromimage"));
    }

    @Test
    public void videoCardSetsItsRomSlotAndVoodoo() throws Exception {
        menu(lb, 999100, 999117, 999134, 999145, 999146);
        assertEquals(Arrays.asList("VGA Simple", "Cirrus CL5446", "VESA VBE", "Voodoo Banshee"), rows());
        choose("VESA VBE");
        assertEquals("vga: extension=vbe, update_freq=10, realtime=1", line("vga"));
        assertEquals("vgaromimage: file=$BXSHARE/bios/VGABIOS-lgpl-latest", line("vgaromimage"));
        // VESA VBE sets the extension, a ROM file without the cirrus suffix, and slot1=pcivga in
        // place of cirrus.
        assertEquals("pci: enabled=1, chipset=i440fx, slot1=pcivga", line("pci"));
        Harness.pick(lb, 999146);
        choose("Voodoo Banshee");
        // Voodoo Banshee warns by toast that its BIOS has to be set by hand.
        assertEquals("A Voodoo Banshee BIOS must be set in config", ShadowToast.getTextOfLatestToast());
        assertEquals("vga: extension=voodoo, update_freq=10, realtime=1", line("vga"));
        assertEquals("voodoo: enabled=1,model=banshee", line("voodoo"));
        // The voodoo section is written comma-joined without spaces, and the PCI slot is cleared.
        assertEquals("pci: enabled=1, chipset=i440fx", line("pci"));
    }

    @Test
    public void vgaFrequencyRealtimePciAndVoodoo() throws Exception {
        menu(lb, 999100, 999117, 999134, 999145, 999147);
        // The picker starts at the config's update_freq=10.
        assertEquals(10, find(NumberPicker.class).getValue());
        pickNumber(20);
        // The new frequency is pushed to the emulator and also written to the vga line, as the
        // next check shows.
        assertEquals("20", param("display.vga_update_frequency"));
        menu(lb, 999145, 999148);
        // The realtime item toggles realtime from 1 to 0.
        assertEquals("vga: extension=cirrus, update_freq=20, realtime=0", line("vga"));
        menu(lb, 999145, 999149);
        // This item removes slot1 from the pci line.
        assertEquals("pci: enabled=1, chipset=i440fx", line("pci"));
        menu(lb, 999145, 999167);
        // Enabling voodoo appends its plugin and writes a voodoo section with model voodoo1.
        assertEquals("plugin_ctrl: unmapped=1, speaker=1, sb16=1, ne2k=1, voodoo=1", line("plugin_ctrl"));
        assertEquals("voodoo: enabled=1,model=voodoo1", line("voodoo"));
        Harness.pick(lb, 999168);
        choose("voodoo2");
        assertEquals("voodoo: enabled=1,model=voodoo2", line("voodoo"));
    }

    @Test
    public void soundCardDmaTimerDynamicTimerAndSpeaker() throws Exception {
        menu(lb, 999100, 999117, 999134, 999150, 999152);
        // The picker counts in units of 100000: dmatimer=1000K = 1,000,000 shows as 10.
        assertEquals(10, find(NumberPicker.class).getValue());
        pickNumber(5);
        // 5 units = 500000, which is written to the config as 500K.
        assertEquals("500000", param("sound.sb16.dmatimer"));
        menu(lb, 999150, 999166);
        assertEquals("true", param("sound.sb16.dmadyn"));
        // The dynamic timer item pushes "true" and appends dmadyn=1 to the line.
        assertEquals("sb16: enabled=1, wavemode=1, dmatimer=500K, dmadyn=1", line("sb16"));
        menu(lb, 999150, 999153);
        assertEquals("plugin_ctrl: unmapped=1, speaker=0, sb16=1, ne2k=1", line("plugin_ctrl"));
        // Turning the speaker off sets its plugin to 0 and removes the speaker section.
        assertNull(line("speaker"));
        menu(lb, 999150, 999151);
        assertEquals(Arrays.asList("NONE", "Sound Blaster 16", "AudioPCI ES1370"), rows());
        choose("AudioPCI ES1370");
        // Switching cards drops the sb16 plugin and section and appends es1370 to plugin_ctrl.
        assertEquals("plugin_ctrl: unmapped=1, speaker=0, ne2k=1, es1370=1", line("plugin_ctrl"));
        assertNull(line("sb16"));
        // The new es1370 section is inserted just before the pci line.
        assertTrue(Harness.readConfig(lb).contains("es1370: enabled=1,wavemode=1,dmatimer=1000K\npci:"));
    }

    @Test
    public void serialMouseTakesAComPortAndTheTitleNotesAUsbMouse() throws Exception {
        Harness.writeConfig(lb, BASE + "usb_uhci: enabled=1, port1=mouse\n");
        menu(lb, 999100, 999117, 999134, 999135, 999143);
        // The title notes the USB mouse found in the usb_uhci line.
        assertEquals("鼠标类型 (USB)", shadowOf(latestDialog()).getTitle().toString());
        assertEquals("PS/2", checkedRow());
        choose("Serial");
        assertEquals("mouse: enabled=0,type=serial", line("mouse"));
        // Serial disables the PS/2-style mouse and puts the mouse on com1.
        assertEquals("com1: enabled=1, mode=mouse", line("com1"));
    }

    @Test
    public void keyboardDelaysKeepTheirRangesAndZeroMeansTheDefault() throws Exception {
        menu(lb, 999100, 999117, 999134, 999135, 999144);
        choose("Serial Delay = 250");
        type("2");
        // The range is 5..1000, so "2" is refused.
        assertEquals("Value must be >=5 and <=1000", ShadowToast.getTextOfLatestToast());
        type("0");
        assertEquals("250", param("keyboard_mouse.keyboard.serial_delay"));
        // 0 restores the default of 250 in the emulator and removes serial_delay from the config
        // line.
        assertEquals("keyboard: type=mf, paste_delay=100000", line("keyboard"));
        choose("Paste Delay = 100000");
        type("200000");
        assertEquals("200000", param("keyboard_mouse.keyboard.paste_delay"));
        // 200000 is written in K units as 200K.
        assertEquals("keyboard: type=mf, paste_delay=200K", line("keyboard"));
    }

    @Test
    public void networkCardAndHostNetwork() throws Exception {
        menu(lb, 999100, 999117, 999134, 999161, 999162);
        assertEquals(Arrays.asList("NONE", "NE2000 ISA", "NE2000 PCI", "E1000 (PCI)"), rows());
        assertEquals("NE2000 ISA", checkedRow());
        choose("NE2000 PCI");
        // NE2000 PCI drops ioaddr and irq and sets type=pci.
        assertEquals("ne2k: enabled=1, card=0, type=pci, mac=b0:c4:28:00:00:00, ethmod=slirp", line("ne2k"));
        // slot2 is claimed for the card.
        assertEquals("pci: enabled=1, chipset=i440fx, slot1=cirrus, slot2=ne2k", line("pci"));
        OptionsMenu.MenuItem slirp = Harness.pick(lb, 999163);
        assertFalse(slirp.checked);
        // The host-network item unchecks slirp and switches ethmod to vnet.
        assertEquals("ne2k: enabled=1, card=0, type=pci, mac=b0:c4:28:00:00:00, ethmod=vnet", line("ne2k"));
        menu(lb, 999161, 999162);
        choose("E1000 (PCI)");
        assertNull(line("ne2k"));
        // E1000 removes the ne2k section and plugin and appends e1000 to plugin_ctrl.
        assertEquals("plugin_ctrl: unmapped=1, speaker=1, sb16=1, e1000=1", line("plugin_ctrl"));
        // The ne2k slot is released.
        assertEquals("pci: enabled=1, chipset=i440fx, slot1=cirrus", line("pci"));
        // The new e1000 section sits just before pci. Its MAC differs from the ne2k one, and it
        // starts with ethmod=slirp.
        assertTrue(Harness.readConfig(lb).contains("e1000: enabled=1,card=0,mac=b0:c5:28:00:00:00,ethmod=slirp\npci:"));
        Harness.writeConfig(lb, Harness.readConfig(lb).replace("pci: enabled=1", "pci: enabled=0"));
        Harness.pick(lb, 999162);
        // With PCI disabled, only the non-PCI cards are offered.
        assertEquals(Arrays.asList("NONE", "NE2000 ISA"), rows());
    }

    @Test
    public void unmappedPluginAndUsbPortsFor586AndUp() throws Exception {
        menu(lb, 999100, 999117, 999134, 999177);
        // The item is offered with the default CPU model.
        assertTrue(lb.menu.items.stream().anyMatch(item -> item.id == 999176));
        Harness.pick(lb, 999178);
        assertEquals("plugin_ctrl: speaker=1, sb16=1, ne2k=1", line("plugin_ctrl"));
        menu(lb, 999177, 999178);
        // Toggling the plugin back on appends unmapped at the end of the list, not at its old
        // place.
        assertEquals("plugin_ctrl: speaker=1, sb16=1, ne2k=1, unmapped=1", line("plugin_ctrl"));
        lb.settingsStore.put("cpu", "486");
        menu(lb, 999177);
        // With a 486 stored in the settings, reopening the submenu hides the item.
        assertFalse(lb.menu.items.stream().anyMatch(item -> item.id == 999176));
    }

    @Test
    public void changedConfigIsUsedFromTheNextStart() throws Exception {
        File other = new File(lb.configDir, "other.bxrc");
        Files.write(other.toPath(), BASE.getBytes("UTF-8"));
        menu(lb, 999100, 999117, 999118, 999119, 999155);
        chooseFile("other.bxrc");
        Lbochs next = Harness.start();
        // The chosen file becomes the config path of the next start, not of the running one.
        assertEquals(other.getAbsolutePath(), next.configPath);
    }

    @Test
    public void editConfigShowsTheFileAndSaveWritesIt() throws Exception {
        menu(lb, 999100, 999117, 999118, 999119, 999154);
        Intent intent = shadowOf(lb).getNextStartedActivity();
        EditConfig editor = Robolectric.buildActivity(EditConfig.class, intent).setup().get();
        EditText text = editor.findViewById(R.id.editCfgContent);
        // The editor activity is started with the whole config text.
        assertEquals(BASE, text.getText().toString());
        text.setText(BASE.replace("guest=64", "guest=32"));
        editor.findViewById(R.id.editCfgSave).performClick();
        assertEquals("文件已保存", ShadowToast.getTextOfLatestToast());
        // Saving writes the edited text over the config file.
        assertEquals("memory: guest=32, host=64", line("memory"));
    }

    @Test
    public void configHelpShowsTheHelpText() throws Exception {
        menu(lb, 999100, 999117, 999118, 999119, 999156);
        Intent intent = shadowOf(lb).getNextStartedActivity();
        EditConfig help = Robolectric.buildActivity(EditConfig.class, intent).setup().get();
        // The help text must match the bxrc.txt file in the app's files directory.
        String expected = new String(Files.readAllBytes(new File(lb.getFilesDir(), "bxrc.txt").toPath()), "UTF-8");
        assertEquals(expected, ((TextView) help.findViewById(R.id.helpCfgContent)).getText().toString());
    }

    @Test
    public void userManualOpensTheManualPage() throws Exception {
        menu(lb, 999100, 999117, 999118, 999157);
        assertEquals("Bochs用户指南", shadowOf(latestDialog()).getTitle().toString());
        // The manual opens in a dialog holding a WebView, which loads the manual page.
        assertEquals("http://lanmetec.sourceforge.net/doc/docbook/user/index.html", shadowOf(find(WebView.class)).getLastLoadedUrl());
    }
}
