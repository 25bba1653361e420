/*
 * Shows a titled dialog listing pending whiteboard invitations, one row per id in
 * WhiteboardFragment.unreadSessionIds, where each can be opened, postponed or cancelled.
 * loadInvites must be called after construction to attach the adapter. The adapter holds no copy
 * of its own and reads the shared list on every count and bind. Each row's buttons get a click
 * listener keyed by row position. A click resolves the session at that position, changes its
 * state, removes the id, then refreshes the list and MainActivity's progress indicator with the
 * remaining count.
 */
package com.pelvino.triton.whiteboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvino.triton.ActiveSessionBar;
import com.pelvino.triton.CallViewFragment;
import com.pelvino.triton.ChatData.CallSession;
import com.pelvino.triton.ChatData.Screen;
import com.pelvino.triton.ChatData.WhiteboardSession;
import com.pelvino.triton.ChatManager;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.SessionListFragment;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.theme.ThemeManager;
import com.mursal.R;

public class WhiteboardInviteDialog extends Dialog {
	private final LayoutInflater inflater;
	private Context context = null;

	private InviteAdapter adapter = null;
	private ListView inviteList = null;
	private TextView titleView;

	public WhiteboardInviteDialog(Context context) {
		super(context);
		this.context = context;

		// Kept in the dialog because the inner adapter inflates its rows through this inflater.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.whiteboard_invite_dialog);

		titleView = (TextView) findViewById(R.id.wbidTvDialogTitle);
		inviteList = (ListView) findViewById(R.id.wbidLvInviteContainer);

		inviteList.setBackgroundColor(MainActivity.getPageBackgroundColor());

		titleView.setText(LanguageUtils.passThrough("", "Whiteboard Invitation"));
		titleView.setBackgroundColor(MainActivity.getPrimaryColor());

		// The title text colour contrasts with the theme: black on a dark theme, white otherwise.
		titleView.setTextColor(ThemeManager.isDarkTheme() ? Color.BLACK : Color.WHITE);
	}

	/**
	 * Each call builds a new adapter, so the list is redrawn from the current contents of
	 * unreadSessionIds.
	 */
	public void loadInvites() {
		adapter = new InviteAdapter(context);
		inviteList.setAdapter(adapter);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void show() {
		super.show();
	}

	public class InviteAdapter extends ArrayAdapter {
		private Context context;

		InviteAdapter(Context context) {
			super(context, R.layout.whiteboard_invite_list_item);
			this.context = context;
		}

		public String getInvitor(int index) {
			return null;
		}

		/**
		 * The count follows the shared list directly; for example, three unread ids give three
		 * rows, and after a click removes one, notifyDataSetChanged redraws two.
		 */
		public int getCount() {
			return WhiteboardFragment.unreadSessionIds.size();
		}

		public Object getItem(int index) {
			return getInvitor(index);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			InviteViewHolder holder;
			// Recycled row views reuse the holder stored in their tag, so the child views are
			// looked up only once per inflated row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.whiteboard_invite_list_item, parent, false);

				holder = new InviteViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.wbiliTvWBInvitorName);
				holder.viewNowButton = (Button) convertView.findViewById(R.id.wbiliBtnViewNow);
				holder.viewLaterButton = (Button) convertView.findViewById(R.id.wbiliBtnViewLater);
				holder.cancelButton = (Button) convertView.findViewById(R.id.wbiliBtnCancel);

				convertView.setTag(holder);
			}
			else {
				holder = (InviteViewHolder) convertView.getTag();
			}

			WhiteboardSession session = null;
			// The row shows the name of the session whose id sits at this position.
			session = WhiteboardFragment.findSession(WhiteboardFragment.unreadSessionIds.get(position));
			String invitor = session.sessionName;

			holder.nameView.setText(invitor);

			// Listeners are replaced on every bind, so after a removal shifts the list and
			// notifyDataSetChanged rebinds, each button's captured position matches the current
			// list again.
			holder.viewNowButton.setOnClickListener(new InviteClickListener(position));
			holder.viewLaterButton.setOnClickListener(new InviteClickListener(position));
			holder.cancelButton.setOnClickListener(new InviteClickListener(position));

			return convertView;
		}

		public class InviteViewHolder {
			TextView nameView;
			Button viewNowButton;
			Button viewLaterButton;
			Button cancelButton;
		}

		private class InviteClickListener implements View.OnClickListener {
			private final int position;

			private InviteClickListener(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View view) {

				// The session is resolved again at click time from the same position in the shared
				// list.
				WhiteboardSession session = WhiteboardFragment.findSession(WhiteboardFragment.unreadSessionIds.get(position));

				switch (view.getId()) {
					case R.id.wbiliBtnViewNow: {

						session.isNew = false;
						// If the whiteboard screen is already active the session is opened in
						// place; otherwise MainActivity navigates to the whiteboard screen with
						// the session.
						if (WhiteboardFragment.isActive()) {
							WhiteboardFragment.openSession(session.sessionId);
						}
						else {
							MainActivity.getInstance().showScreen(Screen.Whiteboard, session);
						}

						// The id is removed before the dismiss and refresh, so the count passed to
						// showProgress already excludes it.
						WhiteboardFragment.unreadSessionIds.remove(position);

						if (MainActivity.getInstance().whiteboardInviteDialog.isShowing()) {
							MainActivity.getInstance().whiteboardInviteDialog.dismiss();
						}
						notifyDataSetChanged();

						// This branch returns early with false for showProgress, while "later" and
						// "cancel" fall through to the shared tail, which passes true.
						MainActivity.getInstance().showProgress(WhiteboardFragment.unreadSessionIds.size(), false);
						return;
					}

					case R.id.wbiliBtnViewLater: {

						session.isNew = false;

						WhiteboardFragment.unreadSessionIds.remove(position);

						// The session stays open; only its unread entry is dropped, and the
						// session bar is redrawn.
						ActiveSessionBar.getInstance().refresh(true);

						break;
					}

					case R.id.wbiliBtnCancel: {

						// The session is ended and removed first. The call lookup below uses only
						// fields already held in session.
						ChatManager.getInstance().endSession(session.sessionId);
						WhiteboardFragment.removeSession(session.sessionId, false);
						ActiveSessionBar.getInstance().refresh(true);

						if (SessionListFragment.isActive()) {
							SessionListFragment.getInstance().refreshList();
						}

						WhiteboardFragment.unreadSessionIds.remove(position);

						CallSession call = null;

						// Ids starting with "sid_c" are matched to a call by session name; others
						// are matched by id, passed as both arguments.
						if (session.sessionId.startsWith("sid_c")) {
							call = ChatManager.getInstance().findSessionByName(session.sessionName);
						}
						else {
							call = ChatManager.getInstance().findSession(session.sessionId, session.sessionId);
						}

						if (call != null) {
							// The unread IM count is reset and the conference count refreshed only when
							// the call screen shows this call.
							call.unreadImCount = 0;
							if (CallViewFragment.isCallShowing(call.callId)) {
								CallViewFragment.getInstance().updateConfImCount();
							}
						}
						break;
					}

					default:
						return;
				}

				// Shared tail for "later" and "cancel": redraw the rows and report the remaining
				// unread count.
				notifyDataSetChanged();

				MainActivity.getInstance().showProgress(WhiteboardFragment.unreadSessionIds.size(), true);
			}
		}
	}
}
