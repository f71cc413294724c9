package lb.myapp.lbochs;

import android.app.AlertDialog;
import android.content.Context;

import app.sdl.settings.MapEditDialog;

/**
 * Editor for one serial port's options: "mode" is picked from a fixed list, "dev" is free text,
 * and other keys open nothing.
 */
public class SerialPortDialog extends MapEditDialog
{
    public SerialPortDialog(SerialSettings settings, Context context) {
        super(context);
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onEntrySelected(String s, String s2) {
        AlertDialog.Builder builder = null;
        if(s.equals("mode")) {
            builder = new OptionChoiceDialog(this, getContext(), s);
            // s2 is the current value and marks which item starts selected.
            CharSequence[] values = { "null", "mouse", "file" };
            ((OptionChoiceDialog)builder).setChoices(values, null, s2);
        } else if(s.equals("dev")) {
            builder = new ValueInputDialog(this, getContext(), s2, s);
        }
        if(builder != null) {
            builder.setTitle(s);
            builder.show();
        }
    }

}
