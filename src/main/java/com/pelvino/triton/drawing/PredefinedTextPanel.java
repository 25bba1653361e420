/*
 * Shows canned reply labels in a WebView and reports the text of a picked label to a listener. The
 * label list is static and shared across instances. attach loads it from "spmfn.dat", or seeds it
 * with defaults, and replaceLabel and removeLabel write it back after changes. When the page
 * finishes loading, the web client pushes colors and one element per label into the page by
 * JavaScript. The page answers through the "Android" bridge with a list index, which is looked up
 * on the UI thread. buildLabel and the edit methods dereference the list, so attach must run
 * first.
 */
package com.pelvino.triton.drawing;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.ChatViewFragment;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.MessageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.mursal.R;

import java.util.ArrayList;
import java.util.Random;

public class PredefinedTextPanel {

	private static final String TAG = "c";
	private RelativeLayout container;
	private ImageView addButton = null;
	private WebView webView = null;
	private WebSettings webSettings = null;
	/**
	 * The list order defines the indices sent to the page and returned by it, so reordering while
	 * the page is shown changes what each index picks.
	 */
	private static ArrayList<ChatData.PredefinedItem> savedLabels; // Labels shown in list
	private LabelListener listener;

	private static ChatData.PredefinedItem makeDefaultLabel(String text) {
		return buildLabel("", text, true);
	}

	/**
	 * The generated id is the prefix "D" for defaults or "U" otherwise, then a random number from
	 * 1 to 1000, the current list size and the current time, such as "D417_3_<millis>". The passed
	 * id is kept as the item's second field.
	 */
	public static ChatData.PredefinedItem buildLabel(String id, String text, boolean isDefault) {
		int rand = (new Random()).nextInt(1000) + 1;
		String finalId = (isDefault ? "D" : "U") + rand + "_" + savedLabels.size() + "_" + System.currentTimeMillis();
		String finalText = LanguageUtils.passThrough(id, text);
		ChatData.PredefinedItem label = new ChatData.PredefinedItem(
				finalId,
				id,
				finalText,
				isDefault);
		return label;

	}

	/**
	 * The new label always goes to the front. The old one is removed by id without saving, so the
	 * list is written once. If the old label is not found, the new one is still added.
	 */
	public static void replaceLabel(ChatData.PredefinedItem oldLabel, ChatData.PredefinedItem label) {
		removeLabel(oldLabel, false);
		savedLabels.add(0, label);
		AppPrefs.saveObject("spmfn.dat", savedLabels);
	}

	/**
	 * Labels match by id, and only the first match is removed. The break exits the loop right
	 * after the list is modified, before iteration goes on. A null label is ignored, and the list
	 * is saved only when a label was removed and save is true.
	 */
	public static void removeLabel(ChatData.PredefinedItem label, boolean save) {

		if (label != null) {
			boolean found = false;
			for (ChatData.PredefinedItem fl : savedLabels) {
				if (fl.id.equals(label.id)) {
					savedLabels.remove(fl);
					found = true;
					break;
				}
			}
			if (found && save) {
				AppPrefs.saveObject("spmfn.dat", savedLabels);
			}
		}

	}

	/**
	 * The copy is shallow: callers can change the returned list without touching the panel, but
	 * the items themselves are shared.
	 */
	public static ArrayList<ChatData.PredefinedItem> copyLabels() {
		return new ArrayList<>(savedLabels);
	}

	private void seedLabels() {
		// A non-empty list already in memory is kept, so attaching again reuses the current labels
		// instead of reloading.
		if (savedLabels != null && savedLabels.size() != 0) {
			return;
		}

		Object data = AppPrefs.loadObject("spmfn.dat");
		if (data != null) {
			// The stored object is cast to the list type without a check.
			savedLabels = (ArrayList<ChatData.PredefinedItem>) data;
		}

		// A missing file and an empty stored list both lead to the same 14 defaults, which are
		// saved at once so the next load finds them.
		if (savedLabels == null || savedLabels.size() == 0) {
			if (savedLabels == null) {
				savedLabels = new ArrayList<>();
			}
			savedLabels.add(makeDefaultLabel("How are you?"));
			savedLabels.add(makeDefaultLabel("What's up?"));
			savedLabels.add(makeDefaultLabel("Busy, call you later"));
			savedLabels.add(makeDefaultLabel("In a meeting"));
			savedLabels.add(makeDefaultLabel("Awesome"));
			savedLabels.add(makeDefaultLabel("Love it"));
			savedLabels.add(makeDefaultLabel("Catch you later"));
			savedLabels.add(makeDefaultLabel("Just kidding"));
			savedLabels.add(makeDefaultLabel("Have a nice day"));
			savedLabels.add(makeDefaultLabel("Good luck"));
			savedLabels.add(makeDefaultLabel("Never mind"));
			savedLabels.add(makeDefaultLabel("Thanks"));
			savedLabels.add(makeDefaultLabel("Oh, really?"));
			savedLabels.add(makeDefaultLabel("Be right back"));

			AppPrefs.saveObject("spmfn.dat", savedLabels);
		}
	}

