package stubs.host;

import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Stands in for the device's AccountManager as Robolectric's shadow does, except that a listener
 * may unregister itself while it is being told of a change: Robolectric calls the listeners while
 * walking its own map of them, where AccountManager posts each one its call, so the removal takes
 * effect once the main looper runs again. Named in robolectric.properties beside HostContextImpl.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

	@Implementation
	@Override
	protected void removeOnAccountsUpdatedListener(final OnAccountsUpdateListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> super.removeOnAccountsUpdatedListener(listener));
	}
}
