package com.belbelio.libs.htmlgui.views;

import com.belbelio.libs.util.MapUtils;
import com.belbelio.libs.util.SortListOfMaps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Basisklasse f\u00fcr Views, die eine Auswahl in Form eines Eingabefeldes
 * darstellen sollen (z.B. ein Drop-down-Men\u00fc oder eine Mehrfachauswahlliste).
 * Ein <i>SelectionEditFieldView</i> speichert die aktuelle Auswahl in Form
 * einer Liste von <i>Value</i>-Objekten und die zur Auswahl stehenden Werte in
 * einem impliziten <i>ValueMap</i>, das einen <i>Value</i>-Wert auf einen
 * verbosen <i>String</i> abbildet. Das versteckte Eingabefeld erzeugt Liste von
 * <i>String</i>-Objekten zur\u00fcck zu senden, wobei die <i>String</i>s den
 * <i>Value</i>-Objekten entsprechen.
 * 
 */
public abstract class SelectionEditFieldView extends EditFieldView {

	/**
	 * Holds the values as String (via toString) with no duplicates.
	 */
	private List values;
	private Map valuesMap;
	/**
	 * Wird <i>true</i> gesetzt, wenn dieser View neben den
	 * <i>Value</i>-Objekten auch verbose-String-Objekte darstellt. Ist diese
	 * Variable <i>false</i>, wird die Auswahlliste nur mit <i>Value</i>-Objekten
	 * dargestellt.
	 */
	private boolean showsVerboseOptions = false;

	private static final String KEY_VALUE = "value";
	private static final String KEY_TITLE = "title";

	public SelectionEditFieldView(String keyPath) {
		// Passing the same list as both values and titles makes every value its own title.
		this(keyPath, new Vector());
	}

	public SelectionEditFieldView(String keyPath, List values) {
		// Same default: each value serves as its own title.
		this(keyPath, values, values);
	}

	public SelectionEditFieldView(String keyPath, List values, List titles) {
		super(keyPath);
		setValuesAndTitles(values, titles);
	}

	public SelectionEditFieldView(String keyPath, List values, List titles,
			boolean sortEntries) {
		super(keyPath);
		if (sortEntries) {
			setValuesAndTitles(values, titles);
		} else {
			setValuesAndTitlesWithoutSort(values, titles);
		}
	}

	/**
	 * Liefert die zur Auswahl stehenden <i>Value</i>-Objekte.
	 */
	public List getValues() {
		return values;
	}

	/**
	 * Setzt die zur Auswahl stehenden Werte und konstruiert mit Hilfe von
	 * <i>titles</i> die dazugeh\u00f6rende <i>ValueMap</i>.
	 */
	public void setValuesAndTitlesWithoutSort(List values, List titles) {
		if (values == null) {
			// A null values list becomes empty, and null titles then default to those values.
			values = new Vector();
		}

		setValues(values);
		if (titles == null) {
			titles = getValues();
		}
		// Keys are the values and entries the titles; keys are the String form, as setValues stores
		// the values.
		setValuesMap(titlesByValueString(titles, values));
	}

	/**
	 * Setzt die zur Auswahl stehenden Werte und konstruiert mit Hilfe von
	 * <i>titles</i> die dazugeh\u00f6rende <i>ValueMap</i>.
	 * Sortiert <i>values</i> entsprechend <i>titles</i>.
	 */
	public void setValuesAndTitles(List values, List titles) {
		if (values == null) {
			// With null values there is nothing to sort.
			setValuesAndTitlesWithoutSort(values, titles);
			return;
		}

		if (titles == null) {
			titles = values;
		}

		List keys = new Vector(2);
		keys.add(KEY_VALUE);
		keys.add(KEY_TITLE);

		List valueLists = new Vector(2);
		valueLists.add(values);
		valueLists.add(titles);

		// Values and titles are paired into maps so that sorting by title keeps each value with
		// its own title.
		List sortableList = MapUtils.listOfMapsForKeysAndListsOfValues(keys, valueLists);
		SortListOfMaps sort = new SortListOfMaps(KEY_TITLE);
		sort.sort(sortableList);

		values = new Vector(sortableList.size());
		titles = new Vector(sortableList.size());
		for (int i = 0; i < sortableList.size(); ++i) {
			Map map = (Map) sortableList.get(i);
			values.add(map.get(KEY_VALUE));
			titles.add(map.get(KEY_TITLE));
		}

		// The map is built from the sorted values, keyed by their String form like setValues.
		setValuesMap(titlesByValueString(titles, values));
		setValues(values);
	}

