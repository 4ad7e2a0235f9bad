package com.belbelio.libs.jif.cm;

import java.util.Iterator;
import java.util.List;

/**
 * Read-only view over a list of JobLogEntry objects; the list passed in is kept as given, not
 * copied.
 */
public class JobLog {

	private final List _entries;

	JobLog(List entries) {
		_entries = entries;
	}

	/**
	 * @return the {@link JobLogEntry} for the index, may be <code>null</code>
	 * @throws IndexOutOfBoundsException
	 */
	public JobLogEntry getEntry(int index) throws IndexOutOfBoundsException {
		// Throws IndexOutOfBoundsException outside 0 to size() - 1.
		return (JobLogEntry) _entries.get(index);
	}

	/**
	 * @return how many entries this {@link JobLog} has
	 */
	public int size() {
		return _entries.size();
	}

	public Iterator iterator() {
		return _entries.iterator();
	}

	public String toString() {
		return _entries.toString();
	}
}
