/*
 * Shows a shared slide presentation: one large slide image, a horizontal strip of numbered slide
 * buttons, a presenter label with an "n of m" counter, and a badge counting pending control
 * requests. setDocShare must run before the fragment is created, because it loads the presentation
 * record that onCreateView, onStart and the options menu read. Swipes and strip taps change
 * slideIndex, show a counter with a progress bar, and schedule advanceSlide one second later.
 * Outside events arrive as strings through handleEvent, which reloads the presentation and
 * refreshes the slide, counter, presenter and badge. A static instance, set on attach and cleared
 * on destroy, gives other code the live fragment.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.ChatData.AttachmentItem;
import com.pelvino.triton.ChatData.CallSession;
import com.pelvino.triton.ChatData.PresentationSession;
import com.pelvino.triton.ChatData.ShareItem;
import com.pelvino.triton.ChatData.ShareType;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.apputils.TouchImageView;
import com.pelvino.triton.apputils.ValueParser;
import com.pelvino.triton.dialogs.RequestControlDialog;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static com.pelvino.triton.apputils.BitmapUtils.brightenColor;
import static com.pelvino.triton.apputils.BitmapUtils.createFilledCircle;
import static com.pelvino.triton.apputils.BitmapUtils.decodeSampledFile;
import static com.pelvino.triton.apputils.LanguageUtils.passThrough;

public class ContactData extends PageFragment implements View.OnClickListener, TouchImageView.SwipeListener
{
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM, hh:mm aa");
	private static final String TAG = "ac";

	/**
	 * Only one fragment is tracked, so a later attach replaces an earlier one.
	 */
	private static ContactData instance		= null;

	/**
	 * Obtained from the activity in onCreateView and used to inflate the slide content layout.
	 */
	private LayoutInflater inflater;

	/**
	 * Runs the delayed runnables below; onStop removes both so they cannot fire after the fragment
	 * stops.
	 */
	private Handler handler								= new Handler();
	private RelativeLayout mediaHolder;
	private TextView presenterText;
	private TextView slideText;
	private TextView requestCountText;
	private RecyclerView slidesPreview;
	private TouchImageView slideImage;
	private TextView nextSlideText;
	private ProgressBar nextSlideProgress;
	/**
	 * Looked up lazily in onStart; when non-null the menu shows the Sessions item.
	 */
	private CallSession session				= null;

	private RequestControlDialog requestControlDialog;

	/**
	 * Replaced by loadPresentation on most events, so a reference held across an event can be
	 * stale.
	 */
	private PresentationSession presentation;
	/**
	 * True when our own address is the presentation's primaryId; it picks End over Leave and
	 * offers Take Control.
	 */
	private boolean inCall;
	/**
	 * Local copy of presentation.isOwnJoin; updatePresenterState compares the two to detect a
	 * change of control.
	 */
	private boolean isPresenter;
	private ShareItem docShare			= null;
	private TouchImageView swipeImage;
	private SlideAdapter adapter;
	/**
	 * Zero-based, while the SDK and presentation.currentSlide are one-based, hence the +1 and -1
	 * throughout; slideIndex 2 is slide 3.
	 */
	private int slideIndex				= 0;

	/**
	 * Posted one second after showSlide so the counter and presenter label flash and then
	 * disappear.
	 */
	private Runnable hideSlideCounter = new Runnable() {
		@Override
		public void run() {
			slideText.setVisibility(View.GONE);
			presenterText.setVisibility(View.GONE);
		}
	};

	/**
	 * Presenter: moves the shared presentation to the chosen one-based slide unless it is already
	 * there, and records the number only when the SDK returns OK. Viewer: requests the slide's
	 * download and repaints the strip; this branch does not draw the image itself.
	 */
	private Runnable advanceSlide = new Runnable() {
		@Override
		public void run() {
			if (isPresenter) {
				if (presentation.currentSlide != slideIndex + 1) {
					if (Moca.instance().moveToSlide(docShare.id, slideIndex + 1) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
						presentation.currentSlide = slideIndex + 1;
						showSlide(slideIndex);
					} else {
						ToastHelper.showOnMainThread(passThrough("W107", "Unable to process. Try again later"), -1);
					}
				}
			} else {
				Moca.instance().downloadFile(docShare.id, slideIndex + 1);
				showSlide(slideIndex);
				adapter.notifyDataSetChanged();
			}
		}
	};

	public ContactData()
	{
		page = ChatData.Screen.DocShare;
	}

	/**
	 * Scrolls the strip to the slide, repaints it so the highlighted number follows, and shows the
	 * counter for one second; removing a pending hide before reposting restarts the timer instead
	 * of stacking it. Index 0 with 5 attachments shows "1 of 5".
	 */
	private void showSlide(int index)
	{
		slideIndex = index;
		RecyclerView.LayoutManager layoutManager = slidesPreview.getLayoutManager();
		layoutManager.smoothScrollToPosition(slidesPreview, null, slideIndex);
		adapter.notifyDataSetChanged();
		String text = com.pelvino.triton.apputils.LanguageUtils.formatString("", "%s of %s", ""+(slideIndex + 1), ""+docShare.attachments.size());
		slideText.setText(text);
		slideText.setVisibility(View.VISIBLE);
		presenterText.setVisibility(View.VISIBLE);
		handler.removeCallbacks(hideSlideCounter);
		handler.postDelayed(hideSlideCounter, 1000);
		updateTitle();
	}

	/**
	 * Must run before showSlideImage or showSlideCounter, which use these views.
	 */
	private void bindViews(View rootView)
	{
		slideImage = (TouchImageView)rootView.findViewById(R.id.dsiaIvSlide);
		nextSlideText = (TextView)rootView.findViewById(R.id.dsiaTvNextSlide);
		nextSlideProgress = (ProgressBar)rootView.findViewById(R.id.dsiaPbNextSlide);
	}

	/**
	 * Tries the in-memory snapshot bytes first, then the local file through decodeSampledFile with
	 * a 512 by 512 request, and falls back to the app icon when both give no bitmap. The waiting
	 * counter and progress bar are hidden first.
	 */
	private void showSlideImage(String uri, byte[] data)
	{
		Bitmap bitmap = null;

		nextSlideText.setVisibility(View.GONE);
		nextSlideProgress.setVisibility(View.GONE);
		slideImage.setVisibility(View.VISIBLE);

		try
		{
			if (data != null)
			{
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap != null)
				{
					slideImage.setImageBitmap(bitmap);
				}
			}

			if ((bitmap == null) && (MediaStorage.isReadableFile(uri)))
			{
				bitmap = decodeSampledFile(uri, 512, 512);
				if (bitmap != null)
				{
					slideImage.setImageBitmap(bitmap);
				}
			}

			if (bitmap == null)
			{
				slideImage.setImageResource(R.drawable.app_icon);
			}
		}
		catch (Exception e)
		{
			// a slide that cannot be decoded is left as it is
		}
	}

	/**
	 * true ends the presentation for everyone, false only leaves it; the local slides are deleted
	 * either way before the share is removed from its call.
	 */
	private void closePresentation(boolean end)
	{
		// presentation end or leave
		if (end) {
			Moca.instance().presentationEnd(docShare.id);
		} else {
			Moca.instance().presentationLeave(docShare.id);
		}

		// delete local slides
		if (docShare.attachments != null && docShare.attachments.size() != 0){
			// Keeps the first non-empty localPath; stripping "/slide1.png" from
			// ".../deck/slide1.png" gives the directory ".../deck".
			String path = "";
			for (AttachmentItem item : docShare.attachments) {
				MediaStorage.deleteFile(item.localPath);
				if (TextUtils.isEmpty(path))
					path = item.localPath;
			}
			MediaStorage.deleteDirectory(path.replace("/slide1.png", ""));
		}

		ChatManager chatManager = ChatManager.getInstance();
		CallSession docsCall = chatManager.findSession(docShare.address, docShare.address);
		if (docsCall != null) {
			// The share is removed only while the call lists the "ds" feature, and back navigation
			// happens there only for a call without media.
			if (docsCall.activeFeatures.contains("ds")) {
				docsCall.removeSharedItem(docShare.id);
				if (!docsCall.isMediaCall()) {
					MainActivity.getInstance().onBackPressed();
				}
			}
		}

		// A share not opened from a call navigates back here too, so both branches can apply.
		if (!docShare.fromCall) {
			MainActivity.getInstance().onBackPressed();
		}
	}

	/**
	 * With state true and pending requests, builds the requesters' display names, creates the
	 * dialog once, and refreshes its list. quiet refreshes without showing, but a dialog already
	 * on screen is dismissed and shown again so the new list appears. Otherwise any showing dialog
	 * is dismissed.
	 */
	private void showRequestControlDialog(boolean state, boolean quiet) {

		if (state && presentation.requesterIds.size() != 0) {

			List<String> authors = new ArrayList<>();

			for (int i = 0; i < presentation.requesterIds.size(); ++i) {
				authors.add(CallManager.getDisplayName(presentation.requesterIds.get(i)));
			}

			if (requestControlDialog == null) {
				requestControlDialog = new RequestControlDialog(MainActivity.getInstance());
				requestControlDialog.createView();
			}

			if (requestControlDialog.isShowing()) {
				requestControlDialog.dismiss();
				quiet = false;
			}

			requestControlDialog.showRequests(authors, presentation, true);
			if (!quiet) {
				requestControlDialog.show();
			}

		} else if (requestControlDialog != null && requestControlDialog.isShowing()) {
			requestControlDialog.dismiss();
		}
	}

	public static ContactData getInstance()
	{
		return instance;
	}

	/**
	 * With no instance the answer is false; an empty id asks whether the page is active, any other
	 * id is compared with the share's id.
	 */
	public static boolean isActiveFor(String sessionId)
	{
		if (instance != null)
		{
			if (TextUtils.isEmpty(sessionId))
			{
				return instance.isActivePage();
			}
			else
			{
				return (sessionId.equals(instance.docShare.id));
			}
		}
		return false;
	}

	/**
	 * The adapter is created once; the horizontal layout manager and animator are set only when
	 * the share has attachments.
	 */
	private void setupSlidePreview() {

		if (adapter == null) {
			adapter = new SlideAdapter();
			slidesPreview.setAdapter(adapter);
		}

		if (docShare.attachments != null && docShare.attachments.size() > 0) {
			adapter.setSlides(docShare.attachments);

			//linear layout manager
			LinearLayoutManager slideLayoutManager = new LinearLayoutManager(MainActivity.getInstance(), LinearLayoutManager.HORIZONTAL, false);
			slidesPreview.setLayoutManager(slideLayoutManager);
			slidesPreview.setItemAnimator(new DefaultItemAnimator());
			slidesPreview.setAdapter(adapter);
		}
	}

	/**
	 * currentSlide 1 maps to attachment 0; any exception, such as an index out of range, ends in a
	 * toast instead of a crash.
	 */
	private void loadCurrentSlide() {

		try {
			AttachmentItem slideItem = docShare.attachments.get(presentation.currentSlide - 1);
			showSlideImage(slideItem.localPath, presentation.snapshot);
			slideIndex = presentation.currentSlide - 1;
			showSlide(slideIndex);
			if (presentation.requesterIds.size() == 0) {
				requestCountText.setVisibility(View.GONE);
			} else {
				requestCountText.setVisibility(View.VISIBLE);
				requestCountText.setText(String.valueOf(presentation.requesterIds.size()));
			}
			updatePresenterState();
		} catch (Exception e) {
			ToastHelper.showOnMainThread(passThrough("", "Failed to load the slide"), page.ordinal());
		}
	}

	/**
	 * Returns true only when control changed, after the title has been refreshed, so callers in
	 * handleEvent can skip their own updateTitle.
	 */
	private boolean updatePresenterState() {
		boolean result = false;
		if (isPresenter != presentation.isOwnJoin) {
			presenterText.setVisibility(View.VISIBLE);
			isPresenter = presentation.isOwnJoin;
			if (!isPresenter) {
				requestCountText.setVisibility(View.GONE);
			}
			updateTitle();
			result = true;
		}
		return result;
	}

	/**
	 * The label is "You" for the presenter, otherwise the join user's display name, falling back
	 * to the session display name when empty; the header counter reads e.g. "3 of 5".
	 */
	private void updateTitle() {
		String presenter = null;
		if (isPresenter) {
			presenter = passThrough("V394", "You");
		} else {
			presenter = CallManager.getDisplayName(presentation.getJoinUser());
			if (TextUtils.isEmpty(presenter)) {
				presenter = MainActivity.session.displayName;
			}
		}
		presenterText.setText(presenter);
		String counter = (slideIndex + 1) + " of " + docShare.attachments.size();
		MainActivity.getInstance().resetHeader(R.drawable.ic_menu_back, true, presenter, counter);
	}

	private void loadPresentation() {
		presentation = ChatManager.getInstance().findMessage(docShare.sessionName, docShare.address, docShare.id).presentation;
	}

	/**
	 * The strip starts hidden and is shown through toggleSlidePreview.
	 */
	private void initSlideIndex()
	{
		slideIndex = docShare.startIndex;

		slidesPreview.setVisibility(View.GONE);
	}

	/**
	 * Removing before reposting debounces rapid swipes, so only one advance runs, one second after
	 * the last.
	 */
	private void scheduleSlideAdvance()
	{
		handler.removeCallbacks(advanceSlide);
		handler.postDelayed(advanceSlide, 1000);
	}

	private static void setInstance(ContactData data)
	{
		instance = data;
	}

	/**
	 * The bar restarts at 0 and is filled by "progress" events.
	 */
	private void showSlideCounter()
	{
		nextSlideText.setText(""+(slideIndex + 1));
		nextSlideText.setVisibility(View.VISIBLE);

		nextSlideProgress.setVisibility(View.VISIBLE);
		nextSlideProgress.setProgress(0);
	}

	/**
	 * Objects that are not a ShareItem are ignored.
	 */
	public void setDocShare(Object object)
	{
		if ((object instanceof ShareItem)) {
			docShare = (ShareItem) object;
			loadPresentation();

			inCall = MainActivity.isOwnAddress(presentation.primaryId);
		}
	}

	/**
	 * "toleft" moves to the next slide and "toright" to the previous one; at either end, or for
	 * any other direction, nothing is scheduled. With 5 slides at index 4, "toleft" returns.
	 */
	@Override
	public void onSwipe(String direction)
	{
		if (direction.equalsIgnoreCase("toleft")) {
			if (slideIndex >= docShare.attachments.size() - 1) {
				return;
			} else {
				slideIndex++;
			}
		} else if (direction.equalsIgnoreCase("toright")) {
			if (slideIndex <= 0) {
				return;
			} else {
				slideIndex--;
			}
		} else {
			return;
		}

		scheduleSlideAdvance();
		showSlideCounter();
	}

	public boolean isSlideZoomed()
	{
		boolean result = false;

		// Only document shares have a zoomable slide; other types report false.
		if (docShare.type == ShareType.DocShare)
		{
			result = slideImage.isZoomed();
		}

		return result;
	}

	/**
	 * The strip and the counter labels take turns on screen; the panel toggle follows the strip's
	 * state.
	 */
	public void toggleSlidePreview()
	{
		if (slidesPreview.getVisibility() == View.VISIBLE) {
			slidesPreview.setVisibility(View.GONE);
			MainActivity.getInstance().togglePanel(false);
			slideText.setVisibility(View.VISIBLE);
			presenterText.setVisibility(View.VISIBLE);
		} else {
			MainActivity.getInstance().togglePanel(true);
			slideText.setVisibility(View.GONE);
			presenterText.setVisibility(View.GONE);
			slidesPreview.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) slidesPreview.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			slidesPreview.setLayoutParams(layoutParams);
		}
	}

	/**
	 * "comeback" and "progress" match as substrings, while "onstart" and "slide" must match
	 * exactly. "progress::2048::8192" sets the bar to 2048 of 8192, and an unparsable field
	 * becomes 1.
	 */
	public void handleEvent(String action) {

		if (action.equals("onstart")) {
			loadCurrentSlide();
			return;
		} else if (action.contains("comeback")) {
			// The presentation moved while we were away: download the new slide and load it only
			// if the SDK accepts the request.
			if (slideIndex != presentation.currentSlide - 1) {
				slideIndex = presentation.currentSlide - 1;
				showSlideCounter();
				if (Moca.instance().downloadFile(docShare.id, slideIndex + 1) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
					loadCurrentSlide();
				}
			} else {
				loadCurrentSlide();
			}
			return;
		} else if (action.contains("progress")) {
			String[] params = action.split("::");
			long position = ValueParser.parseLong(params[1], 1L);
			long fileSize = ValueParser.parseLong(params[2], 1L);
			nextSlideProgress.setMax((int) fileSize);
			nextSlideProgress.setProgress((int) position);
		} else if (action.equals("slide")) {
			loadPresentation();
			AttachmentItem slideItem = docShare.attachments.get(slideIndex);
			// Renames the path to the current slide, so index 2 turns "slide1.png" into
			// "slide3.png".
			slideItem.localPath = slideItem.localPath.replace("slide1.png", "slide" + (slideIndex + 1) + ".png");
			showSlideImage(slideItem.localPath, presentation.snapshot);
			return;
		}

		// The remaining actions read fresh presentation state.
		loadPresentation();

		switch (action)
		{
			case "movetoslide":
				// A viewer follows the presenter's move by downloading the slide; the presenter
				// made the move and returns early.
				slideIndex = presentation.currentSlide - 1;
				if (!isPresenter) {
					Moca.instance().downloadFile(docShare.id, slideIndex + 1);
					adapter.notifyDataSetChanged();
					showSlideCounter();
				} else {
					return;
				}
				break;
			case "revokecontrol":
			case "presenternotify":
				if (updatePresenterState()) return;
				break;
			// Granting or rejecting changes the requester list, so the badge and a quiet dialog
			// refresh follow.
			case "grantcontrol":
			case "rejectcontrol":
				if (presentation.requesterIds.size() == 0) {
					requestCountText.setVisibility(View.GONE);
				} else {
					requestCountText.setVisibility(View.VISIBLE);
					requestCountText.setText(String.valueOf(presentation.requesterIds.size()));
				}
				showRequestControlDialog(true, true);
				if (updatePresenterState()) return;
				break;
			// Unknown actions are ignored without a title refresh.
			default:
				return;
		}
        // Reached only when updatePresenterState did not already refresh the title.
        updateTitle();
	}

	@Override
	public void onAttach(Activity activity)
	{
		// Registered before super so the instance is visible while the attach proceeds.
		setInstance(this);
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.dsfTvRequestCount) {
			showRequestControlDialog(true, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.doc_share_fragment, container, false);

		// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
		this.inflater = (LayoutInflater) getActivity().getSystemService("layout_inflater");
		RelativeLayout rootLayout = (RelativeLayout) rootView.findViewById(R.id.dsfRlRoot);
		mediaHolder = (RelativeLayout) rootView.findViewById(R.id.dsfRlMediaHolder);
		presenterText = (TextView) rootView.findViewById(R.id.dsfTvPresenter);
		slideText = (TextView) rootView.findViewById(R.id.dsfTvSlide);
		requestCountText = (TextView) rootView.findViewById(R.id.dsfTvRequestCount);
		requestCountText.setVisibility(View.GONE);
		requestCountText.setBackground(createFilledCircle(brightenColor(MainActivity.getPrimaryColor(), 0.25), 20));
		slidesPreview = (RecyclerView) rootView.findViewById(R.id.dsfRvSlidesPreview);

		// Clicks reach onClick, which acts only on the request badge.
		slidesPreview.setOnClickListener(this);
		requestCountText.setOnClickListener(this);

		setupSlidePreview();

		View contentView = null;

		// Only document shares get slide content; its views are bound before initSlideIndex and
		// later calls use them.
		switch (docShare.type) {
			case DocShare:
				contentView = this.inflater.inflate(R.layout.doc_share_image_adapter, null);
				bindViews(contentView);
				initSlideIndex();
				MainActivity.getInstance().togglePanel(false);
				break;
			default:
				break;
		}

		rootLayout.setBackgroundColor(MainActivity.getPageBackgroundColor());
		mediaHolder.addView(contentView);
		mediaHolder.setBackgroundColor(MainActivity.getSecondaryColor());

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		instance = null;
		super.onDestroy();
	}

	/**
	 * Items map to the titles set in onPrepareOptionsMenu: pause is Leave, hold is End, forward is
	 * Request Control, share is Take Control, add party is Sessions. Leave deletes the message
	 * only for shares not from a call; End always deletes and toasts on failure.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.action_call_pause:
			closePresentation(false);
			if (!docShare.fromCall) {
				Moca.instance().deleteMessageByImId(docShare.id);
			}
			return true;
		case R.id.action_call_hold:
			closePresentation(true);
			if (Moca.instance().deleteMessageByImId(docShare.id) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
				ToastHelper.showOnMainThread(passThrough("W107", "Unable to process. Try again later"), -1);
			}
			return true;
		case R.id.action_forward: {
					Moca.instance().requestGrantControl(docShare.id, presentation.getJoinUser());
				}
			return true;
		case R.id.action_share: {
					ToastHelper.showOnMainThread(item.getTitle().toString(), -1);
					// Take Control revokes control from the current join user and announces our
					// own login id as presenter to everyone.
					Moca.instance().requestRevokeControl(docShare.id, presentation.getJoinUser());
					Moca.instance().notifyPresenterToAll(docShare.id, MainActivity.session.getLoginId());
				}
			return true;
		case R.id.action_conf_add_party:
			CallManager.showCallMenu(true, "docshare::" + docShare.id, session);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// This method only makes items visible; which ones depends on presenter state, inCall, the
		// join user and the session.
		if (docShare == null) {
			return;
		}

		// if not the presenter, add take control or request control menus
		if (!isPresenter) {
			if (inCall)	{
				menu.findItem(R.id.action_share).setVisible(true).setTitle(passThrough("D324", "Take Control"));
			} else {
				if (!TextUtils.isEmpty(presentation.getJoinUser())) {
					menu.findItem(R.id.action_forward).setVisible(true).setTitle(passThrough("D325", "Request Control"));
				}
			}
		}

		if (inCall)	{
			menu.findItem(R.id.action_call_hold).setVisible(true).setTitle(passThrough("D289", "End"));
		} else {
			menu.findItem(R.id.action_call_pause).setVisible(true).setTitle(passThrough("D326", "Leave"));
		}

		if (session != null) {
			menu.findItem(R.id.action_conf_add_party).setVisible(true).setTitle(passThrough("", "Sessions"));
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The swipe listener view is created once and kept across restarts.
		if (swipeImage == null) {
			swipeImage = new TouchImageView(getActivity());
			swipeImage.setOnSwipeListener(this);
		}

		// The first start presents the slides; later starts resynchronise through "comeback".
		if (!presentation.presented) {
			presentation.presentNow();
			handleEvent("onstart");
		} else {
			handleEvent("comeback");
		}

		if (session == null) {
			ChatManager ce = ChatManager.getInstance();
			// Shares from a call look the session up by address, others by session name.
			if (docShare.fromCall) {
				session = ce.findSession(docShare.address, docShare.address);
			} else {
				session = ce.findSessionByName(docShare.sessionName);
			}
		}
	}

	@Override
	public void onStop()
	{
		handler.removeCallbacks(hideSlideCounter);
		handler.removeCallbacks(advanceSlide);

		if (requestControlDialog != null && requestControlDialog.isShowing()) {
			requestControlDialog.dismiss();
		}

		CallManager.showCallMenu(false, "", null);
		MainActivity.getInstance().closeOptionsMenu();
		super.onStop();
	}

	/**
	 * Holds its own list copy inside a fresh ShareItem; inside the adapter, docShare means this
	 * copy and shadows the fragment's field.
	 */
	private class SlideAdapter extends RecyclerView.Adapter {

		private ShareItem docShare = new ShareItem();

		/**
		 * null gives an empty strip.
		 */
		void setSlides(List<AttachmentItem> items) {
			docShare.attachments = new ArrayList<>();
			if (items != null) {
				docShare.attachments.addAll(items);
			}
		}

		@Override
		public int getItemCount() {
			return docShare.attachments.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createSlideHolder(parent, viewType);
		}

		public SlideViewHolder createSlideHolder(ViewGroup parent, int viewType) {
			// create a new view
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.docs_slides_adapter, parent, false);
			return new SlideViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			SlideViewHolder slideHolder = (SlideViewHolder) holder;
			bindSlideHolder(slideHolder, position);
		}

		public void bindSlideHolder(SlideViewHolder holder, final int position) {

			holder.countText.setText(String.valueOf(position + 1));
			// The current slide's number is black and the others light gray; notifyDataSetChanged
			// rebinds all so the highlight moves.
			holder.countText.setTextColor((slideIndex == position) ? Color.BLACK : Color.LTGRAY);
			holder.countText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					slideIndex = position;
					showSlideCounter();
					scheduleSlideAdvance();
					// A slide already on disk is drawn at once instead of waiting for the
					// scheduled advance.
					if (MediaStorage.isReadableFile(docShare.attachments.get(position).localPath)) {
						showSlideImage(docShare.attachments.get(position).localPath, presentation.snapshot);
					}
					showSlide(slideIndex);
					notifyDataSetChanged();
				}
			});
		}

		class SlideViewHolder extends RecyclerView.ViewHolder {

			private TextView countText;

			SlideViewHolder(View itemView) {
				super(itemView);

				countText = (TextView) itemView.findViewById(R.id.dsaTvSlideCount);
			}
		}
	}
}
