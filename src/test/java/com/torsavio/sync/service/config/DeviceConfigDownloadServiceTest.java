/*
 * Downloads the device-config file twice through the DOWNLOAD_TASK event. The first request sends
 * an empty If-None-Match and must return bytes identical to src/main/assets/dbMapping.xml. The
 * entity tag kept in the app's shared preferences is then read and sent back, and the second
 * answer must carry neither data nor a resultCode.
 */
package com.torsavio.sync.service.config;

import static com.torsavio.sync.service.RemoteServices.properties;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.torsavio.dsp.service.event.Event;
import com.torsavio.sync.service.RemoteServices;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device-config download through DeviceConfigDownloadService, DeviceConfigDownloadManager and
 * AndroidHttpTransport, which keeps the entity tag in the app's preferences, against the stand-in
 * config server.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigDownloadServiceTest {
	private RemoteServices fServices;

	@Before
	public void boot() throws Exception {
		fServices = new RemoteServices();
	}

	@After
	public void stop() {
		fServices.server.stop();
	}

	private Event download(String ifNoneMatch) {
		// The platform and model query values match the "android" and "x1" that RemoteServices
		// puts in the session.
		return fServices.request(DeviceConfigDownloadService.DOWNLOAD_EVENT_TRANSACTIONS_REQUEST, DeviceConfigDownloadService.DOWNLOAD_TASK,
				properties("downloadUrl", fServices.server.url("/config/dbmapping.xml?platform=android&model=x1"), "IfNoneMatch", ifNoneMatch));
	}

	@Test
	public void theFileComesOnceThenTheKeptTagGetsNotModified() throws Exception {
		// An empty string is sent rather than null, because properties() builds a Hashtable, which
		// refuses null values.
		Event first = download("");
		assertEquals(0, first.getOperationResult());
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/dbMapping.xml")), (byte[]) first.getData());

		Application app = RuntimeEnvironment.getApplication();
		// The file name and key are where the transport keeps the tag; the null default makes a
		// missing tag fail assertNotNull instead of passing silently.
		String tag = app.getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE).getString("If-None-Match", null);
		assertNotNull(tag);

		// 304 comes back as an HttpException, which the service answers without data or error code
		Event second = download(tag);
		assertNull(second.getData());
		assertNull(second.getPropertyByName("resultCode"));
	}
}