	/**
	 * Keys the titles by the String form of the values, as setValues and addValue store them.
	 */
	private static Map titlesByValueString(List titles, List values) {
		Map result = new HashMap();
		Iterator iterator = MapUtils.mapWithValuesForKeys(titles, values).entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			result.put(String.valueOf(entry.getKey()), entry.getValue());
		}
		return result;
	}

	/**
	 * Setzt die zur Auswahl stehenden Werte als Strings, ohne Duplikate.
	 */
	public void setValues(List values) {
		// Always replaces the list with a new one, so later changes to the caller's list do not
		// affect it.
		this.values = new Vector();
		if (values != null) {
			Iterator iterator = values.iterator();
			while (iterator.hasNext()) {
				// falls doppelte alternativen vorhanden sind: 
				// keine doppelte ("hidden") value im hidden-Tag hinzu mappen,
				// dadurch wird die Zeilenzahl konsistent gehalten
				String value = iterator.next().toString();
				// Keeps only the first of any duplicate Strings so the number of rows matches the
				// hidden values.
				if (!this.values.contains(value)) {
					this.values.add(value);
				}
			}
		}
	}

	/**
	 * Liefert eine Abbildung der zur Auswahl stehenden auf die verbosen Werte.
	 */
	public Map getValuesMap() {
		return valuesMap;
	}

	/**
	 * Setzt die Abbildung von den zur Auswahl stehenden auf die verbosen Werte.
	 */
	public void setValuesMap(Map valuesMap) {
		this.valuesMap = valuesMap;
	}

	/**
	 * Hinzuf\u00fcgen eines Wertes.
	 */
	public void addValue(Object value, Object title, int index) {
		if (value == null) {
			return;
		}
		// Stored as a String, matching setValues, so contains and getIsValueSelected compare by
		// text.
		value = value.toString();

		if (getValues().contains(value)) {
			return; // bereits vorhanden
		}

		// An index outside 0..size throws IndexOutOfBoundsException.
		getValues().add(index, value);
		getValuesMap().put(value, title);
	}

	/**
	 * Hinzuf\u00fcgen eines Wertes.
	 */
	public void addValue(Object value, Object title) {
		if (value == null) {
			return;
		}
		// Guards the index-based overload, which assumes that both the values list and the values
		// map exist.
		if (getValues() == null) {
			values = new Vector();
		}

		if (getValuesMap() == null) {
			valuesMap = new HashMap();
		}

		addValue(value, title, getValues().size());
	}

	/**
	 * Hinzuf\u00fcgen eines Wertes.
	 */
	public void addValue(Object value, int index) {
		addValue(value, value, index);
	}

	/**
	 * Hinzuf\u00fcgen eines Wertes, der zugleich als Titel dient.
	 */
	public void addValue(Object value) {
		addValue(value, value);
	}

	public void addValues(List values) {
		Iterator iterator = values.iterator();
		while (iterator.hasNext()) {
			addValue(iterator.next());
		}
	}

	/**
	 * Setzt ob dieser View neben den zur Auswahl stehenden <i>Value</i>-Objekten
	 * auch verbose-String-Objekte darstellt.
	 */
	public void setShowsVerboseOptions(boolean showsVerboseOptions) {
		this.showsVerboseOptions = showsVerboseOptions;
	}

	/**
	 * Liefert <i>true</i>, wenn der View neben den zur Auswahl stehenden <i>Value</i>
	 * -Objekten auch verbose-String-Objekte darstellt.
	 */
	public boolean getShowsVerboseOptions() {
		return showsVerboseOptions;
	}

	/**
	 * Findet heraus, ob eine bestimmte Option die aktuell ausgew\u00e4hlte ist.
	 */
	protected boolean getIsValueSelected(String valueToBeTested) {
		Object currentValue = getValue();
		if (currentValue != null) {
			return currentValue.toString().equals(valueToBeTested);
		} else {
			return false;
		}
	}

	/**
	 * Erzeugt den String f\u00fcr den ReadOnlyValue-String. Dieser zeigt den Text der Option an, die mit dem Wert selektiert wurde.
	 */
	protected String readOnlyValueAsHTML() {
		Object value = getValue();
		if (value == null) {
			return "&#160;";
		}
		// The lookup uses the String form; a value with no entry in the map renders as a
		// non-breaking space.
		value = getValuesMap().get(value.toString());
		return value == null ? "&#160;" : value.toString();
	}

}
