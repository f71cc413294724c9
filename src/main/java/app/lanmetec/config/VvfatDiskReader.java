/*
 * Collects the folder path and geometry of a vvfat disk, on any ata position, into caller buffers
 * during LanmetecConfig.readVvfatDisk's scan. The match result is true only for an active line
 * carrying a non-empty path. Commented lines only add to what has been collected.
 */
package app.lanmetec.config;

import java.util.Map;

/**
 * Reads a vvfat disk on any ata position. A commented-out line appends to sbPath; a match
 * replaces it.
 */
public class VvfatDiskReader extends LanmetecConfig.ConfigFileEditor {
    public final LanmetecConfig owner;
    public final StringBuffer sbPath;
    public final Map geometry;
    public VvfatDiskReader(LanmetecConfig owner, StringBuffer sbPath, Map geometry) {
        // owner.super() ties the inner superclass to owner, whose configPath names the file.
        owner.super();
        this.owner = owner;
        this.sbPath = sbPath;
        this.geometry = geometry;
    }
    @Override
    public boolean matches(String line) {
        String trimmed = line.trim();
        // The trimmed text must begin with "ata", so a "#ata" line falls through to the commented
        // branch below.
        if (trimmed.startsWith("ata")) {
            String type = getAttr(trimmed, "type");
            String mode = getAttr(trimmed, "mode");
            if (!"disk".equals(type) || !"vvfat".equals(mode)) {
                return false;
            }
            boolean found = false;
            String path = getAttr(trimmed, "path");
            // An active vvfat line with a missing or empty path is not a match and changes neither
            // the buffer nor the map.
            if (path != null && path.length() > 0) {
                if (sbPath != null) sbPath.replace(0, sbPath.length(), owner.unquote(path));
                found = true;
            }
            if (found && geometry != null) {
                // Geometry is copied without the flat-mode check the other readers use, and only
                // the keys present are added; e.g. a line with only heads=16 yields a one-entry
                // map.
                geometry.clear();
                String cyl = getAttr(trimmed, "cylinders");
                if (cyl != null) { geometry.put("cylinders", cyl); }
                String hd = getAttr(trimmed, "heads");
                if (hd != null) { geometry.put("heads", hd); }
                String spt = getAttr(trimmed, "spt");
                if (spt != null) { geometry.put("spt", spt); }
            } 
            return found;
        } else if (trimmed.startsWith("#ata")) {
            // 注释掉的行：只追加 Path 和 Geometry，不清空 Geometry，也不算匹配
            String type = getAttr(trimmed, "type");
            String mode = getAttr(trimmed, "mode");
            if (!"disk".equals(type) || !"vvfat".equals(mode)) {
                return false;
            }
            String path = getAttr(trimmed, "path");
            if (path != null && path.length() > 0) {
                if (sbPath != null) sbPath.append(owner.unquote(path));
            }
            if (geometry != null) {
                String cyl = getAttr(trimmed, "cylinders");
                if (cyl != null) { geometry.put("cylinders", cyl); }
                String hd = getAttr(trimmed, "heads");
                if (hd != null) { geometry.put("heads", hd); }
                String spt = getAttr(trimmed, "spt");
                if (spt != null) { geometry.put("spt", spt); }
            } 
        }
        return false;
    }
}
