/*
 * Serves an application over the JDK built-in HTTP server. startWebApp binds one subclass instance
 * to the root context, and handle turns each GET or POST into a header map with lowercase keys and
 * a decoded parameter map, then passes both to the subclass's doRequest. For POST, parameters from
 * the URL query are read first and those from the body second, so body values win when a name
 * appears in both. Any exception raised while parsing or inside doRequest becomes a plain-text 400
 * reply, and other methods get 405. The output helpers write a whole string or byte array as the
 * reply, and nested classes hold the request, response, output and application objects given to
 * jssp pages.
 */
package obtenia.wui;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.iharder.Base64;

import obtenia.dao.UserBean;

/**
 * Subclasses implement doRequest only; request parsing, error replies, the MIME table and the
 * output helpers are shared here.
 */
public abstract class JabaWebApp implements HttpHandler  {

        static Logger log=Logger.getLogger(JabaWebApp.class.getName()) ; 
        
        /**
         * Passed to HttpServer.create as the backlog, which is the number of pending TCP
         * connections the socket queues before it refuses new ones.
         */
        private static final int BACKLOGS_MAX_NUMBER_OF_INCOMING_TCP_CONNECTIONS = 5;
        public  static final String CHARACTER_ENCODING = "UTF-8" ;
        
        /**
         * Binds the wildcard address on port and routes every path to wa through the single "/"
         * context. No executor is set, so the server's default executor runs handlers on its own
         * dispatcher thread, one exchange at a time. Throws if the port cannot be bound.
         */
        public static void startWebApp(int port,JabaWebApp wa) throws Exception {
                HttpServer server = HttpServer.create(new InetSocketAddress(port), 
                        BACKLOGS_MAX_NUMBER_OF_INCOMING_TCP_CONNECTIONS);
                server.createContext("/", wa );
                server.start();
        }
        
        /**
         * Called by handle once per GET or POST with the header map (lowercase names, first value
         * only) and the parameter map. The implementation sends the reply through http_exc itself,
         * for example with outputText2 or outputRaw. If it throws, handle logs the exception and
         * replies 400.
         */
        public abstract void doRequest(
                        HttpExchange http_exc 
                        ,Map<String,String> http_head
                        ,Map<String,String> http_params) throws Exception;

