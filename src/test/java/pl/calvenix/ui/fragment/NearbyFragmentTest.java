/*
 * Tests MainActivity's nearby section under Robolectric. The nearby helper creates a synced user,
 * optionally grants fine location and sets a last known GPS fix, opens the section and idles so
 * the venue list fills. Assertions then read the ListView backed by NearbyAdapter: its rows,
 * search narrowing, GPS update requests and the empty text. Robolectric starts no activity by
 * itself, so the longest test builds each next screen from the intent the previous one started and
 * hands results back with receiveResult. One test checks the Foursquare category mapping directly
 * against the database.
 */
package pl.calvenix.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import pl.calvenix.R;
import pl.calvenix.TestSupport;
import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.model.Group;
import pl.calvenix.places.ForsquarePlacesMapper;
import pl.calvenix.ui.activity.AddCashflowActivity;
import pl.calvenix.ui.activity.AddCashflowDetailsActivity;
import pl.calvenix.ui.activity.MainActivity;
import pl.calvenix.ui.activity.NearbyNextActivity;
import pl.calvenix.ui.activity.SetupCategoryLimitDetailsActivity;
import pl.calvenix.ui.adapter.NearbyAdapter;

@RunWith(RobolectricTestRunner.class)
public class NearbyFragmentTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** MainActivity on its nearby section, the device standing near the stub server's venues. */
	private MainActivity nearby(boolean located) throws Exception {
		TestSupport.newSyncedUser();
		// With located false there is neither a permission nor a last location, which is the case
		// withoutALocationTheEmptyTextSaysSo relies on.
		if (located) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(52.2297);
			location.setLongitude(21.0122);
			location.setTime(System.currentTimeMillis());
			// The fix is set before the activity is built, so it is already there when the section
			// first looks for a location.
			shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		}
		// visible() attaches the window, so the clicks and the decor-view searches below reach
		// real views.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		main.findViewById(R.id.nearbyButton).performClick();
		// Lets posted work on the main looper finish, so the venue list is filled before the
		// helper returns.
		TestSupport.idle();
		return main;
	}

	private static ListView venues(View view) {
		// Searches the whole view tree and keeps only the ListView whose adapter is a
		// NearbyAdapter, so other lists in the window are skipped.
		return (ListView) TestSupport.findView(view, v -> v instanceof ListView && ((ListView) v).getAdapter() instanceof NearbyAdapter);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// The adapter is read anew on each call, so after a search the same ListView reports only
		// the narrowed items.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((NearbyAdapter) list.getAdapter()).getItem(i).name);
		}
		return names;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Café and butcher venues find their subcategories, and a coffee shop does when its category's name is changed. */
	@Test
	public void venueCategoriesFindTheirSubcategories() throws Exception {
		DbHelper db = TestSupport.newSyncedUser();
		assertEquals("Café", subcategory(db, "Café"));
		assertEquals("Groceries", subcategory(db, "Butcher"));
		// The group is found by its English name; only its Polish name is then changed and saved,
		// and the last lookup must still give Café.
		Group restaurants = TestSupport.find(db, new GroupDao(), "name_en_EN = ?", "Restaurants").get(0);
		restaurants.getName().setPl_PL("Jedzenie");
		new GroupDao().updateByGuid(db, restaurants);
		assertEquals("Café", subcategory(db, "Coffee Shop"));
	}

	private static String subcategory(DbHelper db, String venueCategory) {
		// Returns the English name of the group the venue category maps to; a null group would
		// throw here instead of failing an assertion.
		return ForsquarePlacesMapper.getCategoryFromFourSquareName(db, venueCategory, true).getName().getEn_EN();
	}

	@Test
	public void listsTheVenuesAroundAndNarrowsThemBySearch() throws Exception {
		MainActivity main = nearby(true);
		ListView list = venues(main.getWindow().getDecorView());
		// The message lists every venue name, so a short list shows what did arrive.
		assertTrue(names(list).toString(), list.getAdapter().getCount() >= 8);
		// A null convertView makes the adapter inflate a fresh row.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Kawiarnia Pod Zegarem", text(row, R.id.titleView));
		assertEquals("ul. Świętokrzyska 12", text(row, R.id.addressView));
		// The distance is measured from the fix planted by nearby(true) to the first venue.
		assertEquals("70 m", text(row, R.id.distanceView));

		((SearchView) TestSupport.findView(main.getWindow().getDecorView(), v -> v instanceof SearchView)).setQuery("kawiarnia", true);
		// The filter applies only after the looper idles.
		TestSupport.idle();
		// The lower-case query matches both names that start with Kawiarnia, and the list keeps
		// them in their original order.
		assertEquals("[Kawiarnia Pod Zegarem, Kawiarnia Na Bielanach]", names(list).toString());
	}

	/** Five minutes on, GPS updates are asked for; they go to this app alone and renew its location. */
	@Test
	public void locationUpdatesReachOnlyThisApp() throws Exception {
		MainActivity main = nearby(true);
		// Moves the main looper's clock five minutes on, so work delayed by that much runs and the
		// GPS update request is registered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		PendingIntent updates = shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).get(0);
		// The saved intent names this app's package, so the update broadcast goes to no other app.
		assertEquals(context.getPackageName(), shadowOf(updates).getSavedIntent().getPackage());
		Location moved = new Location(LocationManager.GPS_PROVIDER);
		moved.setLatitude(50.06);
		moved.setTime(System.currentTimeMillis());
		// Only the latitude is set; the assertion reads that alone, exactly, with a delta of 0.
		shadowOf(locationManager).simulateLocation(moved);
		TestSupport.idle();
		assertEquals(50.06, main.getLastKnownLocation().getLatitude(), 0);
	}

	@Test
	public void withoutALocationTheEmptyTextSaysSo() throws Exception {
		MainActivity main = nearby(false);
		ListView list = venues(main.getWindow().getDecorView());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(context.getString(R.string.generic_empty_list_location_fail), ((TextView) list.getEmptyView()).getText());
	}

	@Test
	public void placeDetailsShowItsLimitAndSpendingAndSavingAddsATaggedExpense() throws Exception {
		MainActivity main = nearby(true);
		ListView list = venues(main.getWindow().getDecorView());
		// A null view with position 0 and id 0 is enough to click the first venue.
		list.performItemClick(null, 0, 0);
		Intent placeIntent = shadowOf(main).getNextStartedActivity();
		Activity place = Robolectric.buildActivity(NearbyNextActivity.class, placeIntent).setup().get();
		// Before any limit exists, the over-limit view shows the no-limit title.
		assertEquals(context.getString(R.string.nearby_next_fragment_no_limit_title), text(place.getWindow().getDecorView(), R.id.amountOverLimitView));

		// a limit of 100 on the place's category
		place.findViewById(R.id.overLimitViewContainer).performClick();
		ShadowActivity.IntentForResult limitIntent = shadowOf(place).getNextStartedActivityForResult();
		Activity limit = Robolectric.buildActivity(SetupCategoryLimitDetailsActivity.class, limitIntent.intent).setup().get();
		limit.findViewById(R.id.amountView).performClick();
		// Instead of running the amount entry screen, its result is faked with an amount of 100.0.
		shadowOf(limit).receiveResult(shadowOf(limit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("amount", 100.0));
		shadowOf(limit).clickMenuItem(R.id.saveItem);
		// The limit screen's own result code and data are passed back to the place, as the
		// framework would do.
		shadowOf(place).receiveResult(limitIntent.intent, shadowOf(limit).getResultCode(), shadowOf(limit).getResultIntent());

		// save: the amount, then the details screen with the place as its tag
		shadowOf(place).clickMenuItem(R.id.saveItem);
		Intent amountIntent = shadowOf(place).getNextStartedActivity();
		assertEquals(AddCashflowActivity.class.getName(), amountIntent.getComponent().getClassName());
		Activity amount = Robolectric.buildActivity(AddCashflowActivity.class, amountIntent).setup().get();
		// Pressing 3 then 0 enters 30.
		for (int id : new int[] { R.id.button3, R.id.button0 }) {
			amount.findViewById(id).performClick();
		}
		shadowOf(amount).clickMenuItem(R.id.saveItem);
		Intent detailsIntent = shadowOf(amount).getNextStartedActivity();
		assertEquals(AddCashflowDetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
		shadowOf(Robolectric.buildActivity(AddCashflowDetailsActivity.class, detailsIntent).setup().get()).clickMenuItem(R.id.saveItem);
		// and a second one of 12 there
		shadowOf(Robolectric.buildActivity(AddCashflowDetailsActivity.class, detailsIntent.putExtra("amount", 12.0)).setup().get()).clickMenuItem(R.id.saveItem);
		TestSupport.idle();
		DbHelper db = DbHelper.getDbHelper(context);
		// Two expenses were saved under the place, yet only one tag carries its name.
		assertEquals(1, TestSupport.find(db, new TagDao(), "name_en_EN = ?", "Kawiarnia Pod Zegarem").size());

		// A new place screen built from the first intent reads the stored data again.
		place = Robolectric.buildActivity(NearbyNextActivity.class, placeIntent).setup().get();
		View details = place.getWindow().getDecorView();
		assertTrue(text(details, R.id.amountSpentView), text(details, R.id.amountSpentView).contains("42.00"));
		// The amount left under the limit is 100 − 42 = 58.
		assertTrue(text(details, R.id.amountOverLimitView), text(details, R.id.amountOverLimitView).startsWith("58.00"));
		assertEquals(context.getString(R.string.nearby_next_fragment_not_over_limit), text(details, R.id.commentOverLimitView));

		// nothing spent there in Groceries; the limit screen then picks the place's category again
		place.findViewById(R.id.categoryContainer).performClick();
		shadowOf(place).receiveResult(shadowOf(place).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("subcategory_guid", TestSupport.find(db, new GroupDao(), "name_en_EN = ?", "Groceries").get(0).getGUID()));
		// Nothing was spent in Groceries, so the spending reads 0.00.
		assertTrue(text(details, R.id.amountSpentView), text(details, R.id.amountSpentView).contains(": 0.00"));
		place.findViewById(R.id.overLimitViewContainer).performClick();
		// The result data is the intent that first opened the limit screen; after it the spending
		// reads 42.00 again.
		shadowOf(place).receiveResult(shadowOf(place).getNextStartedActivityForResult().intent, Activity.RESULT_OK, limitIntent.intent);
		assertTrue(text(details, R.id.amountSpentView), text(details, R.id.amountSpentView).contains("42.00"));
	}
}
