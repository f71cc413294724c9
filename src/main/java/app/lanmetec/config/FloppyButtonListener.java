/*
 * Handles the buttons of the floppy dialog built by FloppyConfigDialog, reading the owner's
 * floppyPath and using its typeForRadioId mapping. Search opens a picker whose FloppyFileListener
 * fills the path and type, clear empties the path field, and OK validates the fields, writes the
 * floppy.0 parameters, updates runtime options and the stored configuration, then reopens the
 * drives menu.
 */
package app.lanmetec.config;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.io.File;

import app.sdl.settings.ChoiceDialog;
import app.sdl.settings.FilePicker;
import lb.myapp.lbochs.JavaInterfaceLbochs;
import lb.myapp.lbochs.R;

public class FloppyButtonListener implements ChoiceDialog.SelectionListener
{
	public final FloppyConfigDialog owner;
	public final ChoiceDialog dialog;
	
	public FloppyButtonListener(FloppyConfigDialog _owner, ChoiceDialog _dialog)
	{
		owner = _owner;
		dialog = _dialog;
	}

	@Override
	public boolean onSelected(int buttonId)
	{
		switch(buttonId)
		{
		case R.id.floppyDialogSearch:
			FilePicker picker = new FilePicker(owner.emulator, new File(owner.emulator.toAbsolutePath(owner.floppyPath)));
			picker.fileIcon = owner.emulator.getResources().getDrawable(R.drawable.floppy);
			picker.setExtensions( new String[] { ".ima", ".vfd", ".img", ".fd" } );
			picker.listener = new FloppyFileListener(this);
			picker.show();
			break;
		case R.id.floppyDialogClearPath:
			((EditText)dialog.findViewById(R.id.floppyPath)).setText("");
			break;
		case R.id.dialogOk:
			String fileName = ((EditText)dialog.findViewById(R.id.floppyPath)).getText().toString();
			// typeForRadioId also serves the status group, because it maps floppyEjected to 0 and
			// floppyInserted to 1; an unchecked group gives -1.
			int status = owner.typeForRadioId(((RadioGroup)dialog.findViewById(R.id.floppyStatus)).getCheckedRadioButtonId());
			// Status 1 means inserted
			if( status == 1 )
			{
				// A path is needed only for an inserted disk: a non-empty one is made absolute and
				// must exist, and an empty one is refused.
				if( fileName.length() > 0 )
				{
					fileName = owner.emulator.toAbsolutePath(fileName);
					File fil = new File(fileName);
					if( ! fil.exists() )
					{
						owner.emulator.toaster.showMessage("File does not exist:\n" + fileName, null);
						return false;
					}
				}
				if( fileName.length() == 0 )
				{
					owner.emulator.toaster.showMessage("File name is null", null);
					return false;
				}
			}
			
			int type = -1;
			int checkedRadioButton = ((RadioGroup)dialog.findViewById(R.id.floppyType)).getCheckedRadioButtonId();
			// An unchecked type group returns -1, and saving is refused until a size is checked.
			if( checkedRadioButton != -1 )
				type = owner.typeForRadioId(checkedRadioButton);
			else
			{
				owner.emulator.toaster.showMessage("Floppy type not specified", null);
				return false;
			}
			
			JavaInterfaceLbochs.setParamString("floppy.0.path", owner.emulator.toRelativePath(fileName));
			JavaInterfaceLbochs.setParamEnum("floppy.0.type", type);
			boolean readonly = ((CheckBox)dialog.findViewById(R.id.floppyReadonly)).isChecked();
			JavaInterfaceLbochs.setParamBool("floppy.0.readonly", readonly);
			JavaInterfaceLbochs.setParamEnum("floppy.0.status", status);
			JavaInterfaceLbochs.updateRuntimeOptions();
			// The stored configuration uses its own size keys: type 13 gives 2_88, type 14 gives
			// 720k, and anything else, including 12, gives 1_44.
			String formatKey = "1_44";
			if( type == 13 )
				formatKey = "2_88";
			if( type == 14 )
				formatKey = "720k";
			owner.emulator.lanmetecConfig.setFloppy(formatKey, owner.emulator.toRelativePath(fileName), status==1, readonly);
			owner.emulator.pendingRefresh = true;
			owner.emulator.resetMenuState();
			owner.emulator.openDrivesMenu = true;
			owner.emulator.menu.reopen(true);
			return true;
		}
		
		return false;
	}
}
