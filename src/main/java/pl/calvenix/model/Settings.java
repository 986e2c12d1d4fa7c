/*
 * A named list of Setting items, adding nothing beyond ArrayList.
 */
package pl.calvenix.model;

import java.util.ArrayList;

public class Settings extends ArrayList<Setting> {

    private static final long serialVersionUID = 8145254948098767452L;
}
