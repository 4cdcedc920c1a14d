package stubs.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.torsavio.android.sync.baclient.service.BASyncManager;
import com.torsavio.android.sync.baclient.service.BASyncManagerClientHelper;
import com.torsavio.android.sync.glue.database.AndroidDatabaseFactory;
import com.torsavio.android.sync.rpc.ISyncManager;
import com.torsavio.android.sync.vzbuaclient.R;

import stubs.server.AmServer;
import stubs.server.StandInServer;

/**
 * Stands in for the phone around the app and the person holding it, for Robolectric tests and
 * StartApp. setUp readies a new phone (the stand-in server, one per JVM on
 * StandInServer.DEFAULT_PORT, which the app's system.properties names; the contacts provider; a
 * number of its own) and tearDown ends it. While a test waits (until, await, call), step runs the
 * phone as Android would: the main looper, the started services, the SMS the server queued for
 * this phone, and the app's activity starts: each intent for one of the app's activities creates
 * and resumes it, an activity that finished is destroyed, intents for other apps (a browser) are
 * kept in others. describe tells what the person sees.
 */
public final class Phone {

	private static StandInServer server;
	private static int numbers;

	/** The app's live activities, the top one last. */
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/** Started intents that no activity of the app takes. */
	public static final List<Intent> others = new ArrayList<Intent>();
	private static String number;
	/** When set, each screen is printed here as it shows (see describe). */
	public static PrintStream log;
	private static String shown;
	/** While false, the SMS the server sends stay queued at the server, as out of coverage. */
	public static boolean radioOn = true;

	private Phone() {
	}

	/** The stand-in server, started on first use and kept for the JVM. */
	public static synchronized StandInServer server() {
		if (server == null) {
			try {
				server = StandInServer.start(StandInServer.DEFAULT_PORT);
			} catch (IOException e) {
				throw new IllegalStateException("port " + StandInServer.DEFAULT_PORT + " is taken", e);
			}
		}
		return server;
	}

