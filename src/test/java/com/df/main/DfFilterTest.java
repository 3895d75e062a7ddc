/*
 * Starts an embedded Jetty server on a free port with the webapp and an echo servlet under /app,
 * then sends real HTTP requests through DfFilter. Checks cover status codes, the X-Filter-Client
 * header, masking of the echoed number and the redirect to the block page. One server serves all
 * tests.
 */
package com.df.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DfFilter in front of the web application (src/main/webapp), with the stand-in engine installed.
 */
public class DfFilterTest {

	private static Server server;
	private static int port;
	private static String base;

	/** The application behind the filter: a resident registration number, the form parameter a and the body; /app/fail fails. */
	public static class EchoServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
			// getPathInfo is the part after /app, so /app/fail gives /fail; throwing lets the
			// container answer 500.
			if (req.getPathInfo().equals("/fail")) {
				throw new ServletException("application failure");
			}
			String body = IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8);
			res.setContentType("text/plain; charset=UTF-8");
			res.getWriter().print("rrn=900101-1234567 a=" + req.getParameter("a") + " body=" + body);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 asks for any free port; the real one is read back from the first connector after
		// start.
		server = new Server(0);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		app.addServlet(EchoServlet.class, "/app/*");
		server.setHandler(app);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		base = "http://127.0.0.1:" + port;
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpURLConnection send(String path, String method, String contentType, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so tests see the filter's 302 and its Location.
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		if (contentType != null) {
			con.setRequestProperty("Content-Type", contentType);
		}
		// Without a body nothing is sent yet: the connection opens at getResponseCode, which lets
		// a test add headers after send.
		if (body != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return con;
	}

	private static String read(HttpURLConnection con) throws IOException {
		// HttpURLConnection throws from getInputStream for status 400 and above, so those bodies
		// come from getErrorStream.
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	private static void assertBlockPage(HttpURLConnection con) throws IOException {
		assertEquals(302, con.getResponseCode());
		String location = con.getHeaderField("Location");
		assertTrue(location, location.endsWith("/DfError"));
		// new URL needs an absolute Location; the block page itself must answer 200.
		HttpURLConnection page = (HttpURLConnection) new URL(location).openConnection();
		assertEquals(200, page.getResponseCode());
		assertTrue(read(page).contains("blocked"));
	}

	@Test
	public void cleanPagePassesWithEngineHeaderAndMaskedBody() throws IOException {
		HttpURLConnection con = send("/", "GET", null, null);
		assertEquals(200, con.getResponseCode());
		// The X-Filter-Client header must name the loopback client, and the echoed number must
		// arrive masked.
		assertEquals("127.0.0.1", con.getHeaderField("X-Filter-Client"));
		String page = read(con);
		assertTrue(page, page.contains("900101-*******"));
		assertTrue(page.contains("</html>"));
	}

	@Test
	public void forwardedForAddressReachesTheEngine() throws IOException {
		HttpURLConnection con = send("/app/page", "GET", null, null);
		// Set after send but before getResponseCode, which is when the GET connects; the first
		// address in the list is expected to win.
		con.setRequestProperty("X-Forwarded-For", "203.0.113.7, 10.0.0.1");
		assertEquals(200, con.getResponseCode());
		assertEquals("203.0.113.7", con.getHeaderField("X-Filter-Client"));
	}

	@Test
	public void scriptQueryIsRedirectedToBlockPage() throws IOException {
		assertBlockPage(send("/app/page?q=%3Cscript%3Ealert(1)", "GET", null, null));
	}

	@Test
	public void traversalQueryIsDenied() throws IOException {
		// A bare 403 rather than a redirect matches the filter's action 3 branch.
		assertEquals(403, send("/app/page?f=../etc/passwd", "GET", null, null).getResponseCode());
	}

	@Test
	public void urlencodedPostIsInspectedAndReachesTheApplication() throws IOException {
		String form = "application/x-www-form-urlencoded";
		assertBlockPage(send("/app/form", "POST", form, "a=%3Cscript%3E"));
		HttpURLConnection con = send("/app/form", "POST", form, "a=hello");
		assertEquals(200, con.getResponseCode());
		// A clean form reaches the application: a is decoded and the number in its reply is
		// masked.
		assertEquals("rrn=900101-******* a=hello body=", read(con));
		// every value of a repeated field is inspected
		assertBlockPage(send("/app/form", "POST", form, "a=1&a=%3Cscript%3E"));
		// three-byte characters: the body's size is its byte count
		String text = "日本語の文章です日本語の文章です";
		// Sixteen characters of three UTF-8 bytes make 48 bytes, and percent-encoding turns each
		// byte into three characters, so with the leading a= the body is 146 bytes.
		con = send("/app/form", "POST", form, "a=" + URLEncoder.encode(text, "UTF-8"));
		assertEquals(200, con.getResponseCode());
		assertEquals("rrn=900101-******* a=" + text + " body=", read(con));
	}

	@Test
	public void jsonPostIsInspectedAndBodyReachesTheApplication() throws IOException {
		assertBlockPage(send("/app/json", "POST", "application/json", "{\"a\":\"<SCRIPT>\"}"));
		HttpURLConnection con = send("/app/json", "POST", "application/json", "{\"a\":\"ok\"}");
		assertEquals(200, con.getResponseCode());
		// JSON is not a form, so a is null, and the body still reaches the application intact.
		assertEquals("rrn=900101-******* a=null body={\"a\":\"ok\"}", read(con));
		// a content type parameter without a boundary
		con = send("/app/json", "POST", "application/json;", "{\"a\":\"ok\"}");
		assertEquals(200, con.getResponseCode());
		assertEquals("rrn=900101-******* a=null body={\"a\":\"ok\"}", read(con));
	}

	@Test
	public void cssAndExtListFilesPassUninspected() throws IOException {
		for (String path : new String[] { "/app/style.css", "/app/logo.png" }) {
			// Both paths carry a script query yet pass; the missing X-Filter-Client header and the
			// unmasked number show they skipped inspection. The .png case depends on png being in
			// the extList setting.
			HttpURLConnection con = send(path + "?q=%3Cscript%3E", "GET", null, null);
			assertEquals(path, 200, con.getResponseCode());
			assertNull(con.getHeaderField("X-Filter-Client"));
			assertTrue(read(con).contains("900101-1234567"));
		}
	}

	@Test
	public void getWithJsonContentTypeAndNoQueryPasses() throws IOException {
		HttpURLConnection con = send("/app/page", "GET", "application/json", null);
		assertEquals(200, con.getResponseCode());
		assertTrue(read(con).contains("900101-*******"));
	}

	@Test
	public void requestWithoutHostHeaderPasses() throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// An HTTP/1.0 request without a Host line; the server closes the connection after
			// replying, so reading to the end returns the whole answer.
			socket.getOutputStream().write("GET /app/page HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			String answer = IOUtils.toString(socket.getInputStream(), StandardCharsets.UTF_8);
			assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.contains("900101-*******"));
		}
	}

	@Test
	public void applicationFailureIsNotShownAsSuccess() throws IOException {
		// The thrown ServletException must surface as 500 rather than as a 200 carrying captured
		// output.
		assertEquals(500, send("/app/fail", "GET", null, null).getResponseCode());
	}
}
