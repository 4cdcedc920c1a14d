/*
 * Runs a subclass's blocking network exchange on a new worker thread for each attempt, while the
 * calling thread waits in 250 ms steps to enforce a timeout, retries with a delay and
 * cancellation. requestNetwork starts the worker, whose run calls runNetwork; the two threads
 * share activeThread, completed and failure under the object's monitor. Clearing activeThread at
 * the end of an attempt disowns a late worker, which makes run drop its outcome and lets
 * runNetwork stop via isCallerActive. closeNetwork follows every attempt, whatever its outcome.
 */
package com.torsavio.syncml.sdk.am;

import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.WrapperIOException;
import com.torsavio.syncml.sdk.core.ProgressListener;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.ConnectionTimeoutException;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.io.IOException;

public abstract class NetworkConnection implements Runnable {
    private static int NETWORK_FAILURE = 1;
    private Thread activeThread;
    private boolean completed;
    private Throwable failure;
    private int connRetries;
    private int connRetryDelay;
    private int connTimeout;
    private InterruptRequestor interruptRequestor;

    @Override
    public void run() {
        // The outcome is recorded only under the lock and only by the worker that still owns the
        // attempt, so a worker left over from an abandoned attempt cannot overwrite a newer one.
        Throwable failure = null;
        try {
            runNetwork();
        } catch (Exception e) {
            failure = e;
        } catch (Throwable e) {
            failure = e;
        } finally {
            synchronized (this) {
                if (this.activeThread == Thread.currentThread()) {
                    // Nothing notifies the waiting caller; it sees this flag at its next 250 ms
                    // wake-up.
                    this.completed = true;
                    this.failure = failure;
                }
            }
        }
    }

    public void setInterruptRequestor(InterruptRequestor interruptRequestor) {
        this.interruptRequestor = interruptRequestor;
    }

    public void setConnectionProperties(int connectionRetries, int connectionRetryDelay,
            int connectionTimeout) {
        this.connRetries = connectionRetries;
        // Shifting left by 2 multiplies by 4, turning seconds into counts of 250 ms waits: a
        // timeout of 30 becomes 120 waits, about 30 seconds. A timeout of 0 waits without limit.
        this.connRetryDelay = connectionRetryDelay << 2;
        this.connTimeout = connectionTimeout << 2;
    }

    /**
     * Runs network communication synchronously while observing timeout, retry count and retry delay
     * properties.
     * 
     * @param pl
     *            Progress listener
     */
    public void requestNetwork(ProgressListener pl) throws TransportException,
            OperationCancelledException {
        // The counter starts at connRetries and drops by one per pass, so up to connRetries + 1
        // attempts run: with 2 retries it goes 2, 1, 0, and a failure at 0 is thrown instead of
        // retried. The listener hears of every attempt after the first.
        for (int attempts = this.connRetries; ; --attempts) {
            if (attempts != this.connRetries && pl != null) {
                pl.retryCommunicating(NETWORK_FAILURE);
            }
            this.failure = null;
            this.completed = false;
            boolean timedOut = false;

            // create worker thread and wait for its completion ...
            try {
                synchronized (this) {
                    this.activeThread = new Thread(this);
                    this.activeThread.start();
                    try {
                        for (int m = this.connTimeout; !this.completed; --m) {
                            if (this.connTimeout != 0 && m <= 0) {
                                timedOut = true;
                                break;
                            }
                            waitAndCheckInterrupted();
                        }
                    } finally {
                        // Cleared before the lock is released, so a worker still running after a
                        // timeout or cancellation no longer owns the attempt.
                        this.activeThread = null;
                    }
                }
            } finally {
                closeNetwork();
            }

            // handle failure ...
            if (this.failure != null) {
                // SecurityException and HttpException propagate at once, with no retry.
                if (this.failure instanceof SecurityException) throw (SecurityException) this.failure;
                if (this.failure instanceof HttpException)
                    throw (HttpException) this.failure;
                else if (!(this.failure instanceof TransportException)) {
                	// A failure that is not a TransportException is never retried: an IOException
                	// whose cause is a TransportException rethrows that cause once no attempts
                	// remain, and anything else is wrapped in a new "Connection failure"
                	// TransportException.
                	if(this.failure instanceof IOException){
                	  if(((WrapperIOException)this.failure).getCause() instanceof TransportException){
                	  if (attempts <= 0){ 
                		  System.out.println("NetworkConnection::failure instanceof IOException "+((WrapperIOException)this.failure).getCause()+ "detail = "+((TransportException)((WrapperIOException)this.failure).getCause()).getExceptionDetail());  
                       throw ((TransportException)((WrapperIOException)this.failure).getCause()); 
                	  }
                	  }
                	}
                    throw new TransportException("Connection failure", this.failure);
                } else {
                    // A TransportException caused by an IOException is retried while attempts
                    // remain, unless its detail text is 4 or 5 characters long or contains "404",
                    // which stops at once; any other TransportException, or one on the last
                    // attempt, is rethrown.
                    if (attempts > 0 && ((TransportException) this.failure).getCause() instanceof IOException) {
                    	String detailResponse = String.valueOf(((F1Exception) this.failure).getExceptionDetail());
            			System.out.println("-----WSG ERROR CODE---"+ detailResponse);
            			if(detailResponse != null && (detailResponse.length() == 5 || detailResponse.length() == 4 || detailResponse.contains("404"))){ 
            				throw (TransportException) this.failure;
            			}
                        // ok, let's perform retry
                    	
                    } else { 
                    	System.out.println("NetworkConnection::failure instanceof TransportException "+ this.failure+ "detail = "+((F1Exception)this.failure).getExceptionDetail());  
                        throw (TransportException) this.failure;
                    }
                }
            } else {
                // communication succeeded unless the wait timed out
                if (!timedOut) break;
                // A wait that ran out with no failure recorded is retried like a failure and
                // becomes a ConnectionTimeoutException on the last attempt.
                if (attempts <= 0) throw new ConnectionTimeoutException();
            }

            // retry attempt with delay
            for (int m = this.connRetryDelay; m > 0; --m) {
                // The delay is connRetryDelay waits of 250 ms, with cancellation checked after
                // each one.
                waitAndCheckInterrupted();
            }
        }
    }

    /**
     * Lets runNetwork, running on the worker, check that it still owns the current attempt; this
     * turns false once the caller gives up on it.
     */
    protected synchronized boolean isCallerActive() {
        return this.activeThread == Thread.currentThread();
    }

    private void waitAndCheckInterrupted() throws TransportException, OperationCancelledException {
        synchronized (this) {
            try {
                // wait releases the monitor, so the worker can enter its synchronized blocks in
                // the meantime.
                wait(250L);
            } catch (InterruptedException e) {
                throw new TransportException("Connection interrupted");
            }
        }
        // Checked after every wait, so a cancel takes effect within about 250 ms, both while
        // waiting for the worker and during the retry delay.
        if (interruptRequestor != null && interruptRequestor.isInterruptRequested())
            throw new OperationCancelledException();
    }

    public abstract void runNetwork() throws HttpException, TransportException;

    public abstract void closeNetwork();
}
