/*
 * Builds a fresh popup menu from a list of strings on each call to show, anchors it to a view, and
 * forwards the clicked item's text to the listener passed to that same call. The shown flag tracks
 * whether the last menu is still open: show sets it and the dismiss callback clears it.
 */
package com.pelvino.triton.filepicker;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shows a popup menu of string items and reports the selected item to a listener
 */
public class FilePopupMenu implements PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener {
    private PopupMenu menu = null;
    private Context context;
    private boolean shown = false;
    private FilePopupMenu.ItemListener listener = null;

    public void show(Context context, View v, ItemListener listener, ArrayList<String> items) {
        this.context = context;
        this.listener = listener;
        this.menu = new PopupMenu(this.context, v);
        this.menu.setOnMenuItemClickListener(this);
        this.menu.setOnDismissListener(this);
        this.addItems(items);
        this.menu.show();
        this.shown = true;
    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {
        this.shown = false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // show must have run first, because listener is only assigned there.
        this.listener.onPopupItemSelected(menuItem.toString());
        return true;
    }

    private void addItems(ArrayList<String> items) {
        final Iterator iterator = items.iterator();

        // Items appear in list order. Duplicate strings become separate entries that report the
        // same text.
        while(iterator.hasNext()) {
            String itemName = (String)iterator.next();
            this.menu.getMenu().add(itemName);
        }

    }

    public interface ItemListener {
        void onPopupItemSelected(String item);
    }
}
