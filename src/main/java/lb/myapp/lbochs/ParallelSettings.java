/*
 * Multi-choice list of parallel ports plus an "ENABLED" switch for the parallel plugin. Ticking
 * the switch adds or removes the parport sections at once and reopens the list. Ticking a port
 * opens its option editor. Confirming the list writes each port's enabled flag and options into
 * its config section and marks Lbochs for a refresh.
 */
package lb.myapp.lbochs;

import android.content.Context;

import app.sdl.settings.MultiChoiceDialog;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.libsdl.app.SDLActivity;

public class ParallelSettings extends MultiChoiceDialog
{
    public final Lbochs lbochs;
    public final Map<String, Boolean> enabledStates;
    public final Map<String, Map<String, String>> portOptions;

    public ParallelSettings(Lbochs lbochs, Context context, Map<String, Boolean> enabledStates, Map<String, Map<String, String>> portOptions) {
        super(context);
        this.lbochs = lbochs;
        this.enabledStates = enabledStates;
        this.portOptions = portOptions;
    }

    @Override
    public void onChoices(Map<String, Boolean> map) {
        enabledStates.putAll(map);
        for(String key : enabledStates.keySet()) {
            Map<String, String> options = new LinkedHashMap<String, String>();
            // The state comes from the confirmed choices, so a key that is in enabledStates but
            // absent from map writes nothing.
            Boolean state = map.get(key);
            // "ENABLED" is the plugin switch, already written when it was ticked.
            if(state == null || key.equals("ENABLED")) continue;
            options.put("enabled", state ? "1" : "0");
            Map<String, String> opts = portOptions.get(key);
            // Every confirmed port needs an entry in portOptions. Its options follow the "enabled"
            // entry in insertion order.
            options.putAll(opts);
            lbochs.lanmetecConfig.applySection(key, options);
        }
        lbochs.pendingRefresh = true;
    }

    @Override
    public void onChoiceChanged(String name, boolean enabled) {
        if(name.equals("ENABLED")) {
            lbochs.lanmetecConfig.setPluginEnabled("parallel", enabled);
            try {
                if(enabled) {
                    lbochs.lanmetecConfig.config.addConfigLine("parport2", "enabled=0", "mouse");
                    lbochs.lanmetecConfig.config.addConfigLine("parport1", "enabled=0", "parport2");
                } else {
                    lbochs.lanmetecConfig.config.removeSection("parport1");
                    lbochs.lanmetecConfig.config.removeSection("parport2");
                }
            } catch(IOException ex) {
                lbochs.lanmetecConfig.showError(ex.getMessage());
            }
            lbochs.pendingRefresh = true;
            // The list is closed and rebuilt by showParallelPorts so that it reflects the added or
            // removed sections.
            dialog.dismiss();
            lbochs.showParallelPorts();
            return;
        }
        // Unticking a port opens nothing; the cleared state is saved only by onChoices.
        if(!enabled) return;
        ParallelPortDialog dialog = new ParallelPortDialog(this, SDLActivity.getContext());
        Map<String, String> portOpts = portOptions.get(name);
        dialog.buildEntryDialog(portOpts);
        dialog.setTitle("parallel port: " + name);
        dialog.setIcon(R.drawable.port);
        dialog.show();
    }
}
