/*
 * Shows a dialog for the first configured CD-ROM device, seeded from its current path and status
 * parameters, and writes the edited values back when OK is pressed. The constructor reads the
 * device's parameters, builds a ChoiceDialog whose initContent fills the path field and status
 * radio, and attaches a listener for the search, clear and OK buttons. The picker callback updates
 * both cdromPath and the text field, but OK reads the field, so a typed path wins over a picked
 * one. On OK the parameters are set, runtime options updated, the stored configuration changed and
 * the drives menu reopened.
 */
package app.lanmetec.config;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;

import app.sdl.settings.ChoiceDialog;
import app.sdl.settings.FilePicker;
import lb.myapp.lbochs.JavaInterfaceLbochs;
import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

public class CdromConfigDialog
{
	public Lbochs emulator;
	/**
	 * cdromDevice is the prefix of every parameter key used here; cdromPath starts as the stored
	 * path and is replaced by any file chosen in the picker.
	 */
	public String cdromDevice, cdromPath;
	
	public CdromConfigDialog(Lbochs _emulator)
	{
		emulator = _emulator;
		
		cdromDevice = JavaInterfaceLbochs.getFirstCdrom();
		// With no CD-ROM device there are no parameter keys to build, so the constructor stops
		// before any dialog is created.
		if( cdromDevice == null )
		{
			emulator.toaster.showMessage("No CDROM configured", null);
			return;
		}
		cdromPath = JavaInterfaceLbochs.getParamString(cdromDevice + ".path");
		final int status = JavaInterfaceLbochs.getParamEnum(cdromDevice + ".status");
		
		final ChoiceDialog dialog = new ChoiceDialog(emulator, R.layout.cdrom, "CD ROM",
				emulator.getResources().getDrawable(R.drawable.cdrom),
				new int[] { R.id.dialogOk, R.id.cdromDialogSearch, R.id.cdromDialogClearPath } )
		{
			@Override
			public void initContent()
			{
				((EditText)findViewById(R.id.cdromPath)).setText(emulator.toRelativePath(cdromPath));
				
				// Status 0 is ejected, 1 is inserted
				((RadioButton)findViewById((status == 0) ? R.id.cdromEjected :
							(status == 1 ? R.id.cdromInserted : -1))).setChecked(true);
			}
		};
		
		dialog.showWithListener( new ChoiceDialog.SelectionListener()
		{
			@Override
			public boolean onSelected(int buttonId)
			{
				switch(buttonId)
				{
				case R.id.cdromDialogSearch:
					// The picker opens at cdromPath made absolute, since the path may be stored
					// relative.
					FilePicker picker = new FilePicker(emulator, new File(emulator.toAbsolutePath(cdromPath)));
					picker.fileIcon = emulator.getResources().getDrawable(R.drawable.cdrom);
					picker.setExtensions( new String[] { ".iso" } );
					picker.listener = new FilePicker.FileSelectedListener()
						{
							@Override
							public void onFileSelected(File file)
							{
								cdromPath = file.getAbsolutePath();
								((EditText)dialog.findViewById(R.id.cdromPath)).setText(emulator.toRelativePath(cdromPath));
							}
						};
					picker.show();
					break;
				case R.id.cdromDialogClearPath:
					((EditText)dialog.findViewById(R.id.cdromPath)).setText("");
					break;
				case R.id.dialogOk:
					String fileName = ((EditText)dialog.findViewById(R.id.cdromPath)).getText().toString();
					int status;
					switch( ((RadioGroup)dialog.findViewById(R.id.cdromStatus)).getCheckedRadioButtonId() )
					{
					case R.id.cdromEjected:
						status = 0;
						break;
					case R.id.cdromInserted:
						status = 1;
						break;
					default:
						status = -1;
						break;
					}
					// An image is required only when the drive is marked inserted, so an ejected
					// drive may be saved with an empty path; a non-empty name is made absolute and
					// must exist, and an empty one is refused.
					if( status == 1 )
					{
						if( fileName.length() > 0 )
						{
							fileName = emulator.toAbsolutePath(fileName);
							File fil = new File(fileName);
							if( ! fil.exists() )
							{
								emulator.toaster.showMessage("File does not exist:\n" + fileName, null);
								return false;
							}
						}
						if( fileName.length() == 0 )
						{
							emulator.toaster.showMessage("File name is null", null);
							return false;
						}
					}
					// The path is stored relative, matching what initContent displays, and the
					// same relative name goes to setCdrom together with whether the drive is
					// inserted.
					JavaInterfaceLbochs.setParamString(cdromDevice + ".path", emulator.toRelativePath(fileName));
					JavaInterfaceLbochs.setParamEnum(cdromDevice + ".status", status);
					JavaInterfaceLbochs.updateRuntimeOptions();
					emulator.lanmetecConfig.setCdrom(emulator.toRelativePath(fileName), status==1);
					emulator.pendingRefresh = true;
					emulator.resetMenuState();
					emulator.openDrivesMenu = true;
					emulator.menu.reopen(true);
					return true;
				}
				return false;
			}
		} );
	}
	
}
