/*
 * Static helpers that turn objects into byte arrays and back through Java serialization, convert
 * between arrays, lists and sets, and build query strings from maps. Further helpers evaluate
 * Velocity templates, compute MD5 hex digests and check or quote strings. Checked exceptions from
 * serialization, template merging and digesting are rethrown as RuntimeException with the cause
 * kept where one is passed, so callers need no try blocks. getPrintWriter is the one method that
 * still declares its encoding exception.
 */
package com.belbelio.libs.util;

import com.belbelio.libs.bytearrayutil.ByteArrayUtil;
import com.belbelio.libs.codec.UrlCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * miscellaneous utilities
 */
public class Util {

    private static final int INITIAL_BUFFER_SIZE = 1024;
    public static final String LATIN1 = "ISO-8859-1";
    public static final String MD5 = "MD5";
    public static final String UTF8 = "UTF-8";

    public static String getClassName(Class c) {
        // strip the package prefix from the fully qualified name
        String name = c.getName();
        int i = name.lastIndexOf('.');
        // E.g. "java.util.Map$Entry" gives "Map$Entry"; a class in the default package keeps its
        // full name.
        return (i == -1 ? name : name.substring(i + 1));
    }

    public static byte[] asBytes(Object obj) {
        try {
            ByteArrayOutputStream buffer
                = new ByteArrayOutputStream(INITIAL_BUFFER_SIZE);
            ObjectOutputStream out = new ObjectOutputStream(buffer);
            out.writeObject(obj);
            // Closing flushes the object stream's buffered data into buffer, so toByteArray must
            // come after it; a non-serializable object makes writeObject throw and ends up
            // wrapped.
            out.close();
            return buffer.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("cannot serialize object", e);
        }
    }

    public static List asList(String[] value) {
        return (value == null ? null : Arrays.asList(value));
    }

    public static Object asObject(byte[] bytes) {
        try {
            ObjectInputStream in =
                new ObjectInputStream(new ByteArrayInputStream(bytes));
            return in.readObject();
        } catch (Exception e) {
            throw new RuntimeException("cannot deserialize object", e);
        }
    }

    public static String asQueryString(Map params) {
        StringBuffer buffer = new StringBuffer();
        for (Iterator i = params.keySet().iterator(); i.hasNext();) {
            String name = (String) i.next();
            buffer.append(UrlCodec.encode(name));
            buffer.append("=");
            // Every value must be a String or the cast throws; pairs are joined with "&", none
            // trailing, in the map's key iteration order.
            buffer.append(UrlCodec.encode((String) params.get(name)));
            if (i.hasNext()) {
                buffer.append("&");
            }
        }
        return buffer.toString();
    }

    public static Set asSet(Object[] array) {
        // Duplicate elements collapse into one set entry.
        return new HashSet(Arrays.asList(array));
    }

    public static String[] asStringArray(List list) {
        // A null list yields null rather than an empty array.
        return (String[])
            (list == null ? null : list.toArray(new String[0]));
    }

    public static Set asUnmodifiableSet(Object[] array) {
        return Collections.unmodifiableSet(asSet(array));
    }

    public static String evaluate(Template template,
        VelocityContext context) {
        try {
            StringWriter writer = new StringWriter();
            template.merge(context, writer);
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException("cannot evaluate velocity template", e);
        }
    }

    public static String getMd5Digest(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            // The text is hashed as UTF-8 bytes, so the same string gives the same digest whatever
            // the platform charset.
            byte[] bytes = digest.digest(value.getBytes(UTF8));
            return ByteArrayUtil.byteArrayToHexString(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw(new RuntimeException("algorithm not supported: MD5"));
        } catch (UnsupportedEncodingException e) {
            throw(new RuntimeException("encoding not supported: UTF-8"));
        }
    }

    public static String getPackagePath(Class c) {
        String name = c.getName();
        int i = name.lastIndexOf('.');
        // The trailing dot is kept so the path ends with "/", e.g. "com.belbelio.libs.util.Util"
        // gives "com/belbelio/libs/util/"; the default package gives "".
        String path = (i == -1 ? "" : name.substring(0, i + 1));
        return path.replace('.', '/');
    }

    public static PrintWriter getPrintWriter(OutputStream outputStream,
        String encoding) throws UnsupportedEncodingException
    {
        return(new PrintWriter(new OutputStreamWriter(outputStream, encoding)));
    }

    public static String getStackTrace(Throwable error) {
        StringWriter buffer = new StringWriter();
        PrintWriter out = new PrintWriter(buffer);
        error.printStackTrace(out);
        out.close();
        return buffer.toString();
    }

    public static boolean isEmpty(String value) {
        // Whitespace-only text such as "  " also counts as empty.
        return (value == null || value.trim().length() == 0);
    }

    public static String quote(String text) {
        // Wraps in single quotes, unlike StringUtils.quote which uses double quotes; null stays
        // null.
        return text == null ? null : new StringBuffer().append("'").append(text).append("'").toString();
    }
}
