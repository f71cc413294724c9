/*
 * Multi-choice list of serial ports plus an "ENABLED" switch for the serial plugin. The switch
 * immediately adds four com sections or removes them, then reopens the list. Ticking a port opens
 * its option editor. Confirming writes each port's enabled flag and options into its section and
 * sets pendingRefresh.
 */
package lb.myapp.lbochs;

import android.content.Context;

import app.sdl.settings.MultiChoiceDialog;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.libsdl.app.SDLActivity;

public class SerialSettings extends MultiChoiceDialog
{
    public final Lbochs lbochs;
    public final Map<String, Boolean> enabledStates;
    public final Map<String, Map<String, String>> portOptions;

    public SerialSettings(Lbochs lbochs, Context context, Map<String, Boolean> enabledStates, Map<String, Map<String, String>> portOptions) {
        super(context);
        this.lbochs = lbochs;
        this.enabledStates = enabledStates;
        this.portOptions = portOptions;
    }

    @Override
    public void onChoices(Map<String, Boolean> map) {
        // The confirmed choices are merged into the shared enabledStates map before the loop walks
        // its keys.
        enabledStates.putAll(map);
        for(String key : enabledStates.keySet()) {
            Map<String, String> options = new LinkedHashMap<String, String>();
            // A null state means the key was not part of this confirmation, and its section is
            // left untouched.
            Boolean state = map.get(key);
            // "ENABLED" is the plugin switch, already written when it was ticked.
            if(state == null || key.equals("ENABLED")) continue;
            // A ticked port writes enabled=1 and an unticked one writes enabled=0.
            options.put("enabled", state ? "1" : "0");
            Map<String, String> opts = portOptions.get(key);
            // Port options go after the "enabled" entry.
            options.putAll(opts);
            lbochs.lanmetecConfig.applySection(key, options);
        }
        lbochs.pendingRefresh = true;
    }

    @Override
    public void onChoiceChanged(String name, boolean enabled) {
        if(name.equals("ENABLED")) {
            lbochs.lanmetecConfig.setPluginEnabled("serial", enabled);
            try {
                if(enabled) {
                    // The sections are written with enabled=0, so turning the plugin on activates
                    // no port until one is ticked and confirmed.
                    lbochs.lanmetecConfig.config.addConfigLine("com4", "enabled=0", "mouse");
                    lbochs.lanmetecConfig.config.addConfigLine("com3", "enabled=0", "com4");
                    lbochs.lanmetecConfig.config.addConfigLine("com2", "enabled=0", "com3");
                    lbochs.lanmetecConfig.config.addConfigLine("com1", "enabled=0", "com2");
                } else {
                    lbochs.lanmetecConfig.config.removeSection("com1");
                    lbochs.lanmetecConfig.config.removeSection("com2");
                    lbochs.lanmetecConfig.config.removeSection("com3");
                    lbochs.lanmetecConfig.config.removeSection("com4");
                    // With the serial ports removed, the mouse setting is switched to "PS/2".
                    lbochs.lanmetecConfig.setMouse("PS/2");
                }
            } catch(IOException ex) {
                lbochs.lanmetecConfig.showError(ex.getMessage());
            }
            lbochs.pendingRefresh = true;
            // The list is closed and showSerialPorts rebuilds it after the change.
            dialog.dismiss();
            lbochs.showSerialPorts();
            return;
        }
        if(!enabled) return;
        // This local dialog is the port editor; it shadows the inherited list dialog field used
        // above.
        SerialPortDialog dialog = new SerialPortDialog(this, SDLActivity.getContext());
        Map<String, String> portOpts = portOptions.get(name);
        dialog.buildEntryDialog(portOpts);
        dialog.setTitle("serial port: " + name);
        dialog.setIcon(R.drawable.port);
        dialog.show();
    }
}
