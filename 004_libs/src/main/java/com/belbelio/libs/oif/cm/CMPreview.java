/*
 * Turns a preview dictionary element into one main preview and its include files, each held as
 * bytes in memory or fetched on demand over a stream connection. Callers read content through
 * getInputStream, or write it to disk with store, storeIncludes or storeAll, which place each file
 * under a directory at its visible path. The main preview owns a map of includes keyed by visible
 * path, and each include has no includes of its own.
 */
package com.belbelio.libs.oif.cm;

import com.belbelio.libs.base64.Base64Util;
import com.belbelio.libs.fileutil.CopyShop;
import com.belbelio.libs.jif.StreamingAccessor;
import com.belbelio.libs.util.LocalizableException;
import com.belbelio.libs.xmlapi.XMLAPISyntaxException;
import com.belbelio.libs.xmlapi.XMLAPIUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A CMPreview is a preview calculated by the preview service.
 * It contains the content of a preview and its include files.
 * The content may be directly aquired by a stream or it may be loaded into memory at creation time.
 */
public abstract class CMPreview {

    private static final String ELEMENT_DICTITEM = "dictitem";
    private static final String ELEMENT_KEY = "key";
    private static final String ELEMENT_VALUE = "value";
    private static final String ATTR_ENCODING = "encoding";

    /**
     * Returns null when no item's path matches relativePath, and the collected includes are then
     * dropped. The UTF-8 encoding failure becomes an IllegalStateException, since every Java
     * platform must support UTF-8.
     */
    static CMPreview parsePreviewDict(Element previewDict, String relativePath, URL streamingUrl)
    throws XMLAPISyntaxException {
        try {
            CMPreview result = null;
            List includes = new ArrayList();
            for (Iterator i = XMLAPIUtils.getChildren(previewDict, ELEMENT_DICTITEM).iterator();
                 i.hasNext(); ) {
                CMPreview preview = parseItem((Element) i.next(), streamingUrl);
                String path = preview.getPath();
                // Matching uses the path with its last extension removed, so relativePath
                // "news/index" selects the item "news/index.html". If several items match, the
                // last one wins and the earlier ones land in neither the result nor the includes.
                if (path.equals(relativePath)) {
                    result = preview;
                } else {
                    includes.add(preview);
                }
            }
            if (result != null) {
                result.setIncludes(includes);
            }
            return result;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("utf-8 not supported");
        }
    }

    private static CMPreview parseItem(Element itemElement, URL streamingUrl)
    throws XMLAPISyntaxException, UnsupportedEncodingException {
        String path = XMLAPIUtils.processElementAsString(itemElement, ELEMENT_KEY);
        Element valueElement = XMLAPIUtils.getExistingChild(itemElement, ELEMENT_VALUE);
        // DOM getAttribute yields an empty string when the attribute is absent, which reaches the
        // empty-content branch below.
        String type = valueElement.getAttribute(ATTR_ENCODING);
        String text = XMLAPIUtils.processElementAsString(itemElement, ELEMENT_VALUE);
        if ("plain".equals(type)) {
            return new MemoryPreview(path, text.getBytes("UTF-8"));
        } else if ("base64".equals(type)) {
            return new MemoryPreview(path, Base64Util.decode(text));
        } else if ("stream".equals(type)) {
            // For stream items the value text is not content but the id later passed to fetchBlob.
            return new StreamingPreview(path, text, streamingUrl);
        } else if (type.length() == 0) {
            return new MemoryPreview(path, new byte[0]);
        } else {
            throw new XMLAPISyntaxException("unknown preview dictitem value type '" + type + "'");
        }
    }

    private String _visiblePath;
    private long _creationTime;
    private Map /* <String, CMPreview> */ _includes;

    protected CMPreview(String visiblePath) {
        _visiblePath = visiblePath;
        // The creation time is taken when the dictionary is parsed, not when the content is read.
        _creationTime = System.currentTimeMillis();
        // Starts with the shared immutable empty map, which only setIncludes, called on the main
        // preview, replaces.
        _includes = Collections.EMPTY_MAP;
    }

