/*
 * Builds and shows a ChoiceDialog for one vvfat shared-directory entry directly in the
 * constructor. The initial path and size are parsed from the existing port and options values.
 * Search opens a directory-only FilePicker that updates sharedPath, and Clear empties the path
 * field. OK validates the path and size, then writes both maps and refreshes mapDialog. Paths are
 * shown in relative form and checked in absolute form through the emulator's path helpers.
 */
package app.lanmetec.config;

import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.Map;

import app.sdl.settings.ChoiceDialog;
import app.sdl.settings.FilePicker;
import app.sdl.settings.MapEditDialog;

import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

/**
 * Edits one shared-directory disk entry. It reads the current port and options values, shows a
 * path and size form, and on OK writes both maps back under keys derived from optionId.
 */
public class SharedDiskConfig
{
    public Lbochs emulator;

    /**
     * Holds the chosen directory. It stays empty unless it is parsed from the port value or
     * picked.
     */
    public String sharedPath = "";
    /**
     * Used when the options map has no size: value for this entry.
     */
    public String sharedSize = "2G";

    public SharedDiskConfig(final Lbochs emulator, final Map<String, String> ports,
                            final Map<String, String> options, String optionId, final MapEditDialog mapDialog)
    {
        this.emulator = emulator;

        // For optionId "2" the keys are "port2" and "options2".
        final String portKey = "port" + optionId;
        final String optionsKey = "options" + optionId;

        String portValue = ports.get(portKey);
        // Example: "disk:vvfat:/sdcard/share" loses the prefix to become ":/sdcard/share", the
        // colon is at index 0, and the path becomes "/sdcard/share". If no colon remains, the path
        // stays empty.
        if (portValue != null && portValue.startsWith("disk:vvfat"))
        {
            portValue = portValue.replace("disk:vvfat", "");
            int pos = portValue.indexOf(":");
            if (pos != -1)
                sharedPath = portValue.substring(pos + 1);
        }

        String optionsValue = options.get(optionsKey);
        // Example: "size:4G" becomes "4G". Any other options value leaves the default.
        if (optionsValue != null && optionsValue.startsWith("size:"))
            sharedSize = optionsValue.replace("size:", "");

        final ChoiceDialog dialog = new ChoiceDialog(
                emulator, R.layout.shared_disk, "USB SHARED DISK (Host Dir.)",
                this.emulator.getResources().getDrawable(R.drawable.shared_disk),
                new int[]{R.id.dialogOk, R.id.dirDialogSearch, R.id.dirDialogClearPath})
        {
            // The status and geometry views are hidden, and the fields are filled from the parsed
            // values.
            @Override
            public void initContent()
            {
                findViewById(R.id.dirStatus).setVisibility(View.INVISIBLE);
                findViewById(R.id.hdGeometry).setVisibility(View.INVISIBLE);

                ((EditText) findViewById(R.id.dirPath)).setText(SharedDiskConfig.this.emulator.toRelativePath(sharedPath));
                ((EditText) findViewById(R.id.dirSize)).setText(sharedSize);
            }
        };
        dialog.showWithListener(new ChoiceDialog.SelectionListener()
        {
            @Override
            public boolean onSelected(int id)
            {
                // Returns true only after a successful OK has written both maps. Every other
                // button and any failed check returns false and leaves the maps untouched.
                switch (id)
                {
                    case R.id.dirDialogSearch:
                    {
                        // The picker starts at the absolute form of the current sharedPath.
                        FilePicker dirPicker = new FilePicker(SharedDiskConfig.this.emulator,
                                new File(SharedDiskConfig.this.emulator.toAbsolutePath(sharedPath)));
                        dirPicker.directoriesOnly = true;
                        dirPicker.listener = new FilePicker.FileSelectedListener()
                        {
                            @Override
                            public void onFileSelected(File file)
                            {
                                // The absolute path is kept, while the field shows the relative
                                // form.
                                sharedPath = file.getAbsolutePath();
                                ((EditText) dialog.findViewById(R.id.dirPath)).setText(SharedDiskConfig.this.emulator.toRelativePath(sharedPath));
                            }
                        };
                        dirPicker.show();
                        return false;
                    }

                    case R.id.dirDialogClearPath:
                        ((EditText) dialog.findViewById(R.id.dirPath)).setText("");
                        return false;

                    case R.id.dialogOk:
                    {
                        String dir = ((EditText) dialog.findViewById(R.id.dirPath)).getText().toString();

                        if (dir.length() > 0)
                        {
                            // The typed text may be relative, so it is resolved before the
                            // existence and directory checks.
                            dir = SharedDiskConfig.this.emulator.toAbsolutePath(dir);

                            File dirFile = new File(dir);
                            if (!dirFile.exists())
                            {
                                SharedDiskConfig.this.emulator.toaster.showMessage("Directory does not exist:\n" + dir, null);
                                return false;
                            } else if (!dirFile.isDirectory())
                            {
                                SharedDiskConfig.this.emulator.toaster.showMessage("Not a directory:\n" + dir, null);
                                return false;
                            }
                        }

                        // An empty path field is rejected.
                        if (dir.length() == 0)
                        {
                            SharedDiskConfig.this.emulator.toaster.showMessage("Directory name is null", null);
                            return false;
                        }

                        String size = ((EditText) dialog.findViewById(R.id.dirSize)).getText().toString();

                        // The size needs digits, an optional fraction, then an uppercase M or G
                        // with no space. "1.5G" passes and "512 M" fails.
                        if (!size.matches("\\d+(\\.\\d+)?[MG]"))
                        {
                            SharedDiskConfig.this.emulator.toaster.showMessage("Size must be a number + M or G", null);
                            return false;
                        }

                        // size in megabytes; the pattern allows a fractional part
                        double sizeValue = Double.parseDouble(size.substring(0, size.length() - 1));
                        // Example: "1.5G" gives 1.5 × 1024 = 1536 MB.
                        if (size.endsWith("G")) sizeValue *= 1024;

                        // The accepted range is 128 to 131072 MB, so "64M" and "200G" are both
                        // rejected.
                        if (sizeValue < 128 || sizeValue > 128 * 1024)
                        {
                            SharedDiskConfig.this.emulator.toaster.showMessage("Size must be >=128M and <=128G", null);
                            return false;
                        }

                        sharedSize = size;

                        // Written in the same "disk:vvfat:" plus path form that the constructor
                        // parses back.
                        String portValue = "disk:vvfat:"
                                + SharedDiskConfig.this.emulator.toRelativePath(sharedPath);
                        ports.put(portKey, portValue);
                        String optionsValue = "size:" + sharedSize;
                        options.put(optionsKey, optionsValue);

                        // The map dialog is refreshed so it shows the new values.
                        mapDialog.refresh();

                        return true;
                    }

                    default:
                        break;
                }

                return false;
            }
        });
    }
}
