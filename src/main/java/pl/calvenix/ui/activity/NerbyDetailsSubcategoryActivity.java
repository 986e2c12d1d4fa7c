package pl.calvenix.ui.activity;

/**
 * The category picker opened from a place's details (mode 880): it returns the subcategory
 * picked for the place.
 */
public class NerbyDetailsSubcategoryActivity extends AddCashflowActivity {
}
