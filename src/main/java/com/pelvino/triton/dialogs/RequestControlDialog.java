/*
 * Lists participants who asked to be granted or to have revoked control of a presentation session,
 * and passes accept or reject decisions to the Moca SDK. createView() must run before
 * showRequests(), because it inflates the layout and assigns the views that showRequests() fills.
 * showRequests() stores the session and the mode, sets the title and binds the names to an inner
 * RecyclerView adapter. Each row's buttons act on request.requesterIds at the same index as the
 * displayed name, so the two lists must stay aligned. Each path that rejects and succeeds then
 * sends a "rejectcontrol" event to ContactData.
 */
package com.pelvino.triton.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.ContactData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.mursal.R;

import java.util.List;

public class RequestControlDialog extends Dialog implements View.OnClickListener {
    private String tag = RequestControlDialog.class.getSimpleName();
    private Context context;
    /**
     * True for grant-control requests and false for revoke-control requests. It selects the title,
     * the accept button label and which Moca accept/reject calls are made.
     */
    private boolean grantMode = false;
    private ChatData.PresentationSession request;
    private ParticipantAdapter participantAdapter;
    private TextView titleView;
    private RecyclerView requestList;
    private RelativeLayout footerLayout;
    private Button dismissButton;
    private Button rejectAllButton;

    public RequestControlDialog(Context context) {
        super(context);
        this.context = context;
        // Keeps the soft keyboard hidden. requestWindowFeature has to come before any content is
        // set, which happens later in createView().
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Rejects every other requester before accepting the chosen one. For example, with requesters
     * [a, b, c] and b accepted, it rejects a and c, clears the list, sends the event, then accepts
     * b.
     */
    private void acceptGrant(String participantId) {
        for (String requestId : request.requesterIds) {
            if (!requestId.equals(participantId))
                Moca.instance().rejectGrantControl(request.id, requestId);
        }
        request.requesterIds.clear();
        ContactData.getInstance().handleEvent("rejectcontrol");
        Moca.instance().acceptGrantControl(request.id, participantId);
    }

    /**
     * Rejects every pending requester with the call that matches the mode, empties the shared
     * requester list and closes the dialog.
     */
    private void rejectAll() {
        for (String participantId : request.requesterIds) {
            if (grantMode)
                Moca.instance().rejectGrantControl(request.id, participantId);
            else
                Moca.instance().rejectRevokeControl(request.id, participantId);
        }
        request.requesterIds.clear();
        ContactData.getInstance().handleEvent("rejectcontrol");
        dismiss();
    }

    /**
     * Sets the inflated layout as the dialog content, then looks the views up on the dialog
     * itself.
     */
    public View createView() {

        View view = View.inflate(context, R.layout.request_control_dialog, null);
        setContentView(view);
        titleView = findViewById(R.id.rcdTvRequestTitle);
        footerLayout = findViewById(R.id.rcdRlFooterControl);
        dismissButton = findViewById(R.id.rcdBtnDismiss);
        rejectAllButton = findViewById(R.id.rcdBtnRejectAll);
        requestList = findViewById(R.id.rcdRvRequestList);
        rejectAllButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);
        return view;
    }

