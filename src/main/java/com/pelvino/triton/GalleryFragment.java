/*
 * Shows chat attachments as a grid of thumbnails and opens the one that is tapped. On each start
 * the fragment attaches one adapter to the grid and starts a background MediaListLoader. The
 * loader reads the contact set by setFolderFromEvent, or every chat when none is set. Results come
 * back through onResult, which keeps only readable files and passes them to the adapter. Stopping
 * cancels the loader and empties the list and the adapter, so each start reloads from scratch. A
 * tapped image opens the viewer with every loaded image and its own position, while other types go
 * by path.
 */
package com.pelvino.triton;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.MediaStorage;
import com.pelvino.triton.apputils.ScreenUtils;
import com.mursal.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends PageFragment implements MediaListLoader.LoadCallback {
    private static final String      TAG = "ai"; //$NON-NLS-1$
    /**
     * Last attached fragment, replaced on each onAttach.
     */
    private static GalleryFragment   instance;
    /**
     * Chat whose attachments are listed; null means every chat. Its display name becomes the
     * header title in onStart.
     */
    private ChatData.Contact                  folder = null;
    /**
     * Passed to the loader with the folder; the loader reads it only when no folder is set, to
     * choose media (true) or plain files (false).
     */
    private boolean                  includeAll;
    private int                      columnCount = 3;
    private GalleryAdapter           adapter = null;
    private GridView                 gridView;
    /**
     * Readable items from the latest result, the same list handed to the adapter, so collectImages
     * sees exactly what the grid shows.
     */
    private List<ChatData.AttachmentItem> items = new ArrayList<ChatData.AttachmentItem>();
    /**
     * Position of the tapped image within the list built by collectImages; becomes the viewer's
     * start index.
     */
    private int                      selectedIndex;
    private MediaListLoader          loader = null;

    public GalleryFragment() {
        this.page = ChatData.Screen.Gallery;
    }

    @Override 
    public void onAttach(Activity activity) {
      setInstance(this);
      super.onAttach(activity);
    }

    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_fragment, container, false);        
        gridView = (GridView) view.findViewById(R.id.gfGridView);

        updateColumnCount();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatData.AttachmentItem item = (ChatData.AttachmentItem)parent.getItemAtPosition(position);
                ChatData.ShareItem share = new ChatData.ShareItem();

                // Images go to the viewer with the whole image set and the tapped one's index;
                // video and audio go by path alone; any other type is handed to AppUtils.openFile
                // and returns before the viewer is shown.
                switch(item.type) {
                    case Image:
                        ArrayList<ChatData.AttachmentItem> images = collectImages(item);
                        share.type = ChatData.ShareType.Image;
                        share.attachments = images;
                        // Must come after collectImages, which sets selectedIndex as a side
                        // effect.
                        share.startIndex = selectedIndex;
                        break;
                    case Video:
                        share.type = ChatData.ShareType.Video;
                        share.path = item.localPath;
                        break;
                    case Audio:
                        share.type = ChatData.ShareType.Audio;
                        share.path = item.localPath;
                        break;
                    default:
                        AppUtils.openFile(getActivity(), item.localPath);
                        return;
                }
                MainActivity.getInstance().showScreen(ChatData.Screen.MediaViewer, share);
            }
        });
        gridView.setBackgroundColor(MainActivity.getSecondaryColor());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no folder the header is left as it is.
        if (folder != null) {
            MainActivity.getInstance().resetHeader(R.drawable.ic_menu_back, true, folder.displayName, null);
        }
        // Runs on every start because onStop clears the list; the adapter itself is created only
        // once and kept across stops.
        setupAdapter();
    }

    @Override 
    public void onStop() {
        super.onStop();
        stopLoading();
    }

    public void setFolderFromEvent(Object folder) {
        if (folder instanceof ChatData.Contact) {
            this.folder = (ChatData.Contact)folder;
            this.folder.normalizeFields();
        }
    }

    public void setIncludeAll(boolean includeAll) {
        this.includeAll = includeAll;
    }

    private static void setInstance(GalleryFragment instance) {
        GalleryFragment.instance = instance;
    }

    private void setupAdapter() {
        if (adapter == null) {
            adapter = new GalleryAdapter(getActivity());
            adapter.setColumns(columnCount);
        }
        gridView.setAdapter(adapter);
        startLoading();
    }

    /**
     * Portrait: normal/small gives 2, large gives 3, any other 4. Landscape: normal/small gives 3,
     * large 6, any other 8. For example, a landscape screen that is neither normal/small nor large
     * gets 8. Needs gridView set, so it runs after findViewById.
     */
    private void updateColumnCount() {
        if (ScreenUtils.getScreenSize().isPortrait()) {
            if (ScreenUtils.isNormalOrSmall) {
                columnCount = 2;
            }
            else if ( !ScreenUtils.isLarge) {
                columnCount = 4;
            }
            else {
                columnCount = 3;
            }
        }
        else {
            if ( !ScreenUtils.isNormalOrSmall) {
                if (ScreenUtils.isLarge) {
                    columnCount = 6;
                }
                else {
                    columnCount = 8;
                }
            }
            else {
                columnCount = 3;
            }
        }
        gridView.setNumColumns(columnCount);
    }

    /**
     * Asks any earlier loader to stop before making a new one. The folder and includeAll are set
     * before execute because the loader reads them in the background.
     */
    private void startLoading() {
        if (loader != null) {
            loader.cancel(true);
            loader = null;
        }
        loader = new MediaListLoader(this);
        loader.setFilter(ChatData.AttachmentType.Image, null);
        loader.setFolder(folder, includeAll);
        loader.execute();
    }

    /**
     * Also empties the list and adapter, so a stopped fragment holds no items until the next load.
     */
    private void stopLoading() {
        if (loader != null) {
            loader.cancel(true);
            loader = null;
        }
        items.clear();
        if (adapter != null) {
            adapter.clear();
        }
    }

    /**
     * Gathers every image from the loaded items in their order, then sets selectedIndex to the
     * position of the image with the same path. With duplicate paths the last match wins; with no
     * match selectedIndex keeps its earlier value. Example: items [image a, video, image b],
     * tapping b gives [a, b] and index 1.
     */
    private ArrayList<ChatData.AttachmentItem> collectImages(ChatData.AttachmentItem image) {
        ArrayList<ChatData.AttachmentItem> result = new ArrayList<ChatData.AttachmentItem>();

        for(int i=0; i < items.size(); i++) {
            ChatData.AttachmentItem item = items.get(i);
            if (item.type == ChatData.AttachmentType.Image) {
                result.add(item);
            }
        }

        for(int i=0; i < result.size(); i++) {
            if (image.localPath.equals(result.get(i).localPath)) {
                selectedIndex = i;
            }
        }

        return result;
    }

    @Override
    public void onResult(boolean complete, boolean cancelled, List<ChatData.AttachmentItem> items) {
        if (items == null) {
            return;
        }

        this.items.clear();

        if ( !cancelled) {
            for(int i=0; i < items.size(); i++) {
                ChatData.AttachmentItem item = items.get(i);
                if (MediaStorage.isReadableFile(item.localPath)) {
                    this.items.add(item);
                }
            }
        }
        this.adapter.setItems(this.items);
    }

}
