/*
 * Shows a full-screen dialog for browsing the device's file system and picking one file, a folder
 * or several files, and reports the result through a FileChooserCallback. A caller sets the mode
 * with openForFileSelect or openForFolderSelect, and optionally setStartPath, before calling
 * show(). show() loads the saved settings, wires every view to this object and starts the first
 * listing. Each navigation assigns currentDir and calls reloadFiles. That runs a FileLoadTask,
 * which fills fileItems and siblingItems in the background and then rebuilds the breadcrumb, the
 * list or grid and the side menu on the UI thread. Picks and settings changes are written back
 * through SessionStore, and callbackSent together with a nulled callback keeps later close paths
 * from reporting a cancel after a pick.
 */
package com.pelvino.triton.filepicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.filepicker.ui.HorizontalListView;
import com.mursal.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One object listens to all of its own views, the settings dialog, the recent-folders popup and
 * the list adapter's check events. onClick and onItemClick dispatch on the view id.
 */
public class FilePickerDialog implements DialogInterface.OnKeyListener, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, FileListAdapter.SelectionListener, SettingsDialog.SettingsListener, FilePopupMenu.ItemListener {
    private static final String TAG = "h";

    /**
     * Holds the last instance that ran show(), returned by getInstance.
     */
    private static FilePickerDialog currentInstance;
    /**
     * Fallback start folder, used when neither the configured start path nor the saved last path
     * is an existing directory. It is computed once, when the class loads.
     */
    private static final String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    public enum ViewMode {ListView, GridView}

    public enum SelectionMode {File_Select, Folder_Select, Multi_Select}

    public interface FileChooserCallback {
        public void onFileChosen(boolean confirmed, String filePath, java.util.ArrayList<String> filePaths);
    }

    /**
     * The ordinal order must match the label order added in show(). The spinner maps both ways by
     * ordinal, through setSelection(filterOption.ordinal()) and FilterOption.values()[position],
     * so reordering either list breaks the mapping.
     */
    public enum FilterOption {All, FtImage, FtAudio, FtVideo, Docs, DocShare, Streaming, Fax}
    /**
     * Extension lists returned by extensionsFor to build the listing filter. Some extensions sit
     * in more than one list: ".wav" is in both the audio and stream lists, and ".3gp" in both the
     * video and stream lists.
     */
    private static final String[] IMAGE_EXTENSIONS = new String[]{".jpeg", ".gif", ".jpg", ".png"};
    private static final String[] DOC_EXTENSIONS = new String[]{".doc", ".docx", ".ppt", ".pptx", ".xls", ".xlsx", ".pdf"};
    private static final String[] DOC_AND_TEXT_EXTENSIONS = new String[]{".doc", ".docx", ".ppt", ".pptx", ".xls", ".xlsx", ".pdf", ".txt", ".log"};
    private static final String[] STREAM_EXTENSIONS = new String[]{".mpg", ".3gp", ".wav", ".h264", ".h263p"};
    private static final String[] FAX_EXTENSIONS = new String[]{".tiff", ".tif"};
    private static final String[] AUDIO_EXTENSIONS = new String[]{".mp3", ".wav"};
    private static final String[] VIDEO_EXTENSIONS = new String[]{".mp4", ".3gp", ".mkv", ".3gpp"};

    private static boolean dialogShowing = false;

    /**
     * Folders where files were picked, oldest first and capped at five by handleItemClick. show()
     * replaces this list with the one stored in preferences.
     */
    private ArrayList<String> recentPaths;
    /**
     * Stack with the newest entry at index 0. List clicks push "folderName|firstVisible|top"
     * entries, updateRootPath seeds it with plain segment names, and onPostExecute pops one entry
     * when restoreScroll is set.
     */
    private ArrayList<String> pathHistory;
    private ArrayList<String> filterNames;
    private RelativeLayout menuHolder;
    private ProgressBar loadingBar;
    /**
     * When true, and the filter is not All, the listing applies the extension filter.
     */
    private boolean filterActive;
    /**
     * Only chooses the filter button's label and visibility in show().
     */
    private boolean filterEnabled;
    private boolean showThumbnails;
    private boolean showHidden;
    private boolean ascendingOrder = true;
    /**
     * Set by the back key and by breadcrumb taps, and read once by the next list-view
     * onPostExecute to restore the scroll position.
     */
    private boolean restoreScroll;
    private boolean darkTheme = false;
    private SelectionMode selectionMode;
    private FileChooserCallback callback;
    private TextView optionsView;
    private SettingsDialog settingsDialog;
    private LinearLayout headerLayout;
    private RelativeLayout optionsLayout;
    private Button copyHereButton;
    private ListView fileListView;
    private ListView menuListView;
    private GridView gridView;
    private TextView emptyView;
    private TextView itemCountView;
    private TextView optionsCancelView;
    private Button filterButton;
    private Button recentButton;
    private ImageButton multiSelectButton;
    private ImageView settingsButton;
    private ImageView closeButton;
    private Spinner filterSpinner;
    /**
     * Folder being listed. Every navigation assigns it before calling reloadFiles.
     */
    private File currentDir;

    private LinearLayout optionsPanel = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm");

    /**
     * Filled by the background task. Click handlers index it by adapter position, so it must stay
     * in the same order the adapter shows.
     */
    private ArrayList<PickerItem> fileItems;
    private FileListAdapter listAdapter;
    private FileGridAdapter gridAdapter;
    /**
     * Folders of currentDir's parent, or of currentDir itself in folder mode. They are shown in
     * the side menu on large screens in landscape.
     */
    private ArrayList<PickerItem> siblingItems;
    private FileListAdapter menuAdapter;

