/*
 * Unit tests for ConfigCommand, which reads and rewrites section lines of the form key:
 * option=value, ... using the separator given to its constructor. The line helpers are tried on
 * plain strings with no file. The other tests write a temporary file, change it through the
 * command and compare its whole text. One test overrides matches and rewrite to check how
 * findFirst and findAll walk the lines.
 */
package app.sdl.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigCommandTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call makes a new temporary file holding the lines joined by newlines, with a trailing
     * newline.
     */
    private File write(String... lines) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A leading # stays part of the key, while a comment with a space after the # has no key; an
     * option name found only inside a quoted value, such as mt, is not an option.
     */
    @Test
    public void lineHelpersKeepQuotedCommasAndCommentedKeys() {
        ConfigCommand c = new ConfigCommand(null, ":");
        String line = "display_library: sdl2, options=\"st,mt\", x=1";
        assertEquals("display_library", c.getKey(line));
        assertEquals("#ata0-master", c.getKey("#ata0-master: type=disk"));
        assertNull(c.getKey("# a comment"));
        assertEquals("\"st,mt\"", c.getAttr(line, "options"));
        assertEquals("1", c.getAttr(line, "x"));
        assertNull(c.getAttr(line, "mt"));
        // set changes only an option that is there; a null value removes it
        assertEquals("display_library: sdl2, options=\"st\", x=1", c.set(line, "options", "\"st\""));
        assertEquals(line, c.set(line, "y", "2"));
        assertEquals("display_library: sdl2, x=1", c.set(line, "options", null));
        // remove: middle, first, last
        assertEquals("a: y=2, z=3", c.remove("a: x=1, y=2, z=3", "x"));
        assertEquals("a: x=1, z=3", c.remove("a: x=1, y=2, z=3", "y"));
        assertEquals("a: x=1, y=2", c.remove("a: x=1, y=2, z=3", "z"));
    }

    /**
     * insert replaces an existing option, else puts the new one before the named option, else at
     * the end; an empty section gets just the option, and a null key leaves the line as it is.
     */
    @Test
    public void insertReplacesOrAddsBeforeAnOptionOrAtTheEnd() {
        ConfigCommand c = new ConfigCommand(null, ":");
        String line = "cpu: model=pentium, ips=50M";
        assertEquals("cpu: model=p4, ips=50M", c.insert(line, "model", "p4", "ips"));
        assertEquals("cpu: model=pentium, count=2, ips=50M", c.insert(line, "count", "2", "ips"));
        assertEquals("cpu: model=pentium, ips=50M, count=2", c.insert(line, "count", "2", "quantum"));
        assertEquals("plugin_ctrl: vga=1", c.insert("plugin_ctrl:", "vga", "1", null));
        assertEquals(line, c.insert(line, null, "1", null));
    }

    /**
     * A missing section throws on get and set but not on remove, while a missing option reads as
     * null. applyMap sets sync, appends rtc_sync and drops time0 because its value is null.
     */
    @Test
    public void sectionValuesNeedTheSectionButNotTheOption() throws Exception {
        File file = write("cpu: model=pentium, ips=50M", "#clock: sync=none", "clock: sync=none, time0=\"local\"");
        ConfigCommand c = new ConfigCommand(file, ":");
        assertEquals("50M", c.getConfigValue("cpu", "ips"));
        assertNull(c.getConfigValue("cpu", "count"));
        try {
            c.getConfigValue("vga", "extension");
            fail();
        } catch (ConfigCommand.ConfigException expected) {
        }
        try {
            c.setConfigValue("vga", "extension", "vbe", null);
            fail();
        } catch (ConfigCommand.ConfigException expected) {
        }
        c.removeConfigValue("vga", "extension");
        // the commented "#clock" line is not the clock section
        Map<String, String> clock = c.getSectionMap("clock");
        assertEquals("none", clock.get("sync"));
        assertEquals("\"local\"", clock.get("time0"));

        c.setConfigValue("cpu", "count", "2", "ips");
        c.setConfigValue("cpu", "model", null, null);
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("sync", "realtime");
        values.put("rtc_sync", "1");
        values.put("time0", null);
        c.applyMap("clock", values);
        assertEquals("cpu: count=2, ips=50M\n#clock: sync=none\nclock: sync=realtime, rtc_sync=1\n", read(file));
    }

    /**
     * com1 is replaced in place, com2 goes in before mouse, and usb_uhci is appended because the
     * section it should precede is absent.
     */
    @Test
    public void addConfigLineReplacesOrInsertsBeforeASectionOrAppends() throws Exception {
        File file = write("com1: enabled=1, mode=mouse", "mouse: enabled=0, type=ps2");
        ConfigCommand c = new ConfigCommand(file, ":");
        c.addConfigLine("com1", "enabled=0,mode=null", "mouse");
        c.addConfigLine("com2", "enabled=0", "mouse");
        c.addConfigLine("usb_uhci", "enabled=0", "nothere");
        c.removeSection("mouse");
        c.replaceSection("usb_uhci", "usb_uhci: enabled=1");
        assertEquals("com1: enabled=0,mode=null\ncom2: enabled=0\nusb_uhci: enabled=1\n", read(file));
        assertNull(c.findSection("mouse"));
    }

    /**
     * With stopOnMatch at its starting value, findFirst stops on the first matching line and
     * findAll rewrites only that one. Once it is turned off, every line is checked, and the
     * commented disk line, whose type attribute still reads disk, is rewritten too.
     */
    @Test
    public void findAllRewritesTheFirstMatchOrAllOfThem() throws Exception {
        File file = write("ata0-master: type=disk, mode=flat", "#ata0-slave: type=disk, mode=flat");
        final List<String> seen = new ArrayList<String>();
        ConfigCommand c = new ConfigCommand(file, ":") {
            @Override
            public boolean matches(String line) {
                seen.add(line);
                return "disk".equals(getAttr(line, "type"));
            }

            @Override
            public String rewrite(String line) {
                return set(line, "mode", "vvfat");
            }
        };
        assertTrue(c.findFirst());
        assertEquals(1, seen.size());
        c.findAll();
        assertEquals("ata0-master: type=disk, mode=vvfat\n#ata0-slave: type=disk, mode=flat\n", read(file));
        c.stopOnMatch = false;
        seen.clear();
        assertTrue(c.findFirst());
        assertEquals(2, seen.size());
        c.findAll();
        assertEquals("ata0-master: type=disk, mode=vvfat\n#ata0-slave: type=disk, mode=vvfat\n", read(file));
    }
}
