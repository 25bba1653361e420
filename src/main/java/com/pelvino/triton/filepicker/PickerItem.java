/*
 * Carries one file's data for a picker list: the File, its name and path strings, its
 * FilePickerUtils.FileType, a drawable resource id and the thumbnail and selection flags, passed
 * to the constructor in field order.
 */
package com.pelvino.triton.filepicker;

import java.io.File;

/**
 * A picker row. Only selected can change after construction; showThumbnail, iconRes and the rest stay as
 * given.
 */
public class PickerItem {

    private File file;
    private String name;
    private String path;
    private FilePickerUtils.FileType type;
    private int iconRes;
    private boolean showThumbnail;
    private boolean selected;

    public PickerItem(File _file, String _name, String _path, FilePickerUtils.FileType _type, int _iconRes, boolean _showThumbnail, boolean _isSelected) {
        file = _file;
        name = _name;
        path = _path;
        type = _type;
        iconRes = _iconRes;
        showThumbnail = _showThumbnail;
        selected = _isSelected;
    }

    /**
     * Changes this object in place, so every holder of the item sees the new selection.
     */
    public void setSelected(boolean sel) {
        selected = sel;
    }

    public boolean showsThumbnail() {
        return showThumbnail;
    }

    public FilePickerUtils.FileType getType() {
        return type;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * Returns an empty string rather than any field, so printing an item shows none of its data.
     */
    @Override
    public String toString() {
        return "";
    }
}
