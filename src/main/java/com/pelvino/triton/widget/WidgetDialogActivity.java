/*
 * Transparent activity that shows a contact card dialog for a widget or a given contact and
 * forwards the chosen action to MainActivity. onCreate reads WIDGET_ID, IS_GROUP and CONTACT_ID
 * from the launching intent. showContactDialog then loads the contact, fills in the avatar and
 * name, and shows the dialog, or finishes at once when no contact is found. Tapping any of the
 * five card views sets an action string and starts MainActivity with the widget id, contact id and
 * action. Dismissing the dialog finishes this activity through its dismiss listener.
 */
package com.pelvino.triton.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvino.triton.ChatData.Contact;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.mursal.R;

import java.util.ArrayList;

public class WidgetDialogActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "WidgetDialogActivity";

    /**
     * A valid widget id makes the contact come from that widget's saved entry; otherwise contactId
     * is used.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private String contactId = null;
    private Contact contact;
    /**
     * Starts as "NONE"; a click on any of the five wired views overwrites it before it is sent.
     */
    private String action = "NONE";
    private boolean isGroup = false;

    private AlertDialog dialog;
    private static WidgetDialogActivity instance;

    private static void setInstance(WidgetDialogActivity instance){
        WidgetDialogActivity.instance = instance;
    }

    private static WidgetDialogActivity getInstance(){
        return instance;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInstance(this);

        // Window features must be requested before any content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScreenUtils.init(this, getResources().getString(R.string.screen_size));
        BitmapUtils.setContext(getInstance());
        AppPrefs.init(getInstance());
        // A transparent window leaves only the dialog visible over whatever was on screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Intent starterIntent = getIntent();
        widgetId = starterIntent.getIntExtra("WIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID);
        isGroup = starterIntent.getBooleanExtra("IS_GROUP", false);
        contactId = starterIntent.getStringExtra("CONTACT_ID");

        showContactDialog();
    }

    private void showContactDialog() {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        // The widget id takes precedence; a contact id is looked up with widget id 0, and with
        // neither the list stays empty and no dialog is built.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            contacts = AppPrefs.loadContactsForWidget(this, widgetId, null);
        }
        else if (!TextUtils.isEmpty(contactId)) {
            contacts = AppPrefs.loadContactsForWidget(this, 0, contactId);
        }

        if (contacts != null) {
            if (contacts.size() != 0) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                View promptsView = layoutInflater.inflate(R.layout.contact_widget_dialog, null);
                ImageView avatarIv = (ImageView) promptsView.findViewById(R.id.cpdIvImage);

                ImageView moreBtn = (ImageView) promptsView.findViewById(R.id.cpdIvMore);
                ImageView msgBtn = (ImageView) promptsView.findViewById(R.id.cpdIvChat);
                ImageView audioCallBtn = (ImageView) promptsView.findViewById(R.id.cpdIvCall);
                audioCallBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ImageView videoCallBtn = (ImageView) promptsView.findViewById(R.id.cpdIvVideo);

                TextView displayName = (TextView) promptsView.findViewById(R.id.cpdTvDisplayName);

                avatarIv.setOnClickListener(this);
                moreBtn.setOnClickListener(this);
                msgBtn.setOnClickListener(this);
                audioCallBtn.setOnClickListener(this);
                videoCallBtn.setOnClickListener(this);

                if (contacts.size() != 0) {
                    contact = contacts.get(0);
                }

                if (contact != null) {
                    // photoUri is preferred over downloadPath, and either may be a file path or a
                    // URI string.
                    String imgPath = null;
                    if (contact.photoUri != null) {
                        imgPath = contact.photoUri;
                    }
                    else if (contact.downloadPath != null) {
                        imgPath = contact.downloadPath;
                    }

                    Bitmap bm = null;
                    if (imgPath != null) {
                        if (BitmapUtils.isImageFile(imgPath)) {
                            bm = BitmapUtils.decodeSampledFile(imgPath, -1, -1);
                        }
                        else {
                            bm = BitmapUtils.loadBitmapFromUri(Uri.parse(imgPath));
                        }
                    }
                    // A null bitmap leaves the avatar view empty.
                    avatarIv.setImageBitmap(bm);

                    // Falls back from display name to mobile number; with neither, the name view
                    // is set to null.
                    String name = null;
                    if (contact.displayName != null) {
                        name = contact.displayName;
                    }
                    else if (contact.mobileNo != null) {
                        name = contact.mobileNo;
                    }
                    displayName.setText(name);
                }

                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);

                // However the dialog closes, the activity finishes with it.
                alertDialogBuilder.setView(promptsView).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        finish();
                    }
                });

                dialog = alertDialogBuilder.create();
                dialog.show();
                // The decor background is cleared after show, once the dialog's window has been
                // set up.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
        // Covers a null or empty contact list, so the activity never stays open with nothing on
        // screen.
        if (dialog == null) {
            finish();
        }
    }

    /**
     * Clearing the field makes repeat calls do nothing; the dismiss fires the listener, which
     * finishes the activity.
     */
    private void dismissDialog(){
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.cpdIvImage: {
                action = "PHOTO";

                break;
            }

            case R.id.cpdIvMore: {
                action = "INFO";

                break;
            }

            case R.id.cpdIvChat: {
                action = "CHAT";

                break;
            }

            case R.id.cpdIvCall: {
                action = "AUDIO";

                break;
            }

            case R.id.cpdIvVideo: {
                action = "VIDEO";

                break;
            }
        }

            // contactId is null when launched from the widget, and widgetId is invalid when
            // launched with a contact id.
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra("WIDGET_ID", widgetId);
            mainIntent.putExtra("CONTACT_ID", contactId);
            mainIntent.putExtra("IS_FROM_WIDGET", true);
            mainIntent.putExtra("WIDGET_ACTION", action);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The dialog is dismissed before MainActivity starts, so this activity finishes
            // through the dismiss listener while the main screen opens.
            dismissDialog();
            startActivity(mainIntent);

    }

}
