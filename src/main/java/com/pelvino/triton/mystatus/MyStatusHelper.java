/*
 * Keeps an in-memory list of status groups, one per owner address, and runs the operations on them
 * and on the screens that show them. SDK status infos go through notifyStatusesChanged into
 * MyStatus items, and addStatusItem files each one into its group, starts media downloads and
 * reloads whichever status page is showing. removeStatusItem and removeItems take items out and
 * delete their files, but a removal is queued in pendingDeletions while another contact's status
 * is playing. The action dialog pauses and resumes the player through captionListener, and the
 * attach menu leads to the gallery picker, camera capture or the video recorder. All state is held
 * in static fields shared by every caller.
 */
package com.pelvino.triton.mystatus;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.CallManager;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.GifImageView;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.LinkUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.Permission;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ImageLoader.ImageRequest;
import com.pelvino.triton.camera2.VideoRecorderDialog;
import com.pelvino.triton.dialogs.PopupMenu2;
import com.pelvino.tritonsdk.MOCA_DIRECTION_STATUS;
import com.pelvino.tritonsdk.MOCA_MYSTATUS_INFO;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.mursal.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MyStatusHelper {

    private static final String TAG = "g";
    private static Activity activity;
    // text status backgrounds and fonts (files under assets/fonts/), picked by index
    public static int[] colors = {0xFF5E35B1, 0xFF3949AB, 0xFF00897B, 0xFF43A047, 0xFFF4511E, 0xFFD81B60, 0xFF6D4C41, 0xFF546E7A};
    /**
     * applyTextStatus treats an out-of-range typeface index as the last entry here, so a bad index
     * shows the mono font.
     */
    public static String fonts[] = {"DejaVuSans-ExtraLight.ttf", "DejaVuSerif.ttf", "DejaVuSansMono.ttf"};
    // appended to "Couldn't send" under the user's own failed status
    public static String sendErrorSuffix = ". Tap to retry";
    /**
     * The action dialog now or last shown. resumeStatusPlayback dismisses it and sets it to null,
     * and the dismiss listener resumes playback only while this is non-null. Dialog dismiss
     * listeners are posted to run later, so a dismissal that resumeStatusPlayback starts itself
     * does not resume a second time.
     */
    private static androidx.appcompat.app.AlertDialog dialog;
    /**
     * Receives the "CDT Pause" and "CDT Resume" commands for the player. While it is null, neither
     * command is sent.
     */
    private static CaptionListener captionListener;
    /**
     * The last recorder created by showVideoRecorder, kept so that dismissRecorder can close it.
     */
    private static VideoRecorderDialog recorderDialog;
    public static int unsentCount;
    /**
     * Infos buffered for refreshRunnable, which applies them as an update and then empties this
     * list.
     */
    private static List<MOCA_MYSTATUS_INFO> pendingInfos = new ArrayList<>();
    private static boolean refreshPending = false;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that loads this
     * class.
     */
    private static Handler handler = new Handler();
    private static Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The buffered list itself is passed, not a copy, so the clear has to come after this
            // call. Clearing stops the same infos from being applied again on the next run.
            notifyStatusesChanged(true, pendingInfos);
            pendingInfos.clear();
        }
    };

    /**
     * Looked up by comparing an address with each group's mobile field. findGroup and removeGroup
     * act on the first match.
     */
    private static List<ChatData.MyStatusGroup> statusGroups = new ArrayList<>();
    /**
     * At most one attach menu is open at a time, because showAttachMenu dismisses this one before
     * it builds another.
     */
    private static PopupMenu2 popupMenu = null;
    /**
     * Reused by each showAttachMenu call, which clears it before adding the three entries.
     */
    private static List<PopupMenu2.MenuItem2> popupItems = new ArrayList<>();
    /**
     * Owner address mapped to the status ids whose removal removeStatusItem put off because that
     * owner's status was playing. The list for an address is created on first use.
     */
    public static HashMap<String, List<String>> pendingDeletions = new HashMap<>();

    private MyStatusHelper() {
    }

    /**
     * Scales by the system display's densityDpi over 160. For example, 10 dp at 480 dpi gives 10 ×
     * 3 = 30 px.
     */
    public static int dpToPx(float dp) {
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Removes from the address's group each item whose id appears in mStatusIds, and deletes the
     * thumbnail and cached file of each media item removed. Each matched id is also removed from
     * the caller's list, so the caller sees only the ids that matched nothing. Returns -1 when
     * there is no group or no id matched. Otherwise it returns the number of items left, which is
     * 0 when the group emptied and was dropped.
     */
    public static int removeItems(String address, List<String> mStatusIds) {
        ChatData.MyStatusGroup group = findGroup(address);
        if (group != null) {
            boolean mFound = false;

            for (int mI = 0; mI < group.statuses.size(); mI++) {
                ChatData.MyStatus mStatusItem = group.statuses.get(mI);

                for (int mX = 0; mX < mStatusIds.size(); mX++) {
                    if (mStatusItem.id.equals(mStatusIds.get(mX))) {
                        //Delete image/video and thumbnail files
                        if (mStatusItem.isMediaType()) {
                            MediaStorage.deleteFile(mStatusItem.thumbPath);
                            MediaStorage.deleteFile(mStatusItem.cachedPath);
                        }

                        // After the removal the next item slides into index mI, so the decrement
                        // makes the outer loop test that index again instead of skipping it.
                        group.statuses.remove(mI);
                        mI--;
                        mStatusIds.remove(mStatusIds.get(mX));
                        mFound = true;
                        // The current item is gone, so the inner search stops and the outer loop
                        // moves on.
                        break;
                    }
                }
            }

            if (mFound) {
                // A group left with no items is taken out of statusGroups, so it no longer appears
                // in getGroups.
                if (group.statuses.size() == 0) {
                    removeGroup(address);
                }

                return group.statuses.size();
            }
        }

        return -1;
    }

    /**
     * Returns null for an empty address or id. Otherwise it searches the items of each group whose
     * mobile equals the address and returns the first item with that id, or null.
     */
    public static ChatData.MyStatus findStatusItem(String address, String msgId) {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(msgId))
            return null;

        for (ChatData.MyStatusGroup group : statusGroups) {
            if (group.mobile.equals(address)) {
                for (ChatData.MyStatus item : group.statuses) {
                    if (item.id.equals(msgId)) {
                        return item;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Linear search that returns the first group whose mobile equals the address. It returns null
     * for an empty address or when no group matches.
     */
    public static ChatData.MyStatusGroup findGroup(String address) {
        if (!TextUtils.isEmpty(address)) {
            for (int mI = 0; mI < statusGroups.size(); mI++) {
                ChatData.MyStatusGroup mStatusGroup = statusGroups.get(mI);

                if (mStatusGroup.mobile.equals(address))
                    return mStatusGroup;
            }
        }

        return null;
    }

    /**
     * Posts the item through the SDK and returns the SDK's code. A null item returns
     * OPERATIONFAILED without contacting the SDK. On success with storeStatus set, the item is
     * filed in its group and its media is copied to a local path. On failure a toast is shown and
     * the item is appended to CallManager.listItems.
     */
    public static MOCA_STATUS_CODE sendStatus(boolean storeStatus, ChatData.MyStatus statusItem) {
        if (statusItem == null)
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATIONFAILED;

        // Out-parameter that updateMyStatus fills with the id the new status gets.
        final StringBuffer mMsgId = new StringBuffer();
        MOCA_STATUS_CODE mResult = Moca.instance().updateMyStatus(statusItem.type, statusItem.mediaPath, statusItem.caption, mMsgId);

        if (mResult == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            // Takes the new id, our login id as owner and the Sending state. Must come before
            // buildLocalPath below, which names the local copy after this id.
            statusItem.markSending(mMsgId.toString());

            if (storeStatus) {
                addStatusItem(statusItem);

                if (statusItem.isMediaType()) {
                    //Copy file to Status folder
                    if (TextUtils.isEmpty(statusItem.cachedPath))
                        statusItem.cachedPath = statusItem.buildLocalPath(statusItem.id, statusItem.mediaPath);

                    // The copy is skipped when a readable file already sits at cachedPath, so a
                    // resent item is not copied twice.
                    if (!MediaStorage.isReadableFile(statusItem.cachedPath))
                        MediaStorage.copyFile(statusItem.mediaPath, statusItem.cachedPath);
                }
            }
        } else {
            ToastHelper.showOnMainThread(LanguageUtils.passThrough("W116", "Unable to send. Try again later."), -1);
            // A failed send keeps the item in CallManager.listItems.
            CallManager.listItems.add(statusItem);
        }
        return mResult;
    }

    /**
     * Worked cases: 30 s ago gives "Just now", and 5 min 40 s ago gives "5 minutes ago" because
     * toMinutes truncates. An older time on the same calendar day gives "Today, 3:05 PM", and one
     * on the previous day gives "Yesterday, …". Anything older returns an empty string. A time in
     * the future has a negative difference, which is under one minute, so it gives "Just now".
     */
    public static String formatStatusTime(long when) {
        Calendar chatItemTime = Calendar.getInstance();
        chatItemTime.setTimeInMillis(when);
        Calendar now = Calendar.getInstance();
        String timeText = "";

        if ((now.getTimeInMillis() - when) < (60 * 1000)/*1 minute*/)
            timeText = "Just now";
        else if ((now.getTimeInMillis() - when) < (60 * 60 * 1000)/*1 hour*/)
            timeText = TimeUnit.MILLISECONDS.toMinutes(now.getTimeInMillis() - when) + " minutes ago";
        else if (isSameDay(now, chatItemTime))
            timeText = "Today, " + DateFormat.format("h:mm aa", chatItemTime);
        else {
            // The clone leaves now untouched. Calendar.add rolls across month and year ends, so on
            // January 1 the day before is December 31 of the previous year, and isSameDay still
            // matches it because it compares year and day of year.
            Calendar yesterday = (Calendar) now.clone();
            yesterday.add(Calendar.DATE, -1);

            if (isSameDay(yesterday, chatItemTime))
                timeText = "Yesterday, " + DateFormat.format("h:mm aa", chatItemTime);
        }

        return timeText;
    }

    /**
     * Compares year and day of year, each in its own calendar's time zone. Every caller here
     * builds both calendars with getInstance, so the zones agree.
     */
    private static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Builds the markup that applyTextStatus reads back with parseXmlTag. The message goes through
     * AppUtils.base64Encode, and applyTextStatus reverses it with base64Decode. typeface and color
     * are indexes into fonts and colors. For example, typeface 1 and color 2 give
     * "<typeface>1</typeface><color>2</color>" after the msg element.
     */
    public static String buildTextStatus(String message, int typeface, int color) {
        return new StringBuffer()
                .append("<text_status>")
                .append("<msg>")
                .append(com.pelvino.triton.apputils.AppUtils.base64Encode(message, false))
                .append("</msg>")
                .append("<typeface>")
                .append(typeface)
                .append("</typeface>")
                .append("<color>")
                .append(color)
                .append("</color>")
                .append("</text_status>")
                .toString();
    }

    /**
     * Returns a new list that holds the same group objects. Adding to or removing from the result
     * leaves statusGroups unchanged, but changes made to a group are shared.
     */
    public static List<ChatData.MyStatusGroup> getGroups() {
        List<ChatData.MyStatusGroup> dataSet = new ArrayList<>();

        if (statusGroups.size() != 0)
            dataSet.addAll(statusGroups);

        return dataSet;
    }

    /**
     * With read permission, opens the document picker for images and videos with multiple
     * selection allowed, and the result comes back to the activity under request code 1105.
     * Without permission it only requests read and write access under code 2026, and nothing is
     * opened in that call.
     */
    public static void pickImage(Activity activity) {
        if (PermissionHelper.checkPermission(Permission.READ_EXTERNAL_STORAGE, false)) {
            Intent filterIntent = new Intent();
            filterIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            filterIntent.setType("image/*, video/*");
            filterIntent.addCategory(Intent.CATEGORY_OPENABLE);
            filterIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // ACTION_OPEN_DOCUMENT takes the accepted kinds from EXTRA_MIME_TYPES, so both image
            // and video documents can be picked.
            String[] mMimeTypes = new String[2];
            mMimeTypes[0] = "image/*";
            mMimeTypes[1] = "video/*";
            filterIntent.putExtra(Intent.EXTRA_MIME_TYPES, mMimeTypes);
            activity.startActivityForResult(filterIntent, 1105);
        } else {
            PermissionHelper.requestPermissions(2026, Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * The session's picture path goes into the request only when it is an image file, otherwise
     * null. The display name's initials and profile_icon travel with the request for the loader to
     * use.
     */
    public static void showOwnAvatar(ImageView avatarImageView, TextView initialTextView) {
        ImageRequest mRequest = new ImageRequest("mystatus", 0, R.drawable.profile_icon);
        mRequest.setPath(BitmapUtils.isImageFile(MainActivity.session.profilePicture) ? MainActivity.session.profilePicture : null, null);
        mRequest.setText(ChatData.getInitials(MainActivity.session.displayName));
        initialTextView.setTextSize(20);
        MainActivity.imageLoader.display(avatarImageView, initialTextView, mRequest);
    }

    /**
     * Sets the list's height to the sum of every row's measured height plus the dividers between
     * rows, so all rows fit without the list scrolling. For example, three 100 px rows with 2 px
     * dividers give 300 + 2 × 2 = 304. Any exception leaves the layout as it was.
     */
    public static void fitListViewHeight(ListView listView) {
        try {
            ListAdapter mAdapter = listView.getAdapter();

            if (mAdapter == null)
                return;

            int mDesiredWidth =
                    View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int mTotalHeight = 0;
            View mView = null;

            for (int mInt = 0; mInt < mAdapter.getCount(); mInt++) {
                // Passing a null convertView makes the adapter build a new row for every item, so
                // the cost grows with the item count.
                mView = mAdapter.getView(mInt, null, listView);
                mView.measure(mDesiredWidth, View.MeasureSpec.UNSPECIFIED);
                mTotalHeight += mView.getMeasuredHeight();
            }

            ViewGroup.LayoutParams mParams = listView.getLayoutParams();
            mParams.height = mTotalHeight + (listView.getDividerHeight()
                    * (mAdapter.getCount() - 1));
            listView.setLayoutParams(mParams);
            listView.requestLayout();
        } catch (Exception ex) {
        }

    }

    /**
     * Files the status into the group found by status.name, creating and appending a new group
     * when none exists, and adds the status only when its group does not already contain it. It
     * then starts a media download if one is needed, may bring up the status tab, and reloads the
     * visible page only when something was added or a download began.
     */
    public static void addStatusItem(ChatData.MyStatus status) {
        ChatData.MyStatusGroup group = findGroup(status.name);
        boolean mIsNewStatus = false;

        if (group == null) {
            group = new ChatData.MyStatusGroup(status);

            // Only a new group of another contact gets a subtitle, and only when the status has
            // none. It gets the contact's display name.
            if (!group.isMine && TextUtils.isEmpty(status.subtitle))
                status.subtitle = CallManager.getDisplayName(status.name);

            statusGroups.add(group);

            if (!group.contains(status)) {
                mIsNewStatus = true;
                group.statuses.add(status);
            }
        } else if (!group.contains(status)) {
            mIsNewStatus = true;
            group.statuses.add(status);
        }

        //Download media if necessary; a successful download also triggers a refresh
        if (status.isMediaType() && !status.hasThumbnail(status.id) && !status.isDownloading()) {
            // A download the SDK accepts counts as a change, so the page reloads even when the
            // status itself was already in its group.
            MOCA_STATUS_CODE downloadResult = Moca.instance().downloadFile(status.id);

            if (downloadResult == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                mIsNewStatus = true;
        }

        // This runs even for a status that is not new. A contact's unmuted group with unviewed
        // items brings up the status tab while the status list is hidden, and the user's own group
        // never does.
        if (!MyStatusFragment.isMyStatusVisible()) {
            if (!group.isAllViewed() && !group.isMine && !group.isMuted)
                MainActivity.getInstance().showMyStatusTab();
        }

        if (mIsNewStatus == false)
            return;

        // Only one page reloads: the update screen if it is active, otherwise the status list if
        // it is visible. The player is not refreshed here.
        if (MyStatusUpdateFragment.isActive())
            MyStatusUpdateFragment.getInstance().loadStatuses(null);
        else if (MyStatusFragment.isMyStatusVisible())
            MyStatusFragment.getInstance().refreshList(group.isMine);
    }

    /**
     * Closes the action dialog, then sends "CDT Resume" if the player is showing this group's
     * owner and a listener is set. A null group only closes the dialog.
     */
    public static void resumeStatusPlayback(ChatData.MyStatusGroup group) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        if (group == null)
            return;


        if (MyStatusPlayerFragment.isShowingStatus(group.mobile) && captionListener != null)
            captionListener.onCaptionChanged("CDT Resume");
    }

    public static void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    /**
     * Sorts a list of MyStatus in place, newest time first. For example, times 5, 9, 7 become 9,
     * 7, 5. An argument that is not a List is ignored.
     */
    public static void sortStatusesNewestFirst(Object arg) {
        if (arg instanceof List)
            Collections.sort((List<ChatData.MyStatus>) arg, new Comparator<ChatData.MyStatus>() {
                @Override
                public int compare(ChatData.MyStatus x, ChatData.MyStatus y) {
                    return Long.compare(y.time, x.time);
                }
            });
    }

    /**
     * Applies text-status markup to the views. Text without "<text_status>" leaves them untouched.
     * A missing color or typeface element makes parseXmlTag return "", and parseInt then throws
     * NumberFormatException to the caller.
     */
    public static void applyTextStatus(final String text, View backgroundView, final TextView textView) {
        if (text.contains("<text_status>")) {
            int colorIndex = Integer.parseInt(parseXmlTag(text, "color"));//Color
            // An index of 8 or -1 with eight colors becomes 7, the last color.
            if (colorIndex < 0 || colors.length <= colorIndex)
                colorIndex = colors.length - 1;
            final int color = colorIndex;
            int typeface = Integer.parseInt(parseXmlTag(text, "typeface"));//Typeface
            final String message = com.pelvino.triton.apputils.AppUtils.base64Decode(parseXmlTag(text, "msg"));//Message

            //Only apply if text is valid
            if (!TextUtils.isEmpty("" + color) && !TextUtils.isEmpty(message) && !TextUtils.isEmpty("typeface")) {
                textView.setVisibility(View.VISIBLE);

                // With no separate background view, the text view's own background, which is cast
                // to GradientDrawable, takes the color and the text is set to size 8. Otherwise
                // the given view is colored.
                if (backgroundView == null) {
                    GradientDrawable texBackground = (GradientDrawable) textView.getBackground();
                    textView.setTextSize(8);
                    texBackground.setColor(colors[color]);
                } else {
                    backgroundView.setBackgroundColor(colors[color]);
                }

                textView.setText(message);

                // matches() needs the whole message to be a URL, so a sentence that only contains
                // a link is not linkified.
                if (Patterns.WEB_URL.matcher(message).matches()) {
                    LinkUtils.setLinkifiedText(textView, message, -1);
                }

                // Tapping opens the message in a viewing app only when the whole message is a URL.
                // Other messages ignore the tap.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();

                        if (Patterns.WEB_URL.matcher(message).matches()) {
                            String hyperlink = message;

                            if (!hyperlink.startsWith("https://") && !hyperlink.startsWith("http://"))
                                hyperlink = "http://" + hyperlink;

                            i.setAction(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(hyperlink));
                            MainActivity.getInstance().startActivity(i);
                        }
                    }
                });

                //Set typeface
                if (typeface < 0 || fonts.length <= typeface)
                    typeface = fonts.length - 1;

                // Typeface.createFromAsset builds a new typeface from assets/fonts on every call.
                textView.setTypeface(Typeface.createFromAsset(MainActivity.getInstance().getAssets(), "fonts/" + fonts[typeface]));
            }
        }
    }

    /**
     * Does nothing for an empty path or a file that does not exist. A path ending in "gif", which
     * is case-sensitive, streams into the GIF view and hides the image view. Any other path goes
     * through the shared image loader under requestKey with profile_icon as placeholder. An
     * exception in the GIF branch leaves both views as they were.
     */
    public static void showMediaStatus(String requestKey, String mediaPath, ImageView imageView, GifImageView gifImageView) {
        if (TextUtils.isEmpty(mediaPath))
            return;

        File mediaFile = new File(mediaPath);

        if (!mediaFile.exists())
            return;

        if (mediaPath.endsWith("gif")) {
            try {
                gifImageView.setGifImageAssets(new FileInputStream(mediaFile));
                gifImageView.setFocusable(false);
                gifImageView.setFocusableInTouchMode(false);
                imageView.setVisibility(View.GONE);
                gifImageView.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
            }
        } else {
            // The GIF view may be null for non-GIF media, because only this branch checks for it.
            if (gifImageView != null)
                gifImageView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            ImageRequest mRequest = new ImageRequest(requestKey, -1, R.drawable.profile_icon);
            mRequest.setPath(mediaPath, null);
            MainActivity.imageLoader.display(imageView, null, mRequest);
        }
    }

    /**
     * Pauses the player if it is showing this group's owner, then builds and shows a confirmation
     * dialog chosen by tag. Both Cancel and an outside dismissal resume playback. Mute and Unmute
     * need a group and return before showing anything without one. Delete works on the ids in mId
     * and ignores the group. Any other tag shows a dialog with only Cancel, and a null tag throws
     * NullPointerException at the switch.
     */
    public static void showStatusActionDialog(final ArrayList<String> mId, ChatData.MyStatusGroup statusGroup, String tag) {
        if (statusGroup != null && MyStatusPlayerFragment.isShowingStatus(statusGroup.mobile) && captionListener != null)
            captionListener.onCaptionChanged("CDT Pause");

        // Captured by the anonymous listeners below.
        final ChatData.MyStatusGroup _statusGroup = statusGroup;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.getInstance())
                .setNegativeButton(LanguageUtils.passThrough("V50", "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        resumeStatusPlayback(_statusGroup);
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (MyStatusHelper.dialog != null)
                            resumeStatusPlayback(_statusGroup);
                    }
                });

        switch (tag) {
            case "Mute":
                if (_statusGroup == null)
                    return;

                String mDisplayName = CallManager.getDisplayName(_statusGroup.mobile);
                builder.setTitle(LanguageUtils.formatString("", "Mute %s's status update?", mDisplayName));
                builder.setMessage(LanguageUtils.formatString("", "New status updates from %s won't appear at the top of the status list", mDisplayName));
                builder.setPositiveButton(LanguageUtils.passThrough("", "MUTE"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // isMuted changes only when the SDK reports OK. The list reloads in either
                        // case, so it shows the real state.
                        MOCA_STATUS_CODE mResult = Moca.instance().setMyStatusMute(_statusGroup.mobile, true);

                        if (mResult == MOCA_STATUS_CODE.MOCA_STATUS_OK)
                            _statusGroup.isMuted = true;

                        if (MyStatusFragment.isMyStatusVisible())
                            MyStatusFragment.getInstance().refreshList(false);

                        resumeStatusPlayback(_statusGroup);
                    }
                });
                break;
            case "Unmute":
                if (_statusGroup == null)
                    return;

                String mContact = CallManager.getDisplayName(_statusGroup.mobile);
                builder.setTitle(LanguageUtils.formatString("", "Unmute %s's status update?", mContact));
                builder.setMessage(LanguageUtils.formatString("", "New status updates from %s will appear at the top of the status list", mContact));
                builder.setPositiveButton(LanguageUtils.passThrough("", "UNMUTE"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MOCA_STATUS_CODE mResult = Moca.instance().setMyStatusMute(_statusGroup.mobile, false);
                        if (mResult == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            _statusGroup.isMuted = false;
                        }

                        if (MyStatusFragment.isMyStatusVisible())
                            MyStatusFragment.getInstance().refreshList(false);

                        resumeStatusPlayback(_statusGroup);
                    }
                });
                break;
            case "Delete":
                builder.setTitle(""); // Empty title
                String mMessage = LanguageUtils.passThrough("", "Delete this status update? It will also be deleted for everyone who received it.");
                // More than one id picks the plural text, so 3 ids give "Delete 3 status update?
                // …".
                builder.setMessage(mId.size() > 1
                        ? LanguageUtils.formatString("", "Delete %s status update? They will also be deleted for everyone who received it.", "" + mId.size())
                        : mMessage);
                builder.setPositiveButton(LanguageUtils.passThrough("", "DELETE"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //Delete from server
                        int mFailures = 0;

                        // Each id is sent even after an earlier failure. Any number of failures
                        // produces a single toast, and action mode on the update screen ends only
                        // when none failed.
                        for (String statusId : mId) {
                            MOCA_STATUS_CODE mResult = Moca.instance().deleteMyStatus(statusId);

                            if (mResult != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                                mFailures++;
                        }

                        if (mFailures != 0)
                            ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), -1);
                        else if (MyStatusUpdateFragment.isActive()) {
                            MyStatusUpdateFragment.getInstance().finishActionMode();
                        }

                        // When the player shows the user's own statuses, it is held and its bottom
                        // sheet is toggled.
                        if (MyStatusPlayerFragment.isShowingStatus(MainActivity.session.getLoginId())) {
                            MyStatusPlayerFragment.getInstance().isHolding = true;
                            MyStatusPlayerFragment.getInstance().toggleBottomSheet();
                        }

                        // Passing null closes the dialog without sending a resume command.
                        resumeStatusPlayback(null);
                    }
                });
                break;
        }

        // Replaces the field without dismissing an earlier dialog that is still showing.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Sorts each group's items oldest first and sets updatedAt from the newest item. A group
     * without items keeps its previous updatedAt. Groups are then ordered newest update first.
     */
    public static void sortGroupsWithLabel(List<ChatData.MyStatusGroup> groupList, String label) {
        for (int mInt = 0; mInt < groupList.size(); mInt++) {
            List<ChatData.MyStatus> groupItems = groupList.get(mInt).statuses;
            Collections.sort(groupItems, new Comparator<ChatData.MyStatus>() {
                @Override
                public int compare(ChatData.MyStatus x, ChatData.MyStatus y) {
                    return Long.compare(x.time, y.time);//Oldest items first
                }
            });

            if (groupItems.size() > 0) {
                //Set last update time to the most recent item
                groupList.get(mInt).updatedAt = groupItems.get(groupItems.size() - 1).time;
            }
        }

        //Sort by last update
        Collections.sort(groupList, new Comparator<ChatData.MyStatusGroup>() {
            @Override
            public int compare(ChatData.MyStatusGroup x, ChatData.MyStatusGroup y) {
                return Long.compare(y.updatedAt, x.updatedAt);//Newest status update from recent contact first
            }
        });

        //Label only the most recent group
        if (groupList.size() != 0) {
            // For example, groups updated at 300, 100 and 200 sort to 300, 200, 100, and only the
            // group at 300 gets the label. An empty list gets no label.
            groupList.get(0).title = label;

            for (int mInt = 1; mInt < groupList.size(); mInt++) {
                groupList.get(mInt).title = "";
            }
        }
    }

    /**
     * Always closes the current menu first. With show false, that is all it does. With true, it
     * opens a new menu offering gallery, camera and recorder.
     */
    public static void showAttachMenu(boolean show) {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        if (!show) return;

        popupItems.clear();
        popupItems.add(new PopupMenu2.MenuItem2("gallery", R.drawable.attach_gallery_icon, LanguageUtils.passThrough("V28", "Gallery")));
        popupItems.add(new PopupMenu2.MenuItem2("camera", R.drawable.attach_camera_icon, LanguageUtils.passThrough("D16", "Camera")));
        popupItems.add(new PopupMenu2.MenuItem2("recorder", R.drawable.attach_video_icon, LanguageUtils.passThrough("", "Recorder")));
        popupMenu = new PopupMenu2(MainActivity.getInstance(), -1, null, LanguageUtils.passThrough("D15", "Select From"));
        popupMenu.setItems(popupItems, new PopupMenu2.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position, boolean isSelected, PopupMenu2.MenuItem2 selectedItem) {
                if (isSelected) {
                    switch (selectedItem.id) {
                        case "gallery":
                            pickImage(MainActivity.getInstance());
                            break;
                        case "camera":
                            capturePhoto();
                            break;
                        case "recorder":
                            showVideoRecorder();
                            break;
                    }
                }

                // Every callback, selected or not, closes the menu after the action runs.
                showAttachMenu(false);
            }
        });

        popupMenu.setWidth(ScreenUtils.dpToPx(280));
        popupMenu.setYOffset(ScreenUtils.dpToPx(10));
        popupMenu.setCancelOnTouchOutside(true);
        popupMenu.show();
    }

    /**
     * Turns the SDK's statuses into MyStatus items of their owners' groups. A full list (update
     * false) replaces all groups.
     */
    public static void notifyStatusesChanged(boolean update, List<MOCA_MYSTATUS_INFO> infoList) {
        if (!update)
            clearGroups();

        for (MOCA_MYSTATUS_INFO info : infoList) {
            // The SDK's type decides whether the status is text, image or video.
            ChatData.MyStatus status = new ChatData.MyStatus(info.type);
            status.id = info.id;
            status.name = info.mobile;
            // Pictures and videos carry their file; text statuses carry their text in the payload.
            status.mediaPath = info.fileInfo != null ? info.fileInfo.path : info.payload;
            status.caption = info.caption;
            status.time = info.time;
            // UiFailed maps to Failed and Sending maps to Sending. Every other direction status
            // counts as Success.
            status.sendState = info.status == MOCA_DIRECTION_STATUS.UiFailed ? ChatData.MessageSendState.Failed
                    : info.status == MOCA_DIRECTION_STATUS.Sending ? ChatData.MessageSendState.Sending : ChatData.MessageSendState.Success;
            // Tests whether mediaPath names a readable file. For a text status, that path holds
            // the payload text instead.
            status.isMediaLoaded = MediaStorage.isReadableFile(status.mediaPath);
            status.setViewCount(info.viewsCount);
            // Viewers are added before addStatusItem, so any page it reloads already has them.
            putViewers(status, info);
            addStatusItem(status);
            // Only the full list knows mutes; statuses posted live never unmute a group.
            if (info.isMuted)
                findGroup(status.name).isMuted = true;
        }
    }

    /**
     * Puts the info's viewers, likers and dislikers, each with the time they acted.
     */
    public static void putViewers(ChatData.MyStatus status, MOCA_MYSTATUS_INFO info) {
        // Kind 0 holds views, 1 likes and 2 dislikes, each timed by the SDK's own value.
        for (Pair<String, Long> view : info.views)
            status.putViewer(0, buildViewer(view.first, view.second));
        for (Pair<String, Long> like : info.likes)
            status.putViewer(1, buildViewer(like.first, like.second));
        for (Pair<String, Long> dislike : info.dislikes)
            status.putViewer(2, buildViewer(dislike.first, dislike.second));
    }

    /**
     * Puts the numbers of a comma-separated list (null for none) as viewers of the given type
     * (1 likers, 2 dislikers), timed now.
     */
    public static void putViewers(ChatData.MyStatus status, int type, String numbers) {
        if (TextUtils.isEmpty(numbers))
            return;

        // For example, "111,222" adds two viewers of the given kind. Each is timed when its own
        // entry is built.
        for (String number : numbers.split(","))
            status.putViewer(type, buildViewer(number, System.currentTimeMillis()));
    }

    /**
     * The display name is looked up at build time. prepareDisplay runs last, after the name and
     * time are set.
     */
    private static ChatData.MyStatusViewerInfo buildViewer(String number, long when) {
        ChatData.MyStatusViewerInfo viewer = new ChatData.MyStatusViewerInfo(number);
        viewer.displayName = CallManager.getDisplayName(number);
        viewer.when = when;
        viewer.prepareDisplay();
        return viewer;
    }

    /**
     * The server's answer to one of our posted statuses. A failed status is resent whenever the player
     * shows it, so the player shows the status again only on success.
     */
    public static void updateSendState(String statusId, boolean success) {
        // Looks only in the group of the logged-in user, so another contact's id or an unknown id
        // changes nothing.
        ChatData.MyStatus status = findStatusItem(MainActivity.session.getLoginId(), statusId);
        if (status == null)
            return;

        status.sendState = success ? ChatData.MessageSendState.Success : ChatData.MessageSendState.Failed;
        if (success || !MyStatusPlayerFragment.isShowingStatus(status.name))
            refreshStatusPages(status);
    }

    /**
     * A status's media finished downloading to path: the status takes the file and is shown.
     */
    public static void onMediaLoaded(String statusId, String path) {
        // Every group is searched and each match is updated and refreshed. The loop does not stop
        // at the first match.
        for (ChatData.MyStatusGroup group : statusGroups) {
            ChatData.MyStatus status = group.findStatus(statusId);
            if (status == null)
                continue;

            status.mediaPath = path;
            // A path that cannot be read is still stored, but the status stays marked as not
            // loaded.
            status.isMediaLoaded = MediaStorage.isReadableFile(path);
            refreshStatusPages(status);
        }
    }

    /**
     * The status changed in place (send state, viewers or media): the page showing it reloads.
     */
    public static void refreshStatusPages(ChatData.MyStatus status) {
        // Reloads at most one page, in order: the update screen, then the status list, then the
        // player if it is showing this status's owner.
        if (MyStatusUpdateFragment.isActive())
            MyStatusUpdateFragment.getInstance().loadStatuses(null);
        else if (MyStatusFragment.isMyStatusVisible())
            MyStatusFragment.getInstance().refreshList(true);
        else if (MyStatusPlayerFragment.isShowingStatus(status.name))
            MyStatusPlayerFragment.getInstance().refreshStatus(status.id);
    }

    /**
     * Anything whose MIME type does not contain "image" becomes a video status. The id is
     * "override" plus the current milliseconds, and sendStatus replaces it through markSending
     * once the SDK accepts the status. Two calls in the same millisecond get the same id.
     */
    public static ChatData.MyStatus createStatusItem(String filePath) {
        ChatData.MyStatus item = null;
        MocaSettings.MOCA_MYSTATUS_TYPE mediaType = MediaStorage.getMimeType(filePath, false).contains("image")
                ? MocaSettings.MOCA_MYSTATUS_TYPE.Image
                : MocaSettings.MOCA_MYSTATUS_TYPE.Video;
        item = new ChatData.MyStatus(mediaType);
        item.id = "override" + System.currentTimeMillis();
        item.mediaPath = filePath;

        return item;
    }

    /**
     * Returns the text between the first opening and first closing tag, e.g. "<color>3</color>"
     * with "color" gives start 0+7=7, end 8, so "3". A missing opening tag, or a missing closing tag
     * (substring throws), returns an empty string.
     */
    public static String parseXmlTag(String xml, String tag) {
        try {
            int mStartIndex = xml.indexOf("<" + tag + ">");
            int mEndIndex = xml.indexOf("</" + tag + ">");
            if (mStartIndex < 0) return "";
            // Only the first occurrence of each tag is read. A closing tag that comes before the
            // opening tag makes begin exceed end, so substring throws and "" is returned. A null
            // xml also returns "".
            return xml.substring(mStartIndex + tag.length() + 2, mEndIndex);
        } catch (Exception ex) {
        }

        return "";
    }

    /**
     * Drops every group and its items from memory. Files on disk and pendingDeletions are left as
     * they are.
     */
    public static void clearGroups() {
        statusGroups.clear();
    }

    /**
     * Sorts a list of MyStatus in place, earliest time first. An argument that is not a List is
     * ignored.
     */
    public static void sortItemsOldestFirst(Object arg) {
        if (arg instanceof List)
            Collections.sort((List<ChatData.MyStatus>) arg, new Comparator<ChatData.MyStatus>() {
                @Override
                public int compare(ChatData.MyStatus x, ChatData.MyStatus y) {
                    return Long.compare(x.time, y.time);
                }
            });
    }

    /**
     * Needs both audio and camera permission. Without them it only requests them under code 2027.
     * A result that was not canceled becomes a new status item appended to
     * StatusPreviewFragment.statuses, and the preview screen opens. A canceled result does
     * nothing.
     */
    public static void showVideoRecorder() {
        if (PermissionHelper.checkPermission(Permission.RECORD_AUDIO, false) && PermissionHelper.checkPermission(Permission.CAMERA, false)) {
            FragmentManager mFragmentManager = MainActivity.getInstance().getFragmentManager();
            recorderDialog = new VideoRecorderDialog();
            recorderDialog.attach(MainActivity.getInstance(), new VideoRecorderDialog.RecorderCallback() {
                @Override
                public void onAudioRecorderClicked() {

                }

                @Override
                public void onResult(boolean canceled, boolean expanded, String path) {
                    if (!canceled) {
                        ChatData.MyStatus item = createStatusItem(path);
                        StatusPreviewFragment.statuses.add(item);
                        MainActivity.getInstance().openConversation(ChatData.Screen.MyStatusPreview);
                    }
                }
            });
            recorderDialog.show(mFragmentManager, "mMyStatusVideo");
        } else {
            PermissionHelper.requestPermissions(2027, Permission.CAMERA, Permission.RECORD_AUDIO);
        }
    }

    /**
     * Sorts viewer entries in place, earliest when first. An argument that is not a List is
     * ignored.
     */
    public static void sortViewerInfos(Object miscArg) {
        if (miscArg instanceof List)
            Collections.sort((List<ChatData.MyStatusViewerInfo>) miscArg, new Comparator<ChatData.MyStatusViewerInfo>() {
                @Override
                public int compare(ChatData.MyStatusViewerInfo statusViewerInfo, ChatData.MyStatusViewerInfo statusViewerInfo2) {
                    return Long.compare(statusViewerInfo.when, statusViewerInfo2.when);
                }
            });
    }

    /**
     * Removes only the first group whose mobile equals the address.
     */
    private static void removeGroup(String address) {
        for (int mI = 0; mI < statusGroups.size(); mI++) {
            ChatData.MyStatusGroup mStatusGroup = statusGroups.get(mI);

            if (mStatusGroup.mobile.equals(address)) {
                statusGroups.remove(mI);
                return;
            }
        }
    }

    /**
     * Does nothing for an empty id or an unknown address. While another contact's status is
     * playing, the id is queued in pendingDeletions and nothing is removed yet, while the user's
     * own statuses are removed at once. When items remain, one page reloads. A result of 0 (group
     * emptied) or -1 (id not found) sends the update screen, or the player showing the user's own
     * statuses, back to the My Status screen.
     */
    public static void removeStatusItem(String address, String msgId) {
        if (TextUtils.isEmpty(msgId))
            return;

        ChatData.MyStatusGroup statusGroup = findGroup(address);

        if (statusGroup == null)
            return;

        if (!MainActivity.isOwnAddress(address) && MyStatusPlayerFragment.isShowingStatus(address)) {
            queuePendingDeletion(address, msgId);
            return;
        }

        ArrayList<String> mItems = new ArrayList<>();
        mItems.add(msgId);
        int mCount = removeItems(address, mItems);

        if (mCount > 0) {
            if (MyStatusUpdateFragment.isActive())
                MyStatusUpdateFragment.getInstance().loadStatuses(statusGroup);
            else if (MyStatusFragment.isMyStatusVisible())
                MyStatusFragment.getInstance().refreshList(true);
            else if (MyStatusPlayerFragment.isShowingStatus(address))
                MyStatusPlayerFragment.getInstance().reloadViewers(msgId);
        } else if (MyStatusUpdateFragment.isActive()
                || (MyStatusPlayerFragment.isShowingStatus(address) && MainActivity.isOwnAddress(address)))
            //Navigate back to My Status
            MainActivity.getInstance().openConversation(ChatData.Screen.MyStatus);
    }

    /**
     * The field keeps the dismissed dialog. A later call only acts again while it is showing.
     */
    public static void dismissRecorder() {
        //Dismiss video recorder dialog
        if (recorderDialog != null && recorderDialog.isShowing()) {
            recorderDialog.dismiss();
        }
    }

    /**
     * Creates the address's list on first use. A null id still creates the empty list but adds
     * nothing.
     */
    private static void queuePendingDeletion(String address, String msgId) {
        List<String> mItemIds = pendingDeletions.get(address);

        if (mItemIds == null) {
            mItemIds = new ArrayList<>();
            pendingDeletions.put(address, mItemIds);
        }

        if (msgId != null) {
            mItemIds.add(msgId);
        }
    }

    /**
     * With camera permission, asks a camera app to write a JPEG named "ppimg" plus the current
     * milliseconds into the images folder, through a FileProvider URI, under request code 1109.
     * The path is stored in PermissionHelper.pendingTarget so that it outlives this call. Without
     * permission it only requests camera access under code 2025.
     */
    public static void capturePhoto() {
        if (PermissionHelper.checkPermission(Permission.CAMERA, false)) {
            String cameraImagePath = MediaStorage.getImagesDir() + "ppimg"
                    + System.currentTimeMillis() + ".jpg";//Open camera and store image
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(cameraImagePath);
            cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(MainActivity.getCurrentActivity(), "com.mursal.provider", file));
            PermissionHelper.pendingTarget = cameraImagePath;
            MainActivity.getCurrentActivity().startActivityForResult(cameraIntent, 1109);
        } else {
            PermissionHelper.requestPermissions(2025, Permission.CAMERA);
        }
    }
}
