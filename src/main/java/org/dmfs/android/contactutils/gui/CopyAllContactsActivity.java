/*
 * Runs a two-step flow for copying contacts: a destination account is picked first (mode 1), then
 * source accounts (mode 2), each in an AccountSelectionFragment placed in one container. The
 * fragment reports back through onAccountsLoaded, which swaps in the mode 2 fragment after mode 1
 * and enables copying once sources exist, and through onModeChanged, which sets the title and
 * options panel. The copy button starts file logging and passes a CopyWorkerService intent to
 * DisplayProgressActivity. Retained fields let a preset destination or account skip straight to
 * mode 2.
 */
package org.dmfs.android.contactutils.gui;

import android.accounts.Account;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import java.io.IOException;

import org.dmfs.android.contactutils.LayoutResources;
import org.dmfs.android.contactutils.StringResources;
import org.dmfs.android.contactutils.ViewIds;
import org.dmfs.android.contactutils.service.CopyWorkerService;
import org.dmfs.android.retentionmagic.FragmentActivity;
import org.dmfs.android.retentionmagic.annotations.Retained;
import org.dmfs.logging.Logger;

public class CopyAllContactsActivity extends FragmentActivity implements AccountSelectionCallbacks
{
    /**
     * Comma-separated account types the destination picker is limited to; parsed in onCreate.
     */
    @Retained(value = "org.dmfs.android.contactutils.DESTINATION_ACCOUNT_TYPES")
    private String mDestinationAccountTypesString;

    private String[] destinationAccountTypes;

    @Retained(value = "org.dmfs.android.contactutils.DESTINATION_ACCOUNT")
    private Account mDestinationAccount;

    @Retained(value = "org.dmfs.android.contactutils.WAIT_FOR_SYNC")
    private boolean mWaitForSync;

    /**
     * Used as the destination when mDestinationAccount is unset.
     */
    @Retained(value = "account")
    private Account mAccount;

    private Account[] sourceAccounts;

    /**
     * Holds the support FragmentManager used for each fragment transaction here.
     */
    private FragmentManager loaderManager;

    private LinearLayout optionsLayout;

    private Checkable overridePhotosCheckBox;

    private Button copyButton;

