/*
 * Decorates another SearchEngine: each search runs on the wrapped engine, then the query's log
 * record gets a timestamp and hit count and is written as a UTF-8 file in the tracking directory.
 * setSearchEngine and setTrackingDir must both be called before search, since neither field has a
 * default. Tracking failures are only logged, so the caller still gets the result.
 */
package com.belbelio.libs.search;

import com.belbelio.libs.tracking.QueryLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TrackingWrapper 
implements  SearchEngine 
{

    private static Log _log = LogFactory.getLog(TrackingWrapper.class);

    private SearchEngine _engine;
    
    private File _trackingDir;

    public TrackingWrapper() {
    }

    public void setSearchEngine(SearchEngine searchEngine) {
        _engine = searchEngine;
    }

    public void setTrackingDir(File trackingDir) {
        _trackingDir = trackingDir;
        _log.debug("writing query log files to: " + _trackingDir.getAbsolutePath());
        if (!_trackingDir.exists()) {
            // Creates the directory and any missing parents.
            _trackingDir.mkdirs();
        }
    }

    public SearchResult search(SearchQuery query)
        throws SearchException {
        SearchResult result = _engine.search(query);
        // Engine exceptions propagate before this block, but any Throwable from tracking is caught
        // here, so tracking never changes the search outcome.
        try 
        {
            QueryLog log = query.getLog();
            if (log != null)
            {
	            log.setTimestamp(new Date());
	            log.setResultCount(new Integer(result.getHitCount()));
	            _log.debug( log );
	            track(log);
            }
            else
            {
            	_log.warn("Missing log element in search configuration");
            }
        } catch (Throwable t) {
            _log.error("Cannot write query log file", t);
        }
        return result;
    }

    private void track(QueryLog log) throws IOException {
        File file = getTrackingFile(log);
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            log.toExternalForm(out);
        } finally {
            out.close();
        }
    }

    private File getTrackingFile(QueryLog log) {
        // Names are millisecond time, underscore, context, e.g. 12345_home.query; two queries with
        // the same context in the same millisecond share a name, and the later one overwrites.
        File file = new File(
            _trackingDir,
            System.currentTimeMillis()
                + "_" + log.getContext() 
                + ".query");
        _log.info("Writing query to: " + file.getAbsolutePath());
        _log.debug("exists: " + file.exists());
        if (file.exists() && !file.canWrite()) {
            _log.warn("cannot write: " + file.getAbsolutePath());
        }
        return file;
    }

}
