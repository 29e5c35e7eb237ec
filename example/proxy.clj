;; Starts the proxy: Clojure's proxy, in the namespace that the class's package names, loads
;; the compiled ProxyServlet$ff19274a from the classpath, and Jetty serves it on PORT.
;; Arguments: PORT TARGET, where TARGET is a base URL such as http://127.0.0.1:9000.
(ns puppetlabs.trapperkeeper.services.webserver.jetty9-core
  (:import (org.eclipse.jetty.proxy ProxyServlet)
           (org.eclipse.jetty.server Server)
           (org.eclipse.jetty.servlet ServletContextHandler ServletHolder)))

(let [[port target] *command-line-args*
      servlet (proxy [ProxyServlet] []
                (rewriteTarget [request]
                  (str target (.getRequestURI request)
                       (some->> (.getQueryString request) (str "?")))))
      holder (doto (ServletHolder. servlet) (.setAsyncSupported true))
      context (doto (ServletContextHandler.) (.addServlet holder "/*"))
      server (doto (Server. (Integer/parseInt port)) (.setHandler context) (.start))]
  (.join server))
