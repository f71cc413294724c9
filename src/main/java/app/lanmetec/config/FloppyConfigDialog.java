/*
 * Opens the floppy dialog for drive floppy.0, seeding path, type, read-only flag and status from
 * the emulator parameters, and hands button handling to FloppyButtonListener. typeForRadioId and
 * radioIdForType are inverse mappings between the dialog's radio buttons and numeric values, used
 * here and by both listener classes.
 */
package app.lanmetec.config;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.sdl.settings.ChoiceDialog;
import lb.myapp.lbochs.JavaInterfaceLbochs;
import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

public class FloppyConfigDialog
{
	public Lbochs emulator;
	/**
	 * Public so FloppyButtonListener can open its picker at this path and FloppyFileListener can
	 * replace it with the chosen file.
	 */
	public String floppyPath;
	
	public FloppyConfigDialog(Lbochs _emulator)
	{
		emulator = _emulator;
		
		floppyPath = JavaInterfaceLbochs.getParamString("floppy.0.path");
		final int type = JavaInterfaceLbochs.getParamEnum("floppy.0.type");
		final boolean readonly = JavaInterfaceLbochs.getParamBool("floppy.0.readonly");
		final int status = JavaInterfaceLbochs.getParamEnum("floppy.0.status");
		
		final ChoiceDialog dialog = new ChoiceDialog(emulator, R.layout.floppy, "软盘", emulator.getResources().getDrawable(R.drawable.floppy),
				new int[] { R.id.dialogOk, R.id.floppyDialogSearch, R.id.floppyDialogClearPath } )
		{
			@Override
			public void initContent()
			{
				((EditText)findViewById(R.id.floppyPath)).setText(emulator.toRelativePath(floppyPath));
				// Type 10 means no floppy type is set; a type the dialog does not list maps to -1
				// and leaves none checked.
				if( type != 10 )
					((RadioGroup)findViewById(R.id.floppyType)).check(radioIdForType(type));
				((CheckBox)findViewById(R.id.floppyReadonly)).setChecked(readonly);
				((RadioButton)findViewById(radioIdForType(status))).setChecked(true);
			}
		};
		
		dialog.showWithListener( new FloppyButtonListener(this, dialog) );
	}
	
	// Maps a radio button to its value: 0 ejected, 1 inserted, 12 1.44M, 13 2.88M, 14 720k
	public int typeForRadioId( int radioId )
	{
		switch( radioId )
		{
		case R.id.floppyEjected:
			return 0;
		case R.id.floppyInserted:
			return 1;
		case R.id.floppy144:
			return 12;
		case R.id.floppy288:
			return 13;
		case R.id.floppy720:
			return 14;
		}
		return -1;
	}
	
	/**
	 * Inverse of typeForRadioId, so a round trip holds for 0, 1, 12, 13 and 14; any other value
	 * maps to -1.
	 */
	public int radioIdForType( int type )
	{
		switch( type )
		{
		case 0:
			return R.id.floppyEjected;
		case 1:
			return R.id.floppyInserted;
		case 12:
			return R.id.floppy144;
		case 13:
			return R.id.floppy288;
		case 14:
			return R.id.floppy720;
		}
		return -1;
	}
}
