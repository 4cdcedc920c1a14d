/*
 * Keeps alarm events grouped by request id in a hashtable, persists them with a last-session
 * timestamp and the registered alarm time through a settings storage, and keeps one device alarm
 * set to the soonest firing. init loads the stored state, calls onAlarm for alarms that fell due
 * since the previous session within the notification window, reschedules alarms overdue beyond
 * that window at a random offset, registers the nearest alarm, and then saves the timestamp. Each
 * public add or remove marks the collection dirty, writes it if changed and re-registers the
 * device alarm. Subclasses supply the onAlarm callback and the device registration.
 */
package com.torsavio.android.sync.alarm;

import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableLong;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public abstract class ScheduleAlarmManager implements AlarmManager {

	/**
	 * Key of the registered device alarm time, stored inside the timestamp storage next to the
	 * session time.
	 */
	private static final String fAlarmTimeKey = "AMAlarmTime";
	/**
	 * Used both as the storage name and as the key of the last-session time.
	 */
	public static final String fTimeStampStorageName = "AMTIMESTAMP";
	/**
	 * Used both as the storage name and as the key of the serialized alarm collection.
	 */
	public static final String fHashtableStorageName = "AMALARMHT";

	/**
	 * Notification window in ms: an alarm whose last due time lies within this span of now, and
	 * after the last session, is notified; an older one is rescheduled.
	 */
	private long fMaxNotificationTime;
	/**
	 * An overdue alarm is rescheduled only when the request's next regular firing is further away
	 * than this many ms.
	 */
	private long fNextScheduledAlarmTime;
	private long fDeviceRegisteredAlarmTime;
	/**
	 * Persisted time of the last session; adjustTimeStamp keeps it strictly before now.
	 */
	private long fAppLastSessionTime;	
	/**
	 * Bounds of the random reschedule offset, with min not above max.
	 */
	private long fMinRescheduleRandomTime;
	private long fMaxRescheduleRandomTime;
	/**
	 * Set with every collection change and cleared after updateAlarmOnDevice registers or
	 * unregisters.
	 */
	private boolean fIsRequiredAlarmRegistration;
	/**
	 * Dirty flag telling saveAlarmCollection whether the collection must be written.
	 */
	private boolean fIsAlarmCollectionModifyed;
	/**
	 * Set by a subclass; makes init send an exit request when there was nothing to notify.
	 */
	private boolean fIsRunningByAlarm;
	
	private Vector fHandlers;
	private Hashtable fAlarms;
	private SettingsStorage fSettingsStorage;
	
	// Defaults: 5 min notification limit, 7 h next schedule, 30 min .. 6 h 30 min random reschedule.
	public ScheduleAlarmManager(SettingsStorage storage) {
		this(storage, 300000L, 25200000L, 1800000L, 23400000L);
	}
	
	public ScheduleAlarmManager() {
		// With no storage, every load and save step is skipped, so state lives only in memory
		// until setSettingStorage supplies one.
		this(null);
	}
	
	public ScheduleAlarmManager(SettingsStorage storage, long maxNotificationTime,
			long nextScheduledAlarmTime, long minRescheduleRandomTime, long maxRescheduleRandomTime) {
		fMaxNotificationTime = maxNotificationTime;
		fNextScheduledAlarmTime = nextScheduledAlarmTime;
		initRescheduleTimeLimit(minRescheduleRandomTime, maxRescheduleRandomTime);
		fHandlers = new Vector();
		fAlarms = new Hashtable();
		fSettingsStorage = storage;
	}
    
	protected void setSettingStorage(SettingsStorage storage) {
		fSettingsStorage = storage;
	}

	/**
	 * Takes absolute values and orders them, so (-5000, 1000) gives min 1000 and max 5000.
	 */
	private void initRescheduleTimeLimit(long minRescheduleRandomTime, long maxRescheduleRandomTime) {
        long max = Math.abs(maxRescheduleRandomTime);
        long min = Math.abs(minRescheduleRandomTime);
        fMaxRescheduleRandomTime = Math.max(max, min);
        fMinRescheduleRandomTime = Math.min(max, min);
	}

	/**
	 * A single alarm whose time has already passed is dropped here without any error.
	 */
	private void addAlarmToHashtable(String accountId, AlarmEvent alarm) {		
		// Do not add outdated single type alarm
		if (!isAlarmInPastAgainstCurrentTime(alarm)) {
			if (addAlarmToSpecificHashtable(fAlarms, accountId, alarm)) {
				setAlarmCollectionModifyed();			
			}
		}
	}

	/**
	 * Returns true only when the alarm was not yet in the key's vector; duplicates are detected
	 * with AlarmEvent's equals.
	 */
	private boolean addAlarmToSpecificHashtable(Hashtable alarmCollection, String accountId, AlarmEvent alarm) {
        boolean added = false;
        Vector elements = null;
        String key = new String(accountId);
        if (alarmCollection.containsKey(key)) {
            elements = (Vector) alarmCollection.get(key);
        } else {
            elements = new Vector();
	        alarmCollection.put(key, elements);
	    }
        if (!elements.contains(alarm)) {
	        elements.addElement(alarm);
	        added = true;
	    }
        return added;
	}
	
	private boolean isAlarmInPastAgainstCurrentTime(AlarmEvent alarm) {
		// An alarm with an interval of zero or less fires once; a repeating alarm is never treated
		// as past.
		return !isSingleTypeAlarmEvent(alarm) ? false : isAlarmInitialTimeLessThenCurrentTime(alarm);
	}
	
	private boolean isSingleTypeAlarmEvent(AlarmEvent alarm) {
		return alarm.getInterval() <= 0;
	}
	
	private boolean isAlarmInitialTimeLessThenCurrentTime(AlarmEvent alarm) {
		return alarm.getInitialDate().getTime() < getCurrentTime();
	}

	/**
	 * The key's vector stays in place even when this empties it.
	 */
	private void removeAlarmFromHashtable(String accountId, AlarmEvent alarm) {
        Vector elements = null;
        String key = new String(accountId);
        if (fAlarms.containsKey(key)) {
            elements = (Vector) fAlarms.get(key);
            if (elements.contains(alarm)) {
            	elements.removeElement(alarm);
        		setAlarmCollectionModifyed();
            }
	    }
	}

	private void removeAlarmFromHashtable(String accountId) {
        String key = new String(accountId);
        if (fAlarms.containsKey(key)) {
            fAlarms.remove(key);
	        setAlarmCollectionModifyed();
	    }
	}

	/**
	 * The timestamp is loaded before the collection so overdue checks compare against the previous
	 * session, notification runs before setAlarmOnDevice prunes and reschedules, and the timestamp
	 * is saved last so the next session's window starts now.
	 */
	public void init() {
		loadLocalData();
		loadAlarmCollection();
		boolean wasAnyAlarmNotification = notifyOverdueAlarms(fMaxNotificationTime, false);		
		setAlarmOnDevice();
		saveTimeStamp();
		// Started by an alarm with nothing due, so listeners are asked to exit.
		if (!wasAnyAlarmNotification && fIsRunningByAlarm) {
			notifyExit();
		}
	}
	
	protected void setStartedByAlarm(boolean isRunningByAlarm) {
		fIsRunningByAlarm = isRunningByAlarm;
	}

	/**
	 * Selects alarms last due between 0 ms and timeLimit ago, and returns whether any request had
	 * one.
	 */
	private boolean notifyOverdueAlarms(long timeLimit, boolean isAppRunning) {
        Hashtable overdueAlarms = getOverdueAlarmHashtable(0, timeLimit);
		notifyAlarms(overdueAlarms, isAppRunning);
		return overdueAlarms.size() > 0 ? true : false;
	}

	private void notifyAlarms(Hashtable alarms, boolean isAppRunning) {
		// This algorithm apply notification using only first item in vector.
		Enumeration elements = alarms.keys();
		while (elements.hasMoreElements()) {
			String key = (String)elements.nextElement();
			// Vectors in an overdue table are created only when an item is added, so element 0
			// exists; each request id gets one onAlarm call.
			String accountName = ((AlarmEvent)((Vector)alarms.get(key)).elementAt(0)).getAccountName();
			onAlarm(isAppRunning, key, accountName);
		}
	}
	
	private void openSettingsStorage(String storageName) throws SettingsStorageException {
	    fSettingsStorage.open(storageName);
	}

	/**
	 * Close errors are ignored; this runs in finally even if open failed.
	 */
	private void closeSettingsStorage() {
		try {
			if (fSettingsStorage != null) {
		    	fSettingsStorage.close();
		    }
		} catch (SettingsStorageException e) { }
	}

	/**
	 * A storage failure leaves the in-memory values as they are.
	 */
	private void saveLocalData() {
		try {
			if (fSettingsStorage != null) {
	            openSettingsStorage(fTimeStampStorageName);
				storeTimeStamp();
				storeAlarmTime();
	        }
		} catch (SettingsStorageException e) {
            return;
		} finally {
        	closeSettingsStorage();
		}
	}

	private void loadLocalData() {
		try {
	        if (fSettingsStorage != null) {
	            openSettingsStorage(fTimeStampStorageName);
				restoreTimeStamp();
				restoreAlarmTime();
	        }
		} catch (SettingsStorageException e) {
		} finally {
        	closeSettingsStorage();
		}
		// Runs even when the storage is missing or fails to load.
		adjustTimeStamp();
    }
	
	/**
	 * A missing or empty stored value reads as 0.
	 */
	private long getStorableLongValue(String key) throws SettingsStorageException {
		StorableLong data = (StorableLong)fSettingsStorage.get(key, new StorableLong());			
		return data.getValue() == null ? 0 : data.getValue().longValue();
	}
	
	private void storeAlarmTime() throws SettingsStorageException {
		fSettingsStorage.set(fAlarmTimeKey, new StorableLong(fDeviceRegisteredAlarmTime));
	}

	private void restoreAlarmTime() throws SettingsStorageException {
		fDeviceRegisteredAlarmTime = getStorableLongValue(fAlarmTimeKey);
	}

	private void saveTimeStamp() {
		fAppLastSessionTime = getCurrentTime();
		saveLocalData();
	}

	private void storeTimeStamp() throws SettingsStorageException {
		fSettingsStorage.set(fTimeStampStorageName, new StorableLong(fAppLastSessionTime));
	}
	
	private void restoreTimeStamp() throws SettingsStorageException {
		fAppLastSessionTime = getStorableLongValue(fTimeStampStorageName);
	}

	/**
	 * If the stored time is not before now, for example 1000 against a clock reading 900, it
	 * becomes 899, so a check with a zero lower limit is not blocked.
	 */
	private void adjustTimeStamp() {
		if (getCurrentTime() <= fAppLastSessionTime) {
			fAppLastSessionTime = getCurrentTime() - 1;
		}
	}

	/**
	 * Package-private so that a subclass in this package can substitute another clock.
	 */
	long getCurrentTime() {
		return System.currentTimeMillis();
	}

	private void setAlarmCollectionModifyed() {
		fIsAlarmCollectionModifyed = fIsRequiredAlarmRegistration = true;
	}

	private void saveAlarmCollection() {
		if (fIsAlarmCollectionModifyed) {
			saveAlarmCollectionStorage();
			fIsAlarmCollectionModifyed = false;
		}
	}

	/**
	 * The storage name is also the key, so the whole collection is one stored byte array.
	 */
	private void saveAlarmCollectionStorage() {
		try {
			if (fSettingsStorage != null) {
	            openSettingsStorage(fHashtableStorageName);
				fSettingsStorage.set(fHashtableStorageName, alarmCollectionHashtableToByteArray());
			}
		} catch (SettingsStorageException e) {
            return;
		} finally {
            closeSettingsStorage();
		}
    }

	/**
	 * Reads an int key count, then for each key an int item count, a UTF key and that many items,
	 * replacing the current contents.
	 */
	private void byteArrayToAlarmCollectionHashtable(final byte[] bytes) {
		fAlarms.clear();
		if (bytes != null && bytes.length > 0) {
			// Store to hashtable.
			ByteArrayInputStream bais = null;
	        
			// Caps only the initial vector capacity: a stored count of 1000 gives capacity 15,
			// while all 1000 items are still read.
			final int MAX_ITEMS_COUNT = 10;
	        try {
	        	bais = new ByteArrayInputStream(bytes);
	        	DataInputStream dis = new DataInputStream(bais);
				int collectionSize = readAlarmCollectionStorageCount(dis);
				
				for (int i = 0; i < collectionSize; i++) {
					// Read sub vector item count.
					int subItemCount = readAlarmCollectionSubItemCount(dis);

					// Read stored count of items protection.
					if (subItemCount < 0) {
						// Stops reading at a key claiming a negative item count. Keys already read
						// stay in fAlarms.
						return;
					}
					
					// Read key value for sub collection item;
					String key = readAlarmEventItemKeyValue(dis);
					
					// Create new sub collection based on stored size.
					Vector subItem = new Vector(Math.min(subItemCount, MAX_ITEMS_COUNT) + 5);
					
					if (key != null) {
						fAlarms.put(key, subItem);
					}
					
		        	// An IOException here ends reading; keys and items already read, including a
		        	// partly filled vector, stay in fAlarms.
		        	for (int j = 0; j < subItemCount; j++) {
		        		AlarmEvent item = readAlarmEventItem(dis);
		        		subItem.addElement(item);
		        	}
				}
				
	        } catch (IOException e) {
	        } finally {
	        	if (bais != null) {
		        	try {
		        		bais.close();
		        		// Don't care if this goes wrong.
		        	} catch (IOException e) { }
		        }
	        }
		}
	}

	/**
	 * Writes the layout read by byteArrayToAlarmCollectionHashtable: key count, then per key the
	 * item count, the UTF key and each item.
	 */
	private byte[] alarmCollectionHashtableToByteArray() {
		ByteArrayOutputStream baos = null;
        try {
        	baos = new ByteArrayOutputStream();
        	DataOutputStream dout = new DataOutputStream(baos);

        	// Write count
        	writeAlarmCollectionStorageCount(dout);
        	
        	// Write items 
        	Enumeration elements = fAlarms.keys();
			while (elements.hasMoreElements()) {
        		String key = (String)elements.nextElement();
        		Vector data = (Vector)fAlarms.get(key);
        		
        		writeAlarmCollectionSubItemCount(dout, data);
        		writeAlarmEventItemKeyValue(dout, key);
        		
        		Enumeration subElements = data.elements();
        		while (subElements.hasMoreElements()) {
        			AlarmEvent item = (AlarmEvent)subElements.nextElement();
        			writeAlarmEventItem(dout, item);
        		}
        	}
        } catch (IOException e) {
        } finally {
        	if (baos != null) {
	        	try {
					baos.close();
				} catch (IOException e) { }
        	}
        }
        // Closing a ByteArrayOutputStream keeps its buffer, so the bytes remain readable; after an
        // IOException only the bytes written so far are returned.
        return baos.toByteArray();
	}

	private AlarmEvent readAlarmEventItem(DataInputStream dis) throws IOException {
		// Java evaluates arguments left to right, so the reads follow the write order: initial
		// time, interval, account name.
		return new AlarmEvent(new Date(dis.readLong()), dis.readLong(), dis.readUTF());
	}
	
	private int readAlarmCollectionSubItemCount(DataInputStream dis) throws IOException {
		return dis.readInt();
	}

	private String readAlarmEventItemKeyValue(DataInputStream dis) throws IOException {
		return dis.readUTF();
	}

	private int readAlarmCollectionStorageCount(DataInputStream dis) throws IOException {
		return dis.readInt();
	}

	private void writeAlarmEventItemKeyValue(DataOutputStream dout, String key) throws IOException {
		dout.writeUTF(key);
	}

	private void writeAlarmCollectionSubItemCount(DataOutputStream dout, Vector data) throws IOException {
		dout.writeInt(data.size());
	}

	private void writeAlarmCollectionStorageCount(DataOutputStream dout) throws IOException {
		dout.writeInt(fAlarms.size());
	}

	private void writeAlarmEventItem(DataOutputStream dout, AlarmEvent alarmData) throws IOException {
		dout.writeLong(alarmData.getInitialDate().getTime());
		dout.writeLong(alarmData.getInterval());
		dout.writeUTF(alarmData.getAccountName());
	}

	private void loadAlarmCollection() {
		loadAlarmCollectionStorage();
		// Loading puts keys straight into fAlarms, so nothing that was just read counts as an
		// unsaved change.
		fIsAlarmCollectionModifyed = false;
	}

	private void loadAlarmCollectionStorage() {
		try {
			if (fSettingsStorage != null) {
	            openSettingsStorage(fHashtableStorageName);
				// Try to retrieve existing alarm collection.
				byteArrayToAlarmCollectionHashtable(fSettingsStorage.get(fHashtableStorageName));
			}
		} catch (SettingsStorageException e) {
            return;
		} finally {
        	closeSettingsStorage();
		}
    }

	/**
	 * Does nothing unless a change or setAlarmOnDevice requested registration; the new device time
	 * is persisted through saveLocalData.
	 */
	private void updateAlarmOnDevice() {
		if (fIsRequiredAlarmRegistration) {
			AlarmEvent nearestAlarm = getNearestAlarm();
			if (nearestAlarm != null) {
				fDeviceRegisteredAlarmTime = getAlarmNearestDateInFuture(nearestAlarm);
				registerAlarmOnDevice(new Date(fDeviceRegisteredAlarmTime), nearestAlarm.getAccountName());
			} else {
				unregisterAlarmOnDevice();
				fDeviceRegisteredAlarmTime = 0;
			}
			saveLocalData();
			fIsRequiredAlarmRegistration = false;
		}
	}
	
	public Date getRegisteredAlarmDate() {
		// 0 means no alarm is registered.
		return fDeviceRegisteredAlarmTime == 0 ? null : new Date(fDeviceRegisteredAlarmTime);
	}

	/**
	 * Folds every request's vector into one soonest alarm; null when no vector holds an item.
	 */
	private AlarmEvent getNearestAlarm() {
		Enumeration elements = fAlarms.elements();
		// Compare next dates.
		AlarmEvent nearest = null;
		while (elements.hasMoreElements()) {
			Vector data = (Vector)elements.nextElement();
			nearest = getNearestFutureAlarm(nearest, data);
		}
		return nearest;
	}

	/**
	 * Starting from nearest, or from the first item when nearest is null, each item that fires no
	 * later replaces it, so on a tie the later item wins.
	 */
	private AlarmEvent getNearestFutureAlarm(AlarmEvent nearest,
			Vector data) {
		AlarmEvent theNearest = nearest;
		if (!data.isEmpty()) {
			Enumeration subElements = data.elements();
			// Initialise next if required.
			if (theNearest == null) {
				theNearest = (AlarmEvent)subElements.nextElement();
			}
			while (subElements.hasMoreElements()) {
				AlarmEvent compareWith = (AlarmEvent)subElements.nextElement();
				if (getAlarmNearestDateInFuture(theNearest) < getAlarmNearestDateInFuture(compareWith)) {
					continue;
				}
				theNearest = compareWith;
			}
		}
		return theNearest;
	}
	
	/**
	 * For a repeating alarm that has started, start 1000, interval 300 and now 1700 give 700 % 300
	 * = 100, so the next firing is 1700 + 200 = 1900; at now 1600 the remainder is 0 and 1900 is
	 * returned, not now.
	 */
	private long getAlarmNearestDateInFuture(AlarmEvent nearestAlarm) {
		long currentTime = getCurrentTime();
		long startTime = nearestAlarm.getInitialDate().getTime();
		long interval = nearestAlarm.getInterval();
		
		if (interval > 0 && startTime <= currentTime) {
			long timeFromRegistration = currentTime - startTime;
			long overdueTime = timeFromRegistration % interval; 
			long timeToNext= interval - overdueTime;
			startTime = currentTime + timeToNext;
		}
		return startTime;
	}

	/**
	 * Subtracts one interval from the next firing: 1600 in the example above; for a single alarm
	 * with interval 0 it is the initial time.
	 */
	private long getAlarmNearestTimeInPast(AlarmEvent nearestAlarm) {
		return getAlarmNearestDateInFuture(nearestAlarm) - nearestAlarm.getInterval();
	}
	
	/**
	 * Prunes past single alarms, reschedules overdue ones, saves any change, then forces
	 * re-registration even when nothing changed.
	 */
	protected final void setAlarmOnDevice() {
		removeOutdatedAlarmFromStorage();
		registerOverdueAlarmsToStorage();
		saveAlarmCollection();
		fIsRequiredAlarmRegistration = true;
		updateAlarmOnDevice();
	}

	private void registerOverdueAlarmsToStorage() {
        // Targets alarms last due more than the notification window ago, capped at the time since
        // the last session.
        Hashtable overdueItemsForReschedule = getOverdueAlarmHashtable(fMaxNotificationTime, Long.MAX_VALUE);
		rescheduleAlarms(overdueItemsForReschedule);
	}

	/**
	 * Each rescheduled alarm is a new single alarm at now plus an offset: min plus the signed
	 * remainder of a random int divided by the range width, made non-negative.
	 */
	private void rescheduleAlarms(Hashtable items) {
		final Enumeration elements = items.keys();
		final long currentTime = getCurrentTime();
        Random random = new Random();
		while (elements.hasMoreElements()) {
			final String key = (String)elements.nextElement();
			final Vector vecObj = (Vector)items.get(key);
			final Enumeration subElements = vecObj.elements();
			while (subElements.hasMoreElements()) {
				final AlarmEvent item = (AlarmEvent)subElements.nextElement();
				final String accountName = item.getAccountName();
		        // Checked again for each item against fAlarms, which the previous additions
		        // updated, so one new alarm close enough in time stops further ones for the same
		        // request.
		        if (getTimeTillNextAlarm(key) > fNextScheduledAlarmTime) {
		        	long newOffset = Math.abs(
		        			(random.nextInt() % (fMaxRescheduleRandomTime - fMinRescheduleRandomTime)) +
		        			fMinRescheduleRandomTime);
		        	addAlarmToHashtable(key, new AlarmEvent(currentTime + newOffset, 0L, accountName));
		        }
			}
		}
	}

	private long getTimeTillNextAlarm(String key) {
		Vector data = (Vector)fAlarms.get(key);
		AlarmEvent nearest = getNearestFutureAlarm(null, data);
		// -1 when the request has no alarms.
		return nearest != null ? getAlarmNearestDateInFuture(nearest) - getCurrentTime() : -1;
	}

	/**
	 * The result holds new vectors with only the matching items, under the keys that have any.
	 */
	private Hashtable getOverdueAlarmHashtable(long minOverdueLimit, long maxOverdueLimit) {
		final Hashtable overdueItems = new Hashtable();
		final Enumeration elements = fAlarms.keys();
		while (elements.hasMoreElements()) {
			final String key = (String)elements.nextElement();
			final Vector data = (Vector)fAlarms.get(key);
			final Enumeration subElements = data.elements();
			while (subElements.hasMoreElements()) {
				final AlarmEvent item = (AlarmEvent)subElements.nextElement();
				if (isAlarmOverdueWithLimit(item, minOverdueLimit, maxOverdueLimit)) {
					addAlarmToSpecificHashtable(overdueItems, key, item);
				}
			}
		}
		return overdueItems;
	}

	/**
	 * Example: limits 0 and 300000 with the last session 100000 ms ago cap the upper bound at
	 * 100000; an alarm last due 40000 ms ago is overdue, while one due 200000 ms ago is not, and
	 * both bounds are exclusive.
	 */
	private boolean isAlarmOverdueWithLimit(AlarmEvent item, long minLimit, long maxLimit) {
		// By default time is limited by application start/stop time separations
		
		long minOverdueTime = Math.abs(minLimit);
		long maxOverdueTime = Math.abs(maxLimit);
		
		long minOverdueLimit = Math.min(minOverdueTime, maxOverdueTime);
		maxOverdueTime = Math.max(minOverdueTime, maxOverdueTime);

		boolean isOverdue = false;
		long currentTime = getCurrentTime();

		// If the last session was less than the lower limit ago, nothing counts as overdue.
		if (currentTime - minOverdueLimit < fAppLastSessionTime) {
			isOverdue = false;
		} else {
			long timeStampOffset = currentTime - fAppLastSessionTime;
			// allow app to run not longer then elapsed time after first shot.
			if (maxOverdueTime > timeStampOffset) {
				maxOverdueTime = timeStampOffset;
			}
			long lastRunningTimeOffset = currentTime - getAlarmNearestTimeInPast(item);
			// allow to run only if last registered time was not earlier then preset time
			// after application last running session
			isOverdue = (lastRunningTimeOffset > minOverdueLimit &&
							lastRunningTimeOffset < maxOverdueTime) ? true : false;
		}

		return isOverdue;
	}

	/**
	 * Drops single alarms whose time has passed; their request keys remain, even with empty
	 * vectors.
	 */
	private void removeOutdatedAlarmFromStorage() {
		Enumeration elements = fAlarms.elements();
		while (elements.hasMoreElements()) {
			Vector data = (Vector)elements.nextElement();
			// Walk backwards so that removals do not skip elements.
			for (int i = data.size() - 1; i >= 0; i--) {
				AlarmEvent item = (AlarmEvent)data.elementAt(i);
				if (isAlarmInPastAgainstCurrentTime(item)) {
					data.removeElementAt(i);
					setAlarmCollectionModifyed();
				}
			}
		}
	}

	/**
	 * A past single alarm is ignored, yet the device alarm is re-registered only if something
	 * changed.
	 */
	public void addAlarm(String requestId, AlarmEvent alarm) {
		addAlarmToHashtable(requestId, alarm);
		saveAlarmCollection();
		updateAlarmOnDevice();
	}
	
    /**
     * A null array does nothing; the collection is saved and the device alarm updated once, after
     * all items.
     */
    public void addAlarm(String requestId, AlarmEvent alarm[]) {
    	if (alarm != null) {
        	for (int i = 0; i < alarm.length; i++) {
        		addAlarmToHashtable(requestId, alarm[i]);
        	}
        	saveAlarmCollection();
        	updateAlarmOnDevice();
    	}
	}

	/**
	 * Removes every alarm of the request id together with its key.
	 */
	public void removeAlarm(String requestId) {
		removeAlarmFromHashtable(requestId);
		saveAlarmCollection();
		updateAlarmOnDevice();
	}

	public void removeAlarm(String requestId, AlarmEvent alarm) {
		removeAlarmFromHashtable(requestId, alarm);
		saveAlarmCollection();
		updateAlarmOnDevice();
	}
	
	public void removeAlarm(String requestId, AlarmEvent alarm[]) {
		if (alarm != null) {
        	for (int i = 0; i < alarm.length; i++) {
        		removeAlarmFromHashtable(requestId, alarm[i]);
        	}
        	saveAlarmCollection();
        	updateAlarmOnDevice();
    	}
	}

	/**
	 * An empty collection leaves the storage and the device alarm untouched.
	 */
	public void removeAllAlarms() {
		if (!fAlarms.isEmpty()) {
			fAlarms.clear();
			setAlarmCollectionModifyed();
			saveAlarmCollection();
			updateAlarmOnDevice();
		}
	}

	/**
	 * Adding a listener that is already registered has no effect.
	 */
	public void addAlarmListener(AlarmListener handler) {
		if (!fHandlers.contains(handler)) {
			fHandlers.addElement(handler);
		}
	}

	public void removeAlarmListener(AlarmListener handler) {
		if (fHandlers.contains(handler)) {
			fHandlers.removeElement(handler);
		}
	}

	/**
	 * Runs init's sequence without loading and tells onAlarm the application is running.
	 */
	public final void notifyAlarm() {
		notifyOverdueAlarms(fMaxNotificationTime, true);
		setAlarmOnDevice();
		saveTimeStamp();
	}
	
	private void notifyExit() {
		Enumeration en = fHandlers.elements();
		while (en.hasMoreElements()) {
			((AlarmListener)en.nextElement()).onAlarmExitRequest();
		}
	}

	/**
	 * Only in-memory alarms and listeners are cleared; the stored collection and the device alarm
	 * remain.
	 */
	public void dispose() {
		saveTimeStamp();
		fHandlers.removeAllElements();
		fAlarms.clear();
	}
	
	/**
	 * Called once per request id that has an alarm within the notification window.
	 */
	protected abstract void onAlarm(boolean isAppRunning, String requestId, String accountName);
	/**
	 * Receives the soonest firing time across all requests and the account name of that alarm.
	 */
	protected abstract void registerAlarmOnDevice(Date triggerTime, String accountName);
	protected abstract void unregisterAlarmOnDevice();
}
