/*
 * Extends GlobalEntityFromGroup and carries only a LocalizedName, which is null until setName is
 * called.
 */
package pl.calvenix.model;

import pl.calvenix.model.generic.GlobalEntityFromGroup;

public class Tag extends GlobalEntityFromGroup {
    private LocalizedName name;

    public void setName(LocalizedName name) {
        this.name = name;
    }

    public LocalizedName getName() {
        return name;
    }
}
