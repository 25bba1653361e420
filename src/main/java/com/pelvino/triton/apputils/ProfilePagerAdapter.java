/*
 * Supplies view pager pages from a page count and title array fixed at construction. In the
 * profile gallery mode it builds two gallery pages, one including all items and one not. In any
 * other mode it maps positions 0 to 4 to five different fragment screens.
 */
package com.pelvino.triton.apputils;

import android.app.Fragment;
import android.app.FragmentManager;

import com.pelvino.triton.CallsFragment;
import com.pelvino.triton.CallsFragment2;
import com.pelvino.triton.ChatData;
import com.pelvino.triton.ChatsFragment;
import com.pelvino.triton.ContactMapFragment;
import com.pelvino.triton.GalleryFragment;
import com.pelvino.triton.mystatus.MyStatusFragment;

public class ProfilePagerAdapter extends androidx.legacy.app.FragmentStatePagerAdapter {

    private static final String TAG = "an";

    private CharSequence[] titles;
    private int count;
    private ChatData.Screen mode;

    /**
     * These hold the gallery pages most recently created for positions 0 and 1; each getItem call
     * for those positions replaces them.
     */
    private GalleryFragment firstFragment, secondFragment;

    public ProfilePagerAdapter(FragmentManager fm, ChatData.Screen mode, CharSequence[] titles, int count) {
        super(fm);

        this.mode = mode;
        this.titles = titles;
        this.count = count;
    }

    /**
     * Positions other than 0 and 1 yield null.
     */
    private Fragment createGalleryFragment(int postion) {

        Fragment fragment = null;

        switch (postion) {
            case 0:
                firstFragment = new GalleryFragment();
                fragment = (Fragment) firstFragment;
                firstFragment.setIncludeAll(true);
                break;

            case 1:
                secondFragment = new GalleryFragment();
                fragment = (Fragment) secondFragment;
                ((GalleryFragment) fragment).setIncludeAll(false);
                break;
        }

        return fragment;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;

        if (mode == ChatData.Screen.ProfileGallery) {
            fragment = createGalleryFragment(position);
        } else {

            switch (position) {

                case 0:
                    fragment = new CallsFragment2();
                    break;

                case 1:
                    fragment = new CallsFragment();
                    break;

                case 2:
                    fragment = new MyStatusFragment();
                    break;

                case 3:
                    fragment = new ChatsFragment();
                    break;

                case 4:
                    fragment = new ContactMapFragment();
                    break;
            }
        }

        return fragment;
    }

    /**
     * The page count comes only from the constructor argument, not from how many positions getItem
     * can build.
     */
    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are read by position, so the array needs at least count entries or this throws.
        return titles[position];
    }
}
