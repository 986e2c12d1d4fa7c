/*
 * Holds one name in two locales and converts it to and from an org.json JSONObject. toJSON and
 * fromJSON use the same locale-constant keys, so one method's output can be read back by the
 * other.
 */
package pl.calvenix.model;

import org.json.JSONException;
import org.json.JSONObject;

import pl.calvenix.util.JsonUtils;

public class LocalizedName {

    public static final String LANG_pl_PL = "pl_PL";
    public static final String LANG_en_EN = "en_EN";

    private String pl_PL;
    private String en_EN;

    public void setPl_PL(String pl_PL) {
        this.pl_PL = pl_PL;
    }

    public void setEn_EN(String en_EN) {
        this.en_EN = en_EN;
    }

    public String getPl_PL() {
        return pl_PL;
    }

    public String getEn_EN() {
        return en_EN;
    }

    /**
     * org.json removes a key when put is given null, so an unset locale is left out of the object
     * rather than written as null.
     */
    public final JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(LANG_pl_PL, getPl_PL());
        json.put(LANG_en_EN, getEn_EN());
        return json;
    }

    /**
     * Overwrites both locale fields with whatever JsonUtils.getString returns for each key.
     */
    public final void fromJSON(JSONObject json) throws JSONException {
        setPl_PL(JsonUtils.getString(json, LANG_pl_PL));
        setEn_EN(JsonUtils.getString(json, LANG_en_EN));
    }
}
