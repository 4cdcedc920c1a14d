package stubs.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stands in for the part of Android's service manager that Robolectric leaves out: binding one of
 * the app's own services creates it (ServiceWiring) and hands its binder to the connection, and,
 * as on Android for apps that target an SDK below 21, service intents that name only an action
 * are accepted. Robolectric uses it as the shadow of android.app.ContextImpl when a test names it
 * (robolectric.properties shadows=stubs.host.HostContextImpl, or @Config(shadows=...)).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		Application app = RuntimeEnvironment.getApplication();
		if (app == null || app.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}

	@Implementation
	@Override
	protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
		validateServiceIntent(service);
		ComponentName component = ServiceWiring.resolve(service);
		if (component == null)
			return super.bindService(service, conn, flags);
		ServiceWiring.bind(service, component, conn);
		return true;
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection conn) {
		if (!ServiceWiring.unbind(conn))
			super.unbindService(conn);
	}
}
