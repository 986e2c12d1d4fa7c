/*
 * Maps a Foursquare venue category name to a stored Group in two steps. A static table first turns
 * the name into a "parent#child" pair of group names. Two GroupDao queries then load every parent
 * group with that name and the child group with the child name among those parents. The returnNull
 * flag decides whether an unknown name yields null or falls back to the
 * NULL_CATEGORY/NULL_SUBCATEGORY pair. The table is built once and wrapped unmodifiable, so calls
 * share only read-only state.
 */
package pl.calvenix.places;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.model.Group;

/**
 * Has only static members; nothing besides the read-only table is shared between calls.
 */
public class ForsquarePlacesMapper {

    /**
     * These are the fallback parent and child group names. They are used when the table has no
     * entry and returnNull is false, or when a table value cannot be split into both parts.
     */
    public static final String NULL_CATEGORY = "zakupy";
    public static final String NULL_SUBCATEGORY = "inne";

    // Foursquare category name -> "category#subcategory" (Polish group names)
    private static final Map<String, String> FSQ_PLACES_MAP = Collections
            .unmodifiableMap(new HashMap<String, String>() {{
                // Every value is a parent name and a child name joined by exactly one '#'. The
                // lookup splits on it and takes index 0 as the parent and index 1 as the child,
                // e.g. "zakupy#Prasa/książka" gives "zakupy" and "Prasa/książka".
                put("Bookstore", "zakupy#Prasa/książka");
                put("Accessories Store", "zakupy#Odzież/obuwie");
                put("Boutique", "zakupy#Odzież/obuwie");
                put("Kids Store", "dziecko#wydatki ogólne");
                put("Lingerie Store", "zakupy#Odzież/obuwie");
                // Keys are matched by exact string equality. A name must agree character for
                // character, including case and the typographic apostrophe here, or the lookup
                // misses.
                put("Men’s Store", "zakupy#Odzież/obuwie");
                put("Shoe Store", "zakupy#Odzież/obuwie");
                put("Women’s Store", "zakupy#Odzież/obuwie");

                put("Cosmetics Shop", "zakupy#kosmetyki");
                put("Daycare", "dziecko#wydatki ogólne");

                put("Department Store", "zakupy#inne");
                put("Drugstore / Pharmacy", "zdrowie#Lekarstwa");
                put("Electronics Store", "zakupy#elektronika");
                put("Flower Shop", "personalne#prezenty");
                put("Brewery", "zakupy#alkohol");
                put("Butcher", "zakupy#spożywcze");
                put("Food Court", "zakupy#spożywcze");
                put("Gourmet Shop", "zakupy#spożywcze");
                put("Grocery Store", "zakupy#spożywcze");
                put("Liquor Store", "zakupy#alkohol");
                put("Wine Shop", "zakupy#alkohol");
                put("Furniture / Home Store", "Dom#Wyposażenie");
                put("Gas Station / Garage", "auto#Paliwo");
                put("Gift Shop", "Zakupy#inne");
                put("Gym Pool", "personalne#fitness/sport");
                put("Gym", "personalne#fitness/sport");
                put("Yoga Studio", "personalne#fitness/sport");
                put("Jewelry Store", "zakupy#inne");
                put("Mall", "zakupy#spożywcze");
                put("Miscellaneous Shop", "zakupy#spożywcze");
                put("Music Store", "rozrywka#muzyka,film,gry");
                put("Nail Salon", "personalne#spa/solarium");
                put("Newsstand", "zakupy#Prasa/książka");
                put("Pet Store", "zwierzak#utrzymanie");
                put("Salon / Barbershop", "personalne#fryzjer");
                put("Smoke Shop", "zakupy#papierosy");
                put("Spas / Massages", "personalne#spa/solarium");
                put("Sporting Goods Shop", "personalne#fitness/sport");
                put("Tanning Salon", "personalne#spa/solarium");
                put("Toy / Game Store", "zakupy#inne");

                put("Café", "restauracja#kawiarnia");
                put("Coffee Shop", "restauracja#kawiarnia");
                put("Cupcake Shop", "restauracja#kawiarnia");
                put("Delis / Bodegas", "restauracja#lunch/kolacja");
                put("Dessert Shop", "restauracja#kawiarnia");
                put("Diner", "restauracja#lunch/kolacja");
                put("Donut Shop", "restauracja#kawiarnia");
                put("Falafel Restaurant", "restauracja#fastfood");
                put("Fast Food Restaurant", "restauracja#fastfood");
                put("Fish & Chips Shop", "restauracja#lunch/kolacja");
                put("Food Truck", "restauracja#fastfood");
                put("Fried Chicken Joint", "restauracja#fastfood");
                put("Gastropub", "rozrywka#klub/pub");
                put("Ice Cream Shop", "restauracja#kawiarnia");
                put("Indian Restaurant", "restauracja#lunch/kolacja");
                put("Pizza Place", "restauracja#fastfood");
                put("Ramen / Noodle House", "restauracja#lunch/kolacja");
                put("Restaurant", "restauracja#lunch/kolacja");
                put("Salad Place", "restauracja#lunch/kolacja");
                put("Sandwich Place", "restauracja#fastfood");
                put("Seafood Restaurant", "restauracja#lunch/kolacja");
                put("Steakhouse", "restauracja#lunch/kolacja");
                put("Sushi Restaurant", "restauracja#lunch/kolacja");
                put("Tapas Restaurant", "restauracja#lunch/kolacja");
                put("Tea Room", "restauracja#kawiarnia");
                put("Vegetarian / Vegan Restaurant", "restauracja#lunch/kolacja");
                put("Vietnamese Restaurant", "restauracja#lunch/kolacja");
                put("Winery", "restauracja#lunch/kolacja");
                put("Afghan Restaurants", "restauracja#lunch/kolacja");
                put("African Restaurant", "restauracja#lunch/kolacja");
                put("American Restaurant", "restauracja#lunch/kolacja");
                put("Arepa Restaurant", "restauracja#lunch/kolacja");
                put("Argentinian Restaurant", "restauracja#lunch/kolacja");
                put("Asian Restaurant", "restauracja#lunch/kolacja");
                put("Australian Restaurant", "restauracja#lunch/kolacja");
                put("BBQ Joint", "restauracja#lunch/kolacja");
                put("Bagel Shop", "restauracja#kawiarnia");
                put("Bakery", "restauracja#kawiarnia");
                put("Brazilian Restaurant", "restauracja#lunch/kolacja");
                put("Breakfast Spot", "restauracja#lunch/kolacja");
                put("Burger Joint", "restauracja#lunch/kolacja");
                put("Burrito Place", "restauracja#lunch/kolacja");
                put("Cajun / Creole Restaurants", "restauracja#lunch/kolacja");
                put("Caribbean Restaurant", "restauracja#lunch/kolacja");
                put("Chinese Restaurant", "restauracja#lunch/kolacja");
                put("Dim Sum Restaurant", "restauracja#lunch/kolacja");
                put("Dumpling Restaurant", "restauracja#lunch/kolacja");
                put("Eastern European Restaurant", "restauracja#lunch/kolacja");
                put("Ethiopian Restaurant", "restauracja#lunch/kolacja");
                put("French Restaurant", "restauracja#lunch/kolacja");
                put("German Restaurant", "restauracja#lunch/kolacja");
                put("Gluten-free Restaurant", "restauracja#lunch/kolacja");
                put("Greek Restaurant", "restauracja#lunch/kolacja");
                put("Hot Dog Joint", "restauracja#lunch/kolacja");
                put("Indonesian Restaurant", "restauracja#lunch/kolacja");
                put("Italian Restaurant", "restauracja#lunch/kolacja");
                put("Japanese Restaurant", "restauracja#lunch/kolacja");
                put("Juice Bar", "restauracja#lunch/kolacja");
                put("Korean Restaurant", "restauracja#lunch/kolacja");
                put("Latin American Restaurant", "restauracja#lunch/kolacja");
                put("Mac & Cheese Joint", "restauracja#lunch/kolacja");
                put("Malaysian Restaurant", "restauracja#lunch/kolacja");
                put("Mediterranean Restaurant", "restauracja#lunch/kolacja");
                put("Mexican Restaurant", "restauracja#lunch/kolacja");
                put("Middle Eastern Restaurant", "restauracja#lunch/kolacja");
                put("Molecular Gastronomy Restaurant", "restauracja#lunch/kolacja");
                put("Mongolian Restaurant", "restauracja#lunch/kolacja");
                put("Moroccan Restaurant", "restauracja#lunch/kolacja");
                put("New American Restaurant", "restauracja#lunch/kolacja");
                put("Peruvian Restaurant", "restauracja#lunch/kolacja");
                put("Portuguese Restaurant", "restauracja#lunch/kolacja");
                put("Soup Place", "restauracja#lunch/kolacja");
                put("South American Restaurant", "restauracja#lunch/kolacja");
                put("Southern / Soul Food Restaurant", "restauracja#lunch/kolacja");
                put("Spanish Restaurant", "restauracja#lunch/kolacja");
                put("Paella Restaurant", "restauracja#lunch/kolacja");
                put("Swiss Restaurant", "restauracja#lunch/kolacja");
                put("Taco Place", "restauracja#lunch/kolacja");
                put("Thai Restaurant", "restauracja#lunch/kolacja");
                put("Turkish Restaurant", "restauracja#lunch/kolacja");
                put("Wings Joint", "restauracja#lunch/kolacja");
                put("Bar", "rozrywka#Klub/Pub");
                put("Beer Garden", "rozrywka#Klub/Pub");
                put("Cocktail Bar", "rozrywka#Klub/Pub");
                put("Dive Bar", "rozrywka#Klub/Pub");
                put("Gay Bar", "rozrywka#Klub/Pub");
                put("Hookah Bar", "rozrywka#Klub/Pub");
                put("Hotel Bar", "rozrywka#Klub/Pub");
                put("Karaoke Bar", "rozrywka#Klub/Pub");
                put("Lounge", "rozrywka#Klub/Pub");
                put("Nightclub", "rozrywka#Klub/Pub");
                put("Other Nightlife", "rozrywka#Klub/Pub");
                put("Pub", "rozrywka#Klub/Pub");
                put("Sake Bar", "rozrywka#Klub/Pub");
                put("Speakeasy", "rozrywka#Klub/Pub");
                put("Sports Bar", "rozrywka#Klub/Pub");
                put("Strip Club", "rozrywka#Klub/Pub");
                put("Whisky Bar", "rozrywka#Klub/Pub");
                put("Wine Bar", "rozrywka#Klub/Pub");
                put("Baseball Field", "Personalne#Fitness/sport");
                put("Basketball Court", "Personalne#Fitness/sport");
                put("Golf Course", "Personalne#Fitness/sport");
                put("Hockey Field", "Personalne#Fitness/sport");
                put("Paintball Field", "Personalne#Fitness/sport");
                put("Skate Park", "Personalne#Fitness/sport");
                put("Skating Rink", "Personalne#Fitness/sport");
                put("Soccer Field", "Personalne#Fitness/sport");
                put("Tennis Court", "Personalne#Fitness/sport");
                put("Volleyball Court", "Personalne#Fitness/sport");
                put("Pool", "Personalne#Fitness/sport");
                put("Casino", "rozrywka#hazard");
                put("Indie Movie Theater", "rozrywka#kino/teatr");
                put("Multiplex", "rozrywka#kino/teatr");
                put("Jazz Club", "rozrywka#Klub/Pub");
                put("Piano Bar", "rozrywka#Klub/Pub");
                put("Rock Club", "rozrywka#Klub/Pub");
                put("Theater", "rozrywka#kino/teatr");
                put("Pool Hall", "rozrywka#muzyka,film,gry");
                // FourSquareVenues assigns this key to venues that arrive without any category.
                // Such venues resolve through this entry instead of missing the table and being
                // dropped.
                put("NO CATEGORY", "Inne#Pozostałe wydatki");

            }});

