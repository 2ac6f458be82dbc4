/*
 * Routes HTTP requests for the web console. doRequest records whether the caller is on a loopback
 * address. serve then checks access and dispatches by path to a chart image, jssp pages run in a
 * script engine, /sys endpoints, files under the data directory's public_html, or class-path
 * resources under webconsole. Authentication is HTTP Basic, with a fallback for local requests
 * that uses Helper's current user bean. Auth failures become 401 responses with a Basic challenge;
 * other failures become 200 plain-text messages. The loopback flag is a per-thread value set and
 * cleared around each request, and checkAuthorization reads it.
 */
package obtenia.wui;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import obtenia.biz.AuthAndAcl;
import obtenia.dao.LogoBean;
import obtenia.dao.LogoFactoryCache;
import obtenia.dao.UserBean;
import obtenia.util.Helper;
import obtenia.util.JsspCompiler;
import obtenia.util.ObteniaCfg;

import org.json.JSONObject;

public class ObteniaWebApp extends JabaWebApp {

    private static Logger log = Logger.getLogger(ObteniaWebApp.class.getName());
    public static final String WEB_DIR = "webconsole";
    public static final String MIME_PLAINTEXT = "text/plain";
    /**
     * The same application object is bound into every jssp page this instance runs.
     */
    JabaWebApp.MyApplication application = new JabaWebApp.MyApplication();
    // /sys/logo/<logo_key>
    private static Pattern logoPattern = Pattern.compile("^/sys/logo/(\\d+).*", Pattern.CASE_INSENSITIVE);
    /**
     * For the thread handling the current request, holds whether the remote address is loopback;
     * it is null whenever doRequest is not running on that thread.
     */
    private static final ThreadLocal<Boolean> loopbackRequest = new ThreadLocal<Boolean>();

    public ObteniaWebApp() throws Exception {
    }

    /**
     * @see JabaWebApp.doRequest
     */
    @Override
    public void doRequest(HttpExchange exchange, Map<String, String> this_request_hs, Map<String, String> param_map) throws Exception {
        String path = exchange.getRequestURI().getPath();
        // Must be set before serve runs, because checkAuthorization reads it when accepting local
        // requests without credentials.
        loopbackRequest.set(exchange.getRemoteAddress().getAddress().isLoopbackAddress());
        try {
            serve(path, this_request_hs, param_map).output_stream(exchange);
        } finally {
            // Cleared in finally so a reused thread never carries the flag into a later request.
            loopbackRequest.remove();
        }
    }

    /** 
     * If the system cannot authenticate, return 401. 
     * This will allow the browser to present a password dialog.
     * Then it can retry the request with authentication.
     */
    public WebResponse serve(String path,
            Map<String, String> this_request_hs,
            Map<String, String> param_map) {
        log.fine("serve  '" + path + "'");
        UserBean authUserBean = null;
        try {
            // /sms, /pub and /sys/ allow anonymous access
            if (!path.startsWith("/sms")
                    && !path.startsWith("/pub")
                    && !path.startsWith("/sys/")) {
                // Every other path needs an authenticated user whose ACL allows the path. A
                // failure in either step lands in the catch below and becomes a 401, so
                // authUserBean stays null only for the anonymous prefixes.
                authUserBean = checkAuthorization(this_request_hs);
                if (!AuthAndAcl.isUrlAllowed(authUserBean, path)) {
                    throw new Exception("no permission");
                }
            }
        } catch (Exception ex) {
            log.warning("force UNAUTHORIZED due to " + ex);
            WebResponse resp = new WebResponse(401, MIME_PLAINTEXT, "Inserisci un utente con un profilo ObteNia valido per questa sezione");
            resp.addHeader("WWW-Authenticate", "Basic realm=\"ObteNia realm\"");
            return resp;
        }


        try {
            // The order of these checks matters. The soldout image route comes first, and any path
            // ending in .jssp runs as a page even under /sys/ or /public_html/.
            if (path.startsWith("/reports/soldout.png")) {
                return serveSoldout(path, this_request_hs, param_map);
            }

            if (path.endsWith(".jssp")) {
                return serveJssp(path, this_request_hs, param_map, authUserBean);
            }

            if (path.startsWith("/sys/")) {
                return serveSys(path, this_request_hs, param_map);
            }

            if (path.startsWith("/public_html/")) {
                // The path is appended to the data directory, and both sides are then
                // canonicalised. For example, /public_html/../x.txt resolves outside public_html
                // and gets a 404.
                String pubFilePath = Helper.singleton().obteniaCfg.data_dir + path;
                File pubDir = new File(Helper.singleton().obteniaCfg.data_dir + "/public_html");
                if (!isInsideDir(pubDir, new File(pubFilePath))) {
                    return (new WebResponse(404, MIME_PLAINTEXT, "Error 404, file not found."));
                }
                return servePubFile(pubFilePath);
            }

            return serveResource(path, this_request_hs, param_map, authUserBean);
        } catch (JabaAuthException ex) {
            log.warning("force UNAUTHORIZED due to " + ex);
            WebResponse resp = new WebResponse(401, MIME_PLAINTEXT, "Inserisci un utente con un profilo ObteNia valido per questa sezione");
            resp.addHeader("WWW-Authenticate", "Basic realm=\"ObteNia realm\"");
            return resp;
        } catch (JabaDemoException ex) {
            // Licence-limited features answer with status 200 and an explanatory message rather
            // than an error status.
            return new WebResponse(200, MIME_PLAINTEXT, "Funzione limitata o non disponibile con questa LICENZA, registra ObteNia");
        } catch (Exception e) {
            log.log(Level.WARNING, "exception", e);
            // Any other failure also answers 200, with the exception message in the body.
            return new WebResponse(200, MIME_PLAINTEXT, "SERVER INTERNAL ERROR: Exception: " + e.getMessage());
        }
    }

