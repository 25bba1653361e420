/*
 * Keeps scribble strokes keyed by id in a static map and persists the whole map to "scribble.spm"
 * through AppPrefs. load replaces the map with the stored one when it exists, and put writes to
 * storage only while autoSave is true. getScribble returns null for an unknown id.
 */
package com.pelvino.triton.drawing;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.drawing.Points.Point2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScribbleStore {

	private static String TAG = "d";
	private static Map<String, List<List<Point2>>> cache = new HashMap<>();
	private static String FILE_NAME = "scribble.spm";
	public static boolean autoSave;

	public static List<List<Point2>> getScribble(String id) {
		return cache.get(id);
	}

	public static void load() {
		Object loadedData = AppPrefs.loadObject(FILE_NAME);
		if (loadedData != null){
			cache = (Map<String, List<List<Point2>>>)loadedData;
		}
	}

	public static void put(String id, List<List<Point2>> replayPoints) {
		cache.put(id, replayPoints);
		if (autoSave) {
			save();
		}
	}

	private static void save() {
		AppPrefs.saveObject(FILE_NAME, cache);
	}

}
