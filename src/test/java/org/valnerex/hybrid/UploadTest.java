/*
 * Checks QCHTTPHandler.doPost against a loopback HTTP server that splits each multipart request
 * body into one string per part. The parts and the response (201, or 500 when the URL has a query,
 * with a body giving the part count) are compared with what doPost returns. There are three posts:
 * a file in the activity's files directory with credentials and one field, a content URI with
 * neither, and a missing file.
 */
package org.valnerex.hybrid;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	@Test
	public void doPostUploadsTheFileWithItsFields() throws Exception {
		QCAndroid activity = Hybrid.start();
		// The bytes include a CR LF pair, so the asserted array shows the file reached its part
		// byte for byte.
		Files.write(new File(activity.getFilesDir(), "Photo.PNG").toPath(), new byte[] { 1, 2, 13, 10, 3 });
		// The server thread fills this list before it sends its response, so it is complete once
		// doPost returns.
		final ArrayList<String> parts = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/upload", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					MimeMultipart body = new MimeMultipart(new ByteArrayDataSource(exchange.getRequestBody(),
							exchange.getRequestHeaders().getFirst("Content-Type")));
					for (int i = 0; i < body.getCount(); i++) {
						BodyPart part = body.getBodyPart(i);
						parts.add(part.getDisposition() + " " + part.getHeader("Content-Disposition")[0] + " " + part.getContentType()
								+ " " + Arrays.toString(IOUtils.toByteArray((InputStream) part.getInputStream())));
					}
				} catch (Exception e) {
					// A body that fails to parse becomes an entry in the list, so the list
					// assertions show the exception text.
					parts.add(e.toString());
				}
				byte[] reply = ("parts: " + parts.size()).getBytes("UTF-8");
				// The '?fail' query in the second post selects 500, which checks that an error
				// status still comes back as a result.
				exchange.sendResponseHeaders(exchange.getRequestURI().getQuery() == null ? 201 : 500, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		server.start();
		try {
			QCHTTPHandler handler = new QCHTTPHandler();
			handler.setMyActivity(activity);
			String url = "http://localhost:" + server.getAddress().getPort() + "/upload";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("k", "v");
			// Expected parts, in order: the file as uploadedfile typed image/png, then the
			// username and password as uname and pword ('bob' as 98, 111, 98), then each extra
			// parameter.
			QCHTTPHandler.QCHTTPResult result = handler.doPost("photos/Photo.PNG", "Photo.PNG", url, "bob", "pw", null, params);
			assertEquals(Arrays.asList(201, "Created", "parts: 4"), Arrays.asList(result.getResponseCode(), result.getResponseMessage(),
					result.getResponseText()));
			assertEquals(Arrays.asList("form-data form-data; name=\"uploadedfile\";filename=\"Photo.PNG\" image/png [1, 2, 13, 10, 3]",
					"form-data form-data; name=\"uname\" text/plain [98, 111, 98]", "form-data form-data; name=\"pword\" text/plain [112, 119]",
					"form-data form-data; name=\"k\" text/plain [118]"), parts);
			// A content stream that reports no available bytes, and a server error.
			parts.clear();
			// The channel wrapper hides the array behind a plain stream; the later assertion shows
			// both bytes still arrive in a part typed image/jpeg.
			Shadows.shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse("content://media/y.jpg"),
					Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(new byte[] { 7, 8 }))));
			// Null credentials and no parameters leave only the file, hence 'parts: 1'.
			result = handler.doPost("content://media/y.jpg", "y.jpg", url + "?fail", null, null, null, new HashMap<String, String>());
			assertEquals(Arrays.asList(500, "Internal Server Error", "parts: 1"), Arrays.asList(result.getResponseCode(),
					result.getResponseMessage(), result.getResponseText()));
			assertTrue(parts.get(0), parts.get(0).endsWith("image/jpeg [7, 8]"));
			// A name that resolves to no file gives null rather than a result.
			assertNull(handler.doPost("nothere.jpg", "nothere.jpg", url, null, null, null, params));
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			server.stop(0);
		}
	}
}
