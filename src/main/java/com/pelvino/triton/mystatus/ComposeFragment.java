/*
 * Drives the page where the user writes a text status. The field takes up to 700 characters, the
 * color pad cycles the page background through MyStatusHelper.colors, and the font label cycles
 * the typeface through MyStatusHelper.fonts. Send builds a text status from the message plus the
 * last chosen font and color indices and hands it to MyStatusHelper.sendStatus; only an OK code
 * closes the page through the activity's back action. setInitialData must be called before
 * onCreateView for a prefilled message to show. The color index is static, so it is shared by
 * every instance and advanced once per created view.
 */
package com.pelvino.triton.mystatus;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.PageFragment;
import com.pelvino.tritonsdk.AppLogger;
import com.pelvino.triton.theme.ThemeManager;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.MocaSettings;
import com.mursal.R;

import java.util.HashMap;

/**
 *  MyStatus composer page
 */
public class ComposeFragment extends PageFragment implements View.OnClickListener {

    private ImageView smileyIcon;
    private ImageView colorPadIcon;
    private ImageView sendIcon;
    private TextView fontFamilyText;

    /**
     * Static, so the last color carries over to the next compose page; it indexes
     * MyStatusHelper.colors and must stay below its length before it is read.
     */
    private static int colorIndex;
    private int fontIndex = 0;

    private EditText inputField;
    private RelativeLayout root;
    /**
     * Points at the instance whose view was created most recently, set in onCreateView.
     */
    private static ComposeFragment current;

    /**
     * Indices that are actually sent with the status; they follow colorIndex and fontIndex after
     * each tap, and the color one is also set when the view is created.
     */
    private int savedColorIndex = 0;
    private int savedFontIndex = 0;
    private boolean resumed = false;

    /**
     * Prefill text from setInitialData; it becomes null when the map has no "statusmsg" entry,
     * which bindViews treats like an empty string.
     */
    private String initialMessage = "";
    private static final String TAG = "d";

    public ComposeFragment() {
        this.page = ChatData.Screen.MyStatusCompose;
    }

    /**
     * In dark theme the accent is black instead of the selected app color; the send button gets
     * the accent as its fill with a white icon, and the other controls take the accent as their
     * tint.
     */
    private void applyTheme() {
        int color = MainActivity.selectedColor(false);
        int fontColor = getResources().getColor(R.color.white);

        if (ThemeManager.isDarkTheme()) {
            color = getResources().getColor(R.color.black);
        }

        // The send icon's background must be a GradientDrawable, or this cast throws
        // ClassCastException.
        GradientDrawable mDrawable = (GradientDrawable) sendIcon.getBackground();
        mDrawable.setColor(color);
        sendIcon.setColorFilter(fontColor, PorterDuff.Mode.SRC_ATOP);

        smileyIcon.setColorFilter(color);
        colorPadIcon.setColorFilter(color);
        fontFamilyText.setTextColor(color);
    }

    /**
     * Looks up the views, then applies the prefill, the current color, the font and the theme.
     * colorIndex must already be in range, which onCreateView ensures before calling this.
     */
    private void bindViews(View row) {

        root = (RelativeLayout) row.findViewById(R.id.mcfRlRoot);

        smileyIcon = (ImageView) row.findViewById(R.id.mcfIvSmilely);
        colorPadIcon = (ImageView) row.findViewById(R.id.mcfIvColorPad);
        sendIcon = (ImageView) row.findViewById(R.id.mcfIvSend);

        fontFamilyText = (TextView) row.findViewById(R.id.mcfTvFontFamily);

        inputField = (EditText) row.findViewById(R.id.mcfEtComposeStatus);
        inputField.setHint("Type a status");

        if (!TextUtils.isEmpty(this.initialMessage))
            inputField.setText(this.initialMessage);

        // Caps the status at 700 characters; longer input or pastes are cut by the filter.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(700);
        inputField.setFilters(filterArray);

        root.setBackgroundColor(MyStatusHelper.colors[colorIndex]);

        // Fonts load from the app assets under fonts/ by name from MyStatusHelper.fonts; the label
        // and the input share the typeface, so the label previews it.
        fontFamilyText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + MyStatusHelper.fonts[fontIndex]));
        inputField.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + MyStatusHelper.fonts[fontIndex]));

        applyTheme();

        smileyIcon.setVisibility(View.GONE); // emoji
        smileyIcon.setOnClickListener(this);

        /* Handle the color selection pad and update status background */
        colorPadIcon.setOnClickListener(this);

        /* Update the font that is used to display status text */
        fontFamilyText.setOnClickListener(this);

        /* Send the status */
        sendIcon.setOnClickListener(this);
    }

    public static void setCurrent(ComposeFragment current) {
        ComposeFragment.current = current;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.mcfIvColorPad:
                // Wraps to 0 past the last color. With 5 colors the cycle is 0, 1, 2, 3, 4, 0.
                colorIndex++;
                if (MyStatusHelper.colors.length <= colorIndex)
                    colorIndex = 0;

                root.setBackgroundColor(MyStatusHelper.colors[colorIndex]);
                savedColorIndex = colorIndex;
                break;

            case R.id.mcfTvFontFamily:
                fontIndex++;
                // Same wrap rule as colors: with 4 fonts the cycle is 0, 1, 2, 3, 0.
                if (MyStatusHelper.fonts.length <= fontIndex)
                    fontIndex = 0;

                fontFamilyText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + MyStatusHelper.fonts[fontIndex]));
                inputField.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + MyStatusHelper.fonts[fontIndex]));

                savedFontIndex = fontIndex;
                break;

            case R.id.mcfIvSend:
                String message = inputField.getText().toString();

                // An empty field sends nothing and keeps the page open.
                if (TextUtils.isEmpty(message))
                    return;

                ChatData.MyStatus status = new ChatData.MyStatus(MocaSettings.MOCA_MYSTATUS_TYPE.Text);
                // For a text status, mediaPath holds the built status content made from the
                // message and the saved font and color indices, not a file path.
                status.mediaPath = MyStatusHelper.buildTextStatus(message, savedFontIndex, savedColorIndex);

                status.save = true;

                MOCA_STATUS_CODE result = MyStatusHelper.sendStatus(true, status);

                // Only a successful send leaves the page; on any other code the typed text stays
                // for another try.
                if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    MainActivity.getInstance().onBackPressed();
                }
                break;
        }
    }

    /**
     * Reads the "statusmsg" value of a HashMap as the prefill and ignores any other kind of
     * object; a non-String value under that key throws ClassCastException.
     */
    public void setInitialData(Object data) {
        if (data instanceof HashMap) {
            HashMap dataMap = (HashMap) data;
            this.initialMessage = (String) dataMap.get("statusmsg");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumed = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Hides the activity's panel and asks for the keyboard to open, panning the window instead
        // of resizing it.
        MainActivity.getInstance().togglePanel(false);
        MainActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        View view = inflater.inflate(R.layout.mystatus_compose_fragment, container, false);
        setCurrent(this);

        // Each new view starts one color past the last one used: with 5 colors and colorIndex left
        // at 4, the new page opens on color 0.
        colorIndex++;
        if (MyStatusHelper.colors.length <= colorIndex)
            colorIndex = 0;
        savedColorIndex = colorIndex;

        bindViews(view);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        AppLogger.logMessage(TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
