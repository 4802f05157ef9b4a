/*
 * Sends one HttpRequest over HttpURLConnection and turns the reply into an HttpResponse that
 * carries the measured latency, with a retry loop built on top. execute opens the connection,
 * writes any body, and reads the reply either into memory or into the request's file. It
 * disconnects in a finally block. executeWithRetry repeats execute with a growing pause between
 * attempts.
 */
package com.galdetor.core.http;

import com.galdetor.core.util.Logger;
import com.galdetor.core.util.PerformanceProfiler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * @brief HTTP 요청 처리 클래스
 *
 * 이 클래스는 최종 HTTP POST / GET 요청을 수행하는 클래스 이다.
 */
public class HttpExecutor {

    public static HttpResponse execute(HttpRequest request) throws IOException {
        if(request == null) return null;

        PerformanceProfiler timer = new PerformanceProfiler();
        timer.start();
        HttpURLConnection conn = null;
        HttpResponse resp;
        long latency;
        try {
            conn = request.openConnection();
            request.writeToConnection(conn);

            // DOWNLOAD goes on the wire as GET, but its body is streamed into the request's file
            // instead of into memory.
            if (request.getMethod() == HttpRequest.Method.DOWNLOAD)
                resp = HttpResponse.read(conn, request.getFile());
            else
                resp = HttpResponse.read(conn);

        } finally {
            // conn != null 가 아닐 경우 사용되지 않음
            if (conn != null) {
                conn.disconnect();
            }
            latency = timer.stop(null);
        }

        if (resp != null) {
            resp.setLatency(latency);
        }

        return resp;
    }

    public static HttpResponse executeWithRetry(HttpRequest request, int maxRetry) {
        HttpResponse resp = null;
        int retry = 0;
        // Runs at most maxRetry + 1 attempts. With maxRetry 2 the pauses are 300 ms then 600 ms; a
        // negative maxRetry makes no attempt and returns null.
        while (retry <= maxRetry) {
            try {
                resp = execute(request);

                if (resp != null && resp.isSuccessful())
                    break;

            } catch (SocketTimeoutException ste) {
                Logger.logException(ste);

            } catch (Throwable ex) {
                // Any failure other than a socket timeout ends the loop at once, and resp keeps
                // the last attempt's value.
                Logger.logException(ex);
                break;
            }

            retry++;
            if (retry > maxRetry)
                break;

            int varyNetworkDelay = 300 * retry;

            Logger.logWarnLevelError("HttpTask", "retry to request post. retry:" + retry);
            try {
                //noinspection BusyWait
                Thread.sleep(varyNetworkDelay);
            } catch (InterruptedException ix) {
                Logger.logException(ix);
            }
        }

        return resp;
    }

}
