/*
 * Reads the floppya line for LanmetecConfig.readFloppyStatus. The image path is taken from the
 * first of the 720k, 1_44 and 2_88 attributes present, unquoted and appended to a caller buffer,
 * and the match result is whether status is inserted.
 */
package app.lanmetec.config;

public class FloppyStatusReader extends LanmetecConfig.ConfigFileEditor {
    public final LanmetecConfig owner;
    public final StringBuffer sbPath;
    public FloppyStatusReader(LanmetecConfig owner, StringBuffer sbPath) {
        owner.super();
        this.owner = owner;
        this.sbPath = sbPath;
    }
    @Override
    public boolean matches(String line) {
        String key = getKey(line);
        if (key != null && key.equals("floppya")) {
            String path = getAttr(line, "720k");
            if (path == null) path = getAttr(line, "1_44");
            if (path == null) path = getAttr(line, "2_88");
            if (path != null && sbPath != null) {
                sbPath.append(owner.unquote(path));
            }
            String status = getAttr(line, "status");
            return (status != null && status.equals("inserted"));
        }
        return false;
    }
}
