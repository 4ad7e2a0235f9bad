package com.belbelio.libs.htmlgui;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Simple container for microtrans.
 *
 */
public class MicrotranContainer {

	/**
	 * Both keys are looked up in the system info configuration and parsed as a long number of
	 * milliseconds. A missing or non-numeric value falls back to the matching default.
	 */
	private static final String KEY_CLEAN_UP_TIME_INTERVAL =
		"com.belbelio.libs.htmlgui.microtranCleanUpTimeInterval";

	private static final String KEY_MICROTRAN_IDLE_TIME =
		"com.belbelio.libs.htmlgui.microtranIdleTime";

	/**
	 * Default clean up time interval in milliseconds.
	 */
	private static final long DEFAULT_CLEAN_UP_TIME_INTERVAL = 100L;

	/**
	 * Default idle time.
	 */
	private static final long DEFAULT_MICROTRAN_IDLE_TIME = 1000000000L;

	/**
	 * This container holds the microtrans.
	 */
	private HashMap container;

	/**
	 * This map holds the completion timestamps of all finished microtrans.
	 */
	private HashMap completionTimestamps;

	/**
	 * The last time at which the clean up was performed.
	 */
	private Date lastCleanUp;

	/**
	 * Current system information.
	 */
	private SystemInfo systemInfo;

	/**
	 * Create a new microtran container.
	 *
	 * @param systemInfo Server system information, including configuration
	 */
	public MicrotranContainer (SystemInfo systemInfo) {
		container = new HashMap();
		completionTimestamps = new HashMap();
		lastCleanUp = null;
		this.systemInfo = systemInfo;
	}

	/**
	 * Finish a microtran.
	 */
	public void finishMicrotran(Microtran microtran) {
		// Finishing does not remove the microtran. It is marked invalid, so later lookups by id
		// fail, and it stays in the container until a clean up finds it idle long enough.
		microtran.setIsValid(false);
		completionTimestamps.put(microtran.getId(), new Date());
	}

	/**
	 * Add a microtran to the container.
	 */
	public void addMicrotran(Microtran microtran) {
		container.put(microtran.getId(), microtran);
	}

	/**
	 * Retrieve a microtran from the container.
	 */
	public Microtran getMicrotran(String id) {
		return (Microtran)container.get(id);
	}

	/**
	 * Remove a microtran from the container.
	 */
	public Microtran removeMicrotran(String id) {
		// The timestamp is dropped as well, so no completion entry outlives its microtran.
		completionTimestamps.remove(id);
		return (Microtran)container.remove(id);
	}

	/**
	 * Check if the microtran of the given id is obsolete, i.e. if it has
	 * been finished for at least a certain amount of time.
	 */
	private boolean isMicrotranObsolete(String id) {
		// A microtran that was never finished has no timestamp and is never obsolete, however old
		// it is.
		if (completionTimestamps.get(id) != null) {
			long allowedIdleTime = getTimeValue(
				KEY_MICROTRAN_IDLE_TIME, DEFAULT_MICROTRAN_IDLE_TIME);
			long timestamp = ((Date)completionTimestamps.get(id)).getTime();
			long now = (new Date()).getTime();
			// The comparison uses >=, so reaching exactly the idle time counts as obsolete. The
			// default of 1000000000 ms is about 11.6 days.
			if (now - timestamp >= allowedIdleTime) {
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Remove obsolete microtrans, i.e. all microtrans which are no
	 * longer in use and must be discarded.
	 */
	public void cleanUpMicrotrans() {
		Date now = new Date();
		// Rather than scanning the microtran container on every call, we
		// only scan it once the clean up time interval has passed
		long cleanUpTimeInterval = getTimeValue(
			KEY_CLEAN_UP_TIME_INTERVAL, DEFAULT_CLEAN_UP_TIME_INTERVAL);
		// The first call always scans. After that the comparison is strict, so with the default of
		// 100 ms a call exactly 100 ms later does not scan.
		if (lastCleanUp == null ||
			(now.getTime() - lastCleanUp.getTime() > cleanUpTimeInterval)) {
			removeOldMicrotrans();
			lastCleanUp = now;
		}
	}

	/**
	 * Remove old microtrans from the container.
	 */
	private void removeOldMicrotrans() {
		// Only ids present in the container are checked. A timestamp whose microtran was never
		// added is never cleaned here.
		Iterator it = container.keySet().iterator();
		while (it.hasNext()) {
			String microtranId = (String)it.next();
			if (isMicrotranObsolete(microtranId)) {
				// remove through the iterator to keep the iteration valid
				completionTimestamps.remove(microtranId);
				it.remove();
			}
		}
	}

	/**
	 * Retrieve the value of the given key from the system info's
	 * configuration. If the key can not be found or its value is
	 * not a number, the default value is returned.
	 */
	private long getTimeValue(String key, long defaultValue) {
		long result;
		String stringValue =
			(String)systemInfo.getConfiguration().get(key);
		if (stringValue != null) {
			try {
				result = Long.parseLong(stringValue);
			}
			catch (NumberFormatException exception) {
				result = defaultValue;
			}
		}
		else {
			result = defaultValue;
		}
		return result;
	}
}
