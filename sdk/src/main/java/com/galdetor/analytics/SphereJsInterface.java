/*
 * Receives JSON commands that a WebView's JavaScript sends through postMessage, and routes each
 * one by its "commandType". Push-message commands go to SpherePushMessage, "sphereInfo" requests
 * go to handleSphereData, and any other type goes to executeCommand, which maps the "command" name
 * onto SphereAnalytics or SphereAttribution calls. A message may arrive wrapped under the
 * "sphereJsHandler" key or flat; the wrapped form is tried first and the flat form only when no
 * inner object is found. Only "getSphereInfo" produces a non-empty reply; postMessage catches and
 * logs failures, so its JS caller gets "" instead of an exception. Several setters are also
 * callable directly from JavaScript.
 */
package com.galdetor.analytics;

import android.content.Intent;

import com.galdetor.core.concurrent.AdvertisingIdHelper;
import com.galdetor.core.util.JSONUtil;
import com.galdetor.core.util.Logger;
import com.galdetor.message.SpherePushMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS 명령을 처리할 클래스
 */
public class SphereJsInterface {
    // Web View Bridge 핸들러 이름
    public static final String SPHERE_JS_HANDLER_NAME = "sphereJsHandler";

    // Private
    // ==================

    private static String getNonEmptyString(JSONObject jsonObject, String key) {
        // Returns null when the object is null, when the key is absent or JSON null (isNull covers
        // both), or when the text is empty. Otherwise it returns optString's text form, so a
        // number such as {"value": 5} comes back as "5". Any exception is logged and also gives
        // null.
        try {
            if (jsonObject == null || jsonObject.isNull(key)) {
                return null;
            }

            String value = jsonObject.optString(key, null);
            return value == null || value.isEmpty() ? null : value;

        } catch (Exception e) {
            Logger.logException(e);
        }

        return null;
    }

