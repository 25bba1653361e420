/*
 * Describes one sticker (its asset file name, a local copy and a thumbnail) and keeps a shared
 * static catalogue of them. Stickers travel as text paths: toPath prepends STICKER_PREFIX to the
 * Base64 form of resId, and fromPath maps any prefixed path back to the first catalogue entry. The
 * catalogue is built once at class load. Entries without readable local files get null paths,
 * which StickerPicker's loader later fills in.
 */
package com.pelvino.triton.drawing;

import com.pelvino.triton.MainActivity;
import com.pelvino.triton.apputils.AppUtils;
import com.pelvino.triton.apputils.MediaStorage;

import java.util.ArrayList;
import java.util.List;

public class Sticker {
    public String name;
    public String type;
    public String resId;
    public String path;
    public String thumbPath;
    public boolean isGif;
    // shown for a sticker message in chat previews
    public String label = "Sticker";
    public static List<Sticker> stickers = new ArrayList<Sticker>();

    public Sticker(String name, String type, String resId, String path, String thumbPath) {
        this.name = name;
        // Case-insensitive, so "wave.GIF" counts as a GIF.
        this.isGif = name.toLowerCase().endsWith(".gif");
        this.type = type;
        this.resId = resId;
        this.path = path;
        this.thumbPath = thumbPath;
    }

    /**
     * Built once at class load from a MainActivity string and the "_app_stickers]" tail;
     * isStickerPath, fromPath and toPath all use it.
     */
    private final static String STICKER_PREFIX = "[" + MainActivity.getString2(1) + "_app_stickers]";

    static {
        List<String> names = new ArrayList<String>();

        for (int i = 0; i < names.size(); i++) {
            String availablePath = MediaStorage.getTempDir() + names.get(i);
            String availableThumbPath = MediaStorage.getTempDir() + "thumb_" + names.get(i);
            Sticker s1 = null;
            // Local paths are kept only when both the copy and its thumbnail can be read.
            if (MediaStorage.isReadableFile(availablePath) && MediaStorage.isReadableFile(availableThumbPath)) {
                s1 = new Sticker(names.get(i), "Sticker", "res_id:" + names.get(i), availablePath, availableThumbPath);
            } else {
                s1 = new Sticker(names.get(i), "Sticker", "res_id:" + names.get(i), null, null);
            }
            stickers.add(s1);
        }
    }

    public static boolean isStickerPath(String path) {
        return (path != null && path.startsWith(STICKER_PREFIX));
    }

    /**
     * return the first sticker
     * @return null if there are no stickers
     */
    private static Sticker getDefault(String stickerPath) {
        if (stickers.size() != 0) {
            return stickers.get(0);
        } else {
            return null;
        }
    }
    /**
     * Null or unprefixed input gives null. A prefixed path gives the first sticker, or null when
     * the catalogue is empty, without reading the encoded id after the prefix.
     */
    public static Sticker fromPath(String stickerPath) {
        if (stickerPath != null) {
            boolean isSticker = false;
            try {
                if (stickerPath.startsWith(Sticker.STICKER_PREFIX)) {
                    isSticker = true;
                    return getDefault(stickerPath);
                }
            } catch (Exception e) {
                if (isSticker && stickers.size() != 0) {
                    return stickers.get(0);
                }
            }
        }
        return null;
    }

    public String toPath() {
        String id = AppUtils.base64Encode(resId, true);
        return Sticker.STICKER_PREFIX + id;
    }

}
