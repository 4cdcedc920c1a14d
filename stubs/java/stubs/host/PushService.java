package stubs.host;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the device's push (C2DM) service. It answers a REGISTER intent that an app starts
 * with a REGISTRATION broadcast carrying a registration id, one id per app and sender, and hands
 * push messages to the app as RECEIVE broadcasts whose extras are the message's data. Broadcasts
 * go to the app's receivers for the intent (action, the app's package as category), each
 * addressed by name, as the push service, which holds the SEND permission they require, does.
 */
public final class PushService {

	public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static Application app;
	private static final Map<String, String> registrationIds = new HashMap<String, String>();

	private PushService() {
	}

	/** Answers a REGISTER intent from ServiceWiring.pump; other intents are for no one here. */
	static synchronized void answer(Intent intent) {
		if (!REGISTER.equals(intent.getAction()))
			return;
		if (RuntimeEnvironment.getApplication() != app) {
			app = RuntimeEnvironment.getApplication();
			registrationIds.clear();
		}
		PendingIntent caller = intent.getParcelableExtra("app");
		String sender = intent.getStringExtra("sender");
		if (caller == null || sender == null)
			return;
		String pkg = caller.getCreatorPackage();
		String id = registrationIds.get(pkg + ' ' + sender);
		if (id == null) {
			id = UUID.randomUUID().toString();
			registrationIds.put(pkg + ' ' + sender, id);
		}
		send(pkg, new Intent(REGISTRATION).putExtra("registration_id", id));
	}

	/** Delivers a push message with this data to the app under test. */
	public static void deliver(Map<String, String> data) {
		Intent message = new Intent(RECEIVE);
		for (Map.Entry<String, String> e : data.entrySet())
			message.putExtra(e.getKey(), e.getValue());
		send(RuntimeEnvironment.getApplication().getPackageName(), message);
	}

	private static void send(String pkg, Intent intent) {
		Application context = RuntimeEnvironment.getApplication();
		intent.setPackage(pkg).addCategory(pkg);
		for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0))
			context.sendBroadcast(new Intent(intent).setClassName(receiver.activityInfo.packageName,
					receiver.activityInfo.name));
	}
}
