/*
 * Checks the logging helpers. A cache event listener writes each ehcache event through a
 * commons-logging Log, and the pushed NDC value appears in front of each message. Configurer reads
 * and sets levels on Log4J, SimpleLog and JDK loggers. It refuses an unknown Log implementation.
 * The first test routes a log4j logger into a StringWriter and compares the exact text.
 */
package com.belbelio.libs.log;

import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.Jdk14Logger;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.commons.logging.impl.SimpleLog;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

import junit.framework.TestCase;

public class LoggingTest extends TestCase {

    public void testCacheEventsAreLoggedWithNdcAtTheConfiguredLevel() throws Exception {
        StringWriter out = new StringWriter();
        Logger logger = Logger.getLogger("test.cache");
        // Without additivity, events for "test.cache" do not also reach root appenders, so the
        // writer gets only this test's output.
        logger.setAdditivity(false);
        // With the "%x|%m%n" pattern each line is the NDC, a bar and the message, for example
        // "req-1|Adding new page: a".
        logger.addAppender(new WriterAppender(new PatternLayout("%x|%m%n"), out));
        Log log = new Log4JLogger("test.cache");
        Configurer.setLevel(log, Level.DEBUG);
        assertSame(Level.DEBUG, Configurer.getLevel(log));

        // This is the ehcache constructor with name, at most 1 element in memory, no disk overflow
        // and eternal entries, so a second key forces an eviction.
        Cache cache = new Cache("pages", 1, false, true, 0, 0);
        cache.initialise();
        cache.getCacheEventNotificationService().registerListener(new CacheLogger(log, "page"));
        Log4jNDC.push("req-1");
        try {
            cache.put(new Element("a", "1"));
            cache.put(new Element("a", "2"));
            cache.put(new Element("b", "3"));   // only one fits: "a" is evicted
            cache.remove("b");
        } finally {
            Log4jNDC.pop();
        }
        // Raising the level to INFO after the NDC is popped means the put of "c" writes nothing;
        // the expected text has no line for it.
        Configurer.setLevel(log, Level.INFO);
        cache.put(new Element("c", "4"));       // below INFO: not written
        cache.dispose();
        // Carriage returns are removed so the comparison holds whatever line separator the
        // platform uses.
        assertEquals("req-1|Adding new page: a\nreq-1|Updating page: a\nreq-1|Evict page: a\n"
            + "req-1|Adding new page: b\nreq-1|Removing page: b\n", out.toString().replaceAll("\r", ""));
    }

    public void testOtherLogImplementations() {
        SimpleLog simple = new SimpleLog("simple");
        Configurer.setLevel(simple, Level.WARN);
        assertSame(Level.WARN, Configurer.getLevel(simple));
        Log jdk = new Jdk14Logger("test.jdk");
        Configurer.setLevel(jdk, Level.DEBUG);
        assertSame(Level.DEBUG, Configurer.getLevel(jdk));
        // A proxy answers every Log method with FALSE, so Configurer cannot map it to any known
        // implementation: reading gives null and setting throws.
        Log foreign = (Log) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Log.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return Boolean.FALSE;
                }
            });
        assertNull(Configurer.getLevel(foreign));
        try {
            Configurer.setLevel(foreign, Level.INFO);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
