/*
 * Provides shared plumbing for HTTP request classes built on HttpURLConnection. It turns a
 * request's base address and parameters into a URL, copies parameters into request headers, writes
 * the buffered request body as UTF-8, and collects the response headers and body into fields.
 * Subclasses decide validity through isValid and drive the connection themselves, while these
 * methods read from or fill statusCode, requestBody, responseBody and headers. Most I/O and
 * conversion errors are swallowed, so callers learn of a failure only from what those fields hold
 * afterwards.
 */
package com.pelvino.tritonsdk;

import android.content.ContentValues;
import android.util.ArrayMap;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

abstract class BaseHttpRequest {

    private static final String TAG = "af";

    /**
     * Stays -1 until a subclass stores a real code; readResponseBody also resets it to -1 when a
     * body read fails, so -1 means no usable response.
     */
    protected int statusCode = -1;
    protected String url = null;

    protected StringBuffer requestBody = new StringBuffer();
    protected StringBuffer responseBody = new StringBuffer();

    private Map<String, List<String>> headers = new ArrayMap<>();

    /**
     * Only values are URL-encoded, as UTF-8: params {q: "a b", n: 1} give "?q=a+b&n=1" once the
     * trailing "&" is dropped; on an encoding error the partial string is returned as it stands.
     */
    private String buildQueryString(ContentValues params){
        StringBuffer url = new StringBuffer();
        url.append("?");

        String key,value;
        try {
            for(Object keyobj : params.keySet()){
                key = "" + keyobj;
                value = "" + params.get(key);

                url.append(key);
                url.append("=");
                url.append(URLEncoder.encode(value, "UTF-8"));
                url.append("&");
            }

            if (url.length() != 0)
                url.deleteCharAt(url.length()-1);
        }catch(Exception e){}

        return url.toString();
    }

    protected abstract boolean isValid(HttpRequest request);

    protected String getResponseBody() {
        return responseBody.toString();
    }

    protected URL buildUrl(HttpRequest request) throws MalformedURLException {
        // Returns null instead of throwing for an unusable request, so callers must check the
        // result.
        if (!request.isUsable()) return null;

        String hostUrl = request.baseUrl.contains("://")
                ? request.baseUrl : ("http://" + request.baseUrl);

        if (request.params != null && request.params.size() != 0) {
            hostUrl += buildQueryString(request.params);
        }

        return new URL (hostUrl);
    }

    protected String getUrl() {
        return this.url;
    }

    protected void appendRequestBody(String txt) {
        this.requestBody.append(txt);
    }

    protected Map<String, List<String>> getHeaders() {
        return this.headers;
    }

    protected void readHeaders(String host, HttpURLConnection conn){
        try {
            Map hdrFields = conn.getHeaderFields();
            Object key, val;

            // HttpURLConnection lists the status line under a null key, which the string
            // concatenation stores here as the key "null".
            for(Object keyObj : hdrFields.keySet()) {
                key = ""+ keyObj;
                val = hdrFields.get(keyObj);

                ((Map) headers).put(key, val);
            }
        } catch(Exception  e){}
    }

    protected void writeRequestBody(HttpURLConnection connection){
        DataOutputStream printOut = null;
        BufferedWriter writer = null;
        try {
            // Closing the writer also closes the wrapped stream; the repeated closes in finally
            // cover the path where writing throws.
            printOut = new DataOutputStream(connection.getOutputStream());
            writer = new BufferedWriter(new OutputStreamWriter(printOut, "UTF-8"));

            writer.write(requestBody.toString());
            writer.flush();
            writer.close();
            printOut.close();

        } catch(Exception ex) {
        } finally {
            try { if (writer != null) writer.close(); } catch (Exception e) {}
            try { if (printOut != null) printOut.close(); } catch (Exception e) {}
        }
    }

    protected void setRequestHeaders(HttpURLConnection connection, ContentValues params) {
        try {
            String key,value;

            // A later parameter with the same name overwrites an earlier one. Once the connection
            // has sent its request, the property call fails and the remaining parameters are
            // silently skipped.
            for(Object keyobj : params.keySet()){
                key = "" + keyobj;
                value = "" + params.get(key);
                connection.setRequestProperty(key, value);
            }
        } catch(Exception ex){}
    }

    protected int getStatusCode() {
        return this.statusCode;
    }

    protected void readResponseBody(HttpURLConnection connection){
        try{
            System.currentTimeMillis();

            InputStream in = null;
            // For an error status, getInputStream throws before in is assigned, so statusCode
            // keeps the server's code. The body is gathered whole and decoded once, so multi-byte
            // characters split across 512-byte blocks still decode correctly.
            try{
                in = connection.getInputStream();

                int read;
                byte[] buff = new byte[512];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                while( (read=in.read(buff))>0 ){
                    bytes.write(buff, 0, read);
                }
                responseBody.append(new String(bytes.toByteArray(), "utf-8"));

            }catch(Exception e){
                // A body that fails while it is read is no response: the status no longer reads
                // as a success.
                if(in!=null) statusCode = -1;
            } finally{
                if(in!=null) in.close();
            }
        }catch(Exception e){
        }
    }
}
