/*
 * Extracts the master disk's path, mode and flat-image geometry into caller-supplied buffers and a
 * map while LanmetecConfig.readHardDisk scans the file. The work happens inside matches as a side
 * effect of checking each line. Only an active line returns true, so the caller's answer is both
 * the found flag and whatever the buffers hold once the scan ends.
 */
package app.lanmetec.config;

import java.util.Map;

/**
 * Reads the ata0-master disk. A commented-out line appends to the buffers; a match replaces what
 * they hold. A match needs type disk, a non-empty path and a mode.
 */
public class HardDiskReader extends LanmetecConfig.ConfigFileEditor {
    public final LanmetecConfig owner;
    public final StringBuffer sbPath;
    public final StringBuffer sbMode;
    public final Map geometry;
    public HardDiskReader(LanmetecConfig owner, StringBuffer sbPath, StringBuffer sbMode, Map geometry) {
        // ConfigFileEditor is an inner class of LanmetecConfig, so its constructor must be bound
        // to an enclosing instance. Binding it to owner makes the reader open the file that
        // owner's configPath names.
        owner.super();
        this.owner = owner;
        this.sbPath = sbPath;
        this.sbMode = sbMode;
        this.geometry = geometry;
    }
    @Override
    public boolean matches(String line) {
        String key = getKey(line);
        if ("ata0-master".equals(key)) {
            String type = getAttr(line, "type");
            if (type == null || !type.equals("disk")) return false;
            String path = getAttr(line, "path");
            if (path == null || path.length() <= 0) return false;
            String mode = getAttr(line, "mode");
            if (mode == null) return false;
            if (sbPath != null) sbPath.replace(0, sbPath.length(), owner.unquote(path));
            if (sbMode != null) sbMode.replace(0, sbMode.length(), mode);
            // The map is cleared even for modes other than flat, so such a line leaves it empty.
            // For flat, only the attributes present are copied, as raw strings; e.g. mode=flat
            // with cylinders=20, heads=16 and spt=63 yields a three-entry map.
            if (geometry != null) {
                geometry.clear();
                if (mode.equals("flat")) {
                    String cyl = getAttr(line, "cylinders");
                    if (cyl != null) geometry.put("cylinders", cyl);
                    String hd = getAttr(line, "heads");
                    if (hd != null) geometry.put("heads", hd);
                    String spt = getAttr(line, "spt");
                    if (spt != null) geometry.put("spt", spt);
                }
            }
            return true;
        }else if ("#ata0-master".equals(key)) {
            String type = getAttr(line, "type");
            if (type == null || !type.equals("disk")) return false;
            String path = getAttr(line, "path");
            if (path == null || path.length() <= 0) return false;
            String mode = getAttr(line, "mode");
            if (mode == null) return false;
            // Unlike the active branch, a commented line with mode vvfat is skipped here and
            // leaves the buffers and map untouched.
            if (mode.equals("vvfat")) return false;
            if (sbPath != null) sbPath.append(owner.unquote(path));
            if (sbMode != null) sbMode.append(mode);
            if (geometry != null) {
                geometry.clear();
                if (mode.equals("flat")) {
                    String cyl = getAttr(line, "cylinders");
                    if (cyl != null) geometry.put("cylinders", cyl);
                    String hd = getAttr(line, "heads");
                    if (hd != null) geometry.put("heads", hd);
                    String spt = getAttr(line, "spt");
                    if (spt != null) geometry.put("spt", spt);
                }
            }
        }
        return false;
    }
}
