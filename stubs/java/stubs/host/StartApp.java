package stubs.host;

import com.torsavio.android.sync.baclient.activity.BALauncher;
import com.torsavio.android.sync.baclient.activity.BAMain;
import com.torsavio.android.sync.baclient.activity.Eula;
import com.torsavio.android.sync.vzbuaclient.R;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Accounts;

/**
 * Starts the app as Android would, for a person to follow: the stand-in server up on 127.0.0.1,
 * Robolectric with the host pieces of stubs.host as the phone, and BALauncher launched from the
 * launcher. Each screen is printed as it shows (activity, visible texts, a dialog's texts). On the
 * license screen it presses Agree, so that provisioning with the PIN that comes by SMS and the
 * first backup of the two contacts kept from an earlier install run; then it launches the app again, which now routes to
 * BAMain, and returns. The app's own console output is left out. Not a test (surefire's default includes skip it); run it
 * with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		PrintStream out = System.out;
		String number = Phone.setUp();
		out.println("phone " + number + ", stand-in server on " + Phone.server().url("/"));
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		for (Handler console : Logger.getLogger("").getHandlers())
			Logger.getLogger("").removeHandler(console);
		// two contacts kept from an earlier install, where the person chose to keep them
		Phone.addContact("Ann", "Lee", "5550100");
		Phone.addContact("Bo", "Chan", "5550101");
		Phone.app().getSharedPreferences("BA_APP_PREFERENCES", 0).edit().putBoolean("deleteContacts", false).commit();
		Phone.log = out;
		try {
			Phone.launch();
			Eula eula = Phone.await(Eula.class, 20000);
			Phone.until("the license's buttons", 20000, () -> Phone.describe().contains("[Agree]"));
			out.println("-- pressing Agree");
			eula.findViewById(R.id.panelRightButton).performClick();
			Phone.await(BAMain.class, 60000);
			Phone.until("the first backup's status", 30000, () -> Phone.describe().contains(" contacts backed up,"));
			out.println("-- launching the app again");
			Phone.launch();
			Phone.until("the splash", 1000, () -> Phone.top() instanceof BALauncher);
			Phone.await(BAMain.class, 20000);
			Phone.until("the status", 30000, () -> Phone.describe().contains(" contacts backed up,"));
			Accounts.Account account = Phone.server().accounts().find(number);
			out.println("-- the server holds account " + account.uid + " of " + number + " with "
					+ Phone.server().sync().items(account.uid, "CONTACTS").size() + " contacts");
		} finally {
			System.setOut(out);
			Phone.log = null;
			Phone.tearDown();
		}
	}
}
