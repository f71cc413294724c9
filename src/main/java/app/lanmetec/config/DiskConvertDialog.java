/*
 * Shows a dialog to convert an existing disk image to another format by building an argument array
 * for emulator.runFileTask. The constructor first records the absolute paths of the primary and
 * secondary disks from the stored configuration, so the picker can refuse either as a source. The
 * picker fills the source field and proposes a destination name, the format buttons rewrite the
 * destination extension, and OK validates both paths and the chosen format before starting the
 * task. The listener returns false for every button, including after the task is started.
 */
package app.lanmetec.config;

import android.widget.EditText;
import android.widget.RadioGroup;

import java.io.File;

import app.sdl.settings.ChoiceDialog;
import app.sdl.settings.FilePicker;
import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

public class DiskConvertDialog
{
	public Lbochs emulator;
	public String primaryDiskPath, secondaryDiskPath;
	
	public DiskConvertDialog(Lbochs _emulator)
	{
		emulator = _emulator;
		
		StringBuffer text = new StringBuffer();
		// readHardDisk fills the buffer with the stored path; only a successful read with a
		// non-empty result sets primaryDiskPath, so otherwise it stays null and never equals a
		// picked file's path.
		if( emulator.lanmetecConfig.readHardDisk(text, null, null) && text.length() > 0 )
			primaryDiskPath = emulator.toAbsolutePath(text.toString());
		text = new StringBuffer();
		if( emulator.lanmetecConfig.readSlaveDisk(text, null, null) && text.length() > 0 )
			secondaryDiskPath = emulator.toAbsolutePath(text.toString());
		
		final ChoiceDialog dialog = new ChoiceDialog(_emulator, R.layout.hd_conv, "转换硬盘",
				emulator.getResources().getDrawable(R.drawable.disk),
				new int[] { R.id.hdFlat, R.id.hdGrowing, R.id.hdVmdk, R.id.hdVpc, R.id.sourceHdDialogSearch, R.id.dialogOk } )
		{
			@Override
			public void initContent()
			{
			}
		};
		
		dialog.showWithListener(new ChoiceDialog.SelectionListener()
		{
			@Override
			public boolean onSelected(int buttonId)
			{
				String ext = null;
				switch( buttonId )
				{
				case R.id.sourceHdDialogSearch:
					FilePicker picker = new FilePicker(emulator, new File(emulator.getWorkingDirectory()));
					picker.fileIcon = emulator.getResources().getDrawable(R.drawable.disk);
					picker.setExtensions( new String[] { ".hd", ".img", ".grw", ".vmdk", ".vdi", ".vhd" } );
					picker.listener = new FilePicker.FileSelectedListener()
						{
							@Override
							public void onFileSelected(File file)
							{
								String name = file.getAbsolutePath();
								// Both sides are absolute paths, since the mounted paths were made
								// absolute in the constructor; a mounted disk is rejected and both
								// fields are left unchanged.
								if( name.equals(primaryDiskPath) || name.equals(secondaryDiskPath) )
								{
									emulator.toaster.showMessage("Sorry, disk is mounted:\n" + name, null);
									return;
								}
								((EditText)dialog.findViewById(R.id.sourceHdPath)).setText(emulator.toRelativePath(name));
								// The destination defaults to the source file name with a new_
								// prefix, so disk.img becomes new_disk.img.
								String destName = "new_" + file.getName();
								((EditText)dialog.findViewById(R.id.destHdName)).setText(destName);
							}
						};
					picker.show();
					break;
				// These cases fall through: each sets ext only if an earlier case has not, so
				// hdFlat yields img, hdGrowing hd, hdVmdk vmdk and hdVpc vhd, and all four share
				// the rename code below.
				case R.id.hdFlat:
					ext = "img";
				case R.id.hdGrowing:
					if( ext == null ) ext = "hd";
				case R.id.hdVmdk:
					if( ext == null ) ext = "vmdk";
				case R.id.hdVpc:
					if( ext == null ) ext = "vhd";

					// Replace the extension of the destination name to match the chosen format
					EditText diskName = ((EditText)dialog.findViewById(R.id.destHdName));
					String fileName = diskName.getText().toString();
					if( fileName != null && fileName.length() != 0 )
					{
						// Only the text after the last dot is replaced, so new_disk.img with
						// hdVmdk becomes new_disk.vmdk, a name without a dot gets .vmdk appended,
						// and an empty name stays empty.
						int index = fileName.lastIndexOf(".");
						if( index == -1 )
							fileName = fileName + "." + ext;
						else
							fileName = fileName.substring(0, index) + "." + ext;
					}
					diskName.setText(fileName);
					break;
				case R.id.dialogOk:
					String sourcePath = ((EditText)dialog.findViewById(R.id.sourceHdPath)).getText().toString();
					if( sourcePath.length() == 0 )
					{
						emulator.toaster.showMessage("Source path name is empty", null);
						return false;
					}
					String destFileName = ((EditText)dialog.findViewById(R.id.destHdName)).getText().toString();
					if( destFileName.length() == 0 )
					{
						emulator.toaster.showMessage("Destination name is empty", null);
						return false;
					}
					sourcePath = emulator.toAbsolutePath(sourcePath);
					File fil = new File(sourcePath);
					// The source must exist and not be a directory, and the destination must not
					// exist yet, so an existing destination file is refused before any task
					// starts.
					if( fil.isDirectory() || ! fil.exists() )
					{
						emulator.toaster.showMessage("Source file does not exist:\n" + sourcePath, null);
						return false;
					}
					destFileName = emulator.toAbsolutePath(destFileName);
					fil = new File(destFileName);
					if( fil.isDirectory() || fil.exists() )
					{
						emulator.toaster.showMessage("Destination file is invalid or already exists:\n" + destFileName, null);
						return false;
					}
					
					int checkedRadioButton = ((RadioGroup)dialog.findViewById(R.id.hdType)).getCheckedRadioButtonId();
					String imgType = null;
					// The format comes from the checked radio button in the hdType group, not from
					// the last button pressed; -1 means none is checked.
					switch( checkedRadioButton )
					{
					case -1:
						emulator.toaster.showMessage("Disk format not specified", null);
						return false;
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
							"-mode=convert",
							"-imgmode=" + imgType,
							"-q",
							sourcePath,
							destFileName
					};
					
					emulator.runFileTask(args, "转换终止", "转换正在进行。。。\n（可能很长）");
					
					break;
				}
				return false;
			}
		} );
	}
}
