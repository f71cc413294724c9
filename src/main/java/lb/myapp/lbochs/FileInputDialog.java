/*
 * Text input dialog for a parallel port option; the entered text is stored back into the owning
 * ParallelPortDialog under the key it was opened for.
 */
package lb.myapp.lbochs;

import android.content.Context;

import app.sdl.settings.InputDialogBuilder;

public class FileInputDialog extends InputDialogBuilder
{
    public final ParallelPortDialog owner;
    public final String key;

    public FileInputDialog(ParallelPortDialog dialog, Context context, String text, String key) {
        super(context, text);
        owner = dialog;
        this.key = key;
    }

    @Override
    public void onInput(String text) {
        owner.putEntry(key, text);
    }
}
