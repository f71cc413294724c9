/*
 * Unit tests that write a small bxrc file, drive LanmetecConfig against it, and compare the
 * rewritten text or the values read back. The config helper keeps the file in a field, so read and
 * the later rewrites in each test use the same file. Several tests overwrite the file between
 * calls and expect new results, so each call is checked against the file as it then stands.
 */
package app.lanmetec.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LanmetecConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file;

    /**
     * Joins the lines with newlines and ends with one, so the expected texts also end with a
     * newline; the context argument is null.
     */
    private LanmetecConfig config(String... lines) throws IOException {
        file = tmp.newFile("test.bxrc");
        Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        return new LanmetecConfig(null, file.getPath());
    }

    private String read() throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Level 586 keeps the unmapped plugin, sets the pentium model without count or quantum, swaps
     * the legacy BIOS for the latest, and turns PCI on with chipset i430fx and the cirrus card in
     * slot1; 686X64 then drops unmapped and picks i440fx.
     */
    @Test
    public void applyCpuSwitchesPciChipsetBiosVideoSlotAndUnmappedPerLevel() throws Exception {
        LanmetecConfig c = config("plugin_ctrl: unmapped=1",
                "cpu: model=core_duo_t2400_yonah, count=1:2:1, quantum=8, ips=50M",
                "romimage: file=$BXSHARE/bios/BIOS-lanmetec-legacy", "vga: extension=cirrus", "pci: enabled=0");
        c.applyCpu("586", "Pentium");
        assertEquals("plugin_ctrl: unmapped=1\ncpu: model=pentium, ips=50M\nromimage: file=$BXSHARE/bios/BIOS-lanmetec-latest\n"
                + "vga: extension=cirrus\npci: enabled=1, chipset=i430fx, slot1=cirrus\n", read());
        c.applyCpu("686X64", "Core I5 520M");
        assertEquals("plugin_ctrl:\ncpu: model=corei5_arrandale_m520, count=1:2:2, ips=50M\n"
                + "romimage: file=$BXSHARE/bios/BIOS-lanmetec-latest\nvga: extension=cirrus\n"
                + "pci: enabled=1, chipset=i440fx, slot1=cirrus\n", read());
        // a model alone leaves PCI and the plugins as they are
        c.applyCpu(null, "Pentium IV");
        assertTrue(read().startsWith("plugin_ctrl:\ncpu: model=p4_willamette, ips=50M\n"));
    }

    @Test
    public void applyCpuWithoutAVideoExtensionStillAppliesUsbAndUnmapped() throws Exception {
        LanmetecConfig c = config("plugin_ctrl: usb_uhci=1", "vga: update_freq=5", "pci: enabled=1", "usb_uhci: enabled=1");
        c.applyCpu("486", null);
        assertEquals("plugin_ctrl: unmapped=1\nvga: update_freq=5\npci: enabled=0\n", read());
    }

    /**
     * The path and mode come back through the StringBuffers and the geometry through the map; path
     * is emptied before it is reused for the vvfat disk.
     */
    @Test
    public void anActiveDiskLineWinsOverACommentedOneBeforeIt() throws Exception {
        LanmetecConfig c = config("#ata0-slave: type=disk, path=\"old.img\", mode=growing",
                "ata0-slave: type=disk, path=\"new.img\", mode=flat, cylinders=20, heads=16, spt=63",
                "#ata1-master: type=disk, path=\"olddir\", mode=vvfat", "ata1-master: type=disk, path=\"dir\", mode=vvfat");
        StringBuffer path = new StringBuffer();
        StringBuffer mode = new StringBuffer();
        Map<String, String> geometry = new LinkedHashMap<String, String>();
        assertTrue(c.readSlaveDisk(path, mode, geometry));
        assertEquals("new.img flat {cylinders=20, heads=16, spt=63}", path + " " + mode + " " + geometry);
        path.setLength(0);
        assertTrue(c.readVvfatDisk(path, geometry));
        assertEquals("dir", path.toString());
    }

    /**
     * NE2000 PCI needs both type=pci and an enabled PCI slot naming ne2k; with PCI off the card
     * reads as ISA. Setting NONE removes the ne2k and e1000 sections and the slot2 entry.
     */
    @Test
    public void networkCardIsReadFromItsSectionAndAnEnabledPciSlot() throws Exception {
        LanmetecConfig c = config("ne2k: card=0, type=pci", "pci: enabled=1, slot2=ne2k");
        assertEquals("NE2000 PCI", c.getNetworkCard());
        Files.write(file.toPath(), "ne2k: card=0\npci: enabled=0, slot2=ne2k\ne1000: enabled=1\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("NE2000 ISA", c.getNetworkCard());
        // both cards on: the network menu is not offered
        assertFalse(c.hasNoNetworkCardConflict());
        c.setNetworkCard("NONE");
        assertEquals("NONE", c.getNetworkCard());
        assertEquals("pci: enabled=0\n", read());
    }

    /**
     * A pci section without an enabled option counts as on.
     */
    @Test
    public void pciIsOnUnlessItsSectionIsMissingOrSaysZero() throws Exception {
        LanmetecConfig c = config("pci: chipset=i440fx");
        assertTrue(c.isPciEnabled());
        Files.write(file.toPath(), "vga: extension=vbe\n".getBytes(StandardCharsets.UTF_8));
        assertFalse(c.isPciEnabled());
        Map<String, String> bios = new LinkedHashMap<String, String>();
        // no BIOS set: nothing is selected and no custom entry is offered
        assertNull(c.fillBiosMap(bios, false));
        assertEquals("[LANMETEC LEGACY]", bios.keySet().toString());
    }

    /**
     * com1 is busy writing a log, so the serial mouse takes com2, and the mouse type is written
     * after a comma without a space. Switching to PS/2 sets every com port in mouse mode back to
     * null.
     */
    @Test
    public void serialMouseTakesTheFirstFreeComPortAndPs2FreesEveryOne() throws Exception {
        LanmetecConfig c = config("com1: enabled=1, mode=file, dev=com1.log", "com2: enabled=0, mode=null", "mouse: enabled=0, type=ps2");
        c.setMouse("Serial");
        assertEquals("com1: enabled=1, mode=file, dev=com1.log\ncom2: enabled=1, mode=mouse\nmouse: enabled=0,type=serial\n", read());
        Files.write(file.toPath(), "com1: enabled=1, mode=null\ncom2: enabled=1, mode=mouse\nmouse: enabled=0, type=serial\n".getBytes(StandardCharsets.UTF_8));
        c.setMouse("PS/2");
        assertEquals("com1: enabled=1, mode=null\ncom2: enabled=1, mode=null\nmouse: enabled=0,type=ps2\n", read());
    }

    /**
     * The plugin_ctrl line goes in before the vga line, the new com1 section goes at the end, and
     * the null dev is left out.
     */
    @Test
    public void missingPluginAndPortSectionsAreAdded() throws Exception {
        LanmetecConfig c = config("cpu: ips=50M", "vga: extension=vbe");
        c.setPluginEnabled("serial", true);
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("enabled", "1");
        values.put("mode", "file");
        values.put("dev", null);
        assertTrue(c.applySection("com1", values));
        assertEquals("cpu: ips=50M\nplugin_ctrl: serial=1\nvga: extension=vbe\ncom1: enabled=1, mode=file\n", read());
    }
}
