/*
 * Shows the about screen: the toolbar shows the back icon instead of the drawer icon and a tap on
 * its logo area closes the screen, a tap on the site row opens G.siteUrl in whatever app handles a
 * view intent, and the text fields get the app name, the installed version name and the about text
 * rendered from HTML.
 */
package com.brineno.app.charge.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.NaskhTextView;
import com.brineno.app.res_2082.R;

public class AboutUsActivity extends ToolbarActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before setupActionBar and the findViewById calls, since they look
        // up views inside it.
        setContentView(R.layout.activty_about);

        setupActionBar();

        logoText.setText(G.appContext.getString(R.string.aboutUs));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });


        NaskhTextView siteAddress = (NaskhTextView) findViewById(R.id.txtAboutUsLink);
        NaskhTextView version = (NaskhTextView) findViewById(R.id.txtAboutVersion);
        TextView aboutUsText = (TextView) findViewById(R.id.txtAboutUsText);

        findViewById(R.id.lnrGoToSite).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(G.siteUrl)));
            }
        });


        // If the package lookup throws, verName stays empty, so the version line shows only the
        // label followed by two spaces.
        String verName = "";
        try
        {
            verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        siteAddress.setText(G.appName);
        version.setText(getString(R.string.version) + "  " + verName);
        aboutUsText.setText(Html.fromHtml(G.aboutUsText));
    }


}
