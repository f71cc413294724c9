/*
 * A ChoiceDialog for the CD-ROM layout that hides the status view and fills the path field with
 * config.path, relative to the emulator, when its content is set up.
 */
package app.lanmetec.config;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;

import app.sdl.settings.ChoiceDialog;

import lb.myapp.lbochs.R;

public class CdromDialog extends ChoiceDialog
{
	public final CdromConfig config;
	
	public CdromDialog(CdromConfig config,
			Activity context, 
			int resId, 
			String title, 
			Drawable icon, 
			int[] ids)
	{
		super(context, resId, title, icon, ids);
		
		this.config = config;
	}

	@Override
	public void initContent()
	{
		findViewById(R.id.cdromStatus).setVisibility(View.INVISIBLE);
		((EditText) findViewById(R.id.cdromPath)).setText(
				config.emulator.toRelativePath(config.path));
	}
}
