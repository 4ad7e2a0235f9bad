/*
 * Test Data value that records whether the cache called destroy, so tests can check eviction.
 * Equality and hash come from the wrapped int, and its key is the decimal string of that int.
 */
package com.belbelio.libs.cache;

class TestData implements Data {

	private Integer _value;
	private String _key;
	private boolean _destroyed = false;

	public TestData(int value) {
		_value = new Integer(value);
		_key = _value.toString();
	}

	public String getKey() {
		return _key;
	}

	public boolean hasBeenDestroyed() {
		return _destroyed;
	}

	public void destroy() {
		_destroyed = true;
	}

	public String toString() {
		return "{" + _key + ", destroyed = " + _destroyed + "}";
	}

	public boolean equals(Object object) {
		return object != null && object instanceof TestData && ((TestData) object)._value.equals(_value);
	}

	public int hashCode() {
		return _value.hashCode();
	}
}
