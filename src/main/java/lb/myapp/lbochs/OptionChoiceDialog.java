/*
 * Item picker for a serial port option; the chosen item is written back into the owning
 * SerialPortDialog under the key it was opened for.
 */
package lb.myapp.lbochs;

import android.content.Context;

import app.sdl.settings.ItemPickerDialog;

public class OptionChoiceDialog extends ItemPickerDialog
{
    public final SerialPortDialog owner;
    public final String key;

    public OptionChoiceDialog(SerialPortDialog dialog, Context context, String key) {
        super(context);
        owner = dialog;
        this.key = key;
    }

    @Override
    public void onItemSelected(String item) {
        owner.putEntry(key, item);
    }

}
