/*
 * Gson target for the top-level search reply. Its response.venues list is filtered in place by
 * FourSquareVenues and then returned.
 */
package pl.calvenix.places;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class VenuesList implements Serializable {

    private static final long serialVersionUID = -7310991372034559826L;

    public static class Response implements Serializable {
        private static final long serialVersionUID = -3333302391587083151L;

        @SerializedName("venues")
        public List<Venue> venues;
    }

    @SerializedName("response")
    public Response response;

}
