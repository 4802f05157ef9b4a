package com.galdetor.core.http;

import android.content.Context;

import com.galdetor.analytics.config.SphereConfig;
import com.galdetor.core.callback.BooleanCallback;
import com.galdetor.core.concurrent.TaskExecutor;
import com.galdetor.core.util.GZipUtil;
import com.galdetor.core.util.JSONUtil;
import com.galdetor.core.util.Logger;
import com.galdetor.core.util.NetworkUtil;
import com.galdetor.core.util.PerformanceProfiler;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * @brief HTTP 요청 처리를 위한 추상 태스크 클래스
 *
 * 이 클래스는 (POST/GET 등) 요청 처리를 위한 추상 태스크 클래스 이다.
 *
 * @param <T> 서브 클래스에서 사용할 Payload Object 타입
 */
abstract public class HttpRequestTask<T> extends TaskExecutor {
    /** Log tag (simple class name of the concrete task) */
    protected final String tag = getClass().getSimpleName();

    /** Timer to measure request time */
    protected PerformanceProfiler timer = new PerformanceProfiler(getClass().getSimpleName());

    /** Async callback to handle HttpResponse asynchronously */
    private Callback callback = null;

    /**
     * Set when a task is dispatched or starts, and cleared only when executeRequest finishes, so
     * it stays true from dispatch until the request ends.
     */
    private boolean running = false;

    public HttpRequestTask() {
        // Each task gets its own single-thread executor, so requests dispatched through it run one
        // at a time, in order.
        this(Executors.newSingleThreadExecutor());
    }

    public HttpRequestTask(ExecutorService executorService) {
        super(executorService);
    }

    /** 서브 클래스에서 구현 해야할 함수 */
    protected abstract boolean doRequest(Context context, T payload);

    /**
     * 서브클래스에서 사용할 수 있도록 HttpRequest 처리 후 HttpResponse 결과를 리턴하는 함수
     */
    protected HttpResponse process(HttpRequest request, int retry) {

        HttpResponse response;
        // With logging on, no network call is made and a fixed 200 response is returned, so
        // callers see success without a server.
        if(SphereConfig.getInstance().isLogging()) {
            response = new HttpResponse(200, "***** OFFLINE TEST *****");
        }else {
            response = HttpExecutor.executeWithRetry(request, retry);
        }

        // HTTP 요청 및 응답 결과 로깅
        if (Logger.isInfoEnabled()) {
            request.logRequest();
            request.logBody();
            // The response can be null when execute returns null or when the first attempt throws
            // something other than a socket timeout.
            if (response != null) {
                response.log();
            } else {
                Logger.logWarnLevelError(tag, "<< HTTP Response : NULL >>");
            }
        }

        // 콜백 함수 호출
        if (this.callback != null)
            this.callback.onResponse(request, response);

        // The callback gets the same response before it is returned, including a null one.
        return response;
    }

    /**
     * Posts the JSON body gzipped and tells whether the server accepted it with 200; a refusal is
     * logged with the given message.
     */
    protected boolean postGzipped(String url, JSONObject body, String failure) {
        try {
            HttpResponse response = process(HttpRequest.post(url, GZipUtil.compress(JSONUtil.toBytes(body)), true), 1);
            if (response != null && response.isOk()) {
                return true;
            }
            Logger.logWarnLevelError(tag, HttpResponse.describe(response, failure));
        } catch (IOException e) {
            Logger.logException(e);
        }
        return false;
    }

    /** 쓰레드 풀(스레드 or 스케줄 러)을 이용하여 기본 GET/POST 요청을 처리할 태스크를 실행한다. */
    protected void dispatch(final Context context, final T payload, final BooleanCallback callback) {
        // Set before the task is queued, so isRunning reports true while the task waits in the
        // executor.
        this.running = true;
        this.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = HttpRequestTask.this.executeRequest(context, payload);

                if (callback != null) {
                    // The callback runs on the executor thread and receives false for no network,
                    // for an exception and for a failed doRequest.
                    callback.onSuccess(success);
                }
            }
        });
    }

    public boolean isRunning(){
        return running;
    }

    protected boolean executeRequest(Context context, T payload) {
        running = true;
        try {
            timer.start();

            // Without a connection doRequest is skipped and the method returns false.
            if (NetworkUtil.isNetworkConnected(context)) {
                return doRequest(context, payload);
            } else {
                Logger.logErrorLevel(tag, "Network is not available.");
            }

        } catch (Throwable ex) {
            // Every Throwable, errors included, is logged and turned into a false result so the
            // worker thread keeps going.
            Logger.logException(ex);
        } finally {
            timer.stop("Request completed");
            // Cleared in finally so the flag drops on both the normal and the exception path.
            running = false;
        }

        return false;
    }

    /** HttpResponse 비동기 콜백 인터페이스 */
    public interface Callback {
        void onResponse(HttpRequest request, HttpResponse response);
    }
}
