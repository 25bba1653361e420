/*
 * Supplies the drop-down list for an AutoCompleteTextView that offers buddy names once the user
 * types "@". updateCursor records the cursor and anchor positions. The filter then splits the text
 * into the part before the mention, the typed query and the part after it, and keeps the buddies
 * whose names contain the query. Tapping a row rebuilds the text with the chosen name spliced in,
 * has MentionSpanManager draw it as a mention, and puts the caret after it. onSelectionChanged and
 * clearMentions keep the span manager's text and mentions in step with edits.
 */
package com.pelvino.triton;

import android.content.Context;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import com.mursal.R;

import java.util.ArrayList;

class BuddyAutoCompleteAdapter extends ArrayAdapter<String> {
    private ArrayList<String> allBuddies;
    private ArrayList<String> selectedNames;
    /**
     * Reused across filter runs: resetState clears it, and a copy is published.
     */
    private ArrayList<String> filteredItems = new ArrayList<String>();
    private AutoCompleteTextView autoCompleteView;
    private Context context;
    private MentionSpanManager spanManager;

    /**
     * These four values are set by the filter and read by the row click listener, so a click uses
     * the split from the most recent filter run.
     */
    private String textBeforeMention = null;
    private String textAfterMention = "";
    private String currentTrigger = null;
    private String query = null;

    /**
     * updateCursor sets cursorPosition to the text length and anchorPosition to the caret position
     * it is given.
     */
    private int cursorPosition = 0;
    private int anchorPosition = 0;

    private void setManagerText(String text) {
        spanManager.setText2(text);
    }

    /**
     * allBuddies refers to the caller's list itself, while selectedNames starts with a copy of its
     * entries.
     */
    BuddyAutoCompleteAdapter(Context context,
                             AutoCompleteTextView autoCompleteTextView, ArrayList<String> buddyList) {
        super(context, R.layout.buddy_autocomplete_list_item);

        autoCompleteView = autoCompleteTextView;

        // plain text input without suggestions
        int thisFlag = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        autoCompleteTextView.setInputType(thisFlag);

        selectedNames = new ArrayList<>();
        this.context = context;
        addSelectedBuddies(buddyList);

        allBuddies = new ArrayList<String>();
        allBuddies = buddyList;
        spanManager = new MentionSpanManager(context);
    }

    private void addSelectedBuddies(ArrayList<String> buddyList) {
        if (buddyList.size() > 0) {
            selectedNames.addAll(buddyList);
        }
    }

    /**
     * Reattaches this adapter to the view and sets the threshold to one character.
     */
    private void showDropdown() {
        autoCompleteView.setAdapter(this);
        autoCompleteView.setThreshold(1);
    }

    private void restoreMention(int andThisCharToo) {
        if (spanManager.getMentions().size() > 0 && spanManager.getPositions().contains(andThisCharToo)) {
            for (int i = 0; i < spanManager.getMentions().size(); i++) {
                MentionSpanManager.Mention entry = spanManager.getMentions().get(i);
                if(entry.computeEnd() == andThisCharToo) {
                    Spanned text = spanManager.removeMention(entry.getStart(), entry.computeEnd(), i);
                    autoCompleteView.setText(text);
                    autoCompleteView.setSelection(cursorPosition);
                }
            }
        } else {
            spanManager.removeMention(andThisCharToo - 1, andThisCharToo, -1);
        }
    }

