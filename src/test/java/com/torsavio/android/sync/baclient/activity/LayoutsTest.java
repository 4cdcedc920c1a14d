/*
 * Inflates every layout in LAYOUTS with no activity around it. For each listed id, it checks that
 * the view is found and is an instance of the class given with it, so the screens' casts hold. Two
 * further checks cover structure that the code relies on beyond ids and classes.
 */
package com.torsavio.android.sync.baclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavio.android.sync.vzbuaclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each layout the screens set holds the views they look up, in the classes they cast them to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest
{
	/** layout id, then pairs of view id and the class the code casts the view to */
	private static final Object[][] LAYOUTS = {
		{ R.layout.splash_screen, R.id.appLogo1, ImageView.class },
		{ R.layout.ba_main, R.id.baMainNextUpdateTV, TextView.class, R.id.baMainNextUpdateValueTV, TextView.class,
			R.id.baMainRecentUpdateTV, TextView.class, R.id.baMainRecentUpdateValueTV, TextView.class,
			R.id.baMainContactsValueTV, TextView.class, R.id.idleStateLL, LinearLayout.class,
			R.id.syncingStateLL, RelativeLayout.class, R.id.baMainNowSyncingTV, TextView.class,
			R.id.baMainSyncPB, ProgressBar.class, R.id.panelCenterButton, Button.class },
		{ R.layout.eula, R.id.eulaTermsConditionsTV, TextView.class, R.id.panelCenterButton, Button.class,
			R.id.twoButtonLayout, RelativeLayout.class, R.id.panelLeftButton, Button.class,
			R.id.panelRightButton, Button.class },
		{ R.layout.debug_panel_layout, R.id.checkBox, CheckBox.class, R.id.DebugPanelLV, ListView.class,
			R.id.DebugPanelTitleTV, TextView.class },
		{ R.layout.debug_panel_information_list_items, R.id.information_key_TV, TextView.class,
			R.id.information_value_TV, TextView.class },
		{ R.layout.debug_panel_change_url, R.id.panelLeftButton, Button.class, R.id.panelRightButton, Button.class,
			R.id.Am_urlET, EditText.class, R.id.syncml_urlET, EditText.class, R.id.wsg_urlET, EditText.class,
			R.id.wsg_urlTV, TextView.class },
		{ R.layout.delete_contacts, R.id.deleteContactsTXT, TextView.class, R.id.panelLeftButton, Button.class,
			R.id.panelRightButton, Button.class },
		{ R.layout.mdn_changedscreen, R.id.mdn_changedTV, TextView.class, R.id.panelLeftButton, Button.class,
			R.id.panelRightButton, Button.class },
		{ R.layout.about_ba_app, R.id.BAappIcon, ImageView.class, R.id.mdnnumber, TextView.class,
			R.id.version, TextView.class, R.id.about_baLL, LinearLayout.class, R.id.panelCenterButton, Button.class },
		{ R.layout.help_ba_app, R.id.panelCenterButton, Button.class },
		{ R.layout.ba_acc_editor_activity },
		{ R.layout.ba_acc_exists_activity },
	};

	@Test
	public void layoutsHoldTheViewsTheScreensLookUp()
	{
		// Inflating with a null parent still builds the full view tree that findViewById searches.
		LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Object[] row : LAYOUTS)
		{
			// The resource entry name is used only to make failure messages readable.
			String layout = res.getResourceEntryName((Integer) row[0]);
			View root = inflater.inflate((Integer) row[0], null);
			// Steps over pairs starting at index 1. For the help_ba_app row (length 3), only i = 1
			// runs and checks panelCenterButton against Button. For rows of length 1, the loop is
			// skipped and only inflation is tested.
			for (int i = 1; i < row.length; i += 2)
			{
				View view = root.findViewById((Integer) row[i]);
				assertNotNull(layout + " lacks view " + res.getResourceEntryName((Integer) row[i]), view);
				// isInstance lets a subclass of the listed class pass.
				assertTrue(layout + ": " + view + " is no " + row[i + 1], ((Class<?>) row[i + 1]).isInstance(view));
			}
		}
		// the information row adapter sets the value on child 1 of a RelativeLayout row
		View row = inflater.inflate(R.layout.debug_panel_information_list_items, null);
		// If the row's root is not a RelativeLayout, the cast throws rather than failing the
		// assertion.
		assertEquals(R.id.information_value_TV, ((RelativeLayout) row).getChildAt(1).getId());
		// AboutBAApp sets a top margin through the params of about_baLL
		View about = inflater.inflate(R.layout.about_ba_app, null);
		assertTrue(about.findViewById(R.id.about_baLL).getLayoutParams() instanceof ViewGroup.MarginLayoutParams);
	}
}
