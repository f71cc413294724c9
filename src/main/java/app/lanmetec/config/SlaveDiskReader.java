/*
 * Pulls the path, mode and flat-image geometry of a secondary ATA disk into caller buffers while
 * LanmetecConfig.readSlaveDisk scans the file. All three positions share one set of buffers. With
 * several active slave disks, the caller sees the last one scanned, and the found flag comes only
 * from an active line.
 */
package app.lanmetec.config;

import java.util.Map;

/**
 * Reads a non-vvfat disk on ata0-slave, ata1-master or ata1-slave. A match needs type disk, a
 * non-empty path and a mode. A commented-out line appends to the buffers; a match replaces them.
 */
public class SlaveDiskReader extends LanmetecConfig.ConfigFileEditor {
    public final LanmetecConfig owner;
    public final StringBuffer sbPath;
    public final StringBuffer sbMode;
    public final Map geometry;
    public SlaveDiskReader(LanmetecConfig owner, StringBuffer sbPath, StringBuffer sbMode, Map geometry) {
        // Bound to owner because ConfigFileEditor is an inner class; owner's configPath decides
        // which file is read.
        owner.super();
        this.owner = owner;
        this.sbPath = sbPath;
        this.sbMode = sbMode;
        this.geometry = geometry;
    }
    @Override
    public boolean matches(String line) {
        String trimmed = line.trim(); // 必须先 Trim
        // getKey and getAttr see the trimmed text, so indentation before the key or before a
        // leading # does not hide a line.
        String key = getKey(trimmed);
        if (key == null) return false;
        if (key.equals("ata0-slave") || key.equals("ata1-master") || key.equals("ata1-slave")) {
            String type = getAttr(trimmed, "type");
            if (type == null || !type.equals("disk")) return false;
            String path = getAttr(trimmed, "path");
            if (path == null || path.length() <= 0) return false;
            String mode = getAttr(trimmed, "mode");
            if (mode == null) return false;
            if (mode.equals("vvfat")) return false; // 排除 VVFAT
            // Replacing rather than appending discards anything collected from commented lines
            // scanned earlier.
            if (sbPath != null) sbPath.replace(0, sbPath.length(), owner.unquote(path));
            if (sbMode != null) sbMode.replace(0, sbMode.length(), mode);
            if (geometry != null) {
                geometry.clear();
                if (mode.equals("flat")) {
                    String cyl = getAttr(trimmed, "cylinders");
                    if (cyl != null) geometry.put("cylinders", cyl);
                    String hd = getAttr(trimmed, "heads");
                    if (hd != null) geometry.put("heads", hd);
                    String spt = getAttr(trimmed, "spt");
                    if (spt != null) geometry.put("spt", spt);
                }
            }
            return true;
        } else if (key.equals("#ata0-slave") || key.equals("#ata1-master") || key.equals("#ata1-slave")) {
            String type = getAttr(trimmed, "type");
            if (type == null || !type.equals("disk")) return false;
            String path = getAttr(trimmed, "path");
            if (path == null || path.length() <= 0) return false;
            String mode = getAttr(trimmed, "mode");
            if (mode == null) return false;
            if (mode.equals("vvfat")) return false;
            if (sbPath != null) sbPath.append(owner.unquote(path));
            if (sbMode != null) sbMode.append(mode);
            if (geometry != null) {
                // Each commented line clears the map before filling it, while paths concatenate.
                // Two commented flat lines with paths a.img and b.img leave sbPath as a.imgb.img
                // and only the second line's geometry in the map.
                geometry.clear();
                if (mode.equals("flat")) {
                    String cyl = getAttr(trimmed, "cylinders");
                    if (cyl != null) geometry.put("cylinders", cyl);
                    String hd = getAttr(trimmed, "heads");
                    if (hd != null) geometry.put("heads", hd);
                    String spt = getAttr(trimmed, "spt");
                    if (spt != null) geometry.put("spt", spt);
                }
            }
        }
        return false;
    }
}
