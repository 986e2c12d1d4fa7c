/*
 * Adds a Group reference to the inherited GUID and local id; all accessors here are final.
 */
package pl.calvenix.model.generic;

import pl.calvenix.model.Group;

public class GlobalEntityFromGroup extends GlobalEntity {
    private Group group;

    public final void setGroup(Group group) {
        this.group = group;
    }

    public final Group getGroup() {
        return group;
    }
}
