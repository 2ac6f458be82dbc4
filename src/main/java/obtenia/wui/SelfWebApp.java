/*
 * Serves the webself pages with no authentication. doRequest takes the URI path, and serve sends
 * .jssp paths to a script engine and everything else to class-path resources under webself. Page
 * handling follows ObteniaWebApp, but with no access check, no loopback flag and no Java-built
 * page data. Pages always receive a null user.
 */
package obtenia.wui;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import obtenia.dao.UserBean;
import obtenia.util.JsspCompiler;

public class SelfWebApp extends JabaWebApp {

    private static Logger log = Logger.getLogger(SelfWebApp.class.getName());
    public static final String SELFWEB_DIR = "webself";
    public static final String MIME_PLAINTEXT = "text/plain";
    /**
     * The same application object is bound into every page this instance runs.
     */
    JabaWebApp.MyApplication application = new JabaWebApp.MyApplication();

    public SelfWebApp() throws Exception {
    }

    /**
     * @see JabaWebApp.doRequest
     */
    @Override
    public void doRequest(HttpExchange exchange, Map<String, String> this_request_hs, Map<String, String> param_map) throws Exception {
        // Only the URI path is used; the query string reaches pages through param_map.
        String path = exchange.getRequestURI().getPath();
        serve(path, this_request_hs, param_map).output_stream(exchange);
    }

    /** 
     * Serves jssp pages and static resources without authentication.
     */
    public WebResponse serve(String path,
            Map<String, String> this_request_hs,
            Map<String, String> param_map) {
        log.fine("serve  '" + path + "'");
        UserBean authUserBean = null;

        try {
            //
            if (path.endsWith(".jssp")) {
                // authUserBean is always null here, so the request object given to pages carries
                // no user.
                return serveJssp(path, this_request_hs, param_map, authUserBean);
            } else {
                return serveResource(path, this_request_hs, param_map, authUserBean);
            }
        } catch (JabaDemoException ex) {
            // Licence-limited features answer with status 200 and an explanatory message.
            return new WebResponse(200, MIME_PLAINTEXT, "Funzione limitata o non disponibile con questa LICENZA, registra ObteNia");
        } catch (Exception e) {
            // There is no 401 branch here. A JabaAuthException rethrown from a page falls into
            // this catch and comes back as a 200 internal-error message.
            log.log(Level.WARNING, "exception", e);
            return new WebResponse(200, MIME_PLAINTEXT, "SERVER INTERNAL ERROR: Exception: " + e.getMessage());
        }
    }

    /**
     * serveFile
     * @param path 	file name
     * @param this_request_hs 	request headers
     * @param param_map 	parametri associati alla richiesta
     * @param authUserBean 	authenticated user, may be null
     * @return 
     * @throws Exception
     */
    private WebResponse serveResource(String path, Map<String, String> this_request_hs, Map<String, String> param_map, UserBean authUserBean) throws Exception {
        log.fine("serveResource " + SELFWEB_DIR + path);
        //
        // call index.jssp if no filename specified
        //
        if (path == null || path.equals("") || path.endsWith("/")) {
            // An empty path or one ending in / runs that directory's index.jssp, so / runs
            // /index.jssp.
            return (serveJssp(path + "index.jssp", this_request_hs, param_map, authUserBean));
        } else {
            // load from class loader...
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(SELFWEB_DIR + path);
            // Other paths are read from the class path under webself and sent with length -1.
            if (is == null) {
                return (new WebResponse(404, MIME_PLAINTEXT, "Error 404, file not found."));
            } else {
                WebResponse websponse = new WebResponse(200, getMime(path), is, (long) -1);
                return websponse;
            }
        }
    }

    /**
     * serveJsspFile
     * @param path 	file name
     * @param this_request_hs 	request headers
     * @param param_map 	parametri associati alla richiesta
     * @param authUserBean 	authenticated user, may be null
     * @return 
     * @throws Exception
     */
    private WebResponse serveJssp(String path, Map<String, String> this_request_hs, Map<String, String> param_map, UserBean authUserBean) throws Exception {
        log.info("serveJssp '" + path + "'");
        log.fine("param_map  '" + param_map + "'");
        //
        // read and compile the jssp file
        String jsCode = new JsspCompiler().readAndCompile(SELFWEB_DIR + path, "out.print");

        // initialize javascript engine
        ScriptEngineManager manager = new ScriptEngineManager();
        // A new engine is made per request. log, out, response, request and application are the
        // only Java objects bound into the page.
        ScriptEngine engine = manager.getEngineByName("js");
        // exports
        engine.put("log", log);
        MyOut out = new MyOut();
        engine.put("out", out);
        MyResponse response = new MyResponse();
        engine.put("response", response);
        engine.put("request", new MyRequest(this_request_hs, param_map, authUserBean));
        engine.put("application", application);

        // execute jssp
        try {
            engine.eval(jsCode);
        } catch (Exception ex) {
            //
            if (ex instanceof ScriptException) {
                String js_ex_str = ex.toString();
                // Only EcmaError and syntax errors cause the numbered script to be logged here; a
                // ReferenceError does not, unlike in ObteniaWebApp.
                if (js_ex_str.indexOf("EcmaError") != -1
                        || js_ex_str.indexOf("syntax error") != -1) {
                    StringBuffer sb = new StringBuffer();
                    String[] jsCode_lines = jsCode.split("\n");
                    for (int i = 0; i < jsCode_lines.length; i++) {
                        sb.append("" + (i + 1) + ":\t" + jsCode_lines[i] + "\n");
                    }
                    log.info("js script:====\n" + sb);
                }
                // Auth and licence exceptions thrown in a script are recognised by class name in
                // the text and rethrown as new exceptions for serve.
                if (js_ex_str.indexOf("JabaAuthException") != -1) {
                    throw new JabaAuthException();
                } else if (js_ex_str.indexOf("JabaDemoException") != -1) {
                    throw new JabaDemoException();
                }

                // strip all generic java
                log.warning("eval exc=" + js_ex_str);
                // Package-qualified Java names and the trailing location text are removed before
                // the message reaches the client.
                js_ex_str = js_ex_str.replaceAll("(java|javax|sun)\\.\\S+", "");
                js_ex_str = js_ex_str.replaceAll("..Unknown source.*", ""); // tipicamente all'interno di javax.ScriptException
                js_ex_str = js_ex_str.trim();
                throw new Exception(js_ex_str);
            } else {
                throw ex;
            }
        }

        WebResponse websponse;
        // Status, content type and headers all come from what the script set on response; when
        // out.bos is set, its bytes and out.length() form the body.
        if (out.bos != null) {
            websponse = new WebResponse(response.status, response.contentType, new ByteArrayInputStream(out.bos.toByteArray()), out.length());
        } else {
            websponse = new WebResponse(response.status, response.contentType, out.toString());
        }

        //
        // copia le responseHeader da response a websponse
        for (String iter_k : response.header_map.keySet()) {
            websponse.addHeader(iter_k, (String) response.header_map.get(iter_k));
        }
        return websponse;
    }
}
