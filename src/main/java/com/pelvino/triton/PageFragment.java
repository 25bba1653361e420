/*
 * Base fragment for the app's pages, tracking which ChatData.Screen each instance represents and
 * whether it is between onStart and onStop. A static activePage is shared by every instance.
 * onStart writes it for every page except the main tab pages, and setActivePage lets callers write
 * it as well. onAttach requires the host activity to implement OnFragmentSelectedListener and
 * reports this page to it. Subclasses override the no-op hooks for back presses, arguments and
 * picked files.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.List;

public class PageFragment extends Fragment {

    public interface OnFragmentSelectedListener {

        void onFragmentSelected(ChatData.Screen fragmentType);

    }

    protected ChatData.Screen page = ChatData.Screen.None;
    protected OnFragmentSelectedListener listener;

    /**
     * Static, so one value is shared across all PageFragment instances.
     */
    private static ChatData.Screen activePage = ChatData.Screen.None;

    public static void setActivePage(ChatData.Screen activePage) {
        PageFragment.activePage = activePage;
    }

    private static final String TAG = "bf";

    private boolean started = false;
    
    /**
     * True if the screen is either this fragment's own page or the shared active page.
     */
    public boolean matchesPage(ChatData.Screen page) {
        return page == this.page || page == PageFragment.activePage;
    }

    public void setStarted(boolean started) {

        this.started = started;

    }
    
    /**
     * Returns false only when the fragment is not started. A started fragment returns true whether
     * or not activePage equals its page.
     */
    public boolean isActivePage() {

        if (!(this.started == true && PageFragment.activePage == this.page)) {

            if (this.started == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Called by MainActivity on a back press while this page shows. A page that consumes the
     * press returns true; by default the press goes on to the previous page.
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * The object MainActivity.showScreen passes to the page. Pages that take one override this.
     */
    public void applyArguments(Object args) {
    }

    /**
     * The files the user picked for this page (onActivityResult). Pages that pick files override
     * this.
     */
    public void handlePickedUris(List<Uri> list, int resultCode) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the listener fails here with a ClassCastException
            // naming the activity.
            this.listener = (OnFragmentSelectedListener) activity;
        } catch (ClassCastException localClassCastException) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentSelectedListener");
        }
        // Reports this.page, so a subclass must set page before it is attached.
        this.listener.onFragmentSelected(this.page);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.started = true;

        // The main tab pages do not overwrite activePage; every other page becomes the active page
        // when it starts.
        switch (this.page) {
            case Chats:
            case Contacts:
            case Calls:
            case Conferences:
            case MyStatus:
                break;
            default:
                PageFragment.activePage = this.page;
                break;
        }
    }

    @Override
    public void onStop() {

        // started is cleared before super.onStop, so isActivePage reports false during the rest of
        // the stop.
        this.started = false;

        super.onStop();
    }
}
