/*
 * Shows a screen saying the phone number saved under "updatedMdn" in the app's private preferences
 * has changed, with Close and OK buttons. Close ends the screen with result 0. OK opens
 * DeleteContacts for a result, and this screen closes itself only when that screen returns 0. The
 * preferences must be loaded in onCreate before initializeView reads them.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torsavio.android.sync.vzbuaclient.R;

public class MDNChanged extends Activity
{

    private SharedPreferences baPreferences;
    TextView mdnChangedTV;
    Button panelLeftButton;
    Button panelRightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Opened before initializeView, which reads "updatedMdn" from this field and would throw a
        // NullPointerException if the field were still null.
        this.baPreferences =  getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE);
        this.initializeView();

    }

    public void initializeView()
    {
        setTitle(getText(R.string.syncPhoneTxt));
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.mdn_changedscreen);
        this.mdnChangedTV = (TextView) this.findViewById(R.id.mdn_changedTV);
        System.out.println((new StringBuilder()).append("Updated MDN  ").append(this.baPreferences.getString("updatedMdn", "")).toString());
        // A missing key gives an empty string, so the message then shows no number between its two
        // text parts.
        String updatedMDN = this.baPreferences.getString("updatedMdn", "");
        // Strip the leading country code from an 11-digit number
        if(updatedMDN.length() == 11 && updatedMDN.startsWith("1"))
        {
            StringBuffer strBuffer = new StringBuffer(updatedMDN);
            // Drops only the first character, e.g. "12223334444" becomes "2223334444"; a 10-digit
            // number, or an 11-digit one not starting with 1, is shown unchanged.
            updatedMDN = strBuffer.substring(1);
        }
        this.mdnChangedTV.setText((new StringBuilder()).append(this.getString(R.string.mdn_changedtxt_1)).append(" ").append(updatedMDN).append(" ").append(this.getString(R.string.mdn_changedtxt_2)).toString());
        this.panelLeftButton = (Button)this.findViewById(R.id.panelLeftButton);
        this.panelLeftButton.setText(R.string.closeLabel);
        this.panelLeftButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                // 0 is Activity.RESULT_CANCELED, reported to whichever screen started this one.
                MDNChanged.this.setResult(0);
                MDNChanged.this.finish();

            }

        });
        this.panelRightButton = (Button)this.findViewById(R.id.panelRightButton);
        this.panelRightButton.setText(R.string.ok);
        this.panelRightButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                Intent deletContactsIntent = new Intent(MDNChanged.this, com.torsavio.android.sync.baclient.activity.DeleteContacts.class);
                // The request code 800 is matched in onActivityResult below.
                startActivityForResult(deletContactsIntent, 800);
            }

        });


    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 800:
                // Only a cancelled result (0) from DeleteContacts closes this screen; any other
                // result code leaves it on display.
                if(resultCode == 0)
                {
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }




}
