/*
 * Static helpers for the file picker: an APK's icon as a Bitmap, parsing a type name into FileType
 * with a fallback, a MIME type guess from a file name, and an MD5 hex string that FileGridAdapter
 * uses as a thumbnail cache key.
 */
package com.pelvino.triton.filepicker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.pelvino.triton.apputils.MediaStorage;

import java.security.MessageDigest;

public class FilePickerUtils {
	private static final String TAG = "n";

	public enum FileType {
		application, image, video, audio, file
	}

	public static Bitmap getApkIcon(String apkPath, Context context) {
		Bitmap bitmap = null;

		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			// Pointing both source directories at the archive lets loadIcon read the icon from an
			// APK that is not installed.
			appInfo.sourceDir = apkPath;
			appInfo.publicSourceDir = apkPath;
			Drawable icon = appInfo.loadIcon(pm);
			if (icon instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) icon).getBitmap();
			} else if (icon != null && icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
				bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				icon.draw(canvas);
			}
		}

		return bitmap;
	}

	/**
	 * Any name that is not an exact constant, including null or a different case such as "Image",
	 * falls back to file.
	 */
	public static FileType parseFileType(String fileType) {
		try {
			return FileType.valueOf(fileType);
		} catch (Exception e) {
			return FileType.file;
		}
	}

	public static String getMimeType(String url) {
		String type = "";
		if (url != null) {
			url = url.toLowerCase();
			String extension = MimeTypeMap.getFileExtensionFromUrl(url);

			if (TextUtils.isEmpty(extension)) {
				// MimeTypeMap returns no extension for names with characters outside its allowed
				// set, such as spaces, so MediaStorage's parser is tried next.
				extension = MediaStorage.getExtension(url);
			}

			if (!TextUtils.isEmpty(extension)) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				type = mime.getMimeTypeFromExtension(extension);
			}

			if (type == null) {
				type = "*/*";
			}

			type.toLowerCase();
		}
		return type;
	}

	public static String md5(String string) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(string.getBytes());
			byte byteData[] = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Masking with 0xFF turns each signed byte into 0–255, so no negative value is
				// sign-extended into the hex.
				sb.append(Integer.toHexString((byteData[i] & 0xFF)));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
