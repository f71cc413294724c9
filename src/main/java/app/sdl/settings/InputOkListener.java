package app.sdl.settings;

import android.content.DialogInterface;
import android.widget.Toast;

/**
 * OK button of an InputDialogBuilder: invalid text is reported in a toast and the dialog opens
 * again once the button has closed it; valid text goes to onInput.
 */
public class InputOkListener implements DialogInterface.OnClickListener
{
	public final InputDialogBuilder builder;
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		String text = builder.input.getText().toString();
		String error = builder.validate(text);
		if (error != null)
		{
			Toast.makeText(builder.getContext(), error, Toast.LENGTH_SHORT).show();
			builder.pendingShow = true;
		}
		else
		{
			builder.onInput(text);
		}
	}
	public InputOkListener(InputDialogBuilder builder) { this.builder = builder; }
}
