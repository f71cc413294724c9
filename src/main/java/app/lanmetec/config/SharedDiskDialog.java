/*
 * Edits the shared host-directory disk. The constructor reads the directory, geometry and enabled
 * flag through emulator.lanmetecConfig.readVvfatDisk, derives a size text from the geometry, and
 * shows the dialog. Size and geometry are kept in step both ways: typing in the size field sets
 * sizeEdited, and validateSize later turns that size into a 16-head, 63-sector geometry, while
 * confirming the geometry editor recomputes the size text through computeSize. OK checks the
 * directory only when enabled is chosen, applies any pending size, saves through setVvfatDisk and
 * reopens the disk menu.
 */
package app.lanmetec.config;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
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

public class SharedDiskDialog
{
	public Lbochs emulator;
	public String path;
	public String size;
	public Map<String, String> geometry = new HashMap<String, String>();
	/**
	 * True after the size field is typed in and before that size has been turned into geometry;
	 * the geometry button and OK both check it before they use geometry.
	 */
	public boolean sizeEdited = false;
	
	public SharedDiskDialog(Lbochs _emulator)
	{
		emulator = _emulator;
		
		StringBuffer diskPath = new StringBuffer();
		// The returned flag decides which status radio button starts checked.
		final boolean enabled = emulator.lanmetecConfig.readVvfatDisk(diskPath, geometry);
		path = diskPath.length() > 0 ? diskPath.toString() : "";
		
		// size stays null when geometry lacks any of the three keys.
		computeSize();
		
		final ChoiceDialog dialog = new ChoiceDialog(emulator, R.layout.shared_disk, "SHARED DISK (Host Dir.)", 
				emulator.getResources().getDrawable(R.drawable.shared_disk),
				new int[] {R.id.dialogOk, R.id.dirDialogSearch, R.id.dirDialogClearPath, R.id.hdGeometry}) {
			@Override
			public void initContent()
			{
				findViewById(R.id.dirStatus).setVisibility(View.VISIBLE);
				findViewById(R.id.hdGeometry).setVisibility(View.VISIBLE);
				((EditText) findViewById(R.id.dirPath)).setText(emulator.toRelativePath(path));
				int check = enabled ? R.id.dirEnabled : R.id.dirDisabled;
				((RadioButton) findViewById(check)).setChecked(true);
				((EditText) findViewById(R.id.dirSize)).setText(size);
				((EditText) findViewById(R.id.dirSize)).addTextChangedListener(sizeWatcher);
			}
		};
		
		dialog.showWithListener(new SharedDiskButtonListener(this, dialog));
	}
	
	public void computeSize()
	{
		String c = geometry.get("cylinders");
		String h = geometry.get("heads");
		String s = geometry.get("spt");
		if (c != null && h != null && s != null) {
			// The 1L makes the product long. For example, 1024 cylinders × 16 heads × 512 × 63
			// sectors is 528482304 bytes, and dividing by 1048576 gives "504M"; integer division
			// drops any remainder.
			long size = 1L * Integer.parseInt(c) * Integer.parseInt(h) * 512 * Integer.parseInt(s) / (1024 * 1024);
			this.size = Long.toString(size) + "M";
		}
	}
	
	public boolean validateSize()
	{
		// Accepts digits with an optional decimal part followed by an uppercase M or G, such as
		// "512M" or "1.5G".
		if (!size.matches("\\d+(\\.\\d+)?[MG]")) {
			emulator.toaster.showError("Size must be a number + M or G");
			return false;
		}
		double value = Double.parseDouble(size.substring(0, size.length() - 1));
		// "1.5G" becomes 1536 MB; the long cast then drops any fraction of a megabyte.
		if (size.endsWith("G")) value *= 1024;
		long s = (long) value;
		if (s < 128 || s > 128 * 1024) {
			emulator.toaster.showError("Size must be >=128M and <=128G");
			return false;
		}
		// size in bytes divided by the bytes of one cylinder (16 heads, 63 sectors of 512 bytes)
		s = s * 1024 * 1024;
		// For example, 1G is 1073741824 bytes, and 1073741824 / 516096 gives 2080 cylinders; the
		// 128M minimum gives 260.
		long c = 1L * s / (16 * 63 * 512);
		geometry.put("cylinders", Long.toString(c));
		geometry.put("heads", "16");
		geometry.put("spt", "63");
		return true;
	}
	
