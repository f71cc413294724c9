/*
 * Browses the file system in a list dialog and passes the chosen file or directory to a
 * FileSelectedListener. loadFiles sets currentDir and entries from a directory under the current
 * filters. show wraps entries in a new adapter and a new dialog, and every navigation listener
 * calls loadFiles and then show. The negative button cycles through storage roots, and the neutral
 * button flips between file and directory mode. The filters are read at load time, so changes to
 * them take effect on the next loadFiles.
 */
package app.sdl.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

public class FilePicker
{
  public interface FileSelectedListener
  {
    public void onFileSelected(File selectedFile);
  }

  public interface CancelHandler
  {
  }


	public boolean confirmOverwrite;
	public boolean directoriesOnly;


  public File startDir;

  public File currentDir;

  public final Activity activity;

  public Drawable fileIcon;

  /**
   * Static, so one folder icon is shared by every picker.
   */
  public static Drawable folderIcon;

  public Drawable icon;

  public String[] rootNames;

  public File[] rootDirs;

  /**
   * Index into rootNames and rootDirs, which must have the same length.
   */
  public int rootIndex;

  public boolean showNeutralButton;

  public Dialog dialog;

  public String nameFilter;

  public String[] extensions;

  public FileSelectedListener listener;

  public CancelHandler cancelHandler;

  /**
   * Makes the first show load startDir; later calls display whatever loadFiles last produced.
   */
  public boolean needsInitialNavigation = true;

  public FileEntry[] entries;

  public ListAdapter adapter;


	public FilePicker(Activity activity, File startDirectory)
	{
		this.activity = activity;
		// A file path starts the picker in its parent directory. A missing or parentless path
		// falls back to the app's external files directory.
		this.startDir = (!startDirectory.isDirectory())?startDirectory.getParentFile():startDirectory;
		if(this.startDir == null||!this.startDir.exists())
		{
			this.startDir = activity.getExternalFilesDir(null);
		}
		this.rootNames = new String[1];
		this.rootDirs = new File[1];
		this.rootNames[0] = "Stor./";
		this.rootDirs[0] = Environment.getExternalStorageDirectory();
	}

  /**
   * Lower-cases the caller's array in place, since matching compares against the lower-cased file
   * name.
   */
  public void setExtensions(String[] ext) {
    extensions = ext;
    for (int index = 0; index < ext.length; index++) {
      ext[index] = ext[index].toLowerCase();
    }
  }

  public void show()
  {
    if (needsInitialNavigation)
    {
      needsInitialNavigation = false;
      loadFiles(startDir);
    }

    adapter = new FileAdapter(this,activity,android.R.layout.select_dialog_item,entries);

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setAdapter(adapter,new FileClickListener(this));
    // With a nameFilter, the title shows the wanted name instead of the current path.
    builder.setTitle(nameFilter != null? "Please select file: "+nameFilter: currentDir.getPath());
    if (icon != null)
    {
      builder.setIcon(icon);
    }

    if (directoriesOnly)
    {
      builder.setPositiveButton("选择当前", new SelectCurrentListener(this));
    }

    if (showNeutralButton)
    {
      builder.setNeutralButton(directoriesOnly? "Select Files": "选择目录",new ToggleDirectoriesListener(this));
    }

    // The negative button is labelled with the root it will switch to; with one root it names that
    // same root.
    String nameRoot = this.rootNames[(this.rootIndex+1)
      %this.rootNames.length];
    builder.setNegativeButton(nameRoot, new CycleRootListener(this));

    // The new dialog is shown before the previous one is dismissed.
    Dialog oldDialog = dialog;
    dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);
    if (cancelHandler != null)
    {
      dialog.setOnCancelListener(new FinishOnCancelListener(this));
    }
    dialog.show();
    if (oldDialog != null)
    {
      oldDialog.dismiss();
    }
  }

  /**
   * Strips the start directory path plus a slash from the absolute path. For example, start
   * /sdcard/a and /sdcard/a/b/c.txt give b/c.txt. A path outside the start directory comes back
   * absolute. replace removes every occurrence, not just a leading one.
   */
  public String getRelativePath(File path) {
    String startPath = startDir.getAbsolutePath();
    if (!startPath.endsWith("/")) {
      startPath += "/";
    }

    String absolutePath = path.getAbsolutePath();
    return absolutePath.replace(startPath, "");
  }

  /**
   * A missing directory gives an empty list with no ".." entry, while currentDir still moves to
   * it.
   */
  public final void loadFiles(File directory) {
    currentDir = directory;

    ArrayList<FileEntry> arrayEntries = new ArrayList<FileEntry>();
    if (directory.exists()) {
      File parentDir = directory.getParentFile();
      if (parentDir != null) {
        arrayEntries.add(new FileEntry("..", true));
      }

      String[] fileNames = directory.list(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
          File file = new File(dir, filename);
          if (!file.canRead()) {
            return false;
          }

          if (directoriesOnly) {
            return file.isDirectory();
          }

          if (nameFilter != null) {
            return file.isDirectory() || filename.equals(nameFilter);
          }

          boolean validFile = (extensions == null);
          if (extensions != null) {
            for (int index = 0; index <= (extensions.length - 1);
              index++) {
              if (filename.toLowerCase().endsWith(extensions[index])) {
                validFile = true;
                break;
              }
            }
          }
          return validFile || file.isDirectory();
        }
      });

      // list returns null when the directory cannot be read, which leaves only "..".
      if (fileNames != null) {
        for (String fileName : fileNames) {
          arrayEntries.add(new FileEntry(fileName,
            new File(currentDir, fileName).isDirectory()));
        }
      }

      // A null comparator sorts by FileEntry.compareTo.
      Collections.sort(arrayEntries, null);
    }

    entries = arrayEntries.toArray(new FileEntry[0]);
  }

  /**
   * Yes/no prompt whose buttons report to onResult. A cancel, including an outside touch, reports
   * to onCancelled.
   */
  public abstract class ConfirmBuilder extends AlertDialog.Builder {
    public ConfirmBuilder(Context context) {
      super(context);

      DialogInterface.OnClickListener listener
        = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          ConfirmBuilder.this.onResult(which == DialogInterface.BUTTON_POSITIVE);
        }
      };
      setPositiveButton("确定", listener);
      setNegativeButton("取消", listener);
      setMessage("File already exists. Confirm?");
    }

    @Override
    public AlertDialog create() {
      AlertDialog dialog = super.create();

      dialog.setCanceledOnTouchOutside(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          onCancelled();
        }
      });
      return dialog;
    }

    public abstract void onResult(boolean confirmed);

    public abstract void onCancelled();

  }


  public class FileEntry implements Comparable {
    public String name;

    public boolean directory;

    public FileEntry(String name, boolean directory) {
      this.name = name;
      this.directory = directory;
    }

    /**
     * Orders ".." first, then directories before files, then by case-sensitive name. For example,
     * "..", "b/", "a.txt" and "B.txt" sort as "..", "b/", "B.txt", "a.txt". Non-entries compare as
     * equal.
     */
    @Override
    public int compareTo(Object another) {
      if (!(another instanceof FileEntry)) {
        return 0;
      }
      FileEntry otherEntry = (FileEntry) another;

      if (name.equals("..") && directory) {
        return -1;
      }
      if (otherEntry.name.equals("..") && otherEntry.directory) {
        return 1;
      }
      if (directory) {
        if (!otherEntry.directory) {
          return -1;
        }
      } else if (otherEntry.directory) {
        return 1;
      }

      return name.compareTo(otherEntry.name);
    }

  }

}
