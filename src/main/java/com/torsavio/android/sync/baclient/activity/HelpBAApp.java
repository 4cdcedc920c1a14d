/*
 * Shows the help layout under the help menu title, with a center button whose only action is to
 * close the screen. After a state restore, the activity passes itself to
 * BAUtility.clearTopActivities, as Eula does.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.torsavio.android.sync.baclient.util.BAUtility;
import com.torsavio.android.sync.vzbuaclient.R;

public class HelpBAApp extends Activity
{
  Button centerButton;

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help_ba_app);
    setTitle(R.string.help_menu_option);

    centerButton = ((Button)findViewById(R.id.panelCenterButton));

    // The shared panel button is enabled explicitly here before its listener is set.
    centerButton.setEnabled(true);
    centerButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        HelpBAApp.this.finish();
      }
    });

  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);

    BAUtility.clearTopActivities(this);
  }
}
