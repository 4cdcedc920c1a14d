package com.torsavio.android.sync.glue.transport;

import android.content.Context;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.WrapperIOException;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * HTTP transport of every remote call (SyncML, AM, WSG, device configuration), one request at a
 * time. A request is prepared, then sent by exchange (or at once by prepareAndConnect and
 * configPrepare). Redirects are not followed here: a status other than 2xx comes back as an
 * HttpException with the response headers, for the caller to handle. A connection that cannot be
 * made or broken off is a TransportException with detail 1 (network failure), which the callers
 * retry; reading the response fails with a WrapperIOException carrying such an exception.
 */
public class AndroidHttpTransport implements Transport, BundleActivator
{
	private static final String SYSTEM_INFO_FILE_NAME = "system.properties";

	/** Fresh connections tried again after a failed connect, within one sync. */
	private static final int MAX_RETRIES = 2;

	private static int retryCnt;

	private static Context fAndroidContext;

	private ConnectionInfo fInfo;
	private String fMethod;
	private byte[] fBody;
	private ByteArrayOutputStream fBodyStream;
	private HttpURLConnection fConnection;

	public void start(BundleContext context) throws Exception
	{
		fAndroidContext = (Context) context.getService(Context.class.getName());
	}

	public void stop(BundleContext context) throws Exception
	{
	}

