/*
 * Process-wide error reporter. create stores a singleton that get returns, and raiseError either
 * forwards the error to a registered listener or falls back to a dialog. create must run before
 * get, otherwise get returns null.
 */
package com.talbemex.disutils;

import android.content.Context;

import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.interfaces.DISErrorListener;

public class DISErrorHandler
	{
	private static DISErrorHandler mThis = null;
	private DISErrorListener mErrorListener = null;
	private DISErrorMsgDialog mErrorMsgDialog = null;
	private Context mContext = null;
	
	public DISErrorHandler(Context value)
		{
		mContext = value;
		}
	
	public static void create(Context value)
		{
		mThis = new DISErrorHandler(value);
		}
	
	public static DISErrorHandler get()
		{
		return mThis;
		}
	
	public void setErrorListener( DISErrorListener listener )
		{
		mErrorListener = listener;
		}
	
	public void raiseError(DMSDetectorView.DISError error, String title, String message)
		{
		// When a listener is set, the title is dropped and only the error and the message are
		// forwarded.
		if (mErrorListener != null)
			sendError(error, message);
		else
			showMsg(title, message);
		}

	private void sendError(DMSDetectorView.DISError error, String message)
		{
		mErrorListener.onError(error, message);
		}

	public void showMsg(String title, String msg)
		{
		try
			{
			// A null or empty title or message shows and logs nothing.
			if (title == null || title.isEmpty())
				return;
			
			if (msg == null || msg.isEmpty())
				return;
			
			DISDebugLog.Write(title, msg);
			
			// only one dialog at a time; a new one is shown once the previous one was dismissed
			if (mErrorMsgDialog == null || mErrorMsgDialog.Dismissed())
				mErrorMsgDialog = new DISErrorMsgDialog(mContext, title, msg, false);
			}
		catch(Exception e)
			{
			// Failures while logging or building the dialog are logged and not rethrown.
			DISDebugLog.Write("DIS.ShowMsg", e);
			}
		}
	}
