package app.sdl.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

/**
 * Builder with a number picker from min to max that starts at value; OK hands the picked number
 * to onValueSet.
 */
public abstract class NumberPickerDialog extends AlertDialog.Builder
{
	public NumberPicker picker;

	public NumberPickerDialog(Context context, int min, int max, int value)
	{
		super(context);

		picker = new NumberPicker(context);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		// NumberPicker keeps a value outside the range within it.
		picker.setValue(value);
		picker.setWrapSelectorWheel(false);
		setView(picker);

		setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				picker.clearFocus();
				onValueSet(picker.getValue());
			}
		});
	}

	public abstract void onValueSet(int value);
}
