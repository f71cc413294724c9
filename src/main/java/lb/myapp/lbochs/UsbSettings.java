/*
 * Multi-choice list for the USB UHCI controller plus an "ENABLED" switch. The switch updates the
 * controller setting at once and reopens the list. Ticking an entry opens UsbPortDialog over the
 * shared port and option maps. Confirming writes the controller's enabled flag, with each port and
 * options pair from currentValues, into the "usb_uhci" section.
 */
package lb.myapp.lbochs;

import android.content.Context;

import app.sdl.settings.MultiChoiceDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import org.libsdl.app.SDLActivity;

public class UsbSettings extends MultiChoiceDialog
{
    public final Lbochs lbochs;
    public final Map<String, Boolean> enabledStates;
    public final Map<String, String> currentValues;
    public final Map<String, String> portChoices;
    public final Map<String, String> optionChoices;

    public UsbSettings(Lbochs lbochs, Context context, Map<String, Boolean> enabledStates, Map<String, String> current,
                       Map<String, String> ports, Map<String, String> options) {
        super(context);
        this.lbochs = lbochs;
        this.enabledStates = enabledStates;
        this.currentValues = current;
        this.portChoices = ports;
        this.optionChoices = options;
    }

    @Override
    public void onChoices(Map<String, Boolean> map) {
        enabledStates.putAll(map);
        Map<String, String> options = new LinkedHashMap<String, String>();
        Boolean state = enabledStates.get("usb_uhci");
        // Without a "usb_uhci" state after the merge, nothing is written and pendingRefresh stays
        // unchanged.
        if(state == null) return;
        options.put("enabled", state ? "1" : "0");
        for(String key : currentValues.keySet()) {
            String value = currentValues.get(key);
            // Only "port" keys drive the loop. Their options keys are fetched alongside, so
            // "options" keys are never written on their own.
            if(key.startsWith("port")) {
                String portOptKey = "options" + key.substring(4);
                if(value != null) {
                    options.put(key, value);
                    String optValue = currentValues.get(portOptKey);
                    if(optValue != null) {
                        options.put(portOptKey, optValue);
                    }
                } else {
                    // A port with no value is sent with null for both its port key and its options
                    // key.
                    options.put(key, null);
                    options.put(portOptKey, null);
                }
            }
        }
        lbochs.lanmetecConfig.applySection("usb_uhci", options);
        lbochs.pendingRefresh = true;
    }

    @Override
    public void onChoiceChanged(String name, boolean enabled) {
        if(name.equals("ENABLED")) {
            lbochs.lanmetecConfig.setUsbUhci(enabled);
            lbochs.pendingRefresh = true;
            dialog.dismiss();
            lbochs.showUsbPorts();
            return;
        }
        if(!enabled) return;
        UsbPortDialog dialog = new UsbPortDialog(this, SDLActivity.getContext());
        // The port editor is built from portChoices, and UsbPortDialog's onConfirm copies its
        // edits into currentValues.
        dialog.buildEntryDialog(portChoices);
        dialog.setTitle(name);
        dialog.setIcon(R.drawable.usbport);
        dialog.show();
    }
}
