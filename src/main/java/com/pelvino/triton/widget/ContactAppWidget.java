/*
 * Home-screen widget that shows one saved contact's name and round photo and opens a contact
 * dialog when tapped. updateWidget builds the view from the first contact saved for a widget id;
 * onUpdate runs it for each id, and onDeleted drops the saved contact. A tap returns to this
 * provider as a broadcast with a custom action, which onReceive turns into a WidgetDialogActivity
 * launch carrying the widget id. Every other broadcast goes to the base class, which dispatches
 * onUpdate and onDeleted.
 */
package com.pelvino.triton.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelvino.triton.ChatData.Contact;
import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.BitmapUtils;
import com.mursal.R;

import java.util.ArrayList;

public class ContactAppWidget extends AppWidgetProvider {

	private static final String TAG = ContactAppWidget.class.getSimpleName();

	/**
	 * The widget id is the request code, so each widget gets its own PendingIntent; with one
	 * shared code, FLAG_UPDATE_CURRENT would leave only the last widget id in the extra.
	 */
	private static PendingIntent createPendingIntent(Context context, String action, int appWidgetId) {
		Log.v(TAG, "WIDGET ID PendingIntent: " + appWidgetId);

		Intent intent = new Intent(context, ContactAppWidget.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		ArrayList<Contact> contacts = AppPrefs.loadContactsForWidget(context, appWidgetId, null);
		// With no saved contact the widget is not updated and keeps whatever it showed before.
		if (contacts != null && contacts.size() > 0) {
			Contact contact = contacts.get(0);

			if (contact != null) {
				String imagePath = contact.photoUri;
				String contactName = contact.displayName;

				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_shortcut);
				Bitmap bm = null;
				// photoUri holds either an image file path, decoded directly, or a URI string that
				// is parsed and loaded.
				if (imagePath != null) {
					if (BitmapUtils.isImageFile(imagePath)) {
						bm = BitmapUtils.decodeSampledFile(imagePath, -1, -1);
					}
					else {
						bm = BitmapUtils.loadBitmapFromUri(Uri.parse(imagePath));
					}
				}
				if (bm != null) {
					try {
						// The bitmap is cropped to a circle whose diameter is its width; if that
						// fails, the name and click action are still set.
						bm = BitmapUtils.makeCircular(bm, bm.getWidth());
						views.setBitmap(R.id.swIvContactProfileIcon, "setImageBitmap", bm);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}

				views.setTextViewText(R.id.swTvContactProfileName, contactName);

				views.setOnClickPendingIntent(R.id.swRlRoot, createPendingIntent(context, "WIDGET_CLICK_ACTION", appWidgetId));

				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			AppPrefs.removeWidgetContact(context, appWidgetId);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action == null) {
			return;
		}

		// A missing extra yields INVALID_APPWIDGET_ID, which is passed on unchanged to the dialog
		// activity.
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		if (action.equalsIgnoreCase("WIDGET_CLICK_ACTION")) {
			Intent dialogActivityIntent = new Intent(context, WidgetDialogActivity.class);
			dialogActivityIntent.putExtra("WIDGET_ID", widgetId);
			// NEW_TASK is required because a broadcast receiver's context has no activity task to
			// start into.
			dialogActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			context.startActivity(dialogActivityIntent);
		}
		else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, appWidgetId);
		}
	}
}
