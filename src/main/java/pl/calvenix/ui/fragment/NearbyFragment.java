/*
 * Lists venues near the user for a search query, inside a host that must be a
 * SherlockFragmentActivityWithGPS. Setup in onViewCreated creates the database helper, language
 * code, adapter and the activity's loader manager. setQueryAndDoSearch stores the query and
 * restarts the loader. The loader snapshots the last known location and calls
 * FourSquareVenues.getPlaces off the main thread. Results, or null, go to the adapter, and a null
 * result picks an empty message based on whether a location was known. Tapping a row opens
 * NearbyNextActivity with that venue as the "place" extra.
 */
package pl.calvenix.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockListFragment;

import pl.calvenix.R;
import pl.calvenix.db.DbHelper;
import pl.calvenix.places.FourSquareVenues;
import pl.calvenix.places.VenuesList;
import pl.calvenix.ui.activity.NearbyNextActivity;
import pl.calvenix.ui.activity.simple.SherlockFragmentActivityWithGPS;
import pl.calvenix.ui.adapter.NearbyAdapter;
import pl.calvenix.util.LangUtils;

public class NearbyFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<VenuesList>, AdapterView.OnItemClickListener {

    /**
     * The id used to restart the loader and matched again in onLoadFinished.
     */
    private static final int LOADER_ID = 1;
    private String myLangIsoCode;
    private DbHelper dbHelper;
    private String query;

    private SherlockFragmentActivityWithGPS sherlockFragmentActivityWithGPS;
    private NearbyAdapter adapter;
    private LoaderManager lm;

    @Override
    public void onAttach(Activity activity) {
        // Fails at attach time, because the loader later needs the host's last known location.
        if (!(activity instanceof SherlockFragmentActivityWithGPS)) {
            throw new IllegalStateException("Your activity must implement SherlockFragmentActivityWithGPS");
        }
        sherlockFragmentActivityWithGPS = (SherlockFragmentActivityWithGPS) activity;
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.generic_empty_list));
        // Setup errors are printed instead of thrown; later calls rely on these fields.
        try {
            dbHelper = DbHelper.getDbHelper(getActivity());
            myLangIsoCode = LangUtils.getLangIsoCode(dbHelper);
            adapter = new NearbyAdapter(getActivity(), dbHelper);
            setListAdapter(adapter);
            lm = getSherlockActivity().getSupportLoaderManager();
            getListView().setOnItemClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Intent intent = new Intent(getActivity(), NearbyNextActivity.class);
        intent.putExtra("place", adapter.getItem(position));
        startActivity(intent);
    }

    /**
     * restartLoader drops any loader with this id and builds a new one through onCreateLoader,
     * which picks up the new query and a fresh location snapshot. forceLoad is needed because
     * AsyncTaskLoader does not start loading by itself.
     */
    public void setQueryAndDoSearch(String query) {
        this.query = query;
        // The query is stored before the restart because onCreateLoader reads the field.
        lm.restartLoader(LOADER_ID, null, this).forceLoad();

    }


    @Override
    public Loader<VenuesList> onCreateLoader(int arg0, Bundle arg1) {
        // The list is hidden, showing progress, until onLoadFinished shows it again.
        setListShown(false);
        return new PlacesLoader(sherlockFragmentActivityWithGPS, dbHelper, myLangIsoCode, query);
    }

    @Override
    public void onLoadFinished(Loader<VenuesList> loader, VenuesList placesList) {
        // Results that arrive after the view is gone are dropped.
        if (getView() != null) {
            switch (loader.getId()) {
                case LOADER_ID:
                    // A null result shows the location-failure message when the host had no last
                    // known location, and the generic empty text otherwise.
                    if (placesList == null) {
                        setEmptyText(getString(sherlockFragmentActivityWithGPS.getLastKnownLocation() == null ?
                                R.string.generic_empty_list_location_fail :
                                R.string.generic_empty_list));
                    }
                    // Null is passed on as well, which empties the list.
                    adapter.setPlacesList(placesList);
                    adapter.notifyDataSetChanged();
                    setListShown(true);
                    break;
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<VenuesList> arg0) {
        // A reset goes through the same null path, clearing the list.
        onLoadFinished(arg0, null);
    }

    /**
     * List loader
     */
    private static class PlacesLoader extends AsyncTaskLoader<VenuesList> {

        /**
         * Taken once at construction, so later location fixes are only used by a new loader.
         */
        private final Location location;
        private final String myLangIsoCode;
        private final String query;
        private final DbHelper dbHelper;

        public PlacesLoader(SherlockFragmentActivityWithGPS sherlockFragmentActivityWithGPS, DbHelper dbHelper, String myLangIsoCode, String query) {
            super(sherlockFragmentActivityWithGPS);
            this.location = sherlockFragmentActivityWithGPS.getLastKnownLocation();
            this.myLangIsoCode = myLangIsoCode;
            this.query = query;
            this.dbHelper = dbHelper;
        }

        @Override
        public VenuesList loadInBackground() {
            // All inputs were captured when the loader was built, so the search uses the query and
            // location of that moment.
            return FourSquareVenues.getPlaces(getContext(), dbHelper, location, myLangIsoCode, query);
        }
    }

}
