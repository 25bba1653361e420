/*
 * Drives the login page. It checks that the username is an email address and the password has a
 * valid length, hands them to the Moca SDK's register call, and shows SDK and network status on
 * the form. Static flags and the static instance let other classes push errors such as license
 * expiry or certificate failure onto this page: they first ask MainActivity to show the
 * registration screen, then post the update after a short delay. onCreateView must run before any
 * method that touches the view fields. onStart then either auto-logs in a known user or starts SDK
 * initialisation through requestRegistration. A WebView layer shows the privacy policy over the
 * form, and the back press and options menu bring the form back.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvino.triton.ChatData.LoginUser;
import com.pelvino.triton.ChatData.Screen;
import com.pelvino.triton.ChatData.GroupAction;
import com.pelvino.triton.ChatData.RegistrationState;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_LOGIN_USER;
import com.pelvino.tritonsdk.MOCA_STATE;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.MOCA_USER_PRESENCE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The login page.
 */
public class RegistrationFragment extends PageFragment implements View.OnClickListener, TextView.OnEditorActionListener {
	private static String lastLifecycleEvent = "";
	/**
	 * Last connectivity reported through applyConnectionState; onStart may also fill it from the
	 * SDK's connection flag while it is false.
	 */
	private static boolean networkConnected = false;
	/**
	 * Set to the same value as networkConnected by applyConnectionState, but onStart's SDK check
	 * updates only networkConnected, so the two can differ; onStart passes this one to
	 * showNetworkState.
	 */
	private static boolean connectedState = false;
	/**
	 * When true, the web page acts as its own screen: back returns to the contacts screen, the
	 * header is set on opening, and the menu shows a Skip item.
	 */
	private static boolean fromContacts = false;
	public static boolean pendingRegistration = false;
	/**
	 * Account shared by the login page; set by setUser, autoLogin and applyConnectionState, and
	 * cleared by clearCurrentUser. An empty mobileNo makes it count as no user in
	 * hasNoMobileNumber.
	 */
	public static LoginUser currentUser;
	private static final String logTag = "av";
	private static final Pattern emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Set in onAttach, so static callers reach the fragment only after attach; every posted
	 * runnable checks it for null before touching views.
	 */
	private static RegistrationFragment instance = null;
	/**
	 * Holds "displayName(mobileNo)" of the last cleared user. applyConnectionState shows it as a
	 * deleted-account note, and doRegister empties it on each attempt that passes validation.
	 */
	private static String lastDeletedName = "";
	/**
	 * Once set, no code in this class resets it, so onStart repeats the expiry message every time
	 * the page starts.
	 */
	private static boolean licenseExpired = false;
	/**
	 * Once set, no code in this class resets it, and validateInput refuses every login with the
	 * certificate message.
	 */
	private static boolean certificateError = false;
	/**
	 * Change-number mode: the username is locked, the button is relabelled and auto-login does not
	 * click. It is cleared by a successful register, or by a back press while no auth is pending.
	 */
	private static boolean changingNumber = false;
	private static boolean pendingAuth = false;
	/**
	 * Records the lowercased username of a registration that succeeded in change-number mode.
	 */
	private static String lastRegisteredUsername = null;
	private LinearLayout inputsHolder, progressBarLayout, bodyLayout;
	private Spinner presenceSpinner;
	private Dialog registeredUsersDialog;
	private EditText usernameField, passwordField;
	private ImageView clearUsernameButton;
	private Button registerButton, initButton, joinByMeetingButton;
	private TextView infoText, forgotPasswordView, termsText, versionText, progressMessage, statusText;
	private ProgressBar progressBar, registeringProgressBar;

	private RelativeLayout welcomePageLayout;
	private WebView welcomeWebView;
	private Button welcomeButton;
	private Menu optionsMenu;
	/**
	 * True while the web page covers the form; onPrepareOptionsMenu hides the login items while it
	 * is set.
	 */
	private boolean welcomeShown = false;
	/**
	 * Bound to the looper of the thread that creates the fragment; delayed clicks and status
	 * clears run through it, and applyConnectionState's removeCallbacks relies on this same
	 * instance.
	 */
	private Handler handler = new Handler();

	public RegistrationFragment() {
		super();
		// Tags the fragment with the Registration screen; page.ordinal() is later passed to toasts
		// and page to the SSL dialog.
		this.page = Screen.Registration;
	}

