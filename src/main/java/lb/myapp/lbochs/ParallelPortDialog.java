/*
 * Editor for one parallel port's option map. Selecting the "file" entry opens a text input, and
 * confirming does nothing here.
 */
package lb.myapp.lbochs;

import android.app.AlertDialog;
import android.content.Context;

import app.sdl.settings.MapEditDialog;

public class ParallelPortDialog extends MapEditDialog
{
    public ParallelPortDialog(ParallelSettings settings, Context context) {
        super(context);
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onEntrySelected(String name, String value) {
        AlertDialog.Builder builder = null;
        if(name.equals("file")) {
            builder = new FileInputDialog(this, getContext(), value, name);
        }
        // Other entry names open nothing.
        if(builder != null) {
            builder.setTitle(name);
            builder.show();
        }
    }

}
