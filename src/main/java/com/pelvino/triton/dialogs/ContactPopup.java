/*
 * Shows a dialog with a contact's or group's name, picture and action buttons: chat, voice call,
 * video call and more, or a single join button when a meeting is given. show() builds the dialog
 * through createView(), which finds the views, calls bindContact(true) to fill in the name and
 * picture, picks the button set and computes popupWidth, which show() then uses to size the
 * window. Button taps pass through AnimationClickHelper to onAnimationEvent, which dismisses the
 * dialog and opens the matching call, chat or profile screen. The static fields remember the last
 * popup shown so that dismissIfShowing can find it by contact key or phone.
 */
package com.pelvino.triton.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.BuddyProfileActivity;
import com.pelvino.triton.CallManager;
import com.pelvino.triton.ChatData;
import com.pelvino.triton.ChatManager;
import com.pelvino.triton.ContactMapFragment;
import com.pelvino.triton.ContactsPickerFragment;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.AnimationClickHelper;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

public class ContactPopup implements View.OnClickListener, AnimationClickHelper.AnimationCallback {
    private static final String TAG = ContactPopup.class.getSimpleName();
    /**
     * Side length in pixels used for the default icon or initials view when no picture loads; it
     * is computed once, when the class loads, from 200 dp.
     */
    private static final int avatarSize = ScreenUtils.dpToPx(200);

    /**
     * show() sets these to the last popup shown, with its contact key and phone. Within this class
     * nothing clears them; dismiss() only drops the dialog.
     */
    private static ContactPopup currentInstance;
    private static String shownContactKey;
    private static String shownPhone;
    private String contactKey;

    private Context context;
    private TextView displayNameView;
    private ImageView groupIndicator;
    private ImageView imageView;
    private TextView initialView;
    /**
     * Pixel width set at the end of createView(); show() uses it for both the window width and the
     * window height.
     */
    private int popupWidth;

    private Dialog dialog = null;
    private ChatData.Contact contact;

    /**
     * When non-null, the popup shows only the join button, and a tap passes this meeting to
     * CallManager.joinMeeting.
     */
    private ChatData.Meeting joinAction = null;

    /**
     * Acts only while the remembered popup's dialog is showing. On a match it binds the same
     * contact object again with refresh false, so the name and picture are rebuilt from the stored
     * fields without querying Moca; the dialog stays open.
     */
    public static void dismissIfShowing(String contactKey, String phone)
    {
        if (currentInstance == null || currentInstance.dialog == null)
            return;

        if (!currentInstance.dialog.isShowing())
            return;

        boolean shouldDismiss = false;

        // When both keys are non-null, only the keys are compared. Otherwise the phones decide.
        // For example, a shown key "k" and a given key "j" never match, even if the phones are
        // equal.
        if (shownContactKey == null || contactKey == null)
        {
            if (shownPhone != null && phone != null && shownPhone.equals(phone))
                shouldDismiss = true;
        }
        else
        {
            if (shownContactKey.equals(contactKey))
                shouldDismiss = true;
        }

        if (shouldDismiss)
            currentInstance.bindContact(false);
    }

