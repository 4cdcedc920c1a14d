/*
 * Downloads a device configuration over the given Transport into an in-memory buffer and returns
 * the bytes. The public send hands control to the inherited requestNetwork, then returns whatever
 * runNetwork has collected in baos. runNetwork resets the buffer and reads the stream from
 * configPrepare in small chunks. On a 301 or 302 it switches the ConnectionInfo URL and calls
 * itself again, and visited stops redirect loops.
 */
package com.torsavio.syncml.sdk.config;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.torsavio.syncml.sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class DeviceConfigDownloadManager extends com.torsavio.syncml.sdk.am.NetworkConnection {

    private final ByteArrayOutputStream baos;
    private final ConnectionInfo connectionInfo;
    private final Transport transport;
    private byte[] req;
    /**
     * Keeps every host redirected away from, across all runNetwork calls on this instance
     * including the recursive ones, so a redirect back to any of them is detected.
     */
    private final Vector visited = new Vector();

    public DeviceConfigDownloadManager(Transport transport, ConnectionInfo connectionInfo) {
        this.transport = transport;
        this.connectionInfo = connectionInfo;
        baos = new ByteArrayOutputStream(256);
    }

    @Override
    public void closeNetwork() {
        transport.close();
    }

    public byte[] send(ProgressListener progressListener) throws TransportException, OperationCancelledException {
        System.out.println("**** inside send()  DownloadDeviceConfigManager *** ");
        requestNetwork(progressListener);
        System.out.println("**** finished  DownloadDeviceConfigManager *** ");

        return baos.toByteArray();

    }

    /**
     * Keeps the request bytes in req only while the request runs; the finally block clears them
     * even when requestNetwork throws.
     */
    private byte[] send(String string, ProgressListener progressListener) throws TransportException, OperationCancelledException {

        req = string.getBytes();
        try {
            requestNetwork(progressListener);
            return baos.toByteArray();
        } finally {
            req = null;
        }

    }

    public void runNetwork() throws TransportException, HttpException {
        System.out.println("**** inside  runNetwork()  DownloadDeviceConfigManager *** ");
        final byte[] buf = new byte[32];


        try {
            // The activity check and reset share the monitor with the writes below, so a thread
            // that is no longer the active caller returns without touching baos.
            synchronized (this) {
                if (!isCallerActive()) {
                    return;
                }

                baos.reset();
            }
            InputStream is = transport.configPrepare(connectionInfo);
            if (is.available() != 0) {
                System.out.println("**** got InputStream  DownloadDeviceConfigManager *** ");
            }

            int count = -1;
            // Reads in 32-byte chunks and rechecks isCallerActive before each write, so a download
            // the caller has stopped waiting for stops writing into the shared buffer partway
            // through.
            while ((count = is.read(buf)) != -1) {
                synchronized (this) {
                    if (!isCallerActive()) {
                        return;
                    }

                    baos.write(buf, 0, count);
                }
            }
            System.out.println("**** finished  runNetwork() DownloadDeviceConfigManager *** ");
        } catch (IOException ioe) {

            System.out.println("*** IOException ij runNetwork() DownloadDeviceConfigManager *** ");
            ioe.printStackTrace();

            throw new TransportException("I/O operation failed", ioe);

        } catch (HttpException httpe1) {
            System.out.println("*** HttpException ij runNetwork() DownloadDeviceConfigManager *** ");
            httpe1.printStackTrace();

            // Only 301 and 302 are followed; any other HTTP status is rethrown. Example: host A
            // answers 302 with Location B, so visited becomes [A] and the request repeats against
            // B; if B then redirects to A, visited is [A, B], A is found and the exception is
            // rethrown.
            if ((httpe1.getStatusCode() == 302) || (httpe1.getStatusCode() == 301)) {
                if ((httpe1.getStatusCode() == 301)) {
                    // Permanent redirect: remember that the server has moved.
                    connectionInfo.setMoved(true);
                }
                System.out.println("Moved");
                String serverHost = connectionInfo.getUrl();
                String redirectUrl = (String) httpe1.getHeader("Location");
                redirectUrl = Utils.extractServerUrl(serverHost, redirectUrl);
                visited.addElement(serverHost);
                if (visited.contains(redirectUrl)) {
                    throw httpe1;
                }
                connectionInfo.setUrl(redirectUrl);
                transport.close();
                runNetwork();
            } else {
                throw httpe1;
            }
        }
    }

}
