/*
 * Reads the Play install referrer through reflection, so the referrer library is needed only at
 * run time. checkInstallReferrer returns early when a referrer is already stored. Otherwise it
 * builds an InstallReferrerClient through newBuilder(context).build(), loads the
 * InstallReferrerStateListener interface, wraps a new instance of this class in a dynamic proxy
 * for that interface and passes the proxy to startConnection. Client callbacks arrive in invoke,
 * which queues them on ThreadPool. On response code 0, the referrer and its click and install
 * timestamps are saved to AnalyticsPrefs, and the connection is ended after any code. A missing
 * library class clears the stored referrer.
 */
package com.galdetor.analytics;

import android.content.Context;

import com.galdetor.analytics.install.AnalyticsPrefs;
import com.galdetor.core.concurrent.SafeTask;
import com.galdetor.core.concurrent.ThreadPool;
import com.galdetor.core.util.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import lombok.SneakyThrows;

public class SphereInstallReferrer implements InvocationHandler {

    /**
     * Used to write the results into AnalyticsPrefs.
     */
    private final Context context;
    /**
     * The reflectively built InstallReferrerClient, used for getInstallReferrer and endConnection.
     */
    private final Object client;

    private SphereInstallReferrer(Context context, Object client) {
        this.context = context;
        this.client = client;
    }


