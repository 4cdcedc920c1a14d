/*
 * Runs a subclass's runNetwork on a fresh worker thread while the caller waits in 250 ms ticks,
 * applying a timeout, a retry count and a delay between attempts. Both sides meet on this object's
 * monitor: activeThread names the attempt being waited for, and the worker records completed and
 * failure only while it is still that thread, so results from an abandoned attempt are dropped.
 * closeNetwork runs after every attempt, then the failure is retried, rethrown or wrapped.
 */
package com.torsavio.syncml.sdk.config;

import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.WrapperIOException;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.ConnectionTimeoutException;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.io.IOException;

public abstract class NetworkConnection implements Runnable {
    private int connTimeout;

    private int connRetries;

    private int connRetryDelay;

    private boolean completed;

    private Throwable failure;

    private Thread activeThread;

    private InterruptRequestor interruptRequestor;

    public abstract void runNetwork() throws HttpException, TransportException;

    public abstract void closeNetwork();

    public NetworkConnection() {
    }

    /**
     * Exceptions and other throwables alike become failure instead of escaping the worker; the
     * identity check stops an attempt that timed out or was cancelled from overwriting a newer
     * one's state.
     */
    public void run() {
        Throwable r = null;
        try {
            runNetwork();
        } catch (Exception e) {
            e.printStackTrace();
            r = e;
        } catch (Throwable t) {
            r = t;
        } finally {
            synchronized (this) {
                if (activeThread == Thread.currentThread()) {
                    completed = true;
                    failure = r;
                }
            }
        }
    }

    public void setInterruptRequestor(InterruptRequestor interruptRequestor) {
        this.interruptRequestor = interruptRequestor;
    }

    /**
     * Shifting left by two multiplies by four, turning delay and timeout into counts of 250 ms
     * ticks; for example a timeout of 30 becomes 120 ticks, about 30 seconds.
     */
    public void setConnectionProperties(int connectTries, int delay, int timeout) {
        connRetries = connectTries;
        connRetryDelay = delay << 2;
        connTimeout = timeout << 2;
    }

    public void requestNetwork() throws TransportException,
            OperationCancelledException {
        System.out.println("**** inside  requestNetwork()  NetworkConnection *** ");
        int retrycount = connRetries;
        while (true) {
            failure = null;
            completed = false;
            int timeout = connTimeout;
            try {
                // The loop holds the monitor, but wait releases it so the worker can enter its
                // synchronized sections. With connTimeout 0 the short circuit leaves timeout at 0
                // and waiting is unbounded; otherwise, for 2 ticks, timeout runs 2, 1, then 0
                // fails the test and ends at -1.
                synchronized (this) {
                    activeThread = new Thread(this);
                    activeThread.start();
                    try {
                        while (!completed
                                && (connTimeout == 0 || timeout-- > 0)) {
                            waitAndCheckInterrupted();
                        }
                    } finally {
                        // Clearing activeThread, even when cancellation or interruption throws,
                        // makes a still-running worker see isCallerActive false and discard its
                        // result.
                        activeThread = null;
                    }
                }
            } finally {
                closeNetwork();
            }

            if (failure != null) {
                if (failure instanceof SecurityException) {
                    throw (SecurityException) failure;
                }

                if (failure instanceof HttpException) {
                    throw (HttpException) failure;
                }

                if (failure instanceof TransportException) {
                    // An I/O-caused transport failure is retried while retries remain, unless the
                    // exception detail, as a string, has 4 or 5 characters or contains 404, in
                    // which case it is thrown at once.
                    if (retrycount > 0 && ((TransportException) failure).getCause() instanceof IOException) {

                        String wsgErrorCode = String.valueOf(((F1Exception) failure).getExceptionDetail());
                        System.out.println("-----WSG ERROR CODE---" + wsgErrorCode);

                        if (wsgErrorCode != null && (wsgErrorCode.length() == 5 || wsgErrorCode.length() == 4 || wsgErrorCode.contains("404"))) {
                            throw (TransportException) failure;
                        }

                        // ignore error and retry
                    } else {
                        System.out
                                .println("NetworkConnection::failure instanceof TransportException "
                                        + failure
                                        + "detail = "
                                        + ((F1Exception) failure)
                                        .getExceptionDetail());
                        throw (TransportException) failure;
                    }

                } else if (!(failure instanceof IOException
                        && ((WrapperIOException) failure).getCause() instanceof TransportException && retrycount <= 0)) {
                    throw new TransportException("Connection failure",
                            failure);
                } else {
                    System.out
                            .println("NetworkConnection::failure instanceof IOException "
                                    + ((WrapperIOException) failure).getCause()
                                    + "detail = "
                                    + ((TransportException) ((WrapperIOException) failure)
                                    .getCause()).getExceptionDetail());
                    throw (TransportException) ((WrapperIOException) failure)
                            .getCause();
                }
            } else {
                // A non-negative timeout means the worker completed before the ticks ran out.
                if (timeout >= 0) {
                    System.out.println("**** finished  requestNetwork()  NetworkConnection *** ");
                    return;
                }

                if (retrycount <= 0) {
                    throw new ConnectionTimeoutException();
                }

                // connection timeout but retries left
            }

            retrycount--;

            // wait and retry
            int delay = connRetryDelay;
            while (delay-- > 0) {
                waitAndCheckInterrupted();
            }
        }
    }

    protected synchronized boolean isCallerActive() {
        return activeThread == Thread.currentThread();
    }

    /**
     * Interrupting the waiting thread becomes a TransportException; the requestor is polled after
     * each tick, whether the wait ended by timeout or early.
     */
    private void waitAndCheckInterrupted() throws TransportException,
            OperationCancelledException {
        synchronized (this) {
            try {
                wait(250);
            } catch (InterruptedException e) {
                throw new TransportException("Connection interrupted");
            }
        }

        if (interruptRequestor != null && interruptRequestor.isInterruptRequested()) {
            throw new OperationCancelledException();
        }
    }

}