        /**
         * Dispatches on the method name, compared case-insensitively. Each branch builds fresh
         * maps per exchange, so no request state is shared between exchanges.
         */
        public void handle(HttpExchange http_exc) throws  IOException {
                
                try 
                {
                    String path, query ;
                    
                    //
                    // GET
                    //
                    if ("GET".equalsIgnoreCase(http_exc.getRequestMethod())) 
                    {
                        // NB !! QUI CHE FACCIO ?? SE URLDECODE INTERVIENE TROPPO  viene incasinato il giro con la callback di JQuery !!!
                        query = http_exc.getRequestURI().getQuery();
                        path = http_exc.getRequestURI().getPath();
                        // Headers go through parse_header_map so that doRequest can look names up
                        // in lowercase, for example "authorization" for
                        // decode_basic_authentication.
                        Map<String,String> headerMap = parse_header_map(http_exc) ; 
                        Map<String,String> paramMap = new  HashMap<String,String>();
                        // The raw query is still percent-encoded here and is split and decoded by
                        // parseQueryString. A URL without a query leaves paramMap empty.
                        parseQueryString(((HashMap<String, String>)paramMap),query);
                        
                        doRequest(http_exc , headerMap, paramMap);
                        
 
                    } 
                    
                    //
                    // POST
                    //
                    else if ("POST".equalsIgnoreCase(http_exc.getRequestMethod())) 
                    {
                        
                        query = http_exc.getRequestURI().getQuery();
                        path = http_exc.getRequestURI().getPath();
                        
                        Map<String,String> headerMap = parse_header_map(http_exc) ; 
                        Map<String,String> paramMap = new  HashMap<String,String>();
                        
                        parseQueryString(((HashMap<String, String>)paramMap),query);
                        
                        // .. parametri post nel corpo della richiesta ..
                        String bodystr=read_post_request(http_exc) ;
                        
                        // The body is parsed after the query string, so for ?a=1 with body a=2 the
                        // map holds a=2. The body is read as form-encoded text whatever its
                        // Content-Type says.
                        parseQueryString(((HashMap<String, String>)paramMap),bodystr);
                        
                        doRequest( http_exc , headerMap , paramMap );
                    }                    
                    
                    //
                    // ERROR
                    //
                    else 
                    {
                        // Methods other than GET and POST, such as HEAD or PUT, are logged and
                        // answered with 405 and this message as plain text.
                        String errmess = String.format("Unsupported http method %s",http_exc.getRequestMethod() );
                        log.log(Level.SEVERE,errmess);
                        outputText(http_exc, 405,  errmess );
                    }                    
                    
                    
               }
               catch (Exception ex) {
                    // The reply body is the exception's toString behind "ex=", for example
                    // "ex=java.lang.IllegalArgumentException: ...", sent with status 400.
                    String str="ex="+ex ; 
                    log.log(Level.SEVERE,str,ex);
                    outputText(http_exc, 400,  str );
               }
        }
        /**
         * Builds a map from each header name, lowercased, to its value. Only the first value of a
         * repeated header is kept. The lookup with the lowercased name still finds the value
         * because Headers compares names case-insensitively.
         */
        private Map<String,String> parse_header_map(final HttpExchange http_exc) throws Exception 
        {
            Headers requestHeaders = http_exc.getRequestHeaders();

            Map<String, String> headerMap = new HashMap<String, String>();
            for(Iterator<String> it=requestHeaders.keySet().iterator(); it.hasNext();) {
                String header_name  = ((String) it.next()).toLowerCase() ; 
                String header_value = requestHeaders.getFirst(header_name);
                headerMap.put(header_name, header_value );
                log.fine("requestHeaders "+header_name+"="+header_value);
            }
            return headerMap;
        }
        /**
         * Adds each name=value pair of a form-encoded string to paramMap, URL-decoding both parts
         * with UTF-8, so '+' becomes a space and %41 becomes 'A'. A repeated name keeps its last
         * value. A null or empty input adds nothing. A malformed escape such as %zz makes
         * URLDecoder throw, and handle turns that into a 400.
         */
        private void parseQueryString(HashMap<String,String> paramMap, String queryString) throws Exception {

                if (queryString == null || queryString.equals(""))
                        return; 
                // StringTokenizer skips empty tokens, so "a=1&&b=2" yields only a and b. A pair
                // "x" with no '=' maps x to the empty string. For "a=b=c" the key is a and the
                // value is b, because only the first two '='-separated tokens are read.
                StringTokenizer st = new StringTokenizer(queryString, "&");
                while (st.hasMoreTokens()) {
                        StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");
                        String key = st2.nextToken();
                        String val="";
                        if (st2.hasMoreTokens()) val = st2.nextToken();
                        paramMap.put(URLDecoder.decode(key, CHARACTER_ENCODING), URLDecoder.decode(val, CHARACTER_ENCODING));
                }
        }

        /**
         * Plain lookup in the map that doRequest received; returns null when the name is absent.
         */
        protected String getParameter(final Map<String,String> paramMap,String name) {
                return paramMap.get(name);
        }

 
        /**
         * Decodes the whole request body as UTF-8, reading one character at a time through the
         * buffered reader, keeps it all in memory and closes the stream at the end.
         */
        private String read_post_request(final HttpExchange http_exc) throws Exception {
            BufferedReader br = new BufferedReader(new InputStreamReader(http_exc.getRequestBody(),CHARACTER_ENCODING));
            int i;
            char c;
            StringBuilder json = new StringBuilder(512);
            while((i = br.read()) != -1){
                    c = (char) i;
                    json.append(c);
            }
            br.close();
            return json.toString();
        }

