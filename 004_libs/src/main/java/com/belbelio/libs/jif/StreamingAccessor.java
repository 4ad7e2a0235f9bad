/*
 * Posts data to a server's "/stream" path and reads it back by ticket over HTTP, using only the
 * host and port fixed at construction. Every postBlob overload opens a new HttpClient, sends a
 * string, file, byte stream or reader, and returns the OK response body as a string. Each overload
 * releases its request in a finally block. fetchBlob issues a GET on "/stream/<ticket>" and hands
 * the response body to the caller while it is still open.
 */
package com.belbelio.libs.jif;

import com.belbelio.libs.http.HttpClient;
import com.belbelio.libs.util.LocalizableException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamingAccessor
{
   private static Log _log = LogFactory.getLog(StreamingAccessor.class);
   public final static String STREAMING_URLPATH = "/stream";
   private String _host;
   private int _port;    

   public StreamingAccessor(String host, int port)
   {
      _host = host;
      _port = port;
   }

   public String postBlob(String blob) throws LocalizableException, IOException {
      _log.debug("Posting blob from string " + blob);
      HttpClient client = null;
      try {
         client = new HttpClient(_host, _port, STREAMING_URLPATH, 1);
         client.doPost(blob, "text/plain;charset=UTF-8");
         // The return value is evaluated before the finally block runs, so the body is read while
         // the request is still held.
         return client.getHttpOkResponseBodyAsString();
      } finally {
         if (client != null) {
            client.releaseRequest();
         }
      }
   }

   public String postBlob(File blob) throws LocalizableException, IOException
   {
      _log.debug("Posting blob from file " + blob);
      InputStream inputStream =
         new BufferedInputStream(new FileInputStream(blob));
      // The file stream goes to the input-stream overload, which closes it after the post.
      return postBlob(inputStream);
   }

   public String postBlob(InputStream blob) throws LocalizableException, IOException
   {
      _log.debug("Posting blob from input stream.");
      HttpClient client = null;
      try {
         client = new HttpClient(_host, _port, STREAMING_URLPATH, 1);
         client.doPost(blob, "application/octet-stream");
         // The caller's stream is closed here, after the upload and before the response is read.
         blob.close();
         return client.getHttpOkResponseBodyAsString();
      } finally {
         if (client != null) {
            client.releaseRequest();
         }
      }
   }

   public String postBlob(Reader blob) throws LocalizableException, IOException
   {
      _log.debug("Posting blob from reader.");
      HttpClient client = null;
      try {
         client = new HttpClient(_host, _port, STREAMING_URLPATH, 1);
         client.doPost(blob, "text/plain;charset=UTF-8");
         blob.close();
         return client.getHttpOkResponseBodyAsString();
      } finally {
         if (client != null) {
            client.releaseRequest();
         }
      }
   }

   public Object fetchBlob(String ticket)
      throws LocalizableException, IOException
   {
      _log.debug("Fetching blob with ticket '" + ticket + "'.");
      // Created outside the try so both catch blocks can release it; a ticket "abc" gives the path
      // "/stream/abc".
      HttpClient client = new HttpClient(_host, _port,
                                         STREAMING_URLPATH + "/" + ticket, 1);
      try {
         client.doGet();

         String contentType = client.getHttpOkResponseContentType();
         // Text content is wrapped in a UTF-8 reader and anything else, including a missing content
         // type, is returned as a raw stream; callers must check the type and close it, which
         // releases the request.
         if (contentType != null && contentType.startsWith("text/"))
            return new InputStreamReader(client.getHttpOkResponseBodyAsStream(), "UTF-8");
         else
            return client.getHttpOkResponseBodyAsStream();
      }
      catch (IOException e) {
         // The request is released here only on failure, since in that case no stream reaches the
         // caller.
         client.releaseRequest();
         throw e;
      }
      catch (LocalizableException e) {
         client.releaseRequest();
         throw e;
      }
   }   
}
