package com.belbelio.libs.util;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/** Supports localization of applications; one instance exists per locale.
To use localizer you typically need to set the
<ul>
<li><b>base name</b> Is the base name of your resource bundle. For example "locale"
if you have properties files like locale_de.properties, locale_en.properties etc.
You set the base name with Localizer.setResourcesBaseName(...).
</ul>
<ul>
<li><b>default locale</b> This is the default locale you are working with. Unless
set differently default is always your operating systems default locale (<code>
java.util.Locale.getDefault()</code>). You set the default locale with
Localizer.setDefaultLocale(...)
</ul>
<p>
the following example shows the usage
<pre>
//Set up the localizer once, e.g. in a main()-method or a similar starting method.
Localizer.setDefaultLocale(java.util.Locale.GERMAN);
Localizer.setResourcesBaseName("nls.MyMessages");

//Somewhere in your code, create a localized message.
String aLocalizedMessage = Localizer.getLocalizer().getLocalizedString("SomeClass.text.none", this);
//Note that you must pass an Object or a Class as the 2nd argument, you typically use 'this'.
</pre>
<p>
Note that the properties file can contain placeholders such as
<code>Driver.message.text=You passed in {0}, but you were expected to pass in something else.</code>
In this case the following call can be used:
<pre>
String aLocalizedMessage = Localizer.getLocalizer().getLocalizedString(
                                "Driver.message.text", new String[] {Driver.class.getName()}, this);
</pre>
the <code>{0}</code> placeholder is then replaced with the first String in the array passed.
To compute the property key Localizer prefixes the given key with the package name
of the class of the object that you passed, e.g. "com.example.SomeClass.text.none".
If no such key exists, the lookup is repeated with the package names of the superclasses.
<p>
More localizer methods exist to provide access to localized lists, weekdays,
localized messages where keys are stored in Lists etc.
*/
public final class Localizer {

    // ********** static methods *************************************

    /** Sets the base name of the resource bundle that is used to lookup
        the resources.
    */
    public static void setResourcesBaseName(String baseName) {
        // A change is not seen by Localizers created earlier, because instances are cached per
        // locale with the bundle they loaded.
        Localizer.baseName = baseName;
    }

    /** Returns the base name that is used to lookup the resources.
    	@see #setResourcesBaseName
    */
    public static String getResourcesBaseName() {
    	return baseName;
    }

    /** Sets the strictness status of lookups.
        @param strict true if lookups should be strict, i.e. if a lookup fails an exception is
                        thrown.
    */
    public static void setIsStrict(boolean strict) {
        Localizer.isStrict = strict;
    }

    /** Sets the default locale to use for lookups
    */
    public static void setDefaultLocale(Locale locale) {
        Localizer.defaultLocale = locale;
    }

    private static boolean isStrict = false;
    /**
     * This is a plain HashMap, so getLocalizer(Locale) guards access to it with the Localizer
     * class lock.
     */
    private static HashMap localizerInstances = new HashMap();
    /**
     * Read at every call to getLocalizer(), so changing it redirects later calls.
     */
    private static Locale defaultLocale = Locale.getDefault();
    private static String baseName = null;

    // ********** constructors ***************************************

    /**
      Creates a new Localizer object that loads the resource bundle
      with the given base name for the given locale.
    */
    private Localizer(Locale locale, String baseName) {
        // ResourceBundle.getBundle throws MissingResourceException when no bundle is found,
        // including its fallbacks.
        localizerResources = ResourceBundle.getBundle(baseName, locale);
        this.locale = locale;
    }

    /** Returns the Localizer for the given locale, creating it if needed.
    */
    public static Localizer getLocalizer(Locale locale) {
        // The cache is keyed by locale only; the base name is not part of the key.
        synchronized (Localizer.class) {
            if (localizerInstances.get(locale) == null) {
                Localizer.createInstance(locale);
            }

            return (Localizer)localizerInstances.get(locale);
        }
    }

    private static void createInstance(Locale locale) {
        if (baseName == null) {
            // Failing here, before the bundle lookup, gives a clearer error than a lookup under a
            // null base name would.
            throw new IllegalStateException("The base name has not been set.");
        }

        if (localizerInstances.get(locale) == null) {
            localizerInstances.put(locale, new Localizer(locale, baseName));
        }
    }

    // prevent instantiation
    private Localizer() {
    }

    // ********** public methods *************************************

    /** Returns the Localizer for the default locale.
    */
    public static Localizer getLocalizer() {
    	return getLocalizer(Localizer.defaultLocale);
    }

    public Locale getLocale() {
        return locale;
    }

    /** Returns a localized String retrieved from the currently set resources
    */
    public String getLocalizedString(String fullyQualifiedKey) throws MissingResourceException {
            // Throws MissingResourceException for an unknown key, regardless of the strict
            // setting.
            return localizerResources.getString(fullyQualifiedKey);
    }

