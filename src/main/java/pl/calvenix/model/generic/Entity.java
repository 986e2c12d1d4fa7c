/*
 * Holds a mutable Integer local id that subclasses can read but cannot override.
 */
package pl.calvenix.model.generic;

public class Entity {
    private Integer localId;

    public final void setLocalId(Integer localId) {
        this.localId = localId;
    }

    public final Integer getLocalId() {
        return localId;
    }
}
