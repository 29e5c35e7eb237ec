/*
 * Tests a servlet class that Clojure's proxy generates over Jetty's ProxyServlet, checking that
 * unmapped methods fall through to the superclass and mapped Clojure functions replace them. Each
 * test builds the servlet by evaluating a proxy form, may map functions onto it with update-proxy,
 * then serves it from a second Jetty server. Requests go through HttpURLConnection with that
 * server as their HTTP proxy, toward an echo backend started before each test. Both servers are
 * stopped after each test.
 */
package puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import clojure.java.api.Clojure;
import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.PersistentArrayMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.IO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the servlet as its hosts join it: Clojure's proxy makes it and hands it functions, and
 * Jetty serves it on 127.0.0.1 in front of a backend that echoes each request.
 */
public class ProxyServletTest {
   /**
    * Prepended to each evaluated string so the proxy form is compiled in this namespace, which
    * matches the package of the class that the casts name.
    */
   private static final String NS = "(ns puppetlabs.trapperkeeper.services.webserver.jetty9-core)";
   private static final IFn LOAD_STRING = Clojure.var("clojure.core", "load-string");

   private Server backend;
   private Server proxy;

   @Before
   public void startBackend() throws Exception {
      // Port 0 lets the OS pick a free port, and backendUrl reads it back through getURI after
      // start.
      backend = new Server(new InetSocketAddress("127.0.0.1", 0));
      backend.setHandler(new AbstractHandler() {
         // Marking the request handled keeps Jetty from answering 404 after this handler returns.
         public void handle(String target, org.eclipse.jetty.server.Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
            base.setHandled(true);
            // A distinct status for POST shows that the backend's status is relayed rather than
            // fixed by the proxy.
            response.setStatus("POST".equals(request.getMethod()) ? 201 : 200);
            // Two headers let the filter test drop one and check that the other survives.
            response.setHeader("X-Drop", "1");
            response.setHeader("X-Keep", "1");
            // The echo is "METHOD URI?query body"; with no query string the query prints as
            // "null", and with no body it ends in a bare space.
            response.getWriter().print(request.getMethod() + " " + request.getRequestURI() + "?" + request.getQueryString() + " " + IO.toString(request.getInputStream()));
         }
      });
      backend.start();
   }

   @After
   public void stop() throws Exception {
      backend.stop();
      // Only tests that call start have a proxy server to stop.
      if(proxy != null) {
         proxy.stop();
      }
   }

   /**
    * load-string returns the value of the last form, so the ns form only sets the namespace and
    * the caller gets the result of its own code.
    */
   private static Object clj(String code) {
      return LOAD_STRING.invoke(NS + code);
   }

   /** Clojure's proxy in the class's namespace, with nothing mapped. */
   private static ProxyServlet$ff19274a newServlet() {
      return (ProxyServlet$ff19274a)clj("(proxy [org.eclipse.jetty.proxy.ProxyServlet] [])");
   }

   /**
    * The key is the Java method name, and the function takes this followed by that method's
    * arguments; update-proxy merges it into the existing map.
    */
   private static void update(ProxyServlet$ff19274a servlet, String key, String fn) {
      Clojure.var("clojure.core", "update-proxy").invoke(servlet, Clojure.var("clojure.core", "hash-map").invoke(key, clj(fn)));
   }

   /** Serves the servlet, which the requests then take as their HTTP proxy. */
   private void start(ProxyServlet$ff19274a servlet) throws Exception {
      proxy = new Server(new InetSocketAddress("127.0.0.1", 0));
      ServletContextHandler context = new ServletContextHandler();
      ServletHolder holder = new ServletHolder(servlet);
      // ProxyServlet relays through the servlet async API, and startAsync fails on a holder
      // without async support.
      holder.setAsyncSupported(true);
      context.addServlet(holder, "/*");
      proxy.setHandler(context);
      proxy.start();
   }

   private String backendUrl() {
      return "http://127.0.0.1:" + backend.getURI().getPort();
   }