    private SessionStore prefStore;
    /**
     * Static, so the session XML is read only on the first show() in the process. Later shows
     * reuse and update this copy.
     */
    private static FileSettings preferences;
    private HorizontalListView rootPathView;
    private ArrayList<RootPathItem> rootPathItems;
    private RootPathAdapter rootPathAdapter;
    /**
     * Absolute paths checked in multi-select. The list is created with the instance and show()
     * does not clear it, so a selection carries over between shows. The back key clears it.
     */
    private ArrayList<String> selectedPaths = new ArrayList<String>();

    private Activity activity;
    private Dialog dialog = null;

    private FilePopupMenu recentDialog = null;
    private FilterOption filterOption = null;
    private ViewMode viewMode = ViewMode.GridView;
    private FileComparator.SortMode sortKey = FileComparator.SortMode.Name;
    private String startPath = null;
    private int startIndex = 0;
    private String folderStartPath = null;

    /**
     * The listing in progress, if any. reloadFiles cancels it before starting a new one.
     */
    private FileLoadTask loadTask = null;
    /**
     * Shared 500 ms debounce for item clicks, long clicks and spinner selections. A value of -1
     * means nothing has been clicked yet.
     */
    private long lastClickTime = -1;
    /**
     * Set by dismiss. The background loops and every handler check it so they stop work after the
     * dialog closes.
     */
    private boolean closed = false;

    public FilePickerDialog(Activity activity) {
        this.activity = activity;
    }

    public static FilePickerDialog getInstance() {
        return currentInstance;
    }

    /**
     * selectionMode and filterOption should be set before this runs, because the header's buttons
     * and spinner are laid out from them.
     */
    public void show() {

        // Resets the per-show flags so a reused instance can report a new result.
        closed = false;
        callbackSent = false;

        if (recentPaths == null) {
            recentPaths = new ArrayList<String>();
        }

        prefStore = new SessionStore(activity);

        // Only on the first show: load the session XML, and if it fails to parse, fill in defaults
        // and save them at once so the next launch can load them.
        if (preferences == null) {

            preferences = new FileSettings();
            String sessionXml = prefStore.getSession();

            // Load the session
            if (!preferences.loadFromXml(sessionXml)) {

                // With null, this gives the configured start path if it is an existing directory,
                // or else the external storage root.
                preferences.setLastPath(resolveStartPath(null));
                preferences.setColor(true);
                preferences.setViewType(ViewMode.ListView);
                preferences.setSortType(FileComparator.SortMode.Name);
                preferences.setHidden(false);
                preferences.setSortAscending(true);
                preferences.setRender(true);

                // Save the session
                prefStore.saveSession(preferences);

            }
        }

        if (filterNames == null) {
            filterNames = new ArrayList<String>();
        }

        // The saved last path is re-checked, and a valid configured startPath still takes priority
        // over it.
        String startPath = preferences.getLastPath();
        startPath = resolveStartPath(startPath);

        currentDir = new File(startPath);

        recentPaths = preferences.getFilePaths();
        showHidden = preferences.isHidden();
        showThumbnails = preferences.isRender();
        viewMode = preferences.getViewType();
        ascendingOrder = preferences.isSortAscending();

        if (preferences.getSortType() != null)
            sortKey = preferences.getSortType();

        darkTheme = preferences.isColor();

        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.xml_file_picker_empty_view);
        headerLayout = (LinearLayout) dialog.findViewById(R.id.xfpevLlHeader);
        fileListView = (ListView) dialog.findViewById(R.id.xfpevLvFileList);
        gridView = (GridView) dialog.findViewById(R.id.xfpevGvFileList);
        menuListView = (ListView) dialog.findViewById(R.id.xfpevRlListMenu);
        rootPathView = (HorizontalListView) dialog.findViewById(R.id.xfpevhlvRootPath);
        recentButton = (Button) dialog.findViewById(R.id.xfpevRlBtnRecentFolder);
        optionsLayout = (RelativeLayout) dialog.findViewById(R.id.xfpevRlFilePickerOptions);
        filterButton = (Button) dialog.findViewById(R.id.xfpevBtnFilter);
        copyHereButton = (Button) dialog.findViewById(R.id.xfpevBtnCopyHere);
        filterSpinner = (Spinner) dialog.findViewById(R.id.xfpevSpFilterOption);
        emptyView = (TextView) dialog.findViewById(R.id.xfpevTvEmptyList);
        optionsCancelView = (TextView) dialog.findViewById(R.id.xfpevTvFileOptionsCancel);
        optionsView = (TextView) dialog.findViewById(R.id.xfpevTvFileOptions);
        multiSelectButton = (ImageButton) dialog.findViewById(R.id.xfpevIBtnMultiSelect);
        settingsButton = (ImageView) dialog.findViewById(R.id.xfpevIvSetting);
        closeButton = (ImageView) dialog.findViewById(R.id.xfpevIvClose);
        itemCountView = (TextView) dialog.findViewById(R.id.xfpevTvItemCount);
        menuHolder = (RelativeLayout) dialog.findViewById(R.id.xfpevRlMenuHolder);
        optionsPanel = (LinearLayout) dialog.findViewById(R.id.xfpevRlFileOptions);
        loadingBar = (ProgressBar) dialog.findViewById(R.id.xfpevRlPbListLoading);

        // Every view reports to this object, and the handlers tell the sources apart by view id.
        fileListView.setOnItemClickListener(this);
        gridView.setOnItemClickListener(this);
        menuListView.setOnItemClickListener(this);
        rootPathView.setOnItemClickListener(this);
        recentButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        copyHereButton.setOnClickListener(this);
        optionsCancelView.setOnClickListener(this);
        optionsView.setOnClickListener(this);
        multiSelectButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        filterSpinner.setOnItemSelectedListener(this);

