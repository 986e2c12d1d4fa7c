package pl.calvenix.ui.activity.simple;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Activity base that keeps lastKnownLocation fresh from GPS (falling back to network) while
 * resumed; updates arrive as "location" broadcasts via a PendingIntent.
 */
public class SherlockFragmentActivityWithGPS extends SherlockFragmentActivity
{
  /**
   * Time of gps updates in milis
   */
  private static final long GPS_UPDATE_INTERVAL = 1000 * 60 * 5;
  
  /**
   * Last known location
   */
  private Location        lastKnownLocation       = null;
  /**
   * LocationManager for getting locations
   */
  private LocationManager locationManager         = null;
  /**
   * BroadcasteReceiver for update events
   */
  private LocationReceiver locationReceiver = new LocationReceiver();
  /**
   * IntentFilter for update events
   */
  private IntentFilter      intentFilter     = new IntentFilter("location");
  /**
   * Pending intent for location manager
   */
  private PendingIntent     pendingIntent;
  /**
   * Runnable that will request location updates from location manager.
   */
  private RequestUpdatesWithDelayRunnable requestUpdatesWithDelayRunnable;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    Intent intent = new Intent("location");
    // Only this app's receiver gets the updates.
    intent.setPackage(getPackageName());
    // One PendingIntent is created here and reused, so removeUpdates in onPause cancels the same
    // registration made by requestGPSUpdates.
    pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    registerReceiver(locationReceiver, intentFilter);
    // try to read location from location manager
    tryToReadLocation();
    // Example: a fix taken 2 minutes ago is younger than the 5-minute interval, so updates are
    // delayed by 3 minutes instead of started now.
    if (lastKnownLocation == null
        || System.currentTimeMillis() - lastKnownLocation.getTime() >= GPS_UPDATE_INTERVAL)
    {// if location is not known or wasn't updated in time period of GPS_UPDATE_INTERVAL
      requestGPSUpdates(); // then request updates with gps update interval
    }
    else
    {// else wait to update time pass
      // A fresh runnable instance marks the current resume; only this instance may start updates
      // when it fires.
      requestUpdatesWithDelayRunnable = new RequestUpdatesWithDelayRunnable();
      long locationMillisAgo = System.currentTimeMillis() - lastKnownLocation.getTime();
      // post a delay to handler, which will request for location updates
      new Handler().postDelayed(requestUpdatesWithDelayRunnable, GPS_UPDATE_INTERVAL
          - locationMillisAgo);
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Clearing the field disarms any delayed runnable still queued, because its identity check no
    // longer matches.
    requestUpdatesWithDelayRunnable = null;
    locationManager.removeUpdates(pendingIntent);
    unregisterReceiver(locationReceiver);
  }

  /**
   * 
   * @return last known location or null
   */
  public Location getLastKnownLocation()
  {
    if (lastKnownLocation == null)
    {
      tryToReadLocation();
    }
    return lastKnownLocation;
  }

  public class LocationReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      SherlockFragmentActivityWithGPS.this.onLocationChanged();
    }
  }

  /**
   * Request updates runnable. Will be used when last location is out of date
   * time
   */
  private class RequestUpdatesWithDelayRunnable implements Runnable
  {
    @Override
    public void run()
    {
      // Identity check so a runnable posted before onPause (or an earlier resume) does nothing
      // after the activity paused or resumed again.
      if (this == requestUpdatesWithDelayRunnable)
      {
        requestGPSUpdates();
      }
    }
  }

  /***
   * Method being called when location is received.
   */
  protected void onLocationChanged()
  {
    tryToReadLocation();
  }

  /**
   * Returns true if gps provider is enabled
   */
  protected boolean isGPSEnabled()
  {
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  /**
   * Check if provider exists and is enabled and call to location manager
   * requestLocationUpdates method
   */
  private void requestGPSUpdates()
  {
    if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null && isGPSEnabled())
    {
      // Updates at most every 5 minutes and only after moving 2 metres or more.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_UPDATE_INTERVAL,
          2, pendingIntent);
    }
  }

  /**
   * try to get last known location from gps provider and if this fails from
   * network provider.
   */
  private void tryToReadLocation()
  {
    // A failure of the network lookup, such as a missing permission or provider, leaves
    // lastKnownLocation as set so far, possibly null.
    try
    {
      try
      {
        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      }
      catch (Throwable e)
      {
        // no GPS fix to read, e.g. with the coarse location permission only: network is asked
        lastKnownLocation = null;
      }
      if(lastKnownLocation == null)
      {
        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      }
    }
    catch (Throwable e)
    {
      // throw away exception
    }
  }
}
