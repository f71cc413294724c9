package app.sdl.lanmetec;

import android.content.Context;

import app.lanmetec.config.CdromConfig;
import app.lanmetec.config.HardDiskConfig;
import app.lanmetec.config.SharedDiskDialog2;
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
    public final Map ports;
    public final Map options;
    public final String portNumber;
    public final MapEditDialog parent;
    public final String portKey;

    public UsbOptionDialog(Lbochs lb, Context context, Map ports0, Map options0, String portNumber0,
                           MapEditDialog parent0, String portKey0, String optionsKey0) {
        super(context);
        lbochs = lb;
        ports = ports0;
        options = options0;
        portNumber = portNumber0;
        parent = parent0;
        portKey = portKey0;
    }

    @Override
    public void onItemSelected(String device) {
        if(device.equals("disk")) {
            new HardDiskConfig(lbochs, ports, options, portNumber, parent);
        } else if(device.equals("disk vvfat")) {
            new SharedDiskDialog2(lbochs, ports, options, portNumber, parent);
        } else if(device.equals("cdrom")) {
            new CdromConfig(lbochs, ports, portNumber, parent);
        } else {
            ports.put(portKey, device);
            parent.refresh();
        }
    }
}
