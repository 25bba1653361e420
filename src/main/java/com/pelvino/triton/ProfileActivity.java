/*
 * Shows the signed-in user's profile: the photo or initials, the account details, presence and
 * status, and shortcuts to the map, change password, logout and registered devices. onCreate binds
 * the views, applies theme colours, fills the presence spinner and wires the listeners. onStart
 * then starts the image load, fills the text fields, the titles and the device count, and onStop
 * cancels the load and releases the photo chooser. Most data is read from MainActivity.session and
 * ChatManager, and most actions finish this activity and ask MainActivity to show another screen.
 * The static instance and the resumed flag let other code check whether the profile is on screen
 * and call refresh or onImageResult.
 */
package com.pelvino.triton;

import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.dialogs.ProfilePhotoChooser;
import com.pelvino.triton.subtitlecollapingtoolbar.CollapsingToolbarLayout;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_DEVICE_INFO;
import com.pelvino.tritonsdk.MOCA_USER_PRESENCE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener
														, View.OnLongClickListener {

	/**
	 * Set only by a successful image load callback; onClick uses these two flags to choose between
	 * the full-image screen and the photo chooser.
	 */
	private boolean hasPhoto = false;
	private boolean hasInitials = false;

	private static final String logTag = "ProfileActivity";

	/**
	 * Set in onCreate and never cleared here. isShowing reports whether this instance is between
	 * onStart and onStop.
	 */
	private static ProfileActivity instance;

	public static boolean active = false;

	private TextView usernameText;
	private TextView displayNameText;
	private TextView emailText;
	private TextView mobileText;
	private TextView didText;
	private TextView extnIdText;
	private TextView statusText;

	private RelativeLayout usernameLayout;
	private RelativeLayout profileImageHolder;
	private ProgressBar progressBar;

	private TextView regDevicesText;
	private Spinner presenceSpinner;
	private CollapsingToolbarLayout collapsingToolbar;

	private ImageView photoView;
	private ImageView changePictureView;
	private ImageView mapButton;
	private ImageView editPhotoView;

	private TextView charView;

	private LinearLayout emailLayout;
	private LinearLayout didLayout;
	private LinearLayout extnIdLayout;
	private LinearLayout mobileLayout;
	private LinearLayout showOnMapLayout;

	/**
	 * The image load in flight, if any. cancelLoad cancels and clears it, so each loadProfile
	 * replaces the previous load instead of running beside it.
	 */
	private com.pelvino.triton.apputils.ProfileImageLoader profileTask = null;

	/**
	 * True from onStart until onStop. Other classes read it through isShowing.
	 */
	private boolean resumed = false;

	/**
	 * Rewrites the picture file in place when its EXIF data carries an orientation, then hands the
	 * path to CallManager.setPicture. When setPicture returns true, the progress bar is shown
	 * until the image load callback hides it again.
	 */
	private void fixPhotoOrientation(String mediaPath) {

		try {
			ExifInterface exif = new ExifInterface(mediaPath);

			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			// Only a missing tag leaves the file untouched; any defined value, including the
			// normal orientation, causes a rewrite to the same path.
			if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
				com.pelvino.triton.apputils.BitmapUtils.correctOrientationAndSave(mediaPath, mediaPath, -1, -1);
			}
		} catch (Exception e2) {
			// the picture is used as it is when its orientation cannot be read
		} finally {

			// This sits in finally, so the picture is handed on even when reading the EXIF data
			// threw.
			if (CallManager.setPicture(null, null, mediaPath)) {

				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The title is replaced only when it is non-empty. The subtitle is always written to both the
	 * action bar and the collapsing toolbar, and a null or empty one clears both, so old presence
	 * text does not stay shown. It returns early when called before onCreate has bound the
	 * toolbar.
	 */
	private void setTitles(String title, String subTitle) {

		if (this.collapsingToolbar == null) {

			return;
		}

		if (!TextUtils.isEmpty(title)) {

			this.collapsingToolbar.setTitle(title);
		}

		if (!TextUtils.isEmpty(subTitle)) {

			if (getSupportActionBar() != null) {

				getSupportActionBar().setSubtitle(subTitle);
			}

			this.collapsingToolbar.setSubtitle(subTitle);
		} else {

			if (getSupportActionBar() != null) {

				getSupportActionBar().setSubtitle("");
			}

			this.collapsingToolbar.setSubtitle("");
		}
	}

	/**
	 * Compares the session presence, case-insensitively, with the spinner labels and selects the
	 * first match. With the unmapped labels, a presence whose text is "away" selects index 2. When
	 * nothing matches, the spinner keeps its current selection.
	 */
	private void selectPresence(List<String> items) {

		for (int i=0; i<items.size(); i++) {

			if (MainActivity.session.presence.toString().equalsIgnoreCase(items.get(i))) {

				this.presenceSpinner.setSelection(i);

				break;
			}
		}
	}

	/**
	 * Cancels any earlier load, then loads the self contact's image into photoView or charView.
	 * The callback records what was found and lays out the header to match. A failed load changes
	 * nothing.
	 */
	private void loadProfile(boolean forceRefresh) {

		cancelLoad();

		profileTask = new com.pelvino.triton.apputils.ProfileImageLoader(false, ChatData.Contact.self(true));

		profileTask.setViews(progressBar, photoView, charView, new com.pelvino.triton.apputils.ProfileImageLoader.ImageLoadCallback() {

			@Override
			public void onImageLoaded(boolean success, boolean photo, boolean initials) {

				if (success) {

					hasPhoto = photo;
					hasInitials = initials;

					// Hides the progress bar that fixPhotoOrientation may have shown while a new
					// picture was being set.
					if (progressBar.getVisibility() == View.VISIBLE) {

						progressBar.setVisibility(View.GONE);
					}

					// A photo or initials fill the whole holder, so the change-picture icon is
					// hidden.
					if (hasInitials || hasPhoto) {

						changePictureView.setVisibility(View.GONE);

						photoView.setScaleType(ImageView.ScaleType.FIT_XY);

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						photoView.setLayoutParams(params);

					} else {

						// The centred placeholder layout is built only when the display name
						// yields no initials; otherwise the layout is left as it was.
						if (TextUtils.isEmpty(ChatData.getInitials(MainActivity.session.displayName))) {

							photoView.setScaleType(ImageView.ScaleType.CENTER);
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							params.addRule(RelativeLayout.CENTER_IN_PARENT);
							photoView.setLayoutParams(params);
							photoView.setBackground(null);

							RelativeLayout.LayoutParams paramsIcon = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							paramsIcon.addRule(RelativeLayout.RIGHT_OF, photoView.getId());
							paramsIcon.addRule(RelativeLayout.CENTER_IN_PARENT);
							// The negative start margin pulls the change-picture icon 25dp back
							// over the right edge of the photo view.
							paramsIcon.setMarginStart(com.pelvino.triton.apputils.ScreenUtils.dpToPx(-25));
							changePictureView.setLayoutParams(paramsIcon);

							profileImageHolder.setBackgroundColor(MainActivity.getSecondaryColor());
						}
					}
				}
			}
		});

		profileTask.setForceRefresh(forceRefresh);
		profileTask.execute();
	}

	private static void setInstance(ProfileActivity instance) {
		ProfileActivity.instance = instance;
	}

	public static boolean isShowing() {

		if (instance != null) {

			return instance.resumed;
		}

		return false;
	}

	public static ProfileActivity getInstance() {
		return ProfileActivity.instance;
	}

	/**
	 * A status that contains a link is shown in a link colour, and a tap on it opens the link
	 * dialog with the full text. Plain text is set as it is.
	 */
	private void showStatus() {

		final String text = MainActivity.session.getStatusOrDefault();

		if (com.pelvino.triton.apputils.LinkUtils.containsLink(text)) {

			com.pelvino.triton.apputils.LinkUtils.setLinkifiedText(statusText, text, Color.parseColor("#138eca"));

			statusText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					com.pelvino.triton.apputils.LinkUtils.showLinkDialog(ProfileActivity.this.getInstance(), text);
				}
			});

		} else {

			statusText.setText(text);
		}
	}

	private void hideMapButton() {

		mapButton.setVisibility(View.GONE);
	}

	/**
	 * Does nothing when no load is running. cancel(true) is asked to interrupt the running load,
	 * and clearing the field lets the next loadProfile start a new one.
	 */
	private void cancelLoad() {

		if (profileTask != null) {

			profileTask.cancel(true);

			profileTask = null;
		}
	}

	/**
	 * Request codes 1107 and 1106 send the picture on to cropping, with request code 1110 and an
	 * output file named crop_customPic.png in the temp directory. Any other code goes straight to
	 * the orientation step, which then sets the picture.
	 */
	public void onImageResult(int requestCode, String mediaPath) {

		if (requestCode == 1107 || requestCode == 1106) {

			Uri photoUri = Uri.fromFile(new File(mediaPath));

			com.pelvino.triton.apputils.BitmapUtils.cropImage(this, 1110, "", mediaPath, Uri.fromFile(new File(MediaStorage.getTempDir(), "crop_" + "customPic" + ".png")));

		}  else {

			fixPhotoOrientation(mediaPath);
		}
	}

	/**
	 * true starts a new image load (not forced). false re-reads only the status and the presence
	 * subtitle; the subtitle is empty while MainActivity reports the app is not running.
	 */
	public void refresh(boolean forceRefresh) {

		if (forceRefresh) {

			loadProfile(false);

		} else {

			showStatus();

			String presence = MainActivity.isAppRunning ? ChatManager.getInstance().getPresenceText(MainActivity.session.presence + "") : "";
			setTitles(LanguageUtils.passThrough("V32", "Profile"), presence);
		}
	}

	/**
	 * The display name falls back in order: the profile name, then the session name, then the
	 * session id. For example, an empty profile name and a session name of "Ana" show "Ana". Email
	 * and mobile rows are hidden when empty; the extension and DID rows are always hidden.
	 */
	public void updateViews() {

		usernameText.setText(MainActivity.session.getLoginId());

		String profileDisplayName = Moca.instance().getProfileDisplayName();
		String sessionDisplayName = MainActivity.session.displayName;
		String displayName = !android.text.TextUtils.isEmpty(profileDisplayName) ? profileDisplayName
								: !android.text.TextUtils.isEmpty(sessionDisplayName) ? sessionDisplayName
								: MainActivity.getSessionId();

		displayNameText.setText(displayName);

		if (!TextUtils.isEmpty(MainActivity.session.profile.email)) {

			emailText.setText(MainActivity.session.profile.email);

		} else {

			emailLayout.setVisibility(View.GONE);
		}

		extnIdLayout.setVisibility(View.GONE);
		didLayout.setVisibility(View.GONE);

		if (!TextUtils.isEmpty(MainActivity.session.profile.mobile)) {

			mobileText.setText(MainActivity.session.profile.mobile);

		} else {

			mobileLayout.setVisibility(View.GONE);
		}

		showOnMapLayout.setVisibility(MainActivity.session.locationServicesOn ? View.VISIBLE : View.GONE);
	}

	/**
	 * Results are passed to MainActivity first, then to the default handling.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		MainActivity.getInstance().onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * super finishes this activity, and then MainActivity's own back handling runs as well.
	 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();

		MainActivity.getInstance().onBackPressed();
	}

	/**
	 * Most branches call finish() before MainActivity shows the next screen, so the profile does
	 * not stay on top. Logout only opens the confirmation and keeps this screen open.
	 */
	@Override
	public void onClick(View v) {

		int id = v.getId();

		switch (id) {

			case R.id.apfIvEditPhoto:

				// The second argument tells the chooser whether a photo or initials are already
				// shown.
				ProfilePhotoChooser.show(getInstance(), hasPhoto || hasInitials, null);

				break;

			case R.id.apfIvMap:
			case R.id.profilefLlShowOnMap:


				finish();
				// Uses the existing "Self" map pin when there is one; otherwise updateSelfPin is
				// called with empty arguments to supply one.
				com.pelvino.triton.apputils.MapInfo pin = ContactMapFragment.findPinByName("Self");
				MainActivity.getInstance().showScreen(ChatData.Screen.ContactMap, pin != null ? pin : ContactMapFragment.updateSelfPin("", ""));

				break;

			case R.id.profilefIvStatus:

				finish();
				MainActivity.getInstance().openConversation(ChatData.Screen.Status);
				break;

			case R.id.profilefLlChangePassword:

				finish();
				UserInputFragment.configure(ChatData.GroupAction.ChangePassword, LanguageUtils.passThrough("", "Change Password"), "", -1);
				MainActivity.getInstance().openConversation(ChatData.Screen.Input);
				break;

			case R.id.profilefLlLogout:

				CallManager.confirmLogout(this);
				break;

			case R.id.profilefLlRegDevices:

				finish();
				MainActivity.getInstance().showScreen(ChatData.Screen.Settings, SettingsFragment.toMap(new String[]{"type", "regdevices"}));
				break;

			case R.id.apfTvChar:
			case R.id.apfIvPhoto:
			case R.id.apfIvChangePicture:

				if (hasPhoto || hasInitials) {

					finish();
					MainActivity.getInstance().showScreen(ChatData.Screen.ProfileFullImage, ChatData.Contact.self(false));

				} else {

					// performClick runs the edit icon's listener even while the icon is hidden, so
					// this opens the photo chooser through the case above.
					editPhotoView.performClick();
				}

				break;
		}
	}

	/**
	 * Registers the instance before anything else, so getInstance returns this activity during
	 * setup and in the listeners wired here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);

		ProfileActivity.setInstance(ProfileActivity.this);

		Moca.instance().updateContext(this);
		ToastHelper.init(this);

		Toolbar toolbar = findViewById(R.id.apfToolbar);
		this.setSupportActionBar(toolbar);

		CoordinatorLayout coordinatorLayout = findViewById(R.id.apfCoordinatorLayout);

		collapsingToolbar = findViewById(R.id.apfCollapseToolbarLayout);
		// Expanded title margins are 20dp at the start and -220dp at the bottom.
		collapsingToolbar.setExpandedTitleMargin(com.pelvino.triton.apputils.ScreenUtils.dpToPx(20), 0, 0
		, com.pelvino.triton.apputils.ScreenUtils.dpToPx(-220));
		collapsingToolbar.setScrimAnimationDuration(300);
		collapsingToolbar.setContentScrimColor(MainActivity.getPrimaryColor());
		collapsingToolbar.setScrimsShown(false, true);

		profileImageHolder = findViewById(R.id.apfRlProfileImageHolder);
		photoView = findViewById(R.id.apfIvPhoto);
		changePictureView = findViewById(R.id.apfIvChangePicture);
		charView = findViewById(R.id.apfTvChar);
		progressBar = findViewById(R.id.apfProgressBar);
		editPhotoView = findViewById(R.id.apfIvEditPhoto);

		showOnMapLayout = findViewById(R.id.profilefLlShowOnMap);

		LinearLayout regDevicesLayout = findViewById(R.id.profilefLlRegDevices);
		LinearLayout changePasswordLayout = findViewById(R.id.profilefLlChangePassword);
		LinearLayout logoutLayout = findViewById(R.id.profilefLlLogout);
		logoutLayout.setVisibility(View.VISIBLE);

		mapButton = findViewById(R.id.apfIvMap);

		LinearLayout mainHolder = findViewById(R.id.pfLlParentHolder);
		LinearLayout detailsLayout = findViewById(R.id.profilefLlDetails);

		usernameLayout = findViewById(R.id.profilefRlUsername);
		LinearLayout displayNameLayout = findViewById(R.id.profilefLlDisplayName);
		emailLayout = findViewById(R.id.profilefLlEmail);
		extnIdLayout = findViewById(R.id.profilefLlExtnId);
		didLayout = findViewById(R.id.profilefLlDid);
		mobileLayout = findViewById(R.id.profilefLlMobile);
		LinearLayout statusLayout = findViewById(R.id.profilefLlStatus);

		LinearLayout presenceLayout = findViewById(R.id.profilefLlPresence);
		ImageView statusImageView = findViewById(R.id.profilefIvStatus);

		TextView usernameLabelText = findViewById(R.id.profilefTvLabelUsername);
		usernameText = findViewById(R.id.profilefTvUsername);

		TextView displayNameLabelText = findViewById(R.id.profilefTvLabelDisplayName);
		displayNameText = findViewById(R.id.profilefTvDisplayName);

		TextView emailLabelText = findViewById(R.id.profilefTvLabelEmail);
		emailText = findViewById(R.id.profilefTvEmail);

		TextView extnIdLabelText = findViewById(R.id.profilefTvLabelExtnId);
		extnIdText = findViewById(R.id.profilefTvExtnId);

		TextView didLabelText = findViewById(R.id.profilefTvLabelDid);
		didText = findViewById(R.id.profilefTvDid);

		TextView mobileLabelText = findViewById(R.id.profilefTvLabelMobile);
		mobileText = findViewById(R.id.profilefTvMobile);

		TextView statusLabelText = findViewById(R.id.profilefTvLabelStatus);
		statusText = findViewById(R.id.profilefTvStatus);

		TextView presenceLabelText = findViewById(R.id.profilefTvLabelPresence);
		presenceSpinner = findViewById(R.id.profilefSpPresence);

		TextView showOnMapLabelText = findViewById(R.id.profilefTvLabelShowOnMap);
		TextView showOnMapText = findViewById(R.id.profilefTvShowOnMap);

		TextView regDevicesLabelText = findViewById(R.id.profilefTvLabelRegDevices);
		regDevicesText = findViewById(R.id.profilefTvRegDevices);

		TextView changePasswordText = findViewById(R.id.profilefTvChangePassword);

		TextView logoutText = findViewById(R.id.profilefTvLogout);

		// Positions 0 to 3 are Online, Offline, Away and Busy. selectPresence and the listener
		// below match by these displayed labels, not by position.
		List<String> presenceItemList = new ArrayList<>();
		presenceItemList.add(LanguageUtils.passThrough("D8", "Online"));
		presenceItemList.add(LanguageUtils.passThrough("D11", "Offline"));
		presenceItemList.add(LanguageUtils.passThrough("D10", "Away"));
		presenceItemList.add(LanguageUtils.passThrough("D9", "Busy"));

		ArrayAdapter<String> presenceArrayAdapter = new ArrayAdapter<>(MainActivity.getInstance(), android.R.layout.simple_spinner_item, presenceItemList);
		presenceArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		presenceSpinner.setAdapter(presenceArrayAdapter);

		presenceLabelText.setText(LanguageUtils.passThrough("D5", "Presence"));
		showOnMapText.setText(LanguageUtils.passThrough("V298", "Show me on map"));
		regDevicesLabelText.setText(LanguageUtils.passThrough("", "Registered devices"));
		changePasswordText.setText(LanguageUtils.passThrough("", "Change password"));
		logoutText.setText(LanguageUtils.passThrough("", "Logout"));

		editPhotoView.setOnClickListener(this);
		mapButton.setOnClickListener(this);
		regDevicesLayout.setOnClickListener(this);
		changePasswordLayout.setOnClickListener(this);
		logoutLayout.setOnClickListener(this);
		photoView.setOnClickListener(this);
		changePictureView.setOnClickListener(this);
		charView.setOnClickListener(this);
		statusImageView.setOnClickListener(this);

		usernameLayout.setOnLongClickListener(null);
		extnIdLayout.setOnLongClickListener(this);
		didLayout.setOnLongClickListener(this);
		mobileLayout.setOnLongClickListener(this);

		presenceSpinner.setDropDownWidth(com.pelvino.triton.apputils.ScreenUtils.dpToPx(256));

		// The selection listener compares against the session presence, so a selection equal to
		// the current presence sends nothing.
		selectPresence(presenceItemList);

		presenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Presence is sent only while a session exists and is active.
				if (MainActivity.session != null && MainActivity.session.IsActive) {

					// Maps the chosen label back to a presence value, passing the current presence
					// as the second argument.
					MOCA_USER_PRESENCE presence = MOCA_USER_PRESENCE.getPresence(presenceSpinner.getSelectedItem().toString(), MainActivity.session.presence);

					// Sends only a real change and keeps the current status message.
					if (!MainActivity.session.presence.equals(presence)) {

						Moca.instance().setProfileInfo(presence, MainActivity.session.statusMsg);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});


		// Light themes use the page background for the coordinator; dark themes use light grey for
		// the coordinator, the details area and the image holder.
		int actionBarColor;

		mainHolder.setBackgroundColor(MainActivity.getPageBackgroundColor());

		if (!ThemeManager.isDarkTheme()) {

			profileImageHolder.setBackgroundColor(MainActivity.getSecondaryColor());
			detailsLayout.setBackgroundColor(MainActivity.getPageBackgroundColor());
			actionBarColor = MainActivity.getPageBackgroundColor();

		} else {

			actionBarColor = Color.LTGRAY;
			detailsLayout.setBackgroundColor(Color.LTGRAY);
			profileImageHolder.setBackgroundColor(Color.LTGRAY);
		}

		coordinatorLayout.setBackgroundColor(actionBarColor);

		Window w = this.getWindow();
		// On Android, setStatusBarColor only takes effect while the window draws the system bar
		// backgrounds, so the flag is added first.
		w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		w.setStatusBarColor(MainActivity.getStatusBarColor());

		usernameLabelText.setTextColor(Color.GRAY);
		displayNameLabelText.setTextColor(Color.GRAY);
		emailLabelText.setTextColor(Color.GRAY);
		extnIdLabelText.setTextColor(Color.GRAY);
		didLabelText.setTextColor(Color.GRAY);
		mobileLabelText.setTextColor(Color.GRAY);
		statusLabelText.setTextColor(Color.GRAY);

		presenceLabelText.setTextColor(Color.GRAY);
		showOnMapLabelText.setTextColor(Color.GRAY);
		regDevicesLabelText.setTextColor(Color.GRAY);

		usernameText.setTextColor(Color.BLACK);
		displayNameText.setTextColor(Color.BLACK);
		emailText.setTextColor(Color.BLACK);
		extnIdText.setTextColor(Color.BLACK);
		didText.setTextColor(Color.BLACK);
		mobileText.setTextColor(Color.BLACK);
		usernameText.setTextColor(Color.BLACK);
		statusText.setTextColor(Color.BLACK);

		showOnMapText.setTextColor(Color.BLACK);
		regDevicesText.setTextColor(Color.BLACK);
		changePasswordText.setTextColor(Color.BLACK);
		logoutText.setTextColor(Color.BLACK);

		usernameLayout.setBackgroundColor(MainActivity.getSecondaryColor());
		displayNameLayout.setBackgroundColor(MainActivity.getSecondaryColor());
		emailLayout.setBackgroundColor(MainActivity.getSecondaryColor());
		extnIdLayout.setBackgroundColor(MainActivity.getSecondaryColor());
		didLayout.setBackgroundColor(MainActivity.getSecondaryColor());
		mobileLayout.setBackgroundColor(MainActivity.getSecondaryColor());
		statusLayout.setBackgroundColor(MainActivity.getSecondaryColor());

		regDevicesLayout.setBackgroundColor(MainActivity.getSecondaryColor());
		changePasswordLayout.setBackgroundColor(MainActivity.getSecondaryColor());
		logoutLayout.setBackgroundColor(MainActivity.getSecondaryColor());
		presenceLayout.setBackgroundColor(MainActivity.getSecondaryColor());

		statusImageView.setColorFilter(MainActivity.selectedColor(false));

		ScrollView scrollView = findViewById(R.id.profilefRlRoot);

		scrollView.setBackgroundColor(MainActivity.getPageBackgroundColor());

		// Both buttons start hidden. onStart decides the map button again, and the hidden edit
		// icon can still be reached through performClick from a photo tap.
		mapButton.setVisibility(View.GONE);
		editPhotoView.setColorFilter(MainActivity.selectedColor(false));
		editPhotoView.setVisibility(View.GONE);

		// updateViews applies the same rule again on each start, so the row follows the current
		// location setting.
		showOnMapLayout.setVisibility(!MainActivity.session.locationServicesOn ? View.GONE : View.VISIBLE);
		showOnMapLayout.setOnClickListener(this);
		showOnMapLayout.setBackgroundColor(MainActivity.getSecondaryColor());
	}

	/**
	 * Copies the text of the pressed row to the clipboard. It returns false in every case, so the
	 * long press is never reported as handled. Ids not listed return before anything is copied.
	 */
	@Override
	public boolean onLongClick(View v) {

		int id = v.getId();

		String stringToCopy = "";

		switch (id) {

			case R.id.profilefLlExtnId:

				stringToCopy = extnIdText.getText().toString();
				break;

			case R.id.profilefLlDid:

				stringToCopy = didText.getText().toString();
				break;

			case R.id.profilefLlMobile:

				stringToCopy = mobileText.getText().toString();
				break;

			case R.id.profilefRlUsername:

				stringToCopy = usernameText.getText().toString();
				break;

			default:

				return false;
		}

		AppUtils.copyToClipboard(ProfileActivity.getInstance(), stringToCopy, true);

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the link dialog opened from the status text, so it does not outlive the visible
		// screen.
		com.pelvino.triton.apputils.LinkUtils.dismissLinkDialog();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Permission results go straight to PermissionHelper.
		PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
	}

	/**
	 * Sets resumed first, so isShowing is already true while the profile loads and the views are
	 * filled.
	 */
	@Override
	public void onStart() {
		super.onStart();

		resumed = true;

		loadProfile(false);
		updateViews();

		String presence = MainActivity.isAppRunning ? ChatManager.getInstance().getPresenceText(MainActivity.session.presence + "") : "";

		setTitles(LanguageUtils.passThrough("V32", "Profile"), presence);

		showStatus();

		if (MainActivity.session.locationServicesOn) {

			mapButton.setVisibility(View.VISIBLE);
			hideMapButton();

		} else {

			mapButton.setVisibility(View.GONE);
		}

		// The device row shows the name of the device marked isSelf, or the local device name when
		// there is none, followed by the total count. For example, three devices with the self
		// device named "Phone" show "Phone(3)".
		List<MOCA_DEVICE_INFO> devicesInfo = ChatManager.getInstance().getDevices();

		String selfDevice = null;

		for (MOCA_DEVICE_INFO device : devicesInfo) {

			if (device.isSelf) {

				selfDevice = device.name;

				break;
			}
		}

		String regText = android.text.TextUtils.isEmpty(selfDevice) ? AppUtils.getDeviceName() : selfDevice;

		regDevicesText.setText(regText + "(" + devicesInfo.size() + ")");
	}

	/**
	 * Clears resumed, releases the photo chooser and its confirm dialog, and cancels the image
	 * load before super.onStop runs.
	 */
	@Override
	protected void onStop() {

		this.resumed = false;

		ProfilePhotoChooser.release();
		ProfilePhotoChooser.dismissConfirm();

		cancelLoad();

		super.onStop();
	}
}
