/*
 * Yes/no screen whose message wraps the stored totalNativeContacts count between two string
 * resources. Both buttons reset the app through the sync manager service with null arguments,
 * clear the whole BA_APP_PREFERENCES file, finish, and start Eula with FLAG_ACTIVITY_CLEAR_TOP.
 * The No button then stores deleteContacts=false and starts Eula normally. The Yes button also
 * removes every account of the app's type and starts Eula for a result.
 */
package com.torsavio.android.sync.baclient.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.vzbuaclient.R;

public class DeleteContacts extends Activity{

	private BASyncManagerClientHelper baSrvcMgrClntHlpr;
	TextView deleteContactsTV;
	Button panelLeftButton,panelRightButton;
	SharedPreferences baPref;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		baSrvcMgrClntHlpr = new BASyncManagerClientHelper (this);
		baPref = getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE);
		initializeView();
	}
	
	public  void initializeView(){
		
		// Shows "0" when the preference is absent.
		String deletingContacts = "0";
		if (baPref!=null&&baPref.getString("totalNativeContacts", null) != null){
			deletingContacts = baPref.getString("totalNativeContacts",null);
		}
		
		setTitle(getString(R.string.deleteContactsTxt));
		setContentView(R.layout.delete_contacts);
		
		deleteContactsTV = (TextView) findViewById(R.id.deleteContactsTXT);
		deleteContactsTV.setText(getString(R.string.retain_existing_MDN_account_contacts_01)+" "+deletingContacts+" "+getString(R.string.retain_existing_MDN_account_contacts_02));
	
		panelLeftButton = (Button)findViewById(R.id.panelLeftButton);
		panelLeftButton.setText(R.string.no);
		panelLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			        
					try {
						// Runs synchronously in the click handler; if it throws, the preference
						// clear and navigation are skipped and the exception is only printed.
						baSrvcMgrClntHlpr.getBASyncManager().resetApp(null, null);
						
						SharedPreferences baPref = getSharedPreferences("BA_APP_PREFERENCES",Context.MODE_PRIVATE);
						SharedPreferences.Editor prefEdit = baPref.edit();
						// Clearing is committed first, and the second commit adds
						// deleteContacts=false, so the file ends up holding only that key.
						prefEdit.clear();
						prefEdit.commit();
						
						prefEdit.putBoolean("deleteContacts", false);
						prefEdit.commit();
						
						System.out.println(" EDITTTTTTTTTTTTTT "+baPref.getAll());
						
						// With FLAG_ACTIVITY_CLEAR_TOP, an existing Eula instance in the task is
						// brought forward and the activities above it are removed.
						finish();
						Intent intentNew = new Intent(Intent.ACTION_VIEW,Uri.EMPTY, DeleteContacts.this,Eula.class);
						intentNew.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentNew);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
			    
				}
			
		});
		
		panelRightButton = (Button)findViewById(R.id.panelRightButton);
		panelRightButton.setText(R.string.yes);
		panelRightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					
					try {
						baSrvcMgrClntHlpr.getBASyncManager().resetApp(null, null);
						
				        SharedPreferences baPref = getSharedPreferences("BA_APP_PREFERENCES",Context.MODE_PRIVATE);
				        SharedPreferences.Editor prefEdit = baPref.edit();
				        prefEdit.clear();
				        prefEdit.commit();
				        
				        // Unlike the No path, accounts of this type are removed here, with no
				        // callback, and deleteContacts is not written.
				        AccountManager am = AccountManager.get(getApplicationContext());
						Account[] baAccounts = am.getAccountsByType(getString(R.string.account_type));		    
						if(baAccounts != null && baAccounts.length > 0){
							for(int i=0;i<baAccounts.length;i++){
								am.removeAccount(baAccounts[i], null, null);
							}	
						}
						
						finish();
						Intent intentNew = new Intent(Intent.ACTION_VIEW,Uri.EMPTY, DeleteContacts.this,Eula.class);
						intentNew.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Request code 100 is the one matched in onActivityResult.
						startActivityForResult(intentNew , 100);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				    
				}
			
		});
	}
	
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent imageData) {

		switch (requestCode) {

		case 100:
			// A resultCode of 0 (RESULT_CANCELED) finishes this activity; any other code or
			// request only reaches the superclass call.
			if (resultCode == 0)
				finish();
			break;
		default:
		}

		super.onActivityResult(requestCode, resultCode, imageData);
	}
}
