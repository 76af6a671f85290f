/*
 * Tests of the core document, image and cache classes against a local HttpServer bound to a free
 * port. The server answers "/missing…" paths with status 500 and answers other paths with 200; a
 * path ending in .xml gets a small RatingResult document and any other path gets JSON with sites
 * and count. Delegate callbacks arrive through the main looper, so await idles the looper and
 * sleeps in a bounded loop until a callback has set its reference. The last two tests check
 * MMAsyncImageView and MMCache without calling the server.
 */
package com.tellalix.mvolveappcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MMDocumentTest {

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port it picked.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// missing.xml still gets the XML body, but with status 500, so the XML test's failure
			// comes from the status alone.
			boolean ok = !path.startsWith("/missing");
			byte[] body = (path.endsWith(".xml") ? "<RatingResult><Rate result=\"1\"/></RatingResult>"
					: ok ? "{\"sites\":{\"en\":[]},\"count\":3}" : "{\"error\":\"none\"}").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "text/xml" : "application/json");
			exchange.sendResponseHeaders(ok ? 200 : 500, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once after each test.
		server.stop(0);
	}

	/** Runs the main looper until the callback has set the reference. */
	private static <T> T await(AtomicReference<T> result) throws InterruptedException {
		// If the callback never comes, this returns null, and the assertEquals that follows fails
		// instead of hanging.
		await(() -> result.get() != null);
		return result.get();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds with 10 ms sleeps, about five seconds, plus the time each idle takes.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void jsonDocumentReachesItsDelegateWithTheParsedObject() throws Exception {
		final AtomicReference<String> result = new AtomicReference<>();
		new MMJSONDocument(base + "/board.json", new MMJSONDocument.MMJSONDocumentDelegate() {
			public void didFinish(MMJSONDocument document) {
				// The server's body gives "finish 3 true".
				result.set("finish " + document.getInt("count") + " " + document.has("sites"));
			}

			public void didFail(MMJSONDocument document, Throwable e) {
				result.set("fail");
			}
		});
		assertEquals("finish 3 true", await(result));
	}

	@Test
	public void jsonDocumentFailureReachesDidFail() throws Exception {
		final AtomicReference<String> result = new AtomicReference<>();
		new MMJSONDocument(base + "/missing.json", new MMJSONDocument.MMJSONDocumentDelegate() {
			public void didFinish(MMJSONDocument document) {
				result.set("finish");
			}

			public void didFail(MMJSONDocument document, Throwable e) {
				result.set("fail");
			}
		});
		assertEquals("fail", await(result));
	}

	@Test
	public void xmlDocumentExposesItsTopElementAndFailuresReachDidFail() throws Exception {
		final AtomicReference<String> result = new AtomicReference<>();
		final AtomicReference<String> failure = new AtomicReference<>();
		MMXMLDocument.MMXMLDocumentDelegate delegate = new MMXMLDocument.MMXMLDocumentDelegate() {
			public void MMXMLDocumentDidFinish(MMXMLDocument document) {
				result.set(document.getElementForKey("RatingResult").getElementForKey("Rate").getAttributes().get("result"));
			}

			public void MMXMLDocumentDidFail(MMXMLDocument document, Throwable e) {
				failure.set("fail");
			}
		};
		MMXMLDocument.createMMXMLDocument(base + "/Rating.xml", delegate);
		assertEquals("1", await(result));
		MMXMLDocument.createMMXMLDocument(base + "/missing.xml", delegate);
		assertEquals("fail", await(failure));
		// The failing load did not call didFinish a second time, so result keeps the first value.
		assertTrue(result.get().equals("1"));
	}

	@Test
	public void jsonPathsOfOneKeyReadThatKeyAndAMissingArrayIsEmpty() throws Exception {
		MMJSONDocument doc = new MMJSONDocument("{\"count\":3,\"sites\":{\"en\":[1,2]}}");
		// A path of one key reads that key; "sites/en" goes down one level per segment.
		assertEquals(3, doc.getObjectByPath("count"));
		assertEquals(3, doc.getElementForKeyPath("count"));
		assertEquals("[1,2]", doc.getObjectByPath("sites/en").toString());
		// A key that holds a number, not an array, gives an empty list.
		assertTrue(doc.getJSONDocumentArray("count").isEmpty());
	}

	@Test
	public void imageViewShowsACachedImageAndDropsItsProgressBarOnAFailure() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		// The image is stored under the same key and version that the view asks for, so the view
		// shows it at once, as a single image child, without a download.
		MMCache.putImage(bitmap, "cachedImage", "v1");
		MMAsyncImageView cached = new MMAsyncImageView(RuntimeEnvironment.getApplication(), base + "/image.png", null, "cachedImage", "v1");
		assertEquals(1, cached.getChildCount());
		assertNotNull(((ImageView) cached.getChildAt(0)).getDrawable());

		final MMAsyncImageView failed = new MMAsyncImageView(RuntimeEnvironment.getApplication(), base + "/missing.png", bitmap, "failedImage", "v1");
		// Before its download fails, the view has a second child, its progress bar; the failure
		// leaves one child.
		assertEquals(2, failed.getChildCount());
		await(() -> failed.getChildCount() == 1);
		assertEquals(1, failed.getChildCount());
	}

	@Test
	public void aCachedStreamKeepsAllItsBytesAndEmptyingTheCacheDeletesItsFile() throws Exception {
		// The stream's bytes come from two parts, so the file holds "news story" only if every
		// read is written.
		MMCache.putPermanentFile(new SequenceInputStream(new ByteArrayInputStream("news ".getBytes("UTF-8")),
				new ByteArrayInputStream("story".getBytes("UTF-8"))), "stream", "v1");
		File file = new File(MMCache.getPermanentFile("stream", "v1"));
		assertEquals("news story", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Emptying the cache deletes the stored file from disk.
		MMCache.empty();
		assertFalse(file.exists());
	}
}
