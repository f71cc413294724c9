/*
 * Builds a MapEditDialog over a three-entry ordered map, removes the first entry while the dialog
 * is shown, and checks that the list adapter and the item-click callback both follow the shrunken
 * map.
 */
package app.sdl.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The entry list of a MapEditDialog follows its map. */
@RunWith(RobolectricTestRunner.class)
public class MapEditDialogTest {

    @Test
    public void aRemovedEntryLeavesTheListAndTheRowsAfterItStillPick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> picked = new ArrayList<String>();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("a", "1");
        map.put("b", "2");
        map.put("c", "3");
        MapEditDialog dialog = new MapEditDialog(activity) {
            @Override
            public void onConfirm() {}

            @Override
            public void onEntrySelected(String name, String value) {
                picked.add(name + "=" + value);
            }
        };
        dialog.buildEntryDialog(map);
        dialog.show();
        // A null value removes the key. The list must drop its row at once, not on the next build.
        dialog.putEntry("a", null);
        ListAdapter rows = dialog.dialog.getListView().getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("b = 2", rows.getItem(0));
        // After the removal, row 1 is "c". Getting "c=3" rather than "b=2" shows that clicks map
        // to the current entries, not to the indexes from before the removal.
        shadowOf(dialog.dialog).clickOnItem(1);
        assertEquals("[c=3]", picked.toString());
    }
}