    //
    // WEBSERVER SECURITY
    //
    /**
     * @param this_request_hs
     * @return the authenticated user
     * @throws Exception if no user can be authorized
     */
    private UserBean checkAuthorization(Map<String, String> this_request_hs) throws Exception {
        UserBean authUserBean = null;

        // simple Basic Authentication with password...
        String[] up_parts = decode_basic_authentication(this_request_hs);
        // With Basic credentials, the user is whatever AuthAndAcl.userLogon returns for the
        // decoded user and password.
        if (up_parts != null) {
            authUserBean = AuthAndAcl.userLogon(up_parts[0], up_parts[1]);
        } else {
            // accept local requests addressed to the local host
            String myhost = "" + this_request_hs.get("host");
            myhost = myhost.replaceFirst(":.*", "");
            myhost = myhost.toLowerCase();
            log.fine("myhost=" + myhost);
            // The test is !FALSE.equals, so a null flag, as when serve is called outside
            // doRequest, counts as local; only a known non-loopback connection is refused.
            if ((myhost.equals("127.0.0.1") || myhost.equals("localhost")) && !Boolean.FALSE.equals(loopbackRequest.get())) {
                // Helper's current user bean becomes the authenticated user; if there is none, the
                // request is refused like any other unauthenticated one.
                authUserBean = Helper.singleton().getCurrentUserBean();
                if(authUserBean == null){
                    throw new Exception("authorization is null");
                }
            }
            else{
                throw new Exception("authorization is null");
            }
        }
        return authUserBean;
    }

    /**
     * Compares canonical paths, so .. segments and links are resolved first. A separator is
     * appended to the base so that a sibling such as public_html2 does not match by prefix; the
     * base directory itself does not count as inside.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String base = baseDir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(basePrefix);
    }

    /**
     * Dump all cgi variables..
     * @param param_map
     */
    private void log_dump_prop(Map<String, String> param_map) {
        //  scan_hashmap...
        for (String key : param_map.keySet()) {
            // Each request parameter is logged with its value at info level.
            String val = param_map.get(key);
            log.info(">>> " + key + "=" + val);
        }
    }
    
