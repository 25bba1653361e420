/*
 * Runs a shared whiteboard inside a WebView page and keeps the Java side and the page's JavaScript
 * in step. All sessions and tool settings live in static fields, so they survive when the fragment
 * is recreated. Toolbar and menu actions first update a static tool field, then call sendWbEvent,
 * which copies that field into the matching WhiteboardSession and calls a page function through
 * runScript. Strokes drawn on the page reach the SDK as navigations that WbWebViewClient
 * intercepts, and incoming IMs enter through handleIncomingIM, are stored per session, and are
 * forwarded to the page only when that session is shown. Each time the board page finishes
 * loading, restoreSession re-sends every stored setting and then replayMessages redraws the stored
 * history. The static helpers that touch views need setInstance to have run, which onAttach does.
 */
package com.pelvino.triton.whiteboard;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.pelvino.triton.ActiveSessionBar;
import com.pelvino.triton.CallManager;
import com.pelvino.triton.CallViewFragment;
import com.pelvino.triton.ChatManager;
import com.pelvino.triton.ChatViewFragment;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.ChatData.CallSession;
import com.pelvino.triton.ChatData.CallState;
import com.pelvino.triton.ChatData.CallMediaType;
import com.pelvino.triton.ChatData.Contact;
import com.pelvino.triton.ChatData.KeyValue;
import com.pelvino.triton.ChatData.WhiteboardSession;
import com.pelvino.triton.ChatData.Screen;
import com.pelvino.triton.ChatData.WhiteboardEvent;
import com.pelvino.triton.PageFragment;
import com.pelvino.triton.SessionListFragment;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.LanguageUtils;
import com.pelvino.tritonsdk.AppLogger;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.apputils.ToastHelper;
import com.pelvino.triton.theme.ColorPickerDialogFragment;
import com.pelvino.triton.theme.ColorSwatch;
import com.pelvino.triton.theme.ThemeManager.ColorTheme;
import com.pelvino.tritonsdk.MOCA_IM;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;
import com.pelvino.tritonsdk.MocaSettings;
import com.mursal.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class WhiteboardFragment extends PageFragment implements View.OnClickListener {
    /**
     * Font option labels. The dialog's spinner positions map one-to-one onto these indices, and
     * restoreSession sends the label at the stored index to the page as the value.
     */
    private static final String[] fontNames = {"Arial", "Times New Roman", "Verdana", "Courier"};
    private static final String[] fontStyles  = {"Regular", "Bold", "Italic", "Bold Italic"};
    /**
     * Nineteen sizes from 12 to 48 in steps of 2. The chosen label string is passed unchanged to
     * ChangeFontSize.
     */
    private static final String[] fontSizes  = {"12", "14", "16", "18", "20", "22", "24","26","28","30","32","34","36","38","40","42","44","46","48"};
    /**
     * shapeNames, shapeKeys and shapeIcons are parallel arrays of 13 entries each, all indexed by
     * shapeIndex. Reordering or extending one without the others shows the wrong icon or sends the
     * wrong key to ShapeToDraw.
     */
    private static final String[] shapeNames = {"Scribble", "Highlighter", "Line", "Arrow Line", "Double Arrow Line", "Oval", "Rectangle", "Triangle", "Arrow Stamp", "Cross Stamp", "Tick Stamp", "Text", "Laser Pointer"};
    private static final String[] shapeKeys = {"scribble", "highlighter", "line", "sarrow", "darrow", "oval", "rectangle", "triangle", "stamp_arrow", "stamp_cross", "stamp_tick", "text", "laserpointer"};
   private static final int[] shapeIcons =  { R.drawable.wb_scribble,
            R.drawable.wb_highligther,
            R.drawable.wb_line,
            R.drawable.wb_sarrow,
            R.drawable.wb_darrow,
            R.drawable.wb_oval,
           R.drawable.wb_rectangle,
            R.drawable.wb_triangle,
            R.drawable.wb_stamp_arrow,
            R.drawable.wb_stamp_cross,
            R.drawable.wb_stamp_tick,
            R.drawable.wb_text,
           R.drawable.wb_laser_pointer};
    /**
     * Labels shown in the line-width list. What is stored is the list position, and
     * onLineWidthSelected sends that position plus one to the page, so index 0 ("1px") sends "1".
     */
    private static final String[]lineWidths = {"1px", "2px", "3px", "4px", "5px", "7px", "8px", "9px", "10px"};
    /**
     * Process-wide registry of whiteboard sessions. Every lookup is a linear scan that compares
     * sessionId case-insensitively and returns the first match.
     */
    public static List<WhiteboardSession> sessions = new ArrayList<>();
    /**
     * Id of the session shown in the page. It starts as an empty string, so the equalsIgnoreCase
     * checks against it work before any session is opened.
     */
    public static String currentSessionId = "";
    /**
     * Used by refreshSessionNames to leave the open session out of the other-sessions list, and as
     * the base name for PDF and text exports.
     */
    public static String currentSessionName = "";
    /**
     * Ids of sessions that received messages while not shown. refreshSessionNames hides these
     * names from the active list.
     */
    public static List<String> unreadSessionIds = new ArrayList<>();
    private static String TAG = WhiteboardFragment.class.getSimpleName();
    /**
     * Set in onAttach. Static code reaches the WebView and toolbar views only through this
     * reference.
     */
    private static WhiteboardFragment instance = null;
    /**
     * 1 means drawing is on and 0 means off. Most toolbar buttons refuse to act while this is 0,
     * and scroll mode forces it to 0.
     */
    private static int drawMode = 1;
    private static boolean zoomEnabled = true;
    private static boolean networkDisconnected = false;
    private static boolean scrollable = false;
    private static int shapeIndex = 0;
    private static int lineWidthIndex = 0;
    /**
     * The current tool colors are static. bindViews resets them to black, and restoreSession
     * overwrites them with the opened session's values.
     */
    private static int fillColor ;
    private static int lineColor ;
    private static int fontNameIndex = 0;
    private static int fontSizeIndex = 0;
    private static int fontStyleIndex = 0;
    private static int fontColor ;
    private static Contact currentChat = null;
    private static String defaultColor="#808080";
    private WhiteboardWebView webView;
    private ImageView shapesButton;
    private ImageView fillColorButton;
    private ImageView fontPickerButton;
    private ImageView fontColorButton;
    private ImageView lineColorButton;
    private ImageView zoomButton;
    private ImageView deleteButton;
    private ImageView scrollButton;
    private TextView pixelText;
    private TextView endIndicator;
    private TextView loadingIndicator;
    private RelativeLayout rootLayout;
    private String canvasWidth = "";
    private String canvasHeight = "";
    private int viewHeight = 0;
    private int viewWidth = 0;
    /**
     * Toggle flags for the three color buttons. While a flag is true, the next tap resets that
     * color to black instead of opening the picker.
     */
    private boolean fillColorChanged = false;
    private boolean lineColorChanged = false;
    private boolean fontColorChanged = false;
    private List<String> sessionNames = null;
    private WhiteboardSession currentSession = null;
    /**
     * Holds at most one toolbar dialog. showDialog always dismisses the previous one before
     * building a new one.
     */
    private AlertDialog dialog = null;
    private ColorPickerDialogFragment colorPicker = null;
    /**
     * The folder scanned for .txt history files when the user picks "load shape file".
     */
    private File saveDir  = new File(MediaStorage.getWhiteboardDir());
    /**
     * The call tied to the open whiteboard, resolved in onStart. It controls whether the Sessions
     * menu item is shown.
     */
    private CallSession linkedCall = null;



    public WhiteboardFragment() {
        // Sets the screen type that the PageFragment base uses for this page.
        page = Screen.Whiteboard;
    }



    /**
     * Uses the system display density, not the fragment's context, and truncates the result; with
     * a density of 2.0, dpToPx(950) gives 1900.
     */
    public static int dpToPx(int i) {

        return (int) (i * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Builds a one-page PDF whose page size in points equals the bitmap's pixel size, paints it
     * white, and draws the capture at the origin. It writes the file under the whiteboard folder
     * and returns it, or returns null after logging an IOException. The PdfDocument is closed on
     * both the success and the failure path.
     */
    private  File saveAsPdf(Bitmap bitmap, String wbName) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        PdfDocument document = new PdfDocument();


        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), 1).create();


        PdfDocument.Page page = document.startPage(pageInfo);


        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        // The white fill keeps any transparent pixels of the capture from rendering as black or
        // empty in viewers.
        paint.setColor(Color.parseColor("#ffffff"));
        canvas.drawPaint(paint);


        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);


        paint.setColor(Color.BLUE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        document.finishPage(page);


        // Named after the session, for example "Team" becomes "Team_WB.pdf". FileOutputStream
        // truncates, so a later export for the same name replaces the earlier file.
        File filePath = new File(MediaStorage.getWhiteboardDir() + wbName + "_WB.pdf");

        try (FileOutputStream out = new FileOutputStream(filePath)) {
            document.writeTo(out);

        } catch (IOException e) {
            AppLogger.logMessage(TAG, "saveAsPdf failed: " + e);
            document.close();
            return null;
        }
        document.close();
        return filePath;
    }

    /**
     * Asks the SDK to open a whiteboard and returns the id the SDK writes into wbSid. A non-empty
     * gid starts a group board; otherwise sessionId is passed as the peer (setChatInfo passes the
     * contact's mobile number). Any status other than OK returns null, and the caller stores the
     * result directly as currentSessionId.
     */
    public static String startWb2(String sessionId, String gid) {
        MOCA_STATUS_CODE mocaStatusCode = null;
        StringBuffer wbSid = new StringBuffer();

        if (!TextUtils.isEmpty(gid)) {
            mocaStatusCode = Moca.instance().startGroupWb(gid, wbSid);
        } else {
            mocaStatusCode = Moca.instance().startWb(sessionId, wbSid);
        }


        if (mocaStatusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {

            return null;
        }

        return wbSid.toString();

    }







    /**
     * Called from onCreateView on every view creation. It resets the three colors to black while
     * the other static tool indices keep their values, finds the toolbar views, configures the
     * WebView, and routes every toolbar tap to onClick.
     */
    private void bindViews(View rootView) {

        fillColor = Color.BLACK;
        lineColor = Color.BLACK;
        fontColor = Color.BLACK;

        rootLayout = (RelativeLayout) rootView.findViewById(R.id.wbfRlWBRoot);



        HorizontalScrollView webViewToolbar = (HorizontalScrollView) rootView.findViewById(R.id.wbfHsvWBToolbar);
        this.shapesButton = (ImageView) rootView.findViewById(R.id.wbfIvShapes);
        pixelText = (TextView) rootView.findViewById(R.id.wbfTvPixel);
        endIndicator = (TextView) rootView.findViewById(R.id.wbfTvEndIndicator);
        loadingIndicator  = (TextView) rootView.findViewById(R.id.wbfTvIndicator);
        lineColorButton = (ImageView) rootView.findViewById(R.id.wbfIvLineColor);
        fontColorButton = (ImageView) rootView.findViewById(R.id.wbfIvFontColor);
        fontPickerButton = (ImageView) rootView.findViewById(R.id.wbfIvFontPicker);
        fillColorButton = (ImageView) rootView.findViewById(R.id.wbfIvFillColor);
        this.zoomButton = (ImageView) rootView.findViewById(R.id.wbfIvZoomInOut);
        this.scrollButton = (ImageView) rootView.findViewById(R.id.wbfIvScroll);
        this.deleteButton = (ImageView) rootView.findViewById(R.id.wbfIvDeleteShapes);
        this.webView = (WhiteboardWebView) rootView.findViewById(R.id.wbfWvLoadWB);
        WebSettings settings =  webView.getSettings();
        // The page is driven entirely through evaluateJavascript and through navigations made by
        // its own script, so JavaScript must stay enabled. The page may also depend on DOM
        // storage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The WebView's built-in zoom is turned off; the zoom toggle is handled by sendWbEvent
        // through MainActivity.togglePanel.
        settings.setSupportZoom(false);
        webViewToolbar.setBackgroundColor(MainActivity.getSurfaceColor());
        webView.setBackgroundColor(MainActivity.getPageBackgroundColor());
        lineColorButton.setColorFilter(Color.WHITE);

        shapesButton.setOnClickListener(this);
        pixelText.setOnClickListener(this);
        fillColorButton.setOnClickListener(this);
        fontPickerButton.setOnClickListener(this);
        fontColorButton.setOnClickListener(this);
        lineColorButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        scrollButton.setOnClickListener(this);
        // The toolbar shows the static shape and width indices, which may still hold a previous
        // session's choices until restoreSession runs.
        shapesButton.setImageResource(shapeIcons[shapeIndex]);

        String width = lineWidths[lineWidthIndex];
        pixelText.setText(width);
        fillColorButton.setColorFilter(fillColor);
        fontColorButton.setColorFilter(fontColor);
        lineColorButton.setColorFilter(lineColor);
        webView.setWebViewClient(new WbWebViewClient());
        webView.setWebChromeClient(new WbChromeClient());
    }

    /**
     * The single bridge from Java state to the page. For tool events it copies the current static
     * field (not actionInfo) into the session, so callers must update the static field first, then
     * calls the named page function with the session id and actionInfo. Only RECEIVED_MSG passes
     * actionInfo through escapeJs; the other cases insert it as-is inside single quotes, so
     * callers pass only fixed tokens, hex colors or list labels. Status events (END_RECEIVED,
     * GROUP_*) change the toolbar state and the end indicator rather than the page.
     */
    public static void sendWbEvent(WhiteboardEvent whiteboardAction, String sessionId, String actionInfo) {
        WhiteboardSession wbMessage = findSession(sessionId);

        switch (whiteboardAction) {
            //web actions
            case FILL_COLOR:
                if (wbMessage != null) {
                    wbMessage.fillColor = fillColor;
                }
                // FILL_COLOR calls the page even when no session matches. LINE_COLOR just below
                // calls it only when one does.
                runScript("ChangeFillColor( '" + sessionId + "', '"+actionInfo+"' )");
                break;
            case LINE_COLOR:
                if (wbMessage != null) {
                    wbMessage.lineColor = lineColor;
                    runScript("ChangeLineColor( '" + sessionId + "', '"+actionInfo+"' )");
                }
                break;
            case LINE_WIDTH:
                if (wbMessage != null) {
                    wbMessage.lineWidthIndex = lineWidthIndex;
                }
                runScript("ChangeLineWidth( '" + sessionId + "', '"+actionInfo+"' )");
                break;
            case FONT_SIZE:
                if (wbMessage != null) {
                    wbMessage.fontSizeIndex = fontSizeIndex;
                }
                runScript("ChangeFontSize( '" + sessionId + "', '"+actionInfo+"' )");
                break;
            case FONT_NAME:
                if (wbMessage != null) {
                    wbMessage.fontNameIndex = fontNameIndex;
                }
                runScript("ChangeFontName( '" + sessionId + "', '"+actionInfo+"' )");
                break;
            case FONT_STYLE:
                if (wbMessage != null) {
                    wbMessage.fontStyleIndex = fontStyleIndex;
                }
                runScript("ChangeFontStyle( '" + sessionId + "', '"+actionInfo+"' )");
                break;
            case FONT_COLOR:
                if (wbMessage != null) {
                    wbMessage.fontColor = fontColor;
                }
                runScript("ChangeFontColor( '" + sessionId + "', '"+actionInfo+"' )");
                break;
            case CHANGE_FILL_COLOR:
                if (wbMessage != null) {
                    // fillMode keeps the "true" or "false" token as text; restoreSession compares
                    // it with "false" to decide whether to re-send a fill color.
                    wbMessage.fillMode = actionInfo;
                }
                runScript("ChangeFill( '" + sessionId + "', '" + actionInfo + "' )");
                break;
            case SHAPES:
                // After a shape change, the session's stored line color is sent again so the new
                // tool draws in it. For example, Color.BLACK goes out as "#000000". This reads
                // colorToHex through getInstance(), so the fragment must be attached.
                if (wbMessage != null) {
                    wbMessage.shapeIndex = shapeIndex;
                    String clr = getInstance().colorToHex(wbMessage.lineColor);
                    runScript("ShapeToDraw( '" + actionInfo + "', '" + sessionId +"' )");
                    runScript("ChangeLineColor( '" + sessionId + "', '" + clr + "' )");
                }
                break;
            case DRAW_MODE:
                if (wbMessage != null) {
                    wbMessage.drawMode = drawMode;
                }
                runScript("WBDrawMode( '" + sessionId + "', '" + actionInfo + "' )");
                break;
            case CHANGE_SESSION:
                runScript("ChangeSession( '" + sessionId + "' )");
                break;
            case RECEIVED_MSG:
                // Message payloads come from the network and may contain quotes, backslashes or
                // line breaks, so they are escaped before being placed in the single-quoted
                // argument.
                runScript("ReceivedWBMsg( '" + sessionId + "', '" + escapeJs(actionInfo) + "' )");
                break;
            case END_SESSION:
                runScript("EndWBSession( '" + sessionId + "' )");
                break;
            case START_SESSION:
                runScript("StartWBSession( '" + sessionId + "', '" + actionInfo + "' )");
                break;
            // For a group, a set endReceived flag means one member left: the code shows who left
            // and clears the flag so the board stays usable, while a clear flag re-enables the
            // controls. For a one-to-one session, and only when it is the one shown, the controls
            // and the end banner mirror the flag. restoreSession sends this event to re-apply the
            // state.
            case END_RECEIVED:
                if (wbMessage != null) {
                    if (wbMessage.isGroup) {
                        if (wbMessage.endReceived) {
                            if (!TextUtils.isEmpty(wbMessage.mobileNo)) {
                                String noUserInConf = LanguageUtils.formatString("W82", "%s has left from %s WB Conference", CallManager.getDisplayName(wbMessage.mobileNo), wbMessage.sessionName);
                                ToastHelper.showOnMainThread(noUserInConf, -1);
                            }
                            wbMessage.endReceived = false;
                        } else {
                            getInstance().setControlsEnabled(true);
                            getInstance().endIndicator.setVisibility(View.GONE);
                        }
                    } else {
                        if (currentSessionId.equalsIgnoreCase(sessionId)) {
                            getInstance().setControlsEnabled(!wbMessage.endReceived);
                            getInstance().endIndicator.setVisibility(wbMessage.endReceived ? View.VISIBLE : View.GONE);
                            getInstance().endIndicator.setText(LanguageUtils.passThrough("", "Remote party has ended the WB Session"));
                        }
                    }
                }
                break;

            // Sets a flag that nothing here clears. restoreSession re-sends this event whenever it
            // finds the flag set, so a deleted group's board stays locked.
            case GROUP_DELETED:
                if (wbMessage == null) {
                    return;
                }

                wbMessage.groupDeleted = true;

                if (currentSessionId.equalsIgnoreCase(sessionId)) {
                    getInstance().setControlsEnabled(false);
                    getInstance().endIndicator.setVisibility(View.VISIBLE);
                    getInstance().endIndicator.setText(LanguageUtils.formatString("", "'%s' group deleted", wbMessage.sessionName));
                }

                break;

            // Also carries network status. "connected" or "disconnected" toggles the controls and
            // networkDisconnected for whatever board is shown; "enabled" or "disabled" sets the
            // group flag. restoreSession sends "true", which matches none of the four, so only the
            // stored groupDisabled flag is re-applied to the controls.
            case GROUP_DISABLED:

                if (actionInfo.equalsIgnoreCase("connected")) {
                    getInstance().setControlsEnabled(true);
                    networkDisconnected = false;
                    if (getInstance() != null) {
                        // Reloading makes onPageFinished run restoreSession and replayMessages
                        // again, which rebuilds the board after the connection returns.
                        getInstance().webView.reload();
                    }
                } else if (actionInfo.equalsIgnoreCase("disconnected")) {
                    getInstance().setControlsEnabled(false);
                    networkDisconnected = true;
                    ToastHelper.showOnMainThread(LanguageUtils.passThrough("W81", "WB session is inactive due to network connection"), -1);
                }

                if (wbMessage == null) {
                    return;
                }

                if (wbMessage.isGroup) {
                    if (actionInfo.equalsIgnoreCase("enabled")) {
                        wbMessage.groupDisabled = false;
                    } else if (actionInfo.equalsIgnoreCase("disabled")) {
                        wbMessage.groupDisabled = true;
                    }

                    if (currentSessionId.equalsIgnoreCase(sessionId)) {
                        if (getInstance() == null) {
                            return;
                        }

                        getInstance().setControlsEnabled(!wbMessage.groupDisabled);
                        getInstance().endIndicator.setVisibility(wbMessage.groupDisabled ? View.VISIBLE : View.GONE);
                        getInstance().endIndicator.setText(LanguageUtils.formatString("", "'%s' group disabled", wbMessage.sessionName));
                    }
                }

                break;
            // No page call is made; the stored flag is passed to MainActivity.togglePanel.
            case ZOOM_IN_OUT:
                if (wbMessage != null) {
                    wbMessage.zoomEnabled = zoomEnabled;
                    MainActivity.getInstance().togglePanel(wbMessage.zoomEnabled);
                }
                break;
            // Applies the static scrollable value that the caller has already toggled. Turning
            // scroll on switches drawing off in the page but leaves session.drawMode unchanged.
            // Trace: with drawMode 1, tapping scroll sends "off" and sets drawMode to 0; tapping
            // again restores drawMode to 1 from the session and sends DRAW_MODE "on".
            case SCROLLABLE:
                if (wbMessage != null) {
                    wbMessage.scrollable = scrollable;
                    getInstance().scrollButton.setColorFilter(wbMessage.scrollable ? MainActivity.getPrimaryColor() : Color.BLACK);
                    getInstance().webView.setScrollable(wbMessage.scrollable);


                    // Draw mode and scroll mode cannot co-exist, so turn off draw mode when scroll active
                    if (scrollable) {
                        if (drawMode != 0) {
                            drawMode = 0;
                            runScript("WBDrawMode( '" + wbMessage.sessionId + "', 'off' )");
                        }
                    } else {
                        drawMode = wbMessage.drawMode;
                        sendWbEvent(WhiteboardEvent.DRAW_MODE, wbMessage.sessionId, drawMode == 0 ? "off" : "on");
                    }
                }

                // Refreshes the menu so the draw-mode title and enabled state follow the new mode.
                // This runs even when no session matched.
                MainActivity.getInstance().invalidateOptionsMenu();
                break;
            // Empties the stored history but keeps the session entry (removeOnly true), then
            // clears the page. Because the history is gone, a later restore or replay does not
            // redraw the erased shapes.
            case DELETE_SHAPES:
                if (wbMessage != null) {
                    wbMessage.deletePending = false;
                }
                removeSession(sessionId, true);
                runScript(" DeleteallShapes( '" + sessionId + "' )");
                break;
        }
    }

	/**
	 * Switches the page to another stored session. END_SESSION must be sent while currentSessionId
	 * still holds the old id, before the static current fields are replaced. After CHANGE_SESSION
	 * and START_SESSION, the tool state and history are pushed in. Any exception is logged and
	 * shown as a toast, leaving the current fields partly updated.
	 */
	public static void openSession(String sessionId) {
		try {
			WhiteboardSession session = findSession(sessionId);

			if (session == null) {
				return;
			}

			WhiteboardFragment.sendWbEvent(WhiteboardEvent.END_SESSION, currentSessionId, null);
			currentChat = resolveChatInfo(session.gid, session.mobileNo);
			currentSessionId = sessionId;
			// The name shown comes from the resolved contact, not from session.sessionName.
			currentSessionName = currentChat.displayName;
			getInstance().currentSession = session;
			WhiteboardFragment.sendWbEvent(WhiteboardEvent.CHANGE_SESSION, currentSessionId, null);
			WhiteboardFragment.sendWbEvent(WhiteboardEvent.START_SESSION, currentSessionId, MainActivity.session.displayName);
			MainActivity.getInstance().setHeader("Whiteboard", currentChat.displayName);
			getInstance().restoreSession(session);
			getInstance().replayMessages(session.messages);
		}
		catch (Exception ex) {
			AppLogger.logMessage(TAG, "openSession failed: " + ex);
			ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Unable to open whiteboard session"), -1);

		}
	}

    public static void setInstance(WhiteboardFragment fragment) {
        instance = fragment;
    }

    /**
     * Entry point for whiteboard IMs. The end marker and the clear marker are consumed first and
     * never stored. Any other message is appended to its session, creating the session and its
     * call entry on first contact. The message then either goes to the page or marks the session
     * as unread.
     */
    public static void handleIncomingIM(String sessionId, MOCA_IM im) {
        if (sessionId == null || im == null) {
            return;
        }
        
        if (handleControlIM(sessionId, im)) {
            return;
        }
        
        if (handleClearIM(sessionId, im)) {
            return;
        }

        boolean sessionCreated = false;
        WhiteboardSession session = findSession(sessionId);

        Contact contact = null;

        if (session != null) {
            // A message arriving after the remote side ended means the board was restarted. The
            // history and the page are cleared, and END_RECEIVED then runs with the flag already
            // false, which re-enables the controls.
            if (session.endReceived) {
                session.endReceived = false;
                removeSession(session.sessionId, true);
                runScript(" DeleteallShapes( '" + session.sessionId + "' )");
                WhiteboardFragment.sendWbEvent(WhiteboardEvent.END_RECEIVED, session.sessionId, null);
            }

            List<KeyValue> wbInfo = session.messages;
            // Stored under the SDK's imId so that onReceivedMessage can find this exact entry. The
            // sender number is then recorded for the group "has left" toast.
            addWbMessage(im.imId, im.message, wbInfo);
            session.messages = wbInfo;
            session.mobileNo = im.mobileno;
        } else {
            // In a live conference, the call is looked up by gid for both arguments. "wb" is added
            // to its active features once, and the contact comes from the call instead of from the
            // address book.
            if (im.isLiveConf) {
                CallSession call = ChatManager.getInstance().findSession(im.gid, im.gid);

                if (!call.activeFeatures.contains("wb")) {
                    call.activeFeatures.add("wb");
                }

                contact = ChatManager.getInstance().getContactForSession(call, call.displayName);
            } else {
                contact = resolveChatInfo(im.gid, im.mobileno);
            }

            // With no contact, the message is dropped and no session is created.
            if (contact == null) {
                //no chat info found
                return;
            } else {
                // A new session starts with isNew set, so it counts as unread until setChatInfo or
                // onReceivedMessage clears the flag.
                session = new WhiteboardSession();
                List<KeyValue> wbInfo = session.messages;
                session.isGroup = contact.isGroup;
                session.gid = im.gid;
                session.mobileNo = im.mobileno;
                session.sessionId = sessionId;
                session.sessionName = contact.displayName;
                addWbMessage(im.imId, im.message, wbInfo);
                session.messages = wbInfo;
                session.isNew = true;
                session.isLiveConf = im.isLiveConf;
                sessions.add(session);
                // Creates a call entry so the board appears in the session lists. A
                // live-conference entry is marked Incoming and is not passed to addSession; other
                // entries get the WB media type and are registered.
                CallSession call = ChatManager.getInstance().createSession(contact.mobileNo, session.sessionName, true);
                call.callId = session.sessionId;
                call.sessionId = session.sessionId;
                call.displayName = session.sessionName;
                call.isGroupCall = session.isGroup;
                call.groupId = session.gid;

                if (im.isLiveConf) {
                    call.state = CallState.Incoming;
                } else
                {
                    call.mediaType = CallMediaType.WB;
                    ChatManager.getInstance().addSession(call);
                }

                ActiveSessionBar.getInstance().refresh(true);

                if (SessionListFragment.isActive()) {
                    SessionListFragment.getInstance().refreshList();
                }

                sessionCreated = true;
            }
        }

        if (session != null) {
            // Only the session currently shown in an active page is forwarded at once. Other
            // sessions are put in unreadSessionIds once, and the linked call's unread count rises
            // only when the sender is not this user and that chat is not open.
            if (isActive() && currentSessionId.equalsIgnoreCase(session.sessionId)) {
                getInstance().onReceivedMessage("ReceivedWBMsg", session, im.imId);
            } else {
                if (session.isNew) {
                    if (!unreadSessionIds.contains(session.sessionId)) {
                        unreadSessionIds.add(session.sessionId);

                        if (!MainActivity.isOwnAddress(im.mobileno)) {
                            CallSession call;

                            if (session.isGroup) {
                                call = ChatManager.getInstance().findSession(im.gid, im.gid);
                            } else {
                                call = ChatManager.getInstance().findSessionByName(im.mobileno);
                            }

                            if (call != null) {
                                if (!ChatViewFragment.isSameChat(im.mobileno, im.gid)) {
                                    ++call.unreadImCount;
                                }

                                if (CallViewFragment.isCallShowing(call.callId)) {
                                    CallViewFragment.getInstance().updateConfImCount();
                                }
                            }
                        }

                        // Only the message that created the session raises the incoming-event
                        // notice. contact is non-null here because sessionCreated is set only on
                        // that path.
                        if (sessionCreated) {
                            if (session.isGroup) {
                                MainActivity.getInstance().handleIncomingEvent(session.sessionId, "groupwbim", null, contact.groupId, true);
                            } else {
                                MainActivity.getInstance().handleIncomingEvent(session.sessionId, "wbim", contact.mobileNo, null, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the object with Java serialization and overwrites any existing file. The object and
     * everything it holds must be Serializable, or writeObject throws; that failure, like any
     * other, is logged and shown as a toast. On every path the underlying stream is closed in
     * finally.
     */
    public static void saveObject(String path, Object object) {
        File file = new File(path);
        FileOutputStream out = null;
        ObjectOutputStream objOut;

        try {
            out = new FileOutputStream(file);
            objOut = new ObjectOutputStream(out);
            objOut.writeObject(object);
            objOut.flush();
            objOut.close();
        }
        catch (Exception ex) {
            AppLogger.logMessage(TAG, "saveObject failed: " + ex);
            ToastHelper.showOnMainThread(LanguageUtils.passThrough("", "Unable to save whiteboard file"), -1);
        }
        finally {
            closeQuietly(out);
        }
    }

    public static void addWbMessage(String msgId, String message, List<KeyValue> wbInfo) {
        KeyValue kv = new KeyValue();
        kv.key = msgId;
        kv.value = message;
        wbInfo.add(kv);
    }

    /**
     * Hands the session to ChatManager.endSession only when a call exists and is already marked
     * ended. It then clears the page and either drops the session entry (removeOnly false) or
     * empties its history (removeOnly true).
     */
    public static void endSession(String sessionId, boolean removeOnly) {
        CallSession call = ChatManager.getInstance().findSession(sessionId, (String)null);

        if (call != null && call.isEnded) {
            ChatManager.getInstance().endSession(sessionId);
        }

        WhiteboardFragment.sendWbEvent(WhiteboardEvent.END_SESSION, sessionId, null);
        removeSession(sessionId, removeOnly);
    }

    /**
     * Sends each stored payload, in stored order, as a RECEIVED_MSG for currentSessionId rather
     * than for the list's owner. This is why imported files redraw onto whatever board is open.
     * The page applies them in sequence, so the order matters.
     */
    private void replayMessages(List<KeyValue> wbMessages) {
        if (wbMessages != null) {
            for (int i = 0; i < wbMessages.size(); i++) {
                String msg = wbMessages.get(i).value;
                WhiteboardFragment.sendWbEvent(WhiteboardEvent.RECEIVED_MSG, currentSessionId, msg);
            }
        }
    }

    /**
     * Zoom and scroll stay enabled whatever the flag. When disabled, a new touch listener returns
     * true, which consumes every touch so the page never receives drawing gestures; each call
     * replaces the previous listener.
     */
    private void setControlsEnabled(final boolean enabled) {
        shapesButton.setEnabled(enabled);
        pixelText.setEnabled(enabled);
        fillColorButton.setEnabled(enabled);
        fontColorButton.setEnabled(enabled);
        fontPickerButton.setEnabled(enabled);
        lineColorButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !enabled;
            }
        });
        MainActivity.getInstance().invalidateOptionsMenu();
    }

    /**
     * Action codes: 1 shape list, 2 line-width list, 3 other-sessions list, 4 font picker, 5
     * import/export. Calling it with show false, a null title or code 0 only dismisses the current
     * dialog, which is how every item handler closes it.
     */
    private void showDialog(boolean show, int actionCode, String title) {

        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            dialog = null;
        }

        if (!show || title == null || actionCode == 0) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.whiteboard_dialog, null);

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.wbdTvDialogTitle);
        ListView listView = (ListView) dialogView.findViewById(R.id.wbdLvList);
        LinearLayout fontPickerDiv = (LinearLayout) dialogView.findViewById(R.id.wbdLlFontPickerContainer);
        LinearLayout iMEDiv = (LinearLayout) dialogView.findViewById(R.id.wbdLlImportExportContainer);
        LinearLayout buttonsDiv = (LinearLayout) dialogView.findViewById(R.id.wbdBtnContainer);
        Button cancelButton = (Button) dialogView.findViewById(R.id.wbdBtnCancel);
        Button okButton = (Button) dialogView.findViewById(R.id.wbdBtnOk);
        Spinner fontNameSpinner = (Spinner) dialogView.findViewById(R.id.wbdSpFontName);
        Spinner fontStyleSpinner = (Spinner) dialogView.findViewById(R.id.wbdSpFontStyle);
        Spinner fontSizeSpinner = (Spinner) dialogView.findViewById(R.id.wbdSpFontSize);
        dialogTitle.setBackgroundColor(MainActivity.getPrimaryColor());
        buttonsDiv.setBackgroundColor(MainActivity.getSecondaryColor());
        cancelButton.setBackground(null);
        okButton.setBackground(null);
        listView.setBackgroundColor(MainActivity.getSecondaryColor());
        fontPickerDiv.setBackgroundColor(MainActivity.getSecondaryColor());
        iMEDiv.setBackgroundColor(MainActivity.getSecondaryColor());
        // Trace for code 4: the list is hidden, the font panel and the OK/Cancel row are shown,
        // and the import/export panel is hidden. Codes 1 to 3 show only the list.
        listView.setVisibility(actionCode == 4 || actionCode == 5 ? View.GONE : View.VISIBLE);
        fontPickerDiv.setVisibility(actionCode == 4 ? View.VISIBLE : View.GONE);
        iMEDiv.setVisibility(actionCode == 5 ? View.VISIBLE : View.GONE);
        buttonsDiv.setVisibility(actionCode == 4 ? View.VISIBLE : View.GONE);

        switch (actionCode) {
            case 1:
                dialogTitle.setText(title);
                listView.setAdapter(new WhiteboardItemAdapter(getActivity(), this.shapeIcons, this.shapeNames, true));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int i, long id) {
                        onShapeSelected(i);
                        showDialog(false, 0, null);
                    }
                });
                break;
            case 2:
                dialogTitle.setText(title);
                listView.setAdapter(new WhiteboardItemAdapter(getActivity(), null, this.lineWidths, true));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int i, long id) {
                        onLineWidthSelected(i);
                        showDialog(false, 0, null);
                    }
                });
                break;
            case 3:
                // Lists the names of the other non-unread sessions, and the title shows the count,
                // for example "WB Active List(2)". A tapped name maps back to the first session
                // with that name, ignoring case, so duplicate names always open the first one.
                refreshSessionNames();
                dialogTitle.setText(title + "(" + sessionNames.size() + ")");
                String[] arr = new String[sessionNames.size()];

                if (sessions.size() != 0) {
                    for (int i = 0; i < arr.length; i++) {
                        arr[i] = sessionNames.get(i);
                    }
                }

                listView.setAdapter(new WhiteboardItemAdapter(getActivity(), null, arr, true));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int i, long id) {
                        String sessionName = sessionNames.get(i);
                        String sessionId = null;

                        for (int j = 0; j < sessions.size(); j++) {
                            WhiteboardSession wbMessage = sessions.get(j);

                            if (wbMessage.sessionName.equalsIgnoreCase(sessionName)) {
                                sessionId = wbMessage.sessionId;
                                showDialog(false, 0, null);
                                break;
                            }
                        }

                        if (!TextUtils.isEmpty(sessionId)) {
                            openSession(sessionId);
                        }
                    }
                });
                break;
            case 4:
                dialogTitle.setText(title);

                    // Always true here, because code 4 made the panel visible above.
                    if (fontPickerDiv.getVisibility() == View.VISIBLE) {

                        ArrayAdapter<String> fontNamesAdapter = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_spinner_item, this.fontNames);

                        ArrayAdapter<String> fontSizesAdapter = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_spinner_item, this.fontSizes);

                        ArrayAdapter<String> fontStylesAdapter = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_spinner_item, this.fontStyles);

                        fontNamesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        fontSizesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        fontStylesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        fontNameSpinner.setAdapter(fontNamesAdapter);
                        fontStyleSpinner.setAdapter(fontStylesAdapter);
                        fontSizeSpinner.setAdapter(fontSizesAdapter);

                        // The spinners open on the stored indices, which index the same arrays
                        // their adapters display.
                        fontSizeSpinner.setSelection(fontSizeIndex);
                        fontNameSpinner.setSelection(fontNameIndex);
                        fontStyleSpinner.setSelection(fontStyleIndex);

                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showDialog(false, 0, null);
                            }
                        });

                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The indices are saved before the events are sent, because
                                // sendWbEvent stores the static indices in the session, not the
                                // labels.
                                fontSizeIndex = fontSizeSpinner.getSelectedItemPosition();
                                fontNameIndex = fontNameSpinner.getSelectedItemPosition();
                                fontStyleIndex = fontStyleSpinner.getSelectedItemPosition();
                                WhiteboardFragment.sendWbEvent(WhiteboardEvent.FONT_NAME, currentSessionId, fontNameSpinner.getSelectedItem().toString());
                                WhiteboardFragment.sendWbEvent(WhiteboardEvent.FONT_STYLE, currentSessionId, fontStyleSpinner.getSelectedItem().toString());
                                WhiteboardFragment.sendWbEvent(WhiteboardEvent.FONT_SIZE, currentSessionId, fontSizeSpinner.getSelectedItem().toString());
                                showDialog(false, 0, null);
                            }
                        });

                    }
                break;
            case 5:
                dialogTitle.setText(title);

                    // These entries call this fragment's onClick. Their cases end with
                    // showDialog(false, ...), which closes the dialog.
                    TextView saveToPdf = (TextView) dialogView.findViewById(R.id.wbdTvSaveToPDF);
                    TextView saveToText = (TextView) dialogView.findViewById(R.id.wbdTvSaveToText);
                    TextView loadShapeFile = (TextView) dialogView.findViewById(R.id.wbdTvLoadShapeFile);
                    saveToPdf.setOnClickListener(this);
                    saveToText.setOnClickListener(this);
                    loadShapeFile.setOnClickListener(this);

                break;
        }

        builder.setView(dialogView);
        dialog = builder.create();
        dialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        // The width is fixed at 380dp converted to pixels and the height wraps the content; the
        // attributes are applied to the window once it has been shown.
        lp.width = ScreenUtils.dpToPx(380);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
       }

    /**
     * A non-empty gid marks a group, and the lookup uses ChatManager.toGroupId(gid); otherwise it
     * uses the phone number. When the lookup fails, it falls back to getOrCreateContact with just
     * the gid or just the number.
     */
    private static Contact resolveChatInfo(String gid, String phoneNumber) {
        boolean isGroup = !TextUtils.isEmpty(gid);
        String contactId = isGroup ? ChatManager.toGroupId(gid) : phoneNumber;
        Contact contact = ChatManager.getInstance().getContactByNumber(contactId);

        if (contact == null) {
            if (isGroup) {
                contact = ChatManager.getInstance().getOrCreateContact(null, null, gid);
            } else {
                contact = ChatManager.getInstance().getOrCreateContact(phoneNumber, null, null);
            }
        }

        return contact;
    }

    /**
     * Runs the script only while this fragment is the active page; otherwise the call is silently
     * dropped.
     */
    public static void runScript(String script) {
        evaluateJs(script, false);
    }

    // Escapes a value placed inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }

        // Backslashes are doubled first, so the backslashes added afterwards for quotes and line
        // breaks are not doubled again. For example, it's becomes it\'s, and a line break becomes
        // \n.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Acts on the first id match, ignoring case, and stops there. removeOnly true empties the
     * history and keeps the entry; false removes the entry. An empty id or an empty registry does
     * nothing.
     */
    public static void removeSession(String sessionId, boolean removeOnly) {
        if (sessions.size() == 0 || TextUtils.isEmpty(sessionId)) {
            return;
        }

        for (int i = 0; i < sessions.size(); i++) {
            WhiteboardSession session = sessions.get(i);

            if (session.sessionId.equalsIgnoreCase(sessionId)) {
                if (removeOnly) {
                    session.messages.clear();
                } else {
                    sessions.remove(i);
                }

                break;
            }
        }
    }

    /**
     * Any open picker is dismissed first. The chosen color is routed by a substring of the title,
     * so callers must pass titles containing "Fill", "Line" or "Font". Only custom picks are
     * applied. Each branch sets the static color before sendWbEvent so the session stores it, then
     * sets the matching changed flag so the next button tap resets the color to black.
     */
    private void showColorPicker(boolean show, int color, String title) {
        if (colorPicker != null) {
            colorPicker.dismiss();
            colorPicker = null;
        }

        if (!show) {
            return;
        }

        colorPicker = new ColorPickerDialogFragment();

        colorPicker.configure(color, false, 3, 2, title);

        colorPicker.setOnColorSelectedListener(new ColorSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(boolean isCustomColor, ColorTheme colorTheme, boolean darkened) {
                if (isCustomColor) {
                    int primaryColor = colorTheme.getPrimaryColor();
                    String colorCode = colorToHex(primaryColor);

                    if(title.contains("Fill"))
                    {
                        fillColor = primaryColor;
                        WhiteboardFragment.sendWbEvent(WhiteboardEvent.FILL_COLOR, currentSessionId, colorCode);
                        fillColorButton.setColorFilter(primaryColor);
                        fillColorChanged = true;
                    }
                    else if(title.contains("Line"))
                    {
                        lineColor = primaryColor;
                        WhiteboardFragment.sendWbEvent(WhiteboardEvent.LINE_COLOR, currentSessionId, colorCode);
                        lineColorButton.setColorFilter(primaryColor);
                        lineColorChanged = true;
                    }else if(title.contains("Font"))
                    {
                        fontColor = primaryColor;
                        WhiteboardFragment.sendWbEvent(WhiteboardEvent.FONT_COLOR, currentSessionId, colorCode);
                        fontColorButton.setColorFilter(primaryColor);
                        fontColorChanged = true;
                    }
                }
            }
        });

        colorPicker.show(MainActivity.getInstance().getFragmentManagerCompat(), "colorpicker");
        AppUtils.hideCurrentKeyboard();
    }

    /**
     * Recognises the fixed clear marker, the same string the delete button sends. It always sets
     * deletePending. When the session is shown, the shapes are cleared at once; otherwise
     * restoreSession clears them when the session is next opened. Returning true keeps the marker
     * out of the stored history.
     */
    private static boolean handleClearIM(String sessionId, MOCA_IM im) {
        if (!im.message.equals("RGVsZXRl")) {
            return false;
        }

        WhiteboardSession wbMessage = findSession(sessionId);

        if (wbMessage != null) {
            wbMessage.deletePending = true;
        }

        if (getInstance() != null && currentSessionId.equalsIgnoreCase(sessionId)) {
            WhiteboardFragment.sendWbEvent(WhiteboardEvent.DELETE_SHAPES, sessionId, null);
        }

        return true;
    }

    /**
     * Returns null for an empty or null id, for an empty registry, or when nothing matches.
     * Otherwise it returns the first session whose id matches, ignoring case.
     */
    public static WhiteboardSession findSession(String sessionId) {
        WhiteboardSession result = null;

        if (!TextUtils.isEmpty(sessionId)) {
            if (sessions.size() > 0) {
                for (int i = 0; i < sessions.size(); i++) {
                    if (sessions.get(i).sessionId.equalsIgnoreCase(sessionId)) {
                        result = sessions.get(i);
                        break;
                    }
                }
            }
        }

        return result;
    }

    public static WhiteboardFragment getInstance() {
        return instance;
    }

    /**
     * Sends a raw payload to the session through the SDK and returns its status. The message id
     * the SDK produces is discarded.
     */
    private MOCA_STATUS_CODE sendWbIM2(String nid, String message) {
        StringBuffer imId=new StringBuffer();
        return Moca.instance().sendWbIM(nid, message, imId);
    }

    /**
     * Builds "sid_" followed by "g" for a group or "c" for a contact, then the number; ("123",
     * false) gives "sid_c123". onStart relies on the "sid_c" prefix to pick the one-to-one lookup.
     */
    public static String buildSessionId(String mobileNo, boolean isGroup) {
        return "sid_" + (isGroup ? "g" : "c")+ mobileNo;
    }

    /**
     * Recognises the fixed end marker, the same string that the End menu item sends. When a
     * matching call exists and the fragment is attached, the sender is recorded and markRemoteLeft
     * updates the UI at once. Without a call, only the flag is set and it takes effect on the next
     * restore. The marker is consumed even when no session matches.
     */
    private static boolean handleControlIM(String sessionId, MOCA_IM im) {
        if (!im.message.equals("RW5k"))  {
            return false;
        }

        CallSession call = ChatManager.getInstance().findSession(sessionId, sessionId);
        WhiteboardSession wbMessage = findSession(sessionId);

        if (call != null) {
            if (getInstance() != null && wbMessage != null) {
                wbMessage.mobileNo = im.mobileno;
                getInstance().markRemoteLeft(wbMessage);
            }
        } else {
            if (wbMessage != null) {
                wbMessage.mobileNo = im.mobileno;
                wbMessage.endReceived = true;
            }
        }

        return true;
    }

    /**
     * Returns null on any failure, including a missing file, an unreadable stream or an unknown
     * class, so callers must check for null.
     */
    public static Object loadObject(String path) {
        File file = new File(path);
        FileInputStream in = null;
        ObjectInputStream oin;
        Object result = null;

        try {
            in = new FileInputStream(file);
            oin = new ObjectInputStream(in);
            result = oin.readObject();
            oin.close();
        } catch (Exception ex) {
            AppLogger.logMessage(TAG, "loadObject failed: " + ex);
        } finally {
            closeQuietly(in);
        }

        return result;
    }

    private static void closeQuietly(Closeable stream) {
        if (stream == null) {
            return;
        }

        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Scripts run on the WebView's UI thread about 10 ms after posting, so callers may come from
     * any thread. Because every script uses the same delay, they run in the order they were
     * posted. The runnable reads instance again when it runs.
     */
    private static void evaluateJs(final String script, boolean overrideActiveCheck) {
        if (instance == null || (!overrideActiveCheck && !instance.isActivePage())) {
            return;
        }

        if (instance.webView == null) {
            return;
        }

        instance.webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                instance.webView.evaluateJavascript(script, null);
            }
        }, 10);
    }

    public static boolean isActive() {
        if (instance == null) {
            return false;
        }

        return instance.isActivePage();
    }

    /**
     * Adds the canvas size as query parameters; a configured ".../WBCanvas.php" becomes
     * ".../WBCanvas.php?canvaswidth=950&canvasheight=552". WbWebViewClient matches
     * "WBCanvas.php?canvaswidth" to tell the real board page apart from the fallback page. A null
     * or empty configured URL is returned unchanged.
     */
    private String getWbUrl() {
        String url = MainActivity.session.wbUrl;

        if(!TextUtils.isEmpty(url)) {
            url += "?canvaswidth=" + 950 + "&canvasheight=" + 552;
        }

        return url;
    }

    /**
     * Collects session names other than the current name and then removes the names of unread
     * sessions. For example, with A current, B read and C unread, the result is [B]. Matching is
     * by name, so two sessions sharing a name are treated alike.
     */
    private void refreshSessionNames() {
        sessionNames = new ArrayList<>();

        for (int i = 0; i < sessions.size(); i++) {
            String sessionId = sessions.get(i).sessionId;
            String sessionName = sessions.get(i).sessionName;

            if (!sessionName.equalsIgnoreCase(currentSessionName)) {
                sessionNames.add(sessionName);
            }

            for (int j = 0; j < unreadSessionIds.size(); j++) {
                if (unreadSessionIds.get(j).equalsIgnoreCase(sessionId)) {
                    sessionNames.remove(sessionName);
                    break;
                }
            }
        }
    }

    /**
     * The list position indexes the parallel shape arrays directly, so the dialog must list
     * shapeNames in array order.
     */
    private void onShapeSelected(int itemPosition) {
        shapeIndex = itemPosition;
        shapesButton.setImageResource(shapeIcons[shapeIndex]);
        String shapeKey  = shapeKeys[itemPosition];
        WhiteboardFragment.sendWbEvent(WhiteboardEvent.SHAPES, currentSessionId, shapeKey);
    }

    private void onLineWidthSelected(int itemPosition) {
        lineWidthIndex = itemPosition;
        pixelText.setText(lineWidths[lineWidthIndex]);
        WhiteboardFragment.sendWbEvent(WhiteboardEvent.LINE_WIDTH, currentSessionId, "" + (itemPosition + 1));
    }

   /**
    * The alpha channel is dropped and each channel becomes two lowercase hex digits; 0xFF3366CC
    * becomes "#3366cc".
    */
   private String colorToHex(int color)
   {
       int r = Color.red(color);
       int g = Color.green(color);
       int b = Color.blue(color);

       String rgb = String.format("#%02x%02x%02x", r, g, b);

       return rgb;
    }

    /**
     * The file is named by the current time in milliseconds, so each snapshot gets a new file. The
     * quality value is ignored for PNG, which is lossless. It returns null when writing fails.
     */
    public File saveSnapshot(Bitmap bitmap) {
        File file = new File(MediaStorage.getWhiteboardDir() + "WB_" + System.currentTimeMillis() + ".png");

        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns bare file names rather than paths, because the load handler joins each name with
     * saveDir. A folder that cannot be listed gives an empty list.
     */
    public List<String> listTextFiles(File fileDir) {
        File files[] = fileDir.listFiles();
        List<String> fileNames = new ArrayList<>();

        if(files != null){
            for (int i=0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    listTextFiles(files[i]);
                } else {
                    String fileName = files[i].getName();
                    if (fileName.endsWith(".txt")) {
                        fileNames.add(fileName);
                    }
                }
            }
        }
        return fileNames;
    }

    /**
     * Sets the ended flag, then sends END_RECEIVED, which reads that flag to update the toolbar
     * and the end banner.
     */
    public void markRemoteLeft(WhiteboardSession session) {
        if (session != null) {
            session.endReceived = true;
            WhiteboardFragment.sendWbEvent(WhiteboardEvent.END_RECEIVED, session.sessionId, null);
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Returning false leaves back-press handling to the caller.
        return false;
    }

    /**
     * Renders the WebView through a software layer into its drawing cache and builds a bitmap from
     * it. It returns null when no cache could be built, and the callers check for that.
     */
    public Bitmap captureBitmap()
    {
        webView.setDrawingCacheEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.buildDrawingCache();
        Bitmap bitmap = webView.getDrawingCache();

        return bitmap!=null ? Bitmap.createBitmap(bitmap) : null;
    }

    /**
     * Opens the board from outside. A Contact starts a new board through the SDK, and a
     * WhiteboardSession reopens a stored one. If no stored session exists, a local one is created
     * and registered. Opening marks the session read, and a WB call entry with the same id is
     * added when ChatManager does not already list it. currentSession must be non-null by the id
     * check below.
     */
    public void setChatInfo(Object chat) {
        if (chat instanceof Contact) {
            currentChat = (Contact)chat;

            currentChat.normalizeFields();

            currentSessionName = currentChat.displayName;

            // A group board is started with the groupId; a one-to-one board passes the contact's
            // mobile number.
            currentSessionId = startWb2(currentChat.mobileNo, currentChat.groupId);

            currentSession = findSession(currentSessionId);
        } else if (chat instanceof WhiteboardSession) {
            currentSession = (WhiteboardSession)chat;

            currentSessionId = currentSession.sessionId;
            currentChat = resolveChatInfo(currentSession.gid, currentSession.mobileNo);
            MainActivity.getInstance().setCurrentContact(currentChat);
            currentSessionName = currentSession.sessionName;
        }

        if (currentSession == null && currentChat != null) {
            //no session exists
            currentSession = new WhiteboardSession();
            currentSession.sessionId = currentSessionId;
            currentSession.mobileNo = currentChat.mobileNo;
            currentSession.gid = currentChat.groupId;
            currentSession.isGroup = currentChat.isGroup;
            currentSession.sessionName = currentChat.displayName;
            currentSession.isLiveConf = currentChat.isConference;
            sessions.add(currentSession);
        }

        if (currentSession != null && currentSession.isNew) {
            currentSession.isNew = false;
        }

        // A call entry with this session's id means the board is already listed; otherwise one is
        // created so it appears in the session lists.
        List<String> sessionIds = ChatManager.getInstance().getSessionIds();
        boolean sessionHasWhiteboard = false;

        for (String sessionId : sessionIds) {
            if (sessionId.equals(currentSession.sessionId)) {
                sessionHasWhiteboard = true;
                break;
            }
        }

        if (!sessionHasWhiteboard || sessionIds.size() == 0) {
            CallSession call = ChatManager.getInstance().createSession(currentSession.mobileNo, currentSession.sessionName, true);
            call.callId = currentSession.sessionId;
            call.sessionId = currentSession.sessionId;
            call.displayName = currentSession.sessionName;
            call.isGroupCall = currentSession.isGroup;
            call.groupId = currentSession.gid;
            call.mediaType = CallMediaType.WB;

            ChatManager.getInstance().addSession(call);
        }
    }

    /**
     * Loads the session's settings into the static fields and the toolbar, then re-sends every
     * setting to the page, which starts with no state after loading. SHAPES goes first because it
     * also re-sends the line color, and LINE_COLOR later sends the same value again. The state
     * events run last: ended, zoom, draw mode, scroll (which forces drawing off), then the
     * disabled, pending-clear and deleted flags. fillMode must be non-null here.
     */
    public void restoreSession(WhiteboardSession wbMessage) {
        if (wbMessage != null) {
            shapeIndex = wbMessage.shapeIndex;
            lineWidthIndex = wbMessage.lineWidthIndex;
            fillColor = wbMessage.fillColor;
            lineColor = wbMessage.lineColor;
            fontNameIndex = wbMessage.fontNameIndex;
            fontSizeIndex = wbMessage.fontSizeIndex;
            fontStyleIndex = wbMessage.fontStyleIndex;
            fontColor = wbMessage.fontColor;
            drawMode = wbMessage.drawMode;
            zoomEnabled = wbMessage.zoomEnabled;
            scrollable = wbMessage.scrollable;
            // Applies the scroll offsets stored in the session before the page state is rebuilt.
            webView.setScrollX(wbMessage.scrollX);
            webView.setScrollY(wbMessage.scrollY);
			MainActivity.getInstance().invalidateOptionsMenu();
            shapesButton.setImageResource(shapeIcons[shapeIndex]);
            String width = lineWidths[lineWidthIndex];
            pixelText.setText(width);
            fillColorButton.setColorFilter(fillColor);
            fontColorButton.setColorFilter(fontColor);
            lineColorButton.setColorFilter(lineColor);
            WhiteboardFragment.sendWbEvent(WhiteboardEvent.SHAPES, wbMessage.sessionId, shapeKeys[shapeIndex]);


            // A "false" fill mode sends fill off and shows black on the button. Otherwise fill is
            // turned on and the stored fill color is sent, for example "#ff0000" for red.
            if(wbMessage.fillMode.equalsIgnoreCase("false")) {
                fillColor = Color.BLACK;
               fillColorButton.setColorFilter(fillColor);
                WhiteboardFragment.sendWbEvent(WhiteboardEvent.CHANGE_FILL_COLOR,currentSessionId,wbMessage.fillMode);
            }
            else
            {
                fillColorButton.setColorFilter(fillColor);
                WhiteboardFragment.sendWbEvent(WhiteboardEvent.CHANGE_FILL_COLOR,currentSessionId,wbMessage.fillMode);
                WhiteboardFragment.sendWbEvent(WhiteboardEvent.FILL_COLOR, wbMessage.sessionId, colorToHex(fillColor));
            }

            WhiteboardFragment.sendWbEvent(WhiteboardEvent.LINE_WIDTH, wbMessage.sessionId, "" + (lineWidthIndex + 1));

            WhiteboardFragment.sendWbEvent(WhiteboardEvent.LINE_COLOR, wbMessage.sessionId, colorToHex(lineColor));

            WhiteboardFragment.sendWbEvent(WhiteboardEvent.FONT_NAME, wbMessage.sessionId, fontNames[fontNameIndex]);


            WhiteboardFragment.sendWbEvent(WhiteboardEvent.FONT_SIZE, wbMessage.sessionId, fontSizes[fontSizeIndex]);

            WhiteboardFragment.sendWbEvent(WhiteboardEvent.FONT_STYLE, wbMessage.sessionId, fontStyles[fontStyleIndex]);

            WhiteboardFragment.sendWbEvent(WhiteboardEvent.FONT_COLOR, wbMessage.sessionId, colorToHex(fontColor));

            WhiteboardFragment.sendWbEvent(WhiteboardEvent.END_RECEIVED, wbMessage.sessionId, "");

            WhiteboardFragment.sendWbEvent(WhiteboardEvent.ZOOM_IN_OUT, currentSessionId, null);

            WhiteboardFragment.sendWbEvent(WhiteboardEvent.DRAW_MODE, wbMessage.sessionId, drawMode == 0 ? "off" : "on");

            if (wbMessage.scrollable) {
                WhiteboardFragment.sendWbEvent(WhiteboardEvent.SCROLLABLE, wbMessage.sessionId, null);
            } else {
                getInstance().scrollButton.setColorFilter(Color.BLACK);
                getInstance().webView.setScrollable(false);
            }

            if (wbMessage.groupDisabled) {
                WhiteboardFragment.sendWbEvent(WhiteboardEvent.GROUP_DISABLED, wbMessage.sessionId, wbMessage.groupDisabled + "");
            }

            // onPageFinished runs this before replayMessages, so a pending clear empties the
            // history first and the replay that follows draws nothing.
            if (wbMessage.deletePending) {
                WhiteboardFragment.sendWbEvent(WhiteboardEvent.DELETE_SHAPES, wbMessage.sessionId, "");
            }

            if (currentSession.groupDeleted) {
                WhiteboardFragment.sendWbEvent(WhiteboardEvent.GROUP_DELETED, currentSession.sessionId, "");
            }
        }
    }

    /**
     * Only the "ReceivedWBMsg" event is handled. For the shown session it clears isNew and sends
     * every stored entry whose key matches messageId, ignoring case, which is normally the one
     * just added. For other sessions it marks them unread, but only while the app is not in the
     * background.
     */
    public void onReceivedMessage(String eventType, WhiteboardSession session, String messageId) {
        boolean receivedWbMsg = false;

        switch (eventType) {
            case "ReceivedWBMsg" :
                receivedWbMsg = true;
                break;
        }

        if (receivedWbMsg) {
            if (currentSessionId.equalsIgnoreCase(session.sessionId)) {
                session.isNew = false;

                for (int i = 0; i < session.messages.size(); i++) {
                    if (session.messages.get(i).key.equalsIgnoreCase(messageId)) {
                        String msg = session.messages.get(i).value;
                        WhiteboardFragment.sendWbEvent(WhiteboardEvent.RECEIVED_MSG, session.sessionId,msg);
                    }
                }
            } else {
                if (session.isNew) {
                    if (!unreadSessionIds.contains(session.sessionId) && !MainActivity.getInstance().isInBackground(false)) {
                        unreadSessionIds.add(session.sessionId);
                    }
                }
            }
        }
    }

    /**
     * loadFailed covers one page load: onPageStarted resets it, and a main-frame error or an SSL
     * error sets it. When onPageFinished sees it set, it loads a fallback page. That load starts
     * with the flag reset, so the fallback page does not trigger itself again.
     */
    private class WbWebViewClient extends WebViewClient {
        private boolean loadFailed=false;
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Only the real board page triggers a session start. Then, in order, the settings are
            // restored and the history replayed; currentSession must be set by then.
            if(url.contains("WBCanvas.php?canvaswidth")){

                loadingIndicator.setVisibility(View.GONE);
                WhiteboardFragment.sendWbEvent(WhiteboardEvent.START_SESSION, currentSessionId, MainActivity.session.displayName);
                restoreSession(currentSession);
                List<KeyValue> msgs = currentSession.messages;
                replayMessages(msgs);
            }
            if(loadFailed){

                StringBuffer failPage = new StringBuffer();
                failPage.append("<html><body><center><h1> </h1>");
                failPage.append("<h2>Server not found</h2>");
                failPage.append("<h5>If you are unable to load any pages, check your device's data or Wi-Fi connection.</h5>");
                failPage.append("</center></body></html>");
                webView.loadData(failPage.toString(), "text/html", "UTF-8");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {

                if (handleWbUrl(url)) {
                    return true;
                }

                if (url.startsWith("mocawbservices://")) {
                    return true;
                }
            } catch (Exception e) {
            }

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadFailed=false;

            if(url.contains("WBCanvas.php?canvaswidth")){

                loadingIndicator.setVisibility(View.VISIBLE);
            }
        }



        /**
         * Only main-frame errors, or errors with no request, mark the load as failed. The toast
         * appears for any reported error, including failed sub-resources.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if(request == null || request.isForMainFrame()){
                loadFailed=true;
            }

            if(error !=null){
                ToastHelper.showOnMainThread(LanguageUtils.passThrough("W83","Unable to load WB. Try again later."), -1);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Marks the load as failed and passes the handler to the shared SSL dialog, which
            // decides whether to proceed or cancel.
            loadFailed=true;
            AppUtils.showSslErrorDialog(page, handler);
        }

        /**
         * Expected form: a prefix containing "wbmsg", then "_", then the session id up to the
         * first '#', then the payload after the last '#'. For example, "wbmsg_sid_c123#abc" gives
         * session "sid_c123" and payload "abc". Sent payloads are stored under the SDK's id, so
         * later replays include this user's own strokes. A subscription error clears the app
         * state, and any other failure sets the page's line color to the indigo accent color. Once
         * the prefix matches, the navigation is cancelled even when no session is found.
         */
        private boolean handleWbUrl(String url) {
            String[] parts = url.split("_");

            if (parts.length == 0) {
                return false;
            }

            if (parts[0].contains("wbmsg")) {
                String sId = url.substring(url.indexOf('_') + 1, url.indexOf('#'));
                String msg = url.substring(url.lastIndexOf('#') + 1);

                StringBuffer imId = new StringBuffer();
                WhiteboardSession session = findSession(sId);

                if (session != null) {
                    MOCA_STATUS_CODE status = Moca.instance().sendWbIM(session.sessionId, msg, imId);


                    if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        List<KeyValue> wbInfo = session.messages;
                        addWbMessage(imId.toString(), msg, wbInfo);
                        session.messages = wbInfo;
                    } else if (status == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED) {
                        AppUtils.clearState();
                    } else {
                        WhiteboardFragment.sendWbEvent(WhiteboardEvent.LINE_COLOR, currentSessionId, colorToHex(MainActivity.getInstance().getColor(R.color.colorAccentIndigo)));
                    }
                }

                return true;
            }

            return false;
        }
    }

    private class WbChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
          // Returning false keeps the WebView's default handling of console messages.
          return false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The static reference is set before super.onAttach, so the static helpers can reach this
        // fragment from attachment onwards.
        WhiteboardFragment.setInstance(this);
        super.onAttach(activity);
    }

    /**
     * Handles taps on the toolbar and on the import/export dialog entries. The drawing tools toast
     * and stop while drawMode is 0. Cases that return keep any dialog open; cases that break fall
     * through to close the dialog.
     */
    @Override
    public void onClick(View view) {
        WhiteboardEvent action;
        switch(view.getId()) {
            case R.id.wbfIvShapes:
               if (drawMode == 0) {
                    ToastHelper.show2(LanguageUtils.passThrough("", "Draw mode is off"));
                    return;
                }

                showDialog(true, 1, LanguageUtils.passThrough("D261", "Select Shape"));
                return;
            case R.id.wbfTvPixel:
              if (drawMode == 0) {
                    ToastHelper.show2(LanguageUtils.passThrough("", "Draw mode is off"));
                    return;
                }

                showDialog(true, 2, LanguageUtils.passThrough("D269", "Select Pixel"));
                return;
            case R.id.wbfIvFillColor:
                if (drawMode == 0) {
                    ToastHelper.show2(LanguageUtils.passThrough("", "Draw mode is off"));
                    return;
                }

                // With a changed fill color, a tap resets it to black and turns fill off.
                // Otherwise fill is turned on first and the picker opens, so cancelling the picker
                // leaves fill on with the previous color.
                if(fillColorChanged)
                {
                    fillColor=Color.BLACK;
                    fillColorButton.setColorFilter(fillColor);
                    WhiteboardFragment.sendWbEvent(WhiteboardEvent.CHANGE_FILL_COLOR, currentSessionId, "false");
                    fillColorChanged = false;
                }else{
                    WhiteboardFragment.sendWbEvent(WhiteboardEvent.CHANGE_FILL_COLOR, currentSessionId, "true");
                    showColorPicker(true, fillColor, "Select Fill Color");
                }
                return;
            case R.id.wbfIvLineColor:
                if (drawMode == 0) {
                    ToastHelper.show2(LanguageUtils.passThrough("", "Draw mode is off"));
                    return;
                }

                if(lineColorChanged)
                {
                    lineColor = Color.BLACK;
                    lineColorButton.setColorFilter(lineColor);
                    WhiteboardFragment.sendWbEvent(WhiteboardEvent.LINE_COLOR, currentSessionId, "#000000");
                    lineColorChanged = false;
                }else {
                    showColorPicker(true, lineColor, "Select Line Color");
                }
                return;
            case R.id.wbfIvFontColor:
                if (drawMode == 0) {
                    ToastHelper.show2(LanguageUtils.passThrough("", "Draw mode is off"));
                    return;
                }

                if(fontColorChanged) {
                 fontColor = Color.BLACK;
                 fontColorButton.setColorFilter(fontColor);
                 WhiteboardFragment.sendWbEvent(WhiteboardEvent.FONT_COLOR, currentSessionId, "#000000");
                 fontColorChanged = false;
                }else {
                    showColorPicker(true, fontColor, "Select Font Color");
                }
                return;
            case R.id.wbfIvFontPicker:
                if (drawMode == 0) {
                    ToastHelper.show2(LanguageUtils.passThrough("", "Draw mode is off"));
                    return;
                }

               showDialog(true, 4, "Font Picker");
                return;
            case R.id.wbfIvZoomInOut:
                // Toggles the static flag first, because ZOOM_IN_OUT reads the flag rather than
                // actionInfo.
                zoomEnabled = !zoomEnabled;
                WhiteboardFragment.sendWbEvent(WhiteboardEvent.ZOOM_IN_OUT, currentSessionId, null);
                return;
            case R.id.wbfIvScroll:
                scrollable = !scrollable;
                action = WhiteboardEvent.SCROLLABLE;
                WhiteboardFragment.sendWbEvent(action, currentSessionId, null);
                return;
            case R.id.wbfIvDeleteShapes:
                // The fixed clear marker goes to the peer, whose handleClearIM clears its copy,
                // before the local board and history are cleared.
                WhiteboardSession wbMessage = findSession(currentSessionId);

                if (wbMessage != null) {
                   sendWbIM2(wbMessage.sessionId, "RGVsZXRl");
                }

                action = WhiteboardEvent.DELETE_SHAPES;
                WhiteboardFragment.sendWbEvent(action, currentSessionId, null);
                return;
            case R.id.wbdTvLoadShapeFile:
                // The listing is read again for each use, so the tapped index lines up with the
                // shown names only while the folder does not change. A file name already loaded
                // into this session shows a notice and is not loaded again. Loaded entries are
                // drawn into the page only and are not added to currentSession.messages.
                if (listTextFiles(this.saveDir).size() != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
                    builder.setTitle(LanguageUtils.passThrough("", "Export"));
                    ArrayAdapter<String> items = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
                    int numberOfFiles = listTextFiles(this.saveDir).size();

                    for (int i = 0; i < numberOfFiles; i++) {
                        AppLogger.logMessage(TAG, "fileNames:" + listTextFiles(this.saveDir).get(i));
                        items.add(listTextFiles(this.saveDir).get(i));
                    }

                  builder.setAdapter(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String filename = listTextFiles(saveDir).get(which);

                                        for (int i = 0; i < currentSession.loadedFiles.size(); i++) {
                                            if (currentSession.loadedFiles.get(i).equalsIgnoreCase(filename)) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);

                                                builder.setMessage(LanguageUtils.passThrough("", "Some of the shapes are already availabe/saved shapes loaded."))
                                                        .setPositiveButton(LanguageUtils.passThrough("D27","OK"), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        }).show();

                                                return;
                                            }
                                        }

                                        currentSession.loadedFiles.add(filename);
                                        // The file is read back with Java serialization as the
                                        // List<KeyValue> written by the save-to-text action. A
                                        // null result from loadObject is skipped.
                                        Object object = loadObject(saveDir + "/" + filename);

                                        if (object != null) {
                                            List<KeyValue> wbLoad = (List<KeyValue>) object;

                                            if (wbLoad != null) {
                                                replayMessages(wbLoad);
                                            }
                                        }
                                    }
                    }).show();
                }
                break;
            case R.id.wbdTvSaveToPDF:
                Bitmap bitmap = captureBitmap();

                if (bitmap == null) {
                    return;
                }

                // The PDF takes the session name, and the notification uses id 2 (snapshots use
                // 1). A new notification replaces the earlier one of the same kind.
                File pdfFile = saveAsPdf(bitmap, currentSessionName);
                showSavedNotification(pdfFile, null,2);

                break;
            case R.id.wbdTvSaveToText:
                WhiteboardSession wbHistory = findSession(currentSessionId);

                if (wbHistory == null || wbHistory.messages == null) {
                    return;
                }

                // Serialises the raw message history to "<name>_WB.txt". This is the file format
                // the load entry reads back, despite the .txt extension.
                String filePath = MediaStorage.getWhiteboardDir() + currentSessionName + "_WB" + ".txt";
                AppLogger.logMessage(TAG,"wbHistory.wbInfo size: "+wbHistory.messages.size());
                saveObject(filePath, wbHistory.messages);
                break;
            default:
                return;
        }

        showDialog(false, 0, null);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // The whiteboard is landscape-only; onStart and onConfigurationChanged request landscape
        // again, and onDetach releases the lock.
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        View rootView = layoutInflater.inflate(R.layout.whiteboard_fragment, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_wb_sessions:
                CallManager.showCallMenu(true, "whiteboard", linkedCall);
                break;
            // Performs the same local reset as a message arriving after an end. The history and
            // the page are cleared, and END_RECEIVED with the flag now false re-enables the
            // controls. Without a whiteboard subscription, the app state is cleared instead.
            case R.id.action_wb_reinvite:
                if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Whiteboard)) {
                    WhiteboardSession session = findSession(currentSessionId);

                    if (session != null) {
                        session.endReceived = false;
                        removeSession(session.sessionId, true);
                        runScript(" DeleteallShapes( '" + session.sessionId + "' )");
                        WhiteboardFragment.sendWbEvent(WhiteboardEvent.END_RECEIVED, session.sessionId, null);
                    }
                } else {
                    AppUtils.clearState();
                }

                break;
            case R.id.action_wb_expand:
                MainActivity.getInstance().togglePanel(false);
                break;
            // The end marker goes to the peer (see handleControlIM) before the SDK ends the board.
            // For a group live conference, "wb" is removed from the call's features. endSession
            // then drops the session entry; currentSession still points to that object and is read
            // for navigation: guests go to the call view, deleted groups and live conferences go
            // to the chat list, and others go back to the chat.
            case R.id.action_wb_end: {
                WhiteboardSession wbMessage = findSession(currentSessionId);

                if (wbMessage == null) {
                    return true;

                }

                sendWbIM2(wbMessage.sessionId, "RW5k");
                Moca.instance().endWb(wbMessage.sessionId);

                if (wbMessage.isLiveConf) {
                    CallSession call = ChatManager.getInstance().findSession(wbMessage.sessionId, wbMessage.sessionId);

                    if (call != null) {
                        if (call.isGroupCall && call.activeFeatures.contains("wb")) {
                            call.activeFeatures.remove("wb");
                        }
                    }
                }

                endSession(currentSessionId, false);

                if (MainActivity.session.guest.isOn) {
                    MainActivity.getInstance().showScreen(Screen.CallView, currentSessionId);
                } else {
                    if (currentSession.groupDeleted || currentSession.isLiveConf) {
                        MainActivity.getInstance().openConversation(Screen.Chats);
                    } else {
                        MainActivity.getInstance().showScreen(Screen.ChatView, currentChat);
                    }
                }

                ToastHelper.showOnMainThread(LanguageUtils.passThrough("W84","WB session ended"), -1);
                break;
            }
            case R.id.action_wb_count:
                showDialog(true, 3, "WB Active List");
                break;
            case R.id.action_wb_import_export:
                showDialog(true, 5, "Import/Export");
                break;
            case R.id.action_wb_snapshot:
                Bitmap bitmap = captureBitmap();

                if (bitmap == null) {
                    return true;
                }

                File file = saveSnapshot(bitmap);
                showSavedNotification(file, bitmap,1);
                break;
            case R.id.action_wb_draw_mode:
                // The string sent describes the new state: leaving mode 1 sends "off". The item
                // title names what the next tap will do.
                String mode = (drawMode == 1) ? "off" : "on";
                String title;
                drawMode = (drawMode == 1) ? 0 : 1;
                title = (drawMode == 0) ? LanguageUtils.passThrough("V265", "Draw On") :
                        LanguageUtils.passThrough("V266", "Draw Off");
                item.setTitle(title);
                WhiteboardFragment.sendWbEvent(WhiteboardEvent.DRAW_MODE, currentSessionId, mode);


                // Draw mode and scroll mode cannot co-exist, so turn off scroll mode when draw mode active
                WhiteboardSession wbMessage = findSession(currentSessionId);

                // Only local state and the scroll UI change here; no SCROLLABLE event is sent, so
                // the draw mode just set is not overridden.
                if (scrollable) {
                    scrollable = false;

                    if (wbMessage != null) {
                        wbMessage.scrollable = scrollable;
                        scrollButton.setColorFilter(Color.BLACK);
                        webView.setScrollable(wbMessage.scrollable);
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        showDialog(false, 0, null);

        if (colorPicker != null) {
            if (colorPicker.isDialogShowing()) {
                colorPicker.dismiss();
            }

            colorPicker = null;
        }

        AppUtils.dismissDialog();
        CallManager.showCallMenu(false, "", null);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The count covers other non-unread sessions, and the item is hidden at zero. Reinvite is
        // updated only for a one-to-one board and is visible only after the remote side ended it.
        // Drawing is disabled when there is no session, when the group is deleted or disabled,
        // when the board has ended, or when the network is down.
        refreshSessionNames();
        int wbCount = sessionNames.size();
        MenuItem wbCountItem = menu.findItem(R.id.action_wb_count);
        wbCountItem.setVisible(wbCount != 0);
        menu.findItem(R.id.action_wb_count).setTitle(LanguageUtils.passThrough("D288", "Whiteboards(" + wbCount + ")"));
        menu.findItem(R.id.action_wb_expand).setVisible(false);
        menu.findItem(R.id.action_wb_end).setTitle(LanguageUtils.passThrough("D289", "End")).setVisible(true);
        menu.findItem(R.id.action_wb_sessions).setTitle(LanguageUtils.passThrough("", "Sessions")).setVisible(linkedCall != null);
        WhiteboardSession wbMessage = findSession(currentSessionId);

        if (wbMessage != null) {
            if (!wbMessage.isGroup) {
                menu.findItem(R.id.action_wb_reinvite).setTitle(LanguageUtils.passThrough("D311", "Reinvite"));
                menu.findItem(R.id.action_wb_reinvite).setVisible(wbMessage.endReceived);
            }
        }

        menu.findItem(R.id.action_wb_expand).setVisible(false);
        menu.findItem(R.id.action_wb_draw_mode).setVisible(true);

        boolean wbDisabled = (wbMessage == null ||
                wbMessage.groupDeleted ||
                wbMessage.groupDisabled ||
                wbMessage.endReceived ||
                networkDisconnected);

        menu.findItem(R.id.action_wb_draw_mode).setEnabled(!wbDisabled);
        String title = (drawMode == 0) ? LanguageUtils.passThrough("V265", "Draw On") :
                LanguageUtils.passThrough("V266", "Draw Off");
        menu.findItem(R.id.action_wb_draw_mode).setTitle(title);
    }

	@Override
	public void onStart() {
		super.onStart();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// The header uses the contact name when the session has none. For named sessions, the
		// linked call is resolved once: one-to-one ids ("sid_c" prefix) are looked up by mobile
		// number and others by session id. A call already ended is dropped.
		if (currentSession != null) {
            if (!currentSession.groupDeleted) {
                if (TextUtils.isEmpty(currentSession.sessionName)) {
                    MainActivity.getInstance().resetHeader(R.drawable.ic_menu_back, true, "Whiteboard", currentChat.displayName);
                } else {
                    if (linkedCall == null) {
                        if (currentSession.sessionId.startsWith("sid_c")) {
                            linkedCall = ChatManager.getInstance().findSessionByName(currentSession.mobileNo);
                        } else {
                            linkedCall = ChatManager.getInstance().findSession(currentSession.sessionId, currentSession.sessionId);
                        }

                        if (linkedCall != null) {
                            if (linkedCall.isEnded) {
                                linkedCall = null;
                            }
                        }
                    }

                    MainActivity.getInstance().resetHeader(R.drawable.ic_menu_back, true, "Whiteboard", currentSession.sessionName);
                }
            } else {
                MainActivity.getInstance().resetHeader(R.drawable.ic_menu_back, true, "Whiteboard", currentSession.sessionName);
            }
		}

        // Opening the board counts as reading the linked call's messages.
        if (linkedCall != null) {
            linkedCall.unreadImCount = 0;
        }

        // The load waits 500 ms so the root layout is measured first; getWidth() returns 0 before
        // layout. With a density of 2.0, the canvas strings become "1900" and "1104". An empty
        // board URL shows a "Server not found" page instead.
        rootLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewWidth = rootLayout.getWidth();
                viewHeight = rootLayout.getHeight();
                canvasWidth = "" + dpToPx(950);
                canvasHeight = "" + dpToPx(552);
                String wbUrl = getWbUrl();
                if(!TextUtils.isEmpty(wbUrl)) {
                    webView.loadUrl(wbUrl);
                } else {
                    StringBuffer failPage = new StringBuffer();
                    failPage.append("<html><body><center><h1> </h1>");
                    failPage.append("<h2>Server not found</h2>");
                    failPage.append("</center></body></html>");
                    webView.loadData(failPage.toString(), "text/html", "UTF-8");
                }
            }
        }, 500);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Does nothing when the save failed or the file is gone. The URI comes from the FileProvider
     * authority packageName + ".provider", which must match the app's declared provider, and the
     * intent grants read access. The title is chosen by whether the path contains ".png", and only
     * snapshots get the large-picture style with the bitmap. The notification id keeps one
     * notification per kind.
     */
    private void showSavedNotification(File file, Bitmap bitmap,int notificationId) {
        if (file == null || !file.exists()) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri fileUri = FileProvider.getUriForFile(MainActivity.getInstance(), MainActivity.getInstance().getPackageName() + ".provider", file);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(fileUri , "*/*");

        String wbNotificationTitle;

        if (file.getPath().contains(".png")) {
            wbNotificationTitle = "Whiteboard snapshot is taken";
        } else {
            wbNotificationTitle = "Whiteboard PDF file is created";
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent ,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(getActivity())
                .setContentTitle(wbNotificationTitle)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.app_icon);

        if (wbNotificationTitle.contains("snapshot")) {
            builder.setLargeIcon(bitmap)
                    .setStyle(new Notification.BigPictureStyle().bigPicture(bitmap));
        }

        notificationManager.notify(notificationId , builder.build());
    }
}
