/*
 * Declares read access to sync mapping configuration: mapping items, read and write accounts, size
 * limits, date handling and default fields; every getter may fail with
 * SyncplatformServiceException.
 */
package com.torsavio.android.sync.glue.dao;

import com.torsavio.android.sync.glue.dao2x.AndroidDBMappingItem2;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.syncml.sdk.database.DatabaseField;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AndroidDBMapping {

    public static final String XML_MAPPING_FILE = "xmlMappingFile";

    /**
     * Built from this interface's fully qualified name plus a /pid suffix, the same pattern as the
     * identifier keys in AndroidDAO.
     */
    public static final String PROPERTIES_PID = AndroidDBMapping.class.getName() + "/pid";

    public int getMaxItemSize() throws SyncplatformServiceException;

    public boolean getDeviceMode() throws SyncplatformServiceException;

    public List<AndroidDBMappingItem2> getMappingItems() throws SyncplatformServiceException;

    /**
     * Accounts come back as arrays here, whereas AndroidDAO.getWriteAccount exposes a single
     * account.
     */
    public AccountToSync[] getReadAccounts() throws SyncplatformServiceException;

    public Map<String, Boolean> getMimeTypesComplexity() throws SyncplatformServiceException;

    public int getInitialContactVersion() throws SyncplatformServiceException;

    public boolean isUsingUtcDates() throws SyncplatformServiceException;

    public AccountToSync[] getWriteAccounts() throws SyncplatformServiceException;

    public Set<DatabaseField> getDefaultDatabaseFields() throws SyncplatformServiceException;

    public int getMaxMsgSize() throws SyncplatformServiceException;

}