    private static void executeCommand(JSONObject jsonObject) throws JSONException {
        // A message with no usable "command" does nothing and raises no error.
        String command = getNonEmptyString(jsonObject, "command");
        if (command == null || command.isEmpty()) {
            return;
        }

        if (command.equals("logEvent")) {
            // "name" is required: getString throws JSONException when it is missing, and that
            // exception reaches the catch in postMessage. The parameters stay a raw string here;
            // logEvent parses them.
            logEvent(jsonObject.getString("name"), getNonEmptyString(jsonObject, "parameters"));

        } else if (command.equals("setUserId")) {
            // When JSONUtil.has finds a "value" key, it is read in place of the command-specific
            // key. For example, {"command":"setUserId","userId":"u1"} sets "u1". The same fallback
            // pattern is used by the setters below.
            setUserId(getNonEmptyString(jsonObject, JSONUtil.has(jsonObject, "value") ? "value" : "userId"));

        } else if (command.equals("setName")) {
            SphereAnalytics.setName(getNonEmptyString(jsonObject, JSONUtil.has(jsonObject, "value") ? "value" : "name"));

        } else if (command.equals("setGrade")) {
            setGrade(getNonEmptyString(jsonObject, JSONUtil.has(jsonObject, "value") ? "value" : "grade"));

        } else if (command.equals("setGender")) {
            setGender(getNonEmptyString(jsonObject, JSONUtil.has(jsonObject, "value") ? "value" : "gender"));

        } else if (command.equals("setBirthYear")) {
            // getInt needs a number, or a string that parses as one; a missing key throws
            // JSONException.
            setBirthYear(jsonObject.getInt(JSONUtil.has(jsonObject, "value") ? "value" : "year"));

        } else if (command.equals("setRemainingPoint")) {
            // "point" is read before "name", and both keys are required.
            int point = jsonObject.getInt("point");
            setRemainingPoint(jsonObject.getString("name")
                    , point);

        } else if (command.equals("setTotalEarnedPoint")) {
            int point = jsonObject.getInt("point");
            SphereAnalytics.setTotalEarnedPoint(jsonObject.getString("name"), point);


        } else if (command.equals("setTotalUsedPoint")) {
            int point = jsonObject.getInt("point");
            SphereAnalytics.setTotalUsedPoint(jsonObject.getString("name"), point);

        } else if (command.equals("removePoints")) {
            SphereAnalytics.removePoints(jsonObject.getString("name"));

        } else if (command.equals("resetPoints")) {
            resetPoints();

        } else if (command.equals("setUserProperty")) {
            setUserProperty(jsonObject.getString("name"), getNonEmptyString(jsonObject, "value"));

        } else if (command.equals("setUserPropertyLong")) {
            setUserPropertyLong(jsonObject.getString("name"), jsonObject.getLong("value"));

        } else if (command.equals("setUserPropertyArray")) {
            SphereAnalytics.setUserPropertyArray(jsonObject.getString("name"), jsonObject.getJSONArray("value"));

        } else if (command.equals("removeUserProperty")) {
            removeUserProperty(jsonObject.getString("name"));

        } else if (command.equals("resetUserProperties")) {
            resetUserProperties();

        } else if (command.equals("requestUpload")) {
            requestUpload();

        } else if (command.equals("enableLog")) {
            enableLog(jsonObject.getBoolean("enable"));

        } else if (command.equals("setEmail")) {
            setEmail(getNonEmptyString(jsonObject, JSONUtil.has(jsonObject, "value") ? "value" : "email"));

        } else if (command.equals("setPhoneNumber")) {
            setPhoneNumber(getNonEmptyString(jsonObject, JSONUtil.has(jsonObject, "value") ? "value" : "number"));

        } else if (command.equals("setAttributionId")) {
            // The vendor is null when "vendor" is absent or empty; it is passed on as it is.
            SphereAttribution.setAttributionId(
                    getNonEmptyString(jsonObject, "vendor"),
                    getNonEmptyString(jsonObject, JSONUtil.has(jsonObject, "value") ? "value" : "attributionId"));
        }

        // Web SDK Info and Configurations
        // ==========================================

        // 웹 SDK 버전
        else if (command.equals("setWebSdkVersion")) {
            // The version is read even when no event handler exists, and may be null.
            String version = getNonEmptyString(jsonObject, "value");
            // Without an event handler the version is dropped silently. The next two commands
            // follow the same rule.
            if (SphereAnalytics.getEventHandler() != null) {
                SphereAnalytics.getEventHandler().setWebSdkVersion(version);
            }
        }

        // 애널리틱스 수집 활성화
        else if (command.equals("setAnalyticsCollectionEnabled")) {
            // The boolean is read before the handler check, so a missing "value" throws even when
            // the command would be skipped.
            boolean enabled = jsonObject.getBoolean("value");
            if (SphereAnalytics.getEventHandler() != null) {
                SphereAnalytics.setAnalyticsCollectionEnabled(enabled);
            }
        }

        // 이벤트 전송 인터벌
        else if (command.equals("setEventSendingInterval")) {
            Long interval = jsonObject.getLong("value");
            if (SphereAnalytics.getEventHandler() != null) {
                SphereAnalytics.setEventSendingInterval(interval);
            }
        }

        // SystemEvent
        // ===========================

        else if (command.equals("systemEvent")) {
            // Unlike the "logEvent" command, this command always sends the event straight to the
            // event handler. It does no renaming, and it is skipped entirely when no handler
            // exists.
            String eventName = jsonObject.getString("name");

            String paramJsonStr = getNonEmptyString(jsonObject, "parameters");
            ParamBuilder builder = null;
            try {
                // The strings "null" and "undefined" count as no parameters, the same as an empty
                // string.
                if (paramJsonStr != null && !paramJsonStr.isEmpty() && !"null".equals(paramJsonStr) && !"undefined".equals(paramJsonStr)) {
                    JSONObject paramJson = new JSONObject(paramJsonStr);
                    builder = new ParamBuilder(paramJson);
                }
            } catch (JSONException e) {
                // Malformed parameter JSON is logged only; the event below is still sent, with
                // empty parameters.
                Logger.logErrorLevel("SphereJsInterface", "SphereJsInterface, Invalid parameter: " + paramJsonStr);
                Logger.logException(e);
            }

            if (SphereAnalytics.getEventHandler() != null) {
                // An empty builder keeps logEvent from ever receiving null params.
                if (builder == null) {
                    builder = new ParamBuilder();
                }
                SphereAnalytics.getEventHandler().logEvent(eventName, builder.build());
            }
        }

        // Not Matching Command
        // ==========================================
        else {
            // An unknown command is logged as a warning and otherwise ignored, so the JS caller
            // still receives "".
            Logger.logWarnLevelError("SphereJsInterface", "No matching command: " + command);
        }
    }