    /**
     * Every proxied listener call lands here. The work is queued on ThreadPool and null is
     * returned at once, which fits the listener's void methods, so handleCallback runs later off
     * the calling thread.
     */
    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) {
        ThreadPool.execute(new SafeTask() {
            @Override
            public void runSafely() {
                try {
                    handleCallback(proxy, method, args);
                } catch (Throwable t) {
                    Logger.logException(t);
                }
            }
        });
        return null;
    }

    /**
     * Returns -1 when the details are null or the reflective call fails, so a stored -1 marks an
     * unknown time.
     */
    private long readInstallBeginTimestamp(Object referrerDetails) {
        long timestamp = -1L;

        if (referrerDetails != null) {
            try {
                timestamp = (Long) invokeInstanceMethod(
                        referrerDetails,
                        "getInstallBeginTimestampSeconds",
                        null);

            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return timestamp;
    }

    private Object getClient() {
        return client;
    }

    /**
     * Exceptions other than ClassNotFoundException yield a null client. ClassNotFoundException,
     * thrown undeclared from invokeStaticMethod when the library is absent, is rethrown so
     * checkInstallReferrer can clear the stored referrer.
     */
    private static Object createReferrerClient(Context context) throws ClassNotFoundException {
        Object referrerClient = null;

        try {
            // The reflective helpers throw ClassNotFoundException unchecked; this lets the catch below compile.
            if (false) {
                throw new ClassNotFoundException();
            }
            String name = "com.android.installreferrer.api.InstallReferrerClient";
            Object builder = invokeStaticMethod(
                    name,
                    "newBuilder",
                    new Class[]{Context.class},
                    new Object[]{context});

            referrerClient = invokeInstanceMethod(
                    builder,
                    "build",
                    null);
        }  catch (ClassNotFoundException e) {
            throw e;
        } catch (Exception e) {
            Logger.logException(e);
            referrerClient = null;
        }

        return referrerClient;
    }

    /**
     * Dispatches by method name. A null args array becomes empty, so
     * onInstallReferrerSetupFinished then fails the length check. Only a single Integer argument
     * reaches onSetupFinished; for example, args {0} means success. A disconnect is logged, other
     * methods are ignored, and each validation failure falls through to one error log at the end.
     */
    private Object handleCallback(Object proxy, Method method, Object[] args) {
        String errMsg = "";
        String methodName = null;

        if(method==null){
            errMsg = "InstallReferrer invoke method null";
        }else{
            methodName = method.getName();

            if(methodName == null){
                errMsg = "InstallReferrer invoke method name null";
            }else{
                if(args==null){
                    Logger.fail("InstallReferrer invoke args null");
                    args = new Object[0];
                }

                if(methodName.equals("onInstallReferrerSetupFinished")){
                    if(args.length != 1){
                        errMsg = "InstallReferrer invoke onInstallReferrerSetupFinished args lenght not 1: " +
                                args.length;
                    }else{
                        Object arg = args[0];

                        if(!(arg instanceof Integer)){
                            errMsg = "InstallReferrer invoke onInstallReferrerSetupFinished arg not int";
                        }else{
                            Integer responseCode = (Integer)arg;

                            if(responseCode==null){
                                errMsg = "InstallReferrer invoke onInstallReferrerSetupFinished responseCode arg is null";
                            }else{
                                this.onSetupFinished(responseCode);
                                return null;
                            }
                        }
                    }
                }else if(methodName.equals("onInstallReferrerServiceDisconnected")){
                    Logger.logErrorLevel("SphereInstallReferrer",
                            "onInstallReferrerServiceDisconnected");
                    return null;
                }else{
                    return null;
                }
            }
        }

        Logger.logErrorLevel("SphereInstallReferrer", errMsg);
        return null;
    }

    /**
     * The proxy implements only listenerClass and uses that class's loader; any failure yields
     * null, which makes checkInstallReferrer return.
     */
    private static Object createProxy(InvocationHandler handler, Class listenerClass) {
        Object proxy;

        try {
            proxy = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class[]{listenerClass},
                    handler);
        } catch (Exception e) {
            Logger.logException(e);
            proxy = null;
        }

        return proxy;
    }

    /**
     * On code 0, all three values are read from one details object; a null referrer is saved as
     * the empty string, while unreadable timestamps stay -1. Codes -1 and 1 to 3 are only logged,
     * and any other code does nothing before the connection is ended.
     */
    private void onSetupFinished(int responseCode) {
        String referrer = null;
        long clickTime = -1L;
        long installTime = -1L;

        switch (responseCode) {
            case 0: // Success
                Object referrerDetails = this.fetchInstallReferrer();
                referrer = this.readInstallReferrer(referrerDetails);
                clickTime = this.readReferrerClickTimestamp(referrerDetails);
                installTime = this.readInstallBeginTimestamp(referrerDetails);

                if (referrer != null) {
                    Logger.logVerboseLevel("SphereInstallReferrer", "install referrer setup finished");
                } else {
                    Logger.logVerboseLevel("SphereInstallReferrer", "install referrer: null");
                    referrer = "";
                }

                AnalyticsPrefs.setReferrerClickTime(this.context, clickTime);
                AnalyticsPrefs.setReferrerInstallTime(this.context, installTime);
                AnalyticsPrefs.setReferrer(this.context, referrer);
                break;

            case -1: // SERVICE_DISCONNECTED
            case 1: // SERVICE_UNAVAILABLE
            case 2: // FEATURE_NOT_SUPPORTED
            case 3: // DEVELOPER_ERROR
                Logger.logDebug("SphereInstallReferrer", "install referrer setup failed: " + responseCode);
        }

        // Whatever the code, this connection is done; a retry opens a new one.
        try {
            invokeInstanceMethod(client, "endConnection", null);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Passing listenerClass as the parameter type lets getMethod find
     * startConnection(InstallReferrerStateListener) even though the argument's own class is the
     * proxy class.
     */
    private static void startConnection(Object client, Class listenerClass, Object listener) {

        try {
            invokeInstanceMethod(client, "startConnection", new Class[]{listenerClass}, listener);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private long readReferrerClickTimestamp(Object referrerDetails) {
        long timestamp = -1L;

        if (referrerDetails != null) {
            try {
                timestamp = (Long) invokeInstanceMethod(referrerDetails, "getReferrerClickTimestampSeconds", null);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return timestamp;
    }

    /**
     * Null when there is no client or getInstallReferrer throws; the read helpers then fall back
     * to null and -1.
     */
    private Object fetchInstallReferrer() {
        Object referrerDetails = null;

        if (client == null) {
            return referrerDetails;
        }

        try {
            referrerDetails = invokeInstanceMethod(client, "getInstallReferrer", null);
        } catch (Exception e) {
            Logger.logException(e);
        }

        return referrerDetails;
    }

    /**
     * A null result ends checkInstallReferrer quietly, with the exception logged here.
     */
    private static Class loadStateListenerClass() {
        Class stateListener;

        try {
            String className = "com.android.installreferrer.api.InstallReferrerStateListener";
            stateListener = Class.forName(className);
        } catch (Exception e) {
            stateListener = null;
            Logger.logException(e);
        }

        return stateListener;
    }

    /**
     * Null on missing details or failure; onSetupFinished then stores the empty string.
     */
    private String readInstallReferrer(Object referrerDetails) {
        String referrer = null;

        if (referrerDetails == null) {
            return referrer;
        }

        try {
            referrer = (String) invokeInstanceMethod(referrerDetails, "getInstallReferrer", null);
        } catch (Exception e) {
            Logger.logException(e);
        }

        return referrer;
    }

    /**
     * Does nothing once AnalyticsPrefs holds a referrer, so repeated calls open no connection. A
     * null from any helper step stops the chain before startConnection.
     */
    public static void checkInstallReferrer(Context context) {

        try {
            if (AnalyticsPrefs.hasReferrer(context)) {
                return;
            }

            Object referrerClient = createReferrerClient(context);

            if (referrerClient == null) {
                return;
            }

            SphereInstallReferrer installationReferrer = new SphereInstallReferrer(context, referrerClient);

            Class stateListenerClass = loadStateListenerClass();
            if (stateListenerClass == null) {
                return;
            }

            Object proxy = createProxy(installationReferrer, stateListenerClass);
            if (proxy == null) {
                return;
            }

            startConnection(installationReferrer.getClient(), stateListenerClass, proxy);

        } catch (ClassNotFoundException e) {
            // Reached when the referrer library is absent: the error is logged only if info
            // logging is on, and the stored referrer is cleared.
            if(Logger.isInfoEnabled()){
                Logger.logErrorLevel("SphereInstallReferrer",
                        "Google InstallReferrerClient not found. " + e.getMessage());
            }
            AnalyticsPrefs.clearReferrer(context);
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    /**
     * The method is looked up on the receiver's runtime class, so the receiver must not be null.
     */
    public static Object invokeInstanceMethod(Object receiver, String methodName,
                                              Class[] parameterTypes,
                                              Object... parameters)
    {
        return invokeMethod(receiver.getClass(), methodName, receiver, parameterTypes,
                parameters);
    }

    @SneakyThrows
    public static Object invokeMethod(Class receiverClass, String methodName,
                                      Object receiver,
                                      Class[] parameterTypes,
                                      Object... parameters)
    {
        // getMethod finds public methods only, including inherited ones. It throws rather than
        // returning null when the method is missing. The client's class is not public, so its
        // public methods are opened before the call.
        Method m = receiverClass.getMethod(methodName, parameterTypes);
        m.setAccessible(true);
        return m != null ? m.invoke(receiver, parameters) : null;
    }

    /**
     * Loads the class by name on each call and invokes with a null receiver, as static methods
     * need; a missing class surfaces here as ClassNotFoundException.
     */
    @SneakyThrows
    public static Object invokeStaticMethod(String className,
                                            String methodName,
                                            Class[] parameterTypes,
                                            Object... parameters)
    {
        return invokeMethod(Class.forName(className), methodName, null,
                parameterTypes, parameters);
    }


}
