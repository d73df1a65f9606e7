package org.dmfs.bugNotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.dmfs.carddav.lib.R;

/**
 * A notification about an error. Unless it's user visible it's shown only while bug notifications are switched on in the debug settings (the default
 * shared preference "bug_notifications"). A sendable notification, or a reportable one about an exception, offers to send its message with an app the user
 * picks.
 */
public final class BugNotification
{

	private final Context mContext;
	private final Throwable mThrowable;

	private Integer mNotificationId;
	private String mTag = "BugNotification";
	private CharSequence mTitle;
	private CharSequence mSummary;
	private CharSequence mTicker;
	private CharSequence mAppName;
	private String mMessage;
	private boolean mUserVisible = false;
	private boolean mPersistent = false;
	private boolean mSilent = false;
	private boolean mReportable = true;
	private boolean mSendable = false;
	private boolean mHtml = false;


	public BugNotification(Context context)
	{
		this(context, null);
	}


	/**
	 * A notification about the given exception, its message is the stack trace.
	 */
	public BugNotification(Context context, Throwable throwable)
	{
		mContext = context;
		mThrowable = throwable;
		if (throwable != null)
		{
			StringWriter trace = new StringWriter();
			throwable.printStackTrace(new PrintWriter(trace));
			mMessage = trace.toString();
			mTitle = throwable.getClass().getSimpleName();
			mSummary = throwable.getMessage();
		}
	}


	public BugNotification setNotificationId(int id)
	{
		mNotificationId = id;
		return this;
	}


	public BugNotification setTag(String tag)
	{
		mTag = tag;
		return this;
	}


	public BugNotification setTitle(int title)
	{
		return setTitle(mContext.getString(title));
	}


	public BugNotification setTitle(String title)
	{
		mTitle = title;
		return this;
	}


	public BugNotification setSummary(int summary)
	{
		mSummary = mContext.getString(summary);
		return this;
	}


	public BugNotification setTicker(int ticker)
	{
		mTicker = mContext.getString(ticker);
		return this;
	}


	public BugNotification setAppName(int appName)
	{
		mAppName = mContext.getString(appName);
		return this;
	}


	public BugNotification setMessage(String message)
	{
		mMessage = message;
		return this;
	}


	/**
	 * Show this notification even if bug notifications are off.
	 */
	public BugNotification setUserVisible(boolean userVisible)
	{
		mUserVisible = userVisible;
		return this;
	}


	/**
	 * Keep this notification until it's cancelled by the app.
	 */
	public BugNotification setPersistent()
	{
		mPersistent = true;
		return this;
	}


	/**
	 * Show this notification without sound or vibration.
	 */
	public BugNotification setSilent()
	{
		mSilent = true;
		return this;
	}


	/**
	 * Whether a notification about an exception offers to send the report.
	 */
	public BugNotification setReportable(boolean reportable)
	{
		mReportable = reportable;
		return this;
	}


	/**
	 * Whether this notification offers to send its message.
	 */
	public BugNotification setSendable(boolean sendable)
	{
		mSendable = sendable;
		return this;
	}


	public BugNotification setHtml(boolean html)
	{
		mHtml = html;
		return this;
	}


	public BugNotification setPlainText()
	{
		return setHtml(false);
	}


	/**
	 * Show this notification if it's user visible or bug notifications are on.
	 */
	public void show()
	{
		show(true);
	}


	/**
	 * Show this notification.
	 * 
	 * @param honourSetting
	 *            <code>false</code> to show it even if bug notifications are off.
	 */
	public void show(boolean honourSetting)
	{
		if (honourSetting && !mUserVisible
			&& !mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", 0).getBoolean("bug_notifications", false))
		{
			return;
		}

		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		String channel = mSilent ? "bugNotificationsSilent" : "bugNotifications";
		if (Build.VERSION.SDK_INT >= 26)
		{
			manager.createNotificationChannel(new NotificationChannel(channel, mContext.getString(R.string.pref_bug_notifications),
				mSilent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT));
		}

		CharSequence title = mTitle != null ? mTitle : mContext.getString(R.string.bug_notification_title);
		CharSequence message = mHtml && mMessage != null ? Html.fromHtml(mMessage) : mMessage;
		int id = mNotificationId != null ? mNotificationId : String.valueOf(mMessage).hashCode();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channel).setSmallIcon(android.R.drawable.stat_notify_error)
			.setContentTitle(title).setContentText(mSummary != null ? mSummary : message).setTicker(mTicker).setSubText(mAppName)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setOngoing(mPersistent).setAutoCancel(!mPersistent)
			.setDefaults(mSilent ? 0 : Notification.DEFAULT_SOUND);

		if (mSendable || mReportable && mThrowable != null)
		{
			Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title.toString())
				.putExtra(Intent.EXTRA_TEXT, message);
			PendingIntent pending = PendingIntent.getActivity(mContext, id, Intent.createChooser(send, title),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.setContentIntent(pending).addAction(android.R.drawable.ic_menu_send, mContext.getString(R.string.bug_notification_send), pending);
		}

		manager.notify(mTag, id, builder.build());
	}
}
