/*
 * Holds a Facebook app id, a list of permission strings, and two parent Group references labelled
 * expense and profit. It has only accessors, and each field stays null until its setter runs.
 */
package pl.calvenix.model;

import java.util.ArrayList;

import pl.calvenix.model.generic.Entity;

public class SystemSettings extends Entity {

    private String facebookAppId;
    private ArrayList<String> facebookAppPermissions;

    /**
     * Both parent fields hold Group references whose children can be found through
     * Group.getParentGroup.
     */
    private Group expenseParent;
    private Group profitParent;

    /**
     * An empty constructor, so every field starts out null.
     */
    public SystemSettings() {

    }

    public void setFacebookAppId(String facebookAppId) {
        this.facebookAppId = facebookAppId;
    }

    public void setFacebookAppPermissions(ArrayList<String> facebookAppPermissions) {
        this.facebookAppPermissions = facebookAppPermissions;
    }

    public void setExpenseParent(Group expenseParent) {
        this.expenseParent = expenseParent;
    }

    public void setProfitParent(Group profitParent) {
        this.profitParent = profitParent;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public ArrayList<String> getFacebookAppPermissions() {
        return facebookAppPermissions;
    }


    public Group getExpenseParent() {
        return expenseParent;
    }

    public Group getProfitParent() {
        return profitParent;
    }

}
