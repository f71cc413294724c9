/*
 * Builds a ChoiceDialog for the master disk or, when master is false, the second disk, and saves
 * what the user picks back into lanmetecConfig. The constructor reads path, format and geometry
 * into the fields, and initContent copies them into the views. The selection listener first offers
 * each button to HardDiskConfig.onDiskButton, then handles the search and OK buttons itself. The
 * file picker writes the chosen file into the path text field, and OK reads the path from that
 * field, checks it and the format, and stores them with setDiskMaster or setDiskSlave.
 */
package app.lanmetec.config;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.sdl.settings.ChoiceDialog;
import app.sdl.settings.FilePicker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

/**
 * Dialog for the hard disk (master) or the second hard disk: path, format, geometry and enabled
 * state, read from and written to the config file.
 */
public class HardDriveDialog
{
	public Lbochs emulator;
	public boolean master;
	public String path;
	public String format;
	/**
	 * The readers fill this map, onDiskButton receives it with every button press, and OK checks
	 * it and stores it with the path and mode.
	 */
	public Map<String, String> geometry = new HashMap<String, String>();
	
	public HardDriveDialog(final Lbochs emulator, final boolean master)
	{
		this.emulator = emulator;
		this.master = master;
		
		StringBuffer diskPath = new StringBuffer();
		StringBuffer diskMode = new StringBuffer();
		// The readers fill path, mode and geometry and return whether the disk is enabled.
		final boolean enabled = master ? emulator.lanmetecConfig.readHardDisk(diskPath, diskMode, geometry)
				: emulator.lanmetecConfig.readSlaveDisk(diskPath, diskMode, geometry);
		path = diskPath.toString();
		// An empty mode becomes null, so initContent checks no format button and the geometry
		// button stays disabled.
		format = diskMode.length() > 0 ? diskMode.toString() : null;
		
		final ChoiceDialog dialog = new ChoiceDialog(emulator, 
				R.layout.hd, 
				master ? "硬盘" : "第二个硬盘", 
				emulator.getResources().getDrawable(R.drawable.disk),
				new int[] {
					R.id.dialogOk, R.id.hdDialogSearch, R.id.hdDialogClearPath, R.id.hdFlat,
					R.id.hdGrowing, R.id.hdVmdk, R.id.hdVdi, R.id.hdVpc, R.id.hdGeometry}) {
			@Override
			public void initContent()
			{
				findViewById(R.id.hdStatus).setVisibility(View.VISIBLE);
				((RadioButton) findViewById(enabled ? R.id.hdEnabled : R.id.hdDisabled)).setChecked(true);
				((EditText) findViewById(R.id.hdPath)).setText(emulator.toRelativePath(path));
				if (format != null) {
					((RadioGroup) findViewById(R.id.hdType)).check(HardDiskConfig.formatToId(format));
				}
				// Geometry can be edited only for the "flat" format; a "vbox" or unset format
				// leaves the button disabled.
				findViewById(R.id.hdGeometry).setEnabled("flat".equals(format));
				
				// When the app was launched from an intent, OK is disabled, so the dialog cannot
				// save.
				if (emulator.launchedFromIntent) {
					findViewById(R.id.dialogOk).setEnabled(false);
				}
			}
		};
		
		dialog.showWithListener(new ChoiceDialog.SelectionListener() {
			@Override
			public boolean onSelected(int id)
			{
				// A true result means onDiskButton has handled the press, so the listener returns
				// at once.
				if (HardDiskConfig.onDiskButton(id, dialog, emulator, geometry)) {
					return false;
				}
				switch (id) {
				case R.id.hdDialogSearch:
					FilePicker picker = new FilePicker(emulator, new File(emulator.toAbsolutePath(path)));
					picker.icon = emulator.getResources().getDrawable(R.drawable.disk);
					picker.setExtensions(new String[] {".hd", ".img", ".grw", ".vmdk", ".vdi", ".vhd"});
					picker.listener = new FilePicker.FileSelectedListener() {
						@Override
						public void onFileSelected(File f)
						{
							// Keeps the absolute path so a later search starts from the chosen
							// file's location.
							path = f.getAbsolutePath();
							((EditText) dialog.findViewById(R.id.hdPath)).setText(emulator.toRelativePath(path));
							HardDiskConfig.checkFormatOf((RadioGroup) dialog.findViewById(R.id.hdType), f.getName());
						}
					};
					picker.show();
					return false;
					
				case R.id.dialogOk:
					// This local path shadows the field, so OK uses whatever the text field holds,
					// including text the user typed.
					String path = ((EditText) dialog.findViewById(R.id.hdPath)).getText().toString();
					boolean enabled = ((RadioGroup) dialog.findViewById(R.id.hdStatus)).getCheckedRadioButtonId()
							== R.id.hdEnabled;
					String mode = modeForId(((RadioGroup) dialog.findViewById(R.id.hdType)).getCheckedRadioButtonId());
					
					// Only an enabled disk must name an existing file and a format.
					if (enabled) {
						// A relative entry is made absolute before the existence check; for
						// example, "disk.img" is resolved through toAbsolutePath.
						if (path.length() > 0) {
							path = emulator.toAbsolutePath(path);
							if (!new File(path).exists()) {
								emulator.toaster.showError("File does not exist:\n" + path);
								return false;
							}
						}
						if (path.length() == 0) {
							emulator.toaster.showError("File name is null");
							return false;
						}
						if (mode == null) {
							emulator.toaster.showError("Disk format not specified");
							return false;
						}
					}
					
					// All three geometry keys are required once any is given.
					if (geometry.size() > 0 && (geometry.get("cylinders") == null
							|| geometry.get("heads") == null || geometry.get("spt") == null)) {
						emulator.toaster.showError("Wrong disk geometry");
						return false;
					}
					
					// An empty path or an unset format leaves the stored value as it is.
					String diskPath = path.length() > 0 ? emulator.toRelativePath(emulator.toAbsolutePath(path)) : null;
					if (master) {
						emulator.lanmetecConfig.setDiskMaster(diskPath, mode, geometry, enabled);
					}
					else {
						emulator.lanmetecConfig.setDiskSlave(diskPath, mode, geometry, enabled);
					}
					
					// pendingRefresh marks the config as changed, and the menu is rebuilt and
					// reopened with openDiskMenu set.
					emulator.pendingRefresh = true;
					emulator.resetMenuState();
					emulator.openDiskMenu = true;
					emulator.menu.reopen(true);
					return true;
				}
				
				return false;
			}
		});
	}
	
	/**
	 * The config's mode name of a format radio id; null when no format button is checked.
	 */
	public String modeForId(int id)
	{
		// getCheckedRadioButtonId gives -1 when no format button is checked, so the default case
		// returns null; hdVmdk maps to "vmware4".
		switch (id) {
		case R.id.hdFlat:
			return "flat";
		case R.id.hdGrowing:
			return "growing";
		case R.id.hdVmdk:
			return "vmware4";
		case R.id.hdVdi:
			return "vbox";
		case R.id.hdVpc:
			return "vpc";
		default:
			return null;
		}
	}
}
