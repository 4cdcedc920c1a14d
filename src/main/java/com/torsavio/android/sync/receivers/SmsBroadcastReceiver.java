/*
 * Routes each SMS or directed-SMS intent whose text qualifies. PIN messages are re-broadcast
 * inside the app under a directed action, while others stop the ordered SMS broadcast and start
 * the sync service. getSasSms builds the text. isDeviceTabletType then chooses between forwarding
 * the raw payload and a tablet path that parses key-value pairs first; it reads its flag once from
 * a bundled properties asset into a static field.
 */
package com.torsavio.android.sync.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.torsavio.android.sync.utils.MessageParser;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * 
 * Receives and handles SMS, both with SAS prefix and directed SMS intent.
 * 
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {
	private static final String SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final String CUSTOM_INTENT = "sncr.intent.action.DIRECTED_SMS_RECEIVED";
	private static final String MSG_PARAMETERS = "parameters";

	private static final String SMS_TEMPLATE_PREFIX = "//F1";
	private static final String SMS_TEMPLATE_PREFIX2 = "TYPE=";
	private static final String SMS_TYPE_PIN = "TYPE=PIN";
	private static final String SYSTEM_INFO_FILE_NAME = "system.properties";
	private static Properties fSystemInfoProperties;

	@Override
	public void onReceive(Context context, Intent intent) {
		String msg = getSasSms(intent.getExtras());
		if (msg == null) {
			Log.v("sms", "received SMS is not '//F1' sms! ");
		} else
			// check PIN
			if (msg.contains(SMS_TYPE_PIN)) {
			// Create an extra containing the message text (as you would have
				// parsed it yourself)
				Bundle msgBundle = new Bundle();
				// A message containing "TYPE=PIN" anywhere counts as a PIN message, even if it
				// also begins with "//F1", and the whole text goes into the parameters extra.
				msgBundle.putString(MSG_PARAMETERS, msg);

				// Create an intent carrying the extra with the directed SMS action
				Intent msgIntent = new Intent();
				msgIntent.setAction(CUSTOM_INTENT);
				// Limiting the broadcast to this package keeps the directed message from reaching
				// receivers in other apps.
				msgIntent.setPackage(context.getPackageName());
				msgIntent.putExtras(msgBundle);
				context.sendBroadcast(msgIntent);
			} else {
				// send sms if its not pin sms, from SAS
				abortBroadcast();

				Intent intentToSend = new Intent("com.torsavio.android.sync.rpc.ISyncManager");

				boolean isTabletApp = isDeviceTabletType(context);

				if (!isTabletApp) {
					intentToSend.putExtra("smsPayload", msg);
					intentToSend.putExtra("smsOriginator", "SAS");
					intentToSend.putExtra("action", "sp/broadcast/sms");
					context.startService(intentToSend);
				} else {

					Bundle bundle = new Bundle();

					if (msg != null) {

						// parse SMS message for multi device related parameters
						MessageParser msgParser = new MessageParser();
						msgParser.MessageParser(msg);
						Hashtable table = msgParser.getKeyValuePairs();

						if (table != null) {

							// ACTION is matched by substring on the raw text, not taken from the
							// parsed table, so text containing "ACTION=12" also takes this branch.
							if (msg.contains("ACTION=1")) {
								bundle.putString("ACTION", "1");
								bundle.putString("action", "sp/broadcast/sms");
							} else if (msg.contains("ACTION=2")) {
								bundle.putString("ACTION", "2");

								if (table.containsKey("EnablePinManagement")) {
									bundle.putString("EnablePinManagement",
											(String) table.get("EnablePinManagement"));
								}
								// The service action is set only when NewMdn is present; an
								// ACTION=2 message without it is sent with no action extra.
								if (table.containsKey("NewMdn")) {
									bundle.putString("NewMdn", (String) table.get("NewMdn"));
									bundle.putString("action", "sp/action/remoteMdnChange");
								}
							}

							// The service is started only when DEVICEUSERNAME was parsed;
							// otherwise the tablet path drops the message without notice.
							if (table.containsKey("DEVICEUSERNAME")) {
								bundle.putString("DEVICEUSERNAME",
										(String) table.get("DEVICEUSERNAME"));

								bundle.putString("smsOriginator", "SAS");
								intentToSend.putExtras(bundle);

								context.startService(intentToSend);
							}
						}
					}
				}
			}
	}

	/**
	 * Joins the bodies of all PDUs in order, because a long SMS arrives in several parts. It
	 * accepts the result if it starts with "//F1" or contains "TYPE=" anywhere. Otherwise,
	 * including for intents with no PDUs, it falls back to the "parameters" string extra. Any
	 * exception, such as a PDU that is not a byte array, yields null.
	 */
	private String getSasSms(Bundle intentExtras) {
		String msgText = null;

		try {
			if (intentExtras != null && intentExtras.containsKey("pdus")) {
				Object[] pdusObj = (Object[]) intentExtras.get("pdus");

				StringBuilder fullBody = new StringBuilder();
				for (int i = 0; i < pdusObj.length; i++) {
					SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
					fullBody.append(currentMessage.getMessageBody());
				}
				String body = fullBody.toString();
				if (body.startsWith(SMS_TEMPLATE_PREFIX)
						|| body.contains(SMS_TEMPLATE_PREFIX2)) {
					return body;
				}
			}

			if (intentExtras != null && intentExtras.containsKey(MSG_PARAMETERS)) {
				msgText = intentExtras.getString(MSG_PARAMETERS);
			} else {
				System.out.println("-----------SMS msg does not have parameters");
				msgText = null;
			}
		} catch (Exception e) {
			msgText = null;
		}

		return msgText;
	}

	public boolean isDeviceTabletType(Context context) {

		// Loaded on the first call only. If opening or parsing the asset fails, the empty
		// Properties stays cached, so later calls return false without retrying.
		if (fSystemInfoProperties == null) {
			final AssetManager am = context.getApplicationContext().getResources().getAssets();

			try {
				fSystemInfoProperties = new Properties();
				final InputStream br = am.open(SYSTEM_INFO_FILE_NAME);
				try {
					if (br != null) {
						fSystemInfoProperties.load(br);
					}
				} finally {
					if (br != null) {
						br.close();
					}
				}
			} catch (final Exception ex) {
				Log.e(getClass().getSimpleName(), "property load error:", ex);
			}
		}

		// Only the exact value "true" counts; a missing key or any other value, such as "TRUE",
		// gives false.
		return fSystemInfoProperties.getProperty("device_tablet_type") == null ? false : fSystemInfoProperties
				.getProperty("device_tablet_type").equals("true");
	}
}
