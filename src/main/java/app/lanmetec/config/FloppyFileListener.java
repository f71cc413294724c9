/*
 * Picker callback for the floppy dialog: it stores the chosen file as the owner's floppyPath,
 * shows it relative in the path field, and checks a type radio chosen from the file's size.
 */
package app.lanmetec.config;

import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;

import app.sdl.settings.FilePicker;
import lb.myapp.lbochs.R;

public class FloppyFileListener implements FilePicker.FileSelectedListener 
{
	public final FloppyButtonListener buttonListener;
	
	public FloppyFileListener(FloppyButtonListener _buttonListener)
	{
		buttonListener = _buttonListener;
	}
	
	@Override
	public void onFileSelected(File file)
	{
		buttonListener.owner.floppyPath = file.getAbsolutePath();
		((EditText)buttonListener.dialog.findViewById(R.id.floppyPath)).setText(buttonListener.owner.emulator.toRelativePath(buttonListener.owner.floppyPath));
		// Guess the floppy type from the image size
		if( file.length() > 1572864L )
			((RadioButton)buttonListener.dialog.findViewById(buttonListener.owner.radioIdForType(13))).setChecked(true);
		else if( file.length() > 819200L )
			((RadioButton)buttonListener.dialog.findViewById(buttonListener.owner.radioIdForType(12))).setChecked(true);
		else
			((RadioButton)buttonListener.dialog.findViewById(buttonListener.owner.radioIdForType(14))).setChecked(true);
	}
}
