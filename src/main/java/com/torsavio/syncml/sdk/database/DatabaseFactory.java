package com.torsavio.syncml.sdk.database;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;

/**
 * Gives the opened database of a local source (e.g. "contacts") for an account.
 */
public interface DatabaseFactory
{
    public Database getDatabase(String source, String accountName)
        throws ConfigurationException, DatabaseException;
}
