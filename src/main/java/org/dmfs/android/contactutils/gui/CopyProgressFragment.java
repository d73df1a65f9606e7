/*
 * Shows copy progress for the contact worker service and lets the user finish or cancel. On attach
 * it registers ProgressBroadcastReceiver for the waiting, progress and complete broadcasts and
 * binds CopyWorkerService, also starting it when a copy intent was set beforehand via
 * setCopyIntent; without one it only binds and closes the host if binding fails. The receiver
 * calls back into updateProgress and the state methods. On detach the fragment unbinds, tells the
 * service it left unless a cancel was sent, and unregisters the receiver.
 */
package org.dmfs.android.contactutils.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.dmfs.android.contactutils.LayoutResources;
import org.dmfs.android.contactutils.StringResources;
import org.dmfs.android.contactutils.service.CopyWorkerService;
import org.dmfs.logging.Logger;

public final class CopyProgressFragment extends Fragment implements OnClickListener
{
    protected static final String TAG = "CopyProgressFragment";

    private ProgressBar progressBar;
    private TextView statusText;
    private Button actionButton;
    private Button cancelButton;

    /**
     * Last counts passed to updateProgress, stored even while the fragment is not added.
     */
    protected int totalContacts;
    protected int copiedContacts;

    /**
     * Set by the receiver on a waiting broadcast and cleared by progress or completion; the cancel
     * button sends its broadcast only while this is true.
     */
    protected boolean waiting;
    /**
     * Set once a cancel broadcast was sent, which suppresses the unregister broadcast in onDetach.
     */
    protected boolean cancelRequested;

    /**
     * Package-private so the receiver and service connection in this package can reach the host
     * and its application context.
     */
    Activity hostActivity;
    Context appContext;

    /**
     * Must be set before the fragment is attached, since onAttach alone reads it to choose between
     * starting and merely binding.
     */
    private Intent copyIntent;

    /**
     * Set from the bind result in onAttach, kept by WorkerServiceConnection and the complete
     * handler, and checked before every unbindService call.
     */
    protected boolean serviceBound;

    private BroadcastReceiver progressReceiver = new ProgressBroadcastReceiver(this);

    ServiceConnection serviceConnection = new WorkerServiceConnection(this);


    protected final void showWaitingState()
    {
        progressBar.setIndeterminate(true);
        cancelButton.setVisibility(View.VISIBLE);
        actionButton.setText(getString(StringResources.continueInBackground));
    }


    protected final void showCompleteState()
    {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progressBar.getMax());
        waiting = false;
        cancelButton.setVisibility(View.GONE);
        statusText.setText(StringResources.copyComplete);
        actionButton.setText(getString(StringResources.done));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(LayoutResources.copyProgressFragment, container, false);

        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        statusText = (TextView) view.findViewById(android.R.id.text1);
        actionButton = (Button) view.findViewById(android.R.id.button1);
        cancelButton = (Button) view.findViewById(android.R.id.button2);

        actionButton.setText(getString(StringResources.continueInBackground));

        actionButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return view;
    }


    @Override
    public void onDetach()
    {
        super.onDetach();

        // unbindService throws for a connection that is not registered, hence the check.
        if (serviceBound)
        {
            hostActivity.unbindService(serviceConnection);
        }

        if (!cancelRequested)
        {
            // let the worker service know, that we are gone
            Intent broadcast = new Intent("contact_copy_worker_service_broadcast");
            broadcast.setPackage(getActivity().getPackageName());

            // The counterpart of the extra_register broadcast that WorkerServiceConnection sends
            // when the service connects.
            broadcast.putExtra("extra_unregister", true);

            LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
        }
        // One call removes the receiver from all three filters it was registered with in onAttach.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(progressReceiver);
    }


    protected final void updateProgress(int total, int copied)
    {
        // UI changes only while the fragment is added; the counts below are stored either way.
        if (isAdded())
        {
            // Progress is set as a percentage, which assumes a bar max of 100: e.g. 23 of 42 gives
            // 0.5476 * 100, truncated to 54.
            progressBar.setIndeterminate(false);
            waiting = false;

            // copy progress
            progressBar.setProgress((int) (((float) copied / (float) total) * 100));

            // 23 of 42 copied
            String format = getString(StringResources.copyProgress);
            String text = String.format(format, copied, total);

            statusText.setText(text);

            // Equal counts mean the last contact was copied, so the action button becomes done.
            if (copied == total)
            {
                // copy complete
                actionButton.setText(getString(StringResources.done));
            }
            else
            {
                // still copying
                actionButton.setText(getString(StringResources.continueInBackground));
            }

            cancelButton.setVisibility(View.GONE);
        }

        totalContacts = total;
        copiedContacts = copied;
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        hostActivity = activity;
        appContext = hostActivity.getApplicationContext();


        // register	broadcast receiver
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
        localBroadcastManager.registerReceiver(progressReceiver, new IntentFilter("contact_copy_progress_broadcast"));
        localBroadcastManager.registerReceiver(progressReceiver, new IntentFilter("contact_copy_waiting_broadcast"));
        localBroadcastManager.registerReceiver(progressReceiver, new IntentFilter("contact_copy_complete"));

        if (copyIntent != null)
        {
            // copy intent received. Start the worker service and return
            Logger.d("CopyProgressFragment", "Copy intent received. Starting worker service");
            // BIND_AUTO_CREATE creates the service if needed, and the separate startService keeps
            // it running after unbinding.
            serviceBound = activity.bindService(copyIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            Intent serviceIntent = new Intent(activity, CopyWorkerService.class);
            activity.startService(serviceIntent);
        }
        else
        {
            // bind the worker
            Logger.d("CopyProgressFragment", "No copy intent received. Binding worker service");
            // Without BIND_AUTO_CREATE this bind does not create the service.
            serviceBound = activity.bindService(new Intent(activity, CopyWorkerService.class), serviceConnection, 0);
            if (!serviceBound)
            {
                // can't connect to the service. finish the activity
                hostActivity.finish();
            }
        }
    }


    /**
     * Pass a copy intent to this Fragment to start background copy service
     * 
     * @param intent
     */
    public final void setCopyIntent(Intent intent)
    {
        copyIntent = intent;
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Outside the waiting state, cancel just closes the host, the same as done.
            case android.R.id.button2:
                // cancel
                if (waiting)
                {
                    // send a "cancel_pending_records" broadcast to the worker service
                    Intent broadcast = new Intent("cancel_pending_records");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
                    cancelRequested = true;
                }
                // fall through to finish the activity

            case android.R.id.button1:
                // done
                hostActivity.finish();
                break;

            default:
                break;
        }
    }
}
