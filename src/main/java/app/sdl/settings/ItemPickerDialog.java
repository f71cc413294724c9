package app.sdl.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builder with a single-choice list; picking an entry closes the dialog and hands the entry's
 * value to onItemSelected.
 */
public abstract class ItemPickerDialog extends AlertDialog.Builder
{
	public CharSequence[] values;

	public ItemPickerDialog(Context context)
	{
		super(context);
	}

	/**
	 * The labels are shown in place of the values when given (same order and length); selected
	 * names the value checked at first, and one that is not among the values checks nothing.
	 */
	public AlertDialog.Builder setChoices(CharSequence[] values, CharSequence[] labels, String selected)
	{
		this.values = values;

		int checked = -1;
		for (int i = 0; i < values.length; i++)
		{
			if (values[i].toString().equals(selected))
			{
				checked = i;
				break;
			}
		}

		return setSingleChoiceItems(labels != null ? labels : values, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				onItemSelected(ItemPickerDialog.this.values[which].toString());
			}
		});
	}

	public abstract void onItemSelected(String value);
}