    /**
     * Fills in the name, the group indicator and the picture. Picture sources are tried in order:
     * a file path, then a photo URI. If neither gives a bitmap, it falls back to a group icon, the
     * name's initials, or a generic profile icon, in that order.
     */
    private void bindContact(boolean refresh) {
        // A popup built without a contact resolves it from contactKey through ChatManager. If that
        // finds nothing, the method returns without touching any view.
        if (contact == null) {
            if (!TextUtils.isEmpty(contactKey)) {
                contact = ChatManager.getInstance().getContactByNumber(ChatManager.toGroupId(contactKey));
            } else if (contact != null && !MainActivity.isOwnAddress(contact.mobileNo)) {
                contact = ChatManager.getInstance().getContactByNumber(contact.mobileNo);
            }
            if (contact != null)
                contact.normalizeFields();
        }

        if (contact == null)
            return;

        // The user's own entry always shows the session display name rather than the stored one.
        if (MainActivity.isOwnAddress(contact.mobileNo))
            contact.displayName = MainActivity.session.displayName;
        if (TextUtils.isEmpty(contact.displayName))
            contact.normalizeFields();

        displayNameView.setText(contact.displayName);
        groupIndicator.setVisibility(contact.isGroup ? View.VISIBLE : View.GONE);

        String dp = contact.downloadPath;
        String dpUri = contact.photoUri;
        // Only a refresh queries Moca. The user's own picture is fetched only when the session has
        // none, and it is then cached in the session for later binds.
        if (refresh) {
            if (MainActivity.isOwnAddress(contact.mobileNo)) {
                dp = MainActivity.session.profilePicture;
                if (TextUtils.isEmpty(dp)) {
                    dp = Moca.instance().getProfilePicture(true);
                    MainActivity.session.profilePicture = dp;
                }
            } else if (contact.isGroup) {
                dp = Moca.instance().getGroupPicture(contact.groupId, true);
            } else {
                dp = Moca.instance().getContactPicture(contact.mobileNo, true);
            }
        }

        boolean isDefaultIcon = true;
        boolean isSmallImage = false;
        Bitmap bitmap = null;
        // The file path wins; the stored photo URI is used only when dp is not an image file.
        if (BitmapUtils.isImageFile(dp)) {
            bitmap = BitmapUtils.decodeSampledFile(dp, -1, -1);
        } else if (dpUri != null) {
            bitmap = BitmapUtils.loadBitmapFromUri(Uri.parse(dpUri));
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        int margin = 0;
        if (bitmap != null) {
            // Only a loaded picture gets a click listener, which opens the full-size image through
            // onClick.
            imageView.setOnClickListener(this);

            int bmWidth = bitmap.getWidth();
            int bmHeight = bitmap.getHeight();
            isSmallImage = bmWidth < popupWidth || bmHeight < popupWidth;
            imageView.setColorFilter(null);
            isDefaultIcon = false;
        } else {
            imageView.setOnClickListener(null);
            // Fallback icons are inset by 10 dp on every side so the filled circle background
            // shows around them.
            margin = ScreenUtils.dpToPx(10);
            if (contact.isGroup) {
                bitmap = BitmapUtils.decodeSampledResource(R.drawable.group, -1, -1);
                imageView.setColorFilter(Color.WHITE);
                imageView.setBackground(BitmapUtils.createFilledCircle(MainActivity.getInstance().getResources().getColor(R.color.custom_pic_default), 200));
                initialView.setVisibility(View.GONE);
            }
            else if (!TextUtils.isEmpty(ChatData.getInitials(contact.displayName))) {
                imageView.setVisibility(View.GONE);
                imageView.setBackground(null);
                initialView.setVisibility(View.VISIBLE);
                initialView.setText(ChatData.getInitials(contact.displayName));

                // If not in dark theme, apply the custom pic background color
                if (!ThemeManager.isDarkTheme()) {
                    initialView.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.custom_pic_default));
                    Drawable d = initialView.getBackground();
                    if (d instanceof GradientDrawable) {
                        GradientDrawable x = (GradientDrawable) d;
                        x.setColor(MainActivity.getStatusBarColor());
                    } else {
                        initialView.setBackgroundColor(MainActivity.getStatusBarColor());
                    }
                }
            }
            else {
                imageView.setVisibility(View.VISIBLE);
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile_icon);
                bitmap = BitmapUtils.makeCircular(bitmap, ScreenUtils.dpToPx(200));
                imageView.setColorFilter(Color.WHITE);
                imageView.setBackground(BitmapUtils.createFilledCircle(MainActivity.getInstance().getResources().getColor(R.color.custom_pic_default), 200));
            }
        }

        layoutParams.setMargins(0, margin, 0, margin);
        layoutParams.setMarginStart(margin);
        layoutParams.setMarginEnd(margin);
        // Default icons and initials are forced into a square of avatarSize. A loaded picture is
        // instead stretched with FIT_XY to the view bounds.
        if (isDefaultIcon && !isSmallImage) {
            // Specifically set the height to equal the width
            if (bitmap != null)
                layoutParams.width = layoutParams.height = avatarSize;
            else {
                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) initialView.getLayoutParams();
                layoutParams1.width = layoutParams1.height = avatarSize;
            }
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // Any bitmap, loaded or fallback, replaces the initials view.
        if (bitmap != null) {
            initialView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * The four-argument form replaces the icon row with a join button for the given meeting.
     */
    public ContactPopup(Context context, ChatData.Contact contact, String contactKey, ChatData.Meeting joinAction) {
        this.context = context;
        this.contact = contact;
        this.contactKey = contactKey;
        this.joinAction = joinAction;
    }

    public ContactPopup(Context context, ChatData.Contact contact, String contactKey) {
        this.context = context;
        this.contact = contact;
        this.contactKey = contactKey;
    }

    /**
     * Inflates the layout, binds the contact, colours the sections from the current theme, then
     * shows either the join button or the icon row. For the user's own entry, the chat, call and
     * video icons are disabled at 30% opacity and get no click handler, so only the more icon
     * reacts.
     */
    private View createView()
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.contact_popup_dialog, null);

        RelativeLayout nameLayout = root.findViewById(R.id.cpdRlDisplayName);
        displayNameView = root.findViewById(R.id.cpdTvDisplayName);
        groupIndicator = root.findViewById(R.id.cpdIvGroupIndicator);
        imageView = root.findViewById(R.id.cpdIvImage);
        initialView = root.findViewById(R.id.cpdTvChar);
        ImageView chatView = root.findViewById(R.id.cpdIvChat);
        ImageView callView = root.findViewById(R.id.cpdIvCall);
        ImageView videoView = root.findViewById(R.id.cpdIvVideo);
        ImageView moreView = root.findViewById(R.id.cpdIvMore);
        RelativeLayout contentHolder = root.findViewById(R.id.cpdRlContentHolder);
        LinearLayout footerLayout = root.findViewById(R.id.cpdLlFooter);
        RelativeLayout joinHolder = root.findViewById(R.id.cpdRlJoinHolder);
        LinearLayout iconHolder = root.findViewById(R.id.cpdLlIconHolder);

        // Has to come after the findViewById calls, because bindContact writes to the view fields
        // set above.
        bindContact(true);

        nameLayout.setBackgroundColor(MainActivity.selectedColor(false));
        contentHolder.setBackgroundColor(MainActivity.getSecondaryColor());
        footerLayout.setBackgroundColor(MainActivity.getSurfaceColor());
        joinHolder.setBackgroundColor(MainActivity.getSurfaceColor());

        if (this.joinAction != null) {
            iconHolder.setVisibility(View.GONE);
            joinHolder.setVisibility(View.VISIBLE);
            AnimationClickHelper.attachAnimation(joinHolder, R.anim.zoom_in_out_btn_click, this);
        }
        else {
            iconHolder.setVisibility(View.VISIBLE);
            joinHolder.setVisibility(View.GONE);

            BitmapUtils.applyTint(chatView, MainActivity.selectedColor(false));
            BitmapUtils.applyTint(callView, MainActivity.selectedColor(false));
            BitmapUtils.applyTint(videoView, MainActivity.selectedColor(false));
            BitmapUtils.applyTint(moreView, MainActivity.selectedColor(false));

            int pad = ScreenUtils.dpToPx(6);
            chatView.setPaddingRelative(pad, pad, pad, pad);
            callView.setPaddingRelative(pad, pad, pad, pad);

            if (MainActivity.isOwnAddress(contact.mobileNo)) {
                chatView.setEnabled(false);
                chatView.setAlpha(0.3f);
                callView.setEnabled(false);
                callView.setAlpha(0.3f);
                videoView.setEnabled(false);
                videoView.setAlpha(0.3f);
            }
            else {
                AnimationClickHelper.attachAnimation(chatView, R.anim.zoom_in_out_btn_click, this);
                // Call and video are hidden for a blocked contact, or for a group where
                // CallManager.containsBlockedMember returns false. INVISIBLE keeps their space in
                // the row.
                if (contact.isBlocked || (contact.isGroup && !CallManager.containsBlockedMember(contact.groupId))){
                    callView.setVisibility(View.INVISIBLE);
                    videoView.setVisibility(View.INVISIBLE);
                }
                else {
                    AnimationClickHelper.attachAnimation(callView, R.anim.zoom_in_out_btn_click, this);
                    AnimationClickHelper.attachAnimation(videoView, R.anim.zoom_in_out_btn_click, this);
                }
            }
            AnimationClickHelper.attachAnimation(moreView, R.anim.zoom_in_out_btn_click, this);

            // if map is visible, use a smaller padding
            if (ContactMapFragment.isMapActive()) {
                footerLayout.setPaddingRelative(5, 5, 5, 5);
                contentHolder.setVisibility(View.GONE);
            }
        }

        // Width in dp before conversion: 275 normally, 375 on extra-large screens, and 25, 22 or
        // 18 while the map is active. In the map case show() replaces the width but still uses
        // popupWidth for the height; for example, 18 dp gives a height of 18 + 96 = 114 dp.
        int width = 275;
        if (ContactMapFragment.isMapActive()) {
            width = ScreenUtils.isXLarge ? 25 : ScreenUtils.isLarge ? 22 : 18;
        }
        else if (ScreenUtils.isXLarge) {
            width = 275 + 100;
        }

        popupWidth = ScreenUtils.dpToPx(width);
        return root;
    }

    private void finishProfileActivity() {
        if (BuddyProfileActivity.isOpen(null, null)) {
            BuddyProfileActivity.getInstance().finish();
        }
    }

    /**
     * Builds a new dialog on each call, sized popupWidth wide and 96 dp taller than wide, placed
     * 85 dp from the top. For example, a normal screen gives 275 by 371 dp. Over the map it is
     * centred instead, 275 or 375 dp wide.
     */
    public void show()
    {
        this.dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(createView());
        dialog.setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = popupWidth;
        layoutParams.height = popupWidth + ScreenUtils.dpToPx(96);
        layoutParams.gravity = Gravity.TOP;
        layoutParams.y = ScreenUtils.dpToPx(85);

        if (ContactMapFragment.isMapActive()) {
            layoutParams.width = ScreenUtils.dpToPx(ScreenUtils.isXLarge ? 375 : 275);
            layoutParams.gravity = Gravity.CENTER;
        }

        dialog.show();

        // The computed attributes are applied once the dialog is showing.
        dialog.getWindow().setAttributes(layoutParams);

        // Set last, so dismissIfShowing only finds this popup once its dialog exists and is
        // showing.
        currentInstance = this;
        shownContactKey = contactKey;
        shownPhone = contact.mobileNo;
    }

    /**
     * Ignores every event except "end", so the action starts after the click animation finishes.
     * The dialog closes first, and each branch finishes an open BuddyProfileActivity before
     * opening the next screen. Group calls go through the contacts picker keyed by the static
     * shownContactKey; one-to-one calls go straight to CallManager, with the video flag set only
     * for the video icon.
     */
    @Override
    public void onAnimationEvent(String event, View sender) {
        if (!event.equals("end"))
            return;

        dismiss();

        switch (sender.getId()) {
            case R.id.cpdIvCall:
                finishProfileActivity();
                if (contact.isGroup)
                    ContactsPickerFragment.showPicker(ContactsPickerFragment.PickerType.GroupAudioCall, shownContactKey, null);
                else
                    CallManager.startCall(contact.mobileNo, false, false, "normal");
                break;
            case R.id.cpdIvChat:
                finishProfileActivity();
                MainActivity.getInstance().showMessage(contact.mobileNo);
                break;
            case R.id.cpdIvMore:
                finishProfileActivity();
                if (MainActivity.isOwnAddress(contact.mobileNo))
                    MainActivity.getInstance().openConversation(ChatData.Screen.Profile);
                else
                    MainActivity.getInstance().showScreen(ChatData.Screen.BuddyProfile, contact);
                break;
            case R.id.cpdIvVideo:
                finishProfileActivity();
                if (contact.isGroup)
                    ContactsPickerFragment.showPicker(ContactsPickerFragment.PickerType.GroupVideoCall, shownContactKey, null);
                else
                    CallManager.startCall(contact.mobileNo, true, false, "normal");
                break;
            case R.id.cpdRlJoinHolder:
                finishProfileActivity();
                CallManager.joinMeeting(joinAction);
                break;
            case R.id.cpdIvImage:
                finishProfileActivity();
                MainActivity.getInstance().showScreen(ChatData.Screen.ProfileFullImage, contact);
                break;
        }
    }

    /**
     * Calling it again does nothing, because dialog is null after the first call.
     */
    public void dismiss()
    {
        if (dialog != null)
        {
            if (dialog.isShowing())
                dialog.dismiss();

            dialog = null;
        }
    }

    /**
     * Reached from the picture's click listener; it skips the animation and runs the image action
     * directly.
     */
    @Override
    public void onClick(View view) {
        onAnimationEvent("end", view);
    }
}
