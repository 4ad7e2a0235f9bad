package com.belbelio.libs.http;

import com.belbelio.libs.http.test.MockHttpServer;

import java.io.IOException;

import junit.framework.TestResult;
import junit.framework.TestSuite;

/**
 * Startet einen Mockserver, bevor die Tests, die in dieser Suite
 * zusammengefasst sind, ausgefuehrt werden und beendet diesen wieder
 * nach der Ausfuehrung.
 */
class MockServerTestSuite extends TestSuite {

  /**
   * Runs every test in the suite against one mock server on port 4444. If a test run throws,
   * stop() is skipped and the port stays bound.
   */
  public void run(final TestResult result) {
    try {
      ApacheHttpHelperTest.mockHttpServer = new MockHttpServer(4444);
      ApacheHttpHelperTest.mockHttpServer.start();
      super.run(result);
      ApacheHttpHelperTest.mockHttpServer.stop();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
