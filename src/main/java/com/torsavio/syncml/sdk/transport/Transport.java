/*
 * Declares the operations that carry SyncML messages using a ConnectionInfo: preparing a request
 * from a complete byte array or through a returned OutputStream, exchanging to get the response
 * stream, prepare-and-connect, a config request, a WSG post, and close.
 */
package com.torsavio.syncml.sdk.transport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An abstraction for the data transport of the SyncML messages.
 */
public interface Transport
{
     public void prepare(ConnectionInfo info, byte data[])
             throws TransportException;
     
     public OutputStream prepare(ConnectionInfo info)
         throws TransportException;
    
     public InputStream exchange() throws TransportException;
    
     public void close();
     
     public InputStream prepareAndConnect(ConnectionInfo info)
	        throws TransportException;
     
     public InputStream configPrepare(ConnectionInfo info)
     throws TransportException;
     
     public void prepareWsgPost(ConnectionInfo info, byte[] data)
        throws TransportException;
}
