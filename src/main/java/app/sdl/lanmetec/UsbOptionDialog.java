/*
 * Routes the device picked for one USB port. "disk", "disk vvfat" and "cdrom" each open their own
 * dialog, which is given the port maps, the port number and the parent dialog. Any other device
 * string is stored as the port's value at once.
 */
package app.sdl.lanmetec;

import android.content.Context;

import app.lanmetec.config.CdromConfig;
import app.lanmetec.config.HardDiskConfig;
import app.lanmetec.config.SharedDiskConfig;
import app.sdl.settings.ItemPickerDialog;
import app.sdl.settings.MapEditDialog;

import java.util.Map;

import lb.myapp.lbochs.Lbochs;

/**
 * Device picker for one USB port: disks and CD-ROMs open their own dialog, any other device is
 * stored as the port's value.
 */
public class UsbOptionDialog extends ItemPickerDialog
{
    public final Lbochs lbochs;
    public final Map<String, String> ports;
    public final Map<String, String> options;
    public final String portNumber;
    public final MapEditDialog parent;
    public final String portKey;

    public UsbOptionDialog(Lbochs lbochs, Context context, Map<String, String> ports, Map<String, String> options,
                           String portNumber, MapEditDialog parent, String portKey, String optionsKey) {
        super(context);
        this.lbochs = lbochs;
        this.ports = ports;
        this.options = options;
        this.portNumber = portNumber;
        this.parent = parent;
        this.portKey = portKey;
    }

    @Override
    public void onItemSelected(String device) {
        if(device.equals("disk")) {
            new HardDiskConfig(lbochs, ports, options, portNumber, parent);
        } else if(device.equals("disk vvfat")) {
            // SharedDiskConfig builds its keys as "port" plus portNumber and "options" plus
            // portNumber, and changes both maps and refreshes the parent only when OK passes its
            // checks.
            new SharedDiskConfig(lbochs, ports, options, portNumber, parent);
        } else if(device.equals("cdrom")) {
            new CdromConfig(lbochs, ports, portNumber, parent);
        } else {
            // The device name is stored as picked, with no options. Refreshing the parent straight
            // after lets it show the new value.
            ports.put(portKey, device);
            parent.refresh();
        }
    }
}
