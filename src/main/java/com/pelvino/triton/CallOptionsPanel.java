/*
 * Shows in-call controls as icons in a four-column grid and reports taps to a listener. bindView
 * has to run first, so that the holder layout and grid exist when updateOptions uses them.
 * updateOptions rebuilds the shared options list from the call session's state, rewriting icons
 * and flags on menu items created once in the fields. It then hands a copy of that list to the
 * inner adapter. A grid tap looks up the option at the tapped position in the shared list and
 * passes it to the listener.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvino.triton.dialogs.PopupMenu2;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

class CallOptionsPanel {

    private static final String TAG = "j";

    /**
     * Shared by updateOptions, which fills it, and the grid click handler, which reads it by
     * position; the adapter keeps its own copy.
     */
    private ArrayList<PopupMenu2.MenuItem2> options = new ArrayList<>();
    /**
     * Each option is created once and reused; updateOptions changes its icon, title and flags in
     * place.
     */
    private PopupMenu2.MenuItem2 addPartyOption = new PopupMenu2.MenuItem2("add party", -1, "Add Party");
    private PopupMenu2.MenuItem2 muteOption = new PopupMenu2.MenuItem2("mute", -1, "Mute");
    private PopupMenu2.MenuItem2 speakerOption = new PopupMenu2.MenuItem2("speaker", -1, "Speaker");
    private PopupMenu2.MenuItem2 holdOption = new PopupMenu2.MenuItem2("hold", -1, "Hold");
    private PopupMenu2.MenuItem2 pauseOption = new PopupMenu2.MenuItem2("pause", -1, "Pause");
    private PopupMenu2.MenuItem2 hangOption = new PopupMenu2.MenuItem2("hang", R.drawable.call_end_icon, "Hang");
    private PopupMenu2.MenuItem2 videoOption = new PopupMenu2.MenuItem2("video", R.drawable.video_call_icon, "Video");
    private PopupMenu2.MenuItem2 dtmfOption = new PopupMenu2.MenuItem2("dtmfkeypad", R.drawable.dialer, "DTMF Keypad");
    private PopupMenu2.MenuItem2 emptyOption = new PopupMenu2.MenuItem2("empty", -1, "Empty");

    private LinearLayout parentHolder;
    private GridView gridView;

    private OnOptionSelectedListener listener;
    private Context context;
    private ExtraOptionsAdapter optionsAdapter;

    public CallOptionsPanel(Context context, OnOptionSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void bindView(View view) {
        parentHolder = view.findViewById(R.id.cveoLlParentHolder);
        gridView = view.findViewById(R.id.cveoGridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Nothing happens without a listener, and exceptions here, such as a position past
                // the list's end, are swallowed. The clickable flag only dims the icon in this
                // class; a tap on a dimmed option still reaches the listener.
                try {
                    if (listener != null) {
                        PopupMenu2.MenuItem2 item = options.get(position);
                        listener.onOptionSelected(item);
                    }
                } catch (Exception e) {
                }
            }
        });
        // The cast needs the grid to sit in a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        gridView.setNumColumns(4);
        gridView.setLayoutParams(lp);
    }

    /**
     * With active false, the shared list is only cleared and the adapter is not given the empty
     * list; a null selectedCall while active ends in the swallowed exception.
     */
    public void updateOptions(boolean active, ChatData.CallSession selectedCall) {
        try {
            options.clear();

            if (active) {
                // Audio calls get the primary colour behind the grid, and other calls a
                // transparent background.
                if (selectedCall.isAudio()) {
                    parentHolder.setBackgroundColor(MainActivity.getPrimaryColor());
                } else {
                    parentHolder.setBackgroundColor(Color.TRANSPARENT);
                }

                // The first active update creates the adapter and makes the one-time changes: the
                // empty option becomes non-selectable, and add party turns into "More Options"
                // with its own icon.
                if (optionsAdapter == null) {
                    optionsAdapter = new ExtraOptionsAdapter();
                    emptyOption.selectable = false;
                    addPartyOption.iconRes = R.drawable.ic_more_options;
                    addPartyOption.title = "More Options";
                }

                gridView.setAdapter(optionsAdapter);

                // Each icon shows the session's current state, e.g. a muted call gets the selected
                // mute icon.
                muteOption.iconRes = selectedCall.isMuted ? R.drawable.mute_selected : R.drawable.mute;
                speakerOption.iconRes = selectedCall.isSpeakerOn ? R.drawable.speaker_selected : R.drawable.speaker;
                holdOption.iconRes = selectedCall.isOnHold ? R.drawable.hold_selected : R.drawable.hold;

                // While on hold, mute and speaker are marked not clickable, which the adapter
                // shows at 0.3 alpha.
                muteOption.clickable = !selectedCall.isOnHold;
                speakerOption.clickable = !selectedCall.isOnHold;

                // A PSTN call not on hold gives mute, speaker, DTMF keypad and hang, which fill
                // one row of four columns; on hold, add party takes the keypad's place. Every
                // non-PSTN branch adds mute, speaker and add party.
                if (selectedCall.pstn) {
                    options.add(muteOption);
                    options.add(speakerOption);
                    options.add(selectedCall.isOnHold ? addPartyOption : dtmfOption);
                } else {
                    if (selectedCall.isOnHold) {
                        options.add(muteOption);
                        options.add(speakerOption);
                        options.add(addPartyOption);
                    } else {
                        if (selectedCall.isVideoCall()) {
                            options.add(muteOption);
                            options.add(speakerOption);
                            options.add(addPartyOption);
                        } else {
                            options.add(muteOption);
                            options.add(speakerOption);
                            options.add(addPartyOption);
                        }
                    }
                }
                // The hang-up option always comes last
                options.add(hangOption);
                // The adapter copies the list and redraws.
                optionsAdapter.setOptions(options);
            }
        } catch (Exception e) {
        }
    }

    private class ExtraOptionsAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<PopupMenu2.MenuItem2> items = new ArrayList<>();

        public ExtraOptionsAdapter() {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public PopupMenu2.MenuItem2 getOption(int position) {
            return items.get(position);
        }

        /**
         * Null or empty input leaves the adapter empty; either way the grid is told to redraw.
         */
        public void setOptions(ArrayList<PopupMenu2.MenuItem2> list) {
            items.clear();
            if (list != null && list.size() != 0) {
                items.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getOption(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ExtraOptionHolder holder;

            if (convertView == null) {
                // Inflated without a parent, so the grid sizes the cell itself.
                convertView = inflater.inflate(R.layout.call_view_extra_option_child_item, null);
                holder = new ExtraOptionHolder();
                holder.rootView = convertView.findViewById(R.id.cveociRlRoot);
                holder.iconView = convertView.findViewById(R.id.cveociIvIcon);
                convertView.setTag(holder);
            } else {
                holder = (ExtraOptionHolder) convertView.getTag();
            }

            final PopupMenu2.MenuItem2 option = items.get(position);
            // A non-selectable option stays INVISIBLE rather than GONE, so its cell still takes up
            // space, and its icon is left unset.
            holder.rootView.setVisibility(option.selectable ? View.VISIBLE : View.INVISIBLE);
            if (option.selectable) {
                holder.iconView.setImageResource(option.iconRes);
            }
            // Options not clickable are drawn at 0.3 alpha, and clickable ones fully opaque.
            holder.iconView.setAlpha(option.clickable ? 1f : 0.3f);

            return convertView;
        }

        class ExtraOptionHolder {
            public RelativeLayout rootView;
            public ImageView iconView;
        }
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(PopupMenu2.MenuItem2 option);
    }
}
