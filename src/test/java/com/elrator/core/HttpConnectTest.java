/*
 * Runs HttpConnect's blocking and background GET and POST calls against a local HttpServer that
 * setUp starts fresh for each test and tearDown stops. answer echoes each request, so tests can
 * check the method, the raw path and the decoded form. Background calls are checked through Reply,
 * which runs the main looper until the callback fires, and through callsBackBehindDialog, which
 * also checks the ProgressDialog around that wait. The failure tests compare the fixed strings
 * returned for a 404, a refused connection and an endless redirect.
 */
package com.elrator.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Calls HttpConnect as an app does, against an HTTP server on 127.0.0.1 that answers
 * "METHOD rawPath [decoded form]" with no charset in its Content-Type. Under /gb the form is
 * decoded and the reply encoded as GB2312, elsewhere as UTF-8; /missing answers 404 and /loop
 * redirects to itself.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectTest {
	private HttpServer server;
	private String base;
	private Activity activity;
	/**
	 * The space in "x y" must be form-encoded on the wire, and the echo shows it decoded back, as
	 * in "a=1&b=x y".
	 */
	private final List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", "x y"));

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		if (path.equals("/loop")) {
			// A 303 that points back to itself never reaches a final response, and
			// failuresGiveErrorStrings expects "errorProtocol" for it; length -1 sends no body.
			exchange.getResponseHeaders().set("Location", base + "/loop");
			exchange.sendResponseHeaders(303, -1);
			exchange.close();
			return;
		}
		String charset = path.startsWith("/gb") ? "GB2312" : "UTF-8";
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		// Reads the body to end of stream; a GET sends none, so its echo ends in "[]".
		for (int b; (b = in.read()) != -1;) {
			received.write(b);
		}
		// Reading the bytes as ISO-8859-1 keeps one char per byte, so the percent-escapes pass
		// through unchanged and URLDecoder maps them with the path's charset; for example, "中文"
		// decodes back correctly only under /gb.
		String reply = exchange.getRequestMethod() + " " + path + " [" + URLDecoder.decode(received.toString("ISO-8859-1"), charset) + "]";
		byte[] bytes = reply.getBytes(charset);
		// With no charset here, the client can only decode the reply with the charset the caller
		// passes in.
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		// The length must be bytes.length rather than reply.length(), because multibyte characters
		// make the two differ.
		exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** Collects the callback's result, idling the main looper that onPostExecute is posted to. */
	private static class Reply implements HttpConnect.HttpCallBack {
		/**
		 * volatile so that await's polling loop sees a write made on any thread.
		 */
		private volatile String value;

		@Override
		public void result(String result) {
			value = result;
		}

		String await() throws InterruptedException {
			// Polls up to 400 times at 25 ms each, about 10 seconds; idling runs the posted
			// onPostExecute, and a timeout returns null, which fails the caller's assertEquals.
			for (int i = 0; i < 400 && value == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}
			return value;
		}
	}

	/**
	 * Starts a background call: its dialog shows the title while the request runs, then the
	 * callback gets the expected reply and the dialog is dismissed.
	 */
	private void callsBackBehindDialog(String title, String expected, Consumer<Reply> call) throws InterruptedException {
		Reply reply = new Reply();
		call.accept(reply);
		// Only works if the call creates and shows its dialog before returning, so the latest
		// dialog belongs to this call.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle());
		assertEquals(expected, reply.await());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void syncGetReturnsBodyAndEncodesSpaceAndBar() {
		// The echoed raw path shows the space sent as %20 and the bar as %7C.
		assertEquals("GET /a%20b%7Cc []", HttpConnect.apacheConGet(base + "/a b|c", "UTF-8"));
	}

	@Test
	public void syncPostSendsFormAndReturnsBody() {
		assertEquals("POST /form [a=1&b=x y]", HttpConnect.apacheConPost(base + "/form", form, "UTF-8"));
	}

	@Test
	public void backgroundGetShowsDialogAndCallsBack() throws InterruptedException {
		callsBackBehindDialog("标题", "GET /get []", reply -> HttpConnect.apacheConGet(base + "/get", activity, "标题", reply, "读取", "UTF-8"));
		// This form takes the title that the last call stored.
		callsBackBehindDialog("标题", "GET /get2 []", reply -> HttpConnect.apacheConGet(base + "/get2", activity, reply, "UTF-8"));
		// Two calls started before either background step runs each keep their own URL and dialog.
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Reply first = new Reply();
		Reply second = new Reply();
		HttpConnect.apacheConGet(base + "/one", activity, first, "UTF-8");
		Dialog firstDialog = ShadowDialog.getLatestDialog();
		HttpConnect.apacheConGet(base + "/two", activity, second, "UTF-8");
		held.forEach(Runnable::run);
		assertEquals("GET /one []", first.await());
		assertEquals("GET /two []", second.await());
		assertFalse(firstDialog.isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backgroundPostShowsDialogAndCallsBack() throws InterruptedException {
		callsBackBehindDialog("提交", "POST /post [a=1&b=x y]", reply -> HttpConnect.apacheConPost(base + "/post", activity, form, "提交", "发送中", reply, "UTF-8"));
		callsBackBehindDialog("提交", "POST /post2 [a=1&b=x y]", reply -> HttpConnect.apacheConPost(base + "/post2", activity, form, reply, "UTF-8"));
	}

	@Test
	public void postCharsetEncodesFormAndDecodesReplyWithGivenCharset() throws InterruptedException {
		Reply reply = new Reply();
		// Both the form and the reply use GB2312, matching what the server uses under /gb.
		HttpConnect.apacheConPostCharset(base + "/gb", activity, Arrays.<NameValuePair>asList(new BasicNameValuePair("name", "中文")), reply, "GB2312");
		assertEquals("POST /gb [name=中文]", reply.await());
	}

	@Test
	public void isNetworkAvailableFollowsActiveNetwork() {
		assertTrue(HttpConnect.isNetworkAvailable(activity));
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network must make the check return false and show a toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(HttpConnect.isNetworkAvailable(activity));
		assertEquals("你的网络好像不给力,请重新设置网络！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failuresGiveErrorStrings() throws IOException {
		int closedPort;
		// Binding port 0 and then closing the socket leaves a port with no listener, so connecting
		// to it is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		String refused = "http://127.0.0.1:" + closedPort + "/";
		// A 404 still carries a body, yet the call gives "error" rather than the body.
		assertEquals("error", HttpConnect.apacheConGet(base + "/missing", "UTF-8"));
		assertEquals("error", HttpConnect.apacheConPost(base + "/missing", form, "UTF-8"));
		assertEquals("errorNetwork", HttpConnect.apacheConGet(refused, "UTF-8"));
		assertEquals("errorNetwork", HttpConnect.apacheConPost(refused, form, "UTF-8"));
		assertEquals("errorProtocol", HttpConnect.apacheConGet(base + "/loop", "UTF-8"));
		assertEquals("errorProtocol", HttpConnect.apacheConPost(base + "/loop", form, "UTF-8"));
	}
}