    /**
     * requests holds the display names, aligned by index with request.requesterIds. An empty list
     * closes the dialog instead of showing it.
     */
    public void showRequests(List<String> requests, ChatData.PresentationSession request,
                             boolean grantMode) {
        this.request = request;
        this.grantMode = grantMode;
        if (requests.size() != 0) {
            if (this.grantMode)
                titleView.setText(LanguageUtils.passThrough("V412", "Request for Grant control"));
            else
                titleView.setText(LanguageUtils.passThrough("V413", "Request for Revoke control"));
            // The adapter is created once and reused; later calls only swap its item list.
            if (participantAdapter == null)
                participantAdapter = new ParticipantAdapter();
            participantAdapter.setItems(requests);
            LinearLayoutManager linearLayoutManager =
                    new LinearLayoutManager(MainActivity.getInstance(), LinearLayoutManager.VERTICAL, false);
            requestList.setLayoutManager(linearLayoutManager);
            requestList.setAdapter(participantAdapter);
        } else {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rcdBtnDismiss:
                dismiss();
                break;

            case R.id.rcdBtnRejectAll:
                rejectAll();
                break;
        }
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * setItems keeps the caller's list reference, so items.remove in the reject handler also
     * shrinks that list.
     */
    private class ParticipantAdapter extends RecyclerView.Adapter {
        private List<String> items;

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createParticipantHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindParticipant((ParticipantViewHolder) holder, position);
        }

        /**
         * With a single request the footer (Dismiss / Reject all) is hidden; with none left the
         * dialog closes.
         */
        private void updateFooterVisibility() {
            if (items.size() == 0)
                dismiss();
            else if (items.size() == 1)
                footerLayout.setVisibility(View.GONE);
            else
                footerLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Each listener captures the position it was bound at and uses it to index both items and
         * request.requesterIds.
         */
        public void bindParticipant(final ParticipantViewHolder holder, final int position) {
            holder.participantName.setText(items.get(position));
            // The divider is shown only when there is more than one row.
            if (items.size() == 1)
                holder.dividerView.setVisibility((View.GONE));
            else
                holder.dividerView.setVisibility((View.VISIBLE));
            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("W199", "Accept - " + items.get(position)), -1);
                    // The participant id comes from the session's requester list at the same index
                    // as the clicked name.
                    String participantId = request.requesterIds.get(position);
                    if (grantMode)
                        acceptGrant(participantId);
                    else
                        Moca.instance().acceptRevokeControl(request.id, participantId);
                    // Accepting always closes the dialog, whether it granted or revoked control.
                    dismiss();
                }
            });
            holder.rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String participantId = request.requesterIds.get(position);

                    MOCA_STATUS_CODE status;
                    if (grantMode)
                        status = Moca.instance().rejectGrantControl(request.id, participantId);
                    else
                        status = Moca.instance().rejectRevokeControl(request.id, participantId);

                    // If the SDK call fails, a toast is shown and both lists are left unchanged.
                    if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK)
                        ToastHelper.showOnMainThread(LanguageUtils.passThrough("W107", "Unable to process. Try again later"), ChatData.Screen.DocShare.ordinal());
                    else {
                        // In grant mode a successful reject removes the entry from both lists and
                        // sends the event. The list is then refreshed, or the dialog closes once
                        // no requesters remain.
                        if (grantMode) {
                            request.requesterIds.remove(position);
                            items.remove(position);
                            ContactData.getInstance().handleEvent("rejectcontrol");
                            if (request.requesterIds.size() != 0)
                                notifyDataSetChanged();
                            else
                                dismiss();
                        }
                    }
                }
            });
            // Runs on every bind, so the footer state follows the current item count.
            updateFooterVisibility();
        }

        void setItems(List<String> items) {
            this.items = items;
        }

        public ParticipantViewHolder createParticipantHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.request_participant_list_item, parent, false);
            return new ParticipantViewHolder(view);
        }

        public class ParticipantViewHolder extends RecyclerView.ViewHolder {
            private TextView participantName;
            private final Button acceptButton;
            private final Button rejectButton;
            private View dividerView;

            ParticipantViewHolder(View view) {
                super(view);
                participantName = view.findViewById(R.id.rpliTvRequestParticipant);
                acceptButton = view.findViewById(R.id.rpliBtnAcceptRequest);
                // The label comes from the mode in effect when the holder is created.
                if (grantMode)
                    acceptButton.setText("Grant");
                else
                    acceptButton.setText("Revoke");
                rejectButton = view.findViewById(R.id.rpliBtnRejectRequest);
                dividerView = view.findViewById(R.id.rpliVVerticalLine);
            }

        }
    }
}
