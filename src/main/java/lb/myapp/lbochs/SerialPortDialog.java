/*
 * Editor for one serial port's option map. "mode" opens a picker of three values and "dev" opens a
 * text input, each writing back through putEntry. Other entries and confirming do nothing.
 */
package lb.myapp.lbochs;

import android.app.AlertDialog;
import android.content.Context;

import app.sdl.settings.MapEditDialog;

public class SerialPortDialog extends MapEditDialog
{
    public SerialPortDialog(SerialSettings settings, Context context) {
        super(context);
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onEntrySelected(String name, String value) {
        AlertDialog.Builder builder = null;
        if(name.equals("mode")) {
            builder = new OptionChoiceDialog(this, getContext(), name);
            // The current value marks which item starts selected.
            CharSequence[] values = { "null", "mouse", "file" };
            ((OptionChoiceDialog)builder).setChoices(values, null, value);
        } else if(name.equals("dev")) {
            // The input is opened with the entry's current value as its text.
            builder = new ValueInputDialog(this, getContext(), value, name);
        }
        if(builder != null) {
            builder.setTitle(name);
            builder.show();
        }
    }

}
