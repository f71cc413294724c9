/*
 * Edits one USB disk port. The constructor parses "disk:<format>:<path>" from ports into format
 * and path, then shows a ChoiceDialog whose listener first passes the shared buttons to
 * onDiskButton and then handles browse and OK. OK checks the typed path and the chosen format
 * radio button. If any geometry was entered, OK also requires all of cylinders, heads and spt,
 * writes the geometry to options and the disk to ports, and refreshes parent. The geometry map is
 * filled only through editGeometry and is cleared whenever a non-flat format is chosen.
 */
package app.lanmetec.config;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.sdl.settings.ChoiceDialog;
import app.sdl.settings.FilePicker;
import app.sdl.settings.InputDialogBuilder;
import app.sdl.settings.MapEditDialog;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

public class HardDiskConfig
{
	public Lbochs emulator;
	/**
	 * Starts as "" so the picker and the path field have a value when ports holds no disk entry.
	 */
	public String path = "";
	/**
	 * Stays null without a disk entry, and then initContent preselects no radio button.
	 */
	public String format;
	/**
	 * Starts empty each time the dialog is built; editGeometry and onDiskButton are the only
	 * places that change it.
	 */
	public Map<String, String> geometry = new HashMap<String, String>();
	
	public HardDiskConfig(Lbochs emulator, Map<String, String> ports, Map<String, String> options, String optionId, MapEditDialog parent)
	{
		this.emulator = emulator;
		
		final String portKey = "port" + optionId;
		final String optionsKey = "options" + optionId;
		String portValue = ports.get(portKey);
		
		// value has the form disk:<format>:<path>
		if (portValue != null) {
			if (portValue.startsWith("disk:")) {
				portValue = portValue.replace("disk:", "");
				int colon = portValue.indexOf(":");
				// "disk:vbox:a.vdi" gives format "vbox" and path "a.vdi". A trailing colon leaves
				// path as "". With no colon, or an empty format as OK writes for flat, the format
				// is flat.
				if (colon != -1) {
					format = colon > 0 ? portValue.substring(0, colon) : "flat";
					if (colon + 1 < portValue.length()) {
						path = portValue.substring(colon + 1);
					}
				}
				else {
					format = "flat";
					path = portValue;
				}
			}
		}
		
		// create dialog
		final ChoiceDialog dialog = new ChoiceDialog(emulator, 
				R.layout.hd, 
				"USB Disk", 
				this.emulator.getResources().getDrawable(R.drawable.disk),
				new int[] {
					R.id.dialogOk, R.id.hdDialogSearch, R.id.hdDialogClearPath, R.id.hdFlat,
					R.id.hdGrowing, R.id.hdVmdk, R.id.hdVdi, R.id.hdVpc, R.id.hdGeometry}) {
			@Override
			public void initContent()
			{
				findViewById(R.id.hdStatus).setVisibility(View.INVISIBLE);
				((EditText) findViewById(R.id.hdPath)).setText(
						emulator.toRelativePath(path));
				if (format != null) {
					((RadioGroup) findViewById(R.id.hdType)).check(formatToId(format));
				}
				// Geometry applies only to flat images, so the button is enabled just for flat;
				// onDiskButton keeps it in step when the user switches format.
				if ("flat".equals(format)) {
					findViewById(R.id.hdGeometry).setEnabled(true);
				}
				else {
					findViewById(R.id.hdGeometry).setEnabled(false);
				}
				
				// When the emulator was launched from an intent, OK is disabled, so nothing can be
				// saved from this dialog.
				if (emulator.launchedFromIntent) {
					findViewById(R.id.dialogOk).setEnabled(false);
				}
			}
		};
		
		dialog.showWithListener(new ChoiceDialog.SelectionListener() {
			@Override
			public boolean onSelected(int id)
			{
				// The format, geometry and clear buttons are all handled by onDiskButton and keep
				// the dialog open by returning false.
				if (onDiskButton(id, dialog, emulator, geometry)) {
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
							path = f.getAbsolutePath();
							((EditText)dialog.findViewById(R.id.hdPath)).setText(
									emulator.toRelativePath(path));

							// Picking a file also preselects the format that matches its
							// extension.
							checkFormatOf((RadioGroup)dialog.findViewById(R.id.hdType), f.getName());
						}
					};
					picker.show();

					return false;

				case R.id.dialogOk:
					// The typed text, which load and the picker also fill, is checked and saved.
					String path = ((EditText) dialog.findViewById(R.id.hdPath)).getText().toString();
					
					// Relative text is made absolute before the existence check. An empty field
					// skips that check and fails the empty test that follows.
					if (path.length() > 0) {
						path = emulator.toAbsolutePath(path);
						File file = new File(path);
						if (!file.exists()) {
							emulator.toaster.showError("File does not exist:\n" + path);
							return false;
						}
					}
					if (path.length() == 0) {
						emulator.toaster.showError("File name is null");
						return false;
					}

					// -1 means no format is checked, as happens when the loaded format was absent
					// or unknown.
					int diskTypeId = ((RadioGroup) dialog.findViewById(R.id.hdType)).getCheckedRadioButtonId();
					if (diskTypeId == -1) {
						emulator.toaster.showError("Disk format not specified");
						return false;
					}

					String diskFormat;
					switch (diskTypeId) {
					case R.id.hdFlat:
						// Flat writes an empty format, for example "disk::a.img", which the
						// constructor's colon > 0 test reads back as "flat".
						diskFormat = "";
						break;
					case R.id.hdVdi:
						diskFormat = "vbox";
						break;
					case R.id.hdVmdk:
						diskFormat = "vmware4";
						break;
					case R.id.hdVpc:
						diskFormat = "vpc";
						break;
					case R.id.hdGrowing:
						diskFormat = "growing";
						break;
					default:
						diskFormat = null;
						break;
					}

					StringBuilder portEntry = new StringBuilder().append("disk:").
							append(diskFormat).append(":").
							append(emulator.toRelativePath(path));

					// For instance, {cylinders=1024, heads=16, spt=63} becomes
					// cylinders=1024,heads=16,spt=63. Each key is checked only if the one before
					// it exists, and any missing key sets fail.
					if (geometry != null && geometry.size() > 0) {
						StringBuilder geometryEntry = new StringBuilder();

						boolean fail = false;
						String value = geometry.get("cylinders");
						if (value != null) {
							geometryEntry.append("cylinders=").append(value);
							value = geometry.get("heads");
							if (value != null) {
								geometryEntry.append(",heads=").append(value);
								value = geometry.get("spt");
								if (value != null) {
									geometryEntry.append(",spt=").append(value);
								}
								else {
									fail = true;
								}
							}
							else {
								fail = true;
							}
						}
						else {
							fail = true;
						}

						if (fail) {
							emulator.toaster.showError("Wrong disk geometry");
							return false;
						}

						// quoted, as the value holds commas
						options.put(optionsKey, "\"" + geometryEntry + "\"");
					}
					// The port entry is written only once the geometry has passed.
					ports.put(portKey, portEntry.toString());
					parent.refresh();

					return true;
				}

				return false;
			}
		});
	}
	
	/**
	 * The format, geometry and clear-path buttons of layout hd, which HardDriveDialog shares; false
	 * for any other id.
	 */
	public static boolean onDiskButton(int id, ChoiceDialog dialog, Lbochs emulator, Map<String, String> geometry)
	{
		switch (id) {
		case R.id.hdFlat:
			// Choosing flat re-enables the geometry button and keeps any geometry already entered.
			dialog.findViewById(R.id.hdGeometry).setEnabled(true);
			return true;

		case R.id.hdVmdk:
		case R.id.hdVdi:
		case R.id.hdVpc:
		case R.id.hdGrowing:
			// Clearing the geometry means a non-flat disk writes no options entry on OK.
			geometry.clear();
			dialog.findViewById(R.id.hdGeometry).setEnabled(false);
			return true;

		case R.id.hdGeometry:
			editGeometry(emulator, geometry);
			return true;

		case R.id.hdDialogClearPath:
			((EditText) dialog.findViewById(R.id.hdPath)).setText("");
			return true;
		}
		return false;
	}

	/**
	 * The geometry editor: cylinders, heads and spt, edited one by one and kept in geometry on OK.
	 */
	public static void editGeometry(Lbochs emulator, final Map<String, String> geometry)
	{
		// LinkedHashMap keeps the editor's entries in the order cylinders, heads, spt; absent keys
		// go in with null values.
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		map.put("cylinders", geometry.get("cylinders"));
		map.put("heads", geometry.get("heads"));
		map.put("spt", geometry.get("spt"));

		MapEditDialog med = new MapEditDialog(emulator) {
			@Override
			public void onConfirm()
			{
				// Geometry is rebuilt from scratch and empty fields are left out, so emptying a
				// field removes its key, and OK then reports a wrong geometry.
				geometry.clear();
				String s = map.get("cylinders");
				if (s != null && s.length() > 0) {
					geometry.put("cylinders", s);
				}
				s = map.get("heads");
				if (s != null && s.length() > 0) {
					geometry.put("heads", s);
				}
				s = map.get("spt");
				if (s != null && s.length() > 0) {
					geometry.put("spt", s);
				}
			}

			@Override
			public void onEntrySelected(final String name, String value)
			{
				InputDialogBuilder sed = new InputDialogBuilder(emulator, value) {
					@Override
					public void onInput(String input)
					{
						// The typed text is handed to putEntry under the name of the entry that
						// was selected.
						putEntry(name, input);
					}
				};
				sed.setNumeric(false, false);
				sed.setTitle("硬盘结构");
				sed.setMessage(name);
				sed.setIcon(R.drawable.disk);
				sed.show();
			}
		};
		med.buildEntryDialog(map);
		med.setTitle("硬盘结构");
		med.setIcon(R.drawable.disk);

		med.show();
	}
	
	/**
	 * The format is preselected from the image's extension. ".hd" and ".grw" leave the current
	 * choice.
	 */
	public static void checkFormatOf(RadioGroup type, String fileName)
	{
		// Lowercasing lets ".VDI" or ".Img" match as well.
		String filename = fileName.toLowerCase();
		if (filename.endsWith(".vmdk")) {
			type.check(formatToId("vmware4"));
		}
		else if (filename.endsWith(".vdi")) {
			type.check(formatToId("vbox"));
		}
		else if (filename.endsWith(".img")) {
			type.check(formatToId("flat"));
		}
		else if (filename.endsWith(".vhd")) {
			type.check(formatToId("vpc"));
		}
	}

	/**
	 * Maps a format name to its radio-button id, with -1 for any other name; RadioGroup.check(-1)
	 * clears the selection. A null format would throw here, which is why initContent checks for
	 * null first.
	 */
	public static int formatToId(String format)
	{
		if (format.equals("flat")) {
			return R.id.hdFlat;
		}
		else if (format.equals("growing")) {
			return R.id.hdGrowing;
		}
		else if (format.equals("vmware4")) {
			return R.id.hdVmdk;
		}
		else if (format.equals("vbox")) {
			return R.id.hdVdi;
		}
		else if (format.equals("vpc")) {
			return R.id.hdVpc;
		}
		else {
			return -1;
		}
	}
}
