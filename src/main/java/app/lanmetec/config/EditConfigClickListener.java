/*
 * A click listener that saves the EditConfig it was given, by passing it to EditConfig.saveFile on
 * each click.
 */
package app.lanmetec.config;

import android.view.View;

import lb.myapp.lbochs.EditConfig;

public class EditConfigClickListener implements View.OnClickListener
{
	public final EditConfig config;
	
	public EditConfigClickListener(EditConfig _config)
	{
		config = _config;
	}

	@Override
	public void onClick(View button)
	{
		EditConfig.saveFile(config);
	}
};
