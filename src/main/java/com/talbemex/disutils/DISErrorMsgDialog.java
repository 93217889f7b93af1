/*
 * Builds and shows an alert dialog with a single OK button as soon as it is constructed, and
 * reports through Dismissed whether that button was pressed.
 */
package com.talbemex.disutils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DISErrorMsgDialog
	{
	private boolean mDismissed = false;
	
	@SuppressLint("NewApi")
	public DISErrorMsgDialog(Context parentContext, String title, String paragraph, boolean bCancelable)
		{
		// A null context, a null or empty title, or a null or empty message leaves the object
		// constructed but shows no dialog, and Dismissed stays false.
		if (parentContext == null)
			return;
		
		if (title == null)
			return;
			
		try
			{
			if (title.isEmpty() || paragraph == null || paragraph.isEmpty())
				return;
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parentContext);

			// set title
			alertDialogBuilder.setTitle(title);

			// set dialog message
			alertDialogBuilder
		     		.setMessage(paragraph)
					.setCancelable(bCancelable)
					.setPositiveButton("OK",new DialogInterface.OnClickListener() 
						{
						@SuppressLint("NewApi")
						public void onClick(DialogInterface dialog,int id) 
							{
							if (dialog != null)
								{
								dialog.dismiss();
								// Only the OK button sets this flag; closing the dialog any other
								// way leaves Dismissed false.
								mDismissed = true;
								}
							}
						});
			
			AlertDialog alertDialog = alertDialogBuilder.create();
			
			// show it
	    	alertDialog.show();
			}
		catch(Exception e)
			{
			DISDebugLog.Write("ErrorMsgDialog.constructor", e);
			}
		}

		public boolean Dismissed()
			{
			return mDismissed;
			}
	}
