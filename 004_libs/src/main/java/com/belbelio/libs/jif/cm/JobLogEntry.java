/*
 * Immutable value for one job log record: an id, start and end times as XMLAPICalendar, and a
 * result string. All four are set once in the constructor and only read afterwards.
 */
package com.belbelio.libs.jif.cm;

import com.belbelio.libs.xmlapi.XMLAPICalendar;

public class JobLogEntry {
    public String getId() {
        return this.id;
    }

    public XMLAPICalendar getExecStart() {
        return this.execStart;
    }

    public XMLAPICalendar getExecEnd() {
        return this.execEnd;
    }

    public String getExecResult() {
        return this.execResult;
    }

    private final String id;
    private final XMLAPICalendar execStart;
    private final XMLAPICalendar execEnd;
    private final String execResult;
    
    public JobLogEntry(final String id, final XMLAPICalendar execStart, final XMLAPICalendar execEnd, final String execResult) {
        this.id = id;
        this.execStart = execStart;
        this.execEnd = execEnd;
        this.execResult = execResult;
    }
    
    /**
     * Gives, for example, "{ id=7, execStart=..., execEnd = ..., execResult=ok}". Null fields
     * print as "null" because StringBuffer.append renders them that way, and the calendars print
     * through their own toString.
     */
    @Override
    public String toString() {
        return new StringBuffer()
                       .append("{ id=")         .append(id)
                       .append(", execStart=")  .append(execStart)
                       .append(", execEnd = ")  .append(execEnd)
                       .append(", execResult=") .append(execResult)
                       .append("}")
                       .toString();
    }
}
