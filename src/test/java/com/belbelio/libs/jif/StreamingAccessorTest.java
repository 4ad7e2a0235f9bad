/*
 * Uploads a text and a byte array through StreamingAccessor to a running CmsServer, gets a
 * distinct ticket for each and fetches both back by ticket. It then repeats the round trip through
 * XMLAPIClient's ticket methods. fetchBlob returns a Reader for text and an InputStream for other
 * data, so the caller casts according to what it posted. An unknown ticket is refused with
 * InvalidHttpStatusException.
 */
package com.belbelio.libs.jif;

import com.belbelio.libs.http.InvalidHttpStatusException;
import com.belbelio.libs.xmlapi.StreamingTicket;
import com.belbelio.libs.xmlapi.XMLAPIClient;
import com.belbelio.stubs.cms.CmsServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

import junit.framework.TestCase;

/** Blobs uploaded to the CMS stand-in's /stream and downloaded by their tickets. */
public class StreamingAccessorTest extends TestCase {

    public void testUploadAndDownloadByTicket() throws Exception {
        CmsServer cms = new CmsServer();
        cms.start(0);
        try {
            StreamingAccessor streaming = new StreamingAccessor("localhost", cms.getPort());
            // The bytes include 0, 0xff, LF and CR, so a transfer that altered binary data or line
            // endings would fail the comparison.
            byte[] bytes = new byte[] {0, (byte) 0xff, 10, 13, 'x'};
            String textTicket = streaming.postBlob("some text");
            String bytesTicket = streaming.postBlob(new ByteArrayInputStream(bytes));
            assertFalse(textTicket.equals(bytesTicket));
            // text comes back as a reader, anything else as a stream
            assertEquals("some text", IOUtils.toString((Reader) streaming.fetchBlob(textTicket)));
            assertTrue(Arrays.equals(bytes, IOUtils.toByteArray((InputStream) streaming.fetchBlob(bytesTicket))));
            // a refused ticket gives its connection back to the shared pool (at most 20)
            for (int i = 0; i < 21; i++) {
                try {
                    streaming.fetchBlob("unknown");
                    fail();
                } catch (InvalidHttpStatusException e) {
                }
            }

            XMLAPIClient client = new XMLAPIClient("localhost", cms.getPort());
            StreamingTicket ticket = client.uploadTicket(new ByteArrayInputStream(bytes), "image/png");
            assertTrue(Arrays.equals(bytes, IOUtils.toByteArray(client.downloadStream(ticket))));
            // A ticket string from StreamingAccessor also works with the client once it is wrapped
            // in a StreamingTicket.
            assertEquals("some text", IOUtils.toString(client.downloadReader(new StreamingTicket(textTicket))));
        } finally {
            cms.stop();
        }
    }
}
