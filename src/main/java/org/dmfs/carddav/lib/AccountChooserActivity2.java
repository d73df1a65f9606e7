/*
 * Lets the user pick a kind of account to set up from a list read from an XML resource, and starts
 * that kind's setup activity. onCreate finds the resource through the activity's meta-data, parses
 * it into account types and fills the list. A click forwards the original intent extras to the
 * setup activity of the chosen type's first provider. The setup result is passed back as this
 * activity's own result, and the options menu offers an about dialog.
 */
package org.dmfs.carddav.lib;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.asd.model.AccountType;
import org.dmfs.android.asd.model.Provider;
import org.dmfs.android.info.AboutDialog;
import org.dmfs.android.info.HtmlAssetSection;
import org.dmfs.android.info.TextSection;
import org.dmfs.android.xml.AndroidXmlContext;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.parser.ParseException;
import org.dmfs.xml.pull.XmlObjectPull;
import org.xmlpull.v1.XmlPullParserException;

public class AccountChooserActivity2 extends AccountAuthenticatorActivity implements AdapterView.OnItemClickListener
{
    /**
     * Starts empty, so the list shows no entries if looking up or parsing the provider resource
     * fails.
     */
    private List providers = new ArrayList(10);
    private AccountAdapter adapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        setResult(resultCode, data);
        // The setup result becomes this activity's result. The chooser closes on success or when
        // it has only one entry; otherwise it stays open for another choice.
        if (resultCode == RESULT_OK || adapter.getCount() == 1)
        {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(ResIdsLayout.accountChooser);

        ListView list = (ListView) findViewById(android.R.id.list);

        try
        {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            // The meta-data entry names the XML resource that lists the account types.
            Integer xmlRes = activityInfo.metaData.getInt("dmfs.org.PROVIDERS");

            XmlResourceParser parser = getResources().getXml(xmlRes);
            try
            {
                XmlObjectPull providerParser = new XmlObjectPull(parser, new AndroidXmlContext(this, null));
                providerParser.register(AccountType.descriptor);

                providers = (List) providerParser.pull(AccountType.listDescriptor, null, new ParseContext());
            }
            finally
            {
                // The resource parser is closed whether or not parsing succeeds.
                parser.close();
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Each failure is only printed, and setup continues with the list left empty.
            e.printStackTrace();
        }
        catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        adapter = new AccountAdapter(this, this, providers);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(ResIdsString.menuAccountChooser, menu);

        return true;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id)
    {

        AccountType account = adapter.getAccount(position);

        // The extras are copied so the setup activity receives whatever the caller passed to this
        // chooser.
        Bundle options = new Bundle(getIntent().getExtras());

        // Only the first provider of the chosen type is used, so each listed type needs at least
        // one provider.
        Provider provider = (Provider) account.providers.get(0);
        Intent intent = new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT", Uri.parse(provider.uri.toASCIIString()));
        // Limiting the intent to this package makes the setup action resolve only to this app's
        // own activities.
        intent.setPackage(getPackageName());
        intent.putExtras(options);

        // onActivityResult ignores the request code and handles every result the same way.
        startActivityForResult(intent, 0);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == ResIdsView.menuAbout)
        {
            AboutDialog aboutDialog = new AboutDialog(this);
            aboutDialog.addHeader();
            aboutDialog.addSection(HtmlAssetSection.fromAsset("about.html"));
            aboutDialog.addSection(TextSection.fromResource(CardDavPreferences.aboutText));
            aboutDialog.show();
            return true;
        }
        // Any item other than about gets the default handling.
        return super.onOptionsItemSelected(item);
    }

}
