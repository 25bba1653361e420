/*
 * Lets the user manage a list of predefined text labels. It shows them in a ListView through
 * StatusListAdapter, edits or adds one through a single-line text bar, and deletes unlocked ones.
 * The working list items is reloaded from PredefinedTextPanel in onStart, and each add, replace or
 * delete is applied both to items and to PredefinedTextPanel. The fields editing and editingIndex
 * carry the row picked by a tap over to the done button, which then replaces that row instead of
 * adding a new one. A static instance, set on attach, lets other code ask whether this page is
 * active.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.drawing.PredefinedTextPanel;
import com.mursal.R;

import java.util.ArrayList;
import java.util.Iterator;

public class PredefinedFragment extends PageFragment
{
    private static final String TAG = "ar";
    /**
     * Set in onAttach and not cleared here, so it can point at a fragment whose page is no longer
     * showing; isActive checks isActivePage for that reason.
     */
    private static PredefinedFragment instance = null;

    /**
     * True while the text bar holds a tapped existing label; editingIndex is then that label's
     * position in items, and the done button removes the row at that position.
     */
    private boolean editing = false;
    private int editingIndex = -1;

    private StatusListAdapter adapter = null;
    private EditText editText;
    private ListView listView;
    private RelativeLayout rootLayout;
    private RelativeLayout predefinedHolder;
    private RelativeLayout titleHolder;
    private ImageView doneButton;

    private ArrayList<ChatData.PredefinedItem> items = null;

    public static PredefinedFragment getInstance()
    {
        return instance;
    }

    public static boolean isActive()
    {
        if (instance == null)
        {
            return false;
        }

        return instance.isActivePage();
    }

    private static void setInstance(PredefinedFragment _instance)
    {
        instance = _instance;
    }

    interface RemoveListener
    {
        void onRemoved(String key, ChatData.PredefinedItem removed);
    }

    /**
     * Needs listView and editText, so it must run after onCreateView. The adapter is made once and
     * reused; each call hands it the current items and a fresh remove listener, rebinds the row
     * click and resets the header.
     */
    private void refreshList()
    {
        if (adapter == null)
        {
            adapter = new StatusListAdapter(getActivity());
            listView.setAdapter(adapter);
        }

        adapter.setItems(items, new RemoveListener()
        {
            @Override
            public void onRemoved(String id, ChatData.PredefinedItem removed)
            {
                editText.setText("");
                titleHolder.setVisibility(View.GONE);

                // By now the adapter has dropped the row from its own list. This removes the same
                // entry from items by key and tells PredefinedTextPanel only when one was found,
                // so a key absent from items changes nothing there.
                boolean found = false;

                Iterator<ChatData.PredefinedItem> iter = items.iterator();
                while (iter.hasNext())
                {
                    ChatData.PredefinedItem item = iter.next();
                    if (item.key.equals(removed.key))
                    {
                        // The break right after the removal means the iterator is never advanced
                        // once the list has changed.
                        items.remove(item);
                        found = true;
                        break;
                    }
                }

                if (found)
                {
                    PredefinedTextPanel.removeLabel(removed, true);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                ChatData.PredefinedItem selected = items.get(position);
                // Locked rows cannot be edited, so tapping one clears and hides the text bar.
                if (selected.locked)
                {
                    editText.setText("");
                    titleHolder.setVisibility(View.GONE);
                    return;
                }

                titleHolder.setVisibility(View.VISIBLE);
                editText.setText(selected.label);

                // Marks the tapped row selected by key and stops at it, leaving editing true and
                // editingIndex at its position; for example, tapping the second of three labels
                // gives editingIndex 1.
                for (int i = 0; i < items.size(); ++i)
                {
                    ChatData.PredefinedItem item = items.get(i);
                    item.selected = item.key.equals(selected.key);
                    editing = item.selected;

                    if (editing)
                    {
                        editingIndex = i;
                        break;
                    }
                }
            }
        });

        MainActivity.getInstance().setHeader("Predefined Text", null);
    }

    /**
     * Returns true when back was consumed by hiding an open text bar, and false so the caller
     * handles it.
     */
    public boolean handleBackPressed()
    {
        if (titleHolder.getVisibility() == View.VISIBLE)
        {
            titleHolder.setVisibility(View.GONE);
            return true;
        }

        return false;
    }

    @Override
    public void onAttach(Activity activity)
    {
        // Registers before calling super, so getInstance is set as soon as the fragment attaches.
        setInstance(this);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.predefined_fragment, container, false);

        editText = (EditText) rootView.findViewById(R.id.pfEtPredefined);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.pfRlRoot);
        listView = (ListView) rootView.findViewById(R.id.pfLvPredefined);
        titleHolder = (RelativeLayout) rootView.findViewById(R.id.pfRlTitleHolder);
        doneButton = (ImageView) rootView.findViewById(R.id.pfIvPredefinedDone);
        predefinedHolder = (RelativeLayout) rootView.findViewById(R.id.pfRlPredefinedHolder);

        rootLayout.setBackgroundColor(MainActivity.getSecondaryColor());

        editText.setSingleLine();
        // Labels are kept to one line of at most 128 characters.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });

        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppUtils.hideKeyboard(editText);

                String predefinedName = editText.getText().toString();

                if (TextUtils.isEmpty(predefinedName))
                {
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("W195", "Please enter text"), -1);
                    return;
                }

                // The duplicate check runs before the edited row is removed, so saving a label
                // unchanged also reports Already Exists.
                for (int i = 0; i < items.size(); ++i)
                {
                    ChatData.PredefinedItem item = items.get(i);

                    if (predefinedName.equals(item.label))
                    {
                        ToastHelper.showOnMainThread(LanguageUtils.passThrough("W254", "Already Exists"), -1);
                        return;
                    }
                }

                // When editing, the old row is taken out at editingIndex and passed with the new
                // one to replaceLabel; when adding, oldItem stays null. Example: with items [Busy,
                // Driving], tapping Busy and saving At work gives [At work, Driving].
                ChatData.PredefinedItem oldItem = null;
                if (editing)
                {
                    oldItem = items.remove(editingIndex);
                    editing = false;
                }

                ChatData.PredefinedItem newItem = PredefinedTextPanel.buildLabel("", predefinedName, false);
                PredefinedTextPanel.replaceLabel(oldItem, newItem);

                editText.setText("");
                titleHolder.setVisibility(View.GONE);

                // New and replaced labels always go to the top of the list.
                items.add(0, newItem);

                refreshList();
            }
        });

        titleHolder.setBackgroundColor(MainActivity.getPageBackgroundColor());
        predefinedHolder.setBackgroundColor(MainActivity.getPageBackgroundColor());
        doneButton.setColorFilter(MainActivity.selectedColor(false));

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_add_predefine_text)
        {
            // Clearing editing makes the next done press add a new label rather than replace the
            // last tapped one.
            editing = false;
            editText.setText("");
            titleHolder.setVisibility(View.VISIBLE);
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        Drawable drawable = BitmapUtils.loadTintedDrawable(R.drawable.ic_plus, -1, MainActivity.selectedColor(true));
        menu.findItem(R.id.action_add_predefine_text).setIcon(drawable).setVisible(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reloaded on every start, so the list follows PredefinedTextPanel each time the page
        // comes back.
        items = PredefinedTextPanel.copyLabels();

        AppUtils.hideCurrentKeyboard();

        refreshList();
    }
}
