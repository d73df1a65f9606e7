package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.dmfs.carddav.lib.R;
import org.dmfs.logging.Logger;

/**
 * An Activity that shows a list of next steps.
 * 
 */
public class NextStepsActivity extends Activity
{

	private static final String TAG = "NextStepsActivity";

	LinearLayout mContainer;

	/**
	 * Does nothing when no next-step classes are configured, so the activity is never opened with
	 * an empty list.
	 */
	public static void start(Context context, String title, String message, Account account)
	{

		String nextStepClasses[] = context.getResources().getStringArray(R.array.next_step_classes);
		if (nextStepClasses == null || nextStepClasses.length == 0)
		{
			return;
		}

		// These extra keys must match the ones read in onCreate.
		final Intent i = new Intent(context, NextStepsActivity.class);
		i.putExtra("org.dmfs.android.nextsteps.TITLE", title);
		i.putExtra("org.dmfs.android.nextsteps.MESSAGE", message);
		i.putExtra("org.dmfs.android.nextsteps.ACCOUNT", account);

		context.startActivity(i);
	}

	private Account mAccount;


	/**
	 * Instantiate a class by reflection passing in a {@link Context} and a {@link Account} that must exist in the constructor.
	 * 
	 * @param context
	 *            The {@link Context} used as first argument to the constructor.
	 * @param account
	 *            An {@link Account} used as second argument to the constructor.
	 * @param className
	 *            The full class name, including it's package, of the class to instantiate.
	 * 
	 * @return An object of the specified class or <code>null</code> if it could not be instantiated.
	 */
	static NextStep instantiateNextStep(Context context, Account account, String className)
	{
		// Needs a public (Context, Account) constructor, because getConstructor finds only public
		// ones. Every listed reflection failure is logged and yields null, so callers must handle
		// null.
		try
		{
			Class<?> clz = Class.forName(className);
			final Constructor<?> constructor = clz.getConstructor(Context.class, Account.class);
			return (NextStep) constructor.newInstance(context, account);
		}
		catch (ClassNotFoundException e)
		{
			Logger.v(TAG, "could not instantiate next step class");
		}
		catch (NoSuchMethodException e)
		{
			Logger.v(TAG, "could not instantiate next step class");
		}
		catch (IllegalArgumentException e)
		{
			Logger.v(TAG, "could not instantiate next step class");
		}
		catch (InstantiationException e)
		{
			Logger.v(TAG, "could not instantiate next step class");
		}
		catch (IllegalAccessException e)
		{
			Logger.v(TAG, "could not instantiate next step class");
		}
		catch (InvocationTargetException e)
		{
			Logger.v(TAG, "could not instantiate next step class");
		}

		return null;
	}


	public void onActionButtonClick(View v)
	{
		final Object tag = v.getTag();
		// Action buttons carry their NextStep as the view tag. Clicks on views without one are
		// ignored.
		if (tag instanceof NextStep)
		{
			NextStep nextStep = (NextStep) tag;
			final Intent intent = nextStep.getIntent();
			if (intent != null)
			{
				startActivity(intent);
			}
		}
	}


	public void onClose(View v)
	{
		finish();
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		String nextStepClasses[] = getResources().getStringArray(R.array.next_step_classes);
		if (nextStepClasses != null && nextStepClasses.length != 0)
		{
			// A window feature must be requested before setContentView, so this call comes first.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_next_steps);

			TextView title = (TextView) findViewById(android.R.id.title);
			TextView message = (TextView) findViewById(android.R.id.message);
			mContainer = (LinearLayout) findViewById(R.id.container);

			Intent intent = getIntent();

			String titleStr = intent.getStringExtra("org.dmfs.android.nextsteps.TITLE");
			String messageStr = intent.getStringExtra("org.dmfs.android.nextsteps.MESSAGE");
			mAccount = (Account) intent.getParcelableExtra("org.dmfs.android.nextsteps.ACCOUNT");

			title.setText(titleStr);
			// Html.fromHtml renders markup in the message, and LinkMovementMethod makes its links
			// clickable.
			message.setText(Html.fromHtml(messageStr));
			message.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else
		{
			// With no next-step classes configured, the activity closes right after creation.
			super.onCreate(savedInstanceState);
			finish();
		}
		Logger.i(TAG, "finished NextSteps");
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.next_steps, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The settings item closes the activity.
		if (item.getItemId() == R.id.menu_settings)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// A new loader starts on every resume, including when returning from a started next step,
		// and it uses the account read in onCreate.
		new NextStepLoader(this, this, mAccount).execute(new Void[] { null });
	}
}
