/*
 * Shows a map as "name = value" rows. Tapping a row passes that entry to onEntrySelected, and OK
 * calls onConfirm. The Clear and New buttons appear only when allowClear or allowNew is set before
 * buildEntryDialog. putEntry and refresh rebuild the rows from the map and show the dialog again.
 * show keeps the created dialog so that later calls can dismiss it.
 */
package app.sdl.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Map;

public abstract class MapEditDialog extends AlertDialog.Builder
{


  public abstract void onConfirm();

  public abstract void onEntrySelected(String name, String value);


  public AlertDialog dialog;

  public Map<String,String> entries;


  /**
   * Applied on each show; false disables the list view holding the rows.
   */
  public boolean listEnabled;

  public boolean allowClear;

  public boolean allowNew;

  public MapEditDialog(Context context)
  {
    super(context);

    listEnabled = true;
    allowClear = false;
    allowNew = false;
  }

  public AlertDialog.Builder buildEntryDialog(Map<String,String> entries)
  {
    this.entries = entries;

    ArrayList<String> dialogEntries = new ArrayList<String>();
    for(String name : entries.keySet())
    {
      String value = entries.get(name);
      // Null values are listed as empty text.
      if (value == null)
      {
        value = "";
      }
      dialogEntries.add(name+" = "+value);
    }

    setPositiveButton("确定", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        onConfirm();
      }
    });
    if (allowNew) {
      setNeutralButton("New", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The button only closes the dialog
        }
      });
    }

    if (allowClear) {
      setNegativeButton("Clear", new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          MapEditDialog.this.entries.clear();
          refresh();
        }
      });
    }
    return setItems(dialogEntries.toArray(new String[0]),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Maps the tapped row back to its key by keySet order, which matches the rows only while
          // the map is unchanged since they were built.
          CharSequence[] names = new CharSequence[MapEditDialog.this.entries.size()];
          MapEditDialog.this.entries.keySet().toArray(names);
          String name = names[which].toString();
          String value = MapEditDialog.this.entries.get(name);
          // The tap closes the list dialog, so it is shown again before the callback runs.
          MapEditDialog.this.show();
          MapEditDialog.this.onEntrySelected(name, value);
        }
      });
  }

  public void refresh()
  {
    // Requires an earlier show, since dialog is only set there.
    dialog.dismiss();
    buildEntryDialog(entries);
    show();
  }

  public void putEntry(String name, String value)
  {
    dialog.dismiss();
    // A null name just reopens the dialog; a null value removes the key instead of storing it.
    if (name != null)
    {
      if (value != null)
      {
        entries.put(name, value);
      }
      else
      {
        entries.remove(name);
      }
      buildEntryDialog(entries);
    }

    show();
  }

  @Override
  public AlertDialog show()
  {
    dialog = super.show();
    dialog.getListView().setEnabled(listEnabled);
    return dialog;
  }

}
