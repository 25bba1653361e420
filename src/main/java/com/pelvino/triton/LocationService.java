/*
 * Tracks the device position for the app and reports fixes through a LocationCallback. Static
 * settings, loaded from privacy preferences or set by configure, control whether tracking is on
 * and the time and distance thresholds for updates. getLocation registers for updates with the
 * first enabled provider that has a last known fix, stores accepted fixes in a shared static
 * lastLocation, and saves them to AppPrefs. The most recently constructed instance is kept
 * statically, so configure can start or stop tracking on it. A single settings dialog prompts the
 * user when neither GPS nor network location is on.
 */
package com.pelvino.triton;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MapInfo;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ValueParser;

public class LocationService extends Service implements LocationListener
{
	private final static String TAG = "af";

	/**
	 * Defaults, used until loadConfig or configure replaces the static thresholds below.
	 */
	private static final long minDist = 10; // 10 meters
	private static final long minTime = 5000; // 5 seconds

	private LocationManager locationManager;
	private boolean providerAvailable = false;
	private String lastLat = "";
	private String lastLon = "";

	public interface LocationCallback
	{
		void onLocation(boolean enabled, Location location, boolean currentLocation);
	}

	/**
	 * Shared across instances and never null; getLocation falls back to a copy of it.
	 */
	private static Location lastLocation = new Location(LocationManager.PASSIVE_PROVIDER);
	private static boolean locationEnabled = false;
	private static boolean networkEnabled = false;
	/**
	 * Set when the user cancels the settings dialog, which suppresses further prompts from
	 * checkLocationSettings. The settings button and configure(false, ...) clear it again.
	 */
	private static boolean dialogHidden = false;
	private static LocationService instance = null;

	private LocationCallback cb;
	private final Context context;
	private static AlertDialog dialog = null;

	private static long minDistanceMeters = minDist;
	private static long minTimeInterval = minTime;

	/**
	 * The timeout label is read as whole seconds and scaled to milliseconds: a label of "30" gives
	 * 30000. Integer.parseInt throws NumberFormatException on a non-numeric label, before
	 * ValueParser sees the value.
	 */
	public static void loadConfig()
	{
		ChatData.UserSettings prefs = PrivacySettings.getInstance().getPrefs();

		locationEnabled = prefs.locationEnabled;
		networkEnabled = prefs.view.networkAllowed;

		String seconds = prefs.view.timeout.getLabel();

		minTimeInterval = ValueParser.parseLong(1000 * Integer.parseInt(seconds), 5);

		String meters = prefs.view.maxDistance.getLabel();
		minDistanceMeters = ValueParser.parseLong(Integer.parseInt(meters), minDist);
	}

	/**
	 * Checks only GPS and network, not the passive provider, so the prompt can appear even when
	 * fetchLocation would still use passive.
	 */
	public static void checkLocationSettings(Context context)
	{
		if (dialogHidden)
		{
			return;
		}

		boolean providerEnabled = isAnyProviderEnabled(context);

		if (!providerEnabled)
		{
			showLocationSettingsDialog(context);
		}
	}

	public LocationService(Context context, LocationCallback cb)
	{
		this.context = context;
		this.cb = cb;
		// Overwrites the shared instance, so configure acts only on the latest service built.
		this.instance = this;
	}

	/**
	 * Fixes that MapInfo rejects are ignored. Accepted ones at a new position are copied into
	 * lastLocation and persisted as strings.
	 */
	private void handleLocation(Location location)
	{
		if (!MapInfo.hasValidLocation(location))
		{
			return;
		}

		// Fixes are compared by the string form of their coordinates. A repeated fix at the same
		// coordinates is neither copied nor saved again.
		if (!lastLat.equals("" + location.getLatitude()) || !lastLon.equals("" + location.getLongitude()))
		{
			lastLocation.set(location);
			lastLat = "" + location.getLatitude();
			lastLon = "" + location.getLongitude();

			AppPrefs.saveLatLng(lastLat, lastLon);
		}
	}

