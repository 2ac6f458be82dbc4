/*
 * Holds one reply and writes it to an HttpExchange in output_stream. The body is either an
 * in-memory string or an InputStream with an optional length, and extra headers can be added.
 * Headers from addHeader are copied first, then the body goes out through output_data_txt or
 * output_data_stream. Each of these sets Content-Type, Connection: close and the length before
 * writing and closing the response body.
 */
package obtenia.wui;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public final class WebResponse {

	private static Logger log=Logger.getLogger(WebResponse.class.getName()) ; 
        public static final String CHARACTER_ENCODING = "UTF-8" ;
	/**
	 * Header map keys are unique, so several cookies are stored under names that start with this
	 * prefix and differ in their suffix. output_stream sends each value as its own Set-Cookie
	 * header.
	 */
	public static final String SET_COOKIE_PREFIX = "Set-Cookie#" ; 
	
	int    http_stus   = HttpURLConnection.HTTP_OK ; 
	InputStream	data_stream = null ;
	/**
	 * -1 means the length is unknown, and output_data_stream then buffers the stream to measure
	 * it.
	 */
	long		data_size	= -1;
	String		data_txt = null ; 
	String		mime_type= null ;
        Map<String, String> header_map = new HashMap<String, String>();
	
	/**
	 * Builds a stream body. aDataSize is the exact byte count to announce, or -1 when it is
	 * unknown.
	 */
	public WebResponse(int aHttpStus,String aMimeType ,  InputStream aDataStream,long aDataSize) {
		http_stus 	= aHttpStus ; 
		mime_type 	= aMimeType ;
		data_stream = aDataStream ;
		data_size	= aDataSize ; 
	}
	/**
	 * Builds a text body, which is sent as UTF-8 bytes.
	 */
	public WebResponse(int aHttpStus,String aMimeType ,  String aDataString) {
		http_stus 	= aHttpStus ; 
		mime_type 	= aMimeType ;
		data_txt = aDataString ;
	}
	/**
	 * Adding the same name twice keeps only the last value.
	 */
	public void addHeader(String aName,String aVale) { 
		header_map.put(aName, aVale);
	}
	
	public void output_stream(final HttpExchange http_exc) throws IOException
        {
            Headers responseHeaders = http_exc.getResponseHeaders();
            
            // add appends to whatever the exchange already holds, so headers set earlier elsewhere
            // are kept alongside these.
            for(String k : header_map.keySet())
            {
                if( k.startsWith(SET_COOKIE_PREFIX) ) {
                    log.info("Set-Cookie "+header_map.get(k));
                    responseHeaders.add("Set-Cookie",header_map.get(k) ) ;
                }
                else
                {
                    responseHeaders.add(k,header_map.get(k)) ;
                }
            }
            
            // A stream body takes precedence, and data_txt is used only when no stream was given.
            if(this.data_stream!=null) output_data_stream(http_exc, this.http_stus ,this.data_stream, this.mime_type ,this. data_size) ;
            else                       output_data_txt(http_exc, this.http_stus ,this.data_txt  ,this.mime_type) ; 
	}	
	
        /**
         * Sends mesg as UTF-8. A null content_type leaves Content-Type unset. Any type containing
         * "text/" gets the charset appended, as in "text/css; charset=UTF-8", while "image/png" is
         * set as given.
         */
        private void output_data_txt(final HttpExchange http_exc,int rcode , String mesg, String content_type) throws IOException {

                Headers responseHeaders = http_exc.getResponseHeaders();
                if(content_type!=null) 
                {
                    if( content_type.indexOf("text/")!=-1 ) responseHeaders.set("Content-Type", content_type+"; charset="+CHARACTER_ENCODING);            
                    else                                    responseHeaders.set("Content-Type", content_type );
                }
                responseHeaders.set("Connection", "close");
                byte data[] = mesg.getBytes(CHARACTER_ENCODING);
                long ldata = data.length ; 
                // An empty mesg gives length 0, which sendResponseHeaders treats as an unknown
                // length, so the reply is sent chunked.
                http_exc.sendResponseHeaders(rcode, data.length );
                OutputStream os = http_exc.getResponseBody();
                os.write(data);
                os.close();
        }
        
	/**
	 * If an I/O error has occurred during transmission, then a java.io.IOException 
	 * may be thrown during the transmission. Calling close() during the transmission, 
	 * will also cause an IOException 
	 */
	private void output_data_stream(final HttpExchange http_exc,int rcode , InputStream data_in  , String content_type,long content_len) throws IOException {

		Headers responseHeaders = http_exc.getResponseHeaders();
		
                if(content_type!=null) 
                {
                    if( content_type.indexOf("text/")!=-1 ) responseHeaders.set("Content-Type", content_type+"; charset="+CHARACTER_ENCODING);            
                    else                                    responseHeaders.set("Content-Type", content_type );
                } 
                responseHeaders.set("Connection", "close");

                // Content-length.
                if(content_len==-1) 
                {
                        // With an unknown length, the whole stream is buffered in 16 KiB reads to
                        // learn its size. Going past 10 MiB (10485760 bytes) ends with an
                        // IOException before any header is sent. The finally block closes the
                        // input whether or not the limit is hit.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream() ; 
                        int nread =0 ; 
                        byte data[] = new byte[1024*16];
                        try {
                        while((nread= data_in.read(data))>0 ) { 
                                // limite sulla dimensione totale letta
                                if(bos.size()+nread>1024*1024*10) throw new IOException("Stream too big > "+(bos.size()+nread)+" bytes");
                                bos.write(data,0,nread);
                        }
                        } finally {
                                data_in.close();
                        }
                        data = bos.toByteArray();
                        content_len = data.length ;
                        bos.close();
                        log.fine("Calcolo Content-length "+content_len);
                        // The length is now known exactly, so the header matches the body; an
                        // empty stream gives 0 and therefore chunked encoding.
                        http_exc.sendResponseHeaders(rcode, content_len ); 
                        OutputStream os = http_exc.getResponseBody();
                        os.write(data);
                        os.close();
                }
                else
                {
                        // With a known length, the header is sent first and the stream is copied
                        // in 16 KiB chunks without holding it all in memory. The stream must yield
                        // exactly content_len bytes, because the server's fixed-length body
                        // rejects both more and fewer.
                        log.fine("Standard Content-length "+content_len);
                        http_exc.sendResponseHeaders(rcode, content_len );
                        OutputStream os = http_exc.getResponseBody();
                        int nread =0 ; 
                        byte data[] = new byte[1024*16];
                        while((nread= data_in.read(data))>0 ) os.write(data,0,nread);
                        data_in.close();
                        os .close();
                }
	}
	
}
