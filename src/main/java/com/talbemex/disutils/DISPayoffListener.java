package com.talbemex.disutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.talbemex.dis.DISStatus;
import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.interfaces.DISListener;
import com.talbemex.dms.imagereader.Payload;
import com.talbemex.dms.resolver.PayoffActionListener;
import com.talbemex.dms.resolver.ResolveResult;
import com.talbemex.dms.resolver.ResolverService;

public class DISPayoffListener extends PayoffActionListener implements ResolverService.OnResolvedListener
	{
	private String TAG = "DISPayoffListener";
	private boolean mActive = false;
	private String mUsername, mPassword;
	private DISListener mListener;

	public DISPayoffListener(Context context)
		{
		super(context);
		mContext = context;
		}

	/**
	 * Each callback first calls the matching overridable method on the outer class, so subclasses
	 * see every result before the default handling runs.
	 */
	private ResolverService.OnResolvedListener mResolveListener = new ResolverService.OnResolvedListener()
		{
		/**
		 * Callback if an error occurred during resolve.
		 *
		 * @param payload The {@link Payload} passed to the resolve method.
		 */
		@Override
		public void onError(Payload payload)
			{
			DISPayoffListener.this.onError(payload);
			// A DISListener receives status codes (DISResolveFailure for network, DISResolveUnknownID for
			// unknown payload) instead of the error handler's dialog or callback.
			if (payload != null)
				{	
				if (mListener != null)
					mListener.onError(DISStatus.DISResolveFailure);
				else
					DISErrorHandler.get().raiseError(DMSDetectorView.DISError.Network, "Network Error", "The server could not be contacted. Please check your network settings and try again");
				}
			}

		/**
		 * Callback if the resolve result carries no payoff.
		 *
		 * @param result The {@link ResolveResult} returned by the resolver service.
		 */
		@Override
		public void onResolvedUnknown(ResolveResult result)
			{
			DISPayoffListener.this.onResolvedUnknown(result);
			if (result != null)
				{
				if (mListener != null)
					mListener.onError(DISStatus.DISResolveUnknownID);
				else
					DISErrorHandler.get().raiseError(DMSDetectorView.DISError.Resolve, "Unknown Resolve Error", "The payload is inactive or is not registered with the Talbemex Discover ID Manager.");
				}
			}

		/**
		 * Callback if the resolve result carries a payoff.
		 *
		 * @param result The {@link ResolveResult} returned by the resolver service.
		 */
		@Override
		public void onResolvedWithPayoff(ResolveResult result)
			{
			DISPayoffListener.this.onResolvedWithPayoff(result);
			onStandardPayoffResolved(result);
			}
		};

	/**
	 * Empty hooks for subclasses, called before the default handling in mResolveListener.
	 */
	@Override
	public void onError(Payload payload)
		{
		}

	@Override
	public void onResolvedUnknown(ResolveResult result)
		{
		}

	@Override
	public void onResolvedWithPayoff(ResolveResult result)
		{
		}

	private ResolverService.OnReportActionListener mReportActionListener = new ResolverService.OnReportActionListener()
		{
		@Override
		public void onSuccess(String token)
			{
			if (token != null) {
				DISDebugLog.i(TAG, "DISPayoffListener,  Report Action, \"" + token + "\" succeeded.");
			}
			}

		@Override
		public void onFailed(String token, int httpStatusCode) {
			if (token != null) {
				DISErrorHandler.get().raiseError(DMSDetectorView.DISError.ReportAction, "DISPayoffListener,  Report Action", "\"" + token + "\" failed, status code \"" + httpStatusCode + "\".");
			}
			}
		};

	// Service connection
	private ServiceConnection mConnection = new ServiceConnection()
		{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
			{
			// This is called when the connection with the service has been established, getService returns the Binder object.
			try
				{
				// mResolver stays null until the service connects, so getResolver() can return
				// null between start() and this callback.
				mResolver = ((ResolverService.ResolverBinder)service).getService();

				// Initialise.
				mResolver.init(mUsername, mPassword, false, getResolverURL());

				mResolver.setOnReportActionListener(mReportActionListener);

				// Pass the resolve result listener to the resolver service.
				mResolver.setOnResolvedListener(mResolveListener);
				}
			catch(Exception e)
				{
				DISDebugLog.Write("DISPayoffListener.ServiceConnection.onServiceConnected", e);
				}
			}

		@Override
		public void onServiceDisconnected(ComponentName className)
			{
			// This is called when the connection with the service has been unexpectedly disconnected
			mResolver = null;
			}
		};

	/**
	 * mActive becomes true once bindService returns without throwing, even though the resolver
	 * connects later and asynchronously.
	 */
	public void start(Context context, String username, String password, DISListener listener)
		{
		mUsername = username;
		mPassword = password;
		mListener = listener;

		try
			{
			// Bind the ResolverService.
			context.bindService(new Intent(context, ResolverService.class), mConnection, Context.BIND_AUTO_CREATE);

			mActive = true;
			}
		catch(Exception e)
			{
			DISDebugLog.Write("DISPayoffListener.start", e);
			}
		}

	/**
	 * Must get the same context that was passed to start(). If the service has not connected yet
	 * mResolver is null, and the service is only unbound.
	 */
	public void stop(Context context)
		{
		if (mActive)
			{
			try
				{
				if (mResolver != null)
					mResolver.removeOnResolvedListener(mResolveListener);
				context.unbindService(mConnection);
				mActive = false;
				}
			catch(Exception e)
				{
				DISDebugLog.Write("DISPayoffListener.stop", e);
				}
			}
		else
			DISDebugLog.Write("DISPayoffListener.stop - listener not started");
		}
	public boolean isStarted()
		{
		return mActive;
		}
	public ResolverService getResolver()
		{
		return mResolver;
		}

	//PRIVATE
	private String getResolverURL()
		{
		// A "resolverUrl" entry in the default shared preferences overrides the built-in resolver
		// address.
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString("resolverUrl", "https://resolver.talbemex.net");
		}
	}
