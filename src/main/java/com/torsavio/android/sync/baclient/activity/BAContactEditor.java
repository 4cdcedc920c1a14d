/*
 * Shows the editor layout and briefly toasts the launching Intent's string form. onCreateDialog
 * defines one non-cancelable alert, id 100, with the account-exists message, whose OK button
 * finishes the activity. Any other id yields no dialog.
 */
package com.torsavio.android.sync.baclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.torsavio.android.sync.vzbuaclient.R;

/**
 * Contact editor.
 */
public class BAContactEditor extends Activity {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ba_acc_editor_activity);

        Intent intent = getIntent();
        
        // Intent.toString gives a summary such as its action, data and component, shown for a
        // short duration only.
        Toast.makeText(BAContactEditor.this, intent.toString(), Toast.LENGTH_SHORT).show();

    }

    /** {@inheritDoc} */
	@Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {

        case 100:
            AlertDialog.Builder builder = new AlertDialog.Builder(BAContactEditor.this);
            builder.setMessage(R.string.account_exists_error).setCancelable(false)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        /**
                         * {@inheritDoc}
                         */
                        public void onClick(final DialogInterface dialog, final int id) {
                            // OK ends the whole activity, not only the dialog.
                            BAContactEditor.this.finish();
                        }

                    });
            dialog = builder.create();
            break;
        default:
            // Unknown ids return null, so no dialog is created for them.
            dialog = null;
        }
        return dialog;
    }

}
