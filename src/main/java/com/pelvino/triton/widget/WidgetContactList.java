/*
 * Configuration activity for ContactAppWidget that lists contacts and saves the one tapped for the
 * widget being placed. onCreate sets up shared helpers, defaults the result to cancelled, reads
 * the widget id and loads the list, and onStart wires row taps. A tap stores the chosen contact
 * alone under the widget id and draws the widget once through ContactAppWidget.updateWidget. It
 * then returns RESULT_OK with the id, which the launcher needs in order to keep the widget.
 */
package com.pelvino.triton.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvino.triton.ChatData.Contact;
import com.pelvino.triton.ChatManager;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.BitmapUtils;
import com.pelvino.triton.apputils.ImageLoader;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.PermissionHelper;
import com.pelvino.triton.theme.ThemeManager;
import com.mursal.R;

import java.util.ArrayList;

public class WidgetContactList extends Activity {

	public static ImageLoader imageLoader = new ImageLoader();

	private static final String TAG = WidgetContactList.class.getSimpleName();

	/**
	 * Set in onCreate; the static accessor serves as the Context for the preference, bitmap and
	 * widget helpers.
	 */
	private static WidgetContactList instance = null;

	private ListView contactListView;
	private TextView noContactsView;
	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private Handler handler = new Handler();
	private ContactAdapter adapter = null;
	private ArrayList<Contact> contacts = null;

	public static WidgetContactList getInstance() {
		return instance;
	}

	private static void setInstance(WidgetContactList instance) {
		WidgetContactList.instance = instance;
	}

	private void completeWidgetSetup() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getInstance());
		ContactAppWidget.updateWidget(getInstance(), appWidgetManager, widgetId);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	private void loadContacts() {
		if (adapter == null) {
			adapter = new ContactAdapter(getInstance());
			contactListView.setAdapter(adapter);
		}

		if (contacts != null && contacts.size() != 0) {
			noContactsView.setText(MainActivity.getSessionId() + " Contacts not ready to import..");
			noContactsView.setVisibility(View.VISIBLE);
		}
		else {
			// Saved widget contacts are used first, falling back to ChatManager's unique contacts;
			// the filtered result is saved back below.
			contacts = AppPrefs.loadWidgetContacts(getInstance());
			if (contacts == null || contacts.size() == 0) {
				contacts = ChatManager.getInstance().getUniqueContacts(true);
			}

			String selfAddress = MainActivity.session.getLoginId();

			// Remove the contacts that are not offered for the widget
			for (int i = contacts.size() - 1; i >= 0; i--) {
				Contact contact = contacts.get(i);
				if ((!contact.isCallable || contact.isHiddenFlag || TextUtils.isEmpty(contact.mobileNo))
						&& (contact.isGroup || (contact.mobileNo != null && contact.mobileNo.equals(selfAddress)) || contact.isBlocked)) {
					contacts.remove(i);
				}
			}

			AppPrefs.saveWidgetContacts(getInstance(), contacts);

			// When the adapter keeps no contacts a message is shown, and an unregistered user is
			// sent to MainActivity instead.
			if (adapter.filterContacts(contacts, false, "", true) == 0) {
				noContactsView.setText(LanguageUtils.formatString("", "Unable to import %s contacts now..", MainActivity.getSessionId()));
				noContactsView.setVisibility(View.VISIBLE);

				if (!AppPrefs.isRegistered()) {
					Toast.makeText(this, "Please complete registration first...", Toast.LENGTH_SHORT).show();
					finish();
					startActivity(new Intent(this, MainActivity.class));
				}
			}

			// The redraw runs on the main thread 250 ms later rather than inside this call.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			}, 250L);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.widget_contacts);

		setInstance(this);

		PermissionHelper.setActivity(this);
		AppPrefs.init(getInstance());
		BitmapUtils.setContext(getInstance());
		ThemeManager.restoreTheme(this);

		// Set first so that backing out or any early finish cancels the widget placement.
		setResult(RESULT_CANCELED);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Without a widget id there is nothing to configure, so the activity closes.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		contactListView = (ListView) findViewById(R.id.wcaLvContacts);
		noContactsView = (TextView) findViewById(R.id.wcaTvNoContacts);

		loadContacts();
	}

	@Override
	protected void onStart() {
		super.onStart();

		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The field is replaced by a list holding only the tapped contact, which is what
				// gets saved for this widget.
				contacts = new ArrayList<>();
				Contact contact = adapter.getContact(position);
				contacts.add(contact);

				AppPrefs.saveWidgetContact(getInstance(), widgetId, null, contacts);
				completeWidgetSetup();
			}
		});
	}
}
