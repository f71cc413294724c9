package lb.myapp.lbochs;

import android.content.Context;

import app.sdl.settings.ItemPickerDialog;

/**
 * Picker whose chosen item is stored back into the owner dialog under key.
 */
public class OptionChoiceDialog extends ItemPickerDialog
{
    public final SerialPortDialog owner;
    public final String key;

    public OptionChoiceDialog(SerialPortDialog dialog, Context context, String key0) {
        super(context);
        owner = dialog;
        key = key0;
    }

    @Override
    public void onItemSelected(String item) {
        owner.putEntry(key, item);
    }

}
