/*
 * Shows the signed-in user's own status updates in a list with a footer note, and lets them open
 * one, compose a text status, or attach camera, gallery or video media. onCreateView binds the
 * views and publishes the static instance. onStart loads the user's status group into a lazily
 * created adapter and, together with onResume, starts a one-minute refresh loop that onPause
 * stops. A long press opens an action mode whose menu visibility is recomputed on every check
 * change; its items either forward the selection as chat messages or hand status ids to a delete
 * dialog. The static instance lets static callers query isActive and reach the public loadStatuses
 * and handleMenuAction.
 */
package com.pelvino.triton.mystatus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.PageFragment;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MocaSettings;
import com.mursal.R;

import java.util.ArrayList;

public class MyStatusUpdateFragment extends PageFragment implements View.OnClickListener, AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "j";

    //region LOCAL FIELDS
    private static MyStatusUpdateFragment instance;

    /**
     * Created on the first loadStatuses call and reused after that. The refresh loop and the
     * selection and click handlers use it without a null check, so loadStatuses must have run
     * first, which onStart ensures.
     */
    private StatusListAdapter adapter = null;
    private ListView statusList;
    private ImageView composeButton;
    private ImageView cameraButton;

    /**
     * Holds the mode while multi-select is open; finishActionMode uses it to tell whether there is
     * anything to close.
     */
    private ActionMode actionMode = null;
    //endregion

    //region REFRESHER
    private android.os.Handler handler = new android.os.Handler();
    /**
     * Rebinds the list rows from the adapter, then reschedules itself 60,000 ms (one minute)
     * later. Once isActive turns false it stops without reposting.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if(isActive()) {
                adapter.notifyDataSetChanged();
                handler.postDelayed(this, 60000);
            }
        }
    };
    //endregion

    //region FRAGMENT-LIFECYCLE

    public MyStatusUpdateFragment()
    {
        page = ChatData.Screen.MyStatusUpdate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removing any pending copy before posting keeps a single loop running, since both onStart
        // and onResume post it; the first tick comes 2,000 ms later.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 2000);

        // Passing null makes loadStatuses look up and sort the user's own group.
        loadStatuses(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 2000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh loop; onResume restarts it.
        handler.removeCallbacks(refreshRunnable);

        // Leaving the page also hides the attach menu and closes any open recorder, so neither
        // outlives the page.
        MyStatusHelper.showAttachMenu(false);
        MyStatusHelper.dismissRecorder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MainActivity.getInstance().setHeader(LanguageUtils.passThrough("","My status"),null);
        View v = inflater.inflate(R.layout.mystatus_update_list_fragment, container, false);

        // Published before bindViews, so the static isActive and getInstance see this fragment as
        // soon as the view exists.
        setInstance(this);

        bindViews(v);
        return v;
    }

    //endregion

    private void bindViews(View v) {

        final RelativeLayout root = (RelativeLayout) v.findViewById(R.id.mulfRlRoot);
        statusList = (ListView) v.findViewById(R.id.mulfLvMyStatusList);
        composeButton = (ImageView) v.findViewById(R.id.mulfIvTextComposeer);
        cameraButton = (ImageView) v.findViewById(R.id.mulfIvCamera);
        applyThemeColors();

        // Footer note, 100 dp tall, centred on a single line.
        TextView tv = new TextView(MainActivity.getInstance());
        tv.setText("Your status updates will disappear after 24 hours");
        tv.setSingleLine(true);
        tv.setHeight(MyStatusHelper.dpToPx(100.0F));
        tv.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        tv.setPaddingRelative(10,10,10,10);

        // With isSelectable set to false the footer takes no clicks or checks, so the item
        // callbacks only receive status rows.
        statusList.addFooterView(tv,null,false);
        statusList.setFooterDividersEnabled(false);
        // In modal multiple choice a long press starts the action mode and routes check changes to
        // this class's MultiChoiceModeListener methods.
        statusList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        statusList.setItemsCanFocus(false);

        cameraButton.setOnClickListener(this);
        composeButton.setOnClickListener(this);
        statusList.setOnItemClickListener(this);
        statusList.setOnItemLongClickListener(this);
        statusList.setMultiChoiceModeListener(this);

        root.setBackgroundColor(MainActivity.getPageBackgroundColor());
        statusList.setBackgroundColor(MainActivity.getPageBackgroundColor());
    }


    //region STATIC-HELPERS
    public static MyStatusUpdateFragment getInstance() {
        return instance;
    }

    public void setInstance(MyStatusUpdateFragment instance) {
        MyStatusUpdateFragment.instance = instance;
    }

    /**
     * Returns false when no fragment has been created yet; otherwise it delegates to the
     * instance's page-activity state. The refresh loop uses this to decide whether to keep
     * running.
     */
    public static boolean isActive()
    {
        if(instance != null)
            return instance.isActivePage();
        else
            return false;
    }

    //endregion

    //region LOCAL-HELPERS

    private void applyThemeColors()
    {
        // Buttons are filled with the selected accent colour, or black in the dark theme, while
        // icons are always tinted white. The button backgrounds must be GradientDrawables, because
        // the casts below throw ClassCastException otherwise.
        int color = MainActivity.selectedColor(false);
        int iconColor = getResources().getColor(R.color.white);
        if(ThemeManager.isDarkTheme()) {
            color = getResources().getColor(R.color.black);
        }

        GradientDrawable drawable1 = (GradientDrawable)cameraButton.getBackground();
        GradientDrawable drawable2 = ( GradientDrawable)composeButton.getBackground();

        drawable1.setColor(color);
        drawable2.setColor(color);

        cameraButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        composeButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

    }

    public void finishActionMode()
    {
        // Clears the adapter's own selection first, because the adapter tracks checks separately
        // from the ListView. The null check makes repeated calls do nothing once the mode is gone.
        if(actionMode != null) {
            adapter.clearSelection();
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Maps attach-menu ids to actions: 2025 captures a photo, 2026 picks an image and 2027 opens
     * the video recorder. Any other id is ignored.
     */
    public void handleMenuAction(int itemId)
    {
        switch (itemId){
            case 2025:
                MyStatusHelper.capturePhoto();
                break;

            case 2026:
                MyStatusHelper.pickImage(MainActivity.getInstance());
                break;

            case 2027:
                MyStatusHelper.showVideoRecorder();
                break;
        }
    }


    public  void loadStatuses(ChatData.MyStatusGroup group)
    {
        // The adapter is created and attached to the list only on the first call; later calls just
        // swap its items.
        if(adapter == null) {
            adapter = new StatusListAdapter(MainActivity.getInstance());
            statusList.setAdapter(adapter);
        }


        // Without a group, the user's own group is found by login id and sorted newest first. If
        // none exists the method returns and the list keeps what it showed before. A group passed
        // in is shown in its given order, unsorted.
        if(group == null) {
            group = MyStatusHelper.findGroup(MainActivity.session.getLoginId());
            if(group == null  )
                return;

            MyStatusHelper.sortStatusesNewestFirst(group.statuses);
        }

        adapter.setItems(group.statuses);
        // Resizes the list to its new content after the items change.
        MyStatusHelper.fitListViewHeight(statusList);
    }
    //endregion

    //region LISTVIEW-MULTICHOICE

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        // Keeps the first mode; finishActionMode later ends it and clears the field.
        if(actionMode == null) {
            actionMode = mode;
        }

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.mystatus_update_list_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports no menu change; item visibility is set directly in
        // onItemCheckedStateChanged instead.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId())
        {

            case R.id.st_forward:
            {
                SparseBooleanArray checkedItems = adapter.getSelectedPositions();
                ArrayList<ChatData.ChatMessage> forwardItems = new ArrayList<ChatData.ChatMessage>();

                // Walks the selected positions from highest to lowest and builds one chat message
                // per checked status. Text statuses become plain messages whose text is read from
                // the msg tag stored in mediaPath. Images and videos become file messages pointing
                // at mediaPath, and each message is stamped with the current time.
                for(int i = checkedItems.size() -1; i >= 0; i--)
                {
                    if(checkedItems.valueAt(i)) {
                        ChatData.MyStatus status = adapter.getStatus(checkedItems.keyAt(i));

                        ChatData.ChatMessage m = new ChatData.ChatMessage();

                        switch (status.type) {
                            case Text:
                                m.type = ChatData.MessageType.Msg;
                                m.text = MyStatusHelper.parseXmlTag(status.mediaPath, "msg");
                                break;
                            case Image:
                                m.type = ChatData.MessageType.FtImage;
                                m.fileInfo = new ChatData.FileInfo(true, status.mediaPath);
                                break;
                            case Video:
                                m.type = ChatData.MessageType.FtVideo;
                                m.fileInfo = new ChatData.FileInfo(true, status.mediaPath);
                                break;
                        }

                        m.time = System.currentTimeMillis();
                        forwardItems.add(m);
                    }
                }

               // The messages go to the contact picker screen, and the mode is closed.
               MainActivity.getInstance().showScreen(ChatData.Screen.ContactsPicker,forwardItems);
                mode.finish();

                return true;
            }
            // Copy only closes the mode here.
            case R.id.st_copy:
                mode.finish();
                return true;


            case R.id.st_delete:

                // Collects the ids of checked statuses, and the dialog opens only when at least
                // one is selected. The action mode is not finished in this branch.
                ArrayList<String> selected = new ArrayList<>();

                SparseBooleanArray checkedItems = adapter.getSelectedPositions();

                for(int i = checkedItems.size() -1; i >= 0; i--)
                {
                    if(checkedItems.valueAt(i)) {
                        ChatData.MyStatus status = adapter.getStatus(checkedItems.keyAt(i));
                        selected.add(status.id);
                    }
                }

                if(selected.size() > 0)
                    MyStatusHelper.showStatusActionDialog(selected,null,"Delete");

                return true;

            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The framework calls this whenever the mode ends, keeping the adapter selection and the
        // stored mode in step.
        finishActionMode();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

        // The title uses the ListView's checked count, while menu visibility below uses the
        // adapter's selection, which toggleSelection keeps mirrored.
        int count = statusList.getCheckedItemCount();
        mode.setTitle(LanguageUtils.formatString("","%s selected",new String[]{""+count}));

        adapter.toggleSelection(position);

        SparseBooleanArray checkedItems = adapter.getSelectedPositions();
        boolean copy = true;
        boolean forward = true;

        // Copy is only offered when every selected status is a sent text status
        for(int i = checkedItems.size() -1; i >= 0; i--)
        {
            if(checkedItems.valueAt(i)) {
                ChatData.MyStatus status = adapter.getStatus(checkedItems.keyAt(i));
                // Any failed or unsent status hides Forward, which also hides Copy and stops the
                // scan early. For example, a sent text plus a sent image keeps Forward but hides
                // Copy.
                if(status.sendState == ChatData.MessageSendState.Failed || status.sendState == ChatData.MessageSendState.CouldNotSend) {
                    forward = false;
                }

                if (!forward || status.type != MocaSettings.MOCA_MYSTATUS_TYPE.Text) {
                    copy = false;
                    if (!forward)
                        break;
                }
            }
        }

        // Delete is always shown, and all three icons get the same grey tint.
        int color = Color.parseColor("#A6A6A6");

        MenuItem item = mode.getMenu().findItem(R.id.st_delete);
        item.setVisible(true).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        mode.getMenu().findItem(R.id.st_copy).setVisible(copy).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        mode.getMenu().findItem(R.id.st_forward).setVisible(forward).getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    //endregion

    //region LISTVIEW-ITEM-CLICKS
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // No header is added, so list positions equal adapter indexes.
        ChatData.MyStatus status = adapter.getStatus(i);

        // Opens the player with the status id, its name and a flag marking it as coming from this
        // page.
        MainActivity.getInstance().showScreen(ChatData.Screen.MyStatusPlayer, MessageUtils.toMap("statusId",status.id,"username",status.name,"isFromMyStatus","true"));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning false lets the ListView's modal choice mode handle the long press and start
        // the action mode.
        return false;
    }
    //endregion

    //region VIEW-CLICKS

    @Override
    public void onClick(View view) {

        switch (view.getId())
        {
            // Both buttons first close any open action mode so a selection does not carry over.
            case R.id.mulfIvTextComposeer:
                finishActionMode();
                MainActivity.getInstance().openConversation(ChatData.Screen.MyStatusCompose);
                break;

            case R.id.mulfIvCamera:
                finishActionMode();
                MyStatusHelper.showAttachMenu(true);
                break;

            default:
                break;
        }
    }
    //endregion
}
