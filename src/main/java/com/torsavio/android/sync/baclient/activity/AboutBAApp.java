/*
 * Builds an about screen showing the app icon, the stored mobile number and the installed version
 * name, and closes when the center panel button is pressed. The number comes from the private
 * "BA_APP_PREFERENCES" store, which BALauncher also reads, and is formatted by BAUtility before
 * display. When state is restored, BAUtility.clearTopActivities is called with this activity.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.vzbuaclient.R;

public class AboutBAApp extends Activity {
	TextView versionTv;
	TextView mdnNumber;
	Button centerButton;
	ImageView aboutScreenIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_ba_app);
		setTitle(R.string.about_menu_option);
		aboutScreenIcon=(ImageView) findViewById(R.id.BAappIcon);
		aboutScreenIcon.setImageDrawable(getResources().getDrawable(R.drawable.vz_icon_2));
		mdnNumber = (TextView) findViewById(R.id.mdnnumber);
    	// The key is read from private preferences, so a missing "MOBILE_NUMBER" entry yields null
    	// rather than an exception.
    	SharedPreferences pref = getSharedPreferences("BA_APP_PREFERENCES",MODE_PRIVATE);
    	String phoneNumber = pref.getString("MOBILE_NUMBER", null);
    	
    	// With no saved number, the row is set to GONE so it takes no space, instead of showing a
    	// bare label.
    	if(phoneNumber == null) {
    		mdnNumber.setVisibility(View.GONE);
    	} else {
    		String lMdnNumber = BAUtility.changeMDNtoDisplay(phoneNumber);
    		// The text is the label, a space, a literal "+" and then the formatted number, e.g.
    		// label "Mobile" with formatted "123" gives "Mobile +123".
    		mdnNumber.setText(getText(R.string.MOBILE_NUMBER)+" "+"+"+lMdnNumber);
    	}

		// Any failure here, such as NameNotFoundException from getPackageInfo, is only printed,
		// and the version view keeps whatever text the layout gave it.
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			versionTv = (TextView) findViewById(R.id.version);
			versionTv.setText(getText(R.string.version) + " "
					+ packageInfo.versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		LinearLayout aboutBaLL = (LinearLayout)findViewById(R.id.about_baLL);
		// The cast requires the parent layout to supply margin params. Because this runs in
		// onCreate before the first layout pass, editing the params object in place without
		// setLayoutParams is enough for the 75-pixel top margin to apply.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) aboutBaLL.getLayoutParams();
        mlp.topMargin = 75;
	
		//code for back button
		centerButton = (Button) findViewById(R.id.panelCenterButton);

        centerButton.setEnabled(true);
        centerButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
				finish();
            }
        });
		

	}
     /**
      * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
      */
     @Override
     protected void onRestoreInstanceState(Bundle savedInstanceState)
     {
         super.onRestoreInstanceState(savedInstanceState);
         // The superclass restore runs first, so view state is back before the utility acts on
         // this activity.
         BAUtility.clearTopActivities(this);
     }
	
}