    /** Returns a localized string retrieved from the currently set resources.
        The resource key is assembled from the package name of the owning class and
        the provided key. Should that fail a resource lookup is done recursively
        on the next superclass. If strict lookups are enabled and nothing is found,
        the MissingResourceException of the last lookup is thrown; otherwise the key
        itself is returned.
    */
    public String getLocalizedString(String key, Class owningClass) throws MissingResourceException {
        String logicalKey = key;
        String localizedString = null;
        String className = owningClass.getName();
        MissingResourceException ex = null;
        // A class in the default package has no dot, so it gets no prefixed lookup and goes
        // straight on to its superclass.
        int lastDotPosition = className.lastIndexOf('.');

        if (lastDotPosition > 0) {
            String packageName = className.substring(0, lastDotPosition);

            // first trial: with prefix of the class name
            String prefix = packageName;
            try {
                // Example: key "Driver.text" with owner com.example.Foo is looked up as
                // "com.example.Driver.text".
                localizedString = this.getLocalizedString(prefix + "." + logicalKey);
            } catch(MissingResourceException e) {
                localizedString = null;
                ex = e;
            }
        }

        // second trial: of superclass of owningClass
        if (localizedString == null) {
            Class superClass = owningClass.getSuperclass();
            if (superClass != null) {
                // Recursion climbs until Object, whose superclass is null; only there is the
                // strict rule applied.
                localizedString = this.getLocalizedString(logicalKey, superClass);
            } else {
                // nothing found, use the key or throw
                if (isStrict) {
                    if (ex != null) {
                        // The exception rethrown here is the one from the final class in the
                        // chain, usually java.lang.Object.
                        throw ex;
                    } else {
                        throw new RuntimeException("Cannot localize key '" + logicalKey +
                                                        "' for class '" +
                                                        owningClass.getName() +
                                                        "' because the " +
                                                        "prefix cannot not be " +
                                                        "determined.");
                    }
                } else {
                    // In lenient mode an unresolved key is returned unchanged; callers use this
                    // equality to detect failure.
                    localizedString = logicalKey;
                }

            } // if superclass
        } // if localizedString null

        return localizedString;
    }

    /** Returns a localized string retrieved from the currently set resources.
        Note that you should pass in the object that is calling this method
        so that the proper class prefix can be created. See class doc on
        how this all works.
    */
    public String getLocalizedString(String key, Object owningObj) throws MissingResourceException {
        return this.getLocalizedString(key, owningObj.getClass());
    }

    /** Returns a localized String (based on the objects message resources) with the
        placeholders substituted by the elements in the arguments array. If the key
        cannot be localized, the key followed by the arguments is returned.
    */
    public String getLocalizedString(String key, Object[] args, Class owningClass) throws MissingResourceException {
        String result = this.getLocalizedString(key, owningClass);
        // Equality with the key signals a failed lookup, so the arguments are appended instead of
        // being formatted; a resource whose value equals its own key is treated the same way.
        if (key.equals(result)) {
            return key + Arrays.asList(args);
        }
        // MessageFormat treats single quotes specially, so a literal apostrophe in a resource must
        // be written as ''.
        return MessageFormat.format(result, args);
    }
    /** Returns a localized String (based on the objects message resources) with the
        placeholders substituted by the elements in the arguments array
    */
    public String getLocalizedString(String key, Object[] args, Object owningObj) throws MissingResourceException {
        return this.getLocalizedString(key, args, owningObj.getClass());
    }

    /** Returns a localized list whose entries are retrieved from resources. This is just a convenient
        wrapper around the singular version retrieving localized strings.
        @param keyList contains Strings identifying the corresponding resource properties file entries
        retrieves all localized values for the keyList from owningClass' resources
    */
    public List getLocalizedList(List keyList, Object owningObj) throws MissingResourceException {
        return this.getLocalizedList(keyList, owningObj.getClass());
    }

    /** Returns a localized list whose entries are retrieved from resources, with the
        placeholders of each entry substituted by the corresponding arguments array.
        @param keyList contains Strings identifying the corresponding resource properties file entries,
        which are prefixed with the package name of the owning class
    */
    public List getLocalizedList(List keyList, List argsList, Object owningObj)
                                    throws MissingResourceException {
        return this.getLocalizedList(keyList, argsList, owningObj.getClass());
    }

    public List getLocalizedList(List keyList, Class owningClass) throws MissingResourceException {
        List localizedList;
        String key;

        // A null key list gives null rather than an empty list.
        if (keyList != null) {
            localizedList = new Vector(keyList.size());
            for (Iterator iterator = keyList.iterator(); iterator.hasNext();) {
                key = (String)iterator.next();
                localizedList.add(this.getLocalizedString(key, owningClass));
            }
        } else {
            localizedList = null;
        }

        return localizedList;
    }

