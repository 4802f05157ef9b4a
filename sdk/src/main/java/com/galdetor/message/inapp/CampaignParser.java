/*
 * Turns a JSON payload of in-app campaigns into InAppMessage objects and merges them into a map
 * the caller owns, keyed by campaign id. parseCampaigns walks the campaigns array. For each entry,
 * parseCampaign builds from the metadata, applyContent fills close timing, outer setting, layout,
 * texts, image, link and buttons, and addTriggerRules attaches scenario triggers. Required keys
 * are read with getters that throw JSONException, and the per-campaign catch turns that into a
 * skipped campaign while the rest of the array still loads. The raw campaign JSON is kept on each
 * message as its extra, so an unmodified campaign can later be rebuilt from it.
 */
package com.galdetor.message.inapp;

import android.graphics.Color;

import com.galdetor.core.util.JSONUtil;
import com.galdetor.core.util.Logger;
import com.galdetor.message.model.InAppMessage;
import com.galdetor.message.model.MessageContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignParser {
    /**
     * Reads style.background-color. A missing style object or key throws JSONException, and an
     * unparsable colour string makes Color.parseColor throw IllegalArgumentException, so each
     * caller either catches or lets the campaign fail.
     */
    private static int getBackgroundColor(JSONObject jsonObject) throws JSONException {
        JSONObject styleObject = jsonObject.getJSONObject("style");
        return parseColor(styleObject, "background-color");
    }

    private static int parseColor(JSONObject jsonObject, String keyColor) throws JSONException {
        String strColor=jsonObject.getString(keyColor);
        return Color.parseColor(strColor);
    }

    private static void addButtons(InAppMessage.Builder builder,
                                           JSONArray buttonsObject) throws JSONException {
        // A missing or empty buttons array throws, which makes parseCampaigns drop the whole
        // campaign; MessageTrigger.matchEvent also only considers messages whose hasButtons is
        // true.
        if(buttonsObject==null || buttonsObject.length()==0){
            throw new JSONException("No buttons");
        }
        int backgroundColor=0;
        for (int i = 0; i < buttonsObject.length(); i++) {
            // link is optional, while type, click_action and order are required for each button;
            // any one of them missing throws out of the loop and fails the campaign.
            JSONObject buttonObject = buttonsObject.getJSONObject(i);
            String clickLink=parseLink(buttonObject);
            //type string
            String strType = buttonObject.getString("type");
            //click_action string
            String clickAction = buttonObject.getString("click_action");
            //int order
            int order = buttonObject.getInt("order");
            //int backgroundColor
            try{
                // Only the colour is tolerant: an absent or bad style falls back to 0 for this
                // button. The reset in the catch matters because backgroundColor is shared across
                // iterations and would otherwise keep the previous button's colour.
                backgroundColor = getBackgroundColor(buttonObject);
            }catch (Throwable e){
                Logger.logException(e);
                backgroundColor=0;
            }

            // Buttons are added in array order; the order value is passed through and is not used
            // for sorting here.
            builder.addButton(
                    parseText(buttonObject),
                    backgroundColor,
                    MessageContent.ButtonType.fromValue(strType),
                    order,
                    parseCloseType(buttonObject),
                    clickAction,
                    parseClickOption(buttonObject),
                    clickLink);
        }

    }

    private static void applyContent(InAppMessage.Builder builder, JSONObject jsonObject) throws JSONException {
        // content, layout and buttons are required. close is fetched optionally, but parseClose
        // throws on null, so it is effectively required too.
        JSONObject contentObject = jsonObject.getJSONObject("content");
        //get close
        JSONObject closeObject = JSONUtil.optJSONObject(contentObject, "close");
        //get outer
        JSONObject outerObject = JSONUtil.optJSONObject(contentObject, "outer");
        //get layout
        JSONObject layoutObject = contentObject.getJSONObject("layout");
        //get buttons
        JSONArray buttonsObject = contentObject.getJSONArray("buttons");
        //get title
        JSONObject titleObject = JSONUtil.optJSONObject(contentObject, "title");
        //get subtext
        JSONObject subtextObject = JSONUtil.optJSONObject(contentObject, "subtext");
        //get image
        JSONObject imageObject = JSONUtil.optJSONObject(contentObject, "image");
        //get link
        JSONObject linkObject = JSONUtil.optJSONObject(contentObject, "link");

        // Absent outer, title, subtext or image sections reach the builder as null settings.
        builder.setCloseTiming(parseClose(closeObject));
        builder.setCloseSetting(parseOuter(outerObject));
        builder.setLayout(parseLayout(layoutObject));
        builder.setTitle(parseText(titleObject));
        builder.setBody(parseText(subtextObject));
        builder.setImage(parseImage(imageObject));

        // setImage must run first so hasNoImage sees the parsed image; the content-level link is
        // applied only when there is no image and is otherwise ignored.
        if (builder.hasNoImage() && linkObject!=null) {
            builder.setLink(parseLinkAction(linkObject));
        }
        addButtons(builder, buttonsObject);
    }

    public static boolean parseCampaigns(String contents,
                                          Map<String, InAppMessage> campaigns) throws JSONException {
        // Captured once so every campaign in the payload is checked for expiry against the same
        // instant.
        long current=System.currentTimeMillis();
        // Contents that are not a JSON object throw from here, out of the method.
        JSONObject payload=new JSONObject(contents);
        JSONArray jsonArray=null;
        // A payload without a campaigns key returns false and leaves the map unchanged.
        if(payload.has("campaigns")){
            jsonArray=payload.getJSONArray("campaigns");
        }
        if(jsonArray==null){
            Logger.logWarnLevelError("IAMessageParser","campaigns in message is null");
            return false;
        }
        // An empty array is still a successful update: nothing is added or removed.
        if(jsonArray.length()==0){
            return true;
        }
        InAppMessage message=null;

        // Entries are handled independently. Any failure inside the try is logged together with
        // the entry JSON and the loop moves on, so the method still returns true.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject=null;
            try{
                jsonObject=jsonArray.getJSONObject(i);
                //parse the metadata
                JSONObject metadataObject = jsonObject.getJSONObject("metadata");
                //get is_modify for metadata
                boolean isModified=false;
                // All three metadata flags are optional, defaulting to false or null.
                if(metadataObject.has("is_modified")){
                    isModified=metadataObject.getBoolean("is_modified");
                }
                String messageId=null;
                if(metadataObject.has("id")){
                    messageId=metadataObject.getString("id");
                }
                boolean isDeleted=false;
                if(metadataObject.has("is_deleted")){
                    isDeleted=metadataObject.getBoolean("is_deleted");
                }
                // A deleted campaign is only flagged closed here, and updateCampaigns then removes
                // closed entries from the map; a deleted id that is not loaded is ignored.
                if (isDeleted) {
                    if (campaigns.get(messageId) != null) {
                        campaigns.get(messageId).setClosed(true);
                    }
                    continue;
                }

                // An unchanged campaign that is already loaded is rebuilt from the JSON stored on
                // it as extra, not from the incoming entry, so that entry only needs its id and
                // flags. Example: {metadata:{id:"A",is_modified:false}} with A loaded re-parses
                // A's stored JSON.
                if(!isModified && messageId!=null && campaigns.containsKey(messageId)){
                    InAppMessage payloadCampaign = campaigns.get(messageId);
                    jsonObject=Objects.requireNonNull(payloadCampaign).getExtra();
                    metadataObject = jsonObject.getJSONObject("metadata");
                }
                //get builder
                InAppMessage.Builder builder = parseCampaign(metadataObject);
                // When endsAfter fails, the content and triggers are never applied. The built
                // message then has no scenarios and is rejected just below.
                if (builder.endsAfter(current)) {
                    applyContent(builder, jsonObject);
                    // Stored so updateCampaigns can write it back to the cache and a later
                    // unmodified entry can be rebuilt from it.
                    builder.setExtra(jsonObject);
                    //get priority
                    int priority = JSONUtil.optInt(jsonObject, "priority", InAppMessage.defaultPriority);
                    //get period_shown
                    long showTime = JSONUtil.optLong(jsonObject, "period_shown",
                            InAppMessage.defaultShowTime);
                    //get period_shown
                    int maxShows = JSONUtil.optInt(jsonObject, "period_shown", InAppMessage.sessionCount);
                    //triggering_conditions
                    JSONArray triggeringConditions=new JSONArray();
                    // isNull is true for both an absent key and an explicit JSON null; either
                    // leaves an empty array, which addTriggerRules turns into the default
                    // foreground trigger.
                    if (!jsonObject.isNull("triggering_conditions")) {
                        triggeringConditions = jsonObject.getJSONArray("triggering_conditions");
                    }
                    JSONArray rules = new JSONArray();
                    if (!jsonObject.isNull("trigger_scenarios")) {
                        rules = jsonObject.getJSONArray("trigger_scenarios");
                    }
                    addTriggerRules(builder, rules);
                    // Every parsed campaign is marked non-persistent, and its background flag
                    // follows InAppMessage.debugMode.
                    builder.setPriority(priority).setShowTime(showTime)
                            .setPersistent(false)
                            .setBackground(InAppMessage.debugMode).setMaxShows(maxShows);
                }else{
                    Logger.logWarnLevelError("IAMessageParser", "Invalid campaign");
                }

                message = builder.build();
                // A build with no scenarios is not stored, so any entry already in the map under
                // that id stays as it was.
                if (message == null || message.getScenarios().size() <= 0) {
                    Logger.logWarnLevelError("IAMessageParser", "Invalid Scenarios");
                    continue;
                }

                //put into the map
                campaigns.put(message.campaignId, message);
            }catch (Throwable e){
                Logger.logException(e);
                if(jsonObject!=null){
                    Logger.logWarnLevelError("IAMessageParser","exception campaign:\n"+jsonObject.toString());
                }

            }
        }
        return true;

    }

    private static MessageContent.CloseOption parseClickOption(JSONObject jsonObject) throws JSONException {
        // Example: {"click_option":{"type":"day","count":3}} gives times 3; any other type keeps
        // times 1, and a missing click_option gives type normal with times 1.
        if (JSONUtil.has(jsonObject, "click_option")) {
            JSONObject optionObject = JSONUtil.optJSONObject(jsonObject, "click_option");
            String strTimeOption = JSONUtil.optString(optionObject, "type");
            int times=1;
            //get day count
            if ("day".equals(strTimeOption)){
                times = JSONUtil.optInt(optionObject, "count", 1);
            }
            return new MessageContent.CloseOption(MessageContent.ClickOptionType.fromValue(strTimeOption), times);
        }
        return new MessageContent.CloseOption(MessageContent.ClickOptionType.fromValue("normal"),1);
    }

    private static void addTriggerRules(final InAppMessage.Builder builder,
                                         final JSONArray rules) throws JSONException {
        List<InAppMessage.ScenarioTrigger> scenarioList=new ArrayList<>();
        // With no rules, a single trigger with id 1 and a #foreground scenario is created, so a
        // campaign without explicit triggers still fires on that event name.
        if(rules==null || rules.length()==0){
            InAppMessage.ScenarioTrigger scenario = new InAppMessage.ScenarioTrigger("1");
            scenario.addScenario(new InAppMessage.Scenario("#foreground"));
            scenarioList.add(scenario);
        }
        for (int i = 0; i < rules.length(); i++) {
            JSONObject ruleObject = rules.getJSONObject(i);
            // Each rule needs an id. When is_login is present it is stored on the trigger, and
            // matchEvent then only checks that trigger while the #userId property is set.
            InAppMessage.ScenarioTrigger rule = new InAppMessage.ScenarioTrigger(ruleObject.getString("id"));
            if(ruleObject.has("is_login")){
                rule.setTriggered(ruleObject.getBoolean("is_login"));
            }
            if (JSONUtil.has(ruleObject, "events")) {
                // get events
                JSONArray events = ruleObject.getJSONArray("events");
                for (int j = 0; j < events.length(); j++) {
                    JSONObject eventObject = events.getJSONObject(j);
                    // parse event conditions
                    JSONArray paramsArray = JSONUtil.optJSONArray(eventObject, "params");
                    List<InAppMessage.EventCondition> paramList=new ArrayList<>();
                    if (paramsArray != null && paramsArray.length() > 0) {
                        for (int k = 0; k < paramsArray.length(); k++) {
                            InAppMessage.EventCondition eventCondition = new InAppMessage.EventCondition(paramsArray.getJSONObject(k));
                            paramList.add(eventCondition);
                        }
                    }
                    //get eventname
                    String eventName = eventObject.getString("name");
                    //event
                    InAppMessage.Scenario scenario = new InAppMessage.Scenario(eventName, paramList);
                    rule.addScenario(scenario);
                }
            } else {
                // A rule without an events key listens for #foreground, while a rule with an empty
                // events array gets no scenario and is dropped below.
                InAppMessage.Scenario scenario = new InAppMessage.Scenario("#foreground");
                rule.addScenario(scenario);
            }
            if (rule.getScenarios().size() > 0) {
                scenarioList.add(rule);
            } else {
                Logger.logWarnLevelError("IAMessageParser", "Invalid trigger event");
            }
        }
        builder.setScenarios(scenarioList);
    }

    private static MessageContent.CloseTiming parseClose(JSONObject jsonObject) throws JSONException {
        // Unlike the other optional sections, a missing close object is an error that fails the
        // campaign.
        if (jsonObject == null) {
            throw new JSONException("close is null");
        }
        //close_type
        String strCloseType = jsonObject.getString("type");
        //close_count
        int count = jsonObject.getInt("count");

        return new MessageContent.CloseTiming(MessageContent.CloseType.fromValue(strCloseType), count);
    }


    private static MessageContent.CloseType parseCloseType(JSONObject jsonObject) throws JSONException {
        // Defaults to today only when the key is absent. When it is present, whatever
        // JSONUtil.optString returns is used, and a null result gives a null close type.
        String strType = JSONUtil.has(jsonObject, "close_type") ?
                JSONUtil.optString(jsonObject, "close_type") : "today";
        if (strType != null) {
            return MessageContent.CloseType.fromValue(strType);
        }
        return null;
    }

    private static MessageContent.ImageSpec parseImage(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        // link is optional; dimension.width, dimension.height and url are required once an image
        // object exists.
        String clickLink=parseLink(jsonObject);
        //Get the dimension
        JSONObject dimensionObject = jsonObject.getJSONObject("dimension");
        int width = dimensionObject.getInt("width");
        int height = dimensionObject.getInt("height");
        //Get the url of image
        String strUrl = jsonObject.getString("url");

        return new MessageContent.ImageSpec(strUrl, width, height,
                parseCloseType(jsonObject),
                clickLink);
    }

    private static MessageContent.Layout parseLayout(JSONObject jsonObject) throws JSONException {
        //get type
        String strType = jsonObject.getString("type");
        //get color
        int color = getBackgroundColor(jsonObject);

        return new MessageContent.Layout(MessageContent.MessageLayout.fromValue(strType), color);
    }

    private static String parseLink(JSONObject jsonObject) {
        return JSONUtil.optString(jsonObject,"link");
    }

    private static MessageContent.Link parseLinkAction(JSONObject jsonObject) throws JSONException {
        // url is optional while open_type is required.
        String linkUrl = JSONUtil.optString(jsonObject,"url");
        String openType = jsonObject.getString("open_type");
        return new MessageContent.Link(MessageContent.OpenType.fromValue(openType),linkUrl);
    }

    private static InAppMessage.Builder parseCampaign(JSONObject metadataObject) throws JSONException {
        // All five metadata fields are required; a missing one throws and the campaign is skipped.
        String campaignId = metadataObject.getString("id");
        String campaignName = metadataObject.getString("name");
        long startTime = metadataObject.getLong("start_time");
        long endTime = metadataObject.getLong("end_time");
        long updatedTime = metadataObject.getLong("modified");

        return new InAppMessage.Builder(campaignId, campaignName,startTime,endTime,updatedTime);
    }

    private static MessageContent.CloseSetting parseOuter(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        // Fallback colour used when the outer style is missing or unparsable; that failure is only
        // logged.
        int backgroundColor = 0x5F000000;
        try{
            //get background_color for outer
            backgroundColor = getBackgroundColor(jsonObject);
        }catch (Throwable e){
            Logger.logException(e);
        }
        return new MessageContent.CloseSetting(parseCloseType(jsonObject), backgroundColor);
    }

    private static MessageContent.TextSpec parseText(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        // text, style, style.color, font-size and text-align are required; only font-style is
        // optional, defaulting to 0.
        String text = jsonObject.getString("text");
        //get styleObject
        JSONObject styleObject = jsonObject.getJSONObject("style");
        //get Color
        int color = parseColor(styleObject,"color");
        int fontSize = styleObject.getInt("font-size");
        String align = styleObject.getString("text-align");

        //Get style
        int style = JSONUtil.optInt(styleObject, "font-style", 0);

        return new MessageContent.TextSpec(text, fontSize, color,
                MessageContent.TextAlign.fromValue(align),
                style);
    }

}