	/**
	 * Sets the current user, fills in its login id and, if a delay is given,
	 * clicks the login button after that delay.
	 */
	private void autoLogin(final LoginUser account, long delay) {
		// The session state is set to Registered before the email check, so it changes even when
		// the login id is rejected and nothing is filled in.
		currentUser = account;
		MocaEventHandler.sessionState = RegistrationState.Registered;
		if (!AppUtils.isValidEmail(currentUser.getLoginId()))
			return;
		fillUserFields(currentUser.getLoginId(), "");
		// A positive delay and a mobile number are both needed to auto-click. onStart passes -1 in
		// change-number mode to fill the fields without submitting, and the registered-users
		// dialog passes 10 ms.
		if (delay > 0 && !TextUtils.isEmpty(account.mobileNo)) {
			handler.postDelayed(new Runnable() {
				public void run() {
					registerButton.performClick();
				}
			}, delay);
		}
	}

	/**
	 * In change-number mode the username is locked, and the given text goes only into the password
	 * hint with the field emptied; otherwise the username is editable and the password field holds
	 * the given text.
	 */
	private void fillUserFields(String username, String password) {
		usernameField.setText(username);
		if (changingNumber) {
			usernameField.setEnabled(false);
			passwordField.setHint(password);
			passwordField.setText("");
			registerButton.setText(LanguageUtils.passThrough("V40", "Change Number"));
		} else {
			usernameField.setEnabled(true);
			passwordField.setText(password);
			registerButton.setText(LanguageUtils.passThrough("", "Login"));
		}
	}

	public static void setPendingAuth(boolean flag) {
		// Read by handleBackPress and onStart to decide how a back press or restart behaves while
		// an auth step is open.
		pendingAuth = flag;
	}

	/**
	 * Shows the given login error on the registration page, opening that page
	 * first if it is not active.
	 */
	public static void showMessageOnUi(final String message) {
		// A 1 ms post is enough when the page is already active. Otherwise showScreen is asked to
		// bring the page back first and the update waits 250 ms; if instance is still null by
		// then, the message is dropped.
		long delay = 1;
		if (!isLoggedIn()) {
			// Go back to login page
			MainActivity.getInstance().showScreen(Screen.Registration, currentUser);
			delay = 250;
		}
		// The update runs through MainActivity's uiHandler rather than directly, and it resets the
		// network view to disconnected before showing the error.
		MainActivity.getInstance().uiHandler.postDelayed(new Runnable() {
			public void run() {
				if (RegistrationFragment.instance != null) {
					instance.showNetworkState(false, 0);
					instance.showLoginError(false, message);
				}
			}
		}, delay);
	}

	/**
	 * Hides the retry button and asks MainActivity to start the SDK, passing whether to reset and
	 * whether no user is known. The status then goes to onRegistrationStatus with sdkActive false,
	 * so a MOCA_STATUS_OK result just shows the progress bar.
	 */
	private void requestRegistration(boolean reset) {
		initButton.setVisibility(View.GONE);
		MOCA_STATUS_CODE status = MainActivity.getInstance().initMoca(reset, null == currentUser);
		onRegistrationStatus(status, false, null);
	}

	public static boolean isFromContacts() {
		return fromContacts;
	}

	/**
	 * A message shaped "code:text" is mapped by its code: "-4:anything" becomes "Customer License
	 * expired", while "-7:Server busy" becomes "Server busy". An unknown code with empty text, as
	 * in "-7:", returns the whole input unchanged, as does any message without a colon.
	 */
	private String translateErrorCode(String message) {
		if (message.contains(":")) {
			// The -1 limit keeps a trailing empty part, so split[1] exists whenever the message
			// has a colon.
			String[] split = message.split(":", -1);
			switch (split[0]) {
			case "-1":
				message = "Invalid customer or Domain";
				break;
			case "-2":
				message = "System error";
				break;
			case "-3":
				message = "Customer is disabled";
				break;
			case "-4":
				message = "Customer License expired";
				break;
			case "-5":
				message = "Invalid username";
				break;
			case "-6":
				message = "LoginID is disabled";
				break;
			case "-9":
				message = "Invalid Password";
				break;
			default:
				if (split[1].length() > 0)
					message = split[1];
				break;
			}
		}
		return message;
	}

	private static void setInstance(RegistrationFragment instance) {
		RegistrationFragment.instance = instance;
	}

	public static RegistrationFragment getInstance() {
		return instance;
	}