    private Filter filter = new Filter() {
        public String convertResultToString(Object resultValue) {
            return (String) (resultValue);
        }

        @Override
        protected FilterResults performFiltering(CharSequence inputText) {
            // A null input yields empty results, which publishResults treats as no match.
            if (inputText != null) {
                String userInput = inputText.toString();

                // State is cleared first, so a run over text without "@" publishes no names.
                resetState();

                for (int i = 0; i < allBuddies.size(); i++) {
                    if (!userInput.contains("@")) {
                        continue;
                    }

                    // This branch applies when the anchor is just before the cursor, at zero, or
                    // just after the last space. For example, "hi @jo" with the cursor at 6 gives
                    // trigger "o", query "jo" and textBeforeMention "hi ", from 6 - 2 - 1 = 3
                    // characters.
                    if (anchorPosition == cursorPosition - 1 || anchorPosition == 0
                            || anchorPosition == userInput.lastIndexOf(" ") + 1) {
                        // capturing last character
                        currentTrigger = userInput.substring(cursorPosition - 1, cursorPosition);
                        textAfterMention = userInput.substring(cursorPosition);
                        textBeforeMention = userInput.substring(0, cursorPosition);
                        query = textBeforeMention.substring(textBeforeMention.lastIndexOf("@") + 1);

                        if (currentTrigger.length() > 0 && !currentTrigger.equalsIgnoreCase("@")) {
                            textBeforeMention = userInput.substring(0,
                                    cursorPosition - query.length() - 1);
                        } else {
                            if (currentTrigger.equalsIgnoreCase("@")) {
                                // A bare "@" drops only the "@" itself, so "hi @" gives
                                // textBeforeMention "hi ".
                                textBeforeMention = userInput.substring(0, cursorPosition - 1);
                            }
                        }
                    } else if (anchorPosition > 0 && cursorPosition > anchorPosition) {
                        // capturing the substring at anchorPosition
                        currentTrigger = userInput.substring(anchorPosition, anchorPosition + 1);

                        // Here the caret sits inside the text, so the split is made at
                        // anchorPosition and everything after it is kept as textAfterMention.
                        textAfterMention = userInput.substring(anchorPosition + 1);
                        textBeforeMention = userInput.substring(0, anchorPosition);
                        query = textBeforeMention.substring(textBeforeMention.lastIndexOf("@") + 1);

                        if (currentTrigger.length() > 0 && !currentTrigger.equalsIgnoreCase("@")) {
                            textBeforeMention = userInput.substring(0,
                                    anchorPosition - query.length() - 1);
                        }
                    }

                    // A bare "@" trigger lists every buddy; otherwise a name is kept when it
                    // contains the query, ignoring case.
                    if (currentTrigger.equalsIgnoreCase("@")) {
                        filteredItems.add(allBuddies.get(i));
                    } else if (allBuddies.get(i).toLowerCase().contains(query.toLowerCase())) {
                        filteredItems.add(allBuddies.get(i));
                    }
                }
                FilterResults filterResults = new FilterResults();
                // A copy is published so later clears of filteredItems do not change the result.
                filterResults.values = new ArrayList<String>(filteredItems);
                filterResults.count = filteredItems.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence arg0, FilterResults filterResults) {
            // With matches, the adapter's items are replaced by the filtered names and the
            // drop-down is reattached; with none, observers are told the data is invalid.
            if (filterResults != null && filterResults.count > 0) {
                ArrayList<String> filteredList = (ArrayList<String>) filterResults.values;
                clear();
                if (filteredList.size() != selectedNames.size()) {
                    selectedNames.clear();
                } else {
                    selectedNames.clear();
                    addSelectedBuddies(allBuddies);
                }
                for (int i = 0; i < filteredList.size(); i++) {
                    if (filteredList.size() == selectedNames.size()
                            && selectedNames.size() != filteredList.size()) {
                    } else {
                        selectedNames.add(filteredList.get(i));
                    }
                    add(filteredList.get(i));
                }
                showDropdown();
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };

    public void clearMentions() {
        if (spanManager != null) {
            spanManager.reset();
        }
    }

    /**
     * cursorPosition falls back to the given cursor only when the text is empty. For example, text
     * "hi @" with the caret at 4 sets both positions to 4, and because the last character is "@",
     * the drop-down is shown.
     */
    public void updateCursor(int cursor) {
        String text = autoCompleteView.getText().toString();
        cursorPosition = text.length();
        if (cursorPosition == 0)
            cursorPosition = cursor;

        anchorPosition = cursor;

        if (cursorPosition > 0
                && text.substring(cursorPosition - 1, cursorPosition).length() > 0) {
            if (text.substring(cursorPosition - 1, cursorPosition).equalsIgnoreCase("@")) {
                showDropdown();
            }
        }
    }

    private void resetState() {
        if(filteredItems != null)
            filteredItems.clear();
        textAfterMention = "";
        textBeforeMention = "";
        currentTrigger = "";
        query = "";
    }

    /**
     * A position past the given text's length with a nonzero adjustment goes to restoreMention;
     * any other nonzero adjustment only copies the text into the span manager; zero does nothing.
     */
    public void onSelectionChanged(int newPosition, String selText, int adjLength) {
        if (newPosition > selText.length() && adjLength != 0) {
            restoreMention(newPosition);
        } else if (adjLength != 0) {
            setManagerText(selText);
        }
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when no recycled view is passed in.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.buddy_autocomplete_list_item, parent, false);
            }
        }

        final String buddy = getItem(position);
        if (buddy != null) {
            TextView txtViewBuddy = (TextView) convertView.findViewById(R.id.baliTvBuddy);

            if (txtViewBuddy != null) {
                txtViewBuddy.setText(buddy);
                // Each bind sets a new listener that captures this row's name.
                txtViewBuddy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        autoCompleteView.dismissDropDown();
                        // The caret goes right after the inserted name. For example, "hi " (3)
                        // plus "Jo" (2) gives 5. With nothing before it but text after it,
                        // cursorPosition is used.
                        int totalCharLen = textBeforeMention.length() + buddy.length();
                        // With text after the mention, mode 2 tells the manager to move later
                        // mentions forward by the name's length; otherwise mode 1 places the
                        // mention at the end.
                        if (!textAfterMention.isEmpty()) {
                            autoCompleteView
                                    .setText(spanManager.renderMentions(textBeforeMention + buddy
                                            + textAfterMention, buddy, textBeforeMention.length(), 2));
                            if (textBeforeMention != null && textBeforeMention.length() > 0) {
                                autoCompleteView.setSelection(totalCharLen);
                            } else {
                                autoCompleteView.setSelection(cursorPosition);
                            }
                        } else {
                            autoCompleteView.setText(spanManager.renderMentions(textBeforeMention
                                    + buddy, buddy, textBeforeMention.length(), 1));
                            if (textBeforeMention != null && textBeforeMention.length() > 0) {
                                autoCompleteView.setSelection(totalCharLen);
                            } else {
                                autoCompleteView.setSelection(totalCharLen);
                            }
                        }
                        autoCompleteView.dismissDropDown();
                    }
                });
            }
        }
        return convertView;
    }
}
