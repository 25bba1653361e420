/*
 * Lets the user build a personal contact from a name plus one or more typed phone numbers, all
 * gathered in one MocaSettings.PersonalContact that persists across additions. The Add button
 * checks the input, appends a number and redraws the grouped number lists. Saving, through the
 * options menu or the hidden Save button, checks again, folds in any number still in the field,
 * hands the contact to Moca, refreshes personal contacts and opens the buddy profile screen. A
 * static instance set in onAttach lets other code ask whether this page is active, and an unsaved
 * flag turns a back press into a discard confirmation dialog.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

public class AddPersonalContactFragment extends PageFragment
	implements View.OnClickListener
{
    @SuppressWarnings("unused")
	private static final String TAG = "c";
    private EditText nameField;

    private EditText phoneField;
    private Spinner contactTypeSpinner;
    /**
     * Accumulates the name and every number added on this fragment; the shown code never replaces
     * it, so numbers from earlier additions stay even after a successful save.
     */
    private MocaSettings.PersonalContact contact = new MocaSettings.PersonalContact();

    private TextView homeHeader;
    private TextView workHeader;
    private TextView mobileHeader;
    private TextView otherHeader;
    private LinearLayout detailContainer;
    private LinearLayout homeContainer;
    private LinearLayout workContainer;
    private LinearLayout mobileContainer;
    private LinearLayout otherContainer;
    /**
     * Starts true so a fresh page can be left without a prompt; addPhoneNumber clears it, a
     * successful save or the Yes choice in the discard dialog sets it again, and handleBackPressed
     * reads it.
     */
    private boolean saved = true;
    /**
     * Kept so confirmDiscard can avoid opening a second dialog and dismissDiscardDialog can close
     * it; dismissDiscardDialog sets it back to null.
     */
    private AlertDialog discardDialog = null;

    //	static reference
    private static AddPersonalContactFragment instance = null;

    private static void setInstance(AddPersonalContactFragment f) {
        instance = f;
    }

    /**
     * False until some fragment has attached; after that it defers to isActivePage of the most
     * recently attached instance.
     */
    public static boolean isActive() {
        if (instance != null) {
            return instance.isActivePage();
        } else {
            return false;
        }
    }

    public static AddPersonalContactFragment getInstance() {
        return instance;
    }

    public AddPersonalContactFragment() {
        // The page value also supplies the ordinal passed to ToastHelper with every message shown
        // here.
        page = ChatData.Screen.AddPersonalContact;
    }

    // handle modified behavior for back press
    public boolean handleBackPressed() {
        // Returning true tells the caller the back press was consumed. For example, after one Add,
        // saved is false, so the first back press opens the dialog instead of leaving.
        if(!saved) {
            confirmDiscard();
            return true;
        }

        return false;
    }
    /**
     * Returns a message for the user, or null on success. The checks run in order: a name is
     * required, the name must equal the one fixed by an earlier addition, and a number is
     * required. For example, after adding a number under one name, changing the name field and
     * pressing Add returns the mismatch message and adds nothing.
     */
    private String addPhoneNumber() {
        String number = phoneField.getText().toString();
        // The type is the spinner's label text, such as "Home", which updateDetailViews later
        // matches case-insensitively.
        String type = contactTypeSpinner.getSelectedItem().toString();
        String name = nameField.getText().toString();

        if(TextUtils.isEmpty(name))
            return LanguageUtils.passThrough("", "Enter valid name");

        if(!TextUtils.isEmpty(contact.displayName) && !contact.displayName.equals(name))
            return LanguageUtils.passThrough("", "Name mismatch with current contact");

        if(TextUtils.isEmpty(number))
            return LanguageUtils.passThrough("", "Enter valid phone");

        // The name is fixed on the first successful addition; later additions only pass the
        // mismatch check while it stays the same.
        contact.displayName = nameField.getText().toString();
        MocaSettings.PhoneInfo pInfo = new MocaSettings.PhoneInfo(type, number);
        contact.add(pInfo);

        // Marked dirty as soon as a number is added locally, before anything is sent to Moca, so
        // back navigation prompts.
        saved = false;

        updateDetailViews();

        // Only the number and type are reset; the name stays so further numbers go to the same
        // contact.
        clearPhoneInput();

        return null;
    }

    /**
     * Returns a message or null. A number still typed in the field is added first through
     * addPhoneNumber, so the user can save without pressing Add. With an empty field, the contact
     * must already hold at least one number.
     */
    private String saveContact() {
        String displayName = nameField.getText().toString();
        String number = phoneField.getText().toString();

        if(TextUtils.isEmpty(displayName))
            return LanguageUtils.passThrough("", "Enter valid name");

        if(!TextUtils.isEmpty(contact.displayName) && !contact.displayName.equals(displayName))
            return LanguageUtils.passThrough("", "Name mismatch with current contact");

        // Example: the name is filled, the field holds a number and no numbers were added before;
        // addPhoneNumber adds it and clears the field, and the save goes ahead with one number.
        if(!TextUtils.isEmpty(number)) {
            String s = addPhoneNumber();
            if (!TextUtils.isEmpty(s)) {
                return s;
            }
        } else if(contact.numbers.size() == 0)
            return LanguageUtils.passThrough("", "Enter valid phone");

        contact.displayName = nameField.getText().toString();

        // Only an OK status marks the page saved; any other status leaves saved false and returns
        // the retry message, with the added numbers kept for another attempt.
        if(Moca.instance().addPersonalContact(contact) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            saved = true;

            // Builds a ChatData.Contact copy of the stored entry for the profile screen, with each
            // phone wrapped as a PhoneEntry and the category set to personal.
            ChatData.Contact personalContact = new ChatData.Contact();
            personalContact.displayName = contact.displayName;
            personalContact.highlightedName = personalContact.displayName;
            for(MocaSettings.PhoneInfo pInfo : contact.numbers) {
                ChatData.Contact.PhoneEntry entry = new ChatData.Contact.PhoneEntry(pInfo);
                personalContact.phones.add(entry);
            }

            personalContact.setCategory("personal");

            MainActivity.getInstance().showScreen(ChatData.Screen.BuddyProfile, personalContact);

        } else {
            return LanguageUtils.passThrough("W107", "Unable to process. Try again later");
        }

        return null;
    }

    private void clearPhoneInput() {
        phoneField.setText("");
        // Position 0 is the first spinner label, Home.
        contactTypeSpinner.setSelection(0);
    }

    /**
     * Rebuilds the four grouped lists from scratch on each call, so calling it after every
     * addition never duplicates rows. This method only ever shows headers and never hides them.
     */
    private void updateDetailViews() {
        // With no numbers, the whole detail block stays hidden, as onCreateView leaves it.
        if(contact.numbers.size() > 0) {
            detailContainer.setVisibility(View.VISIBLE);
            detailContainer.setBackgroundColor(MainActivity.getSecondaryColor());

            homeContainer.removeAllViews();
            workContainer.removeAllViews();
            mobileContainer.removeAllViews();
            otherContainer.removeAllViews();

            for(int i = 0; i < contact.numbers.size(); i++) {
                MocaSettings.PhoneInfo pInfo = contact.numbers.get(i);

                TextView number = new TextView(MainActivity.getInstance());
                number.setText(pInfo.number);
                number.setTextSize(20.0f);

                // Matching lower-cases the type, so the spinner's "Mobile" goes to the mobile
                // group; any type other than mobile, work or home goes to Other.
                switch(pInfo.type.toLowerCase()) {
                    case "mobile":
                        mobileHeader.setVisibility(View.VISIBLE);
                        mobileContainer.addView(number);
                        break;
                    case "work":
                        workHeader.setVisibility(View.VISIBLE);
                        workContainer.addView(number);
                        break;
                    case "home":
                        homeHeader.setVisibility(View.VISIBLE);
                        homeContainer.addView(number);
                        break;
                    default:
                        otherHeader.setVisibility(View.VISIBLE);
                        otherContainer.addView(number);
                        break;
                }
            }
        } else
            detailContainer.setVisibility(View.GONE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu item with id action_schedule_meeting_create is reused as this page's Save
        // action by showing it and changing its title.
        MenuItem save = menu.findItem(R.id.action_schedule_meeting_create);
        save.setVisible(true).setTitle(LanguageUtils.passThrough("", "Save"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An empty result from saveContact means the contact was stored. Personal contacts are
        // then fetched again, and only a failure of that fetch becomes a toast. Any message from
        // saveContact is shown as a toast as well. Other items go to the superclass.
        switch(item.getItemId()) {
            case R.id.action_schedule_meeting_create:
                String ret = saveContact();
                if(TextUtils.isEmpty(ret)) {
                    MOCA_STATUS_CODE status = Moca.instance().getPersonalContacts();

                    if(status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        ret = LanguageUtils.passThrough("W107", "Unable to process. Try again later");
                    } else
                        return true;
                }

                ToastHelper.showOnMainThread(ret, page.ordinal());

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Add shows a toast only when addPhoneNumber returned a message; Save takes the same path as
     * the menu action.
     */
    @Override
    public void onClick(View v) {
        String result = null;
        switch(v.getId()) {
            case R.id.apcfBtnAdd:
                result = addPhoneNumber();
                if (!TextUtils.isEmpty(result))
                    ToastHelper.showOnMainThread(result, page.ordinal());
                break;
            case R.id.apcfBtnSave:
                result = saveContact();
                if(TextUtils.isEmpty(result)) {
                    MOCA_STATUS_CODE status = Moca.instance().getPersonalContacts();

                    if(status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        result = LanguageUtils.passThrough("W107", "Unable to process. Try again later");
                    } else
                        return;
                }

                ToastHelper.showOnMainThread(result, page.ordinal());
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Registered before the superclass attach, so isActive and getInstance see this fragment
        // from then on.
        setInstance(this);
        super.onAttach(activity);
    }

    /**
     * Binds every view that addPhoneNumber, saveContact and updateDetailViews later use, so those
     * methods depend on this having run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView =
                inflater.inflate(R.layout.add_personal_contact_fragment, container, false);

        ScrollView rootScrollView = (ScrollView) rootView.findViewById(R.id.apcfSvRoot);
        rootScrollView.setBackgroundColor(MainActivity.getPageBackgroundColor());

        nameField = (EditText) rootView.findViewById(R.id.apcfEtDisplayName);

        phoneField = (EditText) rootView.findViewById(R.id.apcfEtPhone);

        contactTypeSpinner = (Spinner) rootView.findViewById(R.id.apcfSpContactType);
        // The order of the labels fixes the spinner positions: 0 Home, 1 Work, 2 Mobile, 3 Other.
        List<String> typeLabels = new ArrayList<String>();
        typeLabels.add("Home");
        typeLabels.add("Work");
        typeLabels.add("Mobile");
        typeLabels.add("Other");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                MainActivity.getInstance(), android.R.layout.simple_spinner_item, typeLabels);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        contactTypeSpinner.setAdapter(dataAdapter);

        Button btnAdd = (Button) rootView.findViewById(R.id.apcfBtnAdd);

        detailContainer = (LinearLayout) rootView.findViewById(R.id.apcfLlDetailContainer);
        // Hidden until updateDetailViews has at least one number to show.
        detailContainer.setVisibility(View.GONE);

        homeHeader = (TextView) rootView.findViewById(R.id.apcfTvDetailHeaderHome);
        workHeader = (TextView) rootView.findViewById(R.id.apcfTvDetailHeaderWork);
        mobileHeader = (TextView) rootView.findViewById(R.id.apcfTvDetailHeaderMobile);
        otherHeader = (TextView) rootView.findViewById(R.id.apcfTvDetailHeaderOther);

        homeContainer = (LinearLayout) rootView.findViewById(R.id.apcfLlContainerHome);
        workContainer = (LinearLayout) rootView.findViewById(R.id.apcfLlContainerWork);
        mobileContainer = (LinearLayout) rootView.findViewById(R.id.apcfLlContainerMobile);
        otherContainer = (LinearLayout) rootView.findViewById(R.id.apcfLlContainerOther);

        Button btnSave = (Button) rootView.findViewById(R.id.apcfBtnSave);
        // The Save button is hidden, so saving is reached through the options menu, though the
        // button's click handler is still registered.
        btnSave.setVisibility(View.GONE);

        btnAdd.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        return rootView;
    }

    /**
     * Returns early while a discard dialog is showing, so repeated back presses open only one. Yes
     * discards by marking the page saved and repeating the back press, while No only closes the
     * dialog and stays on the page.
     */
    private void confirmDiscard() {
        if(discardDialog != null && discardDialog.isShowing()){
            return;
        }

        boolean cancelable = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());

        builder.setTitle(LanguageUtils.passThrough("", "Discard changes?"));
        builder.setMessage(LanguageUtils.passThrough("", "Are you sure want to discard changes"));
        builder.setPositiveButton(LanguageUtils.passThrough("D19", "Yes"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDiscardDialog();
                        // saved must be set before onBackPressed, so handleBackPressed returns false
                        // and navigation proceeds instead of reopening this dialog.
                        saved = true;
                        MainActivity.getInstance().onBackPressed();
                    }
                });
        builder.setNegativeButton(LanguageUtils.passThrough("D18", "No"),
                new DialogInterface.OnClickListener()  {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDiscardDialog();
                    }
                });

        discardDialog = builder.create();

        // Because the dialog is cancelable, the back key closes it like No, but discardDialog is
        // not set to null in that case.
        discardDialog.setCancelable(cancelable);
        discardDialog.show();
    }

    /**
     * Dismisses only when the dialog is showing, but always drops the reference.
     */
    private void dismissDiscardDialog() {
        if(discardDialog != null) {
            if(discardDialog.isShowing())
                discardDialog.dismiss();
            discardDialog = null;
        }
    }
}