	/** Stops the server, as if the network were down; the next setUp starts a new one. */
	public static synchronized void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	/**
	 * Readies a new phone for the current test, a new process of the app (its static contacts
	 * databases are dropped): the server's update check back to "no update", its SyncML settings
	 * to their defaults and its old SMS dropped; the contacts provider installed; a number of its
	 * own, so that no account of an earlier test is found. Returns the number as the SIM gives it:
	 * country code 1 and ten digits, the form the app's verification keeps as the account name.
	 */
	public static String setUp() {
		StandInServer s = server();
		s.am().latestVersion = "1.0";
		s.am().requiredVersion = "0";
		s.sync().requireMd5 = false;
		s.sync().respUri = null;
		s.accounts().sms.clear();
		radioOn = true;
		screens.clear();
		others.clear();
		AndroidDatabaseFactory.androidDatabaseInstanceTable.clear();
		ContactsProvider.install();
		number = String.valueOf(15550001000L + ++numbers);
		Shadows.shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
		return number;
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Ends the test's phone as its process would end: its screens are destroyed and the app's
	 * per-process contacts databases, held in a static table, are dropped.
	 */
	public static void tearDown() {
		for (int i = screens.size() - 1; i >= 0; i--)
			screens.get(i).pause().stop().destroy();
		screens.clear();
		AndroidDatabaseFactory.androidDatabaseInstanceTable.clear();
	}

	/** Starts the app as the launcher does and returns its first screen. */
	public static Activity launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return show(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Starts the app as the launcher does and waits until it routes to this screen. */
	public static <T extends Activity> T launchInto(Class<T> type) {
		launch();
		return await(type, 20000);
	}

	/** Creates and resumes the app's activity the intent names. */
	public static Activity show(Intent intent) {
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> type;
		try {
			type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
		screens.add(c);
		return c.get();
	}

	/** The top live activity, or null. */
	public static Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	/** The top activity once it is one of this class, waiting up to timeoutMillis. */
	public static <T extends Activity> T await(final Class<T> type, long timeoutMillis) {
		until(type.getSimpleName() + " on top", timeoutMillis, () -> type.isInstance(top()));
		return type.cast(top());
	}

	/**
	 * Runs the phone until the condition holds; fails after timeoutMillis. Call it on the main
	 * thread (a Robolectric test's thread).
	 */
	public static void until(String what, long timeoutMillis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; screen: " + describe());
			step();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** One turn: main looper, started services, queued SMS, activity starts and finishes. */
	public static void step() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ServiceWiring.pump();
		try {
			if (radioOn && server != null)
				SmsDelivery.deliverQueued(server.accounts(), 0);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		Intent started;
		while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			ResolveInfo info = app().getPackageManager().resolveActivity(started, 0);
			if (info != null && app().getPackageName().equals(info.activityInfo.packageName))
				show(started);
			else
				others.add(started);
		}
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = screens.get(i);
			if (c.get().isFinishing()) {
				screens.remove(i);
				c.pause().stop().destroy();
			}
		}
		if (log != null && !describe().equals(shown))
			log.println(shown = describe());
	}

	/**
	 * Runs the call on a thread of its own, as the app's background tasks run, and the phone
	 * until it returns (a call that waits for a bound service, an SMS or a broadcast needs the
	 * main looper running); returns its result or throws what it threw.
	 */
	public static <T> T call(String what, long timeoutMillis, final Callable<T> call) throws Exception {
		final Object[] result = new Object[2];
		Thread t = new Thread(() -> {
			try {
				result[0] = call.call();
			} catch (Throwable e) {
				result[1] = e;
			}
		}, what);
		t.start();
		until(what, timeoutMillis, () -> !t.isAlive());
		if (result[1] instanceof Exception)
			throw (Exception) result[1];
		if (result[1] != null)
			throw (Error) result[1];
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/** The sync service's ISyncManager, bound by its action as BASyncManagerService binds it. */
	public static ISyncManager syncManager() {
		final IBinder[] bound = new IBinder[1];
		app().bindService(new Intent(ISyncManager.class.getName()), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				bound[0] = service;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return ISyncManager.Stub.asInterface(bound[0]);
	}

	/** The app's BASyncManager, bound as its screens bind it. */
	public static BASyncManager manager() throws Exception {
		final BASyncManagerClientHelper helper = new BASyncManagerClientHelper(app());
		return call("binding the sync manager", 10000, () -> helper.getBASyncManager(true));
	}

	/**
	 * Provisions the phone as Eula's Agree does, through BASyncManager.createAccount, but with a
	 * PIN of its own, so that no PIN SMS is awaited, and without the first backup.
	 */
	public static void provision(String pin) throws Exception {
		final BASyncManager m = manager();
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("PIN", pin);
		params.put("ALLOW_PIN_REQUEST", Boolean.FALSE);
		call("provisioning", 30000, () -> m.createAccount(params, null));
	}

	/** The dialog shown last of those still showing, else null. */
	public static Dialog dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing())
				return dialogs.get(i);
		return null;
	}

	/** What the person sees: the top activity's name and visible texts, and a showing dialog's. */
	public static String describe() {
		Activity a = top();
		StringBuilder s = new StringBuilder(a == null ? "(no screen)" : a.getClass().getSimpleName());
		if (a != null)
			texts(a.getWindow().getDecorView(), s);
		Dialog d = dialog();
		if (d != null) {
			s.append(" | dialog:");
			texts(d.getWindow().getDecorView(), s);
		}
		return s.toString();
	}

	private static void texts(View v, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			s.append(" [").append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), s);
	}

	/** The app's account on this phone: its type, named by the phone's number. */
	public static Account account() {
		return new Account(number, app().getString(R.string.account_type));
	}

	/**
	 * Adds a contact to the app's account on the phone, as the phone's contacts app does, adding
	 * the account first if the phone has none; returns its raw contact id.
	 */
	public static long addContact(String given, String family, String tel) {
		AccountManager.get(app()).addAccountExplicitly(account(), null, null);
		ContentResolver cr = app().getContentResolver();
		ContentValues v = new ContentValues();
		v.put(RawContacts.ACCOUNT_TYPE, account().type);
		v.put(RawContacts.ACCOUNT_NAME, account().name);
		long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
		v.clear();
		v.put(Data.RAW_CONTACT_ID, id);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.GIVEN_NAME, given);
		v.put(StructuredName.FAMILY_NAME, family);
		cr.insert(Data.CONTENT_URI, v);
		v.clear();
		v.put(Data.RAW_CONTACT_ID, id);
		v.put(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		v.put(CommonDataKinds.Phone.NUMBER, tel);
		v.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE);
		cr.insert(Data.CONTENT_URI, v);
		return id;
	}

	/** The AM part of the server, whose update-check versions a test may change. */
	public static AmServer am() {
		return server().am();
	}
}