    /**
     * Returns false only when commandType is not "pushMessage". It returns true for any push
     * message, even when its command is missing or unknown. dispatchMessage ignores the result.
     */
    private static boolean handlePushMessageCommand(JSONObject jsonObject) throws JSONException {
        // Push 관련인 경우
        String commandType = jsonObject.optString("commandType");
        if (!"pushMessage".equals(commandType)) {
            return false;
        }

        // 명령어
        String command = getNonEmptyString(jsonObject, "command");
        if (command == null) {
            return true;
        }

        switch (command) {
            case "setFcmToken": {
                // The push token is required; a missing "token" throws JSONException to the
                // caller.
                String token = jsonObject.getString("token");
                SpherePushMessage.setFcmToken(token);
                break;
            }
            case "agreePushMessageForInformation": {
                boolean agree = jsonObject.getBoolean("agree");
                SpherePushMessage.agreePushMessageForInformation(agree);
                break;
            }
            case "agreePushMessageForAdvertisement": {
                boolean agree = jsonObject.getBoolean("agree");
                SpherePushMessage.agreePushMessageForAdvertisement(agree);
                break;
            }
            case "agreePushMessageAtNight": {
                boolean agree = jsonObject.getBoolean("agree");
                SpherePushMessage.agreePushMessageAtNight(agree);
                break;
            }
            // "click" rebuilds the extras of a push-notification Intent from the JSON fields, so
            // that handleMessageIntent can treat a web click like a notification tap.
            case "click": {
                // SpherePushMessage에서 사용하는 Intent 로 변환하여 처리 로직 호출.
                String messageId = getNonEmptyString(jsonObject, "messageId");
                // Without a messageId the click is dropped and nothing is logged.
                if (messageId != null) {
                    Intent intent = new Intent();
                    intent.putExtra("sphere_analytics_type", "campaign");
                    intent.putExtra("sphere_analytics_id", messageId);
                    // The link and test ID extras are null when their JSON fields are absent or
                    // empty.
                    intent.putExtra("sphere_analytics_link_aos", getNonEmptyString(jsonObject, "sphere_analytics_link_aos"));
                    // 테스트 ID 추가
                    intent.putExtra("sphere_analytics_test_id", getNonEmptyString(jsonObject, "sphere_analytics_test_id"));

                    // appMethod is passed separately from the Intent and may be null.
                    SpherePushMessage.handleMessageIntent(intent, getNonEmptyString(jsonObject, "appMethod"));
                }
                break;
            }
            default:
                Logger.logWarnLevelError("SphereJsInterface", "No matching command: " + command);
                break;
        }

        return true;
    }

    /**
     * Returns "" for a null object and for every command type except "sphereInfo". JSONExceptions
     * from the handlers propagate to the caller.
     */
    private static String dispatchMessage(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return "";
        }

        String responseMsg = "";
        // optString gives "" for a missing commandType, so such messages fall through to
        // executeCommand.
        String commandType = jsonObject.optString("commandType");

        if ("pushMessage".equals(commandType)) {
            // Push 관련
            handlePushMessageCommand(jsonObject);

        } else if ("sphereInfo".equals(commandType)) {
            // SphereInfo 관련 데이터 받기
            responseMsg = handleSphereData(jsonObject);

        } else {
            // 일반 명령 실행
            executeCommand(jsonObject);
        }