    /**
     * Returns the child Group for a Foursquare category name, or whatever the final single-object
     * query yields. It returns null when returnNull is true and the name has no usable entry, or
     * when either database query throws.
     */
    public static Group getCategoryFromFourSquareName(final DbHelper dbHelper, final String fsqName, final boolean returnNull) {
        // A name not in the table, including a null name, yields null here.
        final String categorySubCategoryString = FSQ_PLACES_MAP.get(fsqName);
        String categoryName = null;
        String subCategoryName = null;
        // isEmpty treats a missing entry and an empty string alike. With returnNull false, an
        // unknown name such as "Zoo" falls back to parent "zakupy" and child "inne".
        if (TextUtils.isEmpty(categorySubCategoryString)) {
            if (returnNull) {
                // Returning here skips the database entirely, which is how FourSquareVenues drops
                // venues with unmapped category names.
                return null;
            }
            categoryName = NULL_CATEGORY;
            subCategoryName = NULL_SUBCATEGORY;
        } else {
            // split takes a regular expression, but '#' has no special meaning in one, so this
            // splits on the literal character.
            final String[] strings = categorySubCategoryString.split("#");
            // If a value had no '#', reading index 1 throws ArrayIndexOutOfBoundsException. By
            // then categoryName is already set, so the catch keeps that parent and only the child
            // falls back.
            try {
                categoryName = strings[0];
                subCategoryName = strings[1];
            } catch (Exception ex) {
                ex.printStackTrace();
                // With returnNull true, a malformed entry is treated like a missing one and no
                // query is run.
                if (returnNull) {
                    return null;
                }
                // Only the part that was not read gets filled in; e.g. a value "auto" would give
                // parent "auto" and child NULL_SUBCATEGORY.
                if (TextUtils.isEmpty(categoryName)) {
                    categoryName = NULL_CATEGORY;
                }
                if (TextUtils.isEmpty(subCategoryName)) {
                    subCategoryName = NULL_SUBCATEGORY;
                }
            }
        }
        // Any exception thrown by the two queries below is printed and turns into a null result.
        try {
            String where = "group_table.name_pl_PL LIKE '" + categoryName + "'";
            // Several groups may share the parent name, so all matches are loaded and each one
            // becomes an allowed parent in the child query.
            final ArrayList<Group> parentGroups = new GroupDao().getObjectsFromDb(dbHelper, where);

            // subcategory must belong to one of the matching parent categories
            where = "group_table.name_pl_PL LIKE '" + subCategoryName + "' AND (";
            // Each parent adds one equality test of id_parent_group against its GUID and leaves a
            // trailing " OR ". For parents g1 and g2 the filter ends as "(... == 'g1' OR ... ==
            // 'g2')" after trimming.
            for (final Group pg : parentGroups) {
                where += "group_table.id_parent_group == '" + pg.getGUID() + "' OR ";
            }
            // With no parents, cutting 6 characters removes " AND (", e.g. "... LIKE 'inne' AND ("
            // becomes "... LIKE 'inne'", so the subcategory is matched by name alone; with parents,
            // cutting 3 leaves "... == 'g1' " before the closing ")".
            if (parentGroups.size() == 0) {
                where = where.substring(0, where.length() - 6);
            } else {
                where = where.substring(0, where.length() - 3) + ")";
            }
            // The child is matched by its own name and restricted to the parents found above, so a
            // same-named child under another parent is not picked. When no parent matched, the
            // name alone decides.
            final Group category = new GroupDao().getObjectFromDb(dbHelper, where);
            return category;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