	/**
	 * timeSeconds is scaled to milliseconds: configure(true, 10, 50) gives a 10000 ms interval and
	 * 50 m distance for the next provider registration. When enabling, getLocation re-registers
	 * updates and the result is reported with currentLocation true. When disabling, updates stop
	 * and the settings prompt is re-armed.
	 */
	public static void configure(boolean enabled, long timeSeconds, long meters)
	{
		minDistanceMeters = meters;
		minTimeInterval = 1000 * timeSeconds;
		locationEnabled = enabled;

		if (instance != null)
		{
			if (locationEnabled)
			{
				Location location = instance.getLocation();

				if (location != null)
				{
					if (instance.cb != null)
					{
						instance.cb.onLocation(true, location, true);
					}
				}
			}
			else
			{
				instance.stopUpdates();
				dialogHidden = false;
			}
		}
	}

	public static boolean isLocationEnabled()
	{
		return locationEnabled;
	}

	public static boolean isAnyProviderEnabled(Context context)
	{
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (GpsStatus)
		{
			//GPS Enabled
			return true;
		}
		else
		{
			boolean NetworkStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (NetworkStatus)
			{
				//Network Enabled
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Keeps at most one dialog: a showing dialog blocks a second one, and a dismissed one is
	 * discarded and rebuilt.
	 */
	private static void showLocationSettingsDialog(final Context context)
	{
		if (dialog != null)
		{
			if (dialog.isShowing())
			{
				return;
			}
			else
			{
				dialog = null;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(LanguageUtils.passThrough("W243", "Required Location"));
		builder.setMessage(LanguageUtils.passThrough("W244", "Location is not enabled. Do you want to go to settings menu?"));

		builder.setPositiveButton(LanguageUtils.passThrough("D6", "Settings"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialogHidden = false;

				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(intent);
			}
		});

		builder.setNegativeButton(LanguageUtils.passThrough("D22", "Cancel"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialogHidden = true;
				dialog.cancel();
			}
		});

		dialog = builder.show();
	}

	public static boolean isNetworkAllowed()
	{
		return networkEnabled;
	}

	/**
	 * Stores locationManager in the field so stopUpdates can later remove this listener. Providers
	 * are tried in the order GPS, network, passive. Each enabled provider is registered in turn
	 * until one yields a last known fix, and later providers are then not registered. Either fine
	 * or coarse permission is enough to proceed. Any exception is swallowed and yields whatever
	 * location was found, usually null.
	 */
	private Location fetchLocation()
	{
		Location location = null;

		try
		{
			if (context == null)
			{
				return null; // no context to use for location access
			}

			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			// getting GPS Request
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// getting network Request
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// getting Passive Request
			boolean isPassiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

			if (!isGPSEnabled && !isNetworkEnabled && !isPassiveEnabled)
			{
				// no providers are enabled
			}
			else
			{
				// Set as soon as any provider, passive included, is enabled, even when permission
				// is then missing.
				this.providerAvailable = true;

				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
						PackageManager.PERMISSION_GRANTED &&
						ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
								PackageManager.PERMISSION_GRANTED)
				{
					// no permissions

					ToastHelper.showOnMainThread(Permission.ACCESS_FINE_LOCATION.getDescription(), -1);
				}
				else
				{
					// calling location providers in descending order
					if (isGPSEnabled)
					{
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeInterval, minDistanceMeters, this);

						location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

						if (location != null)
						{
							return location;
						}
					}
					if (isNetworkEnabled && location == null)
					{
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeInterval, minDistanceMeters, this);

						location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

						if (location != null)
						{
							return location;
						}
					}
					if (isPassiveEnabled && location == null)
					{
						locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTimeInterval, minDistanceMeters, this);

						location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

						if (location != null)
						{
							return location;
						}
					}
				}
			}
		}
		catch (Exception e)
		{

		}

		return location;
	}

	// Stop receiving location updates
	private void stopUpdates()
	{
		if (locationManager != null)
		{
			locationManager.removeUpdates(LocationService.this);
		}
	}

	/**
	 * Returns the current location, or a copy of the last known one.
	 */
	public Location getLocation()
	{
		// Returns a new Location so callers cannot alter the shared lastLocation. When no fix is
		// fetched, the copy is of the last accepted fix, or the initial empty passive-provider
		// Location.
		Location location = fetchLocation();

		if (location != null)
		{
			handleLocation(location);
			return new Location(location);
		}
		else if (lastLocation != null)
		{
			return new Location(lastLocation);
		}
		else
		{
			return null;
		}
	}

	public boolean hasProviderAvailable()
	{
		return providerAvailable;
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// The callback receives every update as a non-current fix, including ones handleLocation
		// ignores as invalid.
		handleLocation(location);

		if (cb != null)
		{
			cb.onLocation(true, location, false);
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
}
