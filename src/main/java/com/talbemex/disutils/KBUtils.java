package com.talbemex.disutils;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Reads the camera-settings knowledge base file (CameraSettingsKB_Android.json).
 */
public class KBUtils
	{
	/**
	 * The file's "version" field, or null when the file is missing, unreadable or has none.
	 */
	public static String getKBVersion(String path)
		{
		File file = new File(path);
		// The buffer is sized from the file length. A missing file gives 0, and the open below
		// then throws.
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
			{
			in.readFully(data);
			// optString returns null when "version" is absent; bad JSON throws and ends up as null
			// below.
			return new JSONObject(new String(data, "UTF-8")).optString("version", null);
			}
		catch (Exception e)
			{
			DISDebugLog.Write("KBUtils.getKBVersion", e);
			return null;
			}
		}
	}
