/*
 * Collects an HTTP request's parameters into a map whose values are String arrays, and renders
 * them back as a URL-encoded query string. Construction calls initFrom. For multipart bodies,
 * initFrom parses every item with commons-fileupload, keeps the items for getMultipartItems, and
 * builds the map from form fields only. Other requests use the servlet container's parameter map.
 * asString walks that map through renderParams and renderParam, joining pairs with "&".
 */
package com.belbelio.libs.http;

import com.belbelio.libs.codec.UrlCodec;
import com.belbelio.libs.util.StringMapping;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DefaultFileItemFactory;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.log4j.Logger;

public class RequestParams extends StringMapping {
    private static Logger _log = Logger.getLogger(RequestParams.class);
    /**
     * Stays null unless a multipart request was parsed; getMultipartItems turns that null into an
     * empty list.
     */
    private List _multipartItems;
    public static final String MIME_TYPE_URLENCODED = "application/x-www-form-urlencoded";
    public static final String MIME_TYPE_MULTIPART = "multipart/form-data";
    public static final String MIME_TYPE_TEXT = "text/plain";
    public static final String MIME_TYPE_HTML = "text/html";

    public RequestParams() {
        _multipartItems = null;
    }

    public RequestParams(HttpServletRequest request) throws HttpParseException {
        initFrom(request);
        _log.debug("initialized: " + toString());
    }

    public List getMultipartItems() {
        return _multipartItems == null ? Collections.EMPTY_LIST : _multipartItems;
    }

    public void initFrom(HttpServletRequest request) throws HttpParseException {
        String type = request.getContentType();
        // The content type may carry parameters such as a boundary after the MIME type, so a
        // prefix test is used. A null type falls through to the servlet's own parameter parsing.
        if ((type != null) && (type.startsWith("multipart/form-data"))) {
            _multipartItems = parseMultipart(request);
            setMap(asParameterMap(_multipartItems, request.getCharacterEncoding()));
        } else {
            setMap(request.getParameterMap());
        }
    }

    public String asString() {
        return renderParams(getMap());
    }

    protected void assertValidValue(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("param value must not be null");
        }
    }

    private static String renderParams(Map params) {
        StringBuffer buffer = new StringBuffer();
        Iterator i = params.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            if (buffer.length() > 0) {
                buffer.append("&");
            }
            buffer.append(renderParam(entry));
        }
        return buffer.toString();
    }

    private static String renderParam(Map.Entry entry) {
        StringBuffer buffer = new StringBuffer();
        String key = UrlCodec.encode((String) entry.getKey());
        String[] values = (String[]) entry.getValue();
        // A key with an empty value array still renders as "key=", so the key is not lost. For
        // example, key "a" with values {"1", null} renders "a=1&a=", because a null element gives
        // an empty value.
        if (values.length == 0) {
            buffer.append(key);
            buffer.append("=");
        } else {
            for (int j = 0; j < values.length; j++) {
                if (j > 0) {
                    buffer.append("&");
                }
                buffer.append(key);
                buffer.append("=");
                if (values[j] != null) {
                    buffer.append(UrlCodec.encode(values[j]));
                }
            }
        }
        return buffer.toString();
    }

    private static List parseMultipart(HttpServletRequest request) throws HttpParseException {
        try {
            FileUpload upload = new FileUpload(new DefaultFileItemFactory());
            return upload.parseRequest(request);
        } catch (FileUploadException e) {
            throw new HttpParseException("cannot parse multipart request", e);
        }
    }

    /**
     * File items are skipped. Each form field's value is appended under its field name, so a
     * repeated name contributes several values.
     */
    private static Map asParameterMap(List items, String encoding) {
        StringMapping mapping = new StringMapping();
        Iterator i = items.iterator();
        while (i.hasNext()) {
            FileItem item = (FileItem) i.next();
            if (item.isFormField()) {
                String key = item.getFieldName();
                String value = getItemValue(item, encoding);
                mapping.append(key, value);
            }
        }
        return mapping.getMap();
    }

    private static String getItemValue(FileItem item, String encoding) {
        try {
            // Without a request encoding, FileItem's no-argument getString is used. An unsupported
            // encoding name surfaces as an unchecked RuntimeException rather than an
            // HttpParseException.
            return encoding == null ? item.getString() : item.getString(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("encoding not supported: " + encoding, e);
        }
    }
}
