/*
 * Shows a dialog to create a hard disk image. The format buttons only swap the default file name
 * for one with the matching extension; the format actually used comes from the checked radio in
 * the hdType group when OK is pressed. OK checks the name and size, refuses a directory or
 * existing file, and hands an argument array to emulator.runFileTask.
 */
package app.lanmetec.config;

import android.widget.EditText;
import android.widget.RadioGroup;

import java.io.File;

import app.sdl.settings.ChoiceDialog;
import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

public class HdCreateDialog
{
	public Lbochs emulator;
	
	public HdCreateDialog(Lbochs _emulator)
	{
		emulator = _emulator;
		
		final ChoiceDialog dialog = new ChoiceDialog(emulator, R.layout.create_hd, "创建硬盘",
				emulator.getResources().getDrawable(R.drawable.disk),
				new int[] { R.id.hdFlat, R.id.hdGrowing, R.id.hdVmdk, R.id.hdVpc, R.id.dialogOk } )
		{
			@Override
			public void initContent()
			{
				((EditText)findViewById(R.id.hdPath)).setText("disk.hd");
			}
		};
		
		dialog.showWithListener(new ChoiceDialog.SelectionListener()
		{
			@Override
			public boolean onSelected(int buttonId)
			{
				switch( buttonId )
				{
				// Pressing a format replaces the whole name field, so a name typed earlier is
				// lost; for example hdVmdk sets disk.vmdk.
				case R.id.hdFlat:
					((EditText)dialog.findViewById(R.id.hdPath)).setText("disk.img");
					break;
				case  R.id.hdGrowing:
					((EditText)dialog.findViewById(R.id.hdPath)).setText("disk.hd");
					break;
				case  R.id.hdVmdk:
					((EditText)dialog.findViewById(R.id.hdPath)).setText("disk.vmdk");
					break;
				case R.id.hdVpc:
					((EditText)dialog.findViewById(R.id.hdPath)).setText("disk.vhd");
					break;
				case R.id.dialogOk:
					String diskName = ((EditText)dialog.findViewById(R.id.hdPath)).getText().toString();
					if( diskName.length() == 0 )
					{
						emulator.toaster.showMessage("Path name is empty", null);
						return false;
					}
					diskName = emulator.toAbsolutePath(diskName);
					File fil = new File(diskName);
					if( fil.isDirectory() )
					{
						return false;
					}
					if( fil.exists() )
					{
						emulator.toaster.showMessage("File already exists:\n" + diskName, null);
						return false;
					}
					
					// The size text is later passed with an M appended, so it is read as
					// megabytes.
					String diskSize = ((EditText)dialog.findViewById(R.id.hdSize)).getText().toString();
					int checkedFormat = ((RadioGroup)dialog.findViewById(R.id.hdType)).getCheckedRadioButtonId();
					
					if( diskSize.length() == 0 )
					{
						emulator.toaster.showMessage("No size specified", null);
						return false;
					}
					// The size is parsed only to validate it and the original text is used, so 512
					// becomes -hd=512M, while 1.5 or 10M fail parsing and are refused.
					try
					{
						Integer.parseInt(diskSize);
					}
					catch( NumberFormatException e )
					{
						emulator.toaster.showMessage("Value format error", null);
						return false;
					}
					
					String imgType = null;
					switch( checkedFormat )
					{
					case R.id.hdFlat:
						imgType = "flat";
						break;
					case  R.id.hdGrowing:
						imgType = "growing";
						break;
					case  R.id.hdVmdk:
						imgType = "vmware4";
						break;
					case R.id.hdVpc:
						imgType = "vpc";
						break;
					}
					
					String [] args = new String[] {
							"bximage",
							"-mode=create",
							"-hd=" + diskSize + "M",
							"-imgmode=" + imgType,
							"-q",
							diskName
					};
					
					emulator.runFileTask(args, "Hard Disk created", "Please wait...");
					
					break;
				}
				return false;
			}
		} );
	}
}
