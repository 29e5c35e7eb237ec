/*
 * Lets Clojure functions replace single methods of Jetty's ProxyServlet at run time. Each
 * overridable method looks up a string key in one shared immutable map. When it finds a function,
 * it calls that function with the servlet itself first and then the original arguments. The map is
 * installed by __initClojureFnMappings and merged by __updateClojureFnMappings, and each call
 * reads it again, so a change applies from the next call on. Primitive arguments are boxed before
 * the call, results are cast back to the declared type, and overloads share one key, so one
 * function must serve every arity.
 */
package puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentProvider;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.log.Logger;

/**
 * Clojure proxy of ProxyServlet: each method calls the function mapped to its name,
 * or the superclass implementation when no function is mapped.
 */
public class ProxyServlet$ff19274a extends ProxyServlet implements IProxy {
   /**
    * Volatile so a map published by one thread is seen by request threads without locking. Because
    * the map is immutable, a lookup sees either the whole old mapping or the whole new one. Until
    * it is set the field is null, and Clojure's get on nil yields nil, so every method then runs
    * the superclass code.
    */
   private volatile IPersistentMap __clojureFnMap;

   /**
    * Java serialization calls this private hook, so writing an instance always fails with
    * NotSerializableException carrying the class name; readObject does the same for reading.
    */
   private void writeObject(ObjectOutputStream stream) throws NotSerializableException {
      throw new NotSerializableException("puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a");
   }

   private void readObject(ObjectInputStream stream) throws NotSerializableException {
      throw new NotSerializableException("puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a");
   }

   /**
    * Replaces the whole map, unlike the merge in __updateClojureFnMappings. Set it before the
    * servlet takes calls that should reach mapped functions, since until then lookups find
    * nothing.
    */
   public void __initClojureFnMappings(IPersistentMap m) {
      this.__clojureFnMap = m;
   }

   public void __updateClojureFnMappings(IPersistentMap m) {
      // Requires a map set by __initClojureFnMappings first: with a null map this cons
      // throws NullPointerException. Conjoining a map onto the current one merges them, so keys in
      // m replace existing entries and all others stay. For example, {"log" f1, "init" f2} updated
      // with {"log" f3} gives {"log" f3, "init" f2}.
      this.__clojureFnMap = (IPersistentMap)this.__clojureFnMap.cons(m);
   }

   /**
    * Returns the current immutable map as is. A caller can pass a trimmed copy back through
    * __initClojureFnMappings to drop keys, which the merging update cannot do.
    */
   public IPersistentMap __getClojureFnMappings() {
      return this.__clojureFnMap;
   }

   // Delegates to the overridable variant mapped under "newProxyResponseListener".
   public Response.Listener newProxyResponseListener(HttpServletRequest request, HttpServletResponse response) {
      // Does no lookup of its own. A mapped function is reached only through
      // newMappedProxyResponseListener, so it must return a Response.Listener. javac adds the
      // bridge returning Response.CompleteListener that AbstractProxyServlet calls.
      return this.newMappedProxyResponseListener(request, response);
   }

