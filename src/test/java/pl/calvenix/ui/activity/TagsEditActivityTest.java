/*
 * Checks that searching the tag list narrows it and that its edit dialog renames and deletes tags.
 * Two tags are added straight to the database under the expense parent group. The SearchView is
 * found by walking the window's view tree, and each query is followed by TestSupport.idle before
 * the list is counted. pressOnFirstTag opens the dialog of the first visible row, optionally types
 * a new name, presses a button, and lets queued work run. Renaming "coffee" to "espresso" must
 * drop it from the "cof" results. The negative button must remove it, so an empty query lists only
 * "cinema".
 */
package pl.calvenix.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.widget.SearchView;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.calvenix.R;
import pl.calvenix.TestSupport;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.SystemSettingsDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.model.Group;
import pl.calvenix.model.LocalizedName;
import pl.calvenix.model.Tag;

@RunWith(RobolectricTestRunner.class)
public class TagsEditActivityTest {

	/**
	 * Stores the same text as the English and Polish names and returns the random GUID so the test
	 * can read the tag back.
	 */
	private static String insertTag(DbHelper dbHelper, Group group, String text) {
		Tag tag = new Tag();
		tag.setGUID(UUID.randomUUID().toString());
		tag.setGroup(group);
		LocalizedName name = new LocalizedName();
		name.setEn_EN(text);
		name.setPl_PL(text);
		tag.setName(name);
		new TagDao().insert(dbHelper, tag);
		return tag.getGUID();
	}

	/**
	 * Searches depth-first in child order and returns the first SearchView found, or null when the
	 * tree has none.
	 */
	private static SearchView findSearchView(View view) {
		if (view instanceof SearchView) {
			return (SearchView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Opens the edit dialog of the first listed tag and presses one of its buttons. */
	private static AlertDialog pressOnFirstTag(ListView list, String newName, int button) {
		// Row 0 is the first row of the list as it is currently filtered.
		shadowOf(list).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (newName != null) {
			((EditText) dialog.findViewById(R.id.editTextView)).setText(newName);
		}
		dialog.getButton(button).performClick();
		// Posted main-looper work runs first, then TestSupport.idle, so the dialog's effect on the
		// database and the list has landed before the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.idle();
		return dialog;
	}

	@Test
	public void searchFindsTagsToRenameAndDelete() throws Exception {
		DbHelper dbHelper = TestSupport.newSyncedUser();
		Group group = new Group();
		// The group only needs the GUID that system settings hold for the expense parent group.
		group.setGUID(new SystemSettingsDao().getSettingValueFromDb(dbHelper, SystemSettingsDao.EXPENSE_PARENT_GROUP_ID));
		String coffee = insertTag(dbHelper, group, "coffee");
		insertTag(dbHelper, group, "cinema");

		TagsEditActivity activity = Robolectric.buildActivity(TagsEditActivity.class).setup().get();
		TestSupport.idle();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		SearchView search = findSearchView(activity.getWindow().getDecorView());

		// Passing false sets the text without submitting, so the filter follows the typed query.
		search.setQuery("cof", false);
		TestSupport.idle();
		assertEquals(1, list.getAdapter().getCount());
		pressOnFirstTag(list, "espresso", AlertDialog.BUTTON_POSITIVE);
		assertEquals("espresso", new TagDao().getByGUID(dbHelper, coffee).getName().getEn_EN());
		// The renamed tag no longer matches "cof", so the filtered list is empty.
		assertEquals(0, list.getAdapter().getCount());

		search.setQuery("esp", false);
		TestSupport.idle();
		assertEquals(1, list.getAdapter().getCount());
		pressOnFirstTag(list, null, AlertDialog.BUTTON_NEGATIVE);
		// The negative button deleted the tag, so even "esp" finds nothing.
		assertEquals(0, list.getAdapter().getCount());

		search.setQuery("", false);
		TestSupport.idle();
		// Only "cinema" is left, so clearing the query lists one tag.
		assertEquals(1, list.getAdapter().getCount());
	}
}