	public TextWatcher sizeWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{}
		@Override
		public void afterTextChanged(Editable s)
		{
			// Any text change, including a setText from code, marks the size as edited.
			size = s.toString();
			sizeEdited = true;
		}};
	private static class SharedDiskButtonListener implements ChoiceDialog.SelectionListener
	{
		private final SharedDiskDialog owner;
		private final ChoiceDialog dialog;
		
		public SharedDiskButtonListener(SharedDiskDialog parent, ChoiceDialog d)
		{
			owner = parent;
			dialog = d;
		}

		@Override
		public boolean onSelected(int id)
		{
			switch (id) {
			case R.id.dirDialogSearch:
				FilePicker picker = new FilePicker(owner.emulator, new File(owner.emulator.toAbsolutePath(owner.path)));
				picker.directoriesOnly = true;
				picker.listener = new FilePicker.FileSelectedListener() {
					@Override
					public void onFileSelected(File f)
					{
						owner.path = f.getAbsolutePath();
						((EditText) dialog.findViewById(R.id.dirPath)).setText(
								owner.emulator.toRelativePath(owner.path));
					}
				};
				picker.show();

				return false;

			case R.id.dirDialogClearPath:
				((EditText) dialog.findViewById(R.id.dirPath)).setText("");
				return false;

			case R.id.hdGeometry:
				// A pending typed size is applied first, so the editor opens with the geometry
				// that matches the size text; an invalid size stops here.
				if (owner.sizeEdited) {
					if (!owner.validateSize()) return false;
					owner.sizeEdited = false;
				}
				LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
				map.put("cylinders", owner.geometry.get("cylinders"));
				map.put("heads", owner.geometry.get("heads"));
				map.put("spt", owner.geometry.get("spt"));

				// The editor works on the map copy and writes back to owner.geometry only if an
				// entry actually changed.
				SharedStructDialog ssd = new SharedStructDialog(this, owner.emulator, map);
				ssd.buildEntryDialog(map);
				ssd.setTitle("共享磁盘结构");
				ssd.setIcon(R.drawable.disk);

				ssd.show();
				return false;

			case R.id.dialogOk:
				String path = ((EditText) dialog.findViewById(R.id.dirPath)).getText().toString();
				int dirStatus = ((RadioGroup) dialog.findViewById(R.id.dirStatus)).
						getCheckedRadioButtonId();
				boolean enabled = dirStatus == R.id.dirEnabled;
				
				// With the disk disabled the directory is not checked, so an empty or missing path
				// can still be saved.
				if (enabled) {
					if (path.length() > 0) {
						path = owner.emulator.toAbsolutePath(path);
						File file = new File(path);
						if (!file.exists()) {
							owner.emulator.toaster.showError("Directory does not exist:\n" + path);
							return false;
						}
						else if (!file.isDirectory()) {
							owner.emulator.toaster.showError("Not a directory:\n" + path);
							return false;
						}
					}
					if (path.length() == 0) {
						owner.emulator.toaster.showError("Directory name is null");
						return false;
					}
				}
				
				// A typed size that was never applied through the geometry button is applied here,
				// before saving.
				if (owner.sizeEdited) {
					if (!owner.validateSize()) return false;
					owner.sizeEdited = false;
				}
				
				Lbochs emulator = owner.emulator;
				emulator.lanmetecConfig.setVvfatDisk(emulator.toRelativePath(path), owner.geometry, enabled);
				
				// After saving, pendingRefresh is set, the menu state is reset, and the menu is
				// reopened with openDiskMenu set.
				emulator.pendingRefresh = true;
				emulator.resetMenuState();
				emulator.openDiskMenu = true;
				emulator.menu.reopen(true);

				return true;
			}

			return false;
		}

		private static class SharedStructDialog extends MapEditDialog
		{
			private final LinkedHashMap<String, String> entries;
			public boolean changed = false;
			private final SharedDiskButtonListener parent;

			public SharedStructDialog(SharedDiskButtonListener parent, Context context, LinkedHashMap<String, String> entries)
			{
				super(context);
				this.parent = parent;
				this.entries = entries;
			}

			@Override
			public void onConfirm()
			{
				// Confirming without a change leaves both geometry and the size text as they were,
				// including any typed size not yet applied.
				if (!changed) return;
				parent.owner.geometry.clear();
				String s = entries.get("cylinders");
				if (s != null && s.length() > 0) {
					parent.owner.geometry.put("cylinders", s);
				}
				s = entries.get("heads");
				if (s != null && s.length() > 0) {
					parent.owner.geometry.put("heads", s);
				}
				s = entries.get("spt");
				if (s != null && s.length() > 0) {
					parent.owner.geometry.put("spt", s);
				}
				
				// The setText fires sizeWatcher, which sets sizeEdited, so the flag is reset
				// afterwards; otherwise OK would turn the recomputed size back into a 16/63
				// geometry and replace the values just edited.
				parent.owner.computeSize();
				((EditText) parent.dialog.findViewById(R.id.dirSize)).setText(parent.owner.size);
				parent.owner.sizeEdited = false;
			}

			@Override
			public void onEntrySelected(String name, String value)
			{
				StructEntryDialog sed = new StructEntryDialog(this, parent.owner.emulator, value, name);
				sed.setNumeric(false, false);
				sed.setTitle("共享磁盘结构");
				sed.setMessage(name);
				sed.setIcon(R.drawable.disk);
				sed.show();
			}

			private static class StructEntryDialog extends InputDialogBuilder
			{
				private final String key;
				private final SharedStructDialog parent;

				public StructEntryDialog(SharedStructDialog parent, Context context, String value, String key)
				{
					super(context, value);
					this.parent = parent;
					this.key = key;
				}

				@Override
				public void onInput(String input)
				{
					// Re-entering the current value does nothing, so changed stays false.
					if (input.equals(parent.entries.get(key))) return;
					
					parent.putEntry(key, input);
					parent.changed = true;
				}
			}
		}
	}
}
