/*
 * Receives operation callbacks from the sync service through the IOperationObserver binder stub.
 * completed and communicating only log. retryCommunicating shows a spinner dialog whose message
 * depends on the retry type. The context given to the constructor must be an Activity, or the cast
 * in retryCommunicating throws ClassCastException.
 */
package com.torsavio.android.sync.baclient.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.IOperationObserver;

public class BARetryObserver extends IOperationObserver.Stub {
	Context context;
	ProgressDialog progDialog ;
	private static final String TAG = "BARetryObserver";
	/*Retry Types*/
	private static final int NETWORK_RETRY = 1;
	private static final int PIN_RETRY	= 2;
	/*Retry Messages*/
	private static final String NETWORK_RETRY_MSG = "Retrying Connection...";
	private static final String PIN_RETRY_MSG = "Retrying Authorization...";

	public BARetryObserver(Context ctx,ProgressDialog pd){
		context = ctx;
		progDialog = pd;
	}

    public void completed(IOperation operation)	throws RemoteException {
    	Log.d(TAG,"OperationObserver : Retry completed() method -  Invoked");
    }

    public void communicating(IOperation operation) throws RemoteException{
    	Log.d(TAG,"OperationObserver :  communicating() method -  Invoked");

    }


    /*Sync Observer Status Interface method implementation*/
    public void retryCommunicating(IOperation operation, final int retryType) throws RemoteException{
    	Log.d(TAG,"OperationObserver : Retry communicating() method with Retry Type : "+retryType);

    	((Activity) context).runOnUiThread(new Runnable() {
            public void run() {

            	// A dialog that is already showing is reused with a new message; a null or hidden
            	// one is replaced by a fresh spinner that touches outside cannot dismiss.
            	if(progDialog==null || !progDialog.isShowing()){
            		progDialog = new ProgressDialog(context);
                	progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	    		progDialog.setCanceledOnTouchOutside(false);
            	}

            	// Type 2 gives the authorization message; type 1 and any other value fall to the
            	// connection message.
            	switch (retryType) {
                case PIN_RETRY:
                	progDialog.setMessage(PIN_RETRY_MSG);
                    break;

                default:
                	progDialog.setMessage(NETWORK_RETRY_MSG);
                }
            	progDialog.show();
            }
    	});
	}

    /**
     * A dialog set here is reused by the next retry only if it is showing at that moment.
     */
    public void setProgressDialog(ProgressDialog pd){
    	progDialog = pd;
    }

}
