/*
 * Queries the Foursquare venue search around a location and decodes the reply with Gson into a
 * VenuesList. It keeps only venues whose first category resolves to a stored Group and attaches
 * that Group to each kept venue. A null location, a null JSON reply or any exception ends in null.
 */
package pl.calvenix.places;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.net.URLEncoder;

import org.json.JSONObject;

import pl.calvenix.api.dao.generic.Dao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.model.Group;

public class FourSquareVenues {

    private static final String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";

    public static VenuesList getPlaces(Context context, DbHelper dbHelper, Location location, String lang, String query) {
        // Without a location there are no coordinates to send, so no request is made.
        if (location == null)
            return null;

        try {
            String url = "https://api.foursquare.com/v2/venues/search?";
            url += "client_id=" + CLIENT_ID;
            url += "&client_secret=" + CLIENT_SECRET;
            url += "&v=" + "20130305";
            url += "&ll=" + location.getLatitude() + "," + location.getLongitude();
            // An empty or null query searches within radius 2000. A text query widens the radius
            // tenfold and is URL-encoded as UTF-8.
            if (TextUtils.isEmpty(query)) {
                url += "&radius=" + 2000;
            } else {
                url += "&radius=" + 20000;
                url += "&query=" + URLEncoder.encode(query, "UTF-8");
            }

            JSONObject jsonObject = Dao.getJSONfromURLOrThrow(context, url, null);

            if (jsonObject != null) {
                final VenuesList venuesList = new Gson().fromJson(jsonObject.toString(), VenuesList.class);
                // drop venues whose category has no matching group
                for (int i = venuesList.response.venues.size() - 1; i >= 0; i--) {
                    // Walking from the last index down lets remove(i) drop an entry without
                    // shifting the entries still to be visited.
                    final Venue venue = venuesList.response.venues.get(i);
                    // A venue with no categories gets a placeholder named "NO CATEGORY". The
                    // mapper's table maps that name, so the venue is kept rather than dropped.
                    if (venue.categories.size() == 0) {
                        final Venue.Category cat = new Venue.Category();
                        cat.name = "NO CATEGORY";
                        cat.id = "0";
                        venue.categories.add(cat);
                    }
                    // Only the first category decides. Passing returnNull true makes unmapped
                    // names give null instead of the fallback group.
                    final Group group = ForsquarePlacesMapper.getCategoryFromFourSquareName(dbHelper,
                            venue.categories.get(0).name, true);
                    if (group == null) {
                        venuesList.response.venues.remove(i);
                    } else {
                        venue.group = group;
                    }
                }
                return venuesList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
