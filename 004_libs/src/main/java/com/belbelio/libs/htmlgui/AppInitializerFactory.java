/*
 * Lets code obtain an AppInitializer without naming its implementing class.
 */
package com.belbelio.libs.htmlgui;

public interface AppInitializerFactory {
	AppInitializer getAppInitializer();
}