	/**
	 * Whether syncing over Wi-Fi is allowed: yes unless the app's system.properties sets
	 * wifi_enabled to false.
	 */
	public static boolean isWifiEnabled()
	{
		if (fAndroidContext == null)
		{
			return true;
		}
		Properties properties = new Properties();
		try
		{
			InputStream in = fAndroidContext.getAssets().open(SYSTEM_INFO_FILE_NAME);
			try
			{
				properties.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			return true;
		}
		return !"false".equalsIgnoreCase(properties.getProperty("wifi_enabled"));
	}

	/**
	 * Gives the next sync its full number of connection retries again.
	 */
	public static void resetRetryCnt()
	{
		retryCnt = 0;
	}

	public void prepare(ConnectionInfo info, byte[] data) throws TransportException
	{
		setRequest(info, "POST", data);
	}

	public OutputStream prepare(ConnectionInfo info) throws TransportException
	{
		setRequest(info, "POST", null);
		fBodyStream = new ByteArrayOutputStream();
		return fBodyStream;
	}

	/**
	 * Sends the WSG request with its method and XML body.
	 */
	public void prepareWsgPost(ConnectionInfo info, byte[] data) throws TransportException
	{
		setRequest(info, ((WsgConnectionInfo) info).httpRequestType, data);
	}

	/**
	 * Sends a request without body: the WSG request with its method, else a GET.
	 */
	public InputStream prepareAndConnect(ConnectionInfo info) throws TransportException
	{
		setRequest(info, info instanceof WsgConnectionInfo ? ((WsgConnectionInfo) info).httpRequestType
				: "GET", null);
		return exchange();
	}

	/**
	 * Downloads the device configuration with a conditional GET: the entity tag of the copy
	 * downloaded before goes as If-None-Match, so an unchanged file comes back as 304, and a new
	 * file's entity tag is kept in the app's preferences for the next time, once its body has been
	 * read to the end.
	 */
	public InputStream configPrepare(ConnectionInfo info) throws TransportException
	{
		setRequest(info, "GET", null);
		InputStream in = exchange();
		final String eTag = fConnection.getHeaderField("ETag");
		if (eTag != null && fAndroidContext != null)
		{
			return new FilterInputStream(in)
			{
				private boolean fStored;

				public int read() throws IOException
				{
					int b = super.read();
					if (b < 0)
					{
						storeETag();
					}
					return b;
				}

				public int read(byte[] buffer, int offset, int length) throws IOException
				{
					int n = super.read(buffer, offset, length);
					if (n < 0)
					{
						storeETag();
					}
					return n;
				}

				private void storeETag()
				{
					if (!fStored)
					{
						fStored = true;
						fAndroidContext.getSharedPreferences("BA_APP_PREFERENCES", Context.MODE_PRIVATE).edit()
								.putString("If-None-Match", eTag).commit();
					}
				}
			};
		}
		return in;
	}

	private void setRequest(ConnectionInfo info, String method, byte[] body)
	{
		close();
		fInfo = info;
		fMethod = method;
		fBody = body;
		fBodyStream = null;
	}

	public InputStream exchange() throws TransportException
	{
		if (fBodyStream != null)
		{
			fBody = fBodyStream.toByteArray();
		}
		int status;
		try
		{
			fConnection = connect();
			if (fBody != null)
			{
				OutputStream out = fConnection.getOutputStream();
				out.write(fBody);
				out.close();
			}
			status = fConnection.getResponseCode();
		}
		catch (IOException e)
		{
			throw new TransportException("HTTP request failed: " + e, e, 1);
		}
		if (status < 200 || status >= 300)
		{
			Hashtable headers = new Hashtable();
			for (Map.Entry<String, List<String>> header : fConnection.getHeaderFields().entrySet())
			{
				if (header.getKey() != null && !header.getValue().isEmpty())
				{
					headers.put(header.getKey(), header.getValue().get(0));
				}
			}
			throw new HttpException(status, headers);
		}
		try
		{
			return new FilterInputStream(fConnection.getInputStream())
			{
				public int read() throws IOException
				{
					try
					{
						return super.read();
					}
					catch (IOException e)
					{
						throw failedRead(e);
					}
				}

				public int read(byte[] buffer, int offset, int length) throws IOException
				{
					try
					{
						return super.read(buffer, offset, length);
					}
					catch (IOException e)
					{
						throw failedRead(e);
					}
				}
			};
		}
		catch (IOException e)
		{
			throw new TransportException("HTTP response failed: " + e, e, 1);
		}
	}

	private static WrapperIOException failedRead(IOException e)
	{
		return new WrapperIOException(new TransportException("HTTP response failed: " + e, e, 1));
	}

	/**
	 * Opens the connection with the request's headers: Content-Type from the encoding when there
	 * is a body, X-F1-MDN with single sign-on, the WSG headers and If-None-Match. A connect that
	 * fails is tried again on a fresh connection while the sync has retries left.
	 */
	private HttpURLConnection connect() throws IOException
	{
		String url = fInfo.getUrl();
		WsgConnectionInfo wsg = fInfo instanceof WsgConnectionInfo ? (WsgConnectionInfo) fInfo : null;
		if (wsg != null && wsg.appendUrl != null)
		{
			url += wsg.appendUrl;
		}
		while (true)
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod(fMethod);
			if (fBody != null)
			{
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(fBody.length);
				if (fInfo.getEncoding() != null)
				{
					connection.setRequestProperty("Content-Type", fInfo.getEncoding());
				}
			}
			if (fInfo.isSSOEnabled() && fInfo.get_X_F1_MDN() != null)
			{
				connection.setRequestProperty("X-F1-MDN", fInfo.get_X_F1_MDN());
			}
			if (wsg != null)
			{
				for (Enumeration e = wsg.headers.keys(); e.hasMoreElements();)
				{
					String name = (String) e.nextElement();
					connection.setRequestProperty(name, (String) wsg.headers.get(name));
				}
			}
			if (fInfo.getModifiedSince() != null && fInfo.getModifiedSince().length() > 0)
			{
				connection.setRequestProperty("If-None-Match", fInfo.getModifiedSince());
			}
			try
			{
				connection.connect();
				return connection;
			}
			catch (IOException e)
			{
				connection.disconnect();
				if (retryCnt >= MAX_RETRIES)
				{
					throw e;
				}
				retryCnt++;
			}
		}
	}

	public void close()
	{
		if (fConnection != null)
		{
			fConnection.disconnect();
			fConnection = null;
		}
	}
}
