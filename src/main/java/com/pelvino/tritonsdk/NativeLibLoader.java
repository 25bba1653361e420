package com.pelvino.tritonsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

final class NativeLibLoader
{
	private static final String logTag = "z";
	
	protected static boolean loadNativeLibrary(Context context, String libsDir, String libName)
	{
		boolean result = false;
		
		// Create the path for the library's dll
		String dllName = "libDll" + libName + ".so";
		
		String fileName = libsDir + "/lib" + libName + ".so";
		String fileName2 = libsDir + "/" + dllName;
		
		if (prepareLibraryFile(context, fileName2, dllName, fileName))
		{
			File storageFile = new File(fileName2);
			
			if (storageFile.exists() == true)
			{
				System.load(storageFile.getAbsolutePath());
				
				result = true;
			}
		}
		
		return result;
	}
	
	private static boolean prepareLibraryFile (Context context, String fileGuid, String dllName, String fileName)
	{
		boolean result = false;
		
		File storageFile = new File (fileGuid);
		String incomingPath = context.getFilesDir().getPath() + "/" + dllName;
		File incomingFile = new File(incomingPath);
		
		// Test if we have the incoming file. If we do, it is copied over below
		if (incomingFile.exists() == true)
		{
			// Compare the last modified date of the incoming file against the last cached file. If different, then we copy the file again
			SharedPreferences preferences = context.getSharedPreferences(MocaImpl.sdkName, Context.MODE_PRIVATE);
			long lastModifiedTime = preferences.getLong("llmd", 0);
					
			if (lastModifiedTime != incomingFile.lastModified())
			{
				// If we already have a cached file, we delete it
				if (storageFile.exists() == true)
				{
					storageFile.delete();
					storageFile = new File(fileGuid);
				}
						
				// Record this last modified time 
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("llmd", incomingFile.lastModified());
				editor.commit();
			}
		}
		else
		{
			// If we don't have the incoming file, we check first if the library file is the one in the libs directory
			File nativeLib = new File(fileName);
			
			// If it is not, we delete the file
			if (nativeLib.getAbsolutePath().equals(storageFile.getAbsolutePath()) == false)
			{
				// There's no incoming file, so there is nothing to load from
				storageFile.delete();
				
				return result;
			}
		}
		
		if (storageFile.exists() == false)
		{
			if (incomingFile.exists() == true)
			{
				if (FileUtils.copyFile(incomingPath, fileGuid) == true)
				{
					storageFile = new File (fileGuid);
				}
			}
		}

		if (storageFile.exists() == true)
		{	
			result = true;
		}
		
		return result;
	}
}
