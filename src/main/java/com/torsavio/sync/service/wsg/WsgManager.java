/*
 * Queues WSG transactions, sends a queued one over the Transport, and hands the reply text back to
 * that transaction. add stamps each transaction with this manager's session id; send turns the
 * transaction into text, keeps its bytes in req and calls the inherited requestNetwork, then reads
 * the reply that runNetwork gathered in baos. runNetwork either connects and reads, or posts req,
 * depending on the connection info, and copies the response in 32-byte chunks while checking under
 * the object lock that the caller is still active. Redirects rewrite the connection URL and run
 * the exchange again, with a visited list stopping loops.
 */
package com.torsavio.sync.service.wsg;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.am.NetworkConnection;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.torsavio.syncml.sdk.transport.WsgConnectionInfo;
import com.torsavio.syncml.sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * WSG manager constructs a WSG request.
 * 
 */
public class WsgManager extends NetworkConnection {

    
    public String appendUrl;

    private final Transport   transport;

    private final WsgConnectionInfo connectionInfo;

    private final String      sessionID;

    /**
     * Transactions in the order they were added.
     */
    private final Vector      vtx;

    /**
     * Response buffer reused by every exchange and reset at the start of each runNetwork.
     */
    private final ByteArrayOutputStream baos;

    /**
     * Request body, set only while the private send is running.
     */
    private   byte[] req;

    /**
     * URLs left through redirects; never cleared, so it covers every exchange made by this
     * manager.
     */
    private final Vector visited = new Vector();

    private   XMLHandler xmlHandler;



    public WsgManager(Transport transport, ConnectionInfo connectionInfo, String sessId, XMLHandler xmlHandler) {
        super();
        appendUrl=null;
        this.transport = transport;
        // The ConnectionInfo passed in must be a WsgConnectionInfo, or this cast throws
        // ClassCastException.
        this.connectionInfo = (WsgConnectionInfo)connectionInfo;
        this.sessionID = sessId;
        this.vtx = new Vector();
        this.baos = new ByteArrayOutputStream(256);
        this.xmlHandler = xmlHandler;
    }


    /**
     * Adds a WSG transaction COMMAND to WSG document. The order of loaded methods is preserved.
     * 
     * @param tx
     *            WSG method
     */
    public void add(WsgTransaction tx) {
        // Replaces any session id the transaction already had.
        tx.setSessionId(this.sessionID);
        this.vtx.addElement(tx);
    }

 // TODO implement for multiple transactions
    public void send(ProgressListener progressListener) throws TransportException, OperationCancelledException {
        // An empty queue sends nothing. With one transaction, its toString form is the request and
        // the reply goes back to it; the queue is left as it is until clear is called.
        if (!vtx.isEmpty())
        	if( vtx.size() == 1){
	        	WsgTransaction tx = (WsgTransaction)vtx.elementAt(0); 
	        	String reply = this.send(tx.toString(), progressListener);
	        	tx.setResponse(reply, xmlHandler);
        	}
    }

    
    public WsgTransaction get (int i)
    {
    	// An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException from
    	// Vector.elementAt.
    	return (WsgTransaction)vtx.elementAt(i);
    }
    

    /**
     * Clears transaction vector including transaction objects prepared for HTTP request
     */
    public void clear() {
        this.vtx.removeAllElements();
    }


    public int size() {
        return this.vtx.size();
    }
    

    private String send(String msg, ProgressListener progressListener) throws TransportException,
            OperationCancelledException {

        // Both the request bytes and the reply string use the platform default charset.
        this.req = msg.getBytes();

        try {
        	requestNetwork(progressListener);
            return new String(baos.toByteArray());
        } finally {
            this.req = null;
        }
    }


    /** {@inheritDoc} */
    @Override
    public void runNetwork() throws TransportException {
        byte[] buf = new byte[32];
        try {
            synchronized (this) {
                // A caller that is no longer active ends the run before the buffer is reset or any
                // connection is made.
                if (!isCallerActive()) {
                    return;
                }
                this.baos.reset();
            }
            // When isPostRequest is false the response is read from prepareAndConnect and req is
            // not sent; otherwise req is posted and the response comes from exchange.
            if (!connectionInfo.isPostRequest) {
                InputStream is = transport.prepareAndConnect(connectionInfo);
                for (;;) {
                    int len = is.read(buf);
                    if (len == -1) {
                        break;
                    }
                    synchronized (this) {
                        // Checked before every chunk, so a caller that stops mid-read keeps only
                        // the bytes copied so far.
                        if (!isCallerActive()) {
                            return;
                        }
                        this.baos.write(buf, 0, len);
                    }
                }
            } else {
                transport.prepareWsgPost(connectionInfo, req);
                InputStream is = transport.exchange();
                for (;;) {
                    int len = is.read(buf);
                    if (len == -1) {
                        break;
                    }
                    synchronized (this) {
                        if (!isCallerActive()) {
                            return;
                        }
                        this.baos.write(buf, 0, len);
                    }
                }
            }
        } catch (IOException e) {
            throw new TransportException("I/O operation failed", e);
        } catch (HttpException e) {
            int status = e.getStatusCode();
            // Only 301 marks the connection as moved. Both 301 and 302 rewrite
            // the URL from the Location header and re-enter runNetwork, which resets the buffer
            // and posts req again, since req is still set at this point.
            if ((status == 302) || (status == 301)) // Relocate Or Moved
                                                        // Permanently;
            {
                if (status == 301) {
                    connectionInfo.setMoved(true);
                }
                System.out.println("Moved");
                // The current URL is recorded before the check, so a loop fails on its second
                // pass: from A redirected to B, A is recorded; from B redirected back to A, B is
                // recorded, A is already present and the HttpException is rethrown.
                String urlstr = Utils.extractServerUrl(connectionInfo.getUrl(), (String)e.getHeader("Location"));
                visited.addElement(connectionInfo.getUrl());
                if (visited.contains(urlstr)) {
                    throw e;
                }
                connectionInfo.setUrl(urlstr);
                // The old connection is closed before the recursive call opens one to the new URL.
                transport.close();
                this.runNetwork();
            } else {
                throw e;
            }
        } catch (TransportException e) {
            e.printStackTrace();
            // The detail text of the caught exception goes both into the new message and into the
            // new exception itself.
            throw new TransportException("HTTP response code is not OK (" + e.getExceptionDetail() + ')',
                    new IOException(), e.getExceptionDetail());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void closeNetwork() {
        // Closes the transport shared with runNetwork.
        this.transport.close();
    }


    public void setAppendUrl(String appendUrl) {
        this.appendUrl = appendUrl;
    }


    /**
     * Returns the live instance, so the moved flag and any URL changed by a redirect can be seen
     * here.
     */
    public WsgConnectionInfo getWsgConnectionInfo() {
        return connectionInfo;
    }
}
