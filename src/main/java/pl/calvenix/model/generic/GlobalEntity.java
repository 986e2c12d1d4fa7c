/*
 * Adds a mutable string GUID on top of the inherited local id.
 */
package pl.calvenix.model.generic;

public class GlobalEntity extends Entity {
    private String guid;

    public final void setGUID(String guid) {
        this.guid = guid;
    }

    public final String getGUID() {
        return guid;
    }
}
