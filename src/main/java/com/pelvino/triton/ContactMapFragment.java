/*
 * Shows contacts and the device itself as pins on a web map page loaded into a WebView, and drives
 * that page by evaluating JavaScript calls such as AddPin, MovePin, UpdatePin, ShowPin and
 * DeletePin. A static pin list is the shared state: location fixes, incoming pin actions and
 * filters update it, and dispatchPinAction turns each action into one script, which runs only
 * while the fragment is the active page unless forced. A static listener publishes the device
 * position through the Moca SDK on a time or distance threshold and moves the Self pin,
 * rescheduling itself through a Handler. When the page finishes loading, the web client replays
 * the stored pins, so changes made while the map was hidden are redrawn then. The filter popup,
 * presence dialog and marker list narrow a separate visible list and animate pins in or out one at
 * a time.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MapInfo;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ValueParser;
import com.pelvino.triton.dialogs.PopupMenu2;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.mursal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactMapFragment extends PageFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Static so that it outlives any one fragment: LocationService delivers fixes here and
     * refreshRunnable calls it directly, and it reaches the live fragment only through the static
     * instance after isMapActive has confirmed one exists.
     */
    public static LocationService.LocationCallback locationListener = new LocationService.LocationCallback() {

        private double lastLatitude = 0.0;
        private double lastLongitude = 0.0;
        // Starting at -1 makes the elapsed time on the first fix equal to the current clock value,
        // which is always above the interval, so the first valid fix is published without a
        // distance check against the 0.0 starting coordinates.
        private long lastPublishTime = -1L;

        // Records the time and position before publishing so the next onLocation measures both the
        // interval and the distance from this point; the reason text is built by callers but not
        // used in the body.
        private void publishLocation(String reason, double latitude, double longitude) {

            lastPublishTime = System.currentTimeMillis();
            lastLatitude = latitude;
            lastLongitude = longitude;
            // Coordinates are sent as decimal strings built by concatenation, for example 12.5 and
            // -3.25 become "12.5" and "-3.25".
            Moca.instance().publishLocation("" + latitude, "" + longitude);
        }

        @Override
        public void onLocation(boolean forced, Location location, boolean centerOnSelf) {

            double latitude;
            double longitude;

            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();

            } else {
                longitude = 0.0;
                latitude = 0.0;
            }

            // Rescheduling happens before any validity check, so even a null fix keeps the
            // periodic refresh alive; scheduleRefresh posts nothing when location is disabled, and
            // a refresh that fires while the session is inactive does not call back here, which
            // ends the chain until something schedules again.
            ContactMapFragment.scheduleRefresh(updateIntervalSeconds * 1000);

            // The zero coordinates chosen for a null fix never reach this block because the null
            // check is repeated here; only a real fix that passes the SDK validity check can
            // publish or move the Self pin.
            if (location != null && MocaSettings.MOCA_LOCATION.isValid("" + latitude, "" + longitude)) {

                if (MainActivity.session.IsActive && MocaEventHandler.sessionState == ChatData.RegistrationState.LoggedIn) {

                    // publish when the interval has elapsed or the device moved far enough
                    long elapsed = System.currentTimeMillis() - lastPublishTime;
                    // With the default 15 second interval the threshold is 15000 ms; a fix 16 s
                    // after the last publish goes out on time alone, whatever the distance.
                    if (elapsed > updateIntervalSeconds * 1000) {
                        publishLocation("Time-" + elapsed, latitude, longitude);

                    } else {

                        // The haversine result is scaled by 1000 before comparing with minMovement
                        // (default 10); for example a result of 0.012 becomes 12, which exceeds 10
                        // and publishes, while 0.008 becomes 8 and waits for the interval.
                        double distance = MapInfo.haversineDistance(lastLatitude, lastLongitude, latitude, longitude) * 1000.0;
                        if (distance > minMovement) {
                            publishLocation("duration-" + distance, latitude, longitude);
                        }
                    }
                }

                // Passing null coordinates only fetches the Self pin, creating it on first use, so
                // the comparison on the next line works on the existing stored position.
                MapInfo selfPin = ContactMapFragment.updateSelfPin(null, null);
                if (selfPin.hasLocationChanged("" + latitude, "" + longitude)) {

                    selfPin.setLatitude("" + latitude);
                    selfPin.setLongitude("" + longitude);

                    // The stored Self coordinates are updated even when the map is hidden, so
                    // onPageFinished can place the pin at the latest position when the page next
                    // loads.
                    if (ContactMapFragment.isMapActive()) {

                        ContactMapFragment.runScript("MovePin( '" + escapeJs(selfPin.getUserId()) + "','" + escapeJs(selfPin.getLatitude()) + "','" + escapeJs(selfPin.getLongitude()) + "','" + escapeJs(selfPin.getStatus()) + "','" + escapeJs(selfPin.getDisplayName()) + "')");

                        // Centering happens on every fix only once the pin has been placed and the
                        // caller asked to center; otherwise the map is recentered just once, on
                        // the first valid fix after loadMap had flagged the starting coordinates
                        // as invalid.
                        if (!ContactMapFragment.instance.selfPinPlaced || !centerOnSelf) {

                            if (ContactMapFragment.instance.locationInvalid) {
                                ContactMapFragment.instance.locationInvalid = false;
                                ContactMapFragment.runScript("ShowPin( 'Self' )");
                            }

                        } else {
                            ContactMapFragment.runScript("ShowPin( 'Self' )");
                        }

                        // Marks that the map has received a real Self position; onPageFinished
                        // uses this to decide whether to show the Self pin after a reload.
                        ContactMapFragment.instance.selfPinPlaced = true;
                    }
                }
            }
        }
    };
    public static LocationService locationTracker;

    /**
     * Action strings are compared with equals in dispatchPinAction, so callers must pass these
     * exact values, case included.
     */
    public static String actionAddMap = "Add Map";
    public static String actionMovePin = "Move Pin";
    public static String actionUpdatePin = "Update Pin";
    /**
     * Static although bindViews assigns it from the fragment, so the static updateFilterLabel can
     * reach it; it stays null until the view is bound and updateFilterLabel skips it then.
     */
    private static TextView filterLabel;
    private static String actionShowMap = "Show Map";
    private static String actionDeleteMap = "Delete Map";
    private static String actionDeleteOnlyMap = "Delete Only Map";
    private static String actionLocateByAddr = "Locate PinByAddr";
    private static String actionUpdateDisplayName = "Update DisplayName";
    /**
     * Master list of every known pin, including the Self pin; lookups by user id are
     * case-insensitive and the list is shared across fragment instances because it is static.
     */
    private static ArrayList<MapInfo> pins = new ArrayList();
    private static String TAG32 = "v";
    /**
     * A user id or phone number waiting to be centered on; it is cleared only once a matching pin
     * is found, so a selection made before the pin exists survives until AddPin or a page reload
     * finds it.
     */
    private static String pendingSelection = null;
    /**
     * The subset of pins currently shown by a filter, never including Self; the marker list dialog
     * indexes into it by row position and the filter label shows its size.
     */
    private static ArrayList<MapInfo> visiblePins = new ArrayList();
    /**
     * Defaults match the fallbacks used by applySettings when the preference labels do not parse:
     * 10 for the movement threshold and 15 seconds for the interval.
     */
    private static int minMovement = 10;
    private static int updateIntervalSeconds = 15;
    /**
     * Gates scheduleRefresh; it is set only by applySettings, from whether any location provider
     * is enabled when location and broadcast are both on.
     */
    private static boolean locationEnabled = false;
    private static Handler uiHandler = new Handler();
    /**
     * Runs once per scheduled delay; periodic refresh comes from onLocation rescheduling this
     * runnable each time it is called.
     */
    private static Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {

            // re-check the location while the session is active
            if (MainActivity.session.IsActive && MocaEventHandler.sessionState == ChatData.RegistrationState.LoggedIn) {
                // Passes centerOnSelf false, so timed refreshes move the Self pin without
                // recentering the map on every tick.
                locationListener.onLocation(true, locationTracker.getLocation(), false);
            }
        }
    };
    /**
     * Set in onAttach and read by the static helpers; any static method that touches views checks
     * it first, and isMapActive returns false while it is null.
     */
    private static ContactMapFragment instance = null;
    private WebView mapView;
    private SeekBar zoomBar;
    private LinearLayout footer;
    private CheckBox showSelfCheck;
    private CheckBox showAllCheck;
    private TextView loadingView;
    /**
     * Set by loadMap when the starting Self coordinates are invalid; onLocation clears it and
     * recenters on Self once the first valid fix arrives.
     */
    private boolean locationInvalid = false;
    private boolean selfPinPlaced = false;

    /**
     * Only changes the filter item title in onPrepareOptionsMenu; showAllPins resets it to false.
     */
    private boolean presenceFilter = false;
    private String activeFilter = "";

    private PopupMenu2 filterPopup = null;
    private List<PopupMenu2.MenuItem2> filterItems = new ArrayList<>();

    private Handler handler = new Handler();

    private AlertDialog presenceDialog;
    private boolean mapReady = false;
    private AlertDialog markerListDialog;

    /**
     * Tags the fragment with its page id, which isActivePage and the SSL error dialog depend on.
     */
    public ContactMapFragment() {

        this.page = ChatData.Screen.ContactMap;
    }

    /**
     * Returns the first pin whose user id equals the argument ignoring case, or null for an empty
     * id or no match; for example "self" finds the pin stored as "Self".
     */
    public static MapInfo findPinByName(String userId) {

        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        if (pins.size() <= 0) {
            return null;
        }

        for (int i = 0; i < pins.size(); i++) {

            MapInfo mapInfo = pins.get(i);
            if (mapInfo.getUserId().equalsIgnoreCase(userId)) {
                return mapInfo;
            }
        }

        return null;
    }

    /**
     * Gets or creates the single Self pin and refreshes its presence from the session; a newly
     * created pin takes the session display name and is appended to the master list.
     */
    public static MapInfo updateSelfPin(String latitude, String longitude) {

        MapInfo mapInfo = findPinByName("Self");
        if (null == mapInfo) {
            mapInfo = new MapInfo();
            mapInfo.setUserId("Self");
            mapInfo.setDisplayName(MainActivity.session.displayName);
            mapInfo.setStatus("" + MainActivity.session.presence);
            pins.add(mapInfo);

        } else {

            mapInfo.setStatus("" + MainActivity.session.presence);
            // Existing pins are forced online because the device itself is always present; a
            // freshly created pin is not marked online here.
            mapInfo.setOnline(true);
        }

        // Coordinates are replaced only when hasLocationChanged reports a change, which lets
        // callers pass null to read the pin without overwriting its position.
        if (mapInfo.hasLocationChanged(latitude, longitude)) {
            mapInfo.setLatitude(latitude);
            mapInfo.setLongitude(longitude);
        }

        return mapInfo;
    }

    /**
     * Pushes the user's privacy settings into LocationService and this fragment's thresholds; the
     * timeout and distance labels are parsed as numbers, so a label that does not parse falls back
     * to 15 seconds and 10.
     */
    public static void applySettings() {

        ChatData.UserSettings prefs = PrivacySettings.getInstance().getPrefs();

        if (ContactMapFragment.isMapActive()) {
            LocationService.checkLocationSettings(MainActivity.getInstance());
        }

        LocationService.configure(
                prefs.locationEnabled,
                ValueParser.parseLong(prefs.view.timeout.getLabel(), 15L),
                ValueParser.parseLong(prefs.view.maxDistance.getLabel(), 10L));

        minMovement = ValueParser.parseInt(prefs.view.maxDistance.getLabel(), 10);
        updateIntervalSeconds = ValueParser.parseInt(prefs.view.timeout.getLabel(), 15);

        // The tracker and periodic refresh start only when location is enabled and broadcasting is
        // on; otherwise locationEnabled becomes false and later scheduleRefresh calls only cancel.
        if (prefs.locationEnabled && prefs.view.broadcast) {

            if (locationTracker == null) {
                locationTracker = new LocationService(MainActivity.getInstance(), locationListener);
            }

            locationEnabled = LocationService.isAnyProviderEnabled(MainActivity.getInstance());
            ContactMapFragment.scheduleRefresh(updateIntervalSeconds * 1000);

        } else {

            locationEnabled = false;
        }
    }

    /**
     * Keeps at most one refresh pending by always cancelling first; a delay of zero or less, or
     * disabled location, leaves nothing scheduled. The default interval gives 15 * 1000 = 15000
     * ms.
     */
    public static void scheduleRefresh(long delayMillis) {

        uiHandler.removeCallbacks(refreshRunnable);

        if (delayMillis > 0 && ContactMapFragment.locationEnabled) {
            uiHandler.postDelayed(refreshRunnable, delayMillis);
        }
    }

    /**
     * Unlike findPinByName this match is case-sensitive and returns the first pin in list order
     * whose user id starts with the prefix, for example "555" matches a pin with id "5551234".
     */
    public static MapInfo findPinByPrefix(String prefix) {

        if (TextUtils.isEmpty(prefix)) {
            return null;
        }

        int size = pins.size();
        if (size == 0) {
            return null;
        }

        for (int i = 0; i < pins.size(); i++) {

            MapInfo mapInfo = pins.get(i);
            if (mapInfo.getUserId().startsWith(prefix)) {
                return mapInfo;
            }
        }

        return null;
    }

    /**
     * Posts the script to the WebView 10 ms later instead of running it now; the runnable reads
     * instance.mapView when it runs, so it targets whichever view the current instance holds then.
     */
    private static void runScriptOnMap(final String script, boolean forced) {

        if (ContactMapFragment.instance == null) {
            return;
        }

        // Unforced scripts are dropped while another page is shown, which is why pin state is kept
        // in the list and replayed by onPageFinished; zoom and status updates pass forced true to
        // bypass this.
        if (!forced && !ContactMapFragment.instance.isActivePage()) {
            return;
        }

        if (ContactMapFragment.instance.mapView == null) {
            return;
        }

        ContactMapFragment.instance.mapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ContactMapFragment.instance.mapView.evaluateJavascript(script, null);
            }
        }, 10);
    }

    /**
     * Sets every pin, Self included, to the localized offline text and sends one UpdatePin per
     * pin; the scripts are dropped if the map page is not active, but the stored status still
     * changes.
     */
    public static void markAllOffline() {

        if (pins.size() == 0) {
            return;
        }

        for (int i = 0; i < pins.size(); i++) {

            MapInfo mapInfo = pins.get(i);
            mapInfo.setStatus(LanguageUtils.passThrough("D11", "Offline"));
            mapInfo.setAction(ContactMapFragment.actionUpdatePin);
            ContactMapFragment.runScript("UpdatePin( '" + escapeJs(mapInfo.getUserId()) + "','" + escapeJs(mapInfo.getStatus()) + "')");
        }
    }

    /**
     * Accepts a contact, whose mobile number becomes the selection, or a pin, whose user id does;
     * any other object, null included, leaves the selection cleared.
     */
    public static void setPendingSelection(Object selection) {

        pendingSelection = null;

        if (selection instanceof ChatData.Contact) {

            pendingSelection = ((ChatData.Contact) selection).mobileNo;

        } else if (selection instanceof MapInfo) {

            pendingSelection = ((MapInfo) selection).getUserId();

        } else {
            return;
        }
    }

    /**
     * Always closes and forgets any existing popup first, so calling with false only dismisses and
     * calling with true rebuilds the menu items from scratch.
     */
    private void showFilterPopup(boolean show) {

        if (filterPopup != null) {

            if (filterPopup.isShowing()) {
                filterPopup.dismiss();
            }

            filterPopup = null;
        }

        if (show == false) {
            return;
        }

        filterItems.clear();

        filterItems.add(new PopupMenu2.MenuItem2("all", -1, LanguageUtils.passThrough("", "All")));
        filterItems.add(new PopupMenu2.MenuItem2("presence", -1, LanguageUtils.passThrough("D5", "Presence")));

        filterPopup = new PopupMenu2(getActivity(), -1, null, null);
        filterPopup.setItems(this.filterItems, new PopupMenu2.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, boolean longPress, PopupMenu2.MenuItem2 item) {

                // Only a selection reported with longPress true and a non-null item changes the
                // filter; every selection closes the popup on the line after the switch.
                if (longPress == true && item != null) {

                    switch (item.id) {

                        case "all":
                            ContactMapFragment.this.showAllPins(true);
                            MainActivity.getInstance().invalidateOptionsMenu();
                            break;

                        case "presence":
                            // Setting the flag before invalidating the menu lets
                            // onPrepareOptionsMenu show the presence title.
                            ContactMapFragment.this.presenceFilter = true;
                            ContactMapFragment.this.showPresenceDialog(true);
                            MainActivity.getInstance().invalidateOptionsMenu();
                            break;
                    }
                }

                ContactMapFragment.this.showFilterPopup(false);
            }
        });

        // The width is 150 dp on normal or small screens and 200 dp otherwise, converted to pixels
        // for the popup.
        int dropDownWidth = ScreenUtils.isNormalOrSmall ? 150 : 200;
        filterPopup.setWidth(ScreenUtils.dpToPx(dropDownWidth));
        filterPopup.setYOffset(ScreenUtils.dpToPx(35));
        filterPopup.setCancelOnTouchOutside(true);
        filterPopup.setGravity(Gravity.TOP | Gravity.END);
        filterPopup.setUseThemeBackground(false);
        filterPopup.show();
    }

    /**
     * Binds the layout views, configures the WebView for the map page and either shows the
     * enable-location prompt or loads the map at once, depending on the saved preference.
     */
    private void bindViews(View rootView) {

        RelativeLayout rlRoot = rootView.findViewById(R.id.cmfRlRoot);
        final LinearLayout layoutLocation = (LinearLayout) rootView.findViewById(R.id.cmfLlLocation);
        TextView tvLocation = (TextView) rootView.findViewById(R.id.cmfTvLocation);
        this.loadingView = (TextView) rootView.findViewById(R.id.cmfTvLoading);
        Button btnOk = (Button) rootView.findViewById(R.id.cmfBtnOk);

        this.footer = (LinearLayout) rootView.findViewById(R.id.cmfLlFooter);
        this.showSelfCheck = (CheckBox) rootView.findViewById(R.id.cmfCbShowSelfMarker);
        this.showAllCheck = (CheckBox) rootView.findViewById(R.id.cmfCbShowAllMarker);
        this.filterLabel = (TextView) rootView.findViewById(R.id.cmfTvSelectedUser);

        this.showAllCheck.setOnCheckedChangeListener(this);
        this.showSelfCheck.setOnCheckedChangeListener(this);

        this.filterLabel.setText(LanguageUtils.passThrough("", "Filter"));

        this.footer.setVisibility(View.GONE);
        this.zoomBar = rootView.findViewById(R.id.cmfSbZoom);
        this.mapView = rootView.findViewById(R.id.amWvLoadMap);

        WebSettings webSettings = mapView.getSettings();
        // The map page is driven through evaluateJavascript and uses DOM storage and geolocation,
        // so these settings must stay enabled for pins to appear; page zoom is disabled because
        // the SeekBar sends SetZoom instead.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setSupportZoom(false);
        mapView.setWebViewClient(new MapWebViewClient());

        mapView.setBackgroundColor(MainActivity.getPageBackgroundColor());
        rlRoot.setBackgroundColor(MainActivity.getPageBackgroundColor());

        this.zoomBar.setVisibility(View.GONE);
        // Starts at 15 and stays hidden until onPageFinished shows it, so it cannot send SetZoom
        // before the page can receive it.
        this.zoomBar.setProgress(15);
        this.zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags send SetZoom, so setProgress calls from code do not echo back to
                // the page; forced true lets it run even if the page check would fail.
                if (fromUser) {
                    ContactMapFragment.runScriptOnMap("SetZoom(" + progress + ")", true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ChatData.UserSettings prefs = PrivacySettings.getInstance().getPrefs();

        // With location disabled the map is not loaded here; it loads only after the user accepts
        // the prompt with the OK button.
        if (prefs.locationEnabled == false) {

            layoutLocation.setVisibility(View.VISIBLE);
            tvLocation.setText(LanguageUtils.passThrough("", "Do you want enable the location?"));
            btnOk.setText(LanguageUtils.passThrough("D27", "OK"));

            layoutLocation.setBackgroundColor(MainActivity.getSecondaryColor());
            btnOk.setBackgroundColor(MainActivity.getSurfaceColor());

        } else {

            layoutLocation.setVisibility(View.GONE);
            LocationService.checkLocationSettings(MainActivity.getInstance());

            loadMap(true);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                layoutLocation.setVisibility(View.GONE);
                ChatData.UserSettings prefs = PrivacySettings.getInstance().getPrefs();

                // Saves the enabled flag before configuring LocationService so the stored
                // preference and the service agree; the map then loads, asking for a fresh self
                // position only if location is now enabled.
                prefs.locationEnabled = true;
                PrivacySettings.getInstance().savePrefs();
                LocationService.checkLocationSettings(MainActivity.getInstance());

                LocationService.configure(
                        prefs.locationEnabled,
                        ValueParser.parseLong(prefs.view.timeout.getLabel(), 15L),
                        ValueParser.parseLong(prefs.view.maxDistance.getLabel(), 10L));

                loadMap(LocationService.isLocationEnabled());
            }
        });

        this.filterLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The marker list opens only when a filter has produced at least one visible pin.
                if (ContactMapFragment.visiblePins.size() > 0) {
                    ContactMapFragment.this.showMarkerListDialog(true);
                }
            }
        });
    }

    /**
     * Copies the list into visiblePins and gives repeated display names a numeric suffix, for
     * example Ann, Ann, Ann become Ann, Ann(1), Ann(2). Only adjacent duplicates count, so Ann,
     * Bob, Ann stay unchanged.
     */
    private void populateVisiblePins(ArrayList<MapInfo> list) {

        ContactMapFragment.visiblePins.clear();
        String lastTitle = null;
        int index = 0;

        for (MapInfo mapInfo : list) {

            // lastTitle is null on the first pass and equalsIgnoreCase(null) is false, so the
            // first pin never gets a suffix.
            if (mapInfo.getDisplayName().equalsIgnoreCase(lastTitle)) {
                index++;

            } else {
                index = 0;
            }

            // The unsuffixed name is remembered before renaming so a third copy still compares
            // equal to the bare name.
            lastTitle = mapInfo.getDisplayName();

            if (index > 0) {
                // This renames the shared MapInfo itself, so the suffix also shows on the map and
                // in later lookups by display name.
                mapInfo.setDisplayName(mapInfo.getDisplayName() + "(" + index + ")");
            }

            ContactMapFragment.visiblePins.add(mapInfo);
        }

        updateFilterLabel();
    }

    /**
     * Lets the WebView consume the back key while it has history; returning false hands the key
     * back to the caller.
     */
    public boolean handleBackPressed() {

        if (this.mapView.canGoBack()) {
            this.mapView.goBack();
            return true;
        }

        return false;
    }

    /**
     * True for the device's own address or the literal Self id, ignoring case; handleUserLink uses
     * it to decide whether an id must be mapped through getLocationName.
     */
    private boolean isKnownUser(String address) {
        return MainActivity.isOwnAddress(address) || address.equalsIgnoreCase("Self");
    }

    /**
     * Turns the action stored on a pin into one map script and keeps the master list in step with
     * it. Actions that need an existing pin return silently when none matches, and an unknown
     * action does nothing. The list is updated even when the script is dropped because the page is
     * inactive.
     */
    public static void dispatchPinAction(boolean animate, MapInfo mapInfo) {

        String script = "";
        String action = mapInfo.getAction();
        String userId = mapInfo.getUserId();

        if (action.equals(ContactMapFragment.actionAddMap)) {

            MapInfo pinInfo = ContactMapFragment.findPinByName(userId);
            // A new pin is drawn with its own online flag, appended, and then given a chance to
            // satisfy a pending selection, since the selected user may have just arrived.
            if (pinInfo == null) {

                script = "AddPin( '" + escapeJs(mapInfo.getUserId()) + "','" + escapeJs(mapInfo.getLatitude()) + "','" + escapeJs(mapInfo.getLongitude()) + "','" + escapeJs(mapInfo.getDisplayName()) + "','" + mapInfo.isOnline() + "')";
                ContactMapFragment.runScript(script);

                pins.add(mapInfo);

                ContactMapFragment.applyPendingSelection();
                return;

            } else {

                // A repeated AddPin for a known user only refreshes its coordinates and redraws it
                // with online forced to true; display name and status keep their stored values.
                pinInfo.setLatitude(mapInfo.getLatitude());
                pinInfo.setLongitude(mapInfo.getLongitude());
                script = "AddPin( '" + escapeJs(pinInfo.getUserId()) + "','" + escapeJs(pinInfo.getLatitude()) + "','" + escapeJs(pinInfo.getLongitude()) + "','" + escapeJs(pinInfo.getDisplayName()) + "','true')";
            }

        } else if (action.equals(actionShowMap)) {

            MapInfo pinInfo = findPinByName(userId);
            if (pinInfo == null) {
                return;
            }

            script = "ShowPin( '" + escapeJs(userId) + "' )";

        } else if (action.equals(actionDeleteMap)) {

            // The pin must be removed from the list first; if no pin had that id, no DeletePin is
            // sent.
            if (!removePinByName(userId)) {
                return;
            }

            script = "DeletePin( '" + escapeJs(userId) + "' )";

        } else if (action.equals(actionDeleteOnlyMap)) {

            // Removes the marker from the map but keeps the pin in the list, which is how filters
            // hide pins they may show again later.
            script = "DeletePin( '" + escapeJs(userId) + "' )";

        } else if (action.equals(actionMovePin)) {

            MapInfo mapPinInfo = ContactMapFragment.findPinByName(userId);
            if (mapPinInfo == null) {
                return;
            }

            mapPinInfo.setLatitude(mapInfo.getLatitude());
            mapPinInfo.setLongitude(mapInfo.getLongitude());

            // The stored pin gets only the new coordinates, while the script uses the incoming
            // pin's status and display name.
            script = "MovePin( '" + escapeJs(mapInfo.getUserId()) + "','" + escapeJs(mapInfo.getLatitude()) + "','" + escapeJs(mapInfo.getLongitude()) + "','" + escapeJs(mapInfo.getStatus()) + "','" + escapeJs(mapInfo.getDisplayName()) + "')";

        } else if (action.equals(actionLocateByAddr)) {

            MapInfo pinInfo = findPinByName(userId);
            if (pinInfo == null) {
                return;
            }

            pinInfo.setAddress(mapInfo.getAddress());
            pinInfo.setRegion(mapInfo.getRegion());
            pinInfo.setCountry(mapInfo.getCountry());

            script = "LocatePinbyAddr( '" + escapeJs(mapInfo.getUserId()) + "','" + escapeJs(mapInfo.getAddress()) + "','" + escapeJs(mapInfo.getRegion()) + "','" + escapeJs(mapInfo.getCountry()) + "')";

        } else if (action.equals(actionUpdateDisplayName)) {

            MapInfo pinInfo = ContactMapFragment.findPinByName(userId);

            if (pinInfo == null) {
                return;
            }

            pinInfo.setDisplayName(mapInfo.getDisplayName());

            script = "UpdateDisplayName( '" + escapeJs(mapInfo.getUserId()) + "','" + escapeJs(mapInfo.getDisplayName()) + "')";

        } else if (action.equals(actionUpdatePin)) {

            MapInfo pinInfo = ContactMapFragment.findPinByName(userId);
            if (pinInfo == null) {
                return;
            }

            // Update Pin needs only status information
            if (TextUtils.isEmpty(mapInfo.getStatus())) {
                return;
            }

            pinInfo.setStatus(mapInfo.getStatus());

            script = "UpdatePin( '" + escapeJs(mapInfo.getUserId()) + "','" + escapeJs(mapInfo.getStatus()) + "')";

        } else {
            return;
        }

        ContactMapFragment.runScript(script);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewContainer, Bundle savedInstanceState) {

        // The view is built and bound before the header is set; bindViews may already start
        // loading the map.
        View rootView = layoutInflater.inflate(R.layout.contact_map_fragment, viewContainer, false);
        bindViews(rootView);

        MainActivity.getInstance().setHeader(LanguageUtils.passThrough("V179", "Map"), null);
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The location item stays visible and opens the settings screen; the filter and search
        // items are hidden here while still receiving localized titles.
        MenuItem item = menu.findItem(R.id.action_location);
        item.setVisible(true);
        item.setTitle(LanguageUtils.passThrough("V213", "Location Settings"));

        item = menu.findItem(R.id.action_filter);
        item.setVisible(false);

        String titleLabel = "";
        String titleText = "All";

        // The filter title reflects presenceFilter: "All" by default, "Presence" after the
        // presence filter was chosen.
        if (presenceFilter) {
            titleLabel = "D5";
            titleText = "Presence";
        }

        item.setTitle(LanguageUtils.passThrough(titleLabel, titleText));

        item = menu.findItem(R.id.action_search);
        item.setVisible(false);
        item.setTitle(LanguageUtils.passThrough("D306", "Search"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_location:
                // Opens the settings screen on its location section by passing a type key and
                // value pair.
                MainActivity.getInstance().showScreen(ChatData.Screen.Settings, SettingsFragment.toMap(new String[]{"type", "location"}));
                return true;

            case R.id.action_filter:
                showFilterPopup(true);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {

            // Either state of the Self checkbox recenters on the Self pin by queuing it as the
            // pending selection and applying it straight away.
            case R.id.cmfCbShowSelfMarker:
                pendingSelection = "Self";
                ContactMapFragment.applyPendingSelection();
                break;

            case R.id.cmfCbShowAllMarker:

                // Only checking the box shows all pins; unchecking, which filterPins does in code,
                // triggers nothing.
                if (isChecked == true) {

                    showAllPins(true);
                    MainActivity.getInstance().invalidateOptionsMenu();
                }

                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {

        // The instance is published before the superclass attach so that static callers can find
        // the fragment as soon as it is attached.
        ContactMapFragment.setInstance(this);
        super.onAttach(activity);
    }

    /**
     * Splits the non-Self pins into shown and hidden sets, then animates both. A pin is shown when
     * its status equals the presence ignoring case or its lowercased display name contains
     * searchText; searchText is not lowercased, so it must already be lowercase to match.
     */
    private void filterPins(boolean filterVisible, String searchText, String presence) {

        ContactMapFragment.visiblePins.clear();

        ArrayList<MapInfo> hideList = new ArrayList<>();
        ArrayList<MapInfo> showList = new ArrayList<>();

        if (filterVisible == true) {

            if (pins.size() > 0) {

                for (int i = 0; i < pins.size(); i++) {

                    MapInfo mapInfo = pins.get(i);
                    boolean matched = false;

                    if (mapInfo.getUserId().equalsIgnoreCase("self")) {
                        continue;
                    }

                    if (!TextUtils.isEmpty(presence)) {

                        if (presence.equalsIgnoreCase(mapInfo.getStatus())) {
                            matched = true;
                        }
                    }

                    if (!TextUtils.isEmpty(searchText)) {

                        if (mapInfo.getDisplayName().toLowerCase().contains(searchText)) {
                            matched = true;
                        }
                    }

                    if (matched) {
                        showList.add(mapInfo);

                    } else {
                        hideList.add(mapInfo);
                    }
                }
            }

            // Showing a subset contradicts the show-all checkbox, so it is cleared; the resulting
            // onCheckedChanged with false does nothing.
            if (this.showAllCheck.isChecked()) {
                this.showAllCheck.setChecked(false);
            }

            if (showList.size() == 0 && ContactMapFragment.visiblePins.size() > 0) {
                ContactMapFragment.visiblePins.clear();
            }

            populateVisiblePins(showList);

            // Both calls consume their lists by removing items, which is why populateVisiblePins
            // copies showList before the animations start.
            animatePinsSequentially(true, showList);
            animatePinsSequentially(false, hideList);

        } else {

            // With filtering off, all pins come back only when no text filter is active and no
            // presence was given.
            if (TextUtils.isEmpty(activeFilter) && presence == null) {
                showAllPins(true);
            }
        }

        updateFilterLabel();
    }

    /**
     * Processes one pin per step from the end of the list and removes it, then continues from
     * inside the posted runnable, so pins change roughly 50 ms apart instead of all at once. Self
     * is skipped, and each step rechecks isMapActive, so leaving the page stops the chain.
     */
    private void animatePinsSequentially(final boolean show, final ArrayList<MapInfo> list) {

        if (list.size() == 0) {
            return;
        }

        if (!isMapActive()) {
            return;
        }

        final MapInfo mapInfo = list.remove(list.size() - 1);
        if (mapInfo.getUserId().equalsIgnoreCase("self")) {

            animatePinsSequentially(show, list);
            return;
        }

        String action;

        if (show == true) {

            // Offline pins are only moved, without the status update that follows for other pins.
            if (!mapInfo.getStatus().equalsIgnoreCase("offline")) {

                action = actionMovePin;

                // This runnable sends MovePin at 25 ms. The runnable below sends
                // the status with UpdatePin at 50 ms, so the move always goes first.
                Runnable moveRunnable = new Runnable() {
                    @Override
                    public void run() {

                        mapInfo.setAction(action);
                        ContactMapFragment.dispatchPinAction(true, mapInfo);
                    }
                };

                handler.postDelayed(moveRunnable, 25);

                Runnable showRunnable = new Runnable() {
                    @Override
                    public void run() {

                        mapInfo.setAction(ContactMapFragment.actionUpdatePin);
                        ContactMapFragment.dispatchPinAction(true, mapInfo);

                        animatePinsSequentially(show, list);
                    }
                };

                handler.postDelayed(showRunnable, 50);

            } else {

                action = ContactMapFragment.actionMovePin;

                Runnable showRunnable = new Runnable() {
                    @Override
                    public void run() {

                        mapInfo.setAction(action);
                        ContactMapFragment.dispatchPinAction(true, mapInfo);

                        animatePinsSequentially(show, list);
                    }
                };

                handler.postDelayed(showRunnable, 50);
            }

        } else {

            // Hidden pins use the delete-only action, so they leave the map but stay in the master
            // list for a later show.
            action = ContactMapFragment.actionDeleteOnlyMap;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    mapInfo.setAction(action);
                    ContactMapFragment.dispatchPinAction(true, mapInfo);

                    animatePinsSequentially(show, list);
                }
            };

            handler.postDelayed(runnable, 50);
        }
    }

    /**
     * Rebuilds the visible list from every non-Self pin and resets the presence filter; with
     * animate false only the list and checkbox change and no scripts are sent.
     */
    public void showAllPins(boolean animate) {

        ArrayList<MapInfo> showList = new ArrayList<>();

        for (MapInfo mapInfo : pins) {

            if (mapInfo.getUserId().equalsIgnoreCase("self")) {
                continue;
            }

            showList.add(mapInfo);
        }

        populateVisiblePins(showList);
        this.presenceFilter = false;

        if (animate) {
            animatePinsSequentially(true, showList);
        }

        // The checkbox is null before bindViews runs. Checking it fires onCheckedChanged, which
        // calls showAllPins(true) once more; that nested call finds the box already checked and
        // stops there.
        if (this.showAllCheck != null) {

            if (!this.showAllCheck.isChecked()) {
                this.showAllCheck.setChecked(true);
            }
        }
    }

    @Override
    public void onPause() {

        // Closing every popup and dialog on pause keeps them from outliving the page and holding
        // stale pin positions.
        AppUtils.dismissDialog();
        showFilterPopup(false);
        showPresenceDialog(false);
        showMarkerListDialog(false);

        super.onPause();
    }

    /**
     * Raw Comparator that orders pins by display name ignoring case; it casts both arguments, so
     * it only suits lists of MapInfo.
     */
    private static class MarkerNameComparator implements Comparator {

        public int compareNames(MapInfo a, MapInfo b) {
            return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
        }

        @Override
        public int compare(Object a, Object b) {
            return compareNames((MapInfo) a, (MapInfo) b);
        }
    }

    /**
     * Always disposes any previous dialog first, so false only closes it and true builds a fresh
     * list from the current visible pins.
     */
    private void showMarkerListDialog(boolean show) {

        if (markerListDialog != null) {

            if (markerListDialog.isShowing()) {
                markerListDialog.dismiss();
            }

            markerListDialog = null;
        }

        if (!show) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.getInstance());
        LayoutInflater layoutInflater = MainActivity.getInstance().getLayoutInflater();

        final View dialogView = layoutInflater.inflate(R.layout.geomap_marker_listview, null);

        ArrayList<String> list = new ArrayList<>();

        // visiblePins is sorted in place so that row positions in the adapter line up with indexes
        // into visiblePins, which the click handler relies on.
        Collections.sort(ContactMapFragment.visiblePins, new MarkerNameComparator());

        for (MapInfo mapInfo : ContactMapFragment.visiblePins) {
            list.add(mapInfo.getDisplayName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                list);

        ListView lvMarkerNames = dialogView.findViewById(R.id.gmlLvMarkerlist);
        TextView tvTitle = dialogView.findViewById(R.id.gmlTvTitle);

        tvTitle.setBackgroundColor(MainActivity.selectedColor(false));

        lvMarkerNames.setAdapter(adapter);

        lvMarkerNames.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Uses the row position directly as an index into visiblePins, valid only because
                // the list was sorted before the adapter was built and is not changed while the
                // dialog is open.
                MapInfo mapInfo = ContactMapFragment.visiblePins.get(position);
                mapInfo.setAction(actionShowMap);
                ContactMapFragment.dispatchPinAction(true, mapInfo);

                ContactMapFragment.this.markerListDialog.dismiss();
            }
        });

        dialogBuilder.setView(dialogView);
        this.markerListDialog = dialogBuilder.create();
        this.markerListDialog.show();
    }

    private void showPresenceDialog(boolean show) {

        // An existing dialog is dismissed and forgotten only while it is showing; one that is no
        // longer showing stays referenced until replaced by the assignment below.
        if (presenceDialog != null && presenceDialog.isShowing()) {

            presenceDialog.dismiss();
            presenceDialog = null;
        }

        if (!show) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setTitle(LanguageUtils.passThrough("D5", "Presence"));

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                MainActivity.getInstance(),
                android.R.layout.select_dialog_singlechoice);

        adapter.add(LanguageUtils.passThrough("D8", "Online"));
        adapter.add(LanguageUtils.passThrough("D11", "Offline"));
        adapter.add(LanguageUtils.passThrough("D10", "Away"));
        adapter.add(LanguageUtils.passThrough("D9", "Busy"));

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String selected = adapter.getItem(which);
                // The chosen label is lowercased and passed as the presence filter, which
                // filterPins compares with each pin status ignoring case; no search text is used.
                filterPins(true, null, selected.toLowerCase());
            }
        });

        presenceDialog = builder.create();
        presenceDialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Asks for fine location with request code 2018 when it is not granted; only when
        // permission is already held does it check providers and warn that device location is off.
        if (PermissionHelper.checkPermission(Permission.ACCESS_FINE_LOCATION, false) == false) {
            PermissionHelper.requestPermissions(2018, new Permission[]{Permission.ACCESS_FINE_LOCATION});

        } else if (!LocationService.isAnyProviderEnabled(getActivity())) {
            ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Device location server is not enabled"), -1);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private static void setInstance(ContactMapFragment instance) {
        ContactMapFragment.instance = instance;
    }

    private static void runScript(String script) {
        ContactMapFragment.runScriptOnMap(script, false);
    }

    private static String escapeJs(String value) {

        if (value == null) {
            // A null value becomes the text null, which ends up inside quotes in the script, so
            // the page receives the string rather than a JavaScript null.
            return "null";
        }

        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {

            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04X", (int) c));
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * True only when an instance is attached and it is the active page; static callers use it to
     * avoid touching views of a hidden or absent map.
     */
    public static boolean isMapActive() {

        if (ContactMapFragment.instance == null) {
            return false;
        }

        return ContactMapFragment.instance.isActivePage();
    }

    public static ContactMapFragment getInstance() {
        return instance;
    }

    /**
     * Removes the first pin whose id equals the argument ignoring case and reports whether one was
     * found; the index loop stops right after the removal, so no element is skipped.
     */
    private static boolean removePinByName(String userId) {

        int size = pins.size();
        if (size == 0) {
            return false;
        }

        if (TextUtils.isEmpty(userId)) {
            return false;
        }

        for (int i = 0; i < pins.size(); i++) {

            MapInfo mapInfo = pins.get(i);
            if (mapInfo.getUserId().equalsIgnoreCase(userId)) {
                pins.remove(i);
                return true;
            }
        }

        return false;
    }

    private String getMapUrl() {

        return MainActivity.session.mapUrl;
    }

    /**
     * Loads the map page with the Self position in the query string. The position comes from a
     * fresh fix when updateLocation is true, else from the stored coordinates in AppPrefs. With no
     * map URL a local message page is shown and nothing else happens.
     */
    public void loadMap(boolean updateLocation) {

        String url = getMapUrl();

        if (TextUtils.isEmpty(url)) {

            StringBuffer sb = new StringBuffer();
            sb.append("<html><body><center>");
            sb.append("<h1> </h1>");
            sb.append("<h2>Server not found</h2>");
            sb.append("</center></body></html>");
            this.mapView.loadData(sb.toString(), "text/html", "UTF-8");
            return;
        }

        MapInfo selfPin = null;

        // The tracker is created lazily here too, since the map can load before applySettings has
        // created it.
        if (ContactMapFragment.locationTracker == null) {
            ContactMapFragment.locationTracker = new LocationService(getActivity(), ContactMapFragment.locationListener);
        }

        if (updateLocation) {

            Location currentLocation = ContactMapFragment.locationTracker.getLocation();
            if (currentLocation != null) {
                selfPin = updateSelfPin("" + currentLocation.getLatitude(), "" + currentLocation.getLongitude());
            }
        }

        // Falls back to the saved coordinates when no fresh fix was taken, none was available, or
        // it was invalid; AppPrefs returns latitude at index 0 and longitude at index 1.
        if (selfPin == null || !MapInfo.isValidCoordinate(selfPin.getLatitude(), selfPin.getLongitude())) {

            String locations[] = AppPrefs.getLatLng();
            selfPin = updateSelfPin(locations[0], locations[1]);
        }

        // Publishing here needs a fresh position request, an active logged-in session and a
        // non-empty latitude, so a map load with stored coordinates alone still publishes them
        // when updateLocation is true.
        if (updateLocation && MainActivity.session.IsActive && MocaEventHandler.sessionState == ChatData.RegistrationState.LoggedIn && !TextUtils.isEmpty(selfPin.getLatitude())) {
            Moca.instance().publishLocation(selfPin.getLatitude(), selfPin.getLongitude());
        }

        // Values are appended without URL encoding, for example
        // userId=Self&latitude=12.5&longitude=-3.25.
        url = url + "?userId=" + selfPin.getUserId() + "&latitude=" + selfPin.getLatitude() + "&longitude=" + selfPin.getLongitude();
        // When the start position is invalid, onLocation will recenter on Self once the first
        // valid fix arrives.
        this.locationInvalid = !MapInfo.isValidCoordinate(selfPin.getLatitude(), selfPin.getLongitude());

        final String finalUrl = url;
        // The load is posted 10 ms later on the view's queue rather than called directly.
        this.mapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ContactMapFragment.this.mapView.loadUrl(finalUrl);
            }
        }, 10);
    }

    /**
     * Centers the map on the pending user: "Self" matches the Self pin exactly, other values match
     * by id prefix. The selection is cleared only when a pin is found, so an unmatched one waits
     * for a later AddPin or page load.
     */
    private static void applyPendingSelection() {

        if (TextUtils.isEmpty(pendingSelection)) {
            return;
        }

        MapInfo mapInfo = null;

        if (ContactMapFragment.pendingSelection.equalsIgnoreCase("Self")) {

            mapInfo = ContactMapFragment.findPinByName("Self");

        } else {

            // Find any existing pin whose user name starts with the pending selection.
            mapInfo = ContactMapFragment.findPinByPrefix(ContactMapFragment.pendingSelection);
        }

        if (null == mapInfo) {
            return;
        }

        ContactMapFragment.pendingSelection = null;

        mapInfo.setAction(ContactMapFragment.actionShowMap);
        ContactMapFragment.dispatchPinAction(true, mapInfo);
    }

    /**
     * Shows the visible pin count, for example "Filter (3)" for three matches; the text is not
     * localized, unlike the initial "Filter" label, and nothing happens before the view is bound.
     */
    private static void updateFilterLabel() {

        if (ContactMapFragment.filterLabel != null) {
            ContactMapFragment.filterLabel.setText("Filter (" + ContactMapFragment.visiblePins.size() + ")");
        }
    }

    /**
     * Tracks whether the main page failed so a finished load can be swapped for an error page, and
     * on success replays the stored pins into the freshly loaded map. It also intercepts links
     * from the page, opening a chat for user links and swallowing phone, mail and location
     * schemes.
     */
    private class MapWebViewClient extends WebViewClient {

        /**
         * Set by either error callback and reset when a page starts. onPageFinished reads it to
         * decide whether to replace the page with the error text. A failed subresource leaves it
         * unset.
         */
        private boolean loadFailed = false;

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            // A null request or a main-frame request marks the load as failed; the toast below
            // appears for any error, subresource failures included.
            if (request == null || request.isForMainFrame()) {
                this.loadFailed = true;
            }

            if (error != null) {
                ToastHelper.showOnMainThread(LanguageUtils.passThrough("W122", "Unable to load map. Try again later."), -1);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

            this.loadFailed = true;
            // Marks the load as failed and hands the handler to the shared dialog, which decides
            // whether to proceed or cancel.
            AppUtils.showSslErrorDialog(ContactMapFragment.this.page, handler);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            ContactMapFragment.this.loadingView.setVisibility(View.VISIBLE);

            // Resetting here also means the error page loaded by onPageFinished starts clean, so
            // its own finish does not replace it again.
            this.loadFailed = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            ContactMapFragment.this.loadingView.setVisibility(View.GONE);

            if (this.loadFailed) {

                StringBuffer sb = new StringBuffer();
                sb.append("<html><body><center>");
                sb.append("<h1> </h1>");
                sb.append("<h2>Server not found</h2>");
                sb.append("<h5>If you are unable to load any pages, check your device's data or Wi-Fi connection.</h5>");
                sb.append("</center></body></html>");
                ContactMapFragment.this.mapView.loadData(sb.toString(), "text/html", "UTF-8");

                return;
            }

            // From here the map page is known to have loaded, so the old Self marker is removed,
            // zoom is set to 17, and the stored pins are replayed.
            ContactMapFragment.this.footer.setVisibility(View.GONE);

            ContactMapFragment.runScript("DeletePin( 'Self' )");
            ContactMapFragment.runScriptOnMap("SetZoom(17)", true);

            boolean selfExist = false;

            for (int i = 0; i < ContactMapFragment.pins.size(); i++) {

                MapInfo mapInfo = ContactMapFragment.pins.get(i);

                // selfExist turns true at the Self pin's position in the list, so
                // invalid-coordinate pins before it are skipped while those after it are still
                // sent with an extra SetZoom(15).
                if (selfExist == false) {

                    if (mapInfo.getUserId().equalsIgnoreCase("Self")) {
                        selfExist = true;
                    }
                }

                String script;

                if (!MapInfo.isValidCoordinate(mapInfo.getLatitude(), mapInfo.getLongitude())) {

                    if (selfExist == false) {
                        continue;
                    }

                    // MovePin goes through the active-page check while UpdatePin and SetZoom are
                    // forced; a pin with an empty status gets only the move.
                    script = "MovePin( '" + escapeJs(mapInfo.getUserId()) + "','" + escapeJs(mapInfo.getLatitude()) + "','" + escapeJs(mapInfo.getLongitude()) + "','" + escapeJs(mapInfo.getStatus()) + "','" + escapeJs(mapInfo.getDisplayName()) + "')";
                    ContactMapFragment.runScript(script);

                    if (TextUtils.isEmpty(mapInfo.getStatus())) {
                        continue;
                    }

                    script = "UpdatePin( '" + escapeJs(mapInfo.getUserId()) + "','" + escapeJs(mapInfo.getStatus()) + "')";
                    ContactMapFragment.runScriptOnMap(script, true);

                    ContactMapFragment.runScriptOnMap("SetZoom(15)", true);

                } else {

                    script = "MovePin( '" + escapeJs(mapInfo.getUserId()) + "','" + escapeJs(mapInfo.getLatitude()) + "','" + escapeJs(mapInfo.getLongitude()) + "','" + escapeJs(mapInfo.getStatus()) + "','" + escapeJs(mapInfo.getDisplayName()) + "')";
                    ContactMapFragment.runScript(script);

                    if (TextUtils.isEmpty(mapInfo.getStatus())) {
                        continue;
                    }

                    script = "UpdatePin( '" + escapeJs(mapInfo.getUserId()) + "','" + escapeJs(mapInfo.getStatus()) + "')";
                    ContactMapFragment.runScriptOnMap(script, true);
                }
            }

            // Refreshes the visible list and checkbox without animation, because every pin was
            // just drawn by the loop above.
            ContactMapFragment.this.showAllPins(false);

            // Self is shown only after a real fix has placed it; the pending selection is applied
            // after this, so an explicit selection takes the final center.
            if (ContactMapFragment.this.selfPinPlaced) {
                ContactMapFragment.runScript("ShowPin( 'Self' )");
            }

            ContactMapFragment.applyPendingSelection();

            // The zoom bar appears only after a successful load; a failed load leaves it hidden.
            ContactMapFragment.this.zoomBar.setVisibility(View.VISIBLE);
        }

        /**
         * Handles links from the map page: user links open a chat, and tel, sms, mailto, the
         * geo:0,0 query and the location scheme links are consumed with history cleared. Any
         * exception is swallowed and returns false, so the WebView loads the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            try {

                if (handleUserLink(url)) {

                    return true;

                } else if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:") || url.startsWith("geo:0,0?q=")) {

                    view.clearHistory();
                    return true;

                } else if (url.startsWith("mocalocationservices://") || url.startsWith("ucclocationservices://") || url.startsWith("maps:")) {

                    view.clearHistory();
                    return true;
                }

            } catch (Exception e) {
            }

            return false;
        }

        private boolean handleUserLink(String url) {

            String tokens[] = url.split("userid_");
            if (tokens == null || tokens.length == 0) {
                return false;
            }

            if (tokens.length >= 2) {

                if (tokens[1].equalsIgnoreCase("Self")) {
                    tokens[1] = MainActivity.session.getLoginId();

                } else if (!tokens[0].contains("mocalocationservices://")) {
                    return false;
                }

                String userId = tokens[1];
                if (!ContactMapFragment.this.isKnownUser(userId)) {
                    // Other users' ids are translated through getLocationName; an empty result
                    // falls back to the raw id on the next check.
                    userId = ChatManager.getInstance().getLocationName(tokens[1]);
                }

                if (TextUtils.isEmpty(userId)) {
                    userId = tokens[1];
                }

                ChatData.Contact contact = ChatManager.getInstance().getContactByNumber(userId);
                if (contact == null) {
                    // Returning false for an unknown contact lets shouldOverrideUrlLoading test
                    // the other schemes, so a location-scheme link is still consumed there.
                    return false;
                }

                MainActivity.getInstance().startChat(MainActivity.getInstance(), contact, null);
                return true;
            }

            return false;
        }
    }
}
