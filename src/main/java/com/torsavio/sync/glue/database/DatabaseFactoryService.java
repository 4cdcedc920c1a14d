package com.torsavio.sync.glue.database;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFactory;

/**
 * This class is a DatabaseFactory, which is an interface into the OSGi
 * framework to obtain Database objects.
 * 
 * 
 * @see Database
 */
public class DatabaseFactoryService implements DatabaseFactory, BundleActivator {
    /**
     * Service property compared with the requested source to choose among the registered Database
     * services.
     */
    public static final String SOURCE = "source";

    private BundleContext fContext;

    /**
     * Cached once per class loader, as in ConfigurationService.
     */
    static Class databaseClass;

    /**
     * Gets a Database object with the specified source.
     * 
     * @param source source of the Database to open
     * @param accountName account of the Database to open
     * @return The Database for that object. null if the Database was not found.
     * @throws ConfigurationException
     */
    public Database getDatabase(String source, String accountName)
            throws ConfigurationException, DatabaseException {
        Database returnValue = null;
        // A null or empty source returns null without querying the framework.
        if (source != null && source.length() != 0) {
            BundleContext theContext = fContext;
            Class theClass = databaseClass;
            if (theClass == null)
                theClass = databaseClass = loadClass("com.torsavio.syncml.sdk.database.Database");

            ServiceReference sr[] = theContext.getServiceReferences(theClass
                    .getName());

            for (int i = 0; i < sr.length; i++) {
                // Sources are compared with equals, so the match is case-sensitive. The first
                // matching service is used, and later registrations for the same source are
                // ignored.
                if (source.equals(sr[i].getProperty(SOURCE))) {
                    // The service is fetched for this account and opened before it is returned, so
                    // callers get a ready database. A DatabaseException from open propagates, and
                    // nothing is returned.
                    Database db = (Database) sr[i].getService(accountName);
                    db.open(source, accountName);
                    returnValue = db;
                    break;
                }
            }
        }
        return returnValue;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnf) {
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }

    /**
     * Starts the Database Factory Service bundle.
     * 
     * @param ctx bundle context for this running service
     * @exception Exception
     * @see BundleActivator#start(BundleContext)
     */
    public void start(BundleContext ctx) throws Exception {
        fContext = ctx;
    }

    /**
     * Stops the Database Factory Service bundle.
     * 
     * @param ctx bundle context for this running service
     * @exception Exception
     * @see BundleActivator#stop(BundleContext)
     */
    public void stop(BundleContext ctx) throws Exception {
        // nothing to do
    }
}
