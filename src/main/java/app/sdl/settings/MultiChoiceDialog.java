package app.sdl.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builder with a checklist of named switches: each tick goes to onChoiceChanged, and OK hands the
 * state of every switch to onChoices.
 */
public abstract class MultiChoiceDialog extends AlertDialog.Builder
{
	public AlertDialog dialog;

	public Map<String,Boolean> states;

	public MultiChoiceDialog(Context context)
	{
		super(context);
	}

	/**
	 * The names are listed in the map's order; a null state counts as unticked.
	 */
	public AlertDialog.Builder setItems(Map<String,Boolean> items)
	{
		states = new LinkedHashMap<String,Boolean>();
		final String[] names = items.keySet().toArray(new String[0]);
		boolean[] checked = new boolean[names.length];
		for (int i = 0; i < names.length; i++)
		{
			checked[i] = Boolean.TRUE.equals(items.get(names[i]));
			states.put(names[i], checked[i]);
		}

		setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				onChoices(new LinkedHashMap<String,Boolean>(states));
			}
		});

		return setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked)
			{
				states.put(names[which], isChecked);
				onChoiceChanged(names[which], isChecked);
			}
		});
	}

	@Override
	public AlertDialog show()
	{
		dialog = super.show();
		return dialog;
	}

	public abstract void onChoiceChanged(String name, boolean checked);

	public abstract void onChoices(Map<String,Boolean> choices);
}
