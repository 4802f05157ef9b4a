/*
 * Collects one user's profile changes. A JSONObject maps property names to values, a list of point
 * assets is kept, and a ParamBuilder holds the parameters. The Map and JSONObject constructors
 * sort each entry by key and value type into private put and set helpers. Those helpers check the
 * name with AnalyticsUtils.isValidName, truncate strings to 100 characters, reject arrays over 100
 * elements or with elements over 100 characters, and check gender and email values. A removal is
 * stored as JSONObject.NULL, so the key stays present. Public setters return the same instance for
 * chaining, and rejected values are logged or ignored, not thrown.
 */
package com.galdetor.analytics;

import com.galdetor.analytics.util.AnalyticsUtils;
import com.galdetor.core.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are not synchronized; each setter changes the shared fields directly.
 */
public class SphereUserBuilder {
    /**
     * Each entry is a map with the keys pointName, pointType and pointValue. Only setAsset adds
     * entries; the constructors never fill this list.
     */
    private List<Map<String, Object>> assets;
    /**
     * setParam replaces this builder wholesale; it does not merge.
     */
    private ParamBuilder params;
    /**
     * Maps property name to value. JSONObject.NULL marks a property to remove, and a rejected
     * value leaves any earlier entry unchanged.
     */
    private JSONObject infoSet;

    /**
     * For these keys, the constructors accept only String values, plus an Integer for birthYear;
     * any other type turns into a removal.
     */
    private static List<String> standardKeys = Arrays.asList("gender", "grade", "email", "phone", "birthYear", "asset");

    public SphereUserBuilder() {
        this(Collections.<String, Object>emptyMap());
    }

    /**
     * object must not be null, because isEmpty is called on it before any check.
     */
    public SphereUserBuilder(Map<String, Object> object) {
        this.assets = new ArrayList<>();
        this.params = new ParamBuilder();
        this.infoSet = new JSONObject();
        Logger.logErrorLevel("SphereUserBuilder", "object:::: builder start :: ");
        if (!object.isEmpty()) {
            try {
                for (String key : object.keySet()) {
                    Object value = object.get(key);
                    Logger.logErrorLevel("SphereUserBuilder", "object:::: key start :: " + key);

                    // Standard keys are routed by value type. {"birthYear": 1990} is stored as an
                    // int, {"birthYear": "1990"} goes through the string path, and {"gender": 5}
                    // becomes a removal.
                    if (standardKeys.contains(key)) {
                        if ("birthYear".equals(key) && value instanceof Integer) {
                            Logger.logErrorLevel("SphereUserBuilder", "");
                            this.setIntProperty(key, (Integer) value);
                        } else if (value instanceof String) {
                            this.putStringProperty(key, (String) value);
                        } else {
                            this.removeProperty(key);
                        }
                    } else if (object.get(key) == null) {
                        this.removeProperty(key);
                    } else if (value instanceof String) {
                        this.putStringProperty(key, (String) value);
                    } else if (value instanceof Integer) {
                        Logger.logErrorLevel("SphereUserBuilder", "");
                        this.setIntProperty(key, (Integer) value);
                    } else if (value instanceof Long) {
                        this.setLongProperty(key, (Long) value);
                    } else if (value instanceof JSONArray) {
                        this.putArrayProperty(key, (JSONArray) value);
                    } else {
                        // The List cast is unchecked; its elements are converted by the JSONArray
                        // constructor in setListProperty.
                        try {
                            if (value instanceof List) {
                                this.setListProperty(key, (List) value);
                            } else if (value instanceof String[]) {
                                this.setListProperty(key, Arrays.asList((String[]) value));
                            }
                        } catch (Exception listError) {
                            Logger.logErrorLevel("SphereUserBuilder", "LISTERRRORROR");
                        }
                    }
                }
            } catch (Exception e) {
                // The try wraps the whole loop, so one failing entry stops every entry after it.
                Logger.logException(e);
            }
        }
    }


