/*
 * Runs the screen for one screen-share session: an incoming offer with accept and reject, a short
 * connecting phase, the shared screen in a web view, and a return to the previous page once it
 * ends. bindSession has to run first to pick the session and its contact; updateView then maps
 * session.state onto the views and runs again after each state change made here. Taps go through a
 * flash or bounce animation whose end reaches onFlashEnd, which asks Moca to join or leave the
 * share. Two handler tasks share state with the lifecycle: connectTask moves Connecting to
 * Connected after 2 s, and hideControlsTask hides the activity panel 5 s after it was shown.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvino.triton.dialogs.PopupMenu2;
import com.pelvino.triton.apputils.AnimationClickHelper;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.AudioPlaybackManager;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.ViewFlashHelper;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

public class ScreenShareFragment extends PageFragment implements View.OnClickListener, ViewFlashHelper.FlashCallback, AnimationClickHelper.AnimationCallback {

    private static final String TAG = "aw";

    /**
     * Set in onAttach and cleared in onDestroy; getInstance and isSharingWith read it.
     */
    private static ScreenShareFragment instance;
    private LinearLayout header;
    private TextView displayNameView;
    private TextView statusView;
    private LinearLayout acceptRejectHolder;

    private ImageView acceptButton;
    private ImageView rejectButton;
    private ImageView chatButton;
    private ImageView hangupButton;
    private WebView webView;
    private WebSettings settings;


    /**
     * Contact shown in the header; bindSession replaces it with the self contact when the session
     * number is the user's own address.
     */
    private ChatData.Contact sessionInfo = null;
    private ChatData.CallSession session = null;
    private boolean controlsVisible = false;
    /**
     * Created on the thread that builds the fragment; it runs both delayed tasks, so onPause and
     * onResume can cancel or re-post them.
     */
    private Handler handler = new Handler();
    /**
     * Whether the video overlay is shown; the menu toggles it, and it sets the label of that menu
     * entry.
     */
    private boolean videoVisible = true;

    private PopupMenu2 menu = null;
    /**
     * Reused list, cleared and refilled each time the menu opens.
     */
    private List<PopupMenu2.MenuItem2> menuItems = new ArrayList<>();




    /**
     * Construct the fragment.
     */
    public ScreenShareFragment() {
        super();
        this.page = ChatData.Screen.ScreenShare;
    }



    /**
     * Show/hide the menu.
     */
    private void showMoreMenu(boolean shouldShow){
        // Any open menu is closed and dropped first, so false only closes it and true always
        // builds a fresh one.
        if(menu != null){
            if (menu.isShowing()){
                menu.dismiss();
            }
            menu = null;
        }
        if(!shouldShow){
            return;
        }


        menuItems.clear();

        // The video entry appears only for local video calls, labelled from videoVisible at the
        // time the menu opens.
        if (session.isLocal && session.isVideoCall()) {
            menuItems.add(new PopupMenu2.MenuItem2("video view",  -1, LanguageUtils.passThrough("", (videoVisible ? "Hide video view" : "Show video view"))));
        }

        menuItems.add(new PopupMenu2.MenuItem2("sessions",  -1, LanguageUtils.passThrough("", "Sessions")));

        menuItems.add(new PopupMenu2.MenuItem2("end",  -1, LanguageUtils.passThrough("D289", "End")));


        menu = new PopupMenu2(this.getActivity(), -1, null, null);
        menu.setItems(menuItems, new PopupMenu2.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position, boolean accepted, PopupMenu2.MenuItem2 menuItem) {
                if(accepted){
                    // Matches the string ids the items were built with above.
                    switch(menuItem.id){

                        case "sessions":
                            CallManager.showCallMenu(true, "screenshare", session);
                            break;

                        case "video view":
                            videoVisible = !videoVisible;
                            VideoOverlayManager.setOverlayVisible(videoVisible);
                            break;

                        case "end":
                            handleCallAction("end");
                            break;
                    }
                }

                // The menu closes after any selection, accepted or not.
                showMoreMenu(false);
            }

        });
        // 200 dp wide on normal or small screens, 260 dp otherwise, shown 10 dp down at the top
        // end.
        menu.setWidth(ScreenUtils.dpToPx(ScreenUtils.isNormalOrSmall ? 200 : 260));
        menu.setYOffset(ScreenUtils.dpToPx(10));
        menu.setCancelOnTouchOutside(true);
        menu.setGravity(Gravity.TOP | Gravity.END);
        menu.setUseThemeBackground(false);
        menu.show();
    }

    /**
     * Set the visibility of controls
     *
     * @param visible native boolean true if visible
     */
    private void setControlsVisible(boolean visible) {
        controlsVisible = visible;

        MainActivity.getInstance().togglePanel(visible);
        if (visible) {
            // Every show re-arms the 5 s hide timer, so repeated taps extend the visible time;
            // hiding with false cancels nothing, so a pending hide still runs.
            handler.removeCallbacks(hideControlsTask);
            handler.postDelayed(hideControlsTask, 5000);
        }
    }

    /**
     * Tells caller whether fragment is visible and watching a particular session.
     *
     * @param sessionId String session id to check, or null
     * @return native boolean True if visible and sharing
     */

    public static boolean isSharingWith(String sessionId){
        // True only when an instance exists and is the active page; a non-empty id must then equal
        // the session's conferenceId, so a null or empty id matches any active share.
        boolean result = (ScreenShareFragment.getInstance() != null) && ScreenShareFragment.getInstance().isActivePage();
        if(result == true){
            if(!TextUtils.isEmpty(sessionId)){
                ScreenShareFragment instance = ScreenShareFragment.getInstance();
                if(instance.session == null){
                    result = false;
                } else{
                    if(!instance.session.conferenceId.equals(sessionId)){
                        result = false;
                    }
                }
            }
        }
        return(result);
    }


    /**
     Get the current instance of the UI.
     @return ScreenShareFragment instance or null
     */
    public static ScreenShareFragment getInstance(){
        return instance;
    }


    /**
     * Set the current instance of this fragment
     * @param value ScreenShareFragment instance or null
     */
    private static void setInstance(ScreenShareFragment value){
        ScreenShareFragment.instance = value;
    }

    /**
     * Handle the call action
     * @param action String action to handle - reject,end
     */
    private void handleCallAction(String action){
        // reject and end take the same path: leave the share by conference id, stop the sound
        // keyed by sessionId and "ss", then mark the session End, which updateView turns into
        // leaving the page.
        switch (action) {
            case "reject":
            case "end":
                MOCA_STATUS_CODE status =  Moca.instance().conferenceSharingLeave(session.conferenceId);
                AudioPlaybackManager.getInstance().stopSound(session.sessionId, "ss");
                session.state = ChatData.CallState.End;
                updateView();
                break;
        }
    }

    /**
     * Setup the web view
     */
    private void setupWebView(){
        // The settings object is kept in a field; JavaScript, script-opened windows and media
        // playback without a gesture are turned on for the shared page.
        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                // Returning false leaves console messages to the WebView's default handling.
                return false;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {

            }
        });


        // ShareWebViewClient turns load errors into a toast and SSL errors into a dialog.
        webView.setWebViewClient(new ShareWebViewClient());
    }

    /**
     * Setup the buttons
     */
    private void setupButtons(){

        // Accept, reject and hang-up get a bounce animation whose end reaches onAnimationEvent and
        // then onFlashEnd; the chat button goes through onClick instead.
        AnimationClickHelper.attachAnimation(hangupButton, R.anim.bounce, this);
        AnimationClickHelper.attachAnimation(acceptButton, R.anim.bounce, this);
        AnimationClickHelper.attachAnimation(rejectButton, R.anim.bounce, this);
        chatButton.setOnClickListener(this);

        webView.setOnTouchListener(new View.OnTouchListener() {
            private long touchDownTime = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Down time is kept in the listener so the matching up event can measure
                        // the press length.
                        touchDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A short tap shows the controls
                        if (System.currentTimeMillis() - touchDownTime < 200) {
                            // Presses under 200 ms count: down at 1000 and up at 1150 gives 150
                            // and shows the controls, while a 300 ms press does not.
                            setControlsVisible(true);
                        }
                        break;
                }

                // Returning false lets the web view still get every touch, so the shared page
                // stays interactive.
                return false;

            }
        });
    }

    /**
     *  Accept a screen share and update the view
     */
    private void acceptCall() {
        MOCA_STATUS_CODE status;
        // Joins by conference id; only on success does the sound stop and the state move to
        // Connecting, which updateView turns into the 2 s connect timer.
        status =  Moca.instance().conferenceSharingJoin(session.conferenceId);
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            AudioPlaybackManager.getInstance().stopSound(session.sessionId, "ss");
            session.state = ChatData.CallState.Connecting;
            updateView();


        } else {
            // On failure the state is left as it was, so the accept button can be tried again.
            ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), this.page.ordinal());
        }
    }




    /**
     * Refresh the UI to match the current data values.
     */
    public void updateView() {
        // Does nothing until bindSession has found a session; sessionInfo is read without a
        // null check.
        if (session == null) {
            return;
        }
        // The menu is rebuilt so onPrepareOptionsMenu can show the more item only in the Connected
        // state.
        MainActivity.getInstance().invalidateOptionsMenu();
        displayNameView.setText(sessionInfo.displayName);
        // The web view is hidden on every update; only the Connected case makes it visible again.
        webView.setVisibility(View.GONE);

        switch (session.state) {
            case Incoming:
                statusView.setText(LanguageUtils.passThrough("D317", "Incoming screen share"));
                acceptRejectHolder.setVisibility(View.VISIBLE);
                // For local sessions the chat button stays hidden while the offer is shown.
                if (session.isLocal) {
                    chatButton.setVisibility(View.GONE);
                }else {
                    chatButton.setVisibility(View.VISIBLE);
                }
                break;

            case Connecting:
                statusView.setText(LanguageUtils.passThrough("W79", "Connecting..."));
                // After 2 s connectTask switches the state to Connected and re-runs updateView,
                // which loads shareUrl once.
                handler.removeCallbacks(connectTask);
                handler.postDelayed(connectTask, 2000);
                break;

            case Connected:
                statusView.setText(LanguageUtils.passThrough("W80", "Connected"));
                // Connected hides the header, the accept and reject row and the chat button so the
                // web view has the screen.
                header.setVisibility(View.GONE);
                acceptRejectHolder.setVisibility(View.GONE);
                chatButton.setVisibility(View.GONE);

                webView.setVisibility(View.VISIBLE);

                // loadUrl ignores a null or empty shareUrl, leaving the web view blank.
                loadUrl(session.shareUrl);


                break;

            case Rejected:
            case End:
                webView.setVisibility(View.GONE);
                acceptRejectHolder.setVisibility(View.GONE);
                // Leaves the page only while it is still the current screen; setting None first
                // means a later updateView matches no case and does not press back again.
                if (MainActivity.isPage(ChatData.Screen.ScreenShare) && session.state != ChatData.CallState.None) {
                    session.state = ChatData.CallState.None;
                    MainActivity.getInstance().onBackPressed();
                }

                break;
        }
    }


    /**
     * Handle button click with ripple/flash
     */
    @Override
    public void onFlashEnd(View view) {
        // Flash ends and bounce ends both arrive here; the view id picks accept, reject or
        // hang-up, and other ids do nothing.
        switch (view.getId()) {
            case R.id.ssfIvAccept:
                acceptCall();
                break;
            case R.id.ssfIvReject:
                handleCallAction("reject");
                break;
            case R.id.ssfIvHangup:
                handleCallAction("end");
                break;

        }

    }

    /**
     * Bind this fragment to a call session.
     * @param object A sessionId.
     */
    public void bindSession(Object object) {

        // The argument must be a String; if no session matches, session stays null and updateView,
        // onStart and onResume do nothing with it.
        String sessionId = (String) object;


        session = ChatManager.getInstance().findSession(sessionId, null);
        if (session != null) {
            sessionInfo = ChatManager.getInstance().getContactByNumber(session.number);
            // The user's own address overrides the contact lookup with the self contact.
            if (MainActivity.isOwnAddress(session.number)) {
                sessionInfo = ChatData.Contact.self(true);
            }
        }
    }

    /**
     * loads the specified URL into the web view
     * @param url
     */
    public void loadUrl(String url) {
        // A null or empty URL is ignored.
        if(!TextUtils.isEmpty(url)){
            webView.loadUrl(url);
        }
    }

    /**
     * Capture animation completion notifications
     * @param action String action
     * @param view View to animate
     */
    @Override
    public void onAnimationEvent(String action, View view) {
        // Only the "end" event acts; other animation events are ignored.
        if(action.equals("end")){
			this.onFlashEnd(view);
        }
    }

    /**
     *  User has pressed the back button, but we handle it in a locally overridden method.
     */
    public boolean handleBackPressed(){
        // Always false, so back is left to the caller.
        return false;
    }



    /**
     * Handle the fragment's attach to running activity.
     */
    @Override
    public void onAttach(Activity activity) {
        setInstance(this);
        // Landscape is forced while attached; onDetach sets the orientation back to unspecified.
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onAttach(activity);
    }

    /**
     * Handle button clicks.
     */
    @Override
    public void onClick(View view) {
        // These four ids flash first and act only when the flash ends, through onFlashEnd; any
        // other view goes to onFlashEnd at once.
        switch (view.getId()) {
            case R.id.ssfIvChatNew:
            case R.id.ssfIvAccept:
            case R.id.ssfIvHangup:
            case R.id.ssfIvReject:
                ViewFlashHelper.flashDefault(view, 0, this);
                break;
            default:
				this.onFlashEnd(view);
                break;
        }
    }

    /**
     * Create the fragment UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.screen_share_fragment, container, false);

        header = (LinearLayout) fragment.findViewById(R.id.ssfLlHeader);
        displayNameView = (TextView) fragment.findViewById(R.id.ssfTvDisplayName);
        statusView = (TextView) fragment.findViewById(R.id.ssfTvStatus);

        acceptRejectHolder = (LinearLayout) fragment.findViewById(R.id.ssfLlAcceptRejectHolder);
        acceptButton = (ImageView) fragment.findViewById(R.id.ssfIvAccept);
        rejectButton = (ImageView) fragment.findViewById(R.id.ssfIvReject);
        chatButton = (ImageView) fragment.findViewById(R.id.ssfIvChatNew);
        hangupButton = (ImageView) fragment.findViewById(R.id.ssfIvHangup);
        webView = (WebView) fragment.findViewById(R.id.ssfWvScreenShare);

        // Views are looked up before the web view and buttons are set up, and updateView runs last
        // so it can draw a session bound earlier.
        setupWebView();
        setupButtons();


        updateView();

        return fragment;

    }



    /**
     * Clean up the fragment
     */
    @Override
    public void onDestroy() {
        // The web view stops loading and is destroyed, and the instance is cleared so
        // isSharingWith returns false afterwards.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        ScreenShareFragment.instance = null;
        super.onDestroy();
    }

    /**
     * Clean up duties.
     */

    @Override
    public void onDetach(){
        super.onDetach();
        // Undoes the landscape lock set in onAttach.
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }



    /**
     * Respond to menu selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch(itemId){
            case R.id.action_chat_more_menu:
                // Opens the popup menu built by showMoreMenu.
                showMoreMenu((true));
                return true;

            default: return super.onOptionsItemSelected(item);
        }


    }

    /**
     * Clean up the UI before suspension
     */
    @Override
    public void onPause() {
        super.onPause();

        // Closes the menu and dialog and stops the hide timer and pending connect, leaving the
        // panel in its current state.
        showMoreMenu(false);
        AppUtils.dismissDialog();
        handler.removeCallbacks(hideControlsTask);
        // connectTask is cancelled here and re-posted by onResume while still Connecting, so the
        // connect delay restarts at 2 s.
        handler.removeCallbacks(connectTask);
    }

    /**
     * Restart a pending connect on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only a Connecting session needs the timer; other states are not changed by resuming.
        if (session != null && session.state == ChatData.CallState.Connecting) {
            handler.removeCallbacks(connectTask);
            handler.postDelayed(connectTask, 2000);
        }
    }

    /**
     * Prepare menu immediately before start-up.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Drawable more = BitmapUtils.loadTintedDrawable(R.drawable.ic_more_vertical, Color.WHITE, MainActivity.selectedColor(true));
        menu.findItem(R.id.action_chat_more_menu).setTitle(LanguageUtils.passThrough("D45", "More"));
        // The more item is visible only once the session is Connected.
        menu.findItem(R.id.action_chat_more_menu).setIcon(more).setVisible(session.state == ChatData.CallState.Connected);
    }


    /**
     * Start the fragment.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Without a bound session nothing is shown and no timer starts.
        if (session == null) {
            return;
        }

        if (session.isLocal) {
            chatButton.setVisibility(View.GONE);
        }

        // Shows the panel and starts the 5 s hide timer.
        setControlsVisible(true);
    }

    private Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            // State is checked again when the task fires, so a session that ended or changed
            // during the delay is left alone.
            if (session != null && session.state == ChatData.CallState.Connecting) {
                session.state = ChatData.CallState.Connected;
                updateView();
            }
        }
    };

    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            // Hides the activity panel and records that the controls are no longer visible.
            MainActivity.getInstance().togglePanel(false);
            controlsVisible = false;
        }
    };

    private class ShareWebViewClient extends WebViewClient {

        /**
         * Reset at each page start and set by either error callback for the page being loaded.
         */
        private boolean hasError = false;
        private String errorText = "";

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (hasError) {


            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            hasError = false;
            errorText = "";
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            hasError = true;
            errorText = "" + error;


            if (error != null) {
                // Shows a toast for any non-null error, with -1 passed as the page argument.
                ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Unable to load page. Try again later."), -1);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            hasError = true;
            errorText = "" + error;


            // The SslErrorHandler goes to AppUtils.showSslErrorDialog with this page; the load
            // stays pending until proceed or cancel is called on that handler.
            AppUtils.showSslErrorDialog(page, handler);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Defers to the default, which lets the web view load each navigation itself.
            return super.shouldOverrideUrlLoading(view, request);
        }

    }

}
