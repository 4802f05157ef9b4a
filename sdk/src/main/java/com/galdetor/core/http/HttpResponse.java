/*
 * Holds the status line, headers and body of one HTTP reply, either built by hand for a fixed
 * status or read from an HttpURLConnection. read first builds the object from the connection's
 * status and headers. Unless there is no Content-Type and no positive Content-Length, it then
 * reads the success stream into the body or a file, or the error stream into the error message.
 * Getters, the isOk and isSuccessful checks, and log expose the result, and the caller sets
 * latency afterwards.
 */
package com.galdetor.core.http;

import com.galdetor.core.util.GZipUtil;
import com.galdetor.core.util.IOUtil;
import com.galdetor.core.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * @brief HTTP 응답 처리를 위한 데이터/정보를 관리하는 Object 클래스
 *
 * 이 클래스는 HTTP 응답 처리를 위한 데이터/정보를 관리하는 Object 클래스이다.
 */
public class HttpResponse {

    private int statusCode;
    private String message;

    private Map<String, List<String>> headers;
    private String body;
    private String errorMessage;
    private String contentEncoding;
    private int contentLength;
    private String contentType;
    private long latency;

    /**
     * Builds a reply without any connection, as HttpRequestTask does for its offline test mode.
     * Headers, body and content type stay null, so every header getter returns null.
     */
    public HttpResponse(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;

        this.headers = null;
        this.body = null;
        this.errorMessage = null;
        this.contentEncoding = null;
        this.contentLength = 0;
        this.latency = 0;
    }

    private HttpResponse(HttpURLConnection conn) throws IOException {
        // getResponseCode sends the request if needed and waits for the reply, so an IOException
        // here propagates out of read and execute.
        this.statusCode = conn.getResponseCode();
        this.message = conn.getResponseMessage();
        try {
            this.headers = conn.getHeaderFields();

            this.contentType = conn.getHeaderField("Content-Type");
            String contentLengthHeader = conn.getHeaderField("Content-Length");

            if (contentLengthHeader!= null && contentLengthHeader.length()>0) {
                // A non-numeric Content-Length throws here; the catch below only logs it, leaving
                // contentEncoding unread and null.
                this.contentLength = Integer.parseInt(contentLengthHeader);
            } else {
                this.contentLength = 0;
            }

            this.contentEncoding = conn.getHeaderField("Content-Encoding");
            this.body = null;
            this.errorMessage = null;
            this.latency = 0;

        } catch(Throwable ex) {
            Logger.logException(ex);
        }
    }

