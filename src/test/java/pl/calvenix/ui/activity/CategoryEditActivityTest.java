/*
 * Checks the category editor against a fresh synced user: subcategories are listed right after
 * their parent, and header rows cannot be picked. Renaming an own category goes through a dialog,
 * keeps the other language's name and leaves exactly one item waiting for sync. A category flagged
 * as system is refused with a toast. Groups are located in the database by English name and in the
 * list by the text each adapter view shows.
 */
package pl.calvenix.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.calvenix.R;
import pl.calvenix.TestSupport;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.model.Group;
import pl.calvenix.sync.SyncManager;

@RunWith(RobolectricTestRunner.class)
public class CategoryEditActivityTest {

	private static Group groupNamed(DbHelper dbHelper, String englishName) throws Exception {
		// Reads the guid of the first group with that English name, then loads the full group by
		// guid.
		Cursor c = new GroupDao().getCursor(dbHelper, new String[] { "guid" }, "name_en_EN = ?", new String[] { englishName }, null, null, null, null);
		c.moveToFirst();
		String guid = c.getString(0);
		c.close();
		return new GroupDao().getByGUID(dbHelper, guid);
	}

	private static int positionOf(ListView list, String name) {
		// Scans the adapter's views one by one and returns the first row whose text matches
		// exactly, or -1 when no row does.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((TextView) list.getAdapter().getView(i, null, list)).getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void ownCategoryIsRenamedForSyncAndSystemOneIsRefused() throws Exception {
		DbHelper dbHelper = TestSupport.newSyncedUser();
		Group health = groupNamed(dbHelper, "Health");
		// Health is marked system and written back with its synced flag, so the rename below is
		// the one item left waiting for sync.
		health.setSystem(true);
		new GroupDao().updateByGuidAndSetFlagToSynced(dbHelper, health);

		CategoryEditActivity activity = Robolectric.buildActivity(CategoryEditActivity.class).setup().get();
		ListView list = activity.getListView();
		// A subcategory sits directly below its parent, and the header row "Expenses" is disabled.
		assertEquals(positionOf(list, "Car") + 1, positionOf(list, "Fuel"));
		assertFalse(list.getAdapter().isEnabled(positionOf(list, "Expenses")));

		shadowOf(list).performItemClick(positionOf(list, "Car"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(dialog).getView();
		assertEquals("Car", name.getText().toString());
		name.setText("Vehicles");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Group car = groupNamed(dbHelper, "Vehicles");
		// Only the English name changes; the Polish name is left as it was.
		assertEquals("Auto", car.getName().getPl_PL());
		assertEquals(1, new SyncManager(activity).getNotSyncedItemsCount());
		assertTrue(positionOf(list, "Vehicles") > 0);

		shadowOf(list).performItemClick(positionOf(list, "Health"));
		assertEquals(activity.getString(R.string.category_edit_system_group_toast), ShadowToast.getTextOfLatestToast());
		// No new dialog opens for a system group; the latest dialog is still the rename dialog
		// from before.
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}
}