        return responseMsg;
    }

    /**
     * Handles the wrapped form {"sphereJsHandler": {...}}. Returns the dispatcher's response once
     * the inner object is found ("" if dispatching it then fails), so the caller will not try the
     * flat form again; returns null when there is no inner object.
     */
    public static String handlePostMessageJsonObject(JSONObject jsonObject) {
        String responseMsg = null;
        // WebView 에서 App 으로 전송된 Bridge 명령 처리
        try {
            if (jsonObject != null
                    && jsonObject.has(SPHERE_JS_HANDLER_NAME)) {
                // optJSONObject returns null when the value is not an object, for example
                // {"sphereJsHandler":"x"}. In that case this method returns null, and postMessage
                // then dispatches the whole outer object as a flat command.
                JSONObject sphereJsonObj = jsonObject.optJSONObject(SPHERE_JS_HANDLER_NAME);
                if (sphereJsonObj != null) {

                    // 메시지 전달이 완료
                    responseMsg = "";

                    // 메시지 주입
                    responseMsg = dispatchMessage(sphereJsonObj);
                }
            }
        } catch (Throwable e) {
            // Throwable is caught, not only JSONException, so that no failure escapes to the
            // JavaScript bridge.
            Logger.logErrorLevel("SphereJsInterface", "Failed to handle script message: " + jsonObject);
            Logger.logException(e);
        }

        return responseMsg;
    }

    // SphereInfo
    // =========================================================

    public static String getHandlerName() {
        // Returns the bridge key that wrapped messages use; it matches the key checked in
        // handlePostMessageJsonObject.
        return SPHERE_JS_HANDLER_NAME;
    }

    public static String handleSphereData(JSONObject jsonObject) throws JSONException {
        // A missing or empty command yields "", and so does any command other than
        // "getSphereInfo".
        String command = getNonEmptyString(jsonObject, "command");
        if (command == null || command.isEmpty()) {
            return "";
        }

        String responseMsg = "";
        if ("getSphereInfo".equals(command)) {

            // The reply is a JSON object string containing sphereId, appKey, version and
            // versionCode.
            JSONObject sphereInfoJson = new JSONObject();

            // Sphere ID 전달
            sphereInfoJson.put("sphereId", SphereAnalytics.getSphereId());

            // App Key 전달
            AdvertisingIdHelper advertisingIdHelper = AdvertisingIdHelper.getInstance();
            // The app key comes from the AdvertisingIdHelper singleton, not from the message.
            sphereInfoJson.put("appKey", advertisingIdHelper.getAppKey());

            // Tag 버전 전달
            sphereInfoJson.put("version", "1.3.2");
            // The version name and code are literals in this method; nothing here reads them from
            // build settings.
            sphereInfoJson.put("versionCode", 1302);

            // 응답 메시지 설정
            responseMsg = sphereInfoJson.toString();
        }

        return responseMsg;
    }

    // Exposed JS Interface
    // ========================================================================

    /**
     * JavaScript 에서 App의 기능을 호출하기 위한 Posting 함수 입니다.
     * JS에서 전달한 json 메시지는 중첩된 구조를 가지고 있습니다.
     *
     * @param value JSON 메시지 문자열
     * @return none or response
     */
    @android.webkit.JavascriptInterface
    public static String postMessage(String value) {
        // Null-safe
        if (value == null || value.isEmpty()) {
            // Null or empty input returns "" without parsing.
            return "";
        }

        // WebView 에서 App 으로 전송된 Bridge 명령 처리
        String response = "";
        // Text that is not JSON makes the JSONObject constructor throw. The failure is logged
        // below and the reply is "".
        try {
            // Message to JsonObject
            JSONObject jsonObject = new JSONObject(value);
            // A null response means no wrapped object was found, so the same object is dispatched
            // again as a flat command. For example, {"command":"requestUpload"} takes this second
            // path.
            response = handlePostMessageJsonObject(jsonObject);
            if (response == null) {
                // A failing flat command still answers "".
                response = "";
                // 일반 명령 실행
                response = dispatchMessage(jsonObject);
            }

        } catch (Throwable e) {
            // The whole raw message is logged when handling fails.
            Logger.logErrorLevel("SphereJsInterface", "Failed to handle script message: " + value);
            Logger.logException(e);
        }

        return response;
    }

    // Setter Functions
    // ======================================

    /**
     * User ID 셋팅
     *
     * @param uid User ID
     */
    @android.webkit.JavascriptInterface
    public static void setUserId(String uid) {
        // Also reached from executeCommand's "setUserId" branch. Like the other direct setters, it
        // does not catch exceptions itself.
        SphereAnalytics.setUserId(uid);
    }

    /**
     * Language 셋팅
     *
     * @param language Language
     */
    @android.webkit.JavascriptInterface
    public static void setAppLanguage(String language) {
        // Reachable only as a direct JavaScript call, because executeCommand has no matching
        // command.
        SphereAnalytics.setAppLanguage(language);
    }

    /**
     * 남은 포인트 수치 설정
     *
     * @param point 포인트
     */
    @android.webkit.JavascriptInterface
    public static void setRemainingPoint(int point) {
        // This name-less form is reachable only directly from JavaScript; the "setRemainingPoint"
        // command always uses the named overload.
        SphereAnalytics.setRemainingPoint(point);
    }

    /**
     * 남은 포인트 수치 설정
     *
     * @param name  포인트 이름
     * @param point 포인트
     */
    @android.webkit.JavascriptInterface
    public static void setRemainingPoint(String name, int point) {
        // Used by the "setRemainingPoint" command. That command reads the point before the name.
        SphereAnalytics.setRemainingPoint(name, point);
    }


    /**
     * 누적 포인트 수치 설정
     *
     * @param point 포인트
     */
    @android.webkit.JavascriptInterface
    public static void setTotalEarnedPoint(int point) {
        // Reachable only directly from JavaScript; the "setTotalEarnedPoint" command calls
        // SphereAnalytics with a name instead.
        SphereAnalytics.setTotalEarnedPoint(point);
    }


    /**
     * 누적 사용 포인트 수치 설정
     *
     * @param point 포인트
     */
    @android.webkit.JavascriptInterface
    public static void setTotalUsedPoint(int point) {
        // Reachable only directly from JavaScript; the "setTotalUsedPoint" command calls
        // SphereAnalytics with a name instead.
        SphereAnalytics.setTotalUsedPoint(point);
    }

    /**
     * 유저 포인트 삭제
     */
    @android.webkit.JavascriptInterface
    public static void resetPoints() {
        SphereAnalytics.resetPoints();
    }

    /**
     * 사용자의 이메일 설정
     *
     * @param email 이메일 주소
     */
    @android.webkit.JavascriptInterface
    public static void setEmail(String email) {
        SphereAnalytics.setEmail(email);
    }

    /**
     * 사용자의 등급 셋팅
     *
     * @param grade 사용자의 등급
     */
    @android.webkit.JavascriptInterface
    public static void setGrade(String grade) {
        SphereAnalytics.setGrade(grade);
    }

    /**
     * 사용자의 성별
     *
     * @param gender 사용자의 성별
     */
    @android.webkit.JavascriptInterface
    public static void setGender(String gender) {
        SphereAnalytics.setGender(gender);
    }

    /**
     * 사용자의 출생년도 셋팅
     *
     * @param birthYear 사용자의 출생년도
     */
    @android.webkit.JavascriptInterface
    public static void setBirthYear(int birthYear) {
        SphereAnalytics.setBirthYear(birthYear);
    }

    /**
     * 사용자의 전화번호 설정
     *
     * @param phoneNumber 사용자의 전화번호
     */
    @android.webkit.JavascriptInterface
    public static void setPhoneNumber(String phoneNumber) {
        SphereAnalytics.setPhoneNumber(phoneNumber);
    }


    /**
     * Custom UserProperty 설정
     *
     * @param key   커스텀 키
     * @param value 커스텀 값
     */
    @android.webkit.JavascriptInterface
    public static void setUserProperty(String key, String value) {
        SphereAnalytics.setUserProperty(key, value);
    }

    /**
     * Custom UserProperty 설정
     *
     * @param key   커스텀 키
     * @param value 커스텀 값
     */
    @android.webkit.JavascriptInterface
    public static void setUserPropertyLong(String key, long value) {
        SphereAnalytics.setUserPropertyLong(key, value);
    }

    /**
     * 속성에서 프로퍼티 한개를 삭제합니다.
     *
     * @param key 삭제할 프로퍼티 키
     */
    @android.webkit.JavascriptInterface
    public static void removeUserProperty(String key) {
        SphereAnalytics.removeUserProperty(key);
    }


    /**
     * 모든 Property 을 삭제합니다.
     */
    @android.webkit.JavascriptInterface
    public static void resetUserProperties() {
        SphereAnalytics.resetUserProperties();
    }

    /**
     * Reached directly from JavaScript or through the "requestUpload" command.
     */
    @android.webkit.JavascriptInterface
    public static void requestUpload() {
        SphereAnalytics.requestUpload();
    }

    /**
     * Reached directly from JavaScript or through the "enableLog" command, which requires the
     * boolean key "enable".
     */
    @android.webkit.JavascriptInterface
    public static void enableLog(boolean enable) {
        SphereAnalytics.enableLog(enable);
    }

    /**
     * The direct-call counterpart of the "setAttributionId" command; both arguments are passed as
     * given.
     */
    @android.webkit.JavascriptInterface
    public static void setAttributionId(String vendor, String attributionId) {
        SphereAttribution.setAttributionId(vendor, attributionId);
    }

    // Log Functions
    // ======================================

    @android.webkit.JavascriptInterface
    public static void logEvent(String eventName, String eventParam) {
        // Every failure, including a null eventName or a missing event handler, is caught by the
        // outer block and logged with the event name.
        try {
            ParamBuilder builder = null;
            try {
                // The same rule as for systemEvent: empty, "null" and "undefined" mean no
                // parameters, and malformed JSON leaves the builder null.
                if (eventParam != null && !eventParam.isEmpty() && !"null".equals(eventParam) && !"undefined".equals(eventParam)) {
                    JSONObject paramJson = new JSONObject(eventParam);
                    builder = new ParamBuilder(paramJson);
                }
            } catch (JSONException e) {
                Logger.logErrorLevel("SphereJsInterface", "SphereJsInterface, Invalid parameter: " + eventParam);
                Logger.logException(e);
            }

            // 시스템 이벤트
            if (eventName.length() > 0 && (eventName.startsWith("_sphereEvent_") || eventName.startsWith("@"))) {
                // Names starting with "_sphereEvent_" or "@" are system events. Every
                // "_sphereEvent_" is replaced with "@", so "_sphereEvent_open" becomes "@open".
                String systemEventName = eventName.replace("_sphereEvent_", "@");
                // System events always get a ParamBuilder, and an empty one when no parameters
                // were given.
                ParamBuilder systemParams = builder == null ? new ParamBuilder() : builder;
                // System events bypass SphereAnalytics.logEvent and go straight to the event
                // handler. There is no null check on the handler here; a missing handler ends in
                // the catch below.
                SphereAnalytics.getEventHandler().logEvent(systemEventName, systemParams.build());
            }
            // 일반 이벤트
            else {
                // Ordinary events pass the builder through, and it may be null.
                SphereAnalytics.logEvent(eventName, builder);
            }
        } catch (Throwable e) {
            Logger.logErrorLevel("SphereJsInterface", "SphereJsInterface, Failed to logEvent. Event Name: " + eventName);
            Logger.logException(e);
        }
    }
}