                /**
                 * Compiled on first use by decode_basic_authentication and reused after that.
                 */
                private static Pattern basicPattern = null ; 
                /**
                 * Returns the Basic credentials from the authorization header as {user, password}.
                 * Returns null when the header is missing, is not Basic, or fails to decode.
                 */
                public static String[] decode_basic_authentication(final Map<String,String> headerMap) 
                {
                        try {
                                String ba = headerMap.get("authorization");
                                if(ba==null) return null ;
                                if (basicPattern == null) basicPattern = Pattern.compile("^Basic (\\S+)", Pattern.CASE_INSENSITIVE);
                                Matcher matcher = basicPattern.matcher(ba);
                                // matches requires the whole header value to fit the pattern, so
                                // "Basic abc def", which has a space inside the token, is
                                // rejected.
                                if (!matcher.matches()) return null ; 
                                String base64 = matcher.group(1);
                                byte[] decoded = Base64.decode(base64.getBytes());
                                // new String(bytes) uses the platform default charset, not
                                // CHARACTER_ENCODING.
                                String decodedStr = new String(decoded);
                                // A limit of 2 splits at the first colon only: "bob:a:b" gives
                                // {"bob","a:b"}. A string without a colon gives a one-element
                                // array, so callers need to check the length.
                                return decodedStr.split(":", 2);
                        } catch(Exception ex) { return null ; }
                }
        



        /**
         * Sends mesg as the full reply via outputText2. The three wrappers differ only in the
         * content type they pass.
         */
        protected void outputText(final HttpExchange http_exc,int rcode ,String mesg) throws IOException {
            outputText2(http_exc,  rcode ,  mesg,  "text/plain");
        }
        protected void outputHtml(final HttpExchange http_exc,int rcode,String mesg) throws IOException {
            outputText2(http_exc,  rcode ,  mesg,  "text/html");
        }
        protected void outputJavascript(final HttpExchange http_exc,int rcode  ,String mesg) throws IOException {
            outputText2(http_exc,  rcode ,  mesg,  "text/javascript");
        }
        /**
         * Sets the content type with the UTF-8 charset, asks the client to close the connection
         * and turns off the browser XSS filter. It then sends the status and body in one go. An
         * exchange's headers can be sent only once, so this has to be the only reply for http_exc.
         */
        protected void outputText2(final HttpExchange http_exc, int rcode , String mesg, String content_type) throws IOException {

                Headers responseHeaders = http_exc.getResponseHeaders();
                responseHeaders.set("Content-Type", content_type+"; charset="+CHARACTER_ENCODING);            
                responseHeaders.set("Connection", "close");
                responseHeaders.set("X-XSS-Protection", "0");
                byte data[] = mesg.getBytes(CHARACTER_ENCODING);
                // The length is the UTF-8 byte count, not mesg.length(): "è" is one char but two
                // bytes. An empty mesg gives 0, which sendResponseHeaders treats as an unknown
                // length, so the reply is sent with chunked encoding.
                http_exc.sendResponseHeaders(rcode, data.length);
                OutputStream os = http_exc.getResponseBody();
                os.write(data);
                os.close();
        }
        /**
         * Writes data as the body without touching the headers, so the caller sets Content-Type
         * beforehand if one is wanted.
         */
        protected void outputRaw(final HttpExchange http_exc,int http_status,  byte[] data) throws IOException {

                http_exc.sendResponseHeaders(http_status, data.length);
                OutputStream os = http_exc.getResponseBody();
                os.write(data);
                os.close();
        }

