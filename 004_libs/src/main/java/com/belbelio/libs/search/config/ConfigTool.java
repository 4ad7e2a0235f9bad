package com.belbelio.libs.search.config;

/**
 * Helper object that TemplateConfigBuilder binds as <code>util</code> in the Velocity context of
 * query configuration templates.
 */
public class ConfigTool {
}
