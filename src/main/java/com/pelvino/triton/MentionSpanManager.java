/*
 * Tracks @-mentions in a text as a list of Mention records with start and end positions, and draws
 * each one as a blue TextView placed in the text through an image span. renderMentions either
 * replaces the text and records a new mention, or, for any other status, only redraws spans for
 * the existing list. removeMention cuts a range and moves later mentions back. The mentions,
 * positions and spans lists are kept in the same index order, and Mention.setNameAndStart writes
 * into positions.
 */
package com.pelvino.triton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

class MentionSpanManager {
    private static final String TAG = "i";
    /**
     * Rebuilt by every renderMentions call; the old array is used only to strip the previous spans
     * first.
     */
    private MentionSpan[] spans = null;
    /**
     * End indices, one per mention, set by each Mention's setNameAndStart.
     */
    private ArrayList<Integer> positions = new ArrayList<>(); //corresponds to spans
    private ArrayList<Mention> mentions = new ArrayList<>(); //corresponds to spans
    private SpannableStringBuilder text = new SpannableStringBuilder("");

    /**
     * With removeSpan -1, only the characters are cut. Otherwise the mention at that index is
     * dropped from both lists, the range is cut, mentions at or past the end move back by the cut
     * length, and spans are redrawn. For example, cutting 3 to 6 moves a mention at 10 to 7.
     * Exceptions from bad ranges or indices are swallowed and the current text is returned.
     */
    public SpannableStringBuilder removeMention(int start, int end, int removeSpan) {
        try {
            if(removeSpan == -1) {
                text.replace(start, end, "");
            } else {
                mentions.remove(removeSpan);
                positions.remove(removeSpan);
                text.replace(start, end, "");
                for (Mention item : mentions) {
                    if (item.getStart() >= end) {
                        item.setNameAndStart(item.getName(), item.getStart() - (end - start));
                    }
                }
                text.removeSpan(spans[removeSpan]);
                renderMentions(null, null, 0, 0);
            }
        } catch(Exception e) {
            // invalid ranges are ignored
        }

        return text;
    }

    /**
     * Status 2 also moves mentions that start after start forward by val's length, skipping the
     * one just added; any status other than 1 or 2 keeps the text and the list and only redraws.
     */
    public Spanned renderMentions(String text, String val, int start, int status) {
        if (status == 1 || status == 2) { // 1 = @_     |   2 = @_<...existing mention..>
            this.text = new SpannableStringBuilder("");
            this.text.append(text);

            Mention mention = new Mention();
            mention.setNameAndStart("@" + val, start);
            mentions.add(mention);

            if (status == 2) {
                for (int i = 0; i < mentions.size() - 1; i++) {
                    Mention item = mentions.get(i);
                    if (item.getStart() > start) {
                        int newStart = item.getStart() + val.length();
                        item.setNameAndStart(item.getName(), newStart);
                    }
                }
            }
        }
        // The old spans are removed first so each mention ends up with exactly one span.
        if (spans != null) {
            for (MentionSpan span : spans) {
                this.text.removeSpan(span);
            }
        }
        TextView[] tvs = new TextView[mentions.size()];
        spans = new MentionSpan[mentions.size()];

        for (int i = 0; i < tvs.length; i++) {
            tvs[i] = new TextView(MainActivity.getInstance());
            tvs[i].setText(mentions.get(i).getName());
            tvs[i].setTextColor(Color.BLUE);
            // The exclusive span runs from start to start plus name length minus one, so the last
            // character stays outside it. For example, "@Jo" at 3 spans 3 to 5, covering
            // characters 3 and 4.
            int prevEnd = mentions.get(i).getStart() + mentions.get(i).getName().length() - 1;
            spans[i] = new MentionSpan(tvs[i], i);
            this.text.setSpan(spans[i], mentions.get(i).getStart(), prevEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return this.text;
    }

    public ArrayList<Mention> getMentions() {
        return mentions;
    }

    /**
     * Replaces the text but keeps the mention list and positions.
     */
    public void setText2(String string) {
        text = new SpannableStringBuilder("");
        text.append(string);
    }

    public MentionSpanManager(Context context) { }

    public ArrayList<Integer> getPositions() { return positions; }

    /**
     * Clears mentions, positions and text; the spans array is left as it is.
     */
    public void reset() {
        mentions = new ArrayList<>();
        text = new SpannableStringBuilder();
        positions = new ArrayList<>();

    }

    public class Mention {
        private String name;
        private int start, end;

        String getName() {
            return name;
        }

        void setNameAndStart(String name, int start) {
            this.name = name;
            this.start = start;
            int index = mentions.indexOf(this);
            if (index == -1) {
                positions.add(computeEnd());
            } else {
                positions.set(index, computeEnd());
            }
        }

        int getStart() {
            return start;
        }

        /**
         * Also stores the result in end.
         */
        int computeEnd() {
            end = start + name.length() - 1;
            return end;
        }
    }

    private class MentionSpan extends DynamicDrawableSpan {
        private View view;
        private Drawable drawable;

        /**
         * Measures and lays out the view at its natural size so the drawable's bounds match it;
         * the index is set as the view's id.
         */
        MentionSpan(View view, int id) {
            super(DynamicDrawableSpan.ALIGN_BOTTOM);
            this.view = view;

            int widthMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthMeasure, widthMeasure);

            view.setId(id);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            drawable = new MentionDrawable();
            drawable.setBounds(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        @Override
        public Drawable getDrawable() {
            return drawable;
        }

        class MentionDrawable extends Drawable {

            @Override
            public void draw(Canvas canvas) {
                // Clipping keeps the view's drawing inside the drawable's bounds.
                canvas.clipRect(getBounds());
                view.draw(canvas);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            public void setAlpha(int alpha) {
                // not supported
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
                // not supported
            }
        }
    }
}