	private void openWebPage(String url) {
		// An empty URL gives a toast and leaves the form as it is.
		if (TextUtils.isEmpty(url)) {
			ToastHelper.showOnMainThread("Page not found", -1);
			return;
		}
		if (isFromContacts())
			MainActivity.getInstance().setHeader(MainActivity.getSessionId(), null);
		// welcomeShown is set before the menu refresh so onPrepareOptionsMenu hides the login
		// items; the refresh does nothing if no menu has been received yet.
		welcomeShown = true;
		onPrepareOptionsMenu(optionsMenu);
		bodyLayout.setVisibility(View.GONE);
		welcomeButton.setVisibility(View.GONE);
		welcomePageLayout.setVisibility(View.VISIBLE);
		welcomeWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
			}
		});
		// WelcomePageClient sends SSL errors to a dialog and mailto links to an external app.
		welcomeWebView.setWebViewClient(new WelcomePageClient());
		welcomeWebView.loadUrl(url);
	}

	private static void setLastUsername(String username) {
		lastRegisteredUsername = username;
	}

	/**
	 * True only when an instance exists and it is the active page; the error helpers treat false
	 * as needing to show this page first.
	 */
	public static boolean isLoggedIn() {
		if (RegistrationFragment.instance == null)
			return false;
		return instance.isActivePage();
	}

	/**
	 * Remembers the cleared user so applyConnectionState can report it; displayName X with
	 * mobileNo 123 later shows "X(123) account has been deleted".
	 */
	public static void clearCurrentUser() {
		if (currentUser != null)
			lastDeletedName = currentUser.displayName + "(" + currentUser.mobileNo + ")";
		currentUser = null;
	}

	public static void showLicenseExpired() {
		// Set before the display flow, which matches showMessageOnUi, so onStart calls this method
		// again whenever the page starts later.
		licenseExpired = true;
		long delay = 1;
		if (!isLoggedIn()) {
			// Go back to login page
			MainActivity.getInstance().showScreen(Screen.Registration, currentUser);
			delay = 250;
		}
		MainActivity.getInstance().uiHandler.postDelayed(new Runnable() {
			public void run() {
				if (RegistrationFragment.instance != null) {
					instance.showNetworkState(false, 0);
					instance.showLoginError(false, "License Expired. Contact your administrator.");
				}
			}
		}, delay);
	}

	public static void showCertificateError() {
		// Set first, which makes validateInput reject every later login attempt with the same
		// certificate message.
		certificateError = true;
		long delay = 1;
		if (!isLoggedIn()) {
			// Go back to login page
			MainActivity.getInstance().showScreen(Screen.Registration, currentUser);
			delay = 250;
		}
		MainActivity.getInstance().uiHandler.postDelayed(new Runnable() {
			public void run() {
				if (RegistrationFragment.instance != null) {
					instance.showNetworkState(false, 0);
					instance.showLoginError(false, "Certificate error. Contact your administrator.");
				}
			}
		}, delay);
	}

	private void loadSavedUsername() {
		// A guest last login leaves the field and the clear button untouched; otherwise the stored
		// username is filled in, and the clear button shows only when one exists.
		if (AppPrefs.isLastLoginGuest())
			return;
		String username = AppPrefs.getPreviousUsername();
		if (!TextUtils.isEmpty(username)) {
			usernameField.setText(username);
			clearUsernameButton.setVisibility(View.VISIBLE);
		} else {
			clearUsernameButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Stores the instance before the base attach, so static helpers can reach the page from
		// this point on.
		setInstance(this);
		super.onAttach(activity);
	}

	/**
	 * Shows the login or initialize form.
	 */
	private void showInputForm() {
		progressBarLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		registeringProgressBar.setVisibility(View.GONE);
		infoText.setVisibility(View.VISIBLE);
		bodyLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * A missing user and a user with an empty mobileNo count the same.
	 */
	private boolean hasNoMobileNumber() {
		if (currentUser == null)
			return true;
		if (TextUtils.isEmpty(currentUser.mobileNo))
			return true;
		return false;
	}

	/**
	 * Returns an error message for the current input, or null if it is valid.
	 */
	private String validateInput() {
		// The certificate error is checked before everything else, so after showCertificateError
		// no input can pass.
		if (certificateError)
			return "Certificate error. Contact your administrator.";

		// A status already showing that contains "multi-login", in any case, is returned as the
		// error, which blocks submission until that status text changes.
		String prevText = statusText.getText().toString();
		if (!TextUtils.isEmpty(prevText) && prevText.toLowerCase().contains("multi-login"))
			return prevText;

		String username = usernameField.getText().toString(), password = passwordField.getText().toString();
		// A username of only whitespace counts as missing.
		if (TextUtils.isEmpty(username) || username.trim().length() == 0) {
			return "Username is required";
		} else if (!AppUtils.isValidEmail(username)) {
			return "Username is invalid";
		} else if (TextUtils.isEmpty(password) || password.trim().length() == 0) {
			return "Password is required";
		} else if (password.length() < 6 || password.length() > 64) {
			return "Required valid password";
		} else {
			return null;
		}
	}

	/**
	 * Runs validation again, then registers with the lowercased username and the password passed
	 * through AppUtils.md5. Returns null on success, or the message to show.
	 */
	private String doRegister() {
		String validationError = validateInput();
		if (!TextUtils.isEmpty(validationError))
			return validationError;

		String username = usernameField.getText().toString().toLowerCase();
		String password = AppUtils.md5(passwordField.getText().toString());
		lastDeletedName = "";
		String deviceName = AppUtils.getBluetoothName();
		if (TextUtils.isEmpty(deviceName))
			deviceName = "and" + username;
		// The presence comes from the spinner label as shown, is stored in ChatData.searchText,
		// and is mapped through MOCA_USER_PRESENCE.getPresence.
		ChatData.searchText = presenceSpinner.getSelectedItem().toString();
		ChatData.presence = MOCA_USER_PRESENCE.getPresence(ChatData.searchText, null);
		MOCA_STATUS_CODE status = Moca.instance().register(false, username, password, deviceName);
		// On success the username fills mobileNo, displayName and email of MainActivity.session,
		// and AppPrefs saves it for loadSavedUsername on the next start.
		if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
			if (changingNumber) {
				changingNumber = false;
				RegistrationFragment.setLastUsername(username);
			}
			AppPrefs.setLastLoginGuest(false);
			AppPrefs.setPreviousUsername(username);
			MainActivity.session.mobileNo = username;
			MainActivity.session.displayName = username;
			MainActivity.session.email = username;
			MainActivity.session.time = System.currentTimeMillis();
			MainActivity.session.deviceName = deviceName;
			return null;
		} else {
			// A pending-register SDK state is reported as "Required auth code" instead of the
			// generic retry text.
			if (Moca.instance().getMocaState() == MOCA_STATE.MOCA_STATE_REGISTER_PENDING)
				return "Required auth code";
			return LanguageUtils.passThrough("", "Try again later");
		}
	}

	/**
	 * Lists the SDK accounts as numbered rows such as "1) name [number]"; with no accounts, no
	 * dialog is shown.
	 */
	private void showRegisteredUsers() {
		final List<? extends MOCA_LOGIN_USER> accounts = MocaEventHandler.getInstance().getAccounts();
		if (accounts == null || accounts.size() == 0)
			return;
		String[] items = new String[accounts.size()];
		for (int i = 0; i < accounts.size(); i++) {
			MOCA_LOGIN_USER user = accounts.get(i);
			items[i] = (i + 1) + ") " + user.displayName + " [" + user.mobileNo + "]";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
		builder.setTitle(LanguageUtils.passThrough("", "Registered users"));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				// A session still in NewRegister state deactivates the SDK before switching to the
				// picked account.
				if (MocaEventHandler.sessionState == RegistrationState.NewRegister)
					MainActivity.getInstance().deactivateMoca();
				// The cast needs the SDK to return LoginUser objects. The 10 ms delay makes
				// autoLogin click login for an account that has a mobile number.
				autoLogin((LoginUser) accounts.get(position), 10);
			}
		});
		// Kept in a field so onPause can close it through dismissUserDialog.
		registeredUsersDialog = builder.create();
		registeredUsersDialog.show();

	}

	private void dismissUserDialog() {
		// The field is set to null whether or not the dialog was showing, so repeated calls do
		// nothing.
		if (registeredUsersDialog != null) {
			if (registeredUsersDialog.isShowing())
				registeredUsersDialog.dismiss();
			registeredUsersDialog = null;
		}
	}

	public void showVersion() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("1.0.030620");
		// versionText is null before onCreateView; then nothing is shown.
		if (this.versionText != null)
			this.versionText.setText(buffer.toString());
	}

	/**
	 * Maps an SDK status to the form. retry decides the final toggle: the init button for a manual
	 * retry, or the progress bar while waiting. MOCA_STATUS_NOT_UNLOCKED returns early and leaves
	 * both controls as they were. So does MOCA_STATUS_OK when the SDK is active, no network was
	 * seen and an existing MocaEventHandler reports no SDK connection.
	 */
	public void onRegistrationStatus(MOCA_STATUS_CODE status, boolean sdkActive, MOCA_LOGIN_USER mobileUser) {
		boolean retry = false;
		switch (status) {
		case MOCA_STATUS_OK:
			if (sdkActive && !networkConnected) {
				// If the handler is missing or already connected, the status falls through to
				// showing the progress bar.
				if (MocaEventHandler.getInstance() == null || MocaEventHandler.getInstance().isSdkConnected()) {
					break;
				}
				showInputForm();
				// For a returning user whose account has a mobile number, its display name becomes
				// the username hint, and focus moves to the status text so neither field holds it.
				if (!AppPrefs.isFirstLogin() && mobileUser != null && !TextUtils.isEmpty(mobileUser.mobileNo)) {
					try {
						usernameField.setHint("" + mobileUser.displayName);
						usernameField.clearFocus();
						passwordField.clearFocus();
						this.statusText.requestFocus();
					} catch (Exception ex) {
					}
				}
				return;
			}
			break;
		case MOCA_STATUS_OPERATIONFAILED:
			retry = true;
			showInputForm();
			break;
		case MOCA_STATUS_NOTACTIVATED:
			// Not activated still shows the progress bar and hides the init button, after writing
			// the status text.
			retry = false;
			this.statusText.setText(LanguageUtils.passThrough("", "Not Activated"));
			showInputForm();
			break;
		case MOCA_STATUS_NOT_UNLOCKED:
			this.statusText.setText(LanguageUtils.passThrough("", "SDK unlock failed"));
			showInputForm();
			return;
		default:
			// Any status not listed above shows "Server not reachable" along with the retry
			// button.
			retry = true;
			this.progressMessage.setText(LanguageUtils.passThrough("W76", "Server not reachable"));
			break;
		}

		if (retry) {
			this.progressBar.setVisibility(View.GONE);
			this.initButton.setVisibility(View.VISIBLE);
		} else {
			this.progressBar.setVisibility(View.VISIBLE);
			this.initButton.setVisibility(View.GONE);
		}
	}

	public void setUser(Object object) {
		// Objects that are not a LoginUser, including null, leave currentUser unchanged.
		if (object instanceof LoginUser)
			currentUser = (LoginUser) object;
	}

	public void showError(String msg) {
		this.statusText.setTextColor(Color.RED);
		this.statusText.setText(msg);
		// Undoes what onClick did before the attempt: the login button is enabled again and the
		// spinner is hidden.
		this.registerButton.setEnabled(true);
		this.registeringProgressBar.setVisibility(View.GONE);
	}

	public void showNetworkState(boolean connected, int type) {
		applyConnectionState(connected, type, currentUser);
	}

	/**
	 * Stores connectivity in both flags and rebuilds the visible form. When connected and no user
	 * has a mobile number, a copy of givenAccount becomes currentUser; if there is still none, the
	 * last deleted account is announced.
	 */
	public void applyConnectionState(boolean connected, int type, final LoginUser givenAccount) {
		networkConnected = connected;
		connectedState = connected;
		this.registeringProgressBar.setVisibility(View.GONE);
		if (connectedState) {
			if (hasNoMobileNumber() && givenAccount != null)
				currentUser = new LoginUser(givenAccount);
			this.joinByMeetingButton.setVisibility(View.VISIBLE);
			this.progressBarLayout.setVisibility(View.GONE);
			this.infoText.setVisibility(View.VISIBLE);
			this.bodyLayout.setVisibility(View.VISIBLE);
			if (hasNoMobileNumber() && !TextUtils.isEmpty(lastDeletedName)) {
				this.statusText.setVisibility(View.VISIBLE);
				this.statusText.setText(lastDeletedName + " account has been deleted");
			}
		} else {
			this.progressBarLayout.setVisibility(View.GONE);
			this.infoText.setVisibility(View.GONE);
			this.showInputForm();
		}

		// Only a status already on screen is replaced by "Network connected..", and it is cleared
		// after 3 s; removeCallbacks restarts that 3 s timer instead of stacking runnables.
		if (networkConnected && this.statusText.getText().length() != 0) {
			this.statusText.setTextColor(Color.BLACK);
			this.statusText.setText(LanguageUtils.passThrough("", "Network connected.."));
			handler.removeCallbacks(clearStatusRunnable);
			handler.postDelayed(clearStatusRunnable, 3000);
		}
	}

	/**
	 * Empties and hides the status line; posted by applyConnectionState.
	 */
	private Runnable clearStatusRunnable = new Runnable() {
		public void run() {
			statusText.setText("");
			statusText.setVisibility(View.GONE);
		}
	};

	/**
	 * A message shaped "-code:text" re-enables the login button after translation: "-9:x" shows
	 * "Invalid Password" and enables it, while plain text leaves the button as it was. reset true
	 * hides the whole progress area and offers the init button; false hides only the progress bar
	 * and the init button.
	 */
	public void showLoginError(boolean reset, String message) {
		this.showInputForm();
		boolean isErrorStr = false;
		if (message.startsWith("-") && message.contains(":"))
			isErrorStr = true;

		message = translateErrorCode(message);

		this.statusText.setText(message);

		if (reset)
			this.progressBarLayout.setVisibility(View.GONE);
		else
			this.progressBar.setVisibility(View.GONE);

		if (reset) {
			this.initButton.setVisibility(View.VISIBLE);
		} else {
			this.initButton.setVisibility(View.GONE);
		}

		this.progressMessage.setText(message);
		if (isErrorStr)
			this.registerButton.setEnabled(true);
	}

	/**
	 * Returns 0 when the back press was handled by this page, 1 when a number
	 * change was cancelled and 2 otherwise.
	 */
	public int handleBackPress() {
		// While the web page covers the form, back either opens the contacts screen or brings back
		// the form and the normal menu.
		if (welcomePageLayout != null && welcomePageLayout.getVisibility() == View.VISIBLE) {
			if (isFromContacts()) {
				fromContacts = false;
				MainActivity.getInstance().openConversation(Screen.Contacts);
			} else {
				welcomePageLayout.setVisibility(View.GONE);
				bodyLayout.setVisibility(View.VISIBLE);
				welcomeShown = false;
				onPrepareOptionsMenu(optionsMenu);
			}
			return 0;
		}
		// Changing number with no auth pending leaves change-number mode and returns 1. Changing
		// number, or no auth pending, returns 2 with state untouched. Only a pending auth outside
		// a number change clears pendingAuth before returning 2.
		if (!pendingAuth && changingNumber) {
			changingNumber = false;
			return 1;
		} else if (changingNumber || !pendingAuth) {
			return 2;
		}
		pendingAuth = false;
		return 2;
	}

	private class WelcomePageClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The SslErrorHandler is handed to the dialog, which can go on with or cancel the
			// load.
			AppUtils.showSslErrorDialog(page, handler);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			super.shouldOverrideUrlLoading(view, url);
			// mailto links open through an ACTION_VIEW intent. Returning true keeps the WebView
			// from loading them even when no app handles the intent; other links load inside the
			// WebView.
			if (url.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}
			return false;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.regfTvForgotPassword:
			UserInputFragment.configure(GroupAction.ForgotPassword, LanguageUtils.passThrough("", "Forgot password"),
					usernameField.getText().toString(), -1);
			MainActivity.getInstance().openConversation(Screen.Input);
			break;
		case R.id.regfIvClearUsername:
			// Clearing also erases the saved username, so loadSavedUsername leaves the field empty
			// next time.
			clearUsernameButton.setVisibility(View.GONE);
			usernameField.setText("");
			AppPrefs.setPreviousUsername("");
			break;
		case R.id.regfBtnRegister:
			// The button is disabled and the spinner shown before validating; showError undoes
			// both on failure, while on success they stay as they are and only the keyboard is
			// hidden.
			statusText.setText("");
			registerButton.setEnabled(false);
			registeringProgressBar.setVisibility(View.VISIBLE);
			String status = validateInput();
			if (TextUtils.isEmpty(status))
				status = doRegister();
			if (!TextUtils.isEmpty(status)) {
				ToastHelper.showOnMainThread(status, page.ordinal());
				showError(status);
			} else {
				AppUtils.hideCurrentKeyboard();
			}
			break;
		case R.id.regfBtnInit:
			requestRegistration(true);
			break;
		case R.id.regfBtnWelcomePage:
			// The welcome button hides the web layer and restarts SDK initialisation with a reset.
			welcomePageLayout.setVisibility(View.GONE);
			requestRegistration(true);
			showInputForm();
			break;
		case R.id.regfTvTermsAndConditions:
			openWebPage(AppConfig.getPrivacyPolicyUrl());
			break;
		case R.id.regfBtnJoinByMeetingId:
			MainActivity.getInstance().openConversation(Screen.JoinMeeting);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		lastLifecycleEvent = "onCreateView";
		// Binds every view field used by the other methods, so no method touching them may run
		// before this.
		View view = inflater.inflate(R.layout.registration_fragment, container, false);

		LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.regfLlRoot);
		welcomePageLayout = (RelativeLayout) view.findViewById(R.id.regfRlWelcomePage);
		welcomeWebView = (WebView) view.findViewById(R.id.regfWvWelcomePage);
		welcomeButton = (Button) view.findViewById(R.id.regfBtnWelcomePage);
		progressBarLayout = (LinearLayout) view.findViewById(R.id.regfLlProgressBar);
		progressMessage = (TextView) view.findViewById(R.id.regfTvProgressMsg);
		progressBar = (ProgressBar) view.findViewById(R.id.regfProgressBar);
		initButton = (Button) view.findViewById(R.id.regfBtnInit);
		infoText = (TextView) view.findViewById(R.id.regfTvInfo1);
		bodyLayout = (LinearLayout) view.findViewById(R.id.regfLlBody);
		inputsHolder = (LinearLayout) view.findViewById(R.id.regfLlInputsHolder);
		usernameField = (EditText) view.findViewById(R.id.regfEtUsername);
		clearUsernameButton = (ImageView) view.findViewById(R.id.regfIvClearUsername);
		passwordField = (EditText) view.findViewById(R.id.regfEtPassword);
		presenceSpinner = (Spinner) view.findViewById(R.id.regfSpPrePresence);
		registerButton = (Button) view.findViewById(R.id.regfBtnRegister);
		forgotPasswordView = (TextView) view.findViewById(R.id.regfTvForgotPassword);
		registeringProgressBar = (ProgressBar) view.findViewById(R.id.regfPbRegistering);
		statusText = (TextView) view.findViewById(R.id.regfTvStatus);
		termsText = (TextView) view.findViewById(R.id.regfTvTermsAndConditions);
		versionText = (TextView) view.findViewById(R.id.regfTvVersion);
		// Spinner order is Online, Offline, Away, Busy; position 0 is selected by default, so
		// doRegister sends Online unless the user changes it.
		List<String> presenceChoices = new ArrayList<String>();
		presenceChoices.add(LanguageUtils.passThrough("D8", "Online"));
		presenceChoices.add(LanguageUtils.passThrough("D11", "Offline"));
		presenceChoices.add(LanguageUtils.passThrough("D10", "Away"));
		presenceChoices.add(LanguageUtils.passThrough("D9", "Busy"));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.getInstance(),
				android.R.layout.simple_spinner_item, presenceChoices);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		presenceSpinner.setAdapter(adapter);
		usernameField.setSingleLine();
		passwordField.setSingleLine();
		passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordField.setTransformationMethod(new PasswordTransformationMethod());
		usernameField.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		SpannableString content = new SpannableString(LanguageUtils.passThrough("", "Forgot password"));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		forgotPasswordView.setText(content);
		this.progressMessage.setText(LanguageUtils.formatString("", "Connecting you to the %s Network",
				MainActivity.getSessionId()));
		this.statusText.setText("");
		this.initButton.setVisibility(View.GONE);
		this.initButton.setOnClickListener(this);
		this.clearUsernameButton.setOnClickListener(this);
		this.forgotPasswordView.setOnClickListener(this);
		this.registerButton.setOnClickListener(this);
		this.termsText.setOnClickListener(this);
		this.termsText.setText(LanguageUtils.passThrough("", "Privacy Policy"));
		this.termsText.setPaintFlags(this.termsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		// The IME Done action and a hardware Enter press both call registerButton.performClick, so
		// every submit path goes through onClick.
		passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordField.setImeActionLabel(LanguageUtils.passThrough("", "Send"), KeyEvent.KEYCODE_ENTER);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					registerButton.performClick();
					return true;
				}
				return false;
			}
		});

		passwordField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN counts, so one Enter press submits once rather than on both key
				// down and key up.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					registerButton.performClick();
					return true;
				}
				return false;
			}
		});

		rootLayout.setBackgroundColor(MainActivity.getPageBackgroundColor());
		inputsHolder.setBackgroundColor(MainActivity.getSecondaryColor());
		welcomePageLayout.setBackgroundColor(MainActivity.getSecondaryColor());
		this.infoText.setBackgroundColor(MainActivity.getSecondaryColor());
		this.infoText.setText(LanguageUtils.formatString("",
				"All %s sessions including messages, calls and conferences are secured with end-to-end encryption",
				MainActivity.getSessionId()));

		showVersion();
		loadSavedUsername();

		// Starts hidden; applyConnectionState shows it once connected.
		joinByMeetingButton = (Button) view.findViewById(R.id.regfBtnJoinByMeetingId);
		joinByMeetingButton.setVisibility(View.GONE);
		joinByMeetingButton.setOnClickListener(this);
		return view;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				|| (actionId == EditorInfo.IME_ACTION_DONE)) {
			String status = validateInput();
			if (!TextUtils.isEmpty(status))
				registerButton.performClick();
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// On the web page the call-log item is relabelled "Skip" by onPrepareOptionsMenu, so
		// selecting it runs the back-press logic.
		case R.id.action_registered_numbers:
			showRegisteredUsers();
			return true;
		case R.id.action_clear_callLogs:
			handleBackPress();
			return true;
		case R.id.action_new_registration:
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Dialogs are closed before the base pause so none stay open over another page.
		dismissUserDialog();
		AppUtils.dismissDialog();

		super.onPause();

		lastLifecycleEvent = "onPause";
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (menu == null)
			return;
		optionsMenu = menu;
		if (welcomeShown) {
			optionsMenu.findItem(R.id.action_registered_numbers).setVisible(false);
			optionsMenu.findItem(R.id.action_delete_all).setVisible(false);
			optionsMenu.findItem(R.id.action_clear_callLogs).setVisible(isFromContacts())
					.setTitle(LanguageUtils.passThrough("", "Skip")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			return;
		}

		if (MainActivity.session == null || TextUtils.isEmpty(MainActivity.session.mobileNo))
			return;
		if (licenseExpired) {
		}
	}

	@Override
	public void onStart() {
		// Resets the view to the input form, then takes one path: repeat the license message,
		// restore a known user (auto-login after 100 ms unless changing number), or, with no user,
		// start SDK initialisation after 10 ms unless a registration is pending.
		super.onStart();
		lastLifecycleEvent = "onStart";
		MOCA_STATE mocaState = Moca.instance().getMocaState();
		showInputForm();
		this.welcomePageLayout.setVisibility(View.GONE);
		if (licenseExpired) {
			MainActivity.getInstance().setHeader(MainActivity.getSessionId(), null);
			showLicenseExpired();
			return;
		}

		// Takes the network state from the SDK when no connect event has been recorded yet.
		if (!networkConnected && MocaEventHandler.getInstance() != null)
			networkConnected = MocaEventHandler.getInstance().isSdkConnected();
		if (currentUser != null) {
			showNetworkState(true, 1);
			if (changingNumber)
				MainActivity.getInstance().resetHeader(R.drawable.ic_menu_back, true, "Change number",
						"Registered phone number - " + currentUser.mobileNo);
			// Auto-login needs a recorded first login time (not -1) and a last login that was not
			// a guest.
			if (AppPrefs.getFirstLoginTime() != -1L && !AppPrefs.isLastLoginGuest())
				autoLogin(currentUser, changingNumber ? -1 : 100);
		} else {
			MainActivity.getInstance().setHeader(MainActivity.getSessionId(), null);
			if (mocaState != MOCA_STATE.MOCA_STATE_REGISTER_PENDING) {
				handler.postDelayed(new Runnable() {
					public void run() {
						// The SDK is reset only when the session is already LoggedIn.
						requestRegistration(MocaEventHandler.sessionState == RegistrationState.LoggedIn);
					}
				}, 10);
				// connectedState is passed here, so a connection found only through the SDK check
				// above does not change this call.
				showNetworkState(connectedState, -1);
			} else if (pendingAuth && mocaState == MOCA_STATE.MOCA_STATE_IDLING) {
				handler.postDelayed(new Runnable() {
					public void run() {
						requestRegistration(true);
					}
				}, 10);
			} else {
				// With a registration pending, the form is only shown as connected, and only if
				// the network is up.
				if (networkConnected)
					showNetworkState(true, -1);
			}
		}
	}
}
