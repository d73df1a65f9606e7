/*
 * Runs in three phases. onPreExecute shows the activity's progress indicator on the UI thread, and
 * doInBackground instantiates each class named in the resource array on a worker thread.
 * onPostExecute then replaces the container's buttons with one per step and hides the indicator
 * again.
 */
package org.dmfs.android.nextsteps;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.carddav.lib.R;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;


/**
 * Instantiates the next steps listed in <code>R.array.next_step_classes</code> for an account in the background and
 * shows an action button for each in the container of a {@link NextStepsActivity}.
 * 
 */
public class NextStepLoader extends AsyncTask<Void, Void, List<NextStep>>
{
	private final Context mContext;
	private final NextStepsActivity mActivity;
	private final Account mAccount;


	public NextStepLoader(Context context, NextStepsActivity activity, Account account)
	{
		mContext = context;
		mActivity = activity;
		mAccount = account;
	}


	@Override
	protected void onPreExecute()
	{
		mActivity.setProgressBarIndeterminateVisibility(true);
	}


	@Override
	protected List<NextStep> doInBackground(Void... params)
	{
		List<NextStep> result = new ArrayList<NextStep>();
		for (String className : mContext.getResources().getStringArray(R.array.next_step_classes))
		{
			// A class that instantiateNextStep can't turn into a step comes back as null and gets
			// no button.
			NextStep nextStep = NextStepsActivity.instantiateNextStep(mContext, mAccount, className);
			if (nextStep != null)
			{
				result.add(nextStep);
			}
		}
		return result;
	}


	@Override
	protected void onPostExecute(List<NextStep> nextSteps)
	{
		// Clearing first means a repeated load replaces the earlier buttons rather than adding to
		// them.
		mActivity.mContainer.removeAllViews();
		for (NextStep nextStep : nextSteps)
		{
			Button button = new Button(mActivity);
			button.setText(nextStep.getTitle());
			// The tag carries the step to onActionButtonClick, which receives only the view.
			button.setTag(nextStep);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mActivity.onActionButtonClick(v);
				}
			});
			mActivity.mContainer.addView(button);
		}
		mActivity.setProgressBarIndeterminateVisibility(false);
	}
}
