package com.belbelio.libs.htmlgui;

public class StartMicrotranException extends Exception {
	/**
	 * The microtran whose start this exception reports, kept so a caller can get it back through
	 * getMicrotran.
	 */
	private Microtran microtran = null;

	/**
	 * Creates an instance of this class.
	 */
	public StartMicrotranException(Microtran microtran) {
		this.microtran = microtran;
	}

	/**
	 * @return Returns the microtran.
	 */
	public Microtran getMicrotran() {
		return microtran;
	}
}