        //
        // MIME
        //
        /**
         * Content types by lowercase file extension, without the dot.
         */
        public static final Map<String,String> MIME_TYPES = new HashMap<String,String>();
        static {
                MIME_TYPES.put("html", "text/html");
                MIME_TYPES.put("htm",  "text/html");
                MIME_TYPES.put("jssp", "text/html");
                MIME_TYPES.put("txt",  "text/plain");
                MIME_TYPES.put("css",  "text/css");
                MIME_TYPES.put("js",   "text/javascript");
                MIME_TYPES.put("json", "application/json");
                MIME_TYPES.put("xml",  "text/xml");
                MIME_TYPES.put("png",  "image/png");
                MIME_TYPES.put("gif",  "image/gif");
                MIME_TYPES.put("jpg",  "image/jpeg");
                MIME_TYPES.put("jpeg", "image/jpeg");
                MIME_TYPES.put("ico",  "image/x-icon");
                MIME_TYPES.put("svg",  "image/svg+xml");
                MIME_TYPES.put("pdf",  "application/pdf");
                MIME_TYPES.put("zip",  "application/zip");
        }

        /**
         * Paths under /sys/ served from a file on disk: request path -> file path. Empty unless a
         * subclass fills it.
         */
        protected final Map<String,String> sysMap = new HashMap<String,String>();

        /**
         * Content type from the extension of a path or file name, "application/octet-stream" when
         * unknown.
         */
        public String getMime(String path) {
                // Takes the text after the last dot: "/img/Logo.PNG" gives "png" and so image/png.
                // Without a dot, lastIndexOf returns -1 and the whole path is looked up, so
                // "README" falls to the default. A dot in a directory name, as in "/v1.2/file",
                // yields "2/file", which is also unknown.
                if (path == null) return "application/octet-stream";
                String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
                String mime = MIME_TYPES.get(ext);
                return mime == null ? "application/octet-stream" : mime;
        }

        //
        // Oggetti esportati alle pagine jssp: request, response, out, application
        //
        /**
         * Request seen by a jssp page: header names are lowercase, as parse_header_map gives them.
         */
        public static class MyRequest {
                /**
                 * These maps and the user are held by reference as given; they are not copied.
                 */
                final Map<String,String> header_map;
                final Map<String,String> param_map;
                final UserBean user;

                public MyRequest(Map<String,String> header_map, Map<String,String> param_map, UserBean user) {
                        this.header_map = header_map;
                        this.param_map = param_map;
                        this.user = user;
                }
                public String getParameter(String name) { return param_map.get(name); }
                public Map<String,String> getParameterMap() { return param_map; }
                /** authenticated user, null when the page needs none */
                public UserBean getUser() { return user; }
        }

        /**
         * Status, content type and headers a jssp page sets; the web app copies them into its
         * WebResponse.
         */
        public static class MyResponse {
                /**
                 * Defaults apply when the page sets nothing: status 200 and content type
                 * text/html.
                 */
                int status = 200;
                String contentType = "text/html";
                final Map<String,String> header_map = new HashMap<String,String>();

                public void setStatus(int status) { this.status = status; }
                public void setContentType(String contentType) { this.contentType = contentType; }
                /**
                 * A second call with the same name replaces the earlier value.
                 */
                public void setHeader(String name, String value) { header_map.put(name, value); }
        }

        /**
         * Body written by a jssp page with print; bos, when set, holds a binary body.
         */
        public static class MyOut {
                final StringBuilder sb = new StringBuilder();
                /**
                 * Null means the body is text collected in sb.
                 */
                ByteArrayOutputStream bos = null;

                public void print(String s) throws IOException {
                        // Once bos is set, text goes there as UTF-8 bytes instead of into sb.
                        // String.valueOf turns null into "null", the same text that sb.append
                        // produces for null.
                        if (bos != null) bos.write(String.valueOf(s).getBytes(CHARACTER_ENCODING));
                        else sb.append(s);
                }
                /** byte length of the body */
                public long length() throws IOException {
                        // Returns the UTF-8 byte count of the text body, so "àb" gives 3, or the
                        // size of bos when bos is set.
                        return bos != null ? bos.size() : sb.toString().getBytes(CHARACTER_ENCODING).length;
                }
                /**
                 * Returns only the text collected in sb; bytes written to bos are not included.
                 */
                @Override
                public String toString() { return sb.toString(); }
        }

        /**
         * Shared by all the requests of one web app.
         */
        public static class MyApplication {
        }

}//JabaWebApp
