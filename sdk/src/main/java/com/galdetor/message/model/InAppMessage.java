/*
 * Models one in-app campaign message: its time window, priority, show limits, display content and
 * the scenario triggers attached to it. Builder creates the message up front, and every setter
 * writes straight into it and its shared MessageContent, so build() only finishes defaults and
 * returns that same instance rather than a copy. EventCondition parses one JSON condition,
 * including an optional filter_set of numeric bounds, and matches() tests an event's JSON
 * attributes against it. Scenario groups conditions under a name, and ScenarioTrigger groups
 * scenarios under an id with a triggered flag. Equality and hashing follow campaignId.
 */
package com.galdetor.message.model;

import com.galdetor.core.util.JSONUtil;
import com.galdetor.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppMessage extends BaseMessage {

    public static int sessionCount;
    /**
     * The constructor reads defaultPriority and defaultShowTime once, so changing them later
     * affects only messages created afterwards. Existing messages keep the values they were built
     * with.
     */
    public static int defaultPriority = 5;

    public static boolean debugMode = false;

    public static long defaultShowTime = 0;

    public JSONObject extra; // extra info

    public long endTime;

    public long updatedTime;

    public boolean persistent = false;
    public boolean background = false; // 백그라운드 메시지인지 알림

    public int priority;

    public int maxShows = 0;

    public long showTime;

    public List<String> tags;

    public long startTime;

    /**
     * The constructor creates this empty and Builder fills it in place through a shared reference.
     */
    public MessageContent content;

    public boolean closed;

    /**
     * Starts empty. Builder.setScenarios replaces the list reference, so the caller's list becomes
     * the message's list.
     */
    public List<ScenarioTrigger> scenarios = new ArrayList<>();

    public InAppMessage(String campaignId, String campaignName, long startTime, long endTime, long updatedTime) {
        super(campaignId, campaignName);
        this.startTime = startTime;
        this.endTime = endTime;
        this.updatedTime = updatedTime;
        content = new MessageContent();
        this.tags = new ArrayList<>();
        this.showTime = defaultShowTime;
        this.priority = defaultPriority;

    }

    public JSONObject getExtra() {
        return extra;
    }

    public List<ScenarioTrigger> getScenarios() {
        return scenarios;
    }

    /**
     * Counts only footer buttons. Builder.addButton stores a MAIN button in content.mainButton,
     * not in content.buttons, so a message with just a main button returns false.
     */
    public boolean hasButtons() {
        return content != null && content.buttons.size() != 0;
    }

    /**
     * The one-argument constructor starts with an empty condition list. The two-argument
     * constructor keeps the caller's list as given.
     */
    public static class Scenario {

        private String name;
        private List<EventCondition> conditions = new ArrayList<>();

        public Scenario(String name) {
            this.name = name;
        }

        public Scenario(String name, List<EventCondition> conditions) {
            this.name = name;
            this.conditions = conditions;
        }

        public String getName() {
            return name;
        }

        public List<EventCondition> getConditions() {
            return conditions;
        }
    }

    /**
     * The triggered flag starts false and changes only through setTriggered.
     */
    public static class ScenarioTrigger {

        private List<Scenario> scenarios = new ArrayList<>();
        private final String scenarioId;
        private boolean triggered;

        public ScenarioTrigger(String scenarioId) {
            this.scenarioId = scenarioId;
        }

        public List<Scenario> getScenarios() {
            return scenarios;
        }

        public void addScenario(Scenario s) {
            scenarios.add(s);
        }

        public void setTriggered(Boolean state) {
            triggered = state;
        }

        public String getScenarioId() {
            return scenarioId;
        }


        public boolean isTriggered() {
            return triggered;
        }
    }

    /**
     * Holds one condition on a named attribute of an event's JSON. type selects a string, number
     * or boolean comparison, values lists the accepted strings or numbers, booleanValue is the
     * expected boolean, and except inverts the outcome.
     */
    public static class EventCondition {

        private String name = "";
        private String filterType;
        private JSONArray eqValues;
        private JSONArray values;
        private String type = "";
        private boolean except = false;
        private boolean booleanValue = false;

        private boolean hasFilter = false;

        private boolean hasEq = false;
        private boolean hasLt = false;
        private boolean hasLte = false;
        private boolean hasGt = false;
        private boolean hasGte = false;

        private int upperBound = 0;
        private int lowerBound = 0;

        /**
         * Missing keys fall back to JSONUtil defaults, and except and boolean_value default to
         * false. hasFilter becomes true only if filter_set contains at least one of eq, lt, lte,
         * gt or gte. A filter_set with only other keys therefore makes matchesNumber always return
         * false.
         */
        public EventCondition(JSONObject json) {
            name = JSONUtil.optString(json, "name");
            type = JSONUtil.optString(json, "type");
            except = JSONUtil.optBoolean(json, "except", false);
            values = JSONUtil.optJSONArray(json, "values");


            booleanValue = JSONUtil.optBoolean(json, "boolean_value", false);
            filterType = JSONUtil.optString(json, "filter_type");
            JSONObject filterSet = JSONUtil.optJSONObject(json, "filter_set");
            // An absent or empty filter_set leaves every has* flag false.
            if (filterSet != null && filterSet.length() > 0) {
                if (filterSet.has("eq")) {
                    hasFilter = true;
                    hasEq = true;
                    this.eqValues = JSONUtil.optJSONArray(filterSet, "eq");
                }
                // lt and lte both write upperBound, so if both are present lte wins. In the same
                // way gte overrides gt in lowerBound.
                if (filterSet.has("lt")) {
                    hasFilter = true;
                    hasLt = true;
                    this.upperBound = JSONUtil.optInt(filterSet, "lt", 0);
                }
                if (filterSet.has("lte")) {
                    hasFilter = true;
                    hasLte = true;
                    this.upperBound = JSONUtil.optInt(filterSet, "lte", 0);
                }
                if (filterSet.has("gt")) {
                    hasFilter = true;
                    hasGt = true;
                    this.lowerBound = JSONUtil.optInt(filterSet, "gt", 0);
                }
                if (filterSet.has("gte")) {
                    hasFilter = true;
                    hasGte = true;
                    this.lowerBound = JSONUtil.optInt(filterSet, "gte", 0);
                }
            }

        }

        /**
         * Returns true on the first element equal to the given string (type string) or int (type
         * number); any other type never matches. A JSONException on one element is printed and the
         * loop moves on, so one bad entry does not end the scan.
         */
        private boolean matchesValues(String type, String aString, int anInt, JSONArray values) {

            for (int i = 0; i < values.length(); i++) {
                try {

                    if("string".equals(type) && aString.equals(values.getString(i)))
                        return true;
                    if ("number".equals(type) && values.getInt(i) == anInt)
                        return true;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        /**
         * With an eq filter, only membership in eqValues counts and any range bounds are ignored.
         * Otherwise every present bound must hold. Example: gt 3 and lte 10 accept 4 through 10
         * and reject 3 and 11. With no filter at all the result is false.
         */
        public boolean matchesNumber(int num) {

            if (hasEq)
                return matchesValues("number", null, num, eqValues);

            boolean allSatisfied = true;

            // Each later check runs only while allSatisfied is still true, so at most one warning
            // is logged per call. When both lt and lte were given they share upperBound, so the lt
            // test applies to that bound: with lte 10 present, 10 is rejected.
            if (hasLt && upperBound <= num) {
                Logger.logWarnLevelError("IAMessage", "isLt on lValue ok");
                allSatisfied = false;
            }
            if (hasLte && upperBound < num && allSatisfied) {
                Logger.logWarnLevelError("IAMessage", "isLte on lValue ok");
                allSatisfied = false;
            }

            if (hasGt && lowerBound >= num && allSatisfied) {
                Logger.logWarnLevelError("IAMessage", "isGte isGt gValue ok");
                allSatisfied = false;
            }
            if (hasGte && lowerBound > num && allSatisfied) {
                Logger.logWarnLevelError("IAMessage", "isGte on gValue ok");
                allSatisfied = false;
            }

            return hasFilter && allSatisfied;
        }

        /**
         * Reads the attribute called name and compares it by type. A missing attribute, a type
         * mismatch or any exception returns false before except is applied, so except only inverts
         * a comparison that actually ran.
         */
        public boolean matches(JSONObject json) {

            boolean result = false;

            try {
                Object val = json.get(name);

                if ("string".equals(type) && val instanceof String) {
                    result = matchesValues("string", (String) val, 0 ,values);
                } else if ("number".equals(type) && val instanceof Number) {
                    Number number = (Number) val;
                    int ival;
                    // Floating values are cast toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
                    // A Long is narrowed with a plain int cast. Any other Number subclass returns
                    // false.
                    if (number instanceof Double ||  number instanceof Float)
                        ival = (int)number.doubleValue();
                    else if (number instanceof Integer)
                        ival = number.intValue();
                    else if(number instanceof Long)
                        ival = (int)number.longValue();
                    else
                        return result;

                    result = matchesNumber(ival);
                } else if ("boolean".equals(type) && val instanceof Boolean) {
                    result = (Boolean) val == booleanValue;
                } else {
                    return result;
                }

            } catch (Exception e) {
                return result;
            }
            // Example: except true with a matching value gives false, and except true with a
            // non-matching value gives true.
            if(except != result)    // except xor result
                result = true;
            else
                result = false;

            return result;
        }
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * Builder holds the one message it creates and build() returns that same instance, so setters
     * called after build still change the returned message.
     */
    public static class Builder {

        private InAppMessage message;

        private MessageContent content;

        public Builder(String campaignId, String campaignName, long startTime, long endTime, long updatedTime) {
            message = new InAppMessage(campaignId, campaignName, startTime, endTime, updatedTime);
            // Keeps the message's own content object, so the content setters write straight into
            // the message.
            this.content = message.content;
        }

        public Builder setPriority(int priority) {
            message.priority = priority;
            return this;
        }

        /**
         * Buttons without an action are dropped with a warning. Footer buttons are kept sorted by
         * ascending order, and a button whose order equals an existing one goes after it. For
         * example, adding order 2 to [1,3] gives [1,2,3].
         */
        public Builder addButton(MessageContent.Button button) {
            if (button != null && button.hasAction()) {
                if (button.type == MessageContent.ButtonType.FOOTER) {
                    boolean added = false;
                    for (int i = 0; i < content.buttons.size(); i++) {
                        MessageContent.Button btn = content.buttons.get(i);
                        if (button.order < btn.order) {
                            content.buttons.add(i, button);
                            added = true;
                            break;
                        }
                    }
                    if (!added)
                        content.buttons.add(button);

                } else if (button.type == MessageContent.ButtonType.MAIN) {
                    // A second MAIN button replaces the first after a warning. A button whose type
                    // is neither FOOTER nor MAIN passes the action check but is stored nowhere.
                    if (content.mainButton != null)
                        Logger.logWarnLevelError("IAMessage", "main button duplicated");
                    content.mainButton = button;
                }
            } else {
                Logger.logWarnLevelError("IAMessage", "Invalid button: No Action");
            }

            return this;
        }

        public Builder setCloseTiming(MessageContent.CloseTiming closeTiming) {
            content.closeTiming = closeTiming;
            return this;
        }

        public Builder setImage(MessageContent.ImageSpec imageSpec) {

            // A null spec, or one without imageUrl, is ignored and any image set earlier stays. A
            // non-positive width or height only logs a warning; the image is still stored.
            if (imageSpec != null && imageSpec.imageUrl != null) {
                if (imageSpec.width <= 0 || imageSpec.height <= 0) {
                    Logger.logWarnLevelError("IAMessage", "Invalid image size. width:" + imageSpec.width + " height:" + imageSpec.height);
                }
                content.image = imageSpec;
            }

            return this;
        }

        public Builder setLayout(MessageContent.Layout layout) {
            content.layout = layout;
            return this;
        }

        public Builder setLink(MessageContent.Link link) {
            content.link = link;
            return this;
        }

        public Builder setCloseSetting(MessageContent.CloseSetting closeSetting) {
            content.closeSetting = closeSetting;
            return this;
        }

        /**
         * Fills derived defaults in place. The close type defaults to TODAY and is taken from
         * closeTiming when that has a type. Without closeTiming but with footer buttons, a
         * CloseTiming(TODAY, 1) is added. A main button or image that has a linkUrl but no
         * closeType then inherits the chosen type. Example: closeTiming DAYS plus an image with a
         * link and no closeType gives the image DAYS.
         */
        public InAppMessage build() {
            try {
                MessageContent.CloseType closeType = MessageContent.CloseType.TODAY;

                if (content.closeTiming != null) {
                    if (content.closeTiming.type != null)
                        closeType = content.closeTiming.type;
                } else if (content.buttons.size() > 0) {
                    Logger.logWarnLevelError("IAMessage", "message close is null");
                    content.closeTiming = new MessageContent.CloseTiming(closeType, 1);
                }
                if (content.mainButton != null && content.mainButton.linkUrl != null && content.mainButton.closeType == null)
                    content.mainButton.closeType = closeType;

                if (content.image != null && content.image.linkUrl != null && content.image.closeType == null)
                    content.image.closeType = closeType;

            } catch (Throwable t) {
                // Errors while filling defaults are logged, and the message is still returned with
                // whatever was filled so far.
                Logger.logException(t);
            }

            return message;
        }

        public Builder setBody(MessageContent.TextSpec body) {
            content.body = body;
            return this;
        }


        /**
         * Unlike the other setters this returns nothing, so it cannot be chained.
         */
        public void setExtra(JSONObject extra) {
            this.message.extra = extra;
        }

        /**
         * The comparison is inclusive, so an endTime equal to time counts as ending after it.
         */
        public boolean endsAfter(long time) {
            return message.endTime >= time;
        }

        public Builder setMaxShows(int maxShows) {
            message.maxShows = maxShows;
            return this;
        }

        public Builder setShowTime(long showTime) {
            message.showTime = showTime;
            return this;
        }

        public Builder addButton(MessageContent.TextSpec text, int backgroundColor, MessageContent.ButtonType buttonType, int order, MessageContent.CloseType closeType, String clickAction, MessageContent.CloseOption clickOption, String linkUrl) {

            // Wraps the parts in a Button, then applies the same action check and ordering as the
            // other overload.
            return addButton(new MessageContent.Button(text, backgroundColor, buttonType, order, closeType, clickAction, clickOption, linkUrl));
        }

        public Builder setScenarios(List<ScenarioTrigger> scenarios) {
            message.scenarios = scenarios;
            return this;
        }

        public Builder setBackground(boolean background) {
            message.background = background;
            return this;
        }

        public Builder setTitle(MessageContent.TextSpec titleSpec) {
            content.title = titleSpec;
            return this;
        }

        public Builder setPersistent(boolean persistent) {
            this.message.persistent = persistent;
            return this;
        }

        /**
         * True when no image was set or the set image lacks imageUrl.
         */
        public boolean hasNoImage() {

            return content.image == null || content.image.imageUrl == null;
        }
    }

    /**
     * Two messages are equal when their campaignIds are equal; a null campaignId equals only the
     * same instance.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj)
            return true;

        // A non-null campaignId is compared with the other message's campaignId. An exception
        // there is logged and falls through to identity comparison.
        if(obj instanceof InAppMessage) {
            try {
                return this.campaignId != null && this.campaignId.equals(((InAppMessage) obj).campaignId);
            } catch (Throwable t) {
                Logger.logException(t);

            }
        }

        return super.equals(obj);
    }

    /**
     * Hashes campaignId when present and otherwise uses identity, which matches equals. campaignId
     * is public and mutable, so it must not change while the message is held in a hash-based
     * collection.
     */
    @Override
    public int hashCode() {

        if(campaignId != null)
            return campaignId.hashCode();

        return super.hashCode();
    }
}
