/*
 * Gson model of one venue from the search reply, with nested category and location objects. Each
 * @SerializedName ties a field to its JSON key.
 */
package pl.calvenix.places;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import pl.calvenix.model.Group;

public class Venue implements Serializable {

    private static final long serialVersionUID = -4382389777766840796L;

    public static class Category implements Serializable {
        private static final long serialVersionUID = 7273419594908476870L;
        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
    }

    public static class Location implements Serializable {

        private static final long serialVersionUID = 8150335637819910513L;
        @SerializedName("address")
        public String address;
        @SerializedName("distance")
        public double distance;
    }

    @SerializedName("categories")
    public List<Category> categories;

    @SerializedName("id")
    public String id;

    @SerializedName("location")
    public Location location;

    @SerializedName("name")
    public String name;

    /**
     * transient keeps this Group out of both Gson parsing and Java serialization. FourSquareVenues
     * sets it after matching the venue's first category.
     */
    public transient Group group;

    @Override
    public String toString() {
        return name + " - " + id;
    }

}
