/*
 * Finds phone numbers, web addresses and email addresses in text, underlines them (optionally
 * recolouring them) for display in a TextView, and shows a dialog listing the distinct matches.
 * One static LinksDialog is kept; each show first dismisses the previous one, so at most one such
 * dialog is held at a time.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.widget.TextView;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.dialogs.LinksDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkUtils {

    private static final String TAG = "r";
    /**
     * At any position the phone alternative is tried first, then web address, then email, so text
     * that fits more than one is classed by the first that matches.
     */
    private static final Pattern LINK_PATTERN = Pattern.compile(
            Patterns.PHONE.pattern()
            + "|"
            + Patterns.WEB_URL.pattern()
            + "|"
            + Patterns.EMAIL_ADDRESS.pattern()
    );
    private static LinksDialog linkDialog;

    private static SpannableStringBuilder linkify(Object item, int textColor) {


        String itemString = "";
        if (item instanceof ChatData.ChatMessage) {
            ChatData.ChatMessage chatMessage = (ChatData.ChatMessage) item;
            itemString = chatMessage.text;
        }
        else {
            itemString = item.toString();
        }

        // HTML is turned into plain text before matching so span offsets refer to the displayed
        // characters.
        itemString = Html.fromHtml(itemString).toString();

        SpannableStringBuilder itemBuilder = new SpannableStringBuilder(itemString);
        Matcher m = LINK_PATTERN.matcher(itemString);
        while (m.find()) {
            itemBuilder.setSpan(new UnderlineSpan(), m.start(), m.end(), 0);
            // -1 means keep the view's colour and only underline.
            if(textColor != -1) {
                itemBuilder.setSpan(new ForegroundColorSpan(textColor) , m.start(), m.end(), 0x12);
            }
        }
        return itemBuilder;
    }

    public static void dismissLinkDialog() {
        if(linkDialog != null) {
            if (linkDialog.isShowing()) {
                linkDialog.dismiss();
            }
            // Cleared even when the dialog was already hidden so the next show starts fresh.
            linkDialog = null;
        }
    }

    /**
     * Returns without touching any dialog when the input has no links; the dialog is built on the
     * given context.
     */
    public static void showLinkDialog(Context context, String input) {

        List<String> links = extractLinks(input);

        if (links.size() == 0) {
            return;
        }

        dismissLinkDialog();

        linkDialog = new LinksDialog(context);
        linkDialog.setLinks(links);
        linkDialog.show();
    }

    public static void setLinkifiedText(TextView dst, Object item, int textColor) {
        dst.setText(linkify(item, textColor), TextView.BufferType.SPANNABLE);
        dst.setFocusable(false);
    }

    public static boolean containsLink(String input) {

        // Unlike extractLinks, this strips HTML first, so matches are sought in the rendered text.
        input = Html.fromHtml(input).toString();

        Matcher m = LINK_PATTERN.matcher(input);
        if(m.find())
            return true;

        return false;
    }

    public static List<String> extractLinks(String input) {
        List<String> links = new ArrayList<String>();

        Matcher m = LINK_PATTERN.matcher(input);
        while (m.find()) {
            String url = input.substring(m.start(), m.end());
            // Duplicates are dropped while first-seen order is kept: the same address twice yields
            // one entry.
            if (!links.contains(url)) {
                links.add(url);
            }
        }

        return links;
    }

    /**
     * Same as showLinkDialog, but builds the dialog on MainActivity.getInstance(), which must be
     * non-null.
     */
    public static void showLinksDialog(String links) {
        List<String> extractedLinks = extractLinks(links);

        if (extractedLinks.size() == 0) {
            return;
        }

        dismissLinkDialog();

        linkDialog = new LinksDialog(MainActivity.getInstance());
        linkDialog.setLinks(extractedLinks);
        linkDialog.show();
    }
}
