/*
 * Shows the user's contacts in an expandable list split into three tabs: domain, personal and
 * device. Each refresh loads the current tab's list from ChatManager, can sort it by presence
 * rank, and hands it to ContactListAdapter together with the search state. The static currentTab
 * and sortEnabled values outlive any single fragment, and the static instance reference (set in
 * onAttach, cleared in onDetach) lets static callers such as toggleSort reach the attached
 * fragment. onCreateView finds the views, onStart binds listeners and refreshes, and onPause
 * collapses groups, closes the account dialog and saves the list state into ChatManager, which
 * refresh later restores.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsFragment extends PageFragment implements View.OnClickListener
{
    private final static String TAG34 = "x";
    /**
     * Starts false and is flipped only by toggleSort; being static, the setting carries over to
     * later fragment instances in the same process.
     */
    private static boolean sortEnabled;
    /**
     * Holds "domain", "personal" or "device". Being static, the last chosen tab reopens. Any other
     * value loads the domain list but leaves every tab grey.
     */
    private static String currentTab = "domain";
    private static ContactsFragment instance;
    private LinearLayout tabsLayout;
    private Handler handler = new Handler();
    /**
     * Built lazily in refresh, and rebuilt whenever the previously loaded list was empty.
     */
    private ContactListAdapter adapter = null;
    private TextView noResultsView;
    private ExpandableListView contactsList;
    private TextView emptyView;
    private Button addPersonalButton;
    /**
     * Whatever list ChatManager returned; sorting in loadContacts and clearing in reload(true) act
     * on that list object in place.
     */
    private List<ChatData.Contact> contacts = null;
    private boolean searching = false;
    private String query = "";
    /**
     * The account switcher dialog, kept so onPause can close it.
     */
    private Dialog dialog;
    private TextView domainTab, personalTab, deviceTab;

    private static class ContactComparator implements Comparator
    {
        // ascending by rank
        public int compareByRank(ChatData.Contact contact1, ChatData.Contact contact2)
        {
            // Presence rank 1 against rank 3 gives -2, so the rank 1 contact is placed first.
            return (contact1.getPresenceRank() - contact2.getPresenceRank());
        }

        @Override
        public int compare(Object object1, Object object2)
        {
            // The raw Comparator casts both arguments, so the sorted list must hold only
            // ChatData.Contact objects.
            return compareByRank(((ChatData.Contact)object1), (ChatData.Contact)object2);
        }
    }

    /**
     * Refreshes only when the fragment is attached and is the active page; otherwise the new
     * setting applies at the next refresh, from onStart or a tab click.
     */
    public static void toggleSort()
    {
        sortEnabled = !sortEnabled;

        if(instance != null && instance.isActivePage())
        {
            instance.refresh(currentTab);
        }
    }

    private void refresh(String tab)
    {
        // A list left empty by the last load forces a fresh adapter below. A null list, as on the
        // first call, keeps the current adapter.
        if(contacts != null && contacts.size()==0)
            adapter=null;

        if(adapter==null)
        {
            adapter = new ContactListAdapter(getActivity());
            contactsList.setAdapter(adapter);
            contactsList.setGroupIndicator(null);
        }

        // Must come before loadContacts, which picks the data source and the tab colours from
        // currentTab.
        currentTab = tab;

        loadContacts();

        // Any exception in this block, including the one contacts.size() throws when the loaded
        // list is null, is caught and the remaining steps are skipped.
        try {
            // The returned match count is used only to decide on the no-results message.
            int count = adapter.updateContacts(contacts, searching, query, false);

            // The message shows only for an active search with a non-empty query and zero matches;
            // for example, the query "ab" gives "No results found for 'ab'".
            if(searching && count == 0 && !query.isEmpty())
            {
                noResultsView.setVisibility(View.VISIBLE);
                noResultsView.setText(LanguageUtils.formatString("","No results found for '%s'", query));
            }
            else
            {
                // This makes the list visible again even after loadContacts hid it for an empty
                // source; the empty view is then set from the list size below.
                contactsList.setVisibility(View.VISIBLE);
                noResultsView.setVisibility(View.GONE);

                if(currentTab.equals("personal"))
                    addPersonalButton.setVisibility(View.VISIBLE);
                else
                    addPersonalButton.setVisibility(View.GONE);
            }

            // The runnable reads the adapter field when it runs, 250 ms later, so it notifies
            // whichever adapter is current at that moment.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    adapter.notifyDataSetChanged();
                }

            }, 250);

            emptyView.setVisibility(contacts.size() == 0 ? View.VISIBLE : View.GONE);

            // Restores the scroll and expansion state saved under this page by onPause or by a
            // group click.
            Parcelable state = ChatManager.getInstance().getParcelableState(page);
            if(state != null)
                contactsList.onRestoreInstanceState(state);
        }
        catch(Exception ex)
        {

        }
    }

    private static void setInstance(ContactsFragment instance)
    {
        ContactsFragment.instance = instance;
    }

    public static boolean isInstanceActive()
    {
        if(instance == null)
            return false;

        return instance.isActivePage();
    }

    public static ContactsFragment getInstance()
    {
        return instance;
    }

    public ContactsFragment()
    {
        // page is the key for this screen's saved list state in ChatManager.
        this.page = ChatData.Screen.Contacts;
    }

    /**
     * Called on every onStart; each setter replaces the previous listener, so listeners do not
     * pile up.
     */
    private void bindListeners()
    {
        domainTab.setOnClickListener(this);
        personalTab.setOnClickListener(this);
        deviceTab.setOnClickListener(this);

        addPersonalButton.setOnClickListener(this);

        contactsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id)
            {
                ChatData.Contact contact = adapter.getContact(groupPosition);

                // On the device tab the tap opens the dialer with the contact's number, and
                // personal-device contacts open their profile. Both paths return true, which stops
                // the group from expanding.
                if(currentTab.equals("device"))
                    MainActivity.getInstance().showScreen(ChatData.Screen.Dialer, contact.mobileNo);

                else if(contact.isPersonalDevice())
                    MainActivity.getInstance().showScreen(ChatData.Screen.BuddyProfile, contact);

                else
                {
                    // Saves the list state before returning false, so ExpandableListView goes on
                    // to expand or collapse the tapped group.
                    ChatManager.getInstance().putParcelableState(page, contactsList.onSaveInstanceState());

                    if(contact.isFavorite)
                    {
                    }
                    return false;
                }
                return true;
            }
        });

        contactsList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            // Each call to bindListeners creates a new listener, so this starts again at 0 after
            // every onStart.
            int previousGroup = 0;

            @Override
            public void onGroupExpand(int groupPosition)
            {
                // Keeps one group open at a time: expanding group 3 while group 1 is open
                // collapses group 1.
                if(previousGroup != -1)
                {
                    if (groupPosition != previousGroup)
                        contactsList.collapseGroup(previousGroup);
                }

                previousGroup = groupPosition;

            }
        });
    }

    private void loadContacts()
    {
        updateTabColors();

        // Unknown tab values fall through to default and load the domain list.
        switch(currentTab)
        {
            case "domain":
            default:
                contacts = ChatManager.getInstance().getUniqueContacts(false);
                break;

            case "personal":
                contacts = ChatManager.getInstance().getPersonalContacts();
                break;

            case "device":
                contacts = ChatManager.getInstance().getRecentContactsSnapshot();
                break;
        }

        // Hides the list and shows the empty view, then returns before sorting, since an empty or
        // null list has nothing to sort.
        if(contacts == null || contacts.size()==0)
        {
            contactsList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            noResultsView.setVisibility(View.GONE);
            return;
        }

        if(sortEnabled)
        {
            // Sorts the tab's list in place by ascending presence rank.
            Collections.sort(contacts, new ContactComparator());
        }
    }

    private void updateTabColors()
    {
        // The active tab gets the theme text colour in bold; the other two are light grey in the
        // normal typeface.
        domainTab.setTextColor(currentTab.equals("domain") ? MainActivity.getTextColor() : Color.LTGRAY);
        personalTab.setTextColor(currentTab.equals("personal") ? MainActivity.getTextColor() : Color.LTGRAY);
        deviceTab.setTextColor(currentTab.equals("device") ? MainActivity.getTextColor() : Color.LTGRAY);

        domainTab.setTypeface(currentTab.equals("domain") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        personalTab.setTypeface(currentTab.equals("personal") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        deviceTab.setTypeface(currentTab.equals("device") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /**
     * Does nothing when contacts is null; expects the group count to match its size.
     */
    private void collapseAll()
    {
        for(int i= 0; contacts != null && i<contacts.size(); i++)
            contactsList.collapseGroup(i);
    }

    private void dismissDialog()
    {
        if(dialog !=null)
        {
            if(dialog.isShowing())
                dialog.dismiss();

            // The reference is cleared even if the dialog was not showing, so later calls do
            // nothing.
            dialog = null;
        }
    }

    public void onPermissionResult(int requestCode)
    {
        // 2022 is the request code used by the device tab click. Clicking the tab again re-runs
        // the permission check and loads the tab if both permissions are now held.
        if(requestCode == 2022)
            deviceTab.performClick();
    }

    public void toggleDragMode(MenuItem item)
    {
        item.setChecked(!item.isChecked());
        // When the item is checked, a long press starts a drag with an empty plain-text clip and
        // the row itself as the drag shadow. Unchecking removes the listener.
        ContactsFragment.this.contactsList.setOnItemLongClickListener(!item.isChecked() ? null : new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                view.startDrag(ClipData.newPlainText("",""), new View.DragShadowBuilder(view), null, 0);
                return true;
            }
        });

        this.contactsList.setAdapter(this.adapter);
        adapter.notifyDataSetChanged();
    }

    public void onPresenceChanged(String eventObject, String number)
    {
        // Ignores any event other than "presence", and ignores empty numbers.
        if(eventObject == null || !eventObject.equals("presence") || TextUtils.isEmpty(number))
            return;

        boolean refresh = false;

        if(contacts == null)
            return;

        // Refreshes the whole tab only when the number exactly matches a loaded contact's
        // mobileNo; a change for a number outside the current tab leaves the list untouched.
        for(ChatData.Contact contact : contacts)
        {
            if(contact.mobileNo.equals(number))
            {
                refresh = true;
                break;
            }
        }

        if(refresh)
            refresh(currentTab);
    }

    public void reload(boolean reset)
    {
        if(reset)
        {
            // Emptying the list makes refresh see size 0 and rebuild the adapter before reloading.
            if(contacts != null && !contacts.isEmpty())
                contacts.clear();
        }

        refresh(currentTab);
    }

    public void search(boolean active, String query)
    {
        // Both values must be stored before refresh, which passes them to updateContacts.
        searching = active;
        this.query = query;

        refresh(currentTab);

        // Leaving search collapses every group.
        if(!searching)
            collapseAll();
    }

    public void showAccountSwitcher()
    {
        List<ChatData.LoginUser> accounts = MocaEventHandler.getInstance().getAccounts();

        // With fewer than two accounts there is nothing to switch to, so no dialog is shown.
        if(accounts.size() < 2)
            return;

        final List<ChatData.LoginUser> visible = new ArrayList<ChatData.LoginUser>();

        for(ChatData.LoginUser account : accounts)
        {
            if(MainActivity.isOwnAddress(account.getLoginId()))
                continue;

            visible.add(account);
        }

        final String[] names = new String[visible.size()];

        for(int i=0; i<visible.size(); i++)
        {
            ChatData.LoginUser account = visible.get(i);
            // Labels count from 1, e.g. "1) Name [number]". They are built in the same order as
            // visible, so the tapped index picks the matching account.
            names[i] = (i + 1) + ") " + account.displayName + " [" + account.mobileNo + "]";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setTitle(LanguageUtils.formatString("","Login as"));

        builder.setItems(names, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Moca is deactivated before switchUser. currentUser changes only when the switch
                // returns MOCA_STATUS_OK.
                MainActivity.getInstance().deactivateMoca();

                ChatData.LoginUser account = visible.get(which);

                MOCA_STATUS_CODE status = Moca.instance().switchUser(account.mobileNo);
                if(status == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    RegistrationFragment.currentUser = account;
            }
        });

        // Stored so onPause can close it; a touch outside the dialog cancels it.
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onAttach(Activity activity)
    {
        ContactsFragment.setInstance(this);
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Clears the reference only if it still points here, so a newer fragment that attached in
        // the meantime keeps its reference.
        if(instance == this)
            ContactsFragment.setInstance(null);
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.cntfTvTabDomain:
                refresh("domain");
                break;

            case R.id.cntfTvTabPersonal:
                refresh("personal");
                break;

            case R.id.cntfTvTabDevice:
                // Both read and write contacts permissions are needed. If either is missing, the
                // request is sent and the tab stays unchanged until onPermissionResult clicks it
                // again.
                if(!PermissionHelper.checkPermission(Permission.READ_CONTACTS, false) || !PermissionHelper.checkPermission(Permission.WRITE_CONTACTS, false))
                {
                    PermissionHelper.requestPermissions(2022, Permission.READ_CONTACTS, Permission.WRITE_CONTACTS);
                    return;
                }

                List<ChatData.Contact> deviceContacts = ChatManager.getInstance().getRecentContactsSnapshot();
                // Phone contacts are loaded only when the snapshot is an empty list, and stored
                // only if some were found; a null snapshot skips loading.
                if(deviceContacts != null && deviceContacts.size()==0)
                {
                    deviceContacts = AppUtils.loadPhoneContacts();
                    if(deviceContacts.size()!=0)
                        ChatManager.getInstance().setDeviceContacts(deviceContacts);
                }

                refresh("device");
                break;

            case R.id.cntfBtnAddPersonalContact:
                MainActivity.getInstance().openConversation(ChatData.Screen.AddPersonalContact);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.contacts_fragment, container, false);

        RelativeLayout rootHolder = (RelativeLayout)root.findViewById(R.id.cntfRlRoot);
        tabsLayout = (LinearLayout)root.findViewById(R.id.cntfLlTabs);
        domainTab = (TextView)root.findViewById(R.id.cntfTvTabDomain);
        personalTab = (TextView)root.findViewById(R.id.cntfTvTabPersonal);
        deviceTab = (TextView)root.findViewById(R.id.cntfTvTabDevice);
        contactsList = (ExpandableListView)root.findViewById(R.id.cntfLvContacts);
        noResultsView = (TextView)root.findViewById(R.id.cntfTvNoResultsFound);
        emptyView = (TextView)root.findViewById(R.id.cntfTvNoContacts);
        addPersonalButton = (Button)root.findViewById(R.id.cntfBtnAddPersonalContact);

        // With PSTN enabled, the three tabs share the row equally, each with weight 1 of 3 and an
        // end margin of 3; otherwise the tab bar is hidden, and currentTab keeps whatever value it
        // had.
        if(MainActivity.session.profile.isPstnEnabled) {
            tabsLayout.setWeightSum(3);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.setMarginEnd(3);

            domainTab.setLayoutParams(params);
            personalTab.setLayoutParams(params);
            deviceTab.setLayoutParams(params);
        }else{
            tabsLayout.setVisibility((View.GONE));
        }



        rootHolder.setBackgroundColor(MainActivity.getPageBackgroundColor());
        tabsLayout.setBackgroundColor(MainActivity.getPrimaryColor());
        contactsList.setBackgroundColor(MainActivity.getPageBackgroundColor());
        emptyView.setBackgroundColor(MainActivity.getPageBackgroundColor());

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_refresh:

                // Domain and personal start a sync through Moca without refreshing the list here.
                // The device tab reloads phone contacts and refreshes at once. Any other tab value
                // returns without doing anything.
                MOCA_STATUS_CODE status;

                if(currentTab.equals("domain"))
                    status = Moca.instance().syncContacts(true);

                else if(currentTab.equals("personal"))
                    status = Moca.instance().getPersonalContacts();

                else if(currentTab.equals("device"))
                {
                    List<ChatData.Contact> phoneContacts = AppUtils.loadPhoneContacts();
                    if(phoneContacts != null && phoneContacts.size()!=0)
                        ChatManager.getInstance().setDeviceContacts(phoneContacts);
                    refresh("device");
                    return true;
                }

                else
                    return true;

                // Only the domain and personal paths reach this check; a failed request shows a
                // toast.
                if(status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                    ToastHelper.showOnMainThread("Try again later.", -1);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Groups are collapsed before the state is saved, so the state restored later has no open
        // groups.
        collapseAll();
        dismissDialog();

        ChatManager.getInstance().putParcelableState(page, contactsList.onSaveInstanceState());
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Listeners are bound before the first refresh. collapseAll then closes any groups left
        // expanded by the restored state.
        bindListeners();

        refresh(currentTab);
        collapseAll();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
