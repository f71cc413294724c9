package app.sdl.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The in-app menu: one list dialog built by the activity, its MenuListener.
 *
 * showMenu clears the items, resets keepOpen, needsRebuild and replaceItems, asks the listener to
 * populate the list and shows it. Picking an enabled item flips a checkable item's state and hands
 * it to onMenuItemSelected. When that returns true and keepOpen or needsRebuild is set, the list is
 * built again and stays up: inside the open dialog when replaceItems is set and the item is not
 * closeOnSelect, else in a new dialog that replaces it. Any other pick, or cancelling the dialog,
 * closes the menu.
 */
public class OptionsMenu
{
	public interface MenuListener
	{
		/**
		 * Returns false to close the menu.
		 */
		public boolean onMenuItemSelected(OptionsMenu menu, MenuItem item);

		/**
		 * Adds the items to show; returning false shows nothing.
		 */
		public boolean populateMenu(OptionsMenu menu);
	}

	public static class MenuItem
	{
		public final int id;
		public final String title;
		// drawable resource id, 0 for none
		public int icon;
		public boolean checkable;
		public boolean checked;
		public boolean enabled = true;
		// shown with a trailing marker
		public boolean hasSubmenu;
		public boolean closeOnSelect;
		// style of the title: Typeface.BOLD, Typeface.ITALIC
		public int flags;
		// colour of the title, 0 for the theme's
		public int textColor;

		public MenuItem(int id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public MenuItem setIcon(int icon)
		{
			this.icon = icon;
			return this;
		}
	}

	public final SdlSettingsActivity activity;

	public final ArrayList<MenuItem> items = new ArrayList<MenuItem>();

	public boolean shown;

	public boolean keepOpen;

	public boolean needsRebuild;

	public boolean replaceItems;

	public AlertDialog dialog;

	public ItemAdapter adapter;

	public OptionsMenu(SdlSettingsActivity activity)
	{
		this.activity = activity;
	}

	public MenuItem add(int id, String title)
	{
		MenuItem item = new MenuItem(id, title);
		items.add(item);
		return item;
	}

	public void showMenu()
	{
		if (build())
		{
			show();
		}
	}

	/**
	 * true builds the list again and shows it; false shows the current items again.
	 */
	public void reopen(boolean rebuild)
	{
		if (rebuild)
		{
			showMenu();
		}
		else
		{
			show();
		}
	}

	public boolean build()
	{
		items.clear();
		keepOpen = false;
		needsRebuild = false;
		replaceItems = false;
		return activity.populateMenu(this);
	}

	/**
	 * Shows the items in a new dialog; an open one is closed after the new one is up.
	 */
	public void show()
	{
		AlertDialog oldDialog = dialog;

		adapter = new ItemAdapter();
		dialog = new AlertDialog.Builder(activity).setAdapter(adapter, null).create();
		// set here rather than through the builder, whose listener would close the dialog on every
		// pick
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				select(items.get(position));
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface closed)
			{
				if (closed == dialog)
				{
					shown = false;
				}
			}
		});
		dialog.show();
		shown = true;

		if (oldDialog != null)
		{
			oldDialog.dismiss();
		}
	}

	public void select(MenuItem item)
	{
		if (!item.enabled)
		{
			return;
		}

		if (item.checkable)
		{
			item.checked = !item.checked;
		}

		boolean inPlace = replaceItems && !item.closeOnSelect;

		if (activity.onMenuItemSelected(this, item) && (keepOpen || needsRebuild))
		{
			if (!inPlace)
			{
				showMenu();
			}
			else if (build())
			{
				adapter.notifyDataSetChanged();
			}
			else
			{
				dialog.dismiss();
			}
		}
		else
		{
			dialog.dismiss();
		}
	}

	/**
	 * One row per item: icon, title and, for a checkable item, its check mark. A disabled row
	 * cannot be picked.
	 */
	public class ItemAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public MenuItem getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return items.get(position).id;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return items.get(position).enabled;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MenuItem item = items.get(position);

			TextView view = (TextView) LayoutInflater.from(parent.getContext()).inflate(item.checkable
				? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_1, parent, false);

			view.setText(item.hasSubmenu ? item.title + "  \u203a" : item.title);
			if (item.checkable)
			{
				((CheckedTextView) view).setChecked(item.checked);
			}
			view.setCompoundDrawablesWithIntrinsicBounds(item.icon != 0 ? activity.getDrawable(item.icon) : null, null, null, null);
			// 10 dp, as the file picker's rows
			view.setCompoundDrawablePadding((int)(10f * activity.getResources().getDisplayMetrics().density + 0.5f));
			view.setTypeface(view.getTypeface(), item.flags & Typeface.BOLD_ITALIC);
			if (item.textColor != 0)
			{
				view.setTextColor(item.textColor);
			}
			view.setEnabled(item.enabled);

			return view;
		}
	}
}