    public final String getVisiblePath() {
        return _visiblePath;
    }

    public final String getPath() {
        // Drops everything from the last dot on, so "news/index.html" gives "news/index"; with no
        // dot, lastIndexOf returns -1 and substring throws.
        return _visiblePath.substring(0, _visiblePath.lastIndexOf('.'));
    }

    public final Set /* <String> */ getAllVisiblePaths() {
        Set result = new HashSet(getIncludedVisiblePaths());
        result.add(_visiblePath);
        return result;
    }

    public final Set /* <String> */ getIncludedVisiblePaths() {
        return _includes.keySet();
    }

    public final long getCreationTime() {
        return _creationTime;
    }

    public final Collection /* <CMPreview> */ getIncludes() {
        return _includes.values();
    }

    private final void setIncludes(Collection /* <CMPreview> */ includes) {
        // Two includes with the same visible path keep only the later one.
        _includes = new HashMap(includes.size());
        for (Iterator i = includes.iterator(); i.hasNext(); ) {
            CMPreview include = (CMPreview) i.next();
            _includes.put(include.getVisiblePath(), include);
        }
    }

    public abstract InputStream getInputStream()
    throws IOException;

    public final void storeIncludes(File dir)
    throws IOException {
        for (Iterator i = _includes.values().iterator(); i.hasNext(); ) {
            CMPreview include = (CMPreview) i.next();
            include.store(dir);
        }
    }

    public final File storeAll(File dir)
    throws IOException {
        // Writes the main preview first and returns its file; an IOException there stops the
        // includes from being written.
        File result = store(dir);
        storeIncludes(dir);
        return result;
    }

    public final File store(File dir)
    throws IOException {
        File file = new File(dir, getVisiblePath());
        // The containment check runs before any directory is created or the output file is opened.
        ensureInside(dir, file);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        // The nested finally blocks close the input before the output, and close the output even
        // when getInputStream throws.
        try {
            InputStream in = getInputStream();
            try {
                CopyShop.copy(in, out);
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
        return file;
    }

    private static void ensureInside(File dir, File file)
    throws IOException {
        // Both paths are made canonical, which resolves ".." segments, and the base gets a
        // trailing separator so "/out/previews2/x" does not count as inside "/out/previews".
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!target.startsWith(base)) {
            throw new IOException("preview path '" + file.getPath()
                + "' is outside of directory '" + dir.getPath() + "'");
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // inner classes
    //////////////////////////////////////////////////////////////////////////////////////////////

    private static class MemoryPreview extends CMPreview {

        private byte[] _content;

        MemoryPreview(String visiblePath, byte[] content) {
            super(visiblePath);
            _content = content;
        }

        public InputStream getInputStream() {
            // Gives a fresh stream over the same array on each call, so the content can be read
            // any number of times.
            return new ByteArrayInputStream(_content);
        }
    }

    private static class StreamingPreview extends CMPreview {

        private String _ticketId;
        private URL _streamingUrl;

        StreamingPreview(String visiblePath, String ticketId, URL streamingUrl) {
            super(visiblePath);
            _ticketId = ticketId;
            _streamingUrl = streamingUrl;
        }

        public InputStream getInputStream()
        throws IOException {
            // Each call opens a new accessor to the host and port of the streaming URL; a
            // LocalizableException from the fetch is rethrown as an IOException that keeps it as
            // the cause.
            StreamingAccessor accessor =
                new StreamingAccessor(_streamingUrl.getHost(), _streamingUrl.getPort());
            try {
                return (InputStream) accessor.fetchBlob(_ticketId);
            } catch (LocalizableException e) {
                throw (IOException) new IOException("cannot fetch blob from CM by stream")
                    .initCause(e);
            }
        }
    }

}
