package com.belbelio.libs.jif.cm;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * FatWire XML API supports editable execution schedules by using jobs.
 *
 */
public class JobSchedule implements Cloneable {

    /**
     * Ordered entries; positions are the indices used by getEntry, replaceEntry and removeEntry.
     */
    private LinkedList _entries;

    /**
     * @return the {@link JobScheduleEntry} for the index, may be <code>null</code>
     * @throws IndexOutOfBoundsException
     */
    public JobScheduleEntry getEntry(int index) throws IndexOutOfBoundsException {
    	return (JobScheduleEntry) _entries.get(index);
    }
    
    public void replaceEntry(int index, JobScheduleEntry e) throws IndexOutOfBoundsException {
    	_entries.set(index, e);
    }

    public void removeEntry(int index) throws IndexOutOfBoundsException {
    	_entries.remove(index);
    }

    /**
     * @return how many entries this {@link JobSchedule} has
     */
    public int size() {
        return _entries.size();
    }

    public Iterator iterator() {
		return _entries.iterator();
	}

	public void addEntry(JobScheduleEntry e) {
		_entries.add(e);
	};

    public String toString() {
        return _entries.toString();
    }

    /**
     * create an empty schedule
     */
    public JobSchedule() {
        _entries = new LinkedList();
    }

    // internal general constructor
    JobSchedule(LinkedList entries) {
        // Keeps the given list itself, so later changes to it show up in this schedule.
        _entries = entries;
    }
    
    /**
     * clones this {@link JobSchedule} with a copy of its entry list; the
     * {@link JobScheduleEntry} entries themselves are shared
     * @return the clone of this schedule
     */
    public Object clone() {
        // Shallow copy: list changes on the clone don't affect this schedule, but entries are
        // shared objects.
        LinkedList copy = (LinkedList)_entries.clone();
        return new JobSchedule(copy);
    }
    
    public boolean equals(Object o) {
        if (!(o instanceof JobSchedule)) {
            return false;
        }
        JobSchedule s = (JobSchedule) o;
        // Order matters: the same entries in a different order are not equal.
        return _entries.equals(s._entries);
    }

    public int hashCode() {
        return _entries.hashCode();
    }

}
