/*
 * Shows a dialog to create a new floppy image, defaulting to floppy.fd with the 1.44M size
 * checked. On OK it checks the name, resolves it to an absolute path, refuses a directory or an
 * existing file, and passes a create command with the chosen size to emulator.runFileTask. The
 * listener returns false for every button.
 */
package app.lanmetec.config;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;

import app.sdl.settings.ChoiceDialog;
import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

public class FloppyCreateDialog
{
	public Lbochs emulator;
	
	public FloppyCreateDialog(Lbochs _emulator)
	{
		emulator = _emulator;
		
		final ChoiceDialog dialog = new ChoiceDialog(emulator, R.layout.create_floppy, "创建软盘",
				emulator.getResources().getDrawable(R.drawable.floppy),
				new int[] { R.id.dialogOk } )
		{
			@Override
			public void initContent()
			{
				((EditText)findViewById(R.id.floppyPath)).setText("floppy.fd");
				((RadioButton)findViewById(R.id.floppy144)).setChecked(true);
			}
		};
		
		dialog.showWithListener(new ChoiceDialog.SelectionListener()
		{
			@Override
			public boolean onSelected(int buttonId)
			{
				switch( buttonId )
				{
				case R.id.dialogOk:
					String diskName = ((EditText)dialog.findViewById(R.id.floppyPath)).getText().toString();
					if( diskName.length() == 0 )
					{
						emulator.toaster.showMessage("Path name is empty", null);
						return false;
					}
					diskName = emulator.toAbsolutePath(diskName);
					File fil = new File(diskName);
					// A directory is refused without a message, unlike the other checks.
					if( fil.isDirectory() )
					{
						return false;
					}

					if( fil.exists() )
					{
						emulator.toaster.showMessage("File already exists:\n" + diskName, null);
						return false;
					}
					int checkedRadioButton = ((RadioGroup)dialog.findViewById(R.id.floppyType)).getCheckedRadioButtonId();
					String imgType = null;
					// initContent checks floppy144, so a size is set from the start; each button
					// maps to the size string passed after -fd=.
					switch( checkedRadioButton )
					{
					case R.id.floppy144:
						imgType = "1.44M";
						break;
					case R.id.floppy288:
						imgType = "2.88M";
						break;
					case  R.id.floppy720:
						imgType = "720k";
						break;
					}
					String [] args = new String[] {
							"bximage",
							"-mode=create",
							"-fd=" + imgType,
							"-q",
							diskName
					};
					
					emulator.runFileTask(args, "Floppy created", "Please wait...");
					
					break;
				}
				return false;
			}
		} );
	}
}