	private void updateHeight() {
		// Height in dp: 100 in landscape or 200 in portrait on small or normal screens, and 150 or
		// 200 otherwise. It is converted to pixels before use.
		int height = ScreenUtils.isNormalOrSmall ? (ScreenUtils.getScreenSize().isLandscape() ? 100 : 200) : (ScreenUtils.getScreenSize().isLandscape() ? 150 : 200);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(height));
		webView.setLayoutParams(lp);
	}

	public void attach(Context context, RelativeLayout relativeLayout) {
		container = relativeLayout;

		webView = (WebView) container.findViewById(R.id.cvfWvPredefined);

		addButton = (ImageView) container.findViewById(R.id.cvfIvAddPredefined);
		addButton.setVisibility(View.VISIBLE);
		addButton.setColorFilter(MainActivity.selectedColor(false));

		updateHeight();

		// Labels are seeded before the page loads, so onPageFinished has a list to render.
		seedLabels();

		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// The bridge gets the main activity instance, not the context passed to attach.
		JsBridge jsBridge = new JsBridge(MainActivity.getInstance());
		webView.addJavascriptInterface(jsBridge, "Android");
		webView.setWebViewClient(new PredefinedWebClient());
		webView.loadUrl("file:///android_asset/predefinedtext/index.html");

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Any open chat action mode is closed before switching to the predefined text
				// screen.
				if (ChatViewFragment.isChatOpen()) {
					ChatViewFragment.getInstance().closeActionMode();
				}
				MainActivity.getInstance().openConversation(ChatData.Screen.PredefinedText);
			}
		});
	}

	public void applyConfiguration(Configuration config) {
		// Only the height depends on the configuration.
		updateHeight();
	}

	public void setListener(LabelListener listener) {
		this.listener = listener;
	}

	public void setVisible(boolean visible) {
		container.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public boolean isVisible() {
		return container.getVisibility() == View.VISIBLE;
	}

	private class JsBridge {

		Context context;

		public JsBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void receiveValueFromJs(String data) {
			if (data.contains("showLabelValue")) {
				// The index is the text after the last '#'; "showLabelValue#3" yields "3", which
				// selects savedLabels.get(3).
				final String index = data.substring(data.lastIndexOf('#') + 1);

				// Bridge methods are not called on the UI thread, so the lookup and the listener
				// call are posted to it.
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The listener is read when the runnable runs, so a listener set after
						// attach still receives picks.
						if (listener != null) {
							ChatData.PredefinedItem pr = savedLabels.get(Integer.parseInt(index));
							listener.onLabelPicked(true, pr.text);
						}
					}
				});
			}
		}
	}

	private class PredefinedWebClient extends WebViewClient {

		private String toHexColor(int color) {
			int r = Color.red(color);
			int g = Color.green(color);
			int b = Color.blue(color);
			// Alpha is dropped: 0xff336699 becomes "#336699".
			return String.format("#%02x%02x%02x", r, g, b);
		}

		private void setWebBackground(int color) {
			webView.setBackgroundColor(color);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The native background is set when loading starts, before the page's own colors are
			// applied.
			setWebBackground(MainActivity.getSecondaryColor());

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The page functions setColor and createNewLabelElement are called only once the page
			// has finished loading.
			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					String backgroundColor = toHexColor(MainActivity.getPageBackgroundColor());
					String textColor = toHexColor(Color.BLACK);
					String accentColor = toHexColor(MainActivity.selectedColor(false));

					// set the color
					webView.evaluateJavascript("setColor('" + backgroundColor + "', '" + accentColor + "', '" + textColor + "')", null);

					for (int i = 0; i < savedLabels.size(); i++) {
						ChatData.PredefinedItem pr = savedLabels.get(i);

						// Quotes become HTML entities so that label text cannot end the
						// single-quoted JavaScript argument; "It's" is passed as "It&#39;s".
						String escaped = MessageUtils.applyEscapedStyles(pr.text, false, false, false).replace("'", "&#39;")
								.replace("\"", "&#34;");

						// The loop index i is the same index the page later sends back to
						// receiveValueFromJs.
						webView.evaluateJavascript("createNewLabelElement('" + i + "', '" + escaped + "')", null);
					}
				}
			}, 10);
		}
	}

	public interface LabelListener {
		void onLabelPicked(boolean pick, String label);
	}
}
