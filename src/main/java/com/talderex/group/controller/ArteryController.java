/*
 * Drives the push-notification side of the app: device registration and unregistration, topic
 * subscription through PushClient, and a notification-settings status synced with the server. Each
 * server call runs in its own SafeAsyncTask subclass, and starting one cancels any earlier task of
 * the same kind held in its field. initArteryStatus fetches the server status and reconciles it
 * with a copy saved in preferences. updateArteryStatus stores a status in memory and sends it to
 * the server.
 */
package com.talderex.group.controller;

import android.content.Context;
import android.text.TextUtils;

import com.talderex.group.GroupApplication;
import com.talderex.group.model.ArteryStatus;
import com.talderex.group.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.group.utils.ApiUtils;
import com.talderex.group.utils.PreferenceUtils;
import com.talderex.push.PushClient;

public class ArteryController
{
	public final static String TAG = ArteryController.class.getSimpleName();

	private Context mContext;
	private GetArteryStatusTask mGetArteryStatusTask;
	/**
	 * Last known status; it stays null until a fetch succeeds or updateArteryStatus is called.
	 */
	private ArteryStatus mArterystatus;
	private RegisterArteryServiceTask mRegisterArteryServiceTask;
	private UnregisterArteryServiceTask mUnregisterArteryServiceTask;
	private UpdateArteryStatusTask mUpdateArteryStatusTask;

	public ArteryController(Context context)
	{
		mContext = context;
	}

	public void initArteryStatus()
	{
		// A previous fetch is cancelled with interruption before a new one starts, so only the
		// latest result is applied.
		if (mGetArteryStatusTask != null)
		{
			mGetArteryStatusTask.cancel(true);
		}
		mGetArteryStatusTask = new GetArteryStatusTask();
		mGetArteryStatusTask.execute();
	}

	public void subscribeTopic(String topic)
	{
		PushClient.getInstance(mContext).subscribeTopics(topic);
	}

	public void unsubscribeTopic(String topic)
	{
		PushClient.getInstance(mContext).unsubscribeTopics(topic);
	}

	/*
	 * Artery services
	 */
	public void registerArtery(String deviceId)
	{
		// Cancels any registration still in flight before starting one for the given device id.
		if (mRegisterArteryServiceTask != null)
		{
			mRegisterArteryServiceTask.cancel(true);
		}
		mRegisterArteryServiceTask = new RegisterArteryServiceTask(deviceId);
		mRegisterArteryServiceTask.execute();
	}

	public void unregisterArtery()
	{
		if (mUnregisterArteryServiceTask != null)
		{
			mUnregisterArteryServiceTask.cancel(true);
		}
		mUnregisterArteryServiceTask = new UnregisterArteryServiceTask();
		mUnregisterArteryServiceTask.execute();
	}

	/**
	 * Can be null before initArteryStatus has completed.
	 */
	public ArteryStatus getArteryStatus()
	{
		return mArterystatus;
	}

	public void updateArteryStatus(ArteryStatus arteryStatus)
	{
		if (mArterystatus == null)
		{
			mArterystatus = new ArteryStatus();
		}
		// The argument replaces the field, and the task sends it to the server; preferences are
		// not written here.
		mArterystatus = arteryStatus;
		if (mUpdateArteryStatusTask != null)
		{
			mUpdateArteryStatusTask.cancel(true);
		}

		if (!TextUtils.isEmpty(String.valueOf(GroupApplication.getGroupApplication().getAccountController()
				.getCurrentUserId())))
		{
			mUpdateArteryStatusTask = new UpdateArteryStatusTask(arteryStatus);
			mUpdateArteryStatusTask.execute();
		}
	}

	private class GetArteryStatusTask extends SafeAsyncTask<ArteryStatus>
	{

		@Override
		public ArteryStatus call() throws Exception
		{
			return ApiUtils.getNotificationSetting();
		}

		@Override
		protected void onSuccess(ArteryStatus arteryStatus) throws Exception
		{
			// The local preference copy takes priority. With no saved copy, the server value is
			// adopted and saved; if the saved copy differs, it is pushed back to the server
			// through updateArteryStatus; if they match, the server value is kept in memory.
			super.onSuccess(arteryStatus);
			if (mArterystatus == null)
			{
				mArterystatus = new ArteryStatus();
			}
			ArteryStatus localArteryStatus = GroupApplication.getApi()
					.getGson()
					.fromJson(PreferenceUtils.getArteryStatus(mContext), ArteryStatus.class);
			if (localArteryStatus == null)
			{
				mArterystatus = arteryStatus;
				PreferenceUtils.saveArteryStatus(mContext, arteryStatus);
			}
			else if (!arteryStatus.equals(localArteryStatus))
			{
				updateArteryStatus(localArteryStatus);
			}
			else
			{
				mArterystatus = arteryStatus;
			}
		}

		@Override
		protected void onException(Exception e) throws RuntimeException
		{
			super.onException(e);
		}
	}
	
	
	private class RegisterArteryServiceTask extends SafeAsyncTask
	{
		private String deviceId;

		public RegisterArteryServiceTask(String deviceId)
		{
			this.deviceId = deviceId;
		}

		@Override
		public Void call() throws Exception
		{
			// Sends the device id given at construction to the server.
			ApiUtils.registerService(mContext, deviceId);
			return null;
		}

		@Override
		protected void onException(Exception e) throws RuntimeException
		{
			super.onException(e);
		}

		@Override
		protected void onSuccess(Object object) throws Exception
		{
			super.onSuccess(object);
		}
	}

	private class UnregisterArteryServiceTask extends SafeAsyncTask
	{

		@Override
		public Void call() throws Exception
		{
			ApiUtils.unregisterService(mContext);
			return null;
		}

		@Override
		protected void onException(Exception e) throws RuntimeException
		{
			super.onException(e);
		}

		@Override
		protected void onSuccess(Object object) throws Exception
		{
			super.onSuccess(object);
		}
	}

	private class UpdateArteryStatusTask extends SafeAsyncTask<Void>
	{
		private ArteryStatus arteryStatus;

		public UpdateArteryStatusTask(ArteryStatus arteryStatus)
		{
			this.arteryStatus = arteryStatus;
		}

		@Override
		public Void call() throws Exception
		{
			// Uploads the status captured when the task was created, not whatever mArterystatus
			// holds when it runs.
			ApiUtils.updateNotificationSetting(arteryStatus);
			return null;
		}

		@Override
		protected void onSuccess(Void aVoid) throws Exception
		{
			super.onSuccess(aVoid);
		}

		@Override
		protected void onException(Exception e) throws RuntimeException
		{
			super.onException(e);
		}
	}
}