    public List getLocalizedList(List keyList, List argsList, Class owningClass)
                        throws MissingResourceException {
        List localizedList;
        String key;
        Object[] args;

        // Unlike the one-argument-list overload, a null keyList here throws NullPointerException.
        localizedList = new Vector(keyList.size());
        // Iteration stops at the shorter list, so surplus keys or argument arrays are silently
        // dropped.
        for (Iterator keyIterator = keyList.iterator(), argsIterator = argsList.iterator();
                keyIterator.hasNext() && argsIterator.hasNext();) {
            key = (String)keyIterator.next();
            // Every element of argsList must be an Object[]; anything else throws
            // ClassCastException.
            args = (Object[])argsIterator.next();
            localizedList.add(this.getLocalizedString(key, args, owningClass));
        }

        return localizedList;
    }

    /** Returns the localized representation of the given calendar object.
        @return the date in a medium format based on this localizer's locale
    */
    public String getLocalizedCalendar(Calendar calendar) {
        return getLocalizedCalendar(calendar, DateFormat.MEDIUM, DateFormat.MEDIUM);
    }  // calendar

    public String getLocalizedCalendar(Calendar calendar, int dateStyle) {
        return getLocalizedCalendar(calendar, dateStyle, DateFormat.MEDIUM);
    }  // calendar

    /** @return the date in the desired format based on this localizer's locale with a
        calendar and style as specified by the parameters
        @param dateStyle @see DateFormat#getDateInstance(int)
        @param timeStyle <code>int</code> indicating one of the available time styles as specified
        by DateFormat#MEDIUM, DateFormat#SHORT, DateFormat#FULL etc.
    */
    public String getLocalizedCalendar(Calendar calendar, int dateStyle, int timeStyle) {
        DateFormat dateFormat =
            DateFormat.getDateTimeInstance(dateStyle, timeStyle, this.locale);
        return dateFormat.format(calendar.getTime());
    } // calendar

    /** Returns the weekday names for the current locale setting, starting with Monday.
        @return the weekday names for the current locale setting
    */
    public String[] getWeekdays() {
        // The arrays are filled lazily on first use and then cached per Localizer; the same arrays
        // are returned each time, so callers must not modify them.
        if (weekdays == null) {
            DateFormatSymbols s = new DateFormatSymbols(locale);
            String[] origWeekdays = s.getWeekdays();
            weekdays = new String[7];
            for (int i = 0; i < 7; ++i) {
                // DateFormatSymbols indexes weekdays by Calendar constants (SUNDAY is 1, and index
                // 0 is empty), so theWeek maps them into a Monday-first array of 7 entries.
                weekdays[i] = origWeekdays[Localizer.theWeek[i]];
            }
        }

        return weekdays;
    }

    /** Returns the short weekday names for the current locale setting, starting with Monday.
        @return the short weekday names for the current locale setting
    */
    public String[] getShortWeekdays() {
        if (shortWeekdays == null) {
            DateFormatSymbols s = new DateFormatSymbols(locale);
            String[] origShortWeekdays = s.getShortWeekdays();
            shortWeekdays = new String[7];
            for (int i = 0; i < 7; ++i) {
                shortWeekdays[i] = origShortWeekdays[Localizer.theWeek[i]];
            }
        }

        return shortWeekdays;
    }

    /** Returns the month names for the current locale setting.
        @return the month names for the current locale setting
    */
    public String[] getMonths() {
        if (months == null) {
            DateFormatSymbols s = new DateFormatSymbols(locale);
            // The returned array has 13 entries; the last is empty for calendars that have only 12
            // months.
            months = s.getMonths();
        }

        return months;
    }

    /** Returns the short month names for the current locale setting.
        @return the short month names for the current locale setting
    */
    public String[] getShortMonths() {
        if (shortMonths == null) {
            DateFormatSymbols s = new DateFormatSymbols(locale);
            shortMonths = s.getShortMonths();
        }

        return shortMonths;
    }

    // member variables
    private Locale locale = null;
    private ResourceBundle localizerResources = null;
    private String[] weekdays = null;
    private String[] shortWeekdays = null;
    private String[] months = null;
    private String[] shortMonths = null;
    /**
     * The order of this table defines the Monday-first order of getWeekdays and getShortWeekdays.
     */
    private static final int[] theWeek = {
                                           Calendar.MONDAY,
                                           Calendar.TUESDAY,
                                           Calendar.WEDNESDAY,
                                           Calendar.THURSDAY,
                                           Calendar.FRIDAY,
                                           Calendar.SATURDAY,
                                           Calendar.SUNDAY
                                         };

} // Localizer
