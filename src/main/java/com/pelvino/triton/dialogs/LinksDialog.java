package com.pelvino.triton.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone numbers, web addresses and e-mail addresses found in a message (LinkUtils).
 * Tapping one opens it: an e-mail address in a mail app, a web address in the browser, and a
 * number in the dialer. The dialog closes after a tap.
 */
public class LinksDialog extends Dialog {

    private final Context context;
    private final List<String> links = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public LinksDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int padding = ScreenUtils.dpToPx(12);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = new TextView(context);
        titleView.setText(LanguageUtils.passThrough("", "Links"));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(18);
        titleView.setTextColor(MainActivity.getPrimaryColor());
        titleView.setPadding(padding, padding, padding, padding);
        root.addView(titleView);

        ListView listView = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, links);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openLink(links.get(position));
                dismiss();
            }
        });
        root.addView(listView);

        setContentView(root);
    }

    public void setLinks(List<String> links) {
        this.links.clear();
        this.links.addAll(links);
        adapter.notifyDataSetChanged();
    }

    private void openLink(String link) {
        Intent intent;
        if (Patterns.EMAIL_ADDRESS.matcher(link).matches()) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + link));
        } else if (Patterns.PHONE.matcher(link).matches() && !link.contains(".")) {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + link));
        } else {
            // "www.example.com" has no scheme, so http is assumed.
            String url = link.contains("://") ? link : "http://" + link;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "No app found to open this link"), -1);
        }
    }
}
