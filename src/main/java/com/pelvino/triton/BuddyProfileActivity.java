package com.pelvino.triton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ProfileImageLoader;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialogs.ProfilePhotoChooser;
import com.pelvino.tritonsdk.MOCA_GROUP_ROLE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.io.File;

/**
 * Profile of a contact or a group, started with the contact in the extra "buddy_intent": picture,
 * name, number, status and presence, with chat, audio call and video call actions for a contact
 * and the participants for a group. A group owner can change the group picture; the picked image
 * comes back through MainActivity as onImageResult.
 */
public class BuddyProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onCreate and never cleared here; isShowing tells whether it is between onStart and
     * onStop.
     */
    private static BuddyProfileActivity instance;

    private ChatData.Contact contact;
    private boolean resumed = false;
    private boolean hasPhoto = false;

    private ImageView photoView;
    private TextView charView;
    private ProgressBar progressBar;
    private ImageView editPhotoView;
    private TextView nameText;
    private TextView numberText;
    private TextView statusText;
    private TextView presenceText;
    private TextView participantsText;
    private ImageView chatButton;
    private ImageView callButton;
    private ImageView videoButton;

    private ProfileImageLoader loadTask = null;

    public static BuddyProfileActivity getInstance() {
        return instance;
    }

    /**
     * True while the profile is shown; a non-null number or group id must also be the shown
     * contact's.
     */
    public static boolean isShowing(String number, String groupId) {
        if (instance == null || !instance.resumed || instance.contact == null) return false;
        return (number == null || instance.matches(number)) && (groupId == null || instance.matches(groupId));
    }

    public static boolean isViewingProfile(String number, String groupId) {
        return isShowing(number, groupId);
    }

    public static boolean isOpen(String number, String groupId) {
        return isShowing(number, groupId);
    }

    public static boolean isProfileShown(String number, String groupId) {
        return isShowing(number, groupId);
    }

    public static void closeProfile() {
        if (instance != null) instance.finish();
    }

    private boolean matches(String id) {
        return id.equals(contact.mobileNo) || id.equals(contact.groupId);
    }

    /**
     * Codes 1106 and 1107 (gallery, camera) send the picture to cropping with code 1111; the
     * cropped picture (or one given directly) becomes the group picture.
     */
    public void onImageResult(int requestCode, String mediaPath) {
        if (requestCode == 1106 || requestCode == 1107) {
            com.pelvino.triton.apputils.BitmapUtils.cropImage(this, 1111, contact.groupId, mediaPath,
                    Uri.fromFile(new File(MediaStorage.getTempDir(), "crop_customPic.png")));
        } else if (CallManager.setPicture(ChatData.Screen.BuddyProfile, contact.groupId, mediaPath)) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void loadPicture() {
        if (loadTask != null) loadTask.cancel(true);

        loadTask = new ProfileImageLoader(false, contact);
        loadTask.setViews(progressBar, photoView, charView, new ProfileImageLoader.ImageLoadCallback() {
            @Override
            public void onImageLoaded(boolean success, boolean photo, boolean initials) {
                if (success) {
                    hasPhoto = photo || initials;
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        loadTask.execute();
    }

    private void updateViews() {
        ChatData.Contact known = ChatManager.getInstance().getContactByNumber(contact.mobileNo);
        if (known != null) contact = known;
        contact.normalizeFields();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(contact.isGroup ? LanguageUtils.passThrough("D60", "Group info")
                    : LanguageUtils.passThrough("", "Buddy Profile"));
        }
        nameText.setText(contact.displayName);
        numberText.setText(contact.isPersonalDevice() ? TextUtils.join("\n", phoneLines()) : contact.mobileNo);
        numberText.setVisibility(contact.isGroup ? View.GONE : View.VISIBLE);
        statusText.setText(contact.statusText);
        statusText.setVisibility(TextUtils.isEmpty(contact.statusText) ? View.GONE : View.VISIBLE);

        boolean person = !contact.isGroup;
        presenceText.setText(person && !TextUtils.isEmpty(contact.presence)
                ? ChatManager.getInstance().getPresenceText(contact.presence) : "");
        callButton.setVisibility(person && !contact.isBlocked ? View.VISIBLE : View.GONE);
        videoButton.setVisibility(person && !contact.isBlocked ? View.VISIBLE : View.GONE);
        participantsText.setVisibility(person ? View.GONE : View.VISIBLE);
        editPhotoView.setVisibility(!person && contact.role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER
                && !contact.groupDisabled ? View.VISIBLE : View.GONE);
    }

    // A personal contact's numbers, "type: number" each; its mobileNo holds only its name.
    private String[] phoneLines() {
        String[] lines = new String[contact.phones.size()];
        for (int i = 0; i < lines.length; i++) lines[i] = contact.phones.get(i).type + ": " + contact.phones.get(i).number;
        return lines;
    }

    // A personal contact's call goes to the number picked from its list, as the dialer places it.
    private void callPersonal(final boolean video) {
        new AlertDialog.Builder(this).setItems(phoneLines(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CallManager.startCall(contact.phones.get(which).number, video, false, "pstncall");
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bpaIvChat:
                finish();
                MainActivity.getInstance().showScreen(ChatData.Screen.ChatView, contact);
                break;
            case R.id.bpaIvCall:
                if (contact.isPersonalDevice()) callPersonal(false);
                else CallManager.startCall(contact.mobileNo, false, false, "profile");
                break;
            case R.id.bpaIvVideo:
                if (contact.isPersonalDevice()) callPersonal(true);
                else CallManager.startCall(contact.mobileNo, true, false, "profile");
                break;
            case R.id.bpaTvParticipants:
                finish();
                MainActivity.getInstance().showScreen(ChatData.Screen.GroupParticipants, contact);
                break;
            case R.id.bpaIvEditPhoto:
                ProfilePhotoChooser.show(this, hasPhoto, contact);
                break;
            case R.id.bpaIvPhoto:
            case R.id.bpaTvChar:
                if (hasPhoto) {
                    finish();
                    MainActivity.getInstance().showScreen(ChatData.Screen.ProfileFullImage, contact);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buddy_profile);
        instance = this;

        Moca.instance().updateContext(this);
        ToastHelper.init(this);

        contact = (ChatData.Contact) getIntent().getSerializableExtra("buddy_intent");
        if (contact == null) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.bpaToolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(MainActivity.getPrimaryColor());
        getWindow().setStatusBarColor(MainActivity.getStatusBarColor());
        findViewById(R.id.bpaLlRoot).setBackgroundColor(MainActivity.getPageBackgroundColor());

        photoView = findViewById(R.id.bpaIvPhoto);
        charView = findViewById(R.id.bpaTvChar);
        progressBar = findViewById(R.id.bpaProgressBar);
        editPhotoView = findViewById(R.id.bpaIvEditPhoto);
        nameText = findViewById(R.id.bpaTvName);
        numberText = findViewById(R.id.bpaTvNumber);
        statusText = findViewById(R.id.bpaTvStatus);
        presenceText = findViewById(R.id.bpaTvPresence);
        participantsText = findViewById(R.id.bpaTvParticipants);
        chatButton = findViewById(R.id.bpaIvChat);
        callButton = findViewById(R.id.bpaIvCall);
        videoButton = findViewById(R.id.bpaIvVideo);

        participantsText.setText(LanguageUtils.passThrough("", "Participants"));

        chatButton.setColorFilter(MainActivity.selectedColor(false));
        callButton.setColorFilter(MainActivity.selectedColor(false));
        videoButton.setColorFilter(MainActivity.selectedColor(false));
        editPhotoView.setColorFilter(MainActivity.selectedColor(false));

        photoView.setOnClickListener(this);
        charView.setOnClickListener(this);
        editPhotoView.setOnClickListener(this);
        participantsText.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to MainActivity, which hands picked pictures back through onImageResult.
        MainActivity.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // MainActivity leaves the BuddyProfile screen too.
        MainActivity.getInstance().onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        resumed = true;
        updateViews();
        loadPicture();
    }

    @Override
    protected void onStop() {
        resumed = false;
        ProfilePhotoChooser.release();
        ProfilePhotoChooser.dismissConfirm();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onStop();
    }
}
