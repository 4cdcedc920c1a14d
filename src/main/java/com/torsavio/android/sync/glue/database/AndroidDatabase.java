/*
 * Adapts the device's Android contacts, and contact groups when the mapping offers them, to the
 * SyncML Database contract. Items are read through DAOs, encoded or decoded with versit codecs,
 * and compared against a stored snapshot of per-item CRCs to decide what changed. open must run
 * before any enumeration, write or statistics call, because it opens the DAOs, the snapshot and
 * anchor storages, and installs this object as the snapshot's CRC calculator. getRecords or
 * getModifiedRecords picks a state and an enumeration, items resets the cursor, and
 * hasMoreElements/nextElement pull items while filling a CRC cache. Writes go to a DAO first, then
 * refresh CRCs and the snapshot; statistics counts are cached in fields and persisted in account
 * preferences.
 */
package com.torsavio.android.sync.glue.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.dao.AndroidDBMapping;
import com.torsavio.android.sync.glue.dao2x.AndroidDBMappingItem2;
import com.torsavio.android.sync.glue.dao2x.ContactGroup2DAOImpl;
import com.torsavio.android.sync.glue.dao2x.Contacts2DAOImpl;
import com.torsavio.android.sync.glue.dao2x.MappingProcessor2;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.log.LogService;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.sync.service.session.AccountsSession;
import com.torsavio.sync.service.session.Session;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.am.InterruptRequestor;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseItemList;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.database.ItemNotFoundException;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContactGroup;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecContacts;
import com.torsavio.syncml.sdk.lss.ChecksumCalculation;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableInt;
import com.torsavio.syncml.sdk.settingsstorage.StorableLong;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * One instance serves as database, item list and enumeration at once: getRecords and
 * getModifiedRecords return this, and hasMoreElements/nextElement advance cursor fields held on
 * the instance, so two enumerations running at the same time share one cursor.
 */
