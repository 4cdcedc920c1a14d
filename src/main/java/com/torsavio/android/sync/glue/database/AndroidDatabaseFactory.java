/*
 * Hands out one AndroidDatabase per account name. Each instance is created on first request with
 * the bundle context that start captured, and is kept in a static table shared by every factory
 * instance. removeAccountDatabaseInstance takes an instance out of that table and stops it.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceInstanceFactory;

import java.util.Hashtable;

public class AndroidDatabaseFactory implements ServiceInstanceFactory,
    BundleActivator {

  private BundleContext context;

  public static Hashtable<String, Object> androidDatabaseInstanceTable = new Hashtable<String, Object>();

  public Object getInstance(String accountName) {
    Object accountDataBaseInstance = null;
    // Hashtable rejects null keys, so a null accountName throws NullPointerException here.
    if ((androidDatabaseInstanceTable != null)
        && (androidDatabaseInstanceTable.get(accountName) == null)) {
      // start must run before this call. Otherwise the database is built with a null context.
      accountDataBaseInstance = new AndroidDatabase(context);
      androidDatabaseInstanceTable.put(accountName,
          accountDataBaseInstance);

    } else {
      accountDataBaseInstance = androidDatabaseInstanceTable
          .get(accountName);
    }
    return accountDataBaseInstance;
  }

  public void start(BundleContext context) throws Exception {
    this.context = context;
  }

  public void stop(BundleContext context) throws Exception {

  }

  public static void removeAccountDatabaseInstance(String accountName) {
    if ((androidDatabaseInstanceTable != null)
        && (androidDatabaseInstanceTable.get(accountName) != null)) {
      Object database = androidDatabaseInstanceTable.remove(accountName);
      try {
        ((AndroidDatabase) database).stop(null);
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  }

}