    //
    // GET GRAPH PHASE
    //
    private WebResponse serveSoldout(String path, Map<String, String> this_request_hs, Map<String, String> param_map) throws Exception {
        // The cast requires compose_soldout to leave a ByteArrayOutputStream under graphPngStream.
        // Its bytes are copied into a new stream and sent with length -1.
        java.util.HashMap dmap = new java.util.HashMap();
        new SoldoutGraph().compose_soldout(dmap, param_map);
        ByteArrayOutputStream bio = (ByteArrayOutputStream) dmap.get("graphPngStream");
        //
        return new WebResponse(200, MIME_TYPES.get("png"), new ByteArrayInputStream(bio.toByteArray()), -1L);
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
    // GET JSSP PHASE
    private WebResponse serveJssp(String path, Map<String, String> this_request_hs, Map<String, String> param_map, UserBean authUserBean) throws Exception {
        log.info("serveJssp '" + path + "'");
        // The page is read from webconsole plus the request path and compiled into script code
        // whose text output goes through out.print, so the out object bound below collects the
        // page body.
        log.fine("param_map  '" + param_map + "'");
        //
        // read and compile the jssp file
        String jsCode = new JsspCompiler().readAndCompile(WEB_DIR + path, "out.print");

        // initialize javascript engine
        ScriptEngineManager manager = new ScriptEngineManager();
        // A new engine is made per request, so script globals do not survive between pages; only
        // the shared application object is the same each time.
        ScriptEngine engine = manager.getEngineByName("js");
        // exports
        engine.put("log", log);
        MyOut out = new MyOut();
        engine.put("out", out);
        MyResponse response = new MyResponse();
        engine.put("response", response);
        engine.put("request", new MyRequest(this_request_hs, param_map, authUserBean));
        engine.put("application", application);
        // Only these two pages get data built in Java before the script runs, exposed as dmap.
        // Menu errors do not stop the page here, because compose stores them in dmap under result.
        if (path.startsWith("/menu/menu.jssp")) {
            HashMap dmap = new HashMap();
            new Menu().compose(dmap, param_map);
            // put the data map into the context
            engine.put("dmap", dmap);
        } else if (path.startsWith("/reports/soldout.jssp")) {
            HashMap dmap = new HashMap();
            new Soldout().compose_soldout(dmap, param_map);
            // put the data map into the context
            engine.put("dmap", dmap);
        }

        // execute jssp
        try {
            // Any exception from evaluation is translated below before it reaches serve.
            engine.eval(jsCode);
        } catch (Exception ex) {
            //
            if (ex instanceof ScriptException) {
                // These checks work on the exception's text. For these three kinds of error, the
                // compiled script is logged with 1-based line numbers so the reported line can be
                // found.
                String js_ex_str = ex.toString();
                if (js_ex_str.indexOf("EcmaError") != -1
                        || js_ex_str.indexOf("syntax error") != -1
                        || js_ex_str.indexOf("ReferenceError") != -1) {
                    StringBuffer sb = new StringBuffer();
                    String[] jsCode_lines = jsCode.split("\n");
                    for (int i = 0; i < jsCode_lines.length; i++) {
                        sb.append("" + (i + 1) + ":\t" + jsCode_lines[i] + "\n");
                    }
                    log.info("js script:====\n" + sb);
                }
                // Auth and licence exceptions thrown inside a script are recognised by class name
                // in the text and rethrown as new exceptions, so serve answers with a 401 or the
                // licence message.
                if (js_ex_str.indexOf("JabaAuthException") != -1) {
                    throw new JabaAuthException();
                } else if (js_ex_str.indexOf("JabaDemoException") != -1) {
                    throw new JabaDemoException();
                }

                // strip all generic java
                log.warning("eval exc=" + js_ex_str);
                // Package-qualified Java names are removed before the message reaches the client.
                // For example, "javax.script.ScriptException: x" becomes "x" after the trim.
                js_ex_str = js_ex_str.replaceAll("(java|javax|sun)\\.\\S+", "");
                js_ex_str = js_ex_str.replaceAll("..Unknown source.*", ""); // tipicamente all'interno di javax.ScriptException
                js_ex_str = js_ex_str.trim();
                throw new Exception(js_ex_str);
            } else {
                throw ex;
            }
        }

        WebResponse websponse;
        // When out.bos is set, its bytes form the body and out.length() gives the length;
        // otherwise out's text is sent. Status and content type are whatever the script left on
        // response.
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

    private WebResponse serveSys(String path, Map<String, String> this_request_hs, Map<String, String> param_map) throws Exception {
        // /sys/reg, /sys/login_json and /sys/srv_shutdown are exact matches. Any other /sys/ path
        // tries the logo pattern, then the client gif, then sysMap.
        if (path.equals("/sys/reg")) {
            // capability is required. A missing or non-numeric value throws, and serve turns that
            // into an internal-error message.
            int capability = new Integer(param_map.get("capability")).intValue();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            Date dataOff = null;
            // date_off is optional: absent or empty leaves it null, otherwise it must parse as
            // day/month/year in the given pattern.
            if (param_map.get("date_off") != null && (!param_map.get("date_off").equals(""))) {
                dataOff = sdf.parse(param_map.get("date_off"));
            }
            ObteniaCfg obteniaCfg = Helper.singleton().obteniaCfg;
            String registerKey = ObteniaCfg.computeRegistrationKey(param_map.get("secret"), param_map.get("name"), capability, dataOff);

            return new WebResponse(200, MIME_PLAINTEXT,
                    "[" + registerKey + "]");
        }
        //
        // serve_sys_login_json from_jsp
        //
        else if (path.equals("/sys/login_json")) {
            // This endpoint and the shutdown one call checkAuthorization themselves, because serve
            // skips the access check for /sys/ paths.
            String jsonStr = serve_sys_login_json(path, this_request_hs, param_map);
            return new WebResponse(200, MIME_PLAINTEXT, jsonStr);
        }
        //
        // serve_sys_srv_shutdown from_jsp
        //
        else if (path.equals("/sys/srv_shutdown")) {
            String jsonStr = serve_sys_srv_shutdown(path, this_request_hs, param_map);
            return new WebResponse(200, MIME_PLAINTEXT, jsonStr);
        } // /sys/logo/
        else {
            Matcher mLogo = logoPattern.matcher(path);
            if (mLogo.matches()) {
                String logo_key = mLogo.group(1);
                // The captured digits are parsed as an Integer. A number too large for int throws
                // and becomes an internal-error message rather than a 404.
                LogoBean logo = LogoFactoryCache.singleton().getLogoBean(new Integer(logo_key));
                if (logo == null) {
                    return (new WebResponse(404, MIME_PLAINTEXT, "Error 404, file not found."));
                } else {
                    // The MIME type comes from the stored logo's file name, not from the request
                    // path.
                    String mimeType = this.getMime(logo.getLogo_Name());
                    byte[] logo_blob = logo.getLogo_Bytes();
                    InputStream logo_is = new ByteArrayInputStream(logo_blob);
                    if (logo_is != null) {
                        WebResponse websponse = new WebResponse(200, mimeType, logo_is, logo_blob.length);
                        //
                        return websponse;
                    } else {
                        return (new WebResponse(404, MIME_PLAINTEXT, "Error 404, file not found."));
                    }
                }
            } else if (path.equals("/sys/obtenia-client.gif")) {
                String relFileName = "img/obtenia-client.gif";
                // Read from the class path, not through sysMap.
                InputStream is = this.getClass().getClassLoader().getResourceAsStream(relFileName);
                if (is == null) {
                    return (new WebResponse(404, MIME_PLAINTEXT, "Error 404, file not found."));
                } else {
                    WebResponse websponse = new WebResponse(200, this.getMime(path), is, (long) -1);
                    return websponse;
                }
            } else {
                // Remaining /sys/ paths must be keys of sysMap, which gives the file path to send.
                // An unknown key throws, so serve answers with an internal-error message rather
                // than a 404.
                String filePath = sysMap.get(path);
                log.fine("sys map " + path + " to file " + filePath);
                if (filePath == null) {
                    throw new Exception("File " + path + " not found");
                } else {
                    File file = new File(filePath);
                    FileInputStream is = new FileInputStream(file);
                    WebResponse websponse = new WebResponse(200, getMime(filePath), is, file.length());
                    log.fine("Last-Modified " + new Date(file.lastModified()));
                    // Date is the current time and Last-Modified is the file's modification time,
                    // both in Date.toString form.
                    websponse.addHeader("Date", "" + new Date());
                    websponse.addHeader("Last-Modified", "" + new Date(file.lastModified()));
                    return websponse;
                }
            }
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
    // GET FILE PHASE
    private WebResponse serveResource(String path, Map<String, String> this_request_hs, Map<String, String> param_map, UserBean authUserBean) throws Exception {
        log.fine("serveResource " + WEB_DIR + path);
        //
        // call index.jssp if no filename specified
        //
        if (path.equals("") || path.endsWith("/")) {
            // An empty path or one ending in / runs that directory's index.jssp, so /reports/ runs
            // /reports/index.jssp.
            return (serveJssp(path + "index.jssp", this_request_hs, param_map, authUserBean));
        } else {

            // load the resource from class loader
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(WEB_DIR + path);
            // Other paths are read from the class path under webconsole and sent with length -1.
            if (is == null) {
                return (new WebResponse(404, MIME_PLAINTEXT, "Error 404, file not found."));
            } else {
                WebResponse websponse = new WebResponse(200, getMime(path), is, (long) -1);
                return websponse;
            }

        }
    }

    /**
     * servePubFile
     * @param filePath 	full file name
     * @return
     * @throws Exception
     */
    // GET FILE PHASE
    private WebResponse servePubFile(String filePath) throws Exception {
        log.fine("servePubFile " + filePath);
        File file = new File(filePath);
        // Directories and missing files get a 404 before any stream is opened.
        if (!file.isFile()) {
            return (new WebResponse(404, MIME_PLAINTEXT, "Error 404, file not found."));
        }
        FileInputStream fip = new FileInputStream(file);
        if (fip == null) {
            return (new WebResponse(404, MIME_PLAINTEXT, "Error 404, file not found."));
        } else {
            WebResponse websponse = new WebResponse(200, getMime(filePath), fip, file.length());
            return websponse;
        }

    }

    /**
     * Authenticates the caller, which throws if that fails, and returns a JSON object with the
     * database host, port, password and a version label.
     */
    private String serve_sys_login_json(String path, Map<String, String> httpInHeaderMap, Map<String, String> param_map) throws Exception {
        log.info("serve_sys_login_json");

        // simple Basic Authentication with password...
        UserBean authUserBean = checkAuthorization(httpInHeaderMap);

        // handle
        JSONObject wcfg_json = new JSONObject();

        // InputHeader like (host: 127.0.0.1:6061)
        String my_inner_host = httpInHeaderMap.get("host");
        // With no Host header, the configured db_server is used instead of the host the client
        // used to reach this server.
        if (my_inner_host == null || my_inner_host.equals("")) {
            my_inner_host = Helper.singleton().obteniaCfg.db_server;
        } else {
            // strip port from "127.0.0.1:6061" -> "127.0.0.1"
            my_inner_host = (my_inner_host).replaceFirst(":.*$", "");
        }
        wcfg_json.put("wcfg.db_server", my_inner_host);
        wcfg_json.put("wcfg.db_port", Helper.singleton().obteniaCfg.db_port);
        wcfg_json.put("wcfg.db_password", Helper.singleton().obteniaCfg.db_password);
        wcfg_json.put("wcfg.obtenia_version", "ObteNia 2.4.0");
        return wcfg_json.toString();
    }

    //
    // serve_sys_srv_shutdown from_jsp
    //
    private String serve_sys_srv_shutdown(String path, Map<String, String> httpInHeaderMap, Map<String, String> param_map) throws Exception {
        log.info("serve_sys_srv_shutdown");
        // Also requires the database-shutdown GUI permission; without it, the JabaAuthException
        // becomes a 401.
        UserBean authUserBean = checkAuthorization(httpInHeaderMap);
        if (!AuthAndAcl.isGuiAllowed(AuthAndAcl.GUI_UTILS_DBSHUTDOWN, authUserBean)) {
            throw new JabaAuthException();
        }
        JSONObject wcfg_json = new JSONObject();
        // InputHeader like (host: 127.0.0.1:6061)
        String my_inner_host = httpInHeaderMap.get("host");
        if (my_inner_host == null || my_inner_host.equals("")) {
            my_inner_host = Helper.singleton().obteniaCfg.db_server;
        } else {
            //
            // strip port from "127.0.0.1:6061" -> "127.0.0.1"
            my_inner_host = (my_inner_host).replaceFirst(":.*$", "");
        }

        // okkio che l'exit prima del return non fa uscire nessun nessaggio di ritorno
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Runs on its own thread after a one-second delay so the OK reply can be sent
                    // first. It then calls shutdown_obtenia, waits another second, and calls
                    // System.exit(0) even if the shutdown threw.
                    Thread.sleep(1000);
                    Helper.singleton().shutdown_obtenia();
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    System.err.print("EXC " + ex);
                }
                System.exit(0);
            }
        }).start();

        wcfg_json.put("result", "OK");

        return wcfg_json.toString();
    }
}
