/*
 * Wraps a JUnit test in a TestSetup whose setUp does nothing before the test runs.
 */
package com.belbelio.libs.i18n;

import junit.extensions.TestSetup;
import junit.framework.Test;

class LocalizedMessageTestSetup extends TestSetup {

    LocalizedMessageTestSetup(Test test) {
        super(test);
    }

    protected void setUp() throws Exception {
    }
}