        closeButton.setColorFilter(MainActivity.getThemeColor(true));
        settingsButton.setColorFilter(MainActivity.getThemeColor(true));

        fileListView.setEmptyView(emptyView);
        fileListView.setOnItemLongClickListener(this);
        fileListView.setBackgroundColor(activity.getResources().getColor(R.color.file_picker_list_bg));
        gridView.setBackgroundColor(activity.getResources().getColor(R.color.file_picker_list_bg));
        gridView.setEmptyView(emptyView);
        gridView.setOnItemLongClickListener(this);
        optionsPanel.setVisibility(View.GONE);

        // Folder mode shows the "copy here" button in place of the filter options and the settings
        // icon.
        if (selectionMode == SelectionMode.Folder_Select) {
            copyHereButton.setVisibility(View.VISIBLE);
            optionsLayout.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
        } else {

            filterSpinner.setVisibility(View.VISIBLE);
            copyHereButton.setVisibility(View.GONE);

            // Label order must follow FilterOption's ordinals, from All through Fax.
            if (filterNames.isEmpty()) {
                filterNames.add("All");
                filterNames.add("Images");
                filterNames.add("Audio");
                filterNames.add("Videos");
                filterNames.add("Documents");
                filterNames.add("Document Sharing");
                filterNames.add("Media Stream");
                filterNames.add("Fax");
            }

            ArrayAdapter filterArray = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, filterNames);
            filterArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            filterSpinner.setAdapter(filterArray);

            // A non-null filter option starts the listing filtered. With null, filterEnabled is
            // forced off, so the filter button stays hidden below.
            if (filterOption != null)
                filterActive = true;
            else
                filterEnabled = false;

            if (filterOption != null)
                filterSpinner.setSelection(filterOption.ordinal());

            if (filterEnabled) {
                filterButton.setText("Filter OFF");
                filterButton.setVisibility(View.VISIBLE);
            } else {
                filterButton.setText("Filter ON");
                filterButton.setVisibility(View.GONE);
            }

            // The spinner can be changed only when the caller passed All. A specific type keeps
            // the user locked to that type.
            if (filterOption == FilterOption.All)
                filterSpinner.setEnabled(true);
            else {
                filterSpinner.setEnabled(false);
            }

