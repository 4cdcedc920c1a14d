/*
 * Shows a non-cancelable alert telling the user that an account, or another app of the same kind,
 * already exists, and finishes the activity when OK is pressed. onCreate reads the "AnotherBAApp"
 * extra first and then calls showDialog(100), which makes the framework call onCreateDialog. The
 * message is chosen from that flag.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torsavio.android.sync.baclient.util.DialogsKeyListener;
import com.torsavio.android.sync.vzbuaclient.R;

/**
 * Shows an error dialog when a BA account or another BA app already exists.
 */
public class BAAccountExists extends Activity {
    
    /**
     * Stays false when there are no extras, so the plain account-exists message is the default.
     */
    private boolean anotherApp = false;
    
    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ba_acc_exists_activity);
        
        Bundle bundle = getIntent().getExtras();
        
        if(bundle!=null)
            anotherApp = bundle.getBoolean("AnotherBAApp");
        // The flag must be set before this call, because onCreateDialog reads it and the framework
        // caches the dialog it returns.
        showDialog(100);
    }

    /** {@inheritDoc} */
    @Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
		switch (id) {

		case 100:
			AlertDialog.Builder builder = new AlertDialog.Builder(BAAccountExists.this);
			if(anotherApp)
			    builder.setMessage(R.string.another_app_exists_error);
			else
			    builder.setMessage(R.string.account_exists_error);
			builder.setCancelable(false)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Finishing here also closes the activity, not just the dialog, so no
							// empty layout is left behind.
							BAAccountExists.this.finish();
						}
	
					});
			dialog = builder.create();
			break;
		}
        // Only id 100 builds a dialog; any other id returns null and gets no key listener.
        if(dialog != null)
        	dialog.setOnKeyListener(new DialogsKeyListener());
		return dialog;
	}

}
