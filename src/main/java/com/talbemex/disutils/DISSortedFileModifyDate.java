/*
 * Wraps a File so that collections of them sort by last-modified time, oldest first, and print as
 * the bare file name.
 */
package com.talbemex.disutils;

import java.io.File;

public class DISSortedFileModifyDate implements Comparable
	{
	private File mFile = null;
	
	public DISSortedFileModifyDate(File value)
		{
		mFile = value;
		}
	
	public File GetFile()
		{
		return mFile;
		}
	
	public int compareTo(Object o)
		{
		DISSortedFileModifyDate obj = (DISSortedFileModifyDate)o;
		
		// A null argument compares as -1, which places this instance before it.
		if (obj == null || mFile.lastModified() < obj.mFile.lastModified())
			return -1;
		else if (mFile.lastModified() > obj.mFile.lastModified())
			return 1;
		else
			return 0;
		}
	
	public String toString()
		{
		String sReturn = "";
			
		if (mFile != null)
			sReturn = mFile.getName();
		
		return sReturn;
		}
	}
