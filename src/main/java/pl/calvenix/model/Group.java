/*
 * Describes a category with a localized name, visibility and system flags, an icon position, a
 * sort order and an optional parent Group. The parent link lets groups nest into a tree, and the
 * class holds plain fields with matching accessors.
 */
package pl.calvenix.model;

import pl.calvenix.model.generic.GlobalEntity;

public class Group extends GlobalEntity {

    private boolean isSystem;

    private boolean visible;

    /**
     * Defaults to 16 until setIconPos replaces it.
     */
    private int iconPos = 16;

    private LocalizedName name;

    private int sortOrder;

    /**
     * Null until set, which leaves a group with no parent; the field stores another Group by
     * reference.
     */
    private Group parentGroup;

    public void setName(LocalizedName name) {
        this.name = name;
    }

    public void setParentGroup(Group parentGroup) {
        this.parentGroup = parentGroup;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSystem(boolean isSystem) {
        this.isSystem = isSystem;
    }

    public void setIconPos(int iconPos) {
        this.iconPos = iconPos;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public LocalizedName getName() {
        return name;
    }

    public Group getParentGroup() {
        return parentGroup;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public int getIconPos() {
        return iconPos;
    }

    public int getSortOrder() {
        return sortOrder;
    }
}
