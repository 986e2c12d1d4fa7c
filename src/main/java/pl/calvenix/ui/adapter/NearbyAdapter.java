/*
 * Lists nearby venues from a VenuesList response, showing each venue's group icon, name, address
 * and distance. setPlacesList only swaps the data, so the caller must refresh the list itself.
 * getCount reports zero while the list, its response or its venue list is null. getItem reads
 * straight from the response, so it is only valid for positions below that count.
 */
package pl.calvenix.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import pl.calvenix.R;
import pl.calvenix.db.DbHelper;
import pl.calvenix.places.Venue;
import pl.calvenix.places.VenuesList;
import pl.calvenix.util.IconUtils;
import pl.calvenix.util.Utils;

public class NearbyAdapter extends ArrayAdapter<Venue> {
    private VenuesList placesList;
    private DbHelper dbHelper;
    private Context mContext;

    public NearbyAdapter(Context context, DbHelper dbHelper) {
            // The layout id goes to ArrayAdapter, but the count and items come from placesList,
            // not from ArrayAdapter's own storage.
            super(context, R.layout.nearby_list_item_view);
            this.dbHelper = dbHelper;
            mContext = context;
    }

    public void setPlacesList(VenuesList placesList) {
        this.placesList = placesList;
    }

    @Override
    public int getCount() {
        return (placesList == null || placesList.response == null || placesList.response.venues == null) ? 0 : placesList.response.venues.size();
    }

    @Override
    public Venue getItem(int position) {
        return placesList.response.venues.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;

      // A recycled view is reused as is, so every field below is set on each call, clearing values
      // left by an earlier venue.
      if (convertView == null) {
          view = LayoutInflater.from(getContext()).inflate(R.layout.nearby_list_item_view, null);
      }
      Venue item = getItem(position);
      ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
      TextView titleView = (TextView) view.findViewById(R.id.titleView);
      TextView addressView = (TextView) view.findViewById(R.id.addressView);
      TextView distanceView = (TextView) view.findViewById(R.id.distanceView);
      // Without a group the image is cleared, so a recycled view shows no earlier venue's icon.
      if (item.group != null) {
          imageView.setImageDrawable(IconUtils.getIconDrawable(mContext, item.group.getIconPos()));
      } else {
          imageView.setImageDrawable(null);
      }
      titleView.setText(item.name);
      // Missing location or address shows an empty string instead of leaving an earlier venue's
      // address.
      addressView.setText((item.location != null && item.location.address != null) ? item.location.address : "");
      // Distance is shown only when the venue has a location and is hidden otherwise.
      if (item.location != null) {
          distanceView.setText(Utils.formatDistance(item.location.distance));
          distanceView.setVisibility(View.VISIBLE);
      } else {
          distanceView.setVisibility(View.GONE);
      }
      return view;
    }
}