   /** Sends one request through the proxy and returns its connection, with the response read. */
   private HttpURLConnection send(String method, String url, String body) throws IOException {
      // Through an HTTP Proxy, the connection sends the absolute URL to the proxy server, which
      // takes the destination from it.
      Proxy through = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy.getURI().getPort()));
      HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection(through);
      connection.setReadTimeout(10000);
      connection.setRequestMethod(method);
      if(body != null) {
         connection.setDoOutput(true);
         try(OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
         }
      }
      // Forces the request to be sent and the status line read, so callers can query headers and
      // body directly afterwards.
      connection.getResponseCode();
      return connection;
   }

   private static String body(HttpURLConnection connection) throws IOException {
      return IO.toString(connection.getInputStream());
   }

   @Test
   public void relaysThroughTheSuperclassWhenNothingElseIsMapped() throws Exception {
      start(newServlet());
      String base = backendUrl();

      HttpURLConnection get = send("GET", base + "/a?x=1", null);
      assertEquals(200, get.getResponseCode());
      // The trailing space is the empty request body in the echo format.
      assertEquals("GET /a?x=1 ", body(get));
      assertEquals("1", get.getHeaderField("X-Drop"));

      HttpURLConnection post = send("POST", base + "/b", "hello");
      assertEquals(201, post.getResponseCode());
      // "?null" comes from the absent query string, and "hello" is the relayed POST body.
      assertEquals("POST /b?null hello", body(post));
   }

   @Test
   public void mappedFunctionsReplaceTheirMethods() throws Exception {
      ProxyServlet$ff19274a servlet = newServlet();
      // Returning nil drops the header, while any other name passes its value through unchanged.
      update(servlet, "filterServerResponseHeader", "(fn [this request response name value] (when-not (= \"X-Drop\" name) value))");
      start(servlet);
      String base = backendUrl();
      HttpURLConnection filtered = send("GET", base + "/c", null);
      assertEquals(200, filtered.getResponseCode());
      assertNull(filtered.getHeaderField("X-Drop"));
      assertEquals("1", filtered.getHeaderField("X-Keep"));

      // Mappings are looked up at each call, so this takes effect on the running servlet; a false
      // destination check makes ProxyServlet answer 403.
      update(servlet, "validateDestination", "(fn [this host port] false)");
      assertEquals(403, send("GET", base + "/c", null).getResponseCode());
   }

   @Test
   public void newProxyResponseListenerIsReachedThroughTheBridgeJettyCalls() throws Exception {
      ProxyServlet$ff19274a servlet = newServlet();
      // Replaces the default response listener; its onComplete sets 299 and completes the async
      // context itself, so the client sees 299 instead of the backend's 200.
      update(servlet, "newProxyResponseListener", "(fn [this request response] (proxy [org.eclipse.jetty.client.api.Response$Listener$Adapter] []"
            + " (onComplete [result] (.setStatus response 299) (.complete (.getAsyncContext request)))))");
      start(servlet);
      assertEquals(299, send("GET", backendUrl() + "/d", null).getResponseCode());
   }

   @Test
   public void initReplacesUpdateMergesAndTheMapIsReadBack() {
      ProxyServlet$ff19274a servlet = newServlet();
      assertSame(ProxyServlet$ff19274a.class, servlet.getClass());
      // init-proxy replaces the whole map, so "destroy" is gone; update-proxy merges, so "log"
      // becomes 3 while "init" stays 2.
      IFn remap = (IFn)clj("(fn [s] (init-proxy s {\"destroy\" 0}) (init-proxy s {\"log\" 1 \"init\" 2}) (update-proxy s {\"log\" 3}) (proxy-mappings s))");
      assertEquals(clj("{\"log\" 3 \"init\" 2}"), remap.invoke(servlet));
   }

   @Test
   public void refusesJavaSerialization() throws IOException {
      try {
         // The generated class refuses Java serialization, and the exception message carries its
         // class name.
         new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new ProxyServlet$ff19274a());
         fail("written");
      } catch(NotSerializableException e) {
         assertEquals(ProxyServlet$ff19274a.class.getName(), e.getMessage());
      }
   }

   @Test
   public void errorPaths() throws Exception {
      // Binding and then closing a socket yields a port with no listener, so the proxy's
      // connection fails and it answers 502.
      int closed;
      try(ServerSocket socket = new ServerSocket(0)) {
         closed = socket.getLocalPort();
      }
      start(newServlet());
      assertEquals(502, send("GET", "http://127.0.0.1:" + closed + "/e", null).getResponseCode());

      try {
         // A servlet that never received a map from init throws NullPointerException when update
         // is called.
         new ProxyServlet$ff19274a().__updateClojureFnMappings(PersistentArrayMap.EMPTY);
         fail("updated");
      } catch(NullPointerException expected) {
      }

      StringBuilder logged = new StringBuilder();
      ProxyServlet$ff19274a servlet = new ProxyServlet$ff19274a();
      // Each log overload calls the arity that matches it, with the servlet as first argument:
      // log(msg) reaches the two-argument invoke, and log(msg, t) reaches the three-argument one,
      // giving "one " + "two " + "three".
      servlet.__initClojureFnMappings(PersistentArrayMap.EMPTY.assoc("log", new AFn() {
         public Object invoke(Object self, Object msg) {
            return logged.append(msg);
         }

         public Object invoke(Object self, Object msg, Object t) {
            return logged.append(msg).append(((Throwable)t).getMessage());
         }
      }));
      servlet.log("one ");
      servlet.log("two ", new RuntimeException("three"));
      assertEquals("one two three", logged.toString());
   }
}
