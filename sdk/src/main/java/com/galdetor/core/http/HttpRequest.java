/*
 * Describes one outgoing request: its URL, its method, an optional body with a flag saying the
 * body is already gzip-compressed, an optional target file for downloads, and extra headers. A
 * request is built through get, download or post, may get headers through addHeader or
 * ifModifiedSince, and is then used by HttpExecutor, which calls openConnection before
 * writeToConnection. Headers must be added before openConnection, since that is where they are
 * copied onto the connection. getBodySize gates every body write, and the logging methods report
 * the request only when the matching log level is on.
 */
package com.galdetor.core.http;

import android.net.TrafficStats;
import android.os.Build;

import com.galdetor.core.util.DateUtils;
import com.galdetor.core.util.GZipUtil;
import com.galdetor.core.util.IOUtil;
import com.galdetor.core.util.JSONUtil;
import com.galdetor.core.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * * @brief HTTP 요청 데이터/정보 Object 클래스
 *
 * 이 클래스는 HTTP 요청에 사용되는 데이터 / 정보에 대한 Object 클래스이다.
 *
 * @param <T> Payload Body의 타입정보 ( byte[] - raw bytes, String)
 */
public class HttpRequest<T> {

    private final String url;
    private final Method method;
    private T body;
    private boolean gzipped;
    private File file;
    private Map<String, String> headers;


    /** Request 타입을 지정할 열거형 */
    public enum Method {
        /**
         * DOWNLOAD shares the GET wire value but is kept separate, so that the executor saves the
         * reply to a file and openConnection gives it a longer read timeout.
         */
        POST("POST"), GET("GET"), DOWNLOAD("GET");

        String value;

        Method(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Generic Constructor 생성자/팩토리 함수 */
    private HttpRequest(String url, Method method) {
        this(url, method, null);
    }

    private HttpRequest(String url, Method method, File file) {
        this(url, method, null, false, file);
    }

    /* Private 생성자 */
    private HttpRequest(String url, Method method, T body, boolean gzipped, File file) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.gzipped = gzipped;
        this.file = file;
        this.headers = null;
    }

    public static HttpRequest get(String url) {
        return new HttpRequest(url, Method.GET);
    }

    public static HttpRequest download(String url, File file) {
        return new HttpRequest(url, Method.DOWNLOAD, null, false, file);
    }

    public static HttpRequest post(String url, byte[] bodyBytes, boolean gzipped) {
        return new HttpRequest(url, Method.POST, bodyBytes, gzipped, null);
    }

    /** Private Method */
    private void writeBody(OutputStream stream) throws IOException {
        // Only reached from writeToConnection after getBodySize was positive, so on that path the
        // body is a byte[] or a String and the last branch is not taken.
        if (this.body instanceof byte[]) {
            IOUtil.writeBytes(stream, (byte[])this.body);
        }
        else if (this.body instanceof String) {
            IOUtil.writeString(stream, (String)this.body);
        }
        else {
            IOUtil.writeBytes(stream, null);
        }
    }

    public HttpRequest addHeader(final String key, final String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(key, value);
        return this;
    }

    public File getFile() {
        return file;
    }

    public boolean writeToConnection(HttpURLConnection conn) throws IOException {
        if(conn == null) return false;

        int bodySize = getBodySize();

        // With no body nothing is written and doOutput stays unset, which is how GET and DOWNLOAD
        // requests go out.
        if(bodySize <= 0) return false;

        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Length", String.valueOf(bodySize));
        conn.setRequestProperty("Content-Type", "application/json");

        // The flag only labels the body; compression must already have been done by whoever built
        // the request, as postGzipped in HttpRequestTask does.
        if (gzipped)
            conn.setRequestProperty("Content-Encoding", "gzip");

        OutputStream stream = conn.getOutputStream();
        if(stream != null) {
            try {
                writeBody(stream);
            }finally {
                IOUtil.closeQuietly(stream);
            }
        }

        return true;
    }

    public HttpRequest ifModifiedSince(String version) {
        return addHeader("If-Modified-Since", version);
    }

    /** Expected general HTTP Request Content-Type is "application/json" */
    public JSONObject getBodyAsJson() {
        try {
            if (this.body instanceof byte[]) {
                byte[] bodyBytes = (byte[]) this.body;
                // A gzipped byte body is decompressed before parsing. Parse or decompression
                // errors are logged and give null.
                return JSONUtil.parseJson((this.gzipped) ? GZipUtil.decompress(bodyBytes) : bodyBytes);
            }
            else if (this.body instanceof String) {
                return new JSONObject((String)this.body);
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return null;
    }

    public Method getMethod() {
        return method;
    }

    public int getBodySize() {
        if (this.body instanceof byte[]) {
            return ((byte[]) this.body).length;
        }
        else if (this.body instanceof String) {
            return ((String) this.body).length();
        }
        return 0;
    }

    public HttpURLConnection openConnection() throws IOException {

        if (this.method == Method.POST) {

            // Tags socket traffic from the calling thread on API 26 and later; the tag is set on
            // the thread and is not cleared here.
            final int SPHERE_BACKEND_TRAFFIC_STATS_TAG = 0x73;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                TrafficStats.setThreadStatsTag(SPHERE_BACKEND_TRAFFIC_STATS_TAG);
            }
        }

        URL url = new URL(this.url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(this.method.getValue());

        switch (method) {
            case POST:
                // Timeouts are in milliseconds. POST and GET wait 3000 to connect and 2000 to
                // read; DOWNLOAD, through the default branch, waits 3000 and 5000.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(2000);
                // Input is turned off only when the URL contains both "meta" and "event"; any
                // other URL keeps doInput true.
                conn.setDoInput(!this.url.contains("meta") || !this.url.contains("event"));
                break;
            case GET:
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(2000);
                break;
            default:
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(5000);
                break;
        }

        if(this.headers!= null) {
            for (String key : this.headers.keySet() ) {
                conn.setRequestProperty(key, this.headers.get(key));
            }
        }

        // A null from the formatter means the Date header is left out.
        String httpDateString =  DateUtils.formatDate(System.currentTimeMillis(), "EEE, dd MMM yyyy HH:mm:ss z");
        if(httpDateString != null )
            conn.setRequestProperty("Date", httpDateString);

        return conn;
    }


    public void logBody() {
        if(!Logger.isDebugEnabled()) return;

        // Byte bodies are shown as pretty JSON, decompressed first when gzipped, and String bodies
        // are shown as they are. Nothing is logged for other bodies.
        if (this.body instanceof byte[])
            Logger.logDebug("HttpRequest", "BODY:\n" + JSONUtil.toPrettyString(this.getBodyAsJson()));
        else if (this.body instanceof String)
            Logger.logDebug("HttpRequest", "BODY:\n" + this.body);
    }

    public void logRequest() {
        if(!Logger.isInfoEnabled()) return;

        Logger.logInfo("HttpRequest", "<< HTTP Request >>");
        Logger.logInfo("HttpRequest", "URL:" + this.url);
        Logger.logInfo("HttpRequest", "Method:" + this.method.value);

        if (this.headers != null)
            Logger.logInfo("HttpRequest", "HEADER:" + this.headers.toString());
        if (this.body != null)
            Logger.logInfo("HttpRequest", "Body size:" + this.getBodySize()+ ((this.gzipped) ? " zipped" : ""));
    }
}