            if (filterOption == null)
                filterSpinner.setVisibility(View.GONE);

        }

        // At least two folders are needed for the recent menu; onClick checks the same threshold
        // again.
        if (recentPaths != null && recentPaths.size() >= 2) {
            recentButton.setVisibility(View.VISIBLE);
        } else {
            recentButton.setVisibility(View.GONE);
        }

        // The side menu of sibling folders appears only in landscape on large or xlarge screens.
        switch (activity.getResources().getConfiguration().orientation) {

            case Configuration.ORIENTATION_LANDSCAPE:
                if (isTabletLayout(activity))
                    menuHolder.setVisibility(View.VISIBLE);
                else
                    menuHolder.setVisibility(View.GONE);
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                menuHolder.setVisibility(View.GONE);
                break;
        }

        fileItems = new ArrayList<PickerItem>();
        siblingItems = new ArrayList<PickerItem>();
        pathHistory = new ArrayList<String>();

        // Restores the selection count and confirm button from paths kept since the previous show.
        if (!selectedPaths.isEmpty()) {
            itemCountView.setVisibility(View.VISIBLE);
            itemCountView.setText(selectedPaths.size() + " item(s)");
            multiSelectButton.setVisibility(View.VISIBLE);
        } else {
            itemCountView.setVisibility(View.GONE);
            multiSelectButton.setVisibility(View.GONE);
        }

        // Only the adapter for the current view mode is built here; onPostExecute creates the
        // other one lazily after a view switch.
        if (viewMode == ViewMode.ListView) {

            gridView.setVisibility(View.GONE);
            listAdapter = new FileListAdapter(activity, this, false, false, showThumbnails);
            fileListView.setAdapter(listAdapter);

        } else if (viewMode == ViewMode.GridView) {

            fileListView.setVisibility(View.GONE);
            gridAdapter = new FileGridAdapter(activity, showThumbnails);

            gridView.setAdapter(gridAdapter);

        }

        // A separate adapter backs the sibling-folder side menu. It must exist before the first
        // listing finishes, because onPostExecute writes into it.
        menuAdapter = new FileListAdapter(activity, this, false, true, showThumbnails);

        reloadFiles();
        menuListView.setAdapter(menuAdapter);

        dialogShowing = true;
        dialog.setOnKeyListener(this);
        // Back-out or outside-touch cancel reports an unconfirmed result, unless a result was
        // already sent.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface paramDialogInterface) {

                if (!callbackSent) {
                    callbackSent = true;
                    callback.onFileChosen(false, null, null);
                }

            }

        });

        updateHeaderColor();
        currentInstance = this;
        dialog.show();
    }

    // Use the configured start path, then the given path, if it is an existing directory; else the external storage root
    private String resolveStartPath(String path) {

        // A configured start path wins whenever it names an existing directory, whatever path is
        // passed in. For example, a start path of "/sdcard/Download" that exists is returned as
        // is.
        if (!TextUtils.isEmpty(startPath)) {
            File startDir = new File(startPath);
            if (startDir.exists() && startDir.isDirectory()) {
                return startDir.getAbsolutePath();
            }
        }

        // The given path is used only when the start path is empty or is not an existing
        // directory.
        if (!TextUtils.isEmpty(path)) {
            File dir = new File(path);
            if (dir.exists() && dir.isDirectory()) {
                return dir.getAbsolutePath();
            }
        }

        return externalRoot;
    }

    // Reload the list view based on the current directory
    private void reloadFiles() {

        // Hides the active list and shows the progress bar before the new listing starts.
        showLoading();

        // Cancelling the older task keeps a stale listing from overwriting the new one. A
        // cancelled AsyncTask does not run onPostExecute, and onPostExecute also checks
        // isCancelled.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // An AsyncTask instance can run only once, so each reload creates a new one.
        loadTask = new FileLoadTask();
        loadTask.execute();
    }

    // Show the loading progressbar
    private void showLoading() {

        // Clears the side menu data on the UI thread; doInBackground clears it again before
        // refilling.
        siblingItems.clear();

        // Portrait always hides the side menu. Landscape shows it only on large screens, and
        // onPostExecute hides it again if no siblings were found.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            menuHolder.setVisibility(View.GONE);
        } else if (isTabletLayout(activity)) {
            menuHolder.setVisibility(View.VISIBLE);
        }

        if (viewMode == ViewMode.ListView) {
            fileListView.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.GONE);
        }

        loadingBar.setVisibility(View.VISIBLE);
    }

    // Update the list view when configuration changes
    public void onConfigurationChanged(Configuration newConfig) {

        // The owning activity must forward configuration changes. Landscape reloads the listing so
        // the side menu gets filled.
        switch (newConfig.orientation) {

            case Configuration.ORIENTATION_PORTRAIT:
                menuHolder.setVisibility(View.GONE);
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                showLoading();
                reloadFiles();
                if (!siblingItems.isEmpty() && isTabletLayout(activity)) {
                    menuHolder.setVisibility(View.VISIBLE);
                }
                break;
        }

    }

    public void setStartIndex(int index) {
        this.startIndex = index;
    }

    /**
     * A non-null key means only the sort order changed. Null means the display settings changed:
     * hidden files, thumbnails, view switch and theme. Both cases are saved without touching the
     * last path, then the folder is relisted.
     */
    @Override
    public void onSettingsChanged(FileComparator.SortMode key, boolean ascendingOrder, boolean showHidden, boolean showThumbnail, boolean changeView, boolean darkTheme) {

        if (key != null) {
            this.ascendingOrder = ascendingOrder;
            sortKey = key;
        } else {

            this.showHidden = showHidden;
            this.showThumbnails = showThumbnail;

            // changeView flips between list and grid, whichever is current. The adapter for the
            // new mode is built in onPostExecute if it is missing.
            if (changeView) {

                if (viewMode == ViewMode.ListView) {
                    fileListView.setVisibility(View.GONE);
                    viewMode = ViewMode.GridView;
                    gridView.setVisibility(View.VISIBLE);
                } else {
                    gridView.setVisibility(View.GONE);
                    viewMode = ViewMode.ListView;
                    fileListView.setVisibility(View.VISIBLE);
                }
            }

            this.darkTheme = darkTheme;
            updateHeaderColor();
        }

        savePreferences(false);
        reloadFiles();
    }

    /**
     * Sets file mode, the filter type and the callback that receives the pick.
     */
    public void openForFileSelect(FilterOption filterOption, FileChooserCallback callback) {

        selectionMode = SelectionMode.File_Select;
        filterEnabled = false;
        this.filterOption = filterOption;
        this.callback = callback;

    }

    public void setStartPath(String startPath) {
        this.startPath = startPath;
    }

    // Clear thumbnails
    @Override
    public void onCacheCleared() {

        if (listAdapter != null) {
            listAdapter.clearThumbnails();
        }

        if (gridAdapter != null) {
            gridAdapter.clearThumbnails();
        }

    }

    // Add the selected file to global list(for Multi-Select)
    @Override
    public void onItemChecked(int position) {

        // An item's selected flag is its checked state. A checked path is added only once; an
        // unchecked one is removed.
        if (fileItems.get(position).isSelected()) {

            if (!selectedPaths.contains(fileItems.get(position).getFile().toString())) {
                selectedPaths.add(fileItems.get(position).getFile().toString());
            }

        } else if (!fileItems.get(position).isSelected()) {
            selectedPaths.remove(fileItems.get(position).getFile().toString());
        }

        if (selectedPaths.isEmpty()) {
            itemCountView.setVisibility(View.GONE);
            multiSelectButton.setVisibility(View.GONE);
        } else {
            itemCountView.setVisibility(View.VISIBLE);
            itemCountView.setText(selectedPaths.size() + " item(s)");
            multiSelectButton.setVisibility(View.VISIBLE);
        }
    }

    // Set the current directory to the path selected from menu
    @Override
    public void onPopupItemSelected(String path) {
        // Opening a folder from the recent menu sets it as the current folder and relists it.
        currentDir = new File(path);
        reloadFiles();
    }

    @Override
    public void onNothingSelected(AdapterView<?> paramAdapterView) {

    }

    /**
     * Sets folder mode; the folder is then picked with "copy here" or by a long press.
     */
    public void openForFolderSelect(String startPath) {

        folderStartPath = startPath;
        selectionMode = SelectionMode.Folder_Select;

    }

    public boolean isShowing() {
        return dialog != null ? dialog.isShowing() : false;
    }

    /**
     * Sets closed first so running loops and handlers stop, then cancels the listing and the
     * adapters' thumbnail loading. A cancel is reported only if no result went out and a callback
     * is still set. Each step checks for null, so the method can be called again.
     */
    public void dismiss() {

        closed = true;

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (listAdapter != null) {
            listAdapter.cancelLoading();
            listAdapter = null;
        }

        if (gridAdapter != null) {
            gridAdapter.cancelLoading();
            gridAdapter = null;
        }

        if (settingsDialog != null) {
            settingsDialog.dismissDialog();
            settingsDialog = null;
        }

        if (dialog != null) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            dialog = null;
        }

        dialogShowing = false;

        if (!callbackSent && callback != null) {
            callbackSent = true;
            callback.onFileChosen(false, null, null);
        }

    }

    public boolean isDarkTheme() {
        return darkTheme;
    }

    /**
     * In dark theme the header takes MainActivity's theme color; otherwise it takes the app's
     * primary color.
     */
    private void updateHeaderColor() {

        (darkTheme ? headerLayout : headerLayout).setBackgroundColor(darkTheme ? MainActivity.getThemeColor(false) : activity.getResources().getColor(R.color.colorPrimary));
    }

    /**
     * The unit index is the whole part of log base 1024. For example, 1536 gives 1.06, then 1, so
     * 1536 / 1024 = 1.5 and the result is "1.5 KB". 500 gives index 0, so "500 Bytes". Zero or a
     * negative size gives "0 KB".
     */
    public static String formatSize(long size) {

        if (size <= 0)
            return "0 KB";

        final String[] units = new String[]{"Bytes", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * A file shows its size. A folder shows its entry count, or "No items" when listFiles returns
     * null, for example when the folder can't be read.
     */
    private String describeFile(File file) {

        String noItem = "No items";
        String sizeInfo = "";

        if (file.isFile()) {

            long fileSize = file.length();
            sizeInfo = formatSize(fileSize);

        } else {
            sizeInfo = file.listFiles() != null ? file.listFiles().length + " items" : noItem;
        }

        return sizeInfo;
    }

    /**
     * File.lastModified returns 0 for a missing file, which formats as the epoch date.
     */
    private String formatDate(File file) {

        long date = file.lastModified();
        return dateFormat.format(date);

    }

    /**
     * Counts the large and xlarge screen size buckets as tablet layouts.
     */
    private boolean isTabletLayout(Context context) {

        boolean xlargeScreen = (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        boolean largeScreen = (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

        return largeScreen || xlargeScreen;
    }

    /**
     * Set once a confirmed or cancelled result has been reported, so the other close paths skip
     * their own report.
     */
    private boolean callbackSent = false;

    @Override
    public void onClick(View view) {

        // Clicks that arrive after dismiss are ignored.
        if (closed)
            return;

        switch (view.getId()) {

            case R.id.xfpevIvClose:
                dismiss();
                break;

            // Confirms a multi-selection with the whole path list. With nothing selected it
            // returns without closing.
            case R.id.xfpevIBtnMultiSelect:

                multiSelectButton.setVisibility(View.GONE);

                if (!selectedPaths.isEmpty()) {

                    if (!callbackSent) {
                        callbackSent = true;
                        callback.onFileChosen(true, null, selectedPaths);
                    }

                } else
                    return;

                dismiss();
                break;

            // Reports the folder being shown. The callback is then cleared so dismiss cannot
            // report a cancel as well.
            case R.id.xfpevBtnCopyHere:

                callbackSent = true;
                if (callback != null)
                    callback.onFileChosen(true, currentDir.getAbsolutePath(), null);
                callback = null;
                dismiss();

                break;

            // The settings dialog is offered the view mode that is not current, as the one to
            // switch to.
            case R.id.xfpevIvSetting:

                if (settingsDialog == null) {
                    settingsDialog = new SettingsDialog();
                }

                settingsDialog.setColorThemeEnabled(darkTheme);

                if (viewMode == ViewMode.ListView)
                    settingsDialog.show(activity, this, showHidden, showThumbnails, ascendingOrder, ViewMode.GridView, sortKey.ordinal());
                else
                    settingsDialog.show(activity, this, showHidden, showThumbnails, ascendingOrder, ViewMode.ListView, sortKey.ordinal());

                break;

            case R.id.xfpevRlBtnRecentFolder:

                // Same two-folder minimum that decides the button's visibility in show().
                if (recentPaths.size() < 2) {
                    return;
                }

                if (recentDialog == null) {
                    recentDialog = new FilePopupMenu();
                }

                recentDialog.show(activity, recentButton, this, recentPaths);
                break;

            // Toggles whether the listing applies the extension filter and relists. The label
            // names the action the next press takes.
            case R.id.xfpevBtnFilter:

                if (filterActive) {
                    filterActive = false;
                    filterOption = (FilterOption) filterSpinner.getSelectedItem();
                    reloadFiles();
                    filterButton.setText("Filter ON");
                } else {
                    filterActive = true;
                    reloadFiles();
                    filterButton.setText("Filter OFF");
                }
                break;

            // Both the options label and its cancel label close the options panel.
            case R.id.xfpevTvFileOptions:
            case R.id.xfpevTvFileOptionsCancel:
                optionsPanel.setVisibility(View.GONE);
                break;

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Any exception from a click is swallowed, so a failed tap leaves the current listing as
        // it was.
        try {

            if (closed)
                return;

            if (lastClickTime != -1) {

                // Taps within 500 ms of the last click, long click or spinner change are dropped.
                if (System.currentTimeMillis() - lastClickTime < 500) {
                    return;
                }

            }

            lastClickTime = System.currentTimeMillis();

            switch (parent.getId()) {

                // Records the scroll state for the back key, for example "Music|12|-40", then
                // falls through with no break into the grid case, so both views share
                // handleItemClick.
                case R.id.xfpevLvFileList:

                    String currentPos = currentDir.getName() + "|" + fileListView.getFirstVisiblePosition() + "|" + fileListView.getChildAt(0).getTop();
                    pathHistory.add(0, currentPos);

                case R.id.xfpevGvFileList:

                    handleItemClick(view, position);
                    break;

                case R.id.xfpevRlListMenu:

                    // Ignores taps on the side menu while it has no data.
                    if (siblingItems.isEmpty())
                        break;

                    File sibling = siblingItems.get(position).getFile();

                    // While a listing is running, a tap on the folder already loading is ignored;
                    // any other folder cancels it.
                    if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {

                        if (currentDir.toString().equals(sibling.toString()))
                            return;

                        loadTask.cancel(true);
                        loadTask = null;
                    }

                    currentDir = sibling;
                    reloadFiles();
                    break;

                case R.id.xfpevhlvRootPath:

                    // Trims the newest history entries so the remaining ones line up with
                    // breadcrumb positions. For example, with 3 entries and position 1,
                    // removeIndex is 1 and one entry is dropped.
                    if (pathHistory.size() > position) {
                        int removeIndex = pathHistory.size() - position - 1;
                        pathHistory.subList(0, removeIndex).clear();
                        restoreScroll = true;
                    }

                    String rootName = rootPathItems.get(position).getLabel();
                    Environment.getExternalStorageDirectory().getParent().contains(rootName);
                    String parentPath = currentDir.toString();
                    // The target folder is built from the breadcrumb segments up to and
                    // including the tapped one. For example, "/storage/emulated/0/Music" with
                    // "emulated" tapped gives "/storage/emulated".
                    StringBuilder pathBuilder = new StringBuilder();
                    for (int i = 0; i <= position; i++) {
                        pathBuilder.append("/").append(rootPathItems.get(i).getLabel());
                    }
                    // The root breadcrumb label "/" maps straight to "/".
                    String targetPath = "/".equals(rootName) ? "/" : pathBuilder.toString();

                    // Same rule as the side menu: a running load of the same target is left alone,
                    // and any other target cancels it.
                    if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {

                        if (currentDir.toString().equals(targetPath))
                            return;

                        loadTask.cancel(true);
                        loadTask = null;
                    }

                    currentDir = new File(targetPath);
                    reloadFiles();
                    break;

            }

        } catch (Exception ex) {
        }
    }

    // Add or remove item checkpoints for multi-select
    private void toggleSelection(int position, View view) {

        if (!fileItems.get(position).isSelected()) {

            if (!fileItems.get(position).getFile().isDirectory()) {
                fileItems.get(position).setSelected(true);
            }

        } else {
            fileItems.get(position).setSelected(false);
        }

        CheckBox cbSelect = view.findViewById(R.id.xfpitRlCbSelect);
        cbSelect.setChecked(fileItems.get(position).isSelected());

        if (selectedPaths.isEmpty()) {
            itemCountView.setVisibility(View.GONE);
            multiSelectButton.setVisibility(View.GONE);
        } else {
            itemCountView.setVisibility(View.VISIBLE);
            itemCountView.setText(selectedPaths.size() + " item(s)");
            multiSelectButton.setVisibility(View.VISIBLE);
        }

    }

    // Handle file, folder selection
    private void handleItemClick(View view, int position) {

        File picked = fileItems.get(position).getFile();

        if (picked.isFile() && selectionMode == SelectionMode.File_Select) {

            if (!recentPaths.contains(currentDir.getAbsolutePath())) {

                if (recentPaths.size() == 5) {
                    recentPaths.remove(0);
                }

                recentPaths.add(currentDir.getAbsolutePath());
            }

            savePreferences(true);
            callback.onFileChosen(true, picked.getAbsolutePath(), null);
            callback = null;
            dismiss();

        } else if (picked.isDirectory() || selectionMode == SelectionMode.Multi_Select) {

            if (selectedPaths.isEmpty() && picked.isDirectory()) {

                currentDir = picked;
                reloadFiles();

            } else {
                toggleSelection(position, view);
            }
        }

    }

    // Save the preferences
    private void savePreferences(boolean savePath) {

        if (savePath) {
            preferences.setLastPath(currentDir.getAbsolutePath());
        }

        preferences.setHidden(showHidden);
        preferences.setRender(showThumbnails);
        preferences.setViewType(viewMode);
        preferences.setSortType(sortKey);
        preferences.setFilePaths(recentPaths);
        preferences.setColor(darkTheme);
        preferences.setSortAscending(ascendingOrder);

        prefStore.saveSession(preferences);
    }

    /**
     * Splits the path without its leading slash into breadcrumb labels. For example,
     * "/storage/emulated/0" gives "storage", "emulated" and "0". At the root only "/" is shown. A
     * new adapter is set each time.
     */
    private void updateRootPath(String path, boolean rootPath) {

        String rootPathName = null;

        if (rootPathItems == null) {
            rootPathItems = new ArrayList<RootPathItem>();
        }

        if (!rootPathItems.isEmpty()) {
            rootPathItems.clear();
        }

        if (rootPath) {
            rootPathItems.add(new RootPathItem(R.drawable.filepicker_rootpath_arrow, "/"));
        } else {
            rootPathName = path.substring(1, path.length());
            String[] rootPathArray = rootPathName.split("/");
            for (String rootPathItem : rootPathArray) {
                rootPathItems.add(new RootPathItem(R.drawable.filepicker_rootpath_arrow, rootPathItem));
            }
        }

        rootPathAdapter = new RootPathAdapter(activity);
        rootPathView.setAdapter(rootPathAdapter);
        rootPathAdapter.setItems(rootPathItems);
        rootPathAdapter.notifyDataSetChanged();

        // Seeds an empty history with the segment names, newest first, and then drops the current
        // folder. "/storage/emulated/0" gives 0, emulated, storage, then emulated, storage. This
        // keeps the entry count at depth minus one, matching the breadcrumb trimming.
        if (pathHistory.isEmpty() && rootPathName != null) {

            for (String rootPathItem : rootPathName.split("/")) {
                pathHistory.add(0, rootPathItem);
            }

            pathHistory.remove(0);
        }

    }

    /**
     * Always consumes the event, so a long press never also fires a click. In folder mode a
     * long-pressed folder is picked; in multi-select mode the item is toggled.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if (closed)
            return true;

        if (lastClickTime != -1) {

            if (System.currentTimeMillis() - lastClickTime < 500) {
                return true;
            }

        }

        lastClickTime = System.currentTimeMillis();

        if (fileItems.isEmpty())
            return true;

        File picked = fileItems.get(position).getFile();

        if (picked.isDirectory() && selectionMode == SelectionMode.Folder_Select) {

            if (!callbackSent && callback != null) {
                callbackSent = true;
                callback.onFileChosen(true, picked.getAbsolutePath(), null);
            }

            savePreferences(true);
            dismiss();

        } else if (selectionMode == SelectionMode.Multi_Select) {
            toggleSelection(position, view);
        }

        return true;
    }

    /**
     * Maps the spinner position back to a filter by ordinal and relists. It shares the click
     * debounce.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (closed)
            return;

        if (lastClickTime != -1) {

            if (System.currentTimeMillis() - lastClickTime < 500) {
                return;
            }

        }

        lastClickTime = System.currentTimeMillis();

        filterOption = FilterOption.values()[position];
        reloadFiles();
    }

    // Handle back button click event
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        if ((event.getAction() != KeyEvent.ACTION_DOWN) || (keyCode != KeyEvent.KEYCODE_BACK)) {
            return false;
        }

        currentDir.toString().equals(Environment.getExternalStorageDirectory().getAbsolutePath());

        selectedPaths.clear();
        multiSelectButton.setVisibility(View.GONE);
        itemCountView.setVisibility(View.GONE);

        File parent = currentDir.getParentFile();

        if (parent != null) {
            restoreScroll = true;
            currentDir = parent;
            reloadFiles();
        } else {
            dismiss();
        }

        return true;

    }

    /**
     * One breadcrumb segment: the folder name and its arrow icon.
     */
    public class RootPathItem {

        private int iconRes;
        private String label;

        public RootPathItem(int iconRes, String label) {
            this.iconRes = iconRes;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public int getIconRes() {
            return iconRes;
        }

    }

    /**
     * Keeps its own list, filled by copying in setItems, so when updateRootPath later clears its
     * own list this adapter keeps its rows.
     */
    public class RootPathAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        protected List<RootPathItem> items;

        RootPathAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            if (this.items == null) {
                this.items = new ArrayList<RootPathItem>();
            }

        }

        public RootPathItem getItemAt(int position) {
            return items.get(position);
        }

        public void setItems(List<RootPathItem> items) {
            if (!this.items.isEmpty()) {
                this.items.clear();
            }

            this.items.addAll(items);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return getItemAt(position);
        }

        public long getItemId(int position) {
            return items.get(position).getIconRes();
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            RootPathViewHolder holder;

            if (convertView == null) {
                holder = new RootPathViewHolder();
                convertView = inflater.inflate(R.layout.xml_file_picker_rootpath_item, parent, false);
                holder.label = (TextView) convertView.findViewById(R.id.xfpriTvRootPath);
                holder.arrow = (ImageView) convertView.findViewById(R.id.xfpritIvArrow);
                holder.arrow.setColorFilter(MainActivity.getThemeColor(true));
                convertView.setTag(holder);
            } else {
                holder = (RootPathViewHolder) convertView.getTag();
            }

            RootPathItem item = items.get(position);
            holder.label.setText(item.getLabel());

            // Compares by reference, so only the final item hides its arrow, even when two
            // segments share a label.
            if (items.get(position) == items.get(items.size() - 1)) {
                holder.arrow.setVisibility(View.GONE);
            } else {
                holder.arrow.setVisibility(View.VISIBLE);
            }

            holder.arrow.setImageResource(item.getIconRes());

            return convertView;
        }

        private class RootPathViewHolder {
            TextView label;
            ImageView arrow;
        }
    }

    /**
     * doInBackground fills fileItems and siblingItems off the UI thread; onPostExecute then
     * publishes them to the breadcrumb, the views and the side menu.
     */
    private class FileLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * True when currentDir has no parent. The breadcrumb then shows only "/", no siblings are
         * listed and scroll restore is skipped.
         */
        private boolean rootReached;

        /**
         * A null type marks a directory.
         */
        private int iconFor(FilePickerUtils.FileType type) {

            if (type == null)
                return R.drawable.filepicker_folder_icon;

            switch (type) {

                case image:
                    return R.drawable.filepicker_image_icon;

                case video:
                    return R.drawable.filepicker_video_icon;

                case audio:
                    return R.drawable.filepicker_audio_icon;

                default:
                    return R.drawable.filepicker_file_icon;
            }
        }

        /**
         * Uses the top-level MIME part, so "image/png" gives "image". An empty MIME type counts as
         * a plain file, and application types count as plain files except ".apk". Directories
         * return null.
         */
        private FilePickerUtils.FileType typeOf(File file) {

            if (file.isFile()) {

                String mime = FilePickerUtils.getMimeType(file.getAbsolutePath());

                if (mime.isEmpty())
                    return FilePickerUtils.FileType.file;

                FilePickerUtils.FileType type = FilePickerUtils.parseFileType(mime.substring(0, mime.indexOf("/")));

                return (type == FilePickerUtils.FileType.application && !file.getAbsolutePath().endsWith(".apk")) ? FilePickerUtils.FileType.file : type;

            } else {
                return null;
            }

        }

        /**
         * Drops hidden entries unless showHidden is set, and drops non-folders when onlyFolders is
         * set. It then sorts with sortKey, reverses for descending and appends PickerItems to
         * target. A null or empty array adds nothing, and closed stops the work early.
         */
        private void collectFiles(File[] files, ArrayList<PickerItem> target, boolean ascending, boolean onlyFolders) {

            ArrayList<File> sortedFiles = new ArrayList<File>();

            if (!(files == null || files.length <= 0)) {

                for (File file : files) {

                    if (closed)
                        break;

                    if (file.isHidden() && !showHidden)
                        continue;

                    if (!onlyFolders) {
                        sortedFiles.add(file);
                    } else if (file.isDirectory()) {
                        sortedFiles.add(file);
                    }

                }

                if (!closed) {
                    Collections.sort(sortedFiles, new FileComparator(sortKey));

                    if (!ascending)
                        Collections.reverse(sortedFiles);
                }

                for (File file : sortedFiles) {

                    if (closed)
                        break;

                    boolean selected = false;

                    // Restores the checked state for paths selected in an earlier listing.
                    if (!selectedPaths.isEmpty()) {
                        selected = selectedPaths.contains(file.getAbsolutePath());

                        if (selected) {
                            selectedPaths.remove(file.getName());
                        }

                    }

                    FilePickerUtils.FileType type = typeOf(file);

                    // Thumbnails are asked for on images, videos and apk files only.
                    boolean showThumb = type == FilePickerUtils.FileType.image ||
                            type == FilePickerUtils.FileType.video ||
                            type == FilePickerUtils.FileType.application;

                    target.add(new PickerItem(file,
                            describeFile(file),
                            formatDate(file),
                            type,
                            iconFor(type),
                            showThumb,
                            selected));

                }

            }
        }

        /**
         * Maps the filter to its extension list. It is called only when the filter is not All.
         */
        private String[] extensionsFor() {

            switch (filterOption) {

                case FtImage:
                    return IMAGE_EXTENSIONS;

                case FtVideo:
                    return VIDEO_EXTENSIONS;

                case FtAudio:
                    return AUDIO_EXTENSIONS;

                case Docs:
                    return DOC_AND_TEXT_EXTENSIONS;

                case DocShare:
                    return DOC_EXTENSIONS;

                case Fax:
                    return FAX_EXTENSIONS;

                case Streaming:
                    return STREAM_EXTENSIONS;

                default:
                    return null;

            }

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Any exception ends the listing quietly, and the lists keep whatever was added before
            // it.
            try {

                fileItems.clear();
                siblingItems.clear();

                if (currentDir == null)
                    return null;

                // Folder mode lists only folders of currentDir, in both the main view and the side
                // menu, and skips the parent.
                if (selectionMode == SelectionMode.Folder_Select) {
                    File[] allEntries = currentDir.listFiles();
                    collectFiles(allEntries, fileItems, ascendingOrder, true);
                    collectFiles(allEntries, siblingItems, ascendingOrder, true);
                    return null;
                }

                File[] directoryList;

                if (filterActive && filterOption != FilterOption.All) {
                    directoryList = currentDir.listFiles(new ExtensionFilter(extensionsFor()));
                } else {
                    directoryList = currentDir.listFiles();
                }

                collectFiles(directoryList, fileItems, ascendingOrder, false);

                // At the root there is no parent whose folders could be listed as siblings.
                if (currentDir.getParent() == null) {
                    rootReached = true;
                    return null;
                }

                File[] parentEntries = new File(currentDir.getParent()).listFiles();
                collectFiles(parentEntries, siblingItems, ascendingOrder, true);

            } catch (Exception ex) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Results that arrive after a cancel or a close, or with no folder, are dropped.
            if (isCancelled() || closed || currentDir == null)
                return;

            // Update the root path
            updateRootPath(currentDir.toString(), rootReached);
            rootPathAdapter.notifyDataSetChanged();

            if (viewMode == ViewMode.ListView) {

                // Rebuilt here after dismiss nulled it or a view switch left it missing.
                if (listAdapter == null) {
                    listAdapter = new FileListAdapter(activity, FilePickerDialog.this, false, false, showThumbnails);
                }

                listAdapter.updateItems(fileItems);
                fileListView.setAdapter(listAdapter);
                listAdapter.setThumbnailsEnabled(showThumbnails);
                listAdapter.notifyDataSetChanged();

                fileListView.setVisibility(View.VISIBLE);

                if (restoreScroll && !rootReached && pathHistory.size() != 0) {

                    // Pops the newest history entry. It is applied only if it has three parts and
                    // names this folder, so plain names seeded by updateRootPath are discarded.
                    // "Music|12|-40" on returning to Music puts item 12 at -40 px, posted so it
                    // runs after layout.
                    final String[] position = pathHistory.remove(0).split("\\|");

                    if (position.length > 2 && position[0].equals(currentDir.getName())) {

                        fileListView.post(new Runnable() {

                            @Override
                            public void run() {

                                int index = Integer.parseInt(position[1]);
                                int top = Integer.parseInt(position[2]);

                                fileListView.setSelectionFromTop(index, top);
                            }

                        });

                    }

                    // Cleared even when nothing was restored, so a later listing does not pop
                    // history.
                    restoreScroll = false;
                }

            } else if (viewMode == ViewMode.GridView) {

                if (gridAdapter == null) {
                    gridAdapter = new FileGridAdapter(activity, showThumbnails);
                }

                gridAdapter.updateItems(fileItems);
                gridView.setAdapter(gridAdapter);
                gridAdapter.setThumbnailsEnabled(showThumbnails);
                gridAdapter.notifyDataSetChanged();

                gridView.setVisibility(View.VISIBLE);
            }

            if (!siblingItems.isEmpty()) {

                menuAdapter.updateItems(siblingItems);
                menuAdapter.notifyDataSetChanged();

            } else {
                // With no siblings the side menu is hidden, even on large screens.
                menuHolder.setVisibility(View.GONE);
            }

            loadingBar.setVisibility(View.GONE);

        }

    }

}
