package com.torsavio.syncml.sdk.am;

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

import org.bouncycastle.util.encoders.Base64;

public final class AMManager extends NetworkConnection {
    private final Transport transport;
    private final ConnectionInfo connectionInfo;
    private final String sessionID;
    private final Vector vtx;
    private final ByteArrayOutputStream baos;
    private byte[] req;
    private final Vector visited = new Vector();

    /**
     * This class implements a mechanism for sending multiple account management transactions
     * without waiting for a server response for individual transactions.
     * 
     * @note This class is not thread-safe, because only one thread at a time should perform it's
     *       operations.
     */
    public AMManager(Transport transport, ConnectionInfo connectionInfo, String sessionID) {
        this.transport = transport;
        this.connectionInfo = connectionInfo;
        this.sessionID = sessionID;
        this.vtx = new Vector();
        this.baos = new ByteArrayOutputStream(256);
    }

    /**
     * Adds an account management transaction to the send buffer. It will be sent in the batch when
     * the send method is called.
     * 
     * @param transaction
     *            Account management transaction to add.
     */
    public void add(AMTransaction transaction) {
        transaction.setSessionId(this.sessionID);
        this.vtx.addElement(transaction);
    }

    /**
     * Sends all stored account management transactions by send buffer in one batch and waits for
     * the server response. When server response received, it updates the state of all stored
     * transactions.
     * 
     * @param pl
     *            ProgressListener to be notified with communication status.
     */
    public void send(ProgressListener pl) throws TransportException, OperationCancelledException {
        if (this.vtx.isEmpty()) return;

        // Send commands ...
        if (this.vtx.size() == 1) {
            AMTransaction transaction = (AMTransaction) this.vtx.elementAt(0);
            transaction.setResponse(send(transaction.toString(), pl));
            return;
        }
        StringBuffer sbuf = new StringBuffer();
        for (int i = 0; i < this.vtx.size(); i++) {
            sbuf.append('<');
            sbuf.append(this.vtx.elementAt(i));
            sbuf.insert(sbuf.length() - 2, '>');
        }
        String response = send(sbuf.toString(), pl);

        // Parse response ...
        int index = 0;
        for (int m = 0, n; (n = response.indexOf('<', m)) != -1;) {
            m = response.indexOf('>', n);
            if (m == -1) break;
            ((AMTransaction) this.vtx.elementAt(index++)).setResponse(response.substring(n + 1, m));
        }
    }

    /**
     * Returns an account management transaction with the passed index from send buffer
     * 
     * @param index
     *            Index of an account management transaction to be returned
     * @return Account management transaction object with passed index.
     */
    public AMTransaction get(int index) {
        return (AMTransaction) this.vtx.elementAt(index);
    }

    /**
     * Deletes all stored account management transactions from the send buffer. Information about
     * server response will be also deleted.
     */
    public void clear() {
        this.vtx.removeAllElements();
    }

    /**
     * Returns size of the send buffer.
     * 
     * @return Actual size of the transactions send buffer.
     */
    public int size() {
        return this.vtx.size();
    }

    /*
     * ------------------------------------------------------------------------- HELPER FUNCTIONS
     * (Private)
     * -------------------------------------------------------------------------
     */

    /**
     * Sends transaction to the server and waits for the server response. If operation failed or
     * exception occurred, raises network exception.
     * 
     * @param data
     *            Data to send
     * @param pl
     *            Progress listener to be updated with status.
     * @return Response from the server.
     */
    private String send(String data, ProgressListener pl) throws TransportException,
            OperationCancelledException {
        this.req = data.getBytes();
        try {
            super.requestNetwork(pl);
            return new String(Base64.decode(this.baos.toByteArray()));
        } finally {
            this.req = null;
        }
    }

    /*
     * ------------------------------------------------------------------------- NetworkConnection
     * methods
     * -------------------------------------------------------------------------
     */

    @Override
    public void runNetwork() throws TransportException, HttpException {
        byte[] buffer = new byte[32];
        try {
            int n = 0;

            // Start transaction ...
            synchronized (this) {
                if (!super.isCallerActive()) return;
                this.baos.reset();
            }

            // Send request to the server ...
            Base64.encode(this.req, this.transport.prepare(this.connectionInfo));
            InputStream is = this.transport.exchange();
            while ((n = is.read(buffer)) != -1) {
                synchronized (this) {
                    if (!super.isCallerActive()) return;
                    this.baos.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            throw new TransportException("I/O operation failed", e);
        } catch (HttpException e) {
            if (e.getStatusCode() == 302
                    || e.getStatusCode() == 301) {
                // set moved flag on connection so that next connections will
                // directly use new url
                if (e.getStatusCode() == 301)
                    this.connectionInfo.setMoved(true);
                System.out.println("Moved");
                String movedUrl = (String) e.getHeader("Location");
                movedUrl = Utils.extractServerUrl(this.connectionInfo.getUrl(), movedUrl);
                visited.addElement(this.connectionInfo.getUrl());
                if (visited.contains(movedUrl)) {
                    throw e;
                }
                this.connectionInfo.setUrl(movedUrl);
                this.transport.close();
                runNetwork();
            } else {
                throw e;
            }
        }
    }

    @Override
    public void closeNetwork() {
        this.transport.close();
    }
}
