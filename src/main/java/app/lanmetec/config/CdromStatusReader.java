/*
 * Reads an active ata cdrom line for LanmetecConfig.readCdrom. The line's unquoted path goes into
 * a caller buffer, and the match result tells whether the status is inserted.
 */
package app.lanmetec.config;

public class CdromStatusReader extends LanmetecConfig.ConfigFileEditor {
    public final LanmetecConfig owner;
    public final StringBuffer sbPath;
    public CdromStatusReader(LanmetecConfig owner, StringBuffer sbPath) {
        owner.super();
        this.owner = owner;
        this.sbPath = sbPath;
    }
    @Override
    public boolean matches(String line) {
        String trimmed = line.trim(); // 兼容前置空格
        // The line is trimmed first, so an indented line still counts, but a commented "#ata" line
        // never does.
        if (!trimmed.startsWith("ata")) return false;
        String type = getAttr(trimmed, "type");
        if (type == null || !type.equals("cdrom")) return false;
        String status = getAttr(trimmed, "status");
        String path = getAttr(trimmed, "path");
        // 只要 path 存在，就读取（即使未挂载）
        if (path != null && sbPath != null) {
            sbPath.append(owner.unquote(path));
        }
        // 返回“是否已挂载”
        return "inserted".equals(status);
    }
}