public class AndroidDatabase implements Database, DatabaseItemList, DatabaseEnumeration, ChecksumCalculation,
		BundleActivator {

	/**
	 * Session preferences fetched in open; getDataclassStatistics reads the tablet flag and phone
	 * number from them to pick the account name, so it needs open to have run first.
	 */
	private Preferences sessionPrefs;
	private final boolean debug = false;

	/**
	 * Key inside the anchor storage under which the integer anchor lives; getAnchor, setAnchor and
	 * reset all use it.
	 */
	public static final String ANCHOR_SETTING_NAME = "anchor";
	/**
	 * Prefix joined in open with the source and account name to name the snapshot storage, e.g.
	 * source "contacts" and account "Google" give "lsscontacts_Google".
	 */
	public static final String SNAPSHOT_STORAGE_NAME = "lss";
	/**
	 * Prefix for the anchor storage name, built the same way as the snapshot name, e.g.
	 * "anchorcontacts_Google".
	 */
	public static final String ANCHOR_STORAGE_NAME = "anchor";
	/**
	 * An item whose account name ends with this suffix gets an extra cache entry and snapshot
	 * entry under its Google account id.
	 */
	public static final String GOOGLE_ACCOUNT_DOMAIN_NAME = "@gmail.com";

	/**
	 * Ids starting with this prefix are counted as groups rather than contacts by the count
	 * methods.
	 */
	public static final String GROUPS_ID_PREFIX = "g";

	// Backed up Detail

	private static final String BACKEDUP_COUNT_VALUE = "backedUpCount";
	/**
	 * Keys in account preferences; getDataclassStatistics writes the counts and open reads them
	 * back, defaulting to 0.
	 */
	private static final String PENDING_COUNT_VALUE = "pendingCount";

	/**
	 * Refetch flag key; the contact observer writes it to session preferences,
	 * getDataclassStatistics writes it to account preferences, and open reads the session copy.
	 */
	private static final String REFECTH_VALUE = "refetchForStats";

	private static final String PENDING_GROUPS_VALUE = "pendingGroupsCount";
	private static final String TOTAL_GROUPS_VALUE = "totalGroupsCount";

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	private static final String GOOGLE_PRIMARY_ACCOUNT = "GOOGLEACCOUNT";

	/**
	 * Contacts DAO, installed by the constructor through setDAO and replaceable through setDAO.
	 */
	private AndroidDAO fAndroidDAO;

	/**
	 * Snapshot ids missing from the cache, built lazily by hasMoreElements once live items run
	 * out; items clears it so the next pass rebuilds it.
	 */
	private Enumeration<String> fDeletedIdsEnum;

	/**
	 * Created in open over fStorage; null until open has run.
	 */
	private AndroidDataSnapshot fSnapshot;
	private SettingsStorage fAnchorStorage;
	/**
	 * Enumeration handed out by items; only getRecords, getModifiedRecords set it, so items
	 * returns null if neither ran first.
	 */
	private DatabaseEnumeration fDatabaseEnumeration;
	/**
	 * Optional; when set, hasMoreElements checks it after reading each item.
	 */
	private InterruptRequestor fInterruptRequestor;
	/**
	 * Set when hasMoreElements finds nothing more; only items clears it, so later calls return
	 * false without touching the DAOs.
	 */
	private boolean fNoMoreItems;
	/**
	 * Calculators taken from the snapshot in open before this object replaces them; updateItemCrc
	 * uses them to compute real CRCs while the snapshot itself calls calculate here.
	 */
	private ChecksumCalculation fCrcCalc;
	private ChecksumCalculation fPhotoCrcCalc;
	private ContentCodec fCodec;
	private boolean fInitialized;
	/**
	 * Volatile because ContactContentObserver.onChange writes it and may run on a thread other
	 * than the sync code.
	 */
	private volatile boolean fToRefetch;
	private boolean fGroupToRefetch;
	private String fSource;
	/**
	 * Lightweight copies of enumerated items keyed by id, plus photo id and Google account id
	 * keys; get answers from it and its values feed snapshot.missing to find deletions. Recreated
	 * on each open.
	 */
	private Hashtable<String, AndroidDatabaseItem> fCrcCache;
	/**
	 * Item looked ahead by hasMoreElements and handed out by nextElement; non-null means one item
	 * is buffered.
	 */
	private AndroidDatabaseItem fFetchedItem;
	/**
	 * In the all-records state every item is reported with code 1 and the deletion pass is
	 * skipped; the modified state compares against the snapshot.
	 */
	private static final int STATE_ALL_RECORDS = 0;
	private static final int STATE_MODIFIED_RECORDS = 1;
	private int fState;

	private boolean isGroupItemExist = true;
	/**
	 * Running counter adjusted by notifyDatabaseObserver: reset to 0 by items, raised by batch
	 * writes, lowered per delete.
	 */
	private int fContactsCount = 0;
	/**
	 * Cached statistics counts, loaded in open and refreshed by getDataclassStatistics when a
	 * refetch is due.
	 */
	private int fBackedCount = 0;
	private int fPendingCount = 0;

	/**
	 * Snapshot storage; open opens it and wraps it in fSnapshot.
	 */
	private SettingsStorage fStorage;
	File clientSharedFiles = null;

	/**
	 * Content types offered to the engine; vCard is always added, the group type only when groups
	 * are supported.
	 */
	private Vector<ContentType> fContentTypes = new Vector<ContentType>();
	private LogService fLogService;
	/**
	 * Cached group counts shown in slots 5 and 6 of the statistics array.
	 */
	private int fpendingGroupCount = 0;
	private int ftotalGroupCount = 0;

	private String fBackedupCount;
	private String[] fDataclassStatistics;
	/**
	 * Set by the constructor when the mapping contains an item with id 502; every group DAO and
	 * group codec call here is guarded by it, since both stay null otherwise.
	 */
	private boolean isgroupSupported = false;
	private AndroidDAO fmobilegroupDAO;
	private ContentCodec fMobileGroupCodec;

	private BundleContext fBundleContext;
	private ContentResolver fContentResolver;
	private MappingProcessor2 fMappingProcessor;
	/**
	 * Account name passed to open; isModifiedRecords passes it on to items.
	 */
	private String accountName;
	/**
	 * Registered in the constructor and unregistered in stop.
	 */
	private ContactContentObserver fContactObserver;
	private MobileGroupContentObserver fMobileGroupObserver;

	/**
	 * Pulls every collaborator from the bundle context and registers the observers at once, so
	 * change notifications are live from construction until stop, even before open.
	 */
	public AndroidDatabase(BundleContext bundleContext) {

		fBundleContext = bundleContext;
		Context context = (Context) bundleContext.getService(Context.class
				.getName());
		fContentResolver = context.getContentResolver();
		fLogService = (LogService) bundleContext.getService(LogService.class
				.getName());

		fMappingProcessor = ((MappingProcessor2) bundleContext
				.getService(MappingProcessor2.class.getName()));
		setDAO(new Contacts2DAOImpl(bundleContext));
		setAnchorStorage((SettingsStorage) bundleContext
				.getService(SettingsStorage.class.getName()));
		setSnapshotStorage((SettingsStorage) bundleContext
				.getService(SettingsStorage.class.getName()));
		// A failing lookup or cast is only printed here, leaving fCodec null.
		try {
			setCodec((VersitCodecContacts) bundleContext
					.getService(ContentCodec.class.getName()));

		} catch (Exception exp) {
			exp.printStackTrace();
		}
		addContentType(new ContentType("text/x-vcard", "2.1", true));

		fContactObserver = new ContactContentObserver();
		// With notifyForDescendants false, only changes reported on the RawContacts URI itself
		// reach the observer.
		fContentResolver.registerContentObserver(
				ContactsContract.RawContacts.CONTENT_URI, false,
				fContactObserver);

		// Group support is decided once: the first mapping item with id 502 turns it on and ends
		// the scan.
		Collection<AndroidDBMappingItem2> items = fMappingProcessor
				.getAllItems();
		Iterator<AndroidDBMappingItem2> it = items.iterator();
		while (it.hasNext()) {
			AndroidDBMappingItem2 adbItem = it.next();
			if (adbItem.getId() == 502) {
				isgroupSupported = true;
				break;
			}
		}
		// Group DAO, group codec, group content type and group observer are set up together, so
		// they exist exactly when isgroupSupported is true.
		if (isgroupSupported) {
			setMobileGroupDAO(new ContactGroup2DAOImpl(bundleContext));
			Object obj1 = bundleContext.getService(VersitCodecContactGroup.class
					.getName());

			setMobileGroupCodec((VersitCodecContactGroup) obj1);
			addContentType(new ContentType("text/x-f1-mobilecontactgroup",
					"1.0", true));

			fMobileGroupObserver = new MobileGroupContentObserver();
			fContentResolver.registerContentObserver(
					ContactsContract.Groups.CONTENT_URI, false,
					fMobileGroupObserver);
		}
	}

	@Override
	public void start(BundleContext context) throws Exception {
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The null checks and resets make a second stop call do nothing.
		if (fContactObserver != null) {
			fContentResolver.unregisterContentObserver(fContactObserver);
			fContactObserver = null;
		}
		if (fMobileGroupObserver != null) {
			fContentResolver.unregisterContentObserver(fMobileGroupObserver);
			fMobileGroupObserver = null;
		}

	}

	/**
	 * Binds this database to a source and account; enumeration, writes and statistics all rely on
	 * the storages, snapshot and cache it creates.
	 */
	public void open(String source, String accname) throws DatabaseException {

		Log.d("BUA", "AndroidDatabase: opening database " + source + ", "
				+ this);
		this.accountName = accname;
		System.out.println("android datase value of account name ::"+this.accountName);
		try {

			// The codec option is set before any item is encoded or decoded, so dates are read and
			// written in the form the DAO uses.
			if (getDAO().isUsingUtcDates()) {
				fCodec.setOption(2);
			}

		} catch (ContentCodecException ex) {
			throw new DatabaseException("Content codec exception", ex);
		}
		fSource = source;
		// Get the present Setting

		sessionPrefs = ((Session) fBundleContext.getService(Session.class
				.getName())).getPreferences();
		// Two names are kept: accName keys the storages and preferences, originalAcountName is
		// what the DAOs open. "Google" in any case, or a tablet, uses the argument for both; a
		// phone keys storages by the session phone number but opens the DAOs on the first write
		// account.
		String accName = null;
		String originalAcountName = null;
		if (accname != null && accname.equalsIgnoreCase("Google")) {
			accName = accname;
			originalAcountName = accname;
		} else if (!sessionPrefs.getBoolean("device_tablet_type", false)) {
			accName = sessionPrefs.getString("phoneNumber", "");
			AccountToSync writeAccounts[] = null;
			AndroidDBMapping mapping = (AndroidDBMapping) fBundleContext
					.getService(AndroidDBMapping.class.getName());
			try {
				writeAccounts = mapping.getWriteAccounts();

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Fails before any DAO or storage is opened when the mapping yields no write account,
			// including when getWriteAccounts threw.
			if (writeAccounts == null || writeAccounts.length == 0) {
				throw new DatabaseException("no write account available");
			}
			originalAcountName = writeAccounts[0].getName();
		} else {
			accName = accname;
			originalAcountName = accname;
		}

		fAndroidDAO.open(originalAcountName);
		if (isgroupSupported)
			fmobilegroupDAO.open(originalAcountName);

		try {
			// Each source and account pair gets its own snapshot and anchor storage, so anchors
			// and CRCs of different accounts never mix.
			fStorage.open(SNAPSHOT_STORAGE_NAME + fSource + "_" + accName);
			fAnchorStorage.open(ANCHOR_STORAGE_NAME + fSource + "_" + accName);
		} catch (SettingsStorageException ex) {
			throw new DatabaseException("failed to open storage", ex);
		}

		// A fresh snapshot and an empty cache per open, so nothing cached under a previous account
		// survives.
		fSnapshot = new AndroidDataSnapshot(fStorage);
		fCrcCache = new Hashtable<String, AndroidDatabaseItem>();

		// The snapshot's own calculators are saved before this object takes their place; the
		// snapshot then compares the CRCs already set on items, which is why updateItemCrc must
		// run before any snapshot check.
		fCrcCalc = fSnapshot.getCalculation();
		fSnapshot.setCalculation(this);
		fPhotoCrcCalc = fSnapshot.getPhotoCalculation();
		fSnapshot.setPhotoCalculation(this);
		fInitialized = true;

		// Read from Account Preference

		AccountsSession accountsSession = (AccountsSession) fBundleContext
				.getService(AccountsSession.class.getName());

		Preferences prefs = accountsSession.getAccountPreferences(
				fBundleContext, accName);

		// The stored flag is read and then set to true, so the next getDataclassStatistics call
		// recounts.
		fToRefetch = sessionPrefs.getBoolean(REFECTH_VALUE, false);

		System.out.println("----fToRefetch----------:" + fToRefetch);
		fToRefetch = true;
		// Counts from the last statistics run, so statistics can be shown without recounting.
		fBackedCount = prefs.getInt(BACKEDUP_COUNT_VALUE, 0);
		System.out.println("fBackedCount ----:" + fBackedCount);
		fPendingCount = prefs.getInt(PENDING_COUNT_VALUE, 0);
		System.out.println("fPendingCount ----:" + fPendingCount);

		ftotalGroupCount = prefs.getInt(TOTAL_GROUPS_VALUE, 0);
		System.out.println("ftotalGroupCount ----:" + ftotalGroupCount);
		fpendingGroupCount = prefs.getInt(PENDING_GROUPS_VALUE, 0);
		System.out.println("fPendingGroupsCount ----:" + fpendingGroupCount);

	}

	/**
	 * DAO contents are removed first, then reset drops the anchor and all snapshot entries, so no
	 * stored anchor or CRC outlives the data.
	 */
	public void clear() throws DatabaseException {
		fLogService.log(Integer.MIN_VALUE,
				"AndroidDatabase: clearing database content");
		fAndroidDAO.clear();
		if (isgroupSupported)
			fmobilegroupDAO.clear();
		reset();
	}

	public void close() throws DatabaseException {
		fLogService.log(Integer.MIN_VALUE, "AndroidDatabase: closing database");
		// Steps run in order and stop at the first failure: a snapshot failure leaves the anchor
		// storage and DAOs open.
		try {
			fSnapshot.close();
			fAnchorStorage.close();
			fAndroidDAO.close();
			if (isgroupSupported)
				fmobilegroupDAO.close();
		} catch (DataSnapshotException ex) {
			throw new DatabaseException("failed to close data snapshot", ex);
		} catch (SettingsStorageException ex) {
			throw new DatabaseException("failed to close anchor storage", ex);
		}
	}

	public void commitClientRecords() {

	}

	/**
	 * A missing anchor defaults to 0 and is returned as the string "0".
	 */
	public String getAnchor() throws DatabaseException {
		try {
			StorableInt storableInt = (StorableInt) fAnchorStorage
					.get(ANCHOR_SETTING_NAME, new StorableInt(0));
			return storableInt.getValue().toString();
		} catch (SettingsStorageException ex) {
			throw new DatabaseException("failed to get anchor", ex);
		}
	}

	public Vector<ContentType> getContentTypes() {
		return fContentTypes;
	}

	/**
	 * With groups, the limit is the sum of both DAOs' limits.
	 */
	public int getMaxItemSize() {

		return isgroupSupported ? fAndroidDAO.getMaxItemSize()
				+ fmobilegroupDAO.getMaxItemSize() : fAndroidDAO
				.getMaxItemSize();
	}

	/**
	 * Only prepares the pass: sets the state, restarts both native enumerations and installs the
	 * modified-items enumeration; items must be called on the returned list before iterating.
	 */
	public DatabaseItemList getModifiedRecords() throws DatabaseException {
		System.out.println("And DB:getModifiedRecords()");
		fLogService.log(Integer.MIN_VALUE,
				"AndroidDatabase: setting state to MODIFIED RECORDS");
		fState = STATE_MODIFIED_RECORDS;
		fAndroidDAO.initNativeEnum(true, false);
		if (isgroupSupported)
			fmobilegroupDAO.initNativeEnum(true, false);

		fDatabaseEnumeration = new AndroidDatabaseModifiedItemsEnumeration(this);
		return this;
	}

	/**
	 * Same preparation as getModifiedRecords, but in the all-records state every live item counts
	 * as modified and no deletions are reported.
	 */
	public DatabaseItemList getRecords() throws DatabaseException {

		System.out.println("And DB:getRecords()");
		fLogService.log(Integer.MIN_VALUE,
				"AndroidDatabase: setting state to ALL RECORDS");
		fState = STATE_ALL_RECORDS;
		fAndroidDAO.initNativeEnum(true, false);
		if (isgroupSupported)
			fmobilegroupDAO.initNativeEnum(true, false);
		fDatabaseEnumeration = new AndroidDatabaseAllItemsEnumeration(this);
		return this;
	}

	/**
	 * Resets the lookahead, the deletion enumeration and the end flag, restarts the contact cursor
	 * and zeroes fContactsCount; the group cursor keeps the state set by getRecords or
	 * getModifiedRecords.
	 */
	public DatabaseEnumeration items(String accountName)
			throws DatabaseException {
		fFetchedItem = null;
		fDeletedIdsEnum = null;
		fNoMoreItems = false;
		fAndroidDAO.initNativeEnum(true, false);
		notifyDatabaseObserver(0);
		return fDatabaseEnumeration;
	}

	public void setInterruptRequster(InterruptRequestor req) {
		fInterruptRequestor = req;
	}

	/**
	 * Repeated calls are harmless while an item is buffered. Otherwise live items are pulled,
	 * groups before contacts, each one CRC-stamped, classified against the snapshot and cached;
	 * items with code 0 are skipped. When live items run out in the modified state, snapshot ids
	 * not found in the cache are handed out one by one with code 4.
	 */
	public boolean hasMoreElements() throws DatabaseException,
			OperationCancelledException {
		Log.d("BUA", "hasMoreElements Invoked, " + fNoMoreItems + ", "
				+ fFetchedItem);
		if (!fNoMoreItems && fFetchedItem == null) {
			while (true) {
				AndroidDatabaseItem dbItem = getNextDatabaseItem(false);
				if (dbItem == null) {
					break;
				}
				if (fInterruptRequestor != null
						&& fInterruptRequestor.isInterruptRequested()) {
					throw new OperationCancelledException();
				}
				dbItem.setDatabase(this);
				// Order matters: the CRC must be set before checkItemModification, since the
				// snapshot compares through calculate, which returns the item's own CRC, and
				// caching comes last so the copy carries the final code.
				updateItemCrc(dbItem);
				checkItemModification(dbItem);
				cacheDatabaseItem(dbItem);
				// Unchanged items are still cached, which keeps them out of the deletion list
				// built from the cache.
				if (dbItem.modification() != 0) {
					fFetchedItem = dbItem;
					break;
				}
			}

			// process deleted items
			if (fState != STATE_ALL_RECORDS && fFetchedItem == null) {

				Log.d("BUA", "hasMoreElements Invoked[Fel] - fetched item null");
				// The deletion list is built only once, after every live item has been cached;
				// building it earlier would report not-yet-read items as deleted.
				if (fDeletedIdsEnum == null) {
					try {
						fDeletedIdsEnum = fSnapshot.missing(fCrcCache
								.elements());
					} catch (DataSnapshotException ex) {
						throw new DatabaseException("failed to get missing items",
								ex);
					}
				}

				if (fDeletedIdsEnum.hasMoreElements()) {
					Log.d("BUA",
							"hasMoreElements Invoked[Fel] - fDeletedIdsEnum start");
					// A deleted item carries only its id and code 4; it is cached so get can
					// return it.
					AndroidDatabaseItem dbItem = new AndroidDatabaseItem(this);
					dbItem.setId(fDeletedIdsEnum.nextElement());
					dbItem.setModification(4);
					cacheDatabaseItem(dbItem);
					fFetchedItem = dbItem;
				}
			}
			// Marks the end so further calls skip the DAOs until items resets the flag.
			if (fFetchedItem == null) {
				fNoMoreItems = true;
			}
		}
		return fFetchedItem != null;
	}

	/**
	 * Known ids take the code from snapshot.changedPhoto; unknown ids get code 1. A snapshot
	 * failure is printed and the item keeps its previous code.
	 */
	public void findphotoChange(AndroidDatabaseItem dbItem) {

		System.out.println("------------AndroidDatabase : findphotoChange ");
		try {

			if (fSnapshot.exists(dbItem.getId())) {
				int photochange = fSnapshot.changedPhoto(dbItem);
				System.out
						.println("-----AndroidDatabase : findphotoChange "
								+ photochange);

				dbItem.setModification(photochange);
			} else {
				System.out
						.println("------------AndroidDatabase : findphotoChange: else: Contact Added ");
				dbItem.setModification(1);

			}
		} catch (DataSnapshotException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Created with no handler; onChange raises the refetch flag and, when session preferences
	 * exist, stores it so it survives the process.
	 */
	class ContactContentObserver extends ContentObserver {

		ContactContentObserver() {
			super(null);
		}

		@Override
		public synchronized void onChange(boolean selfChange) {
			System.out.println("---////---onChange called-------");
			fToRefetch = true;
			PreferencesService prefsService = (PreferencesService) fBundleContext
					.getService(PreferencesService.class.getName());
			if (prefsService.checkPreferenceExistence(Session.class.getName())) {
				try {
					Preferences prefs = prefsService
							.getPreferences(Session.class.getName());
					// Stored under the same session-preferences key open reads.
					prefs.putBoolean(REFECTH_VALUE, fToRefetch);
					prefs.store();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only raises fGroupToRefetch; nothing is persisted.
	 */
	class MobileGroupContentObserver extends ContentObserver {

		MobileGroupContentObserver() {
			super(null);
		}

		@Override
		public synchronized void onChange(boolean selfChange) {
			fGroupToRefetch = true;
		}
	}

	/**
	 * Hands out the buffered item and clears the buffer so the next hasMoreElements fetches again;
	 * throws NoSuchElementException once exhausted.
	 */
	public DatabaseItem nextElement() throws DatabaseException,
			OperationCancelledException {
		if (!hasMoreElements()) {
			throw new NoSuchElementException();
		}
		DatabaseItem dbItem = fFetchedItem;
		fFetchedItem = null;
		return dbItem;
	}

	/**
	 * Without isCount and with group support, the group DAO is drained first; only when it returns
	 * null is the contact DAO asked. With isCount true, groups are never read.
	 */
	protected AndroidDatabaseItem getNextDatabaseItem(boolean isCount)
			throws DatabaseException {
		AndroidDatabaseItem dbItem = null;
		if (!isCount && isgroupSupported) {
			dbItem = fmobilegroupDAO
					.getNextDatabaseItem();
			if (dbItem != null)
				return dbItem;
		}
		dbItem = fAndroidDAO.getNextDatabaseItem();
		return dbItem;
	}

	/**
	 * Adds one to the stored anchor, e.g. "5" becomes "6" and a missing anchor ("0") becomes "1".
	 */
	public String getNextAnchor() throws DatabaseException {
		return Utils.intToString(Utils.stringToInt(getAnchor()) + 1);
	}

	/**
	 * The DAO's raw field list is formatted by the codec of the matching type; any other type, or
	 * the group type without group support, raises ContentCodecException, which is rethrown as
	 * DatabaseException.
	 */
	public Vector<?> getSupportedFields(ContentType type)
			throws DatabaseException {
		try {

			Vector<DatabaseSupportedField> fields = null;
			if (type.getType().equals("text/x-vcard")) {

				fields = fCodec.formatSupportedFields(fAndroidDAO
						.getSupportedFields());

			} else if (type.getType().equals("text/x-f1-mobilecontactgroup")
					&& isgroupSupported) {

				fields = fMobileGroupCodec
						.formatSupportedFields(fmobilegroupDAO
								.getSupportedFields());

			} else {
				throw new ContentCodecException();
			}
			System.out.println("Mo Jo Total supported Field= "
					+ type.getType() + " and its size= " + fields.size());
			return fields;
		} catch (ContentCodecException ex) {
			throw new DatabaseException("failed to format supported fields", ex);
		}
	}

	/**
	 * The anchor is deleted first; if that fails the snapshot is left as it was.
	 */
	public void reset() throws DatabaseException {
		fLogService.log(Integer.MIN_VALUE, "AndroidDatabase: reseting database");
		try {
			fAnchorStorage.delete(ANCHOR_SETTING_NAME);
			fSnapshot.reset();
		} catch (SettingsStorageException ex) {
			throw new DatabaseException("failed to reset anchor storage", ex);
		} catch (DataSnapshotException ex) {
			throw new DatabaseException("failed to reset data snapshot", ex);
		}
	}

	/**
	 * The anchor string is converted to an int through Utils before storing.
	 */
	public void setAnchor(String anchor) throws DatabaseException {
		fLogService.log(Integer.MIN_VALUE, "AndroidDatabase: updating anchor "
				+ anchor);
		try {
			fAnchorStorage.set(ANCHOR_SETTING_NAME,
					new StorableInt(Utils.stringToInt(anchor)));
		} catch (SettingsStorageException ex) {
			throw new DatabaseException("Failed to set anchor", ex);
		}
	}

	public void setOperationsTimeout(int timeout) {

	}

	public void setProfile(String profile) throws DatabaseException {

	}

	public boolean supportsFieldLevel() {
		return false;
	}

	public boolean supportsPhotoState() {
		return true;
	}

	public boolean supportsHierarchy() {
		return false;
	}

	/**
	 * Only ids cached since the last open, by hasMoreElements or checkForPhotoItem, are found;
	 * anything else throws ItemNotFoundException.
	 */
	public DatabaseItem get(String id) throws DatabaseException {
		AndroidDatabaseItem item = fCrcCache.get(id);
		if (item == null) {
			throw new ItemNotFoundException();
		}
		return item;
	}

	/**
	 * The native item goes first, then its snapshot entry, then the counter drops by one.
	 */
	public void delete(String id) throws DatabaseException {
		fLogService.log(Integer.MIN_VALUE,
				"AndroidDatabase: deleting item with id " + id);
		deleteNativeItem(id);
		deleteSnapshot(id);
		notifyDatabaseObserver(-1);
	}

	/**
	 * Builds a new item from the encoded value, lets the contact DAO write it under id, then
	 * recomputes its CRC and updates the snapshot so the stored CRC matches what was just written.
	 */
	public DatabaseItem replace(String id, byte[] value, boolean fieldLevel)
			throws DatabaseException {
		fLogService.log(Integer.MIN_VALUE,
				"AndroidDatabase: replacing item with id " + id);
		DatabaseItem dbItem = create(null, value, null, null);
		fAndroidDAO.replace(id, dbItem);
		updateItemCrc((AndroidDatabaseItem) dbItem);
		updateSnapshot(dbItem);
		return dbItem;
	}

	/**
	 * The DAO write comes before the CRC and snapshot update, so a DAO failure leaves the snapshot
	 * untouched.
	 */
	public DatabaseItem add(DatabaseItem dbItem) throws DatabaseException {
		fAndroidDAO.add(dbItem);
		updateItemCrc((AndroidDatabaseItem) dbItem);
		updateSnapshot(dbItem);
		return dbItem;
	}

	/**
	 * Builds an item with no target and hands it to add(DatabaseItem).
	 */
	public DatabaseItem add(byte[] value, String type, String p_id)
			throws DatabaseException {
		fLogService.log(Integer.MIN_VALUE,
				"AndroidDatabase: adding item with type " + type);
		DatabaseItem item = create(null, value, type, p_id);
		return add(item);
	}

	protected void deleteNativeItem(String id) throws DatabaseException {
		fAndroidDAO.deleteNativeItem(id);
	}

	/**
	 * The photo check runs first because it sets the photo flag and field the photo CRC depends
	 * on; both CRCs come from the snapshot's original calculators. A snapshot failure is rethrown
	 * without its cause.
	 */
	protected void updateItemCrc(AndroidDatabaseItem dbItem)
			throws DatabaseException {
		try {
			checkForPhotoItem(dbItem);

			if (dbItem.photoExist()) {
				System.out.println("photoExist-----chk------------");
				dbItem.setPhotocrc(fPhotoCrcCalc.calculatePhotoField(dbItem));
				dbItem.setPhotoexistance(true);
			}
			dbItem.setCrc(fCrcCalc.calculate(dbItem));
		} catch (DataSnapshotException ex) {
			throw new DatabaseException("failed to update crc");
		}

	}

	/**
	 * Unlike the four-argument create, type and value are set even when null.
	 */
	public DatabaseItem create(byte[] value, String type, String p_id)
			throws DatabaseException {
		AndroidDatabaseItem item = new AndroidDatabaseItem(this);
		item.setContentType(type);
		item.setBinaryValue(value);
		return item;
	}

	/**
	 * A delta of 0 resets the counter rather than adding, e.g. items sets it to 0, a batch of 3
	 * raises it to 3, and each delete lowers it by 1.
	 */
	protected void notifyDatabaseObserver(int delta) {
		System.out.println("notifyDatabaseObserver fContactsCount: "
				+ fContactsCount);
		if (delta != 0) {
			fContactsCount += delta;
		} else {
			fContactsCount = 0;
		}
	}

	/**
	 * The all-records state or an id absent from the snapshot gives code 1; a known id whose CRC
	 * differs gives code 2; an unchanged item keeps the code it already had.
	 */
	protected void checkItemModification(AndroidDatabaseItem dbItem)
			throws DatabaseException {
		try {
			if (!fSnapshot.exists(dbItem.getId())
					|| fState == STATE_ALL_RECORDS) {
				dbItem.setModification(1);
			} else {
				if (fSnapshot.changed(dbItem)) {
					dbItem.setModification(2);
				}
			}
		} catch (DataSnapshotException ex) {
			throw new DatabaseException("failed to check item modification", ex);
		}
	}

	/**
	 * Records the item's CRC, then its photo state: a photo with nonzero CRC is stored as a long
	 * under the photo id; otherwise the photo entry is removed, except for items with code 3.
	 * Every failure, including the inner storage error, ends up as DatabaseException.
	 */
	protected void updateSnapshot(DatabaseItem dbItem) throws DatabaseException {
		try {
			fSnapshot.update(dbItem);
			AndroidDatabaseItem androidDbItem = (AndroidDatabaseItem) dbItem;
			System.out.println("--------AndroidDatabase:updateSnapshot---------"
					+ androidDbItem.getPhotoId()
					+ "---"
					+ androidDbItem.photoExist()
					+ "----" + androidDbItem.getPhotocrc());

			try {
				if (androidDbItem.photoExist()
						&& androidDbItem.getPhotocrc() != 0) {
					fSnapshot.fSettingsStorage.set(androidDbItem.getPhotoId(),
							new StorableLong(androidDbItem.getPhotocrc()));
				} else if (androidDbItem.modification() != 3) {
					deletePhotoSnapshot(androidDbItem.getPhotoId());
				}
			} catch (SettingsStorageException ex) {
				throw new DataSnapshotException("settings store failure", ex);
			}

		} catch (Exception exp) {
			throw new DatabaseException("failed to update snapshot", exp);
		}
	}

	/**
	 * Stores the photo CRC under the item id plus a fixed suffix; failures are only printed, so
	 * the caller carries on.
	 */
	protected void updatePhotoSnapshot(AndroidDatabaseItem dbItem)
			throws DatabaseException {
		try {
			fSnapshot.fSettingsStorage.set(
					dbItem.getId() + "0x1fa18b380da2371c", new StorableLong(
							fPhotoCrcCalc.calculatePhotoField(dbItem)));
		} catch (DataSnapshotException e) {
			e.printStackTrace();
		} catch (SettingsStorageException e) {
			e.printStackTrace();
		}
	}

	protected void deleteSnapshot(String id) throws DatabaseException {
		try {
			fSnapshot.delete(id);
		} catch (DataSnapshotException ex) {
			throw new DatabaseException("failed to update snapshot", ex);
		}
	}

	/**
	 * Removes the photo entry for the given photo id; failures are rethrown as DatabaseException.
	 */
	protected void deletePhotoSnapshot(String id) throws DatabaseException {
		System.out
				.println("--------AndroidDatabase:deletePhotoSnapshot---------");
		try {
			fSnapshot.photoDelete(id);
		} catch (DataSnapshotException ex) {
			throw new DatabaseException("failed to update snapshot", ex);
		}
	}

	public AndroidDataSnapshot getDataSnapshot() {
		return fSnapshot;
	}

	/**
	 * The copy keeps only id, code, CRCs, version and account, so the cache holds no field data;
	 * the photo-id and Google-id keys point at the same copy as the id key.
	 */
	protected void cacheDatabaseItem(AndroidDatabaseItem dbItem)
			throws DatabaseException {
		AndroidDatabaseItem cachedDbItem = new AndroidDatabaseItem(this);
		cachedDbItem.setId(dbItem.getId());
		cachedDbItem.setModification(dbItem.modification());

		cachedDbItem.setCrc(dbItem.getCrc());
		cachedDbItem.setVersion(dbItem.getVersion());
		if (dbItem.photoExist()) {
			cachedDbItem.setPhotocrc(dbItem.getPhotocrc());
			cachedDbItem.setPhotoexistance(true);
			fCrcCache.put(cachedDbItem.getPhotoId(), cachedDbItem);

		}
		if (dbItem.getAccountName() != null
				&& dbItem.getAccountName().endsWith(GOOGLE_ACCOUNT_DOMAIN_NAME)) {
			cachedDbItem.setAccountName(dbItem.getAccountName());
			fCrcCache.put(cachedDbItem.getGoogleAccountId(), cachedDbItem);
		}
		fCrcCache.put(cachedDbItem.getId(), cachedDbItem);
	}

	/**
	 * Called once an item has been handled: codes 1 and 2 update CRC and photo entries, 3 updates
	 * the CRC only and prints failures, 4 removes the photo, Google id and id entries; any other
	 * code throws.
	 */
	public void markDatabaseItem(DatabaseItem dbItem, boolean success)
			throws DatabaseException {
		switch (dbItem.modification()) {
		case 1:
		case 2:
			updateSnapshot(dbItem);
			break;
		case 3:
			try {
				fSnapshot.update(dbItem);
			} catch (DataSnapshotException e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				fSnapshot.photoDelete(dbItem.getPhotoId());
			} catch (DataSnapshotException e) {
				e.printStackTrace();
			}
			if (dbItem.getAccountName() != null
					&& dbItem.getAccountName().endsWith(
							GOOGLE_ACCOUNT_DOMAIN_NAME))
				deleteSnapshot(dbItem.getGoogleAccountId());
			deleteSnapshot(dbItem.getId());
			break;
		default:
			throw new DatabaseException("Unknown modification state");
		}
	}

	/**
	 * Group items use the group codec; every other type uses the contact codec, which also
	 * receives the item's modification code.
	 */
	public byte[] getItemBinaryValue(AndroidDatabaseItem item)
			throws DatabaseException {
		try {
			byte data[] = null;
			if ("text/x-f1-mobilecontactgroup".equals(item.getContentType())) {
				data = fMobileGroupCodec.encodeBinary(item.getFields());
			} else {
				System.out
						.println("-------------AndroidDatabase:getItemBinaryValue="
								+ item.modification());
				data = fCodec.encodeBinaryFL(item.getFields(),
						item.modification());
			}

			return data;
		} catch (ContentCodecException ex) {
			throw new DatabaseException("failed to encode", ex);
		}
	}

	/**
	 * For vCards, the first field with id -111 is removed; the loop must stop right after removal
	 * because the Enumeration runs over the same Vector. Types other than the two known ones leave
	 * the fields untouched.
	 */
	public void setItemBinaryValue(AndroidDatabaseItem item, byte[] value)
			throws DatabaseException {
		try {
			if (item.getContentType().equals("text/x-f1-mobilecontactgroup")) {
				item.setFields(fMobileGroupCodec.decodeBinary(value));
			} else if (item.getContentType().equals("text/x-vcard")) {
				Vector fields = fCodec.decodeBinary(value);
				Enumeration enu = fields.elements();
				while (enu.hasMoreElements()) {
					DatabaseFieldImpl field = (DatabaseFieldImpl) enu
							.nextElement();
					System.out.println("inside while loop" + field.getId());

					// a field with id -111 marks the item as replaced and is dropped
					if (-111 == field.getId()) {

						System.out.println("inside while loop if");
						item.setModification(3);
						fields.removeElement(field);

						break;
					}

				}
				System.out.println("out of while loop if");
				item.setFields(fields);

			}
		} catch (ContentCodecException ex) {
			throw new DatabaseException("failed to decode", ex);
		}
	}

	/**
	 * Returns the CRC already stamped on the item, so the snapshot compares values computed
	 * earlier by updateItemCrc; a non-Android item causes ClassCastException.
	 */
	public int calculate(DatabaseItem dbItem) throws DataSnapshotException {

		return ((AndroidDatabaseItem) dbItem).getCrc();

	}

	/**
	 * Same as calculate for the photo CRC set by updateItemCrc.
	 */
	public int calculatePhotoField(DatabaseItem dbItem)
			throws DataSnapshotException {
		System.out
				.println("-----------AndroidDatabase:calculatePhotoField----------------");

		return ((AndroidDatabaseItem) dbItem).getPhotocrc();
	}

	public void setCodec(VersitCodecContacts versitCodecContacts)
			throws ContentCodecException {
		fCodec = versitCodecContacts;
	}

	public void addContentType(ContentType contentType) {
		fContentTypes.addElement(contentType);
	}

	public InterruptRequestor getInterruptRequestor() {
		return fInterruptRequestor;
	}

	public LogService getLog() {
		return fLogService;
	}

	public AndroidDAO getDAO() {
		return fAndroidDAO;
	}

	/**
	 * Returns the live table, so callers see and change the cache itself.
	 */
	public Hashtable<String, AndroidDatabaseItem> getCrcCache() {
		return fCrcCache;
	}

	public void setDAO(AndroidDAO dataAccessObject) {
		fAndroidDAO = dataAccessObject;
	}

	public void setAnchorStorage(SettingsStorage settingsStorage) {
		fAnchorStorage = settingsStorage;
	}

	public void setSnapshotStorage(SettingsStorage storage) {
		fStorage = storage;

	}

	/**
	 * Runs a real modified pass as a side effect: switches the state, resets the cursor and
	 * buffers the first modified item; cancellation becomes DatabaseException.
	 */
	public boolean isModifiedRecords() throws DatabaseException {
		try {
			return getModifiedRecords().items(accountName).hasMoreElements();
		} catch (OperationCancelledException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	public int getRecordsCount() throws DatabaseException {
		int totalItems = fAndroidDAO.getTotalItems();
		fLogService.log(Integer.MIN_VALUE,
				"AndroidDatabase: total records count " + totalItems);
		return totalItems;
	}

	/**
	 * Returns 0 without group support.
	 */
	public int getGroupsCount() throws DatabaseException {
		int totalItems = 0;
		if (isgroupSupported) {
			totalItems = fmobilegroupDAO.getTotalItems();
			fLogService.log(Integer.MIN_VALUE,
					"AndroidDatabase: total records count " + totalItems);
		}
		return totalItems;
	}

	/**
	 * Counts modified contacts only: each item adds one and ids starting with "g" take it back,
	 * e.g. ids "12", "g3", "15" give 2. Leaves the enumeration exhausted.
	 */
	public int getModifiedCount(String name) throws DatabaseException {
		int count = 0;
		DatabaseEnumeration dbe = getModifiedRecords().items(name);
		try {
			while (dbe.hasMoreElements()) {
				count++;
				DatabaseItem item = dbe.nextElement();
				if (item.getId().startsWith(GROUPS_ID_PREFIX)) {
					count--;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new DatabaseException(e.getMessage(), e);
		}
		fLogService.log(Integer.MIN_VALUE,
				"AndroidDatabase: modified records count " + count);
		return count;
	}

	/**
	 * Walks a fresh modified enumeration without calling items or changing the state; group ids
	 * are added to fpendingGroupCount on top of its current value.
	 */
	public int getModifiedRecordsCount() throws DatabaseException {
		int count = 0;
		fAndroidDAO.initNativeEnum(true, true);
		if (isgroupSupported)
			fmobilegroupDAO.initNativeEnum(true, true);
		DatabaseEnumeration dbe = new AndroidDatabaseModifiedItemsEnumeration(
				this);
		try {
			while (dbe.hasMoreElements()) {
				count++;
				DatabaseItem item = dbe.nextElement();
				if (item.getId().startsWith(GROUPS_ID_PREFIX)) {
					count--;
					fpendingGroupCount++;
				}
			}
		} catch (Exception e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		fLogService.log(Integer.MIN_VALUE,
				"AndroidDatabase: modified records count " + count);
		return count;
	}

	/**
	 * Same walk, but fpendingGroupCount is zeroed first and the result is the number of group ids.
	 */
	public int getModifiedGroupsCount() throws DatabaseException {
		int count = 0;
		fpendingGroupCount = 0;
		fAndroidDAO.initNativeEnum(true, true);
		if (isgroupSupported)
			fmobilegroupDAO.initNativeEnum(true, true);
		DatabaseEnumeration dbe = new AndroidDatabaseModifiedItemsEnumeration(
				this);
		try {
			while (dbe.hasMoreElements()) {
				count++;
				DatabaseItem item = dbe.nextElement();
				if (item.getId().startsWith(GROUPS_ID_PREFIX)) {
					count--;
					fpendingGroupCount++;
				}
			}
		} catch (Exception e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		fLogService.log(Integer.MIN_VALUE,
				"AndroidDatabase: modified Groups count " + fpendingGroupCount);
		return fpendingGroupCount;
	}

	/**
	 * Slots: 0 last sync time, 1 last sync status, 3 pending contacts, 4 snapshot size, 5 total
	 * groups, 6 pending groups; slot 2 is never set. Counts are recomputed only when a refetch is
	 * due or extended is true, otherwise the cached values are reported.
	 */
	public String[] getDataclassStatistics(boolean extended, String accname) {
		Log.d("BUA", "-----In cfasgd.AndroidDatabase.getDataclassStatistics("
				+ extended + "), " + fToRefetch);
		String[] fStats = new String[7];
		// The flag is consumed before counting, so a change seen by the observer while counting
		// raises it again for the next call.
		boolean refetch = fToRefetch;
		fToRefetch = false;
		try {
			if (refetch || extended) {
				fPendingCount = getModifiedRecordsCount();
			}
			// If the count fails, slot 3 stays null and fPendingCount keeps its old value.
			fStats[3] = Integer.toString(fPendingCount);
		} catch (DatabaseException dex) {
			fLogService.log(Integer.MIN_VALUE,
					"In cfasgd.AndroidDatabase dex = " + dex.getMessage(), dex);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Same account choice as open, except a phone with no stored number yields null.
		String accName = null;
		if (accname != null && accname.equalsIgnoreCase("Google")) {
			accName = accname;
		} else if (!sessionPrefs.getBoolean("device_tablet_type", false)) {
			accName = sessionPrefs.getString("phoneNumber", null);

		} else {
			accName = accname;
		}
		// Only the first matching row is read; with no row, slots 0 and 1 stay null.
		Cursor dbCursor = fContentResolver
				.query(Dataclasses.DataclassStatistics.CONTENT_URI,
						new String[] { "last_sync_time", "last_sync_status" },
						"account_name = ?", new String[] { accName }, null);
		dbCursor.moveToFirst();
		if (dbCursor.getCount() > 0) {
			fStats[0] = dbCursor.getString(0);
			fStats[1] = dbCursor.getString(1);
		}
		dbCursor.close();

		if (refetch || extended) {
			try {
				// The snapshot size stands for the backed-up count.
				fBackedCount = getSyncedRecordsCount();
				ftotalGroupCount = getGroupsCount();
				fpendingGroupCount = getModifiedGroupsCount();
			} catch (DatabaseException dex) {
				fLogService.log(Integer.MIN_VALUE,
						"In cfasgd.AndroidDatabase dex = " + dex.getMessage(),
						dex);
			}
		}
		fStats[4] = Integer.toString(fBackedCount);
		fStats[5] = Integer.toString(ftotalGroupCount);
		fStats[6] = Integer.toString(fpendingGroupCount);
		fLogService.log(Integer.MIN_VALUE,
				"BUA ------111--In cfasgd.AndroidDatabase last_sync_status = "
						+ fStats[1] + ", last_sync_time   = " + fStats[0]
						+ ", pending cnt      = " + fStats[3]
						+ ", backedupCount    = " + fStats[4]
						+ ", & total          = " + fStats[4]
						+ ", & total Group Count         = " + fStats[5]
						+ ", & pending Group Count          = " + fStats[6]);

		// The flag and the counts are persisted so that open can reload them.

		try {
			AccountsSession accountsSession = (AccountsSession) this
					.getBundleContext().getService(
							AccountsSession.class.getName());

			// A null account name is replaced by "" so preferences can still be opened.
			Preferences prefs = accountsSession.getAccountPreferences(
					fBundleContext, accName == null ? "" : accName);

			// Stores the current flag, which is false unless the observer fired during this call.
			prefs.putBoolean(REFECTH_VALUE, fToRefetch);
			prefs.putInt(BACKEDUP_COUNT_VALUE, fBackedCount);
			prefs.putInt(PENDING_COUNT_VALUE, fPendingCount);
			prefs.putInt(TOTAL_GROUPS_VALUE, ftotalGroupCount);
			prefs.putInt(PENDING_GROUPS_VALUE, fpendingGroupCount);
			System.out.println("ADB fPendingAccount" + fPendingCount);
			prefs.store();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return fStats;
	}

	/**
	 * Number of entries in the snapshot storage.
	 */
	public int getSyncedRecordsCount() throws DatabaseException {
		try {
			int count = fSnapshot.getSnapshotSize();
			fLogService
					.log(Integer.MIN_VALUE,
							"AndroidDatabase: synced records count " + count);
			return count;
		} catch (DataSnapshotException ex) {
			throw new DatabaseException("failed to get synced records count",
					ex);
		}
	}

	/**
	 * Items are split by content type, and any other type is skipped; groups go to the group DAO
	 * before contacts go to the contact DAO, then each item gets a new CRC and snapshot entry.
	 */
	@Override
	public void replace(Vector databaseItems) throws DatabaseException {
		long startTime = System.currentTimeMillis();
		Vector<DatabaseItem> contactItem = new Vector<DatabaseItem>();
		Vector<DatabaseItem> groupItem = new Vector<DatabaseItem>();
		/*
		 * Subclassify - Contacts & Groups
		 */
		// Subclassification block
		{
			long start = System.currentTimeMillis();
			int size = databaseItems.size();
			for (int i = 0; i < size; i++) {
				DatabaseItem oDatabaseItem = (DatabaseItem) databaseItems
						.get(i);
				if (oDatabaseItem.getContentType()
						.equals("text/x-vcard")) {
					contactItem.add(oDatabaseItem);
				} else if (oDatabaseItem.getContentType().equals(
						"text/x-f1-mobilecontactgroup")) {

					groupItem.add(oDatabaseItem);
				}

			}

			if (groupItem.size() != 0) {
				fmobilegroupDAO.replace(groupItem);
			}
			if (contactItem.size() != 0) {
				fAndroidDAO.replace(contactItem);
			}

			// update Crc for Group Items()
			int size1 = groupItem.size();
			for (int i = 0; i < size1; i++) {

				try {

					DatabaseItem dbItem = groupItem.get(i);
					updateItemCrc((AndroidDatabaseItem) dbItem);
					updateSnapshot(dbItem);
				} catch (DatabaseException e) {
					throw e;
				}
			}

			fMappingProcessor.getInitialContactVersion();

			// updateCrc for Contacts Items ()
			int size2 = contactItem.size();
			for (int i = 0; i < size2; i++) {
				try {

					DatabaseItem dbItem = contactItem.get(i);
					updateItemCrc((AndroidDatabaseItem) dbItem);
					fMappingProcessor.getInitialContactVersion();
					if (dbItem.getId() != null) {
						// stored value: version in the high 32 bits, crc in the low 32 bits
						Long oldcrc = fSnapshot.getCrc(dbItem);
						// A changed CRC bumps the version, e.g. a stored (3 << 32) | 1234 with a
						// new CRC of 5678 stores version 4.
						if (oldcrc != null) {
							int crc1 = oldcrc.intValue();
							int version = (int) (oldcrc >> 32);
							if (crc1 != ((AndroidDatabaseItem) dbItem).getCrc()) {
								version = version + 1;
								fSnapshot.updateVersion(
										((AndroidDatabaseItem) dbItem).getId(),
										version);
							}
						}

					}
					updateSnapshot(dbItem);
					// On API level 14 and above, the photo field is loaded from the DAO and its
					// CRC stored when present.
					if (Build.VERSION.SDK_INT >= 14) {
						fAndroidDAO
								.fillCurrentDatabaseItemWithPhotoField((AndroidDatabaseItem) dbItem);
						System.out
								.println("calculating crc  for in replace  dbItem "
										+ dbItem.getId());
						if (dbItem.getPhotoField() != null)
							updatePhotoSnapshot((AndroidDatabaseItem) dbItem);
					}
				} catch (DatabaseException e) {
					throw e;
				} catch (DataSnapshotException e) {
					// A snapshot failure on one contact skips the rest of that contact, including
					// its snapshot update, and moves to the next.
					continue;
				}
			}
			debug("updateItemCrc,updateSnapshot(): "
					+ (System.currentTimeMillis() - start) + " ms");
		}
		// Notify Database Observer
		{
			// The counter grows by the full batch size, skipped types included.
			notifyDatabaseObserver(databaseItems.size());
			long start = System.currentTimeMillis();
			debug("notifyDatabaseObserver(): "
					+ (System.currentTimeMillis() - start) + " ms");
		}
		debug("replace() : " + (System.currentTimeMillis() - startTime) + " ms");
	}

	/**
	 * Mirrors the batch replace without version tracking; photo CRCs are stored only when the item
	 * already has a photo.
	 */
	@Override
	public void add(Vector databaseItems) throws DatabaseException {
		long startTime = System.currentTimeMillis();
		Vector<DatabaseItem> contactItem = new Vector<DatabaseItem>();
		Vector<DatabaseItem> groupItem = new Vector<DatabaseItem>();
		/*
		 * Subclassify - Contacts & Groups
		 */
		// Subclassification block
		{
			long start = System.currentTimeMillis();
			int size = databaseItems.size();
			for (int i = 0; i < size; i++) {
				DatabaseItem oDatabaseItem = (DatabaseItem) databaseItems
						.get(i);
				if (oDatabaseItem.getContentType()
						.equals("text/x-vcard")) {
					contactItem.add(oDatabaseItem);
				} else if (oDatabaseItem.getContentType().equals(
						"text/x-f1-mobilecontactgroup")) {
					groupItem.add(oDatabaseItem);
				}
			}
			if (groupItem.size() != 0) {
				fmobilegroupDAO.add(groupItem);
			}
			if (contactItem.size() != 0) {
				fAndroidDAO.add(contactItem);
			}

			// update Crc for Group Items()
			int size1 = groupItem.size();
			for (int i = 0; i < size1; i++) {
				try {
					AndroidDatabaseItem dbItem = (AndroidDatabaseItem) groupItem
							.get(i);
					updateItemCrc(dbItem);
					updateSnapshot(dbItem);

				} catch (DatabaseException e) {
					throw e;
				}
			}

			// updateCrc for Contacts Items ()
			int size2 = contactItem.size();
			for (int i = 0; i < size2; i++) {
				try {
					AndroidDatabaseItem dbItem = (AndroidDatabaseItem) contactItem
							.get(i);
					updateItemCrc(dbItem);
					updateSnapshot(dbItem);
					if (Build.VERSION.SDK_INT >= 14 && dbItem.photoExist()) {
						fAndroidDAO.fillCurrentDatabaseItemWithPhotoField(dbItem);
						System.out
								.println("calculating crc  for in add  dbItem "
										+ dbItem.getId());
						updatePhotoSnapshot(dbItem);

					}
				} catch (DatabaseException e) {
					throw e;
				}
			}
			debug("updateItemCrc,updateSnapshot(): "
					+ (System.currentTimeMillis() - start) + " ms");
		}
		// Notify Database Observer
		{
			notifyDatabaseObserver(databaseItems.size());
			long start = System.currentTimeMillis();
			debug("notifyDatabaseObserver(): "
					+ (System.currentTimeMillis() - start) + " ms");
		}
		debug("add() : " + (System.currentTimeMillis() - startTime) + " ms");
	}

	/**
	 * Native deletes run first by type; then each item's snapshot entry is removed by its target,
	 * not its id, its photo entry is dropped and the counter falls by one. Failures other than
	 * DatabaseException are wrapped.
	 */
	@Override
	public void delete(Vector databaseItems) throws DatabaseException {
		long startTime = System.currentTimeMillis();
		Vector<DatabaseItem> contactItem = new Vector<DatabaseItem>();
		Vector<DatabaseItem> groupItem = new Vector<DatabaseItem>();

		try {

			/*
			 * Subclassify - Contacts & Groups
			 */
			// Subclassification block

			long start = System.currentTimeMillis();
			int size = databaseItems.size();
			for (int i = 0; i < size; i++) {
				DatabaseItem oDatabaseItem = (DatabaseItem) databaseItems
						.get(i);
				if (oDatabaseItem.getContentType()
						.equals("text/x-vcard")) {
					contactItem.add(oDatabaseItem);
				} else if (oDatabaseItem.getContentType().equals(
						"text/x-f1-mobilecontactgroup")) {
					groupItem.add(oDatabaseItem);
					// Each deleted group also adds one to the pending group count.
					fpendingGroupCount++;
				}

			}

			if (groupItem.size() != 0) {
				fmobilegroupDAO.delete(groupItem);
			}
			if (contactItem.size() != 0) {
				fAndroidDAO.delete(contactItem);
			}

			// Snapshot Update And Crc Item ()
			int size1 = databaseItems.size();
			for (int i = 0; i < size1; i++) {
				try {
					DatabaseItem dbItem = (DatabaseItem) databaseItems.get(i);
					String id = dbItem.getTarget();
					deleteSnapshot(id);
					deletePhotoSnapshot(dbItem.getPhotoId());

					notifyDatabaseObserver(-1);
				} catch (DatabaseException e) {
					throw e;
				}
			}
			debug("Batch Delete updateSnapshot(): "
					+ (System.currentTimeMillis() - start) + " ms");
			start = System.currentTimeMillis();
			debug("Batch Delete notifyDatabaseObserver(): "
					+ (System.currentTimeMillis() - start) + " ms");
			debug("Batch delete() : " + (System.currentTimeMillis() - startTime)
					+ " ms");

		} catch (Exception e) {

			Log.d("Batch", "Exception in Batch delete " + e.getMessage() + " "
					+ e.toString());
			if (e instanceof DatabaseException) {
				throw (DatabaseException) e;
			}
			throw new DatabaseException("batch delete failed", e);
		} finally {
			Log.d("Batch", "Finally in Batch delete ");

		}
	}

	/**
	 * Utility Method
	 */
	public void debug(String message) {
		System.out.println("Contact Batch:- " + "AndroidDatabase:"
				+ message);
	}

	/**
	 * Null arguments leave the item's defaults; the target is what delete(Vector) uses to remove
	 * snapshot entries.
	 */
	@Override
	public DatabaseItem create(String target, byte[] value, String type,
			String p_id) throws DatabaseException {
		AndroidDatabaseItem adb = new AndroidDatabaseItem(this);
		if (type != null) {
			adb.setContentType(type);
		}
		if (value != null) {
			adb.setBinaryValue(value);
		}
		if (target != null) {
			adb.setTarget(target);
		}
		return adb;
	}

	private void setMobileGroupCodec(
			VersitCodecContactGroup mobileGroupVersitCodec) {
		fMobileGroupCodec = mobileGroupVersitCodec;

	}

	private void setMobileGroupDAO(AndroidDAO mobileGroupDAO) {
		fmobilegroupDAO = mobileGroupDAO;

	}

	public AndroidDAO getMobileGroupDAO() {
		return fmobilegroupDAO;
	}

	/**
	 * Does nothing without group support.
	 */
	protected void deleteMobileGroupNativeItem(String id)
			throws DatabaseException {
		if (isgroupSupported)
			fmobilegroupDAO.deleteNativeItem(id);
	}

	// Marks the item as having a photo when it carries a field with id 501.
	private void checkForPhotoItem(AndroidDatabaseItem item) {

		Vector vecField = item.getFields();
		System.out
				.println("------------------checkForPhotoItem:item.getFields()"
						+ vecField + "-----------------");
		Enumeration e = item.getFields().elements();
		while (e.hasMoreElements()) {
			DatabaseField field = (DatabaseField) e.nextElement();
			if (field.getId() == 501) {
				System.out
						.println("------------------PICTURE_JPEG-----------------");
				item.setPhotoexistance(true);

				item.setPhotoField(field);

				// The full item, not a copy, is cached under its photo id; only the first photo
				// field counts.
				fCrcCache.put(item.getPhotoId(), item);
				break;

			}
		}
	}

	/**
	 * Every field with id 501 is dropped, the photo flag cleared, and the same record is changed
	 * and returned.
	 */
	public AndroidDatabaseItem removePhotoField(AndroidDatabaseItem record) {

		Vector<DatabaseField> items = new Vector<DatabaseField>();
		Enumeration e = record.getFields().elements();
		while (e.hasMoreElements()) {
			DatabaseField field = (DatabaseField) e.nextElement();
			if (field.getId() == 501)
				;

			else {
				items.addElement(field);

			}
		}
		record.setPhotoexistance(false);
		record.setFields(items);
		return record;
	}

	public String getAccountName() {
		return accountName;
	}

	public BundleContext getBundleContext() {
		return fBundleContext;
	}

}
