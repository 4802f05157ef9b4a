package com.galdetor.analytics;

import com.galdetor.analytics.util.AnalyticsUtils;
import com.galdetor.core.util.Logger;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 유저 속성,이벤트에 파라미터를 추가할 때 사용한다.
 */
@SuppressWarnings("unused")
public class ParamBuilder {
    private static final String TAG = "ParamBuilder";

    private JSONObject params = new JSONObject();

    public ParamBuilder() {
        // Delegates with an empty map, so the builder starts with no parameters.
        this(Collections.<String, Object>emptyMap());
    }

    /**
     * Every entry goes through the typed setters, so strings are truncated and non-finite numbers
     * become 0. The first exception ends the loop; entries added before it stay.
     */
    public ParamBuilder(Map<String, Object> params) {
        if (!params.isEmpty()) {
            try {
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    if (value instanceof String) {
                        setParam(key, (String) value);
                    } else if (value instanceof Float) {
                        // The Float is unboxed so the float overload's NaN and infinity check
                        // applies instead of the plain Object path.
                        setParam(key, ((Float) value).floatValue());
                    } else if (value instanceof Double) {
                        setParam(key, (Double) value);
                    } else {
                        setObject(key, value);
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * A null object gives an empty builder, whose build() returns null. Keys are added in the
     * source object's iteration order, so past 25 keys which ones survive depends on that order.
     */
    public ParamBuilder(JSONObject params) {
        if (params != null) {
            try {
                Iterator<String> iterator = params.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = params.get(key);
                    if (value instanceof String) {
                        setParam(key, (String) value);
                    } else if (value instanceof Float) {
                        setParam(key, ((Float) value).floatValue());
                    } else if (value instanceof Double) {
                        setParam(key, (Double) value);
                    } else {
                        setObject(key, value);
                    }
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
    }

    private String truncateValue(String key, String value) {
        // Strings longer than 100 chars keep only their first 100; for example, a 150-char value
        // loses its last 50. Length counts UTF-16 units, not code points.
        if (value != null && value.length() > 100) {
            String newValue = value.substring(0, 100);
            // The long message, which holds both values, is only built when error logging is on.
            if (Logger.isErrorEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("String value can be up to ");
                sb.append(100);
                sb.append(" characters long. Param: ");
                sb.append(key);
                sb.append("\n");

                sb.append("Original Value: ").append(value).append("\n");
                sb.append("To       Value: ").append(newValue);
                Logger.logErrorLevel(TAG, sb.toString());
            }
            return newValue;
        }
        return value;
    }

    public static ParamBuilder builder() {
        return new ParamBuilder();
    }

    public static ParamBuilder builder(JSONObject params) {
        return new ParamBuilder(params);
    }

    /**
     * 파라미터의 유효성을 체크
     *
     * @param name 체크 대상이 되는 파라미터의 이름
     * @return 유효성 여부
     */
    protected boolean isValidParam(String name) {
        if (!AnalyticsUtils.isValidName("Param", name)) {
            return false;
        }

        // The cap counts distinct keys: once 25 are stored, new names are refused, but a name
        // already present can still be overwritten or removed.
        if (params.length() >= 25 && !params.has(name)) {
            Logger.logErrorLevel(TAG, "Failed to set a parameter. Param: " + name);
            Logger.logErrorLevel(TAG, "Event parameter can be up to 25 parameters per event.");
            return false;
        }

        return true;
    }

    /**
     * 입력값으로 파라미터를 생성하여 JSONObject 형식으로 반환
     *
     * @return 생성한 파라미터를 JSONObject 형식으로 반환
     */
    public JSONObject build() {
        // An empty builder yields null, not an empty object, so callers must handle null when no
        // parameter was set.
        return (params != null && params.length() > 0) ? params : null;
    }

    /**
     * 파라미터에 Object 를 추가하여 반환
     *
     * @param key   키
     * @param value 값
     * @return 파라미터 객체
     */
    public ParamBuilder setObject(String key, Object value) {
        try {
            if (isValidParam(key)) {
                if (value != null) {
                    params.put(key, value);
                } else {
                    // A null value deletes the key instead of storing it. The name must still pass
                    // validation, so an invalid name is neither added nor removed.
                    params.remove(key);
                }
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return this;
    }

    /**
     * 파라미터에 double 값을 추가하여 반환
     *
     * @param key   키
     * @param value double 값
     * @return 파라미터 객체
     */
    public ParamBuilder setParam(String key, double value) {
        // org.json refuses non-finite numbers, so NaN and infinity are stored as 0 rather than
        // making put fail and the key being dropped.
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            Logger.logErrorLevel(TAG, String.format("Invalid parameter value (INF or NaN). set to zero for parameter (%s:%f)", key, value));
            // NaN 이나 INF 값에 대해서 0으로 강제 치환한다.
            value = 0;
        }

        return setObject(key, value);
    }

    /**
     * 파라미터에 float 값을 추가하여 반환
     *
     * @param key   키
     * @param value float 값
     * @return 파라미터 객체
     */
    public ParamBuilder setParam(String key, float value) {
        // Same rule as the double overload: a non-finite float is stored as 0 so the key is still
        // written.
        if (Float.isInfinite(value) || Float.isNaN(value)) {
            Logger.logErrorLevel(TAG, String.format("Invalid parameter value (INF or NaN). set to zero for parameter (%s:%f)", key, value));
            // NaN 이나 INF 값에 대해서 0으로 강제 치환한다.
            value = 0;
        }

        return setObject(key, value);
    }

    /**
     * 파라미터에 int 값을 추가하여 반환
     *
     * @param key   키
     * @param value int 값
     * @return 파라미터 객체
     */
    public ParamBuilder setParam(String key, int value) {
        return setObject(key, value);
    }

    /**
     * 파라미터에 long 값을 추가하여 반환
     *
     * @param key   키
     * @param value long 값
     * @return 파라미터 객체
     */
    public ParamBuilder setParam(String key, long value) {
        return setObject(key, value);
    }

    /**
     * 파라미터에 String 값을 추가하여 반환
     *
     * @param key   키
     * @param value String 값
     * @return 파라미터 객체
     */
    public ParamBuilder setParam(String key, String value) {
        value = truncateValue(key, value);

        return setObject(key, value);
    }

    /**
     * 파라미터에 JSONArray 값을 추가하여 반환
     *
     * @param key   키
     * @param value JSONArray 값
     * @return 파라미터 객체
     */
    public ParamBuilder setParamArray(String key, JSONArray value) {
        return setObject(key, value);
    }
}