    /**
     * Applies the same routing as the Map constructor. Here JSON null arrives as JSONObject.NULL,
     * and fractional numbers or nested objects match no branch and are skipped.
     */
    public SphereUserBuilder(JSONObject infoSet) {
        this.assets = new ArrayList<>();
        this.params = new ParamBuilder();
        this.infoSet = new JSONObject();
        // A null infoSet yields an empty builder.
        if (infoSet != null) {
            try {
                Iterator<String> iter = infoSet.keys();

                while (iter.hasNext()) {
                    String key = iter.next();
                    Object value = infoSet.get(key);

                    if (standardKeys.contains(key)) {
                        if ("birthYear".equals(key) && value instanceof Integer) {
                            this.setIntProperty(key, (Integer) value);
                        } else if (value instanceof String) {
                            this.putStringProperty(key, (String) value);
                        } else {
                            this.removeProperty(key);
                        }
                    } else if (infoSet.get(key) == JSONObject.NULL) {
                        // A JSON null on a non-standard key becomes a removal. On a standard key
                        // it already failed the String check above, which also gives a removal.
                        this.removeProperty(key);
                    } else if (value instanceof String) {
                        this.putStringProperty(key, (String) value);
                    } else if (value instanceof Integer) {
                        this.setIntProperty(key, (Integer) value);
                    } else if (value instanceof Long) {
                        this.setLongProperty(key, (Long) value);
                    } else if (value instanceof JSONArray) {
                        this.putArrayProperty(key, (JSONArray) value);
                    } else {
                        try {
                            if (value instanceof List) {
                                this.setListProperty(key, (List) value);
                            } else if (value instanceof String[]) {
                                this.setListProperty(key, Arrays.asList((String[]) value));
                            }
                        } catch (Exception listError) {
                            Logger.logErrorLevel("SphereUserBuilder", "LISTERRRORROR");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }


    public JSONObject build() {
        return null;
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes show up in this builder.
     */
    public List<Map<String, Object>> getAssets() {
        return this.assets;
    }

    public JSONObject getInfoSet() {
        return this.infoSet;
    }

    public ParamBuilder getParams() {
        return this.params;
    }

    /**
     * Appends every time, with no de-duplication: two calls with the same name give two entries.
     */
    public SphereUserBuilder setAsset(final String pointName, final String pointType, final int pointValue) {
        this.assets.add(new HashMap<String, Object>() {
            {
                this.put("pointName", pointName);
                this.put("pointType", pointType);
                this.put("pointValue", pointValue);
            }
        });
        return this;
    }

    /**
     * birthYear skips the name check and any range check; the int is stored as given.
     */
    public SphereUserBuilder setBirthYear(int birthYear) {
        return this.setIntProperty("birthYear", birthYear);
    }

    public SphereUserBuilder setEmail(String email) {
        return this.putStringProperty("email", email);
    }

    public SphereUserBuilder setGender(String gender) {
        // The value is lowercased before validation, so "M" is stored as "m". gender must not be
        // null.
        return this.putStringProperty("gender", gender.toLowerCase());
    }

    public SphereUserBuilder setGrade(String grade) {
        return this.putStringProperty("grade", grade);
    }

    /**
     * If the ParamBuilder constructor throws, the earlier params stay in place and nothing is
     * logged.
     */
    public SphereUserBuilder setParam(Map<String, Object> params) {
        try {
            this.params = new ParamBuilder(params);
        } catch (Exception e) {

        }

        return this;
    }

    public SphereUserBuilder setPhone(String phone) {
        return this.putStringProperty("phone", phone);
    }

    /**
     * The default point name is "point" and the type is always "remain".
     */
    public SphereUserBuilder setRemainingPoint(int point) {
        return this.setAsset("point", "remain", point);
    }

    public SphereUserBuilder setRemainingPoint(int point, String pointName) {
        return this.setAsset(pointName, "remain", point);
    }

    public SphereUserBuilder setUserProperty(String key, String value) {
        return this.putStringProperty(key, value);
    }

    /**
     * A null or empty list removes the property, for example an empty list sets the key to
     * JSONObject.NULL.
     */
    public SphereUserBuilder setUserPropertyArray(String key, List<String> value) {
        if (value != null && !value.isEmpty()) {
            JSONArray arrValue = new JSONArray();
            Iterator<String> valueIterator = value.iterator();

            while (valueIterator.hasNext()) {
                String elem = valueIterator.next();
                arrValue.put(elem);
            }

            return this.putArrayProperty(key, arrValue);
        } else {
            return this.removeProperty(key);
        }
    }

    public SphereUserBuilder setUserPropertyArray(String key, JSONArray value) {
        // A null or empty JSONArray removes the property; otherwise the array goes through the
        // size and length checks.
        return value != null && value.length() != 0 ? this.putArrayProperty(key, value) : this.removeProperty(key);
    }

    public SphereUserBuilder setUserPropertyArray(String key, String[] value) {
        // value must not be null, because its length is read first. An empty array removes the
        // property.
        if (value.length > 0) {
            this.setListProperty(key, Arrays.asList(value));
        } else {
            this.removeProperty(key);
        }

        return this;
    }

    public SphereUserBuilder setUserPropertyLong(String key, Long value) {
        return this.setLongProperty(key, value);
    }

    /**
     * An invalid name is ignored. A valid one is set to JSONObject.NULL, not removed, so the
     * removal itself is recorded.
     */
    private SphereUserBuilder removeProperty(String propName) {
        if (!this.isValidKey(propName, true)) {
            return this;
        } else {
            try {
                this.infoSet.put(propName, JSONObject.NULL);
            } catch (JSONException e) {
            }

            return this;
        }
    }

    private SphereUserBuilder setIntProperty(String propName, int value) {
        // birthYear is stored as an int without a name check. Other names are checked and stored
        // as long, so setIntProperty("age", 30) stores 30L.
        if ("birthYear".equals(propName)) {
            try {
                this.infoSet.put(propName, value);
            } catch (JSONException e) {
            }
        } else {
            if (!AnalyticsUtils.isValidName("Props", propName)) {
                return this;
            }

            this.setLongProperty(propName, value);
        }

        return this;
    }

    /**
     * There is no length or range check; only the name is validated.
     */
    private SphereUserBuilder setLongProperty(String propName, long value) {
        if (!AnalyticsUtils.isValidName("Props", propName)) {
            return this;
        } else {
            try {
                this.infoSet.put(propName, value);
            } catch (JSONException e) {
            }

            return this;
        }
    }

    private SphereUserBuilder setListProperty(String propName, List<String> value) {
        if (!this.isValidKey(propName, true)) {
            return this;
        } else {
            // The list is copied into a JSONArray. If validation fails, any earlier value for the
            // key remains.
            JSONArray arrValue = new JSONArray(value);
            if (!this.validateArray(propName, arrValue)) {
                return this;
            } else {
                try {
                    this.infoSet.put(propName, arrValue);
                } catch (JSONException e) {
                    Logger.logWarnLevelError("SphereUserBuilder", "Supported for Not JSON");
                }

                return this;
            }
        }
    }

    /**
     * Only gender and email are checked. gender must be "m" or "f" in any case, and email must
     * pass AnalyticsUtils.isValidEmail; a null value always passes.
     */
    private Boolean validateValue(String key, String value) {
        Boolean isValid = true;
        // && binds tighter than ||, so this reads as (gender check) || (email check); each key is
        // tested only against its own rule.
        if ("gender".equals(key) && value != null && !"m".equals(value.toLowerCase()) && !"f".equals(value.toLowerCase()) || "email".equals(key) && value != null && !AnalyticsUtils.isValidEmail(value)) {
            isValid = false;
        }

        // The log message asks for "m or f" for gender and "@" for email.
        if (!isValid && Logger.isErrorEnabled()) {
            Logger.logErrorLevel("SphereUserBuilder", key + " property's value must contain " + ("gender".equals(key) ? " m or f" : "@") + ".\n propName: " + key + "\n Value: " + value);
        }

        return isValid;
    }

    private Boolean validateArray(String key, JSONArray value) {
        // The element count is checked first: 101 elements are rejected without checking any
        // element.
        if (value.length() > 100) {
            Logger.logErrorLevel("SphereUserBuilder", "Property arrayValue is size can be up to 100.\n propName: " + key + " \n value: " + value.length());
            return false;
        } else {
            boolean result = true;

            try {
                for (int index = 0; index < value.length(); ++index) {
                    // Once one element fails, the && short-circuit skips validateLength for the
                    // rest, so only the first overlong element is logged.
                    if (result && !this.validateLength(key, value.getString(index))) {
                        result = false;
                    }
                }
            } catch (JSONException e) {
            }

            return result;
        }
    }

    /**
     * value must not be null. The limit is 100 UTF-16 characters, and a longer value is rejected,
     * not truncated.
     */
    private Boolean validateLength(String key, String value) {
        if (value.length() > 100) {
            Logger.logErrorLevel("SphereUserBuilder", "Property value is length can be up to 100.\n propName: " + key + " \n value: " + value);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The name is checked before the array; either failure leaves the existing value unchanged.
     */
    private SphereUserBuilder putArrayProperty(String propName, JSONArray value) {
        if (!this.isValidKey(propName, true)) {
            return this;
        } else if (!this.validateArray(propName, value)) {
            return this;
        } else {
            try {
                this.infoSet.put(propName, value);
            } catch (JSONException e) {
            }

            return this;
        }
    }

    private SphereUserBuilder putStringProperty(String propName, String value) {
        if (!this.isValidKey(propName, true)) {
            return this;
        } else {
            // Truncation runs before validation, so a 150-character email is cut to 100 characters
            // and then checked for validity.
            value = this.truncateValue(propName, value);

            try {
                // Only standard keys get value validation; gender is additionally stored
                // lowercased.
                if (standardKeys.contains(propName)) {
                    if (!this.validateValue(propName, value)) {
                        return this;
                    }

                    this.infoSet.put(propName, "gender".equals(propName) ? value.toLowerCase() : (value == null ? JSONObject.NULL : value));
                } else {
                    Logger.logErrorLevel("SphereUserBuilder", "object:::: aaaa");
                    // A null value on a non-standard key is stored as JSONObject.NULL, which marks
                    // it as removed.
                    this.infoSet.put(propName, value == null ? JSONObject.NULL : value);
                }
            } catch (JSONException e) {
            }

            return this;
        }
    }

    /**
     * isProperty chooses the category label passed to AnalyticsUtils.isValidName. The method is
     * protected so subclasses can override it.
     */
    protected boolean isValidKey(String key, boolean isProperty) {
        if (!AnalyticsUtils.isValidName(isProperty ? "Prop" : "Event", key)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Keeps the first 100 UTF-16 characters, so a 130-character value becomes 100. Null and
     * shorter values pass through unchanged.
     */
    private String truncateValue(String propName, String value) {
        if (value != null && value.length() > 100) {
            String truncated = value.substring(0, 100);
            if (Logger.isErrorEnabled()) {
                Logger.logErrorLevel("SphereUserBuilder", "String value can be up to 100 characters long. PropertyName: " + propName + "\nOriginal Value: " + value + "\nTo       Value: " + truncated);
            }

            return truncated;
        } else {
            return value;
        }
    }

    /**
     * The static factories map directly onto the three constructors.
     */
    public static SphereUserBuilder builder() {
        return new SphereUserBuilder();
    }

    public static SphereUserBuilder builder(Map<String, Object> object) {
        return new SphereUserBuilder(object);
    }

    public static SphereUserBuilder builder(JSONObject infoSet) {
        return new SphereUserBuilder(infoSet);
    }
}
