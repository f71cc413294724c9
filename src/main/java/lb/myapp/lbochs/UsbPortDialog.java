/*
 * Editor for the USB port entries of UsbSettings. Selecting a port opens a UsbOptionDialog preset
 * to that port's current device. Confirming copies the edited port values and their option strings
 * into currentValues.
 */
package lb.myapp.lbochs;

import android.content.Context;

import app.sdl.lanmetec.UsbOptionDialog;
import app.sdl.settings.MapEditDialog;

import java.util.Map;

public class UsbPortDialog extends MapEditDialog
{
    public final UsbSettings settings;

    public UsbPortDialog(UsbSettings settings, Context context) {
        super(context);
        this.settings = settings;
    }

    @Override
    public void onConfirm() {
        for(String s : settings.portChoices.keySet()) {
            String portValue = settings.portChoices.get(s);
            settings.currentValues.put(s, portValue);
            // Keys are taken as "port" plus a suffix, so "port2" gives "options2".
            String optKey = "options" + s.substring(4);
            String optValue = settings.optionChoices.get(optKey);
            settings.currentValues.put(optKey, optValue);
        }
    }

    @Override
    public void onEntrySelected(String name, String value) {
        // Entry names carry a four-character prefix: "port1" yields "1", which builds both "port1"
        // and "options1".
        String portNumber = name.substring(4);
        Lbochs lbochs = settings.lbochs;
        Map<String, String> portChoices = settings.portChoices;
        Map<String, String> optionChoices = settings.optionChoices;
        String portKey = "port" + portNumber;
        String optionsKey = "options" + portNumber;
        String[] devices = { "none", "mouse", "tablet", "keypad", "disk", "disk vvfat", "cdrom", "printer" };
        String current = portChoices.get(portKey);
        if(current == null) {
            current = "";
        }
        int colon = current.indexOf(":");
        // The device type is the text before the first colon, or the whole value when there is no
        // colon. "disk:/img" gives "disk", and an unset port gives "".
        String device = current.substring(0, colon == -1 ? current.length() : colon);
        // a vvfat disk is offered as its own device type
        String selected = "disk".equals(device) && current.startsWith("disk:vvfat") ? "disk vvfat" : device;
        UsbOptionDialog dialog = new UsbOptionDialog(lbochs, lbochs, portChoices, optionChoices, portNumber, this, portKey, optionsKey);
        dialog.setChoices(devices, null, selected);
        dialog.setTitle("USB " + portKey);
        dialog.setIcon(R.drawable.usbport);
        dialog.show();
    }

}