    private LinearLayout mergeOptionsLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutResources.copyAllContactsActivity);

        loaderManager = getSupportFragmentManager();

        optionsLayout = (LinearLayout) findViewById(ViewIds.optionsLayout);

        mergeOptionsLayout = (LinearLayout) findViewById(ViewIds.mergeOptionsLayout);

        overridePhotosCheckBox = (Checkable) findViewById(ViewIds.overridePhotosCheck);

        copyButton = (Button) findViewById(ViewIds.copyButton);
        copyButton.setEnabled(false);

        AccountSelectionFragment f;

        // Either retained account is enough to skip the destination step; if only mAccount is set,
        // it becomes the destination.
        if (mDestinationAccount != null || mAccount != null)
        {
            // destination account already selected, select the source accounts (mode 2)
            if (mDestinationAccount == null)
            {
                mDestinationAccount = mAccount;
            }

            f = AccountSelectionFragment.newInstance(2, mDestinationAccount, false, true, false, true, null);
        }
        else
        {
            // no destination account selected yet, select it first (mode 1)
            if (!TextUtils.isEmpty(mDestinationAccountTypesString))
            {
                destinationAccountTypes = mDestinationAccountTypesString.split(",");
            }
            // Falls back to the activity's manifest meta-data only when no types were supplied;
            // e.g. a supplied "a,b" gives two types and skips this lookup.
            if (destinationAccountTypes == null || destinationAccountTypes.length == 0)
            {
                try
                {
                    ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
                    Bundle metaData = info.metaData;
                    if (metaData != null && metaData.containsKey("org.dmfs.android.contactutils.DEFAULT_DESTINATION_ACCOUNT_TYPES"))
                    {
                        // The meta-data value is split on commas the same way as the retained
                        // string.
                        destinationAccountTypes = metaData.getString("org.dmfs.android.contactutils.DEFAULT_DESTINATION_ACCOUNT_TYPES").split(",");
                    }
                }
                catch (NameNotFoundException e)
                {
                    // it's ok, there's something wrong or we don't have any additional MetaData
                }
            }
            // Null types are passed on when neither source yields any.
            f = AccountSelectionFragment.newInstance(1, null, false, true, true, false, destinationAccountTypes);
        }

        // Added without a back stack entry, so the first picker is the root of this container.
        final FragmentTransaction trans = loaderManager.beginTransaction();
        trans.add(ViewIds.fragmentContainer, f);
        trans.commit();

    }

    /**
     * Toggles the tapped CheckedTextView; for the merge-options check it also flips the merge
     * options panel between VISIBLE and GONE.
     */
    public void onCheck(View view)
    {

        // toggle checkbox
        CheckedTextView checkedTextView = (CheckedTextView) view;
        checkedTextView.toggle();

        // toggle the visibility opf the option layout
        int id = checkedTextView.getId();
        if (id == ViewIds.mergeOptionsCheck)
        {
            if (mergeOptionsLayout.getVisibility() == View.VISIBLE)
            {
                mergeOptionsLayout.setVisibility(View.GONE);
            }
            else
            {
                mergeOptionsLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    public void onClick(View view)
    {
        if (view.getId() == ViewIds.cancelButton)
        {
            finish();
        }
        else if (view.getId() == ViewIds.copyButton)
        {
            // Old logs are pruned before a new log file is started; if starting it throws
            // IOException, the trace is printed and the copy proceeds anyway.
            Logger.deleteOldLogs(this, 6);
            try
            {
                Logger.startLogFile(this, "ContactCopy");
                Logger.enableImmediateFlush();
                Logger.setFileLogLevel(5);
                Logger.setLogcatLevel(5);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // Both merge flags are fixed to true; only the wait-for-sync flag and the photo
            // checkbox come from state or UI.
            boolean initialSync = mWaitForSync;
            boolean mergeSourceContacts = true;
            boolean mergeDestinationContacts = true;

            boolean overridePhotos = overridePhotosCheckBox.isChecked();

            Intent intent = new Intent(this, CopyWorkerService.class);
            intent.setAction("insert_records");
            intent.putExtra("destination_account", mDestinationAccount);
            intent.putExtra("initial_sync", initialSync);
            intent.putExtra("merge_source_raw_contacts", mergeSourceContacts);
            intent.putExtra("should_merge_destination", mergeDestinationContacts);
            intent.putExtra("shoul_override_photos", overridePhotos);
            intent.putExtra("source_accounts", sourceAccounts);
            intent.putExtra("extra_show_notification", false);

            // The worker intent travels as an extra of the progress activity rather than being
            // started here.
            Intent displayProgress = new Intent(this, DisplayProgressActivity.class);
            displayProgress.putExtra("extra_service_start_intent", intent);

            startActivity(displayProgress);

            finish();
        }
    }


    @Override
    public final void onAccountsLoaded(int id, Account[] accounts)
    {

        // Mode 1 reports the chosen destination as accounts[0], so it needs at least one account;
        // the mode 2 fragment then replaces it on the back stack, letting Back return to the
        // destination picker.
        if (id == 1)
        {
            // destination account selected, continue with the source accounts
            mDestinationAccount = accounts[0];
            AccountSelectionFragment f = AccountSelectionFragment.newInstance(2, mDestinationAccount, true, false, false, true, null);

            FragmentTransaction trans = loaderManager.beginTransaction();
            trans.replace(ViewIds.fragmentContainer, f);
            trans.addToBackStack("");
            trans.commit();
        }
        else
        {
            // Any other id is treated as the source list; e.g. an empty array disables copy, three
            // accounts enable it.
            sourceAccounts = accounts;

            if (sourceAccounts.length > 0)
            {
                copyButton.setEnabled(true);
            }
            else
            {
                copyButton.setEnabled(false);
            }
        }
    }


    @Override
    public final void onModeChanged(int id)
    {
        // Options stay hidden while the destination is picked and appear for sources.
        if (id == 1)
        {
            setTitle(StringResources.selectDestinationTitle);
            optionsLayout.setVisibility(View.GONE);
        }
        else
        {
            setTitle(StringResources.selectSourcesTitle);
            optionsLayout.setVisibility(View.VISIBLE);
        }
    }
}