    private int downloadTo(InputStream stream, File file) throws IOException {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            return IOUtil.copyStream(stream, output);

        } finally {
            IOUtil.closeQuietly(output);
        }
    }

    public static HttpResponse read(HttpURLConnection conn) throws IOException {
        return read(conn, null);
    }

    public static HttpResponse read(HttpURLConnection conn, File file) throws IOException {
        if(conn == null) return null;

        HttpResponse resp = new HttpResponse(conn);
        // With no Content-Type and no positive length the streams are not touched, so body and
        // errorMessage stay null. For example, a 204 reply without those headers returns right
        // here.
        if (resp.getContentType() == null && resp.getContentLength() <= 0)
            return resp;

        InputStream input = null;
        try {
            // Codes 200 to 399 read the normal input stream and other codes read the error stream.
            // Error-stream failures are logged rather than thrown, so the status still reaches the
            // caller.
            if (resp.isSuccessful()) {
                input = conn.getInputStream();

                if (file == null) {
                    resp.readBody(input);
                } else {
                    // The whole stream is copied into the file and only its size from
                    // IOUtil.copyStream is used, for logging; body stays null.
                    int fileSize = resp.downloadTo(input, file);
                    if(Logger.isDebugEnabled())
                        Logger.logDebug("HttpResponse", "http downloaded size:" + fileSize);
                }
            } else {
                try {
                    input = conn.getErrorStream();
                    resp.readErrorMessage(input);
                } catch (Throwable tx) {
                    Logger.logException(tx);
                }
            }

        } finally {
            IOUtil.closeQuietly(input);
        }

        return resp;
    }

    /**
     * For example, tag "upload" and a 404 with message "Not Found" give "upload Response=404:Not
     * Found", and a null response gives "upload Response=null".
     */
    public static String describe(HttpResponse resp, String tag) {
        if (resp != null)
            return new StringBuilder().append(tag)
                    .append(" Response=").append(resp.getStatusCode()).append(":")
                    .append(resp.getMessage()).toString();
        else
            return tag + " Response=null";
    }

    /** private function */
    /** HTTP Response 헤더 데이터를 읽어서 해당 키값의 값을 리턴하는 함수 */
    private String getHeader(String key) {
        try {
            // Returns the first value stored under the key, or null when the headers are missing,
            // the key is absent or its list is empty.
            if (this.headers != null && this.headers.containsKey(key)) {
                List<String> valueList = this.headers.get(key);
                if (valueList != null && valueList.size() > 0) {
                    return valueList.get(0);
                }
            }
        } catch(Throwable ex) {
            Logger.logException(ex);
        }

        return null;
    }

    private void readErrorMessage(InputStream stream) throws IOException {
        this.errorMessage = IOUtil.readString(stream);
    }

    /** HTTP Response Body 데이터를 읽어서 문자열 변환 후 헤더 정보에 맞게 작업 처리하는 함수 */
    private void readBody(InputStream stream) throws IOException {
        if (stream != null) {

            String responseBody;
            // Compressed replies are read fully as bytes and inflated to a string; plain ones are
            // read as a string directly.
            if (this.isGzipped()) {
                byte[] bytes = IOUtil.readBytes(stream);
                long originalSize = bytes.length;
                responseBody = GZipUtil.decompressToString(bytes);
                if (Logger.isDebugEnabled() && responseBody != null) {
                    Logger.logDebug("HttpResponse", "payload original size("
                            + originalSize + ") decompressed string size(" + responseBody.length() + ")");
                }
            } else {
                responseBody = IOUtil.readString(stream);
            }

            // An empty or null result leaves body null, so getBody returns null rather than an
            // empty string.
            if (responseBody != null && responseBody.length() > 0) {
                this.body = responseBody;
            }
        }
    }

    private void logLine(String text) {
        // Lines for replies outside 200 to 399 go out at warning level, the others at info level.
        if (this.isSuccessful())
            Logger.logInfo("HttpResponse", text);
        else
            Logger.logWarnLevelError("HttpResponse", text);
    }

    private boolean isGzipped() {
        // Matches only the exact value "gzip"; any other Content-Encoding, including a missing
        // one, is read as plain text.
        return "gzip".equals(this.contentEncoding);
    }

    /** Public Method */
    /** HTTP 응답 데이터 가져오는 함수 */
    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** HTTP 응답 Content-Length 값을 가져오는 함수 */
    public int getContentLength() {
        return contentLength;
    }

    /** HTTP 응답  Content Type 헤어데어터를 가져오는 함수 */
    public String getContentType() {
        return this.contentType;
    }

    public String getFetchInterval() {
        return getHeader("SPR-Fetch-Interval");
    }

    public void setLatency(long latency) {
        this.latency = latency;
    }

    public String getLastModified() {
        return getHeader("Last-Modified");
    }

    public String getMessage() {
        return message;
    }

    public boolean isOk() {
        // Stricter than isSuccessful: a 204 or 304 is successful but not ok.
        return (this.statusCode == 200);
    }

    public boolean isSuccessful() {
        // This range decides both whether executeWithRetry stops retrying and which stream read
        // consumes.
        return (this.statusCode  >= 200 && this.statusCode < 400);
    }

    /**
     * 이함수는 HTTP 응답 데이터를 로깅 처리하는 함수
     */
    public void log() {
        if(!Logger.isInfoEnabled()) return;

        logLine("<< HTTP Response >>");
        logLine("Code:" + this.statusCode + " Latency:" + this.latency + " Message:" + this.message);

        if (this.errorMessage != null)
            Logger.logWarnLevelError("HttpResponse", "Error Message:" + this.errorMessage);

        if (this.contentType != null)
            logLine("Content-Type:" + this.contentType);

        if (this.contentLength > 0)
            logLine("Content-Length:" + this.contentLength);

        if (this.contentEncoding != null)
            logLine("Content-Encoding:" + this.contentEncoding);

        if (Logger.isDebugEnabled()) {

            if (this.headers != null) {
                Logger.logDebug("HttpResponse", "Response Header:\n" + this.headers);
            }

            if (this.body != null) {
                Logger.logDebug("HttpResponse", "Response Body(" + this.body.length() + "):\n" + this.body);
            }
        }
    }
}