   /**
    * A mapped function replaces the superclass header copying entirely. It is called as (this,
    * clientRequest, proxyRequest), and its return value is discarded.
    */
   public void copyRequestHeaders(HttpServletRequest clientRequest, Request proxyRequest) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "copyRequestHeaders");
      if(f != null) {
         f.invoke(this, clientRequest, proxyRequest);
      } else {
         super.copyRequestHeaders(clientRequest, proxyRequest);
      }
   }

   /**
    * The function may return any Number: a Long 1000 or an Integer 1000 both give 1000L. A nil
    * result makes longValue throw rather than fall back to the superclass.
    */
   public long getLastModified(HttpServletRequest req) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "getLastModified");
      return f != null?((Number)f.invoke(this, req)).longValue():super.getLastModified(req);
   }

   public void addViaHeader(Request proxyRequest) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "addViaHeader");
      if(f != null) {
         f.invoke(this, proxyRequest);
      } else {
         super.addViaHeader(proxyRequest);
      }

   }

   /**
    * A result that is not a ServletConfig fails the cast here with ClassCastException, before any
    * caller uses it.
    */
   public ServletConfig getServletConfig() {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "getServletConfig");
      return f != null?(ServletConfig)f.invoke(this):super.getServletConfig();
   }

   /**
    * Shares the key "log" with log(String, Throwable), so a mapped function must accept both
    * (this, msg) here and (this, msg, t) there.
    */
   public void log(String msg) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "log");
      if(f != null) {
         f.invoke(this, msg);
      } else {
         super.log(msg);
      }

   }

   /**
    * The int status is boxed with Integer.valueOf, so 502 reaches the function as Integer 502.
    */
   public void sendProxyResponseError(HttpServletRequest clientRequest, HttpServletResponse proxyResponse, int status) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "sendProxyResponseError");
      if(f != null) {
         f.invoke(this, clientRequest, proxyResponse, Integer.valueOf(status));
      } else {
         super.sendProxyResponseError(clientRequest, proxyResponse, status);
      }

   }

   /**
    * The function's result is cast to ContentProvider. A nil result passes the cast and is
    * returned as null.
    */
   public ContentProvider proxyRequestContent(HttpServletRequest request, HttpServletResponse response, Request proxyRequest) throws IOException {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "proxyRequestContent");
      return f != null?(ContentProvider)f.invoke(this, request, response, proxyRequest):super.proxyRequestContent(request, response, proxyRequest);
   }

   public String getInitParameter(String name) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "getInitParameter");
      return f != null?(String)f.invoke(this, name):super.getInitParameter(name);
   }

   /**
    * Whatever string the function returns is passed straight back, and nil becomes a null return.
    */
   public String rewriteTarget(HttpServletRequest clientRequest) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "rewriteTarget");
      return f != null?(String)f.invoke(this, clientRequest):super.rewriteTarget(clientRequest);
   }

   public Logger createLogger() {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "createLogger");
      return f != null?(Logger)f.invoke(this):super.createLogger();
   }

   /**
    * Looks up "newProxyResponseListener", not its own name, so a function under that key controls
    * listener creation for the method above. A result that is not a Response.Listener fails the
    * cast.
    */
   public Response.Listener newMappedProxyResponseListener(HttpServletRequest request, HttpServletResponse response) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "newProxyResponseListener");
      return f != null?(Response.Listener)f.invoke(this, request, response):super.newProxyResponseListener(request, response);
   }

   /**
    * Map "equals" and "hashCode" together, or objects that are equal by one rule are hashed by
    * another. Any Number result is narrowed with intValue, so a Long 42 gives 42.
    */
   public int hashCode() {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "hashCode");
      return f != null?((Number)f.invoke(this)).intValue():super.hashCode();
   }

   /**
    * The function receives the servlet, the client request, the response being written back to the
    * client, and the upstream server's response, in that order.
    */
   public void onProxyResponseSuccess(HttpServletRequest clientRequest, HttpServletResponse proxyResponse, Response serverResponse) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "onProxyResponseSuccess");
      if(f != null) {
         f.invoke(this, clientRequest, proxyResponse, serverResponse);
      } else {
         super.onProxyResponseSuccess(clientRequest, proxyResponse, serverResponse);
      }

   }

   /**
    * The function's result is returned without a cast, so it may be an object of any type.
    */
   public Object clone() throws CloneNotSupportedException {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "clone");
      return f != null?f.invoke(this):super.clone();
   }

   public String getServletName() {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "getServletName");
      return f != null?(String)f.invoke(this):super.getServletName();
   }

   /**
    * offset and length arrive as boxed Integers, and the function sees the whole buffer array, so
    * it must respect them itself. For example, offset 16 and length 100 cover buffer[16] through
    * buffer[115].
    */
   public void onResponseContent(HttpServletRequest request, HttpServletResponse response, Response proxyResponse, byte[] buffer, int offset, int length, Callback callback) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "onResponseContent");
      if(f != null) {
         f.invoke(this, request, response, proxyResponse, buffer, Integer.valueOf(offset), Integer.valueOf(length), callback);
      } else {
         super.onResponseContent(request, response, proxyResponse, buffer, offset, length, callback);
      }

   }

   public HttpClient getHttpClient() {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "getHttpClient");
      return f != null?(HttpClient)f.invoke(this):super.getHttpClient();
   }

   /**
    * Numbers.num boxes the long as a Long, so a timeout of 30000 reaches the function as Long
    * 30000.
    */
   public void setTimeout(long timeout) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "setTimeout");
      if(f != null) {
         f.invoke(this, Numbers.num(timeout));
      } else {
         super.setTimeout(timeout);
      }

   }

   public void log(String msg, Throwable t) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "log");
      if(f != null) {
         f.invoke(this, msg, t);
      } else {
         super.log(msg, t);
      }

   }

   /**
    * Shares "init" with init(ServletConfig), so a mapped function is called with one argument here
    * and two there. It replaces both superclass versions.
    */
   public void init() throws ServletException {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "init");
      if(f != null) {
         f.invoke(this);
      } else {
         super.init();
      }

   }

   /**
    * Returns a raw Set, so the cast does not check the element type of what the function returns.
    */
   public Set getWhiteListHosts() {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "getWhiteListHosts");
      return f != null?(Set)f.invoke(this):super.getWhiteListHosts();
   }

   /**
    * Each HTTP method handler has its own key, so mapping "doPost" leaves doGet, doPut and the
    * others on superclass behaviour.
    */
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "doPost");
      if(f != null) {
         f.invoke(this, request, response);
      } else {
         super.doPost(request, response);
      }

   }

   public String filterServerResponseHeader(HttpServletRequest request, Response serverResponse, String headerName, String headerValue) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "filterServerResponseHeader");
      return f != null?(String)f.invoke(this, request, serverResponse, headerName, headerValue):super.filterServerResponseHeader(request, serverResponse, headerName, headerValue);
   }

   /**
    * Shares "service" with the HttpServletRequest overload, and both pass three arguments, so one
    * function receives both calls and can tell them apart only by argument type. While it is
    * mapped, the superclass dispatch from here to the HTTP overload and on to the doXxx methods
    * does not run unless the function calls them.
    */
   public void service(ServletRequest req, ServletResponse res) throws IOException, ServletException {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "service");
      if(f != null) {
         f.invoke(this, req, res);
      } else {
         super.service(req, res);
      }

   }

   public void addProxyHeaders(HttpServletRequest clientRequest, Request proxyRequest) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "addProxyHeaders");
      if(f != null) {
         f.invoke(this, clientRequest, proxyRequest);
      } else {
         super.addProxyHeaders(clientRequest, proxyRequest);
      }

   }

   /**
    * Replacing this skips GenericServlet's step that stores the config. getServletConfig then
    * returns null unless the function arranges otherwise.
    */
   public void init(ServletConfig config) throws ServletException {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "init");
      if(f != null) {
         f.invoke(this, config);
      } else {
         super.init(config);
      }

   }

   public HttpClient createHttpClient() throws ServletException {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "createHttpClient");
      return f != null?(HttpClient)f.invoke(this):super.createHttpClient();
   }

   public long getTimeout() {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "getTimeout");
      return f != null?((Number)f.invoke(this)).longValue():super.getTimeout();
   }

   public void onClientRequestFailure(HttpServletRequest clientRequest, Request proxyRequest, HttpServletResponse proxyResponse, Throwable failure) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "onClientRequestFailure");
      if(f != null) {
         f.invoke(this, clientRequest, proxyRequest, proxyResponse, failure);
      } else {
         super.onClientRequestFailure(clientRequest, proxyRequest, proxyResponse, failure);
      }

   }

   /**
    * A mapped "destroy" function is the only teardown that runs, because the superclass version is
    * skipped entirely.
    */
   public void destroy() {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "destroy");
      if(f != null) {
         f.invoke(this);
      } else {
         super.destroy();
      }

   }

   public void onServerResponseHeaders(HttpServletRequest clientRequest, HttpServletResponse proxyResponse, Response serverResponse) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "onServerResponseHeaders");
      if(f != null) {
         f.invoke(this, clientRequest, proxyResponse, serverResponse);
      } else {
         super.onServerResponseHeaders(clientRequest, proxyResponse, serverResponse);
      }

   }

   public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "doPut");
      if(f != null) {
         f.invoke(this, request, response);
      } else {
         super.doPut(request, response);
      }

   }

   /**
    * The function must return an actual Boolean. Nil makes booleanValue throw
    * NullPointerException, and any other type throws ClassCastException; the same holds for
    * equals, expects100Continue and validateDestination.
    */
   public boolean hasContent(HttpServletRequest request) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "hasContent");
      return f != null?((Boolean)f.invoke(this, request)).booleanValue():super.hasContent(request);
   }

   public boolean equals(Object obj) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "equals");
      return f != null?((Boolean)f.invoke(this, obj)).booleanValue():super.equals(obj);
   }

   public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "doGet");
      if(f != null) {
         f.invoke(this, request, response);
      } else {
         super.doGet(request, response);
      }

   }

   public Set findConnectionHeaders(HttpServletRequest clientRequest) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "findConnectionHeaders");
      return f != null?(Set)f.invoke(this, clientRequest):super.findConnectionHeaders(clientRequest);
   }

   public void onProxyRewriteFailed(HttpServletRequest clientRequest, HttpServletResponse proxyResponse) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "onProxyRewriteFailed");
      if(f != null) {
         f.invoke(this, clientRequest, proxyResponse);
      } else {
         super.onProxyRewriteFailed(clientRequest, proxyResponse);
      }

   }

   /**
    * As in every void hook here, the function's return value is discarded. Only its side effects
    * on proxyRequest or proxyResponse count.
    */
   public void sendProxyRequest(HttpServletRequest clientRequest, HttpServletResponse proxyResponse, Request proxyRequest) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "sendProxyRequest");
      if(f != null) {
         f.invoke(this, clientRequest, proxyResponse, proxyRequest);
      } else {
         super.sendProxyRequest(clientRequest, proxyResponse, proxyRequest);
      }

   }

   /**
    * String concatenation and logging of the servlet also go through toString, so a mapped
    * function runs in those places too.
    */
   public String toString() {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "toString");
      return f != null?(String)f.invoke(this):super.toString();
   }

   public void onProxyResponseFailure(HttpServletRequest clientRequest, HttpServletResponse proxyResponse, Response serverResponse, Throwable failure) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "onProxyResponseFailure");
      if(f != null) {
         f.invoke(this, clientRequest, proxyResponse, serverResponse, failure);
      } else {
         super.onProxyResponseFailure(clientRequest, proxyResponse, serverResponse, failure);
      }

   }

   public void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "doDelete");
      if(f != null) {
         f.invoke(this, request, response);
      } else {
         super.doDelete(request, response);
      }

   }

   public String getViaHost() {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "getViaHost");
      return f != null?(String)f.invoke(this):super.getViaHost();
   }

   public void onContinue(HttpServletRequest clientRequest, Request proxyRequest) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "onContinue");
      if(f != null) {
         f.invoke(this, clientRequest, proxyRequest);
      } else {
         super.onContinue(clientRequest, proxyRequest);
      }

   }

   public boolean expects100Continue(HttpServletRequest request) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "expects100Continue");
      return f != null?((Boolean)f.invoke(this, request)).booleanValue():super.expects100Continue(request);
   }

   public void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "doTrace");
      if(f != null) {
         f.invoke(this, req, resp);
      } else {
         super.doTrace(req, resp);
      }

   }

   public HttpClient newHttpClient() {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "newHttpClient");
      return f != null?(HttpClient)f.invoke(this):super.newHttpClient();
   }

   public void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "doHead");
      if(f != null) {
         f.invoke(this, req, resp);
      } else {
         super.doHead(req, resp);
      }

   }

   /**
    * intValue narrows a wider Number by keeping the low 32 bits, so a Long 4294967297 becomes
    * request id 1.
    */
   public int getRequestId(HttpServletRequest request) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "getRequestId");
      return f != null?((Number)f.invoke(this, request)).intValue():super.getRequestId(request);
   }

   public void addXForwardedHeaders(HttpServletRequest clientRequest, Request proxyRequest) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "addXForwardedHeaders");
      if(f != null) {
         f.invoke(this, clientRequest, proxyRequest);
      } else {
         super.addXForwardedHeaders(clientRequest, proxyRequest);
      }

   }

   public String getServletInfo() {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "getServletInfo");
      return f != null?(String)f.invoke(this):super.getServletInfo();
   }

   public Set getBlackListHosts() {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "getBlackListHosts");
      return f != null?(Set)f.invoke(this):super.getBlackListHosts();
   }

   public String getHostHeader() {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "getHostHeader");
      return f != null?(String)f.invoke(this):super.getHostHeader();
   }

   public ServletContext getServletContext() {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "getServletContext");
      return f != null?(ServletContext)f.invoke(this):super.getServletContext();
   }

   /**
    * Returns a raw Enumeration, so the element type is not checked when the function's result is
    * cast.
    */
   public Enumeration getInitParameterNames() {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "getInitParameterNames");
      return f != null?(Enumeration)f.invoke(this):super.getInitParameterNames();
   }

   public void doOptions(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "doOptions");
      if(f != null) {
         f.invoke(this, req, resp);
      } else {
         super.doOptions(req, resp);
      }

   }

   /**
    * The port is boxed with Integer.valueOf, so the function receives the host String and, for
    * example, Integer 8080.
    */
   public boolean validateDestination(String host, int port) {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "validateDestination");
      return f != null?((Boolean)f.invoke(this, host, Integer.valueOf(port))).booleanValue():super.validateDestination(host, port);
   }

   /**
    * When "service" is mapped and the container enters through the ServletRequest overload, this
    * method is never reached. When it is called directly, it goes to the same function.
    */
   public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      IFn f = (IFn)RT.get(this.__clojureFnMap, "service");
      if(f != null) {
         f.invoke(this, request, response);
      } else {
         super.service(request, response);
      }

   }
}
