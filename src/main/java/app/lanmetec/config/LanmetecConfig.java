/*
 * Wraps a colon-keyed emulator config file with getters and setters for CPU, BIOS, disks,
 * removable media, sound, network, video, mouse, clock and display options. Key-level edits go
 * through the shared config editor. Line-level edits build anonymous ConfigFileEditor subclasses,
 * whose matches selects lines and whose rewrite returns the new text, and run them with findAll or
 * findFirst; the package's reader classes fill caller buffers the same way. Most setters ignore
 * ConfigCommand.ConfigException and report other exceptions through showError. applyCpu chains
 * many other setters in an order that depends on whether PCI is enabled.
 */
package app.lanmetec.config;

import app.sdl.settings.ConfigCommand;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import lb.myapp.lbochs.Lbochs;

public class LanmetecConfig {
    /**
     * Used only to reach the toaster in showError; the ThreadMode type also comes from its class.
     */
    public Lbochs lbochs;
    /**
     * Read each time a ConfigFileEditor is constructed, so editors built after a change open the
     * new file.
     */
    public String configPath;
    /**
     * A single editor created with this object and used for key-level edits. Because it is built
     * once, it keeps the file that configPath named at construction.
     */
    public ConfigFileEditor config;

    public LanmetecConfig(Lbochs lbochs, String configPath) {
        this.lbochs = lbochs;
        this.configPath = configPath;
        config = new ConfigFileEditor();
    }
// 状态读取器
    public boolean readFloppyStatus(StringBuffer sbPath) {
        // The reader appends the floppy path to sbPath and reports whether the image is inserted.
        // Any exception is shown and turned into false.
        ConfigCommand cmd = new FloppyStatusReader(this, sbPath);
        try {
            return cmd.findFirst();
        } catch (Exception e) {
            showError(e.getMessage());
            return false;
        }
    }
    // 获取当前 Hard Disk (Master) 的信息
    public boolean readHardDisk(StringBuffer sbPath, StringBuffer sbMode, Map<String,String> geometry) {
        ConfigCommand cmd = new HardDiskReader(this, sbPath, sbMode, geometry);
        // Any exception, ConfigException included, shows its message and returns false, so the
        // buffers may already be partly filled when false comes back.
        try {
            cmd.stopOnMatch = false; // 必须全读
            return cmd.findFirst();
        } catch (Exception e) {
            showError(e.getMessage());
            return false;
        }
    }
    public boolean readVvfatDisk(StringBuffer sbPath, Map<String,String> geometry) {
        ConfigCommand cmd = new VvfatDiskReader(this, sbPath, geometry);
        try {
            // stopOnMatch is cleared here, as for the other disk readers and presence checks, but
            // not for readFloppyStatus or readCdrom.
            cmd.stopOnMatch = false;
            return cmd.findFirst();
        } catch (Exception e) {
            showError(e.getMessage());
            return false;
        }
    }
    /**
     * getMessage can be null for some exceptions and is passed on unchanged; the second
     * showMessage argument is always null here.
     */
    public void showError(String s) {
        lbochs.toaster.showMessage(s, null);
    }
    /**
     * Writes 1 for enabled and 0 for disabled as the named key on the plugin_ctrl line.
     */
    public void setPluginEnabled(String name, boolean enabled) {
        try {
            // 优先尝试修改现有的开关
            config.setConfigValue("plugin_ctrl", name, enabled ? "1" : "0", null);
        } catch (ConfigCommand.ConfigException e) {
            // A ConfigException on the first attempt is treated as a missing plugin_ctrl line. An
            // empty line is added, with "vga" as the third addConfigLine argument, and the value
            // is written again; errors in this retry are only shown.
            try {
                config.addConfigLine("plugin_ctrl", "", "vga");
                config.setConfigValue("plugin_ctrl", name, enabled ? "1" : "0", null);
            } catch (Exception ex) {
                showError(ex.getMessage());
            }        
        } catch (IOException e) {
            showError(e.getMessage());
        }
    }
    /**
     * The path is stored as given, without quote(), unlike setClockTime. A ConfigException is
     * ignored without a message.
     */
    public void setRomImage(String path) {
        try {
            config.setConfigValue("romimage", "file", path, null);
        } catch (ConfigCommand.ConfigException e) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    /**
     * quote() wraps the time string, leaves null and empty input as they are, and does not double
     * quotes that are already there.
     */
    public void setClockTime(String timeStr) {
        try {
            // 格式: clock: time0="..."
            config.setConfigValue("clock", "time0", quote(timeStr), null);
        } catch (ConfigCommand.ConfigException e) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    // 应用 CPU 设置包
    public void applyCpu(String cpuType, String cpuModel) {
        // Rewrites the pci line. 386 and 486 get enabled=0 and nothing else. Any other type gets
        // enabled=1 plus a chipset: i430fx for 586 and i440fx otherwise, so 686X64 yields i440fx.
        // The editor is built here but runs only in step 4, when cpuType is non-null.
        ConfigCommand cmd = new ConfigFileEditor() {
            @Override
            public boolean matches(String line) {
                String k = getKey(line);
                return (k != null && k.equals("pci"));
            }
            @Override
            public String rewrite(String line) {
                // 如果是 386/486，禁用 PCI；否则启用 PCI
                if (cpuType.equals("386") || cpuType.equals("486")) {
                    return set(line, "enabled", "0");
                } else {
                    line = set(line, "enabled", "1");
                    return insert(line, "chipset", cpuType.equals("586") ? "i430fx" : "i440fx", null);
                }
            }
        };
        // The steps run in a fixed order inside one try. A ConfigException from any of them ends
        // the remaining steps without a message; for example, a failure while removing the cpu
        // count skips all PCI handling.
        try {
            // 1. 设置 CPU Model
            if(cpuModel == null){
                // A null model removes the key. Otherwise the UI name is converted, and a name
                // toLanmetecCpuModel does not know is passed on as null.
                config.removeConfigValue("cpu", "model"); 
            }else{
                config.setConfigValue("cpu", "model", toLanmetecCpuModel(cpuModel), null);
            }
            // 2. 设置 CPU Count
            if (getCpuCount(cpuModel).equals("1")){
                // getCpuCount returns "1" for null and single-core names, which removes the key.
                // "Core I5 520M" gives "1:2:2", written with "ips" as the fourth setConfigValue
                // argument.
                config.removeConfigValue("cpu", "count"); 
            }else{
                config.setConfigValue("cpu", "count", getCpuCount(cpuModel), "ips");
            }
            // 3. 非多核型号时移除 CPU quantum
            if(!isMultiCpuModel(cpuModel)){
                // A null cpuModel is not in the multi-core set, so it also removes quantum.
                config.removeConfigValue("cpu", "quantum"); 
            }
            // 4. 处理 PCI 和相关依赖
            if (cpuType != null) {
                // 先读取当前系统的配置情况
                String sound = getSoundCard();
                // Sound, network and video are read before the pci line changes. getNetworkCard
                // reports NE2000 PCI only while the pci line is not disabled, so reading it
                // afterwards would miss the PCI card that must become ISA below.
                String net = getNetworkCard();
                String video = getVideoCard();
                // The pci line must be rewritten before fillBiosMap, because that map offers
                // "LANMETEC LATEST" only while PCI is enabled. After this step, 386/486 get the
                // legacy BIOS and every other type finds the latest one.
                cmd.findAll();
                // 检查当前的 bios 位置
                LinkedHashMap<String, String> biosMap = new LinkedHashMap<>();
                fillBiosMap(biosMap, false);
                
                // LANMETEC LEGACY is in every system BIOS map. LANMETEC LATEST is there only when
                // isPciEnabled returned true after the rewrite.
                if(cpuType.equals("386") || cpuType.equals("486")){
                    setRomImage(biosMap.get("LANMETEC LEGACY"));
                }else{
                    setRomImage(biosMap.get("LANMETEC LATEST"));
                }

                if(cpuType.equals("386") || cpuType.equals("486")){
                    // 处理依赖: 禁用所有 PCI 设备
                    if(sound.equals("AudioPCI ES1370")){
                        setSoundCard("NONE");
                    }
                    // E1000 is dropped, while NE2000 PCI is switched to the ISA variant. Both go
                    // through setNetworkCard, which also updates plugin_ctrl and the pci slots.
                    if(net.equals("E1000 (PCI)")){
                        setNetworkCard("NONE");
                    }
                    if(net.equals("NE2000 PCI")){
                        setNetworkCard("NE2000 ISA");
                    }
                    // The rewrite above changed only the enabled flag, so the slots still show
                    // where the card sits; setVideoCard with false clears both the cirrus and
                    // pcivga slots. For other CPU types, setVideoCard with true reuses a slot
                    // already holding the device or takes the lowest free slot.
                    if(video != null && isVideoCardOnPci(video)){
                        setVideoCard(video, false);
                    }
                    // Voodoo is disabled only when both its plugin key and its section report
                    // enabled=1.
                    if(isVoodooEnabled()){
                        setVoodoo(false);
                    }
                }else if(video != null){
                    // 处理依赖: 启用显卡 (a vga line without an extension names no card)
                    setVideoCard(video, true);
                }

                // 处理依赖: USB
                if(cpuType.equals("386") || cpuType.equals("486")){
                    // setUsbUhci(false) writes usb_uhci=0 on plugin_ctrl and drops the usb_uhci
                    // section. The key is then removed too, so no usb_uhci entry remains.
                    setUsbUhci(false);
                    config.removeConfigValue("plugin_ctrl", "usb_uhci");
                }
                
                // 处理依赖: unmapped 映射
                if(cpuType.equals("686X64")){
                    try{
                        config.removeConfigValue("plugin_ctrl", "unmapped");
                    }catch(IOException e){
                        showError(e.getMessage());
                    }
                }else{
                    setPluginEnabled("unmapped", true);
                }
            }
        } catch (ConfigCommand.ConfigException e) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    /**
     * Rewrites every ata0-master disk line, active or commented out. path and mode change only
     * when non-null. Old geometry is always removed, and new values are written only from a
     * non-empty map, so a null or empty geometry leaves no cylinders/heads/spt. Enabling strips
     * one leading "#"; disabling adds one only if absent, so repeated calls do not stack.
     */
    public void setDiskMaster(String path, String mode, Map<String, String> geometry, boolean enabled) {
        // quote() keeps null, so a null path skips the path edit below. An empty path stays empty
        // and is still written.
        final String pathValue = quote(path);
        ConfigCommand cmd = new ConfigFileEditor() {
            @Override
            public boolean matches(String line) {
                String key = getKey(line);
                if (key == null) return false;
                // Commented lines are matched through their #-prefixed key. Lines on this position
                // whose type is not disk, such as a cdrom, are excluded.
                if (key.equals("ata0-master") || key.equals("#ata0-master")) {
                    String type = getAttr(line, "type");
                    return "disk".equals(type);
                }
                return false;
            }

            @Override
            public String rewrite(String line) {
                // The line is not trimmed here, so the # test below only sees a # in the very
                // first column; setDiskSlave trims first.
                String newLine = line;
                // 1. Path
                if (pathValue != null) {
                    newLine = insert(newLine, "path", pathValue, null);
                }
                // 2. Mode
                if (mode != null) {
                    // A null mode leaves mode alone. Geometry handling below does not depend on
                    // the mode, although the readers only read geometry for flat images.
                    newLine = insert(newLine, "mode", mode, null);
                }
                // 3. Geometry Cleanup
                // 第一步：无条件清理旧的几何参数
                newLine = remove(newLine, "cylinders");
                newLine = remove(newLine, "heads");
                newLine = remove(newLine, "spt");
                // 第二步：仅当传入新的有效几何参数时，插入新的参数
                if (geometry != null && geometry.size() > 0) {
                    // Each present key is written on its own; e.g. a map holding only cylinders=20
                    // and heads=16 writes those two and no spt.
                    String cyl = geometry.get("cylinders");
                    if (cyl != null) newLine = insert(newLine, "cylinders", cyl, null);
                    String hd = geometry.get("heads");
                    if (hd != null) newLine = insert(newLine, "heads", hd, null);
                    String sec = geometry.get("spt");
                    if (sec != null) newLine = insert(newLine, "spt", sec, null);
                }
                // 4. Enabled/Disabled
                if (enabled) {
                    // 启用：如果是注释状态，则去掉注释
                    if (newLine.startsWith("#")) {
                        newLine = newLine.substring(1);
                    }
                } else {
                    // 禁用：如果不是注释状态，则加上注释
                    boolean disabled = true;
                    if (newLine.startsWith("#")) {
                        disabled = false;
                    }
                    if (disabled) {
                        newLine = "#" + newLine;
                    }
                }
                return newLine;
            }
        };
        try {
            cmd.stopOnMatch = false; // 修改所有
            cmd.findAll();
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    /**
     * Every matching line on ata0-slave, ata1-master and ata1-slave, active or commented, receives
     * the same path, mode and geometry. When several positions hold disks, one call sets them all
     * alike.
     */
    public void setDiskSlave(String path, String mode, Map<String, String> geometry, boolean enabled) {
        final String pathValue = quote(path);
        ConfigCommand cmd = new ConfigFileEditor() {
            @Override
            public boolean matches(String line) {
                String trimmed = line.trim();
                String key = getKey(trimmed);
                if (key == null) return false;
                if (key.equals("ata0-slave") || key.equals("#ata0-slave") || key.equals("ata1-master")
                        || key.equals("#ata1-master") || key.equals("ata1-slave") || key.equals("#ata1-slave")) {
                    String type = getAttr(trimmed, "type");
                    if (type != null && type.equals("disk")) {
                        // A line with no mode still matches here, although hasSlaveDisk requires
                        // one; only an explicit vvfat mode is excluded.
                        String mod = getAttr(trimmed, "mode");
                        
                        // 关键过滤：不匹配 vvfat 模式
                        return (mod == null || !mod.equals("vvfat"));
                    }
                }
                return false;
            }

            @Override
            public String rewrite(String line) {
                // Trimming before the edits drops indentation from the rewritten line and lets the
                // # test see a commented line even if it was indented.
                String newLine = line.trim();
                // 1. Path
                if (pathValue != null) {
                    newLine = insert(newLine, "path", pathValue, null);
                }
                // 2. Mode
                if (mode != null) {
                    newLine = insert(newLine, "mode", mode, null);
                }
                // 3. Geometry Cleanup
                // 第一步：无条件清理旧的几何参数
                newLine = remove(newLine, "cylinders");
                newLine = remove(newLine, "heads");
                newLine = remove(newLine, "spt");
                // 第二步：仅当传入新的有效几何参数时，插入新的参数
                if (geometry != null && geometry.size() > 0) {
                    String cyl = geometry.get("cylinders");
                    if (cyl != null) newLine = insert(newLine, "cylinders", cyl, null);
                    String hd = geometry.get("heads");
                    if (hd != null) newLine = insert(newLine, "heads", hd, null);
                    String sec = geometry.get("spt");
                    if (sec != null) newLine = insert(newLine, "spt", sec, null);
                }
                // 4. Enabled/Disabled logic
                if (enabled) {
                    if (newLine.startsWith("#")) {
                        newLine = newLine.substring(1);
                    }
                } else {
                    boolean disabled = true;
                    if (newLine.startsWith("#")) {
                        disabled = false;
                    }
                    if (disabled) {
                        newLine = "#" + newLine;
                    }
                }

                return newLine;
            }
        };
        try {
            cmd.stopOnMatch = false; // 修改所有
            cmd.findAll();
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    // 设置网卡的 ethmod (slirp / vnet)
    public void setNetworkSlirp(String cardModel, boolean slirp) {
        try {
            String section;
            // Only NE2000 ISA, NE2000 PCI and E1000 (PCI) have a section to edit. Any other model,
            // NONE included, returns without touching the file.
            if (!cardModel.equals("NE2000 ISA") && !cardModel.equals("NE2000 PCI")) {
                if (!cardModel.equals("E1000 (PCI)")) {
                    return;
                }
                section = "e1000";
            } else {
                section = "ne2k";
            }
            config.setConfigValue(section, "ethmod", slirp ? "slirp" : "vnet", null);
        } catch (ConfigCommand.ConfigException e) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    // 在 display_library 的 options 中添加或移除某个选项
    public void setDisplayLibraryOption(String option, boolean enabled) {
        try {
            // The options value is stored quoted and comma-separated. It is unquoted, split,
            // edited as a list and quoted again. Entries are compared exactly, with no trimming.
            String rawVal = config.getConfigValue("display_library", "options");
            if (rawVal == null) {
                if (!enabled) {
                    return;
                }
                // With no options key, enabling writes just the quoted option, and disabling has
                // nothing to remove.
                config.setConfigValue("display_library", "options", quote(option), null);
                return;
            }
            String val = unquote(rawVal);
            String[] parts = val.split(",");
            if (!enabled) {
                // Disabling rebuilds the list without any copy of the option; e.g. "st,mt,x" minus
                // mt gives "st,x". If nothing is left, the key is removed rather than written
                // empty.
                String rest = "";
                for (String p : parts) {
                    if (!p.equals(option)) {
                        if (rest.length() > 0) {
                            rest = rest + ",";
                        }
                        rest = rest + p;
                    }
                }
                if (rest.length() > 0) {
                    config.setConfigValue("display_library", "options", quote(rest), null);
                    return;
                }
                config.removeConfigValue("display_library", "options");
                return;
            }
            // Enabling does nothing when the option is already listed. Otherwise the option is
            // appended, and an empty current value yields just the option, with no leading comma.
            for (String p : parts) {
                if (p.equals(option)) {
                    return;
                }
            }
            String joined = (val.length() > 0 ? val + "," : val) + option;
            config.setConfigValue("display_library", "options", quote(joined), null);
        } catch (ConfigCommand.ConfigException e) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    public void setVvfatDisk(String path, Map<String, String> geometry, boolean enabled) {
        final String pathValue = quote(path);
        // Matches any ata position, active or commented, whose type is disk and mode is vvfat, and
        // rewrites all of them. A null path leaves the path alone, and geometry follows the same
        // remove-then-refill rule as the hard disk setters.
        ConfigCommand cmd = new ConfigFileEditor() {
            @Override
            public boolean matches(String line) {
                String trimmed = line.trim();
                // 必须是 # 或者 ata 开头
                if (!(trimmed.startsWith("ata") || trimmed.startsWith("#ata"))) {
                    return false;
                }
                String type = getAttr(trimmed, "type");
                String mode = getAttr(trimmed, "mode");
                return "disk".equals(type) && "vvfat".equals(mode);
            }

            @Override
            public String rewrite(String line) {
                // Unlike the hard-disk setters, mode is never changed here. The path is inserted
                // before trimming, and trimming lets the # test recognise an indented commented
                // line.
                String newLine = (pathValue != null ? insert(line, "path", pathValue, null) : line).trim();
                // 1. Geometry (Cylinders/Heads/Spt)
                // 无条件清理旧的几何参数
                newLine = remove(newLine, "cylinders");
                newLine = remove(newLine, "heads");
                newLine = remove(newLine, "spt");
                // 只有当 map 有 size 时才写入
                if (geometry != null && geometry.size() > 0) {
                    String cyl = geometry.get("cylinders");
                    if (cyl != null) newLine = insert(newLine, "cylinders", cyl, null);
                    String hd = geometry.get("heads");
                    if (hd != null) newLine = insert(newLine, "heads", hd, null);
                    String sec = geometry.get("spt");
                    if (sec != null) newLine = insert(newLine, "spt", sec, null);
                }
                // 2. Enabled/Disabled logic
                if (enabled) {
                    if (newLine.startsWith("#")) {
                        newLine = newLine.substring(1);
                    }
                } else {
                    boolean disabled = true;
                    if (newLine.startsWith("#")) {
                        disabled = false;
                    }
                    if (disabled) {
                        newLine = "#" + newLine;
                    }
                }
                return newLine;
            }
        };

        try {
            cmd.stopOnMatch = false; // 修改所有 vvfat 盘
            cmd.findAll();
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    public void setSb16DmaDynamic(boolean enabled) {
        try {
            // Enabling writes dmadyn=1 on the sb16 line. Disabling removes the key, so this method
            // never leaves dmadyn=0 in the file.
            if (enabled) {
                config.setConfigValue("sb16", "dmadyn", "1", null);
            } else {
                config.removeConfigValue("sb16", "dmadyn");
            }
        } catch (ConfigCommand.ConfigException e) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    // 设置 PC 喇叭
    public void setSpeaker(boolean enabled) {
        try {
            // plugin_ctrl is written first, and a ConfigException there leaves the speaker section
            // as it was. Enabling then adds a speaker line with enabled=1 and mode=sound, passing
            // "pci" as the third argument; disabling removes the whole section.
            config.setConfigValue("plugin_ctrl", "speaker", enabled ? "1" : "0", null);
            if (enabled) {
                config.addConfigLine("speaker", "enabled=1,mode=sound", "pci");
            } else {
                config.removeSection("speaker");
            }
        } catch (ConfigCommand.ConfigException e) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    public void setVgaRomImage(String path) {
        try {
            // Stores the path unquoted on the vgaromimage line, which fillBiosMap reads back when
            // vgaBios is true.
            config.setConfigValue("vgaromimage", "file", path, null);
        } catch (ConfigCommand.ConfigException e) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    // 启用/禁用 Voodoo
    public void setVoodoo(boolean enabled) {
        try {
            // Enabling sets the plugin key and adds a voodoo section with model voodoo1. Disabling
            // undoes three things: the plugin key, the section, and any PCI slot whose value is
            // voodoo.
            if (enabled) {
                config.setConfigValue("plugin_ctrl", "voodoo", "1", null);
                config.addConfigLine("voodoo", "enabled=1,model=voodoo1", "pci");
            } else {
                config.removeConfigValue("plugin_ctrl", "voodoo");
                config.removeSection("voodoo");
                config.removeSlot(null, "voodoo");
            }
        } catch (ConfigCommand.ConfigException e) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    // 填充可选 BIOS (或 VGA BIOS) 列表，返回当前选中的名称
    public String fillBiosMap(Map<String, String> biosMap, boolean vgaBios) {
        // The map is cleared first, so a caller can reuse it. Entries keep insertion order when a
        // LinkedHashMap is passed, as applyCpu does.
        biosMap.clear();
        if (vgaBios) {
            biosMap.put("SVGA CIRRUS", "$BXSHARE/bios/VGABIOS-lgpl-latest-cirrus");
            biosMap.put("SVGA VESA VBE", "$BXSHARE/bios/VGABIOS-lgpl-latest");
            biosMap.put("VGA", "$BXSHARE/bios/VGABIOS-elpin-2.40");
            // The SeaBIOS VGA entry, like the newer system BIOS entries below, is offered only
            // while isPciEnabled returns true.
            if (isPciEnabled()) {
                biosMap.put("SVGA CIRRUS SEABIOS", "$BXSHARE/bios/vgabios-cirrus.bin-1.13.0");
            }
        } else {
            biosMap.put("LANMETEC LEGACY", "$BXSHARE/bios/BIOS-lanmetec-legacy");
            if (isPciEnabled()) {
                biosMap.put("LANMETEC LATEST", "$BXSHARE/bios/BIOS-lanmetec-latest");
                biosMap.put("SEABIOS 1.7.0", "$BXSHARE/bios/bios.bin-1.7.0");
                biosMap.put("SEABIOS 1.8.0", "$BXSHARE/bios/bios.bin-1.8.0");
                biosMap.put("SEABIOS 1.13.0", "$BXSHARE/bios/bios.bin-1.13.0");
            }
        }
        String selected = null;
        String current;
        // The current choice comes from vgaromimage for VGA BIOS and from getRomImage otherwise; a
        // failed lookup leaves current null.
        if (vgaBios) {
            try {
                current = config.getConfigValue("vgaromimage", "file");
            } catch (ConfigCommand.ConfigException e) {
                current = null;
            } catch (Exception e) {
                showError(e.getMessage());
                current = null;
            }
        } else {
            current = getRomImage();
        }
        if (current != null) {
            // Matching is exact string equality against the listed paths, and the first name whose
            // path equals the stored value is selected.
            for (String name : biosMap.keySet()) {
                if (biosMap.get(name).equals(current)) {
                    selected = name;
                    break;
                }
            }
            if (selected == null) {
                // 不在列表中：作为自定义项加入
                String path = current.replace("\\", "/");
                selected = "CUSTOM (" + path.substring(path.lastIndexOf("/") + 1) + ")";
                biosMap.put(selected, path);
                return selected;
            }
            // When the stored path is listed, a "CUSTOM (...)" entry with an empty path is
            // appended after the known ones. With no stored path at all, the method returns null
            // and adds neither custom entry.
            biosMap.put("CUSTOM (...)", "");
            return selected;
        }
        return selected;
    }
    // 检查是否存在 Master 硬盘
    public boolean hasMasterDisk() {
        ConfigCommand cmd = new ConfigFileEditor() {
            @Override
            public boolean matches(String line) {
                String key = getKey(line);
                // Active and commented ata0-master disk lines count alike, so a disabled master
                // disk still yields true.
                return ("ata0-master".equals(key) || "#ata0-master".equals(key)) && "disk".equals(getAttr(line, "type"));
            }
        };
        try {
            cmd.stopOnMatch = false;
            return cmd.findFirst();
        } catch (Exception e) {
            showError(e.getMessage());
            return false;
        }
    }
    // 检查是否存在非 vvfat 的其他硬盘
    public boolean hasSlaveDisk() {
        ConfigCommand cmd = new ConfigFileEditor() {
            @Override
            public boolean matches(String line) {
                String trimmed = line.trim();
                if (trimmed.length() == 0) return false;
                String key = getKey(trimmed);
                if (key == null) return false;
                // A disk on a slave position counts only if it has a mode and that mode is not
                // vvfat; a line with no mode attribute is ignored.
                if (!key.equals("ata0-slave") && !key.equals("ata1-master") && !key.equals("ata1-slave")
                        && !key.equals("#ata0-slave") && !key.equals("#ata1-master") && !key.equals("#ata1-slave")) {
                    return false;
                }
                String type = getAttr(trimmed, "type");
                String mode = getAttr(trimmed, "mode");
                return type != null && type.equals("disk") && mode != null && !mode.equals("vvfat");
            }
        };
        try {
            cmd.stopOnMatch = false;
            return cmd.findFirst();
        } catch (Exception e) {
            showError(e.getMessage());
            return false;
        }
    }
    // 检查是否存在 vvfat 硬盘
    public boolean hasVvfatDisk() {
        ConfigCommand cmd = new ConfigFileEditor() {
            @Override
            public boolean matches(String line) {
                String trimmed = line.trim();
                // Any ata position qualifies, commented or not, as long as type is disk and mode
                // is vvfat.
                if (trimmed.startsWith("ata") || trimmed.startsWith("#ata")) {
                    String type = getAttr(trimmed, "type");
                    String mode = getAttr(trimmed, "mode");
                    if ("disk".equals(type) && "vvfat".equals(mode)) {
                        return true;
                    }
                }
                return false;
            }
        };
        try {
            cmd.stopOnMatch = false;
            return cmd.findFirst();
        } catch (Exception e) {
            showError(e.getMessage());
            return false;
        }
    }
    public boolean readSlaveDisk(StringBuffer sbPath, StringBuffer sbMode, Map<String,String> geometry) {
        // True only when an active slave-position disk line with a path and a mode other than
        // vvfat was seen; the buffers then carry its values.
        ConfigCommand cmd = new SlaveDiskReader(this, sbPath, sbMode, geometry);
        try {
            cmd.stopOnMatch = false;
            return cmd.findFirst();
        } catch (Exception e) {
            showError(e.getMessage());
            return false;
        }
    }
    // 检查显卡是否已占用 PCI 槽位
    public boolean isVideoCardOnPci(String videoCard) {
        // Voodoo Banshee counts as PCI without looking at the file. Cirrus is checked against a
        // cirrus slot and every other name against a pcivga slot, and a missing pci section gives
        // false.
        if (videoCard.equals("Voodoo Banshee")) {
            return true;
        }
        try {
            String device = videoCard.equals("Cirrus") ? "cirrus" : "pcivga";
            return config.findSlotWithValue(null, device) != null;
        } catch (Exception e) {
            showError(e.getMessage());
            return false;
        }
    }
    // NE2000 和 E1000 没有同时启用时返回 true
    public boolean hasNoNetworkCardConflict() {
        boolean ne2kEnabled = false;
        try {
            try {
                // A card counts as enabled when its value is anything but "0", including null for
                // an absent key; a ConfigException leaves it counted as disabled. So an ne2k
                // section with no enabled key plus e1000 enabled=1 is a conflict and returns
                // false.
                ne2kEnabled = !"0".equals(config.getConfigValue("ne2k", "enabled"));
            } catch (ConfigCommand.ConfigException e) {}
        } catch (Exception e) {
            showError(e.getMessage());
            return false;
        }
        boolean e1000Enabled = false;
        try {
            try {
                e1000Enabled = !"0".equals(config.getConfigValue("e1000", "enabled"));
            } catch (ConfigCommand.ConfigException e) {}
            return !(ne2kEnabled && e1000Enabled);
        } catch (Exception e) {
            showError(e.getMessage());
            return false;
        }
    }
    public boolean isPciEnabled() {
        boolean disabled;
        try {
            // Only an explicit enabled=0 disables PCI. A pci line without the key reads as
            // enabled, while a ConfigException or other failure reads as disabled.
            disabled = "0".equals(config.getConfigValue("pci", "enabled"));
        } catch (ConfigCommand.ConfigException e) {
            return false;
        } catch (Exception e) {
            showError(e.getMessage());
            return false;
        }
        return !disabled;
    }
    public boolean isVoodooEnabled() {
        try {
            String plugin = config.getConfigValue("plugin_ctrl", "voodoo");
            String enabled = config.getConfigValue("voodoo", "enabled");
            // Both the plugin_ctrl voodoo key and the voodoo section's enabled key must be exactly
            // "1"; an absent key in either place gives false.
            if ("1".equals(plugin) && "1".equals(enabled)) {
                return true;
            }
            return false;
        } catch (ConfigCommand.ConfigException e) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
        return false;
    }
    // 读取某个 Plugin 的开关状态，未配置时返回默认值
    public boolean isPluginEnabled(String name, boolean defaultValue) {
        String val;
        try {
            val = config.getConfigValue("plugin_ctrl", name);
        } catch (IOException e) {
            showError(e.getMessage());
            return defaultValue;
        } catch (ConfigCommand.ConfigException e) {
            return defaultValue;
        }
        // The default applies only when the key is absent or the file cannot be read. A present
        // value is true only when it is exactly "1".
        if (val == null) {
            return defaultValue;
        }
        return "1".equals(val);
    }
    // 去掉首尾的双引号
    public String unquote(String s) {
        if (s != null && s.length() != 0) {
            int end = s.length();
            int start = 0;
            // At most one quote is removed from each end, and whitespace is not trimmed. A lone
            // double-quote character gives an empty string, because start becomes 1 while end
            // becomes 0.
            if (s.charAt(0) == '"') {
                start = 1;
            }
            if (s.charAt(end - 1) == '"') {
                end--;
            }
            if (start >= end) {
                return "";
            }
            s = s.substring(start, end);
        }
        return s;
    }
    // 设置光驱路径和状态
    public void setCdrom(String path, boolean inserted) {
        // Every active ata cdrom line gets the same path and status; commented lines start with #
        // and are not touched. A null path leaves the path attribute as it is.
        final String pathValue = quote(path);
        ConfigCommand cmd = new ConfigFileEditor() {
            @Override
            public boolean matches(String line) {
                String trimmed = line.trim();
                if (trimmed.startsWith("ata")) {
                    return "cdrom".equals(getAttr(trimmed, "type"));
                }
                return false;
            }

            @Override
            public String rewrite(String line) {
                String newLine = pathValue != null ? set(line, "path", pathValue) : line;
                return set(newLine, "status", inserted ? "inserted" : "ejected");
            }
        };
        try {
            cmd.findAll();
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    // 写入整个配置段，不存在时先新建
    public boolean applySection(String section, Map<String, String> values) {
        try {
            // A ConfigException triggers a retry after an empty line for the section is added. The
            // return value is false only when the first attempt throws an IOException.
            config.applyMap(section, values);
        } catch (IOException e) {
            showError(e.getMessage());
            return false;
        } catch (ConfigCommand.ConfigException e) {
            try {
                config.addConfigLine(section, "", null);
                config.applyMap(section, values);
            } catch (Exception ex) {
                showError(ex.getMessage());
            }
        }
        return true;
    }
    // 设置软驱 A
    public void setFloppy(String formatKey, String path, boolean inserted, boolean writeProtected) {
        final String pathValue = quote(path);
        ConfigCommand cmd = new ConfigFileEditor() {
            @Override
            public boolean matches(String line) {
                String key = getKey(line);
                return key != null && key.equals("floppya");
            }

            @Override
            public String rewrite(String line) {
                String newLine = line;
                // The format and path change only when both are given. All three format keys are
                // removed first so that only the new one remains, and it is inserted with "status"
                // as its position argument.
                if (formatKey != null && pathValue != null) {
                    // 去掉旧的格式键，再写入新的格式和路径
                    newLine = remove(remove(remove(newLine, "720k"), "1_44"), "2_88");
                    newLine = insert(newLine, formatKey, pathValue, "status");
                }
                // Status is always rewritten. Write protection is inserted as write_protected=1 or
                // set to 0, rather than removed.
                newLine = set(newLine, "status", inserted ? "inserted" : "ejected");
                return writeProtected ? insert(newLine, "write_protected", "1", null) : set(newLine, "write_protected", "0");
            }
        };
        try {
            cmd.findAll();
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    // 设置显卡对应的 PCI 槽位
    public void setVideoCard(String videoCard, boolean enabled) {
        ConfigCommand cmd = new ConfigFileEditor() {
            @Override
            public boolean matches(String line) {
                String key = getKey(line);
                return key != null && key.equals("pci");
            }

            @Override
            public String rewrite(String line) {
                // These defaults describe the Cirrus case: drop any pcivga slot and add cirrus.
                String removeDevice = "pcivga";
                String addDevice = "cirrus";
                // Enabling VESA VBE or VGA Simple removes a cirrus slot and adds pcivga. Voodoo
                // Banshee removes both cirrus and pcivga and adds nothing. Disabling removes both,
                // whatever videoCard is.
                if (enabled) {
                    String extraRemoveDevice;
                    if (videoCard.equals("Cirrus")) {
                        extraRemoveDevice = null;
                    } else if (videoCard.equals("Voodoo Banshee")) {
                        extraRemoveDevice = "pcivga";
                        removeDevice = "cirrus";
                        addDevice = null;
                    } else {
                        extraRemoveDevice = null;
                        addDevice = "pcivga";
                        removeDevice = "cirrus";
                    }
                    String slot = findSlotWithValue(line, removeDevice);
                    if (slot != null) {
                        line = remove(line, slot);
                    }
                    if (extraRemoveDevice != null) {
                        String extraSlot = findSlotWithValue(line, extraRemoveDevice);
                        if (extraSlot != null) {
                            line = remove(line, extraSlot);
                        }
                    }
                    if (addDevice != null) {
                        // 插入到原位置或空闲槽
                        String addSlot = findSlotWithValue(line, addDevice);
                        // The add step looks again after the removals. A slot already holding the
                        // device is reused; otherwise findFreeSlot picks the lowest empty slot of
                        // slot1 to slot5 on this same line, so the file is not read again.
                        line = insert(line, addSlot == null ? findFreeSlot(line) : addSlot, addDevice, null);
                    }
                } else {
                    String cirrusSlot = findSlotWithValue(line, "cirrus");
                    if (cirrusSlot != null) {
                        line = remove(line, cirrusSlot);
                    }
                    String pcivgaSlot = findSlotWithValue(line, "pcivga");
                    if (pcivgaSlot != null) {
                        line = remove(line, pcivgaSlot);
                    }
                }
                return line;
            }
        };
        try {
            cmd.findAll();
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    // 设置鼠标类型
    public void setMouse(String mouseType) {
        ConfigCommand cmd = new ConfigFileEditor() {
            // 串口鼠标只分配到第一个空闲串口
            public boolean serialAssigned = false;

            @Override
            public boolean matches(String line) {
                String key = getKey(line);
                if (key == null) {
                    return false;
                }
                return key.equals("com1") || key.equals("com2") || key.equals("com3") || key.equals("com4");
            }

            @Override
            public String rewrite(String line) {
                // serialAssigned lives in this editor instance, so within one findAll only the
                // first com line that takes the mouse is changed, and later com lines pass through
                // untouched.
                if (serialAssigned) {
                    return line;
                }
                String mode = getAttr(line, "mode");
                // PS/2 types release any com port whose mode is mouse by setting mode=null. Serial
                // types claim the first port whose mode is the literal null, also setting
                // enabled=1. Ports in other modes are left alone.
                if (!mouseType.equals("PS/2") && !mouseType.equals("PS/2 Wheel")) {
                    if ((mouseType.equals("Serial") || mouseType.equals("Serial Wheel") || mouseType.equals("Serial Msys")) && "null".equals(mode)) {
                        line = insert(set(line, "enabled", "1"), "mode", "mouse", null);
                        serialAssigned = true;
                    }
                } else if ("mouse".equals(mode)) {
                    line = set(line, "mode", "null");
                }
                return line;
            }
        };
        try {
            String type;
            // The UI name picks the type value written on the mouse line; an unknown name returns
            // before the file is touched.
            if (mouseType.equals("PS/2")) {
                type = "ps2";
            } else if (mouseType.equals("PS/2 Wheel")) {
                type = "imps2";
            } else if (mouseType.equals("Serial")) {
                type = "serial";
            } else if (mouseType.equals("Serial Wheel")) {
                type = "serial_wheel";
            } else {
                if (!mouseType.equals("Serial Msys")) {
                    return;
                }
                type = "serial_msys";
            }
            // The mouse line, and a com1 line where there is none, are added before the scan below,
            // so the scan sees them; a com port in use keeps its settings.
            config.addConfigLine("mouse", "enabled=0,type=" + type, "sound");
            // A com1 line is created only for serial types, and only when the file has no com1
            // section, so the scan has a null-mode port to claim.
            if ((mouseType.equals("Serial") || mouseType.equals("Serial Wheel") || mouseType.equals("Serial Msys")) && config.findSection("com1") == null) {
                config.addConfigLine("com1", "enabled=0,mode=null", "mouse");
            }
            cmd.stopOnMatch = false;
            cmd.findAll();
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    public void setThreading(Lbochs.ThreadMode threading) {
        // Both options are removed first, so the result holds mt for MT and neither option for ST;
        // getThreading reads that absence as ST.
        setDisplayLibraryOption("st", false);
        setDisplayLibraryOption("mt", false);
        if (threading == Lbochs.ThreadMode.MT) {
            setDisplayLibraryOption("mt", true);
        }
    }
    // 设置网卡
    public void setNetworkCard(String cardModel) {
        ConfigCommand plugin = new ConfigFileEditor() {
            @Override
            public boolean matches(String line) {
                String key = getKey(line);
                return key != null && key.equals("plugin_ctrl");
            }
            
            @Override
            public String rewrite(String line) {
                // plugin_ctrl gets ne2k=1 for either NE2000 and e1000=1 for E1000, and the other
                // card's key is removed; NONE removes both.
                if(cardModel.equals("NE2000 ISA") || cardModel.equals("NE2000 PCI")){
                    line = insert(line, "ne2k", "1", null);
                    line = remove(line, "e1000");
                }else{
                    // 管理 plugin_ctrl 行
                    if(cardModel.equals("E1000 (PCI)")){
                        line = insert(line, "e1000", "1", null);
                    }else{
                        line = remove(line, "e1000");
                    }
                    line = remove(line, "ne2k");
                }
                return line;
            }
        };
        ConfigCommand pci = new ConfigFileEditor() {
            @Override
            public boolean matches(String line) {
                String key = getKey(line);
                return key != null && key.equals("pci");
            }
            
            @Override
            public String rewrite(String line) {
                // 管理 PCI 硬件插槽
                if (cardModel.equals("NE2000 PCI")) {
                    // 插入 ne2k 到空闲槽or原位置
                    String conflict = findSlotWithValue(line, "ne2k");
                    // Only NE2000 PCI takes a slot, reusing one that already holds ne2k or else
                    // the lowest free one.
                    String slot = conflict != null ? conflict : findFreeSlot(line);
                    line = insert(line, slot, "ne2k", null);
                } else {
                    // 清除所有可能存在的旧网卡 PCI 配置
                    String slotNe2k = findSlotWithValue(line, "ne2k");
                    // Other models drop any ne2k slot, and NONE also drops an e1000 slot; E1000
                    // (PCI) leaves an existing e1000 slot as it is.
                    if (slotNe2k != null) line = remove(line, slotNe2k);
                    if (cardModel.equals("NONE")) {
                        String slotE1000 = findSlotWithValue(line, "e1000");
                        if (slotE1000 != null) line = remove(line, slotE1000);
                    }
                }
                return line;    
            }
        };
        try {
             // 先处理网卡配置段 (Section)
            if (cardModel.equals("NE2000 ISA") || cardModel.equals("NE2000 PCI")) {
                // A new ne2k section is written with enabled, card, type and ethmod=slirp, and for
                // ISA also ioaddr 0x320 and irq 3. An existing section is converted in place: ISA
                // adds irq and ioaddr, and PCI removes them.
                if (config.findSection("ne2k") == null) {
                    // 新建
                    String line = "enabled=1,card=0," + (cardModel.equals("NE2000 ISA") ? "type=isa,mac=b0:c4:28:00:00:00,ioaddr=0x320,irq=3" : "type=pci,mac=b0:c4:28:00:00:00") + ",ethmod=slirp";
                    config.addConfigLine("ne2k", line, "pci");
                } else {
                    // 更新
                    if (cardModel.equals("NE2000 ISA")) {
                        config.setConfigValue("ne2k", "type", "isa", "mac");
                        config.setConfigValue("ne2k", "irq", "3", "ethmod");
                        config.setConfigValue("ne2k", "ioaddr", "0x320", "irq");
                    } else {
                        config.setConfigValue("ne2k", "type", "pci", "mac");
                        config.removeConfigValue("ne2k", "irq");
                        config.removeConfigValue("ne2k", "ioaddr");
                    }
                    config.setConfigValue("ne2k", "card", "0", "type");
                    config.setConfigValue("ne2k", "enabled", "1", "card");
                }
                // Choosing NE2000 removes any e1000 section, and E1000 removes ne2k, so at most
                // one of the two sections remains.
                config.removeSection("e1000");
            } else if (cardModel.equals("E1000 (PCI)")) {
                if (config.findSection("e1000") == null) {
                    String line = "enabled=1,card=0,mac=b0:c5:28:00:00:00,ethmod=slirp";
                    config.addConfigLine("e1000", line, "pci");
                } else {
                    config.setConfigValue("e1000", "card", "0", "mac");
                    config.setConfigValue("e1000", "enabled", "1", "card");
                }
                config.removeSection("ne2k");
            } else {
                // NONE，彻底移除 Section
                config.removeSection("e1000");
                config.removeSection("ne2k");
            }
             // 再修改 plugin_ctrl 和 pci 行
             plugin.findAll();
             // Both line rewrites run after the sections are settled; a ConfigException in the
             // section steps skips them without a message.
             pci.findAll();

        } catch (ConfigCommand.ConfigException e) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    public String quote(String s) {
        // null and empty strings are returned unchanged. Anything else is unquoted first, so an
        // already quoted value and a bare one end up identical and quotes never double.
        if (s == null || s.length() == 0) return s;
        return "\"" + unquote(s) + "\"";
    }
    // 设置声卡
    public void setSoundCard(String cardModel) {
        ConfigCommand plugin = new ConfigFileEditor() {
            @Override
            public boolean matches(String line) {
                String key = getKey(line);
                return key != null && key.equals("plugin_ctrl");
            }
            @Override
            public String rewrite(String line) {
                // plugin_ctrl ends with sb16=1 or es1370=1 for the chosen card and the other key
                // removed; NONE removes both.
                if (cardModel.equals("Sound Blaster 16")) {
                    line = insert(line, "sb16", "1", null);
                    line = remove(line, "es1370");
                } else if (cardModel.equals("AudioPCI ES1370")) {
                    line = insert(line, "es1370", "1", null);
                    line = remove(line, "sb16");
                } else {
                    // NONE
                    line = remove(line, "es1370");
                    line = remove(line, "sb16");
                }
                return line;
            }
        };
        ConfigCommand pci = new ConfigFileEditor() {
            @Override
            public boolean matches(String line) {
                return "pci".equals(getKey(line));
            }
            
            @Override
            public String rewrite(String line) {
                // 清理 PCI 中的 ES1370
                if (cardModel.equals("NONE") || cardModel.equals("Sound Blaster 16")) {
                    // The pci rewrite only ever removes an es1370 slot, for NONE and Sound Blaster
                    // 16; choosing ES1370 does not assign a slot here.
                    String slot = findSlotWithValue(line, "es1370");
                    if (slot != null) line = remove(line, slot);
                }
                return line;
            }
        };
        try {
            // Unlike setNetworkCard, the line rewrites run before the sections change. The pci
            // editor also serves for the section calls, since each ConfigFileEditor is built on
            // configPath.
            plugin.findAll();
            pci.findAll();
            // 处理外部配置文件 (Section)
            if (cardModel.equals("Sound Blaster 16")) {
                // A missing sb16 or es1370 section is created with enabled=1, wavemode=1 and
                // dmatimer=1000K. An existing section is left unchanged, even if its enabled key
                // is 0.
                if (pci.findSection("sb16") == null) {
                    pci.addConfigLine("sb16", "enabled=1,wavemode=1,dmatimer=1000K","pci");
                }
                pci.removeSection("es1370");
            } else {
                if (cardModel.equals("AudioPCI ES1370")) {
                    if (pci.findSection("es1370") == null) {
                        pci.addConfigLine("es1370", "enabled=1,wavemode=1,dmatimer=1000K","pci");
                    }
                } else {
                    // 彻底移除
                    pci.removeSection("es1370");
                }
                // 非 SB16 时移除 sb16
                pci.removeSection("sb16");
            }
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    // 获取 ROM 路径 (即 BIOS 的路径)
    public String getRomImage() {
        // Returns the file value without unquote(); any failure gives null.
        try {
            // 读取 romimage: file=...
            return config.getConfigValue("romimage", "file");
        } catch (ConfigCommand.ConfigException e) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
        return null;
    }
    public String getCpuCount(String uiModel) {
        // Only the four multi-core names have a count other than "1". null and every other name,
        // including unknown ones, give "1", which applyCpu treats as a removal.
        if (uiModel == null) return "1";
        if (uiModel.equals("Core Duo T2400")) return "1:2:1";
        if (uiModel.equals("Atom N270")) return "1:1:2";
        if (uiModel.equals("Core Duo T9600")) return "1:2:1";
        if (uiModel.equals("Core I5 520M")) return "1:2:2";
        return "1";
    }
    // 从 UI Model Name 转换为 Lanmetec Config Name
    public String toLanmetecCpuModel(String uiModel) {
        // Inverse of fromLanmetecCpuModel; a name missing here returns null, so new models go into
        // both.
        if (uiModel.equals("Pentium")) return "pentium";
        if (uiModel.equals("Pentium MMX")) return "pentium_mmx";
        if (uiModel.equals("Pentium II")) return "p2_klamath";
        if (uiModel.equals("Pentium III")) return "p3_katmai";
        if (uiModel.equals("Pentium IV")) return "p4_willamette";
        if (uiModel.equals("Celeron D336")) return "p4_prescott_celeron_336";
        if (uiModel.equals("Core Duo T2400")) return "core_duo_t2400_yonah";
        if (uiModel.equals("Atom N270")) return "atom_n270";
        if (uiModel.equals("Core Duo T9600")) return "core2_penryn_t9600";
        if (uiModel.equals("Core I5 520M")) return "corei5_arrandale_m520";
        return null;
    }
    // 设置时钟同步模式
    public void setClockSync(String mode) {
        // clock: sync=... / rtc_sync=...
        Map<String, String> updates = new LinkedHashMap<>();
        // The UI string picks sync; e.g. "both & rtcsync" gives sync=both and rtc_sync=1, while
        // "realtime" gives sync=realtime and a null rtc_sync.
        if (mode.equals("none")) updates.put("sync", "none");
        if (mode.equals("slowdown")) updates.put("sync", "slowdown");
        if (mode.equals("realtime") || mode.equals("realtime & rtcsync")) updates.put("sync", "realtime"); // 注意 UI 字符串
        if (mode.equals("both") || mode.equals("both & rtcsync")) updates.put("sync", "both");
        // rtc_sync 处理
        String rtc = (mode.equals("realtime & rtcsync") || mode.equals("both & rtcsync")) ? "1" : null;
        // rtc_sync is always put, as null when not wanted, so applyMap receives it on every call;
        // an unrecognised mode yields no sync entry at all.
        updates.put("rtc_sync", rtc);
        try {
            config.applyMap("clock", updates);
        } catch (ConfigCommand.ConfigException e) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }
    public String formatSize(int mb) {
        // Divides by 1000000 and 1000, not by powers of 1024. 2000000 gives 2M, 3000 gives 3K and
        // 1500 stays 1500, while 0 gives 0M because 0 divides evenly.
        if (mb % 1000000 == 0) return (mb / 1000000) + "M";
        if (mb % 1000 == 0) return (mb / 1000) + "K";
        return "" + mb;
    }
    // 启用/禁用 USB UHCI
    public void setUsbUhci(boolean enable) {
        // Set plugin_ctrl enabled flag
        setPluginEnabled("usb_uhci", enable);
        try {
            // The plugin key is written first through setPluginEnabled, which reports its own
            // errors. Enabling then adds a usb_uhci line with enabled=0, and disabling removes the
            // section.
            if (enable) {
                config.addConfigLine("usb_uhci", "enabled=0", null);
            } else {
                config.removeSection("usb_uhci");
            }
        } catch (IOException e) {
            showError(e.getMessage());
        }
    }
    public Map<String, String> getSection(String name) {
        try {
            // Returns null when the section cannot be read, showing a message only for I/O errors.
            return config.getSectionMap(name);
        } catch (IOException e) {
            showError(e.getMessage());
        } catch (ConfigCommand.ConfigException e) {
        }
        return null;
    }
    // 获取当前的 CPU 配置 (Model -> UI String)
    public String getCpuModel() {
        // A missing or unlisted model gives null, the same as a read failure.
        try {
            // 1. 读取 Lanmetec Model Name
            String lanmetecModel = config.getConfigValue("cpu", "model");
            // 2. 转换
            return fromLanmetecCpuModel(lanmetecModel);
        } catch (ConfigCommand.ConfigException e) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
        return null;
    }
    public String fromLanmetecCpuModel(String lanmetecModel) {
        // null or an unlisted config name gives null, which getCpuModel passes straight back.
        if (lanmetecModel == null) return null;
        if (lanmetecModel.equals("pentium")) return "Pentium";
        if (lanmetecModel.equals("pentium_mmx")) return "Pentium MMX";
        if (lanmetecModel.equals("p2_klamath")) return "Pentium II";
        if (lanmetecModel.equals("p3_katmai")) return "Pentium III";
        if (lanmetecModel.equals("p4_willamette")) return "Pentium IV";
        if (lanmetecModel.equals("p4_prescott_celeron_336")) return "Celeron D336";
        if (lanmetecModel.equals("core_duo_t2400_yonah")) return "Core Duo T2400";
        if (lanmetecModel.equals("atom_n270")) return "Atom N270";
        if (lanmetecModel.equals("core2_penryn_t9600")) return "Core Duo T9600";
        if (lanmetecModel.equals("corei5_arrandale_m520")) return "Core I5 520M";
        return null;
    }
    public String[] getCpuModelsFor(String existingCpuType) {
        // Lists the UI names offered for each CPU type; 386, 486 and any other value get an empty
        // array.
        if (existingCpuType.equals("586")) {
            return new String[]{"Pentium", "Pentium MMX"};
        } else if (existingCpuType.equals("686")) {
            return new String[]{"Pentium II", "Pentium III", "Pentium IV", "Core Duo T2400", "Atom N270"};
        } else if (existingCpuType.equals("686X64")) {
            return new String[]{"Celeron D336", "Core Duo T9600", "Core I5 520M"};
        }
        return new String[0];
    }
    // 是否为多核 CPU 型号
    public boolean isMultiCpuModel(String cpuModel) {
        // The set is rebuilt on each call, and contains(null) is false, so a null model counts as
        // single-core. Its members are the same four names getCpuCount maps to a count other than
        // "1".
        HashSet<String> s = new HashSet<String>();
        s.add("Core Duo T2400");
        s.add("Core Duo T9600");
        s.add("Atom N270");
        s.add("Core I5 520M");
        return s.contains(cpuModel);
    }
    // 获取当前的 CPU Quantum
    public int getCpuQuantum() {
        try {
            // 16 is returned when the key is absent, when the value does not parse as an int, or
            // when reading fails; only the last case shows a message.
            String val = config.getConfigValue("cpu", "quantum");
            if (val != null) return Integer.parseInt(val);
        } catch (ConfigCommand.ConfigException ignore) {
        } catch (NumberFormatException ignore) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
        return 16;
    }
    // 获取指定 CPU 类型的默认 Model
    public String getDefaultCpuModel(String cpuType) {
        // Each returned name is one of getCpuModelsFor's entries for that type; 386, 486 and
        // unknown types give null.
        if (cpuType.equals("586")) return "Pentium";
        if (cpuType.equals("686")) return "Pentium IV";
        if (cpuType.equals("686X64")) return "Celeron D336";
        return null;
    }
    // 获取当前的显卡设置
    public String getVideoCard() {
        try {
            // 读取 vga: extension=...
            String ext = config.getConfigValue("vga", "extension");
            // The extension is tested by substring in a fixed order (none, cirrus, vbe, voodoo),
            // and the first hit wins; an unrecognised value gives null.
            if (ext == null) return null;
            // 逆向匹配逻辑
            if (ext.contains("none")) return "VGA Simple";
            if (ext.contains("cirrus")) return "Cirrus";
            if (ext.contains("vbe")) return "VESA VBE";
            if (ext.contains("voodoo")) return "Voodoo Banshee";
        } catch (ConfigCommand.ConfigException e) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
        return null;
    }
    // 用于 SDL Library Options
    public Lbochs.ThreadMode getThreading() {
        Lbochs.ThreadMode threading;
        threading = Lbochs.ThreadMode.ST;
        // st is checked before mt, so a list holding both reads as ST, and one holding neither
        // also falls back to ST.
        if (isDisplayLibraryOption("st")) {
            threading = Lbochs.ThreadMode.ST;
        } else if (isDisplayLibraryOption("mt")) {
            threading = Lbochs.ThreadMode.MT;
        }
        return threading;
    }

    // 获取当前网卡型号
    public String getNetworkCard() {
        // 定义 PCI 区域查找器
        ConfigCommand pciScanner = new ConfigFileEditor() {
            // Matches only a pci line that is not explicitly disabled and has a slot holding ne2k.
            // A pci line with enabled=0 never matches, which is why applyCpu reads the card before
            // changing PCI.
            @Override
            public boolean matches(String line) {
                String key = getKey(line); // 使用继承来的方法
                if (key == null || !key.equals("pci")) return false;
                String enabled = getAttr(line, "enabled"); // 使用继承来的方法
                if ("0".equals(enabled)) return false;
                // 检查是否有任何一个槽位值为 ne2k
                return findSlotWithValue(line, "ne2k") != null; // 使用继承来的方法
            }
        };

        try {
            // 1. 检查 NE2000 (外部 Section)
            try {
                String ne2kStatus = config.getConfigValue("ne2k", "enabled");
                // NE2000 wins over E1000: an ne2k section whose enabled key is absent or 1 returns
                // at once. A ConfigException, or enabled=0, falls through to the E1000 check.
                if (ne2kStatus == null || ne2kStatus.equals("1")) {
                    // PCI 槽位中有 ne2k 则为 PCI 版，否则为 ISA 版
                    if (pciScanner.findFirst()) {
                        return "NE2000 PCI";
                    }
                    return "NE2000 ISA";
                }
            } catch(ConfigCommand.ConfigException e) {}
            // 2. 检查 E1000 (外部 Section)
            try {
                String e1000Status = config.getConfigValue("e1000", "enabled");
                if (e1000Status == null || e1000Status.equals("1")) {
                    return "E1000 (PCI)";
                }
            } catch(ConfigCommand.ConfigException e) {}
        } catch (Exception e) {
            showError(e.getMessage());
        }
        return "NONE";
    }
    public boolean isDisplayLibraryOption(String optionToCheck) {
        try {
            String rawVal = config.getConfigValue("display_library", "options");
            if (rawVal != null) {
                // Parsed the same way as in setDisplayLibraryOption: unquote, split on commas and
                // compare each entry exactly.
                String val = unquote(rawVal);
                String[] parts = val.split(",");
                for (String p : parts) {
                    if (p.equals(optionToCheck)) return true;
                }
            }
        } catch (ConfigCommand.ConfigException e) {
            // 忽略
        } catch (Exception e) {
            showError(e.getMessage());
        }
        return false;
    }
    // 获取当前声卡型号
    public String getSoundCard() {
        try {
            // 1. Check Sound Blaster 16
            try {
                // Sound Blaster 16 takes precedence. If its enabled key is absent or 1, ES1370 is
                // never checked.
                String enabled = config.getConfigValue("sb16", "enabled");
                if (enabled == null || enabled.equals("1")) {
                    return "Sound Blaster 16";
                }
            } catch(ConfigCommand.ConfigException e) {}
            // 2. AudioPCI ES1370
            try {
                String enabled = config.getConfigValue("es1370", "enabled");
                if (enabled == null || enabled.equals("1")) {
                    return "AudioPCI ES1370";
                }
            } catch(ConfigCommand.ConfigException e) {}
        } catch(Exception e) {
            showError(e.getMessage());
        }
        // 3. None
        return "NONE";
    }
    // 获取当前时钟同步设置
    public String getClockSync() {
        try {
            // 获取 keys
            Map<String, String> clockMap = config.getSectionMap("clock");
            String sync = clockMap.get("sync");
            String rtcSync = clockMap.get("rtc_sync");
            // An absent or empty sync reads as none. rtc_sync matters only for realtime and both,
            // and only an exact 1 adds the rtcsync suffix; an unknown sync value gives null.
            if (sync == null || sync.length() == 0) sync = "none"; // Default
            if (sync.equals("none")) return "none";
            if (sync.equals("slowdown")) return "slowdown";
            if (sync.equals("realtime")) {
                if ("1".equals(rtcSync)) return "realtime & rtcsync";
                return "realtime";
            }
            if (sync.equals("both")) {
                if ("1".equals(rtcSync)) return "both & rtcsync";
                return "both";
            }
        } catch (ConfigCommand.ConfigException e) {
        } catch (Exception e) {
            showError(e.getMessage());
        }
        return null;
    }
    // Helpers for Voodoo Options
    public String getVoodooOption(String key, String defaultVal) {
        try {
            String val = config.getConfigValue("voodoo", key);
            // The default is used only for an absent key; a ConfigException or read failure
            // returns null instead of defaultVal.
            if (val == null) return defaultVal;
            return val;
        } catch (ConfigCommand.ConfigException e) {
            return null;
        } catch (Exception e) {
            showError(e.getMessage());
            return null;
        }
    }
    // 检查是否存在 CD-ROM
    public boolean hasCdrom() {
        ConfigCommand cmd = new ConfigFileEditor() {
            @Override
            public boolean matches(String line) {
                // Only active ata lines count, since a commented line starts with #; any of them
                // with type cdrom qualifies.
                String trimmed = line.trim();
                if (trimmed.startsWith("ata")) {
                    String type = getAttr(trimmed, "type");
                    return "cdrom".equals(type);
                }
                return false;
            }
        };
        try {
            return cmd.findFirst();
        } catch (Exception e) {
            showError(e.getMessage());
        }
        return false;
    }
    // 检查 Floppy A 配置段是否存在
    public boolean hasFloppy() {
        // Only the presence of the floppya section counts, whether or not a disk is inserted.
        try {
            // 直接检查是否存在 floppya 配置段
            return config.findSection("floppya") != null;
        } catch (Exception e) {
            showError(e.getMessage());
        }
        return false;
    }
    // 读取光驱状态和路径
    // 返回 true 表示已挂载 (inserted)
    public boolean readCdrom(StringBuffer sbPath) {
        // The path is appended, so anything already in sbPath stays in front of it. The path is
        // filled even when the result is false because the disc is ejected.
        ConfigCommand cmd = new CdromStatusReader(this, sbPath);
        try {
            return cmd.findFirst();
        } catch (Exception e) {
            showError(e.getMessage());
        }
        return false;
    }
    public class ConfigFileEditor extends ConfigCommand {
        public ConfigFileEditor() {
            // Each instance binds a new File for the enclosing object's configPath at that moment
            // and passes ":" to ConfigCommand. The anonymous editors above and the reader classes
            // all go through this constructor.
            super(new File(configPath), ":");
        }
        /**
         * 寻找可用的 PCI 槽位
         * @param pciSection 可选，传入已读取的 pci 段文本以避免重复IO
         */
        public String findFreeSlot(String pciSection) {
            // With a null argument, the pci section is read from the file, and an I/O error or a
            // missing pci section gives null.
            if (pciSection == null) {
                try {
                    pciSection = findSection("pci");
                } catch (IOException e) {
                    showError(e.getMessage());
                    return null;
                }
                if (pciSection == null) return null;
            }
            // Only slot1 to slot5 are tried, lowest first. If slot1 and slot2 are taken, the
            // result is slot3; if all five are taken, it is null.
            for (int i = 1; i <= 5; i++) {
                String key = "slot" + i;
                if (getAttr(pciSection, key) == null) {
                    return key;
                }
            }
            return null;
        }

        /**
         * @param pciSection 传入PCI段文本，为null则自动从文件读取
         * @return 占用了指定值的 slot 键名 (如 "slot3")，如果没找到返回 null
         */
        public String findSlotWithValue(String pciSection, String value) {
            if (pciSection == null) {
                try {
                    pciSection = findSection("pci");
                } catch (IOException e) {
                    showError(e.getMessage());
                    return null;
                }
                if (pciSection == null) return null;
            }
            for (int i = 1; i <= 5; i++) {
                String key = "slot" + i;
                String v = getAttr(pciSection, key);
                // Values are compared exactly, and the lowest slot holding the value is returned
                // even if the value appears in more than one slot.
                if (v != null && v.equals(value)) {
                    return key;
                }
            }
            return null;
        }

        /**
         * 从 PCI 段中移除值为 value 的槽位
         * @param name 未使用
         * @param value 要移除的槽位值
         */
        public void removeSlot(String name, String value) {
            // Works on the file directly: it reads the pci section, drops the lowest slot holding
            // value and writes the section back with replaceSection. Nothing is written if no slot
            // matches.
            String section = null;
            try {
                section = findSection("pci");
            } catch (IOException e) {
                showError(e.getMessage());
                return;
            }
            if (section == null) return;
            String key = findSlotWithValue(section, value);
            if (key == null) {
                return;
            }
            String newSection = remove(section, key);
            try {
                replaceSection("pci", newSection);
            } catch (IOException e) {
                showError(e.getMessage());
            } 
        }
    }
}
