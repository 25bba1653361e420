package com.pelvino.triton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MapInfo;
import com.pelvino.triton.apputils.ShareLocation;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The locations page (Screen.GeoMapView): the locations it is given (a shared location, a map
 * pin, or a list of them) as a plain list of names, addresses and coordinates, with a share
 * action. No map library is in the build.
 */
public class GeoMapFragment extends PageFragment {

    private static GeoMapFragment instance = null;

    private List<Object> items = new ArrayList<>();
    private ListView listView;
    private TextView titleView;

    public GeoMapFragment() {
        page = ChatData.Screen.GeoMapView;
    }

    public static GeoMapFragment getInstance() {
        return instance;
    }

    public static boolean isFragmentReady() {
        return instance != null && instance.listView != null && instance.isActivePage();
    }

    public static boolean canShare() {
        return isFragmentReady() && instance.items.size() != 0;
    }

    /**
     * A ShareLocation, a MapInfo, or a list of them; anything else is left out.
     */
    public void setItems(Object data) {
        items.clear();
        if (data instanceof List) {
            for (Object item : (List<?>) data) {
                if (item instanceof ShareLocation || item instanceof MapInfo) items.add(item);
            }
        } else if (data instanceof ShareLocation || data instanceof MapInfo) {
            items.add(data);
        }
    }

    private String getLatitude(Object item) {
        return item instanceof ShareLocation ? String.valueOf(((ShareLocation) item).latitude) : ((MapInfo) item).getLatitude();
    }

    private String getLongitude(Object item) {
        return item instanceof ShareLocation ? String.valueOf(((ShareLocation) item).longitude) : ((MapInfo) item).getLongitude();
    }

    private String describe(Object item) {
        String name = item instanceof ShareLocation
                ? Html.fromHtml(((ShareLocation) item).getAddressText()).toString().trim()
                : ((MapInfo) item).getDisplayName();
        String coordinates = getLatitude(item) + ", " + getLongitude(item);
        return name == null || name.length() == 0 ? coordinates : name + "\n" + coordinates;
    }

    private void refresh() {
        List<String> lines = new ArrayList<>();
        for (Object item : items) {
            lines.add(describe(item));
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, lines));
        titleView.setText(lines.size() == 0 ? LanguageUtils.passThrough("", "No location") : "");
        titleView.setVisibility(lines.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Back is never consumed here.
     */
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        instance = this;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.geomap_marker_listview, container, false);
        view.setBackgroundColor(MainActivity.getPageBackgroundColor());
        listView = (ListView) view.findViewById(R.id.gmlLvMarkerlist);
        titleView = (TextView) view.findViewById(R.id.gmlTvTitle);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity.getInstance().setHeader(LanguageUtils.passThrough("", "Location"), null);
        refresh();
    }

    /**
     * Share sends each location as text with a map link.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share && items.size() != 0) {
            StringBuilder text = new StringBuilder();
            for (Object location : items) {
                if (text.length() != 0) text.append("\n\n");
                text.append(describe(location)).append("\nhttps://maps.google.com/?q=")
                        .append(getLatitude(location)).append(",").append(getLongitude(location));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            startActivity(Intent.createChooser(intent, LanguageUtils.passThrough("", "Share")));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
