/*
 * Holds the Polish and English name column names, both built from the shared prefix name_.
 */
package pl.calvenix.db.dao;

/**
 * Localized name DAO
 * 
 */
public class LocalizedNameDao {

	public static final String NAME_ = "name_";
	public static final String NAME_pl_PL = NAME_ + "pl_PL";
	public static final String NAME_en_EN = NAME_ + "en_EN";
}
