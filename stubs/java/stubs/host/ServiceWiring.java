package stubs.host;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stands in for Android's service lifecycle, which Robolectric does not run: the app's own
 * services (found by class or by intent-filter action in the manifest) are created on first bind
 * or start, one instance per service class, on the main thread as Android does. A bind calls
 * onBind once per service and hands the binder to the connection on the main looper; started
 * intents are taken from Robolectric's list by pump(), which calls onStartCommand, or
 * onHandleIntent for an IntentService, on that one instance. Start intents for the push service
 * go to PushService. State belongs to the current test's application.
 */
public final class ServiceWiring {

	private static Application app;
	private static final Map<String, Service> services = new HashMap<String, Service>();
	private static final Map<String, IBinder> binders = new HashMap<String, IBinder>();
	private static final Map<ServiceConnection, ComponentName> connections = new HashMap<ServiceConnection, ComponentName>();
	private static int startId;

	private ServiceWiring() {
	}

	/** Resets the state when a new test's application has replaced the one it belonged to. */
	private static synchronized Application app() {
		Application current = RuntimeEnvironment.getApplication();
		if (current != app) {
			app = current;
			services.clear();
			binders.clear();
			connections.clear();
			startId = 0;
		}
		return current;
	}

	/** The app's own service that the intent names, by class or by action; null for any other. */
	static synchronized ComponentName resolve(Intent intent) {
		String pkg = app().getPackageName();
		ComponentName component = intent.getComponent();
		if (component != null)
			return pkg.equals(component.getPackageName()) ? component : null;
		if (intent.getPackage() != null && !pkg.equals(intent.getPackage()))
			return null;
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null || info.serviceInfo == null || !pkg.equals(info.serviceInfo.packageName))
			return null;
		return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	static synchronized void bind(final Intent intent, final ComponentName component, final ServiceConnection conn) {
		app();
		connections.put(conn, component);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				synchronized (ServiceWiring.class) {
					if (connections.get(conn) != component)
						return; // unbound before the service came up
				}
				IBinder binder = binder(component, intent);
				if (binder != null)
					conn.onServiceConnected(component, binder);
			}
		});
	}

	/** False when the connection was not bound to one of the app's services. */
	static synchronized boolean unbind(ServiceConnection conn) {
		app();
		return connections.remove(conn) != null;
	}

	// Lifecycle calls run on the main thread and outside the lock, as they may bind or start
	// services themselves, on any thread.
	private static IBinder binder(ComponentName component, Intent intent) {
		String name = component.getClassName();
		Service service = service(component);
		synchronized (ServiceWiring.class) {
			if (binders.containsKey(name))
				return binders.get(name);
		}
		IBinder binder = service.onBind(intent);
		synchronized (ServiceWiring.class) {
			binders.put(name, binder);
		}
		return binder;
	}

	private static Service service(ComponentName component) {
		String name = component.getClassName();
		ServiceController<? extends Service> controller;
		synchronized (ServiceWiring.class) {
			Service service = services.get(name);
			if (service != null)
				return service;
			try {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class),
						new Intent().setComponent(component));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("no class for service " + name, e);
			}
			services.put(name, controller.get()); // before onCreate, which may bind or start it again
		}
		return controller.create().get();
	}

	/**
	 * Delivers every intent started so far, and those the deliveries start in turn, running the
	 * main looper in between; call it on the main thread. Returns how many intents it took.
	 */
	public static int pump() {
		ShadowApplication shadow = Shadows.shadowOf(app());
		int count = 0;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadow.getNextStartedService();
			if (intent == null)
				return count;
			count++;
			ComponentName component = resolve(intent);
			if (component == null)
				PushService.answer(intent);
			else
				start(component, intent);
		}
	}

	private static void start(ComponentName component, Intent intent) {
		Service service = service(component);
		int id;
		synchronized (ServiceWiring.class) {
			id = ++startId;
		}
		if (!(service instanceof IntentService)) {
			service.onStartCommand(intent, 0, id);
			return;
		}
		try {
			Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			onHandleIntent.setAccessible(true);
			onHandleIntent.invoke(service, intent);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw new IllegalStateException("onHandleIntent failed for " + intent, e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
