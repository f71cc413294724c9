/*
 * Text input for a serial port option, opened with the current value; the entered text is stored
 * into the owning SerialPortDialog under its key.
 */
package lb.myapp.lbochs;

import android.content.Context;

import app.sdl.settings.InputDialogBuilder;

public class ValueInputDialog extends InputDialogBuilder
{
    public final SerialPortDialog owner;
    public final String key;

    public ValueInputDialog(SerialPortDialog dialog, Context context, String text, String key) {
        super(context, text);
        owner = dialog;
        this.key = key;
    }

    @Override
    public void onInput(String text) {
        owner.putEntry(key, text);
    }
}
