/*
 * Keeps the loaded in-app campaigns and decides which of them an analytics event should show.
 * updateCampaigns merges new JSON through CampaignParser into the campaigns map, writes the merged
 * set back to MessageCache and drops the show history of changed or removed campaigns;
 * reloadFromStorage rebuilds the same state from the cache. Events are buffered by queueEvent and
 * matched by flushPendingEvents, which fills pendingMessages. getTopPendingCampaign picks one of
 * them, and recordSeen stores each show in per-campaign SeenRecords that later limit repeats. The
 * session start time is kept in MessagePrefs and the show history in MessageCache.
 */
package com.galdetor.message.inapp;

import android.content.Context;

import com.galdetor.analytics.SphereAnalytics;
import com.galdetor.core.util.DateUtils;
import com.galdetor.core.util.Logger;
import com.galdetor.message.storage.MessageCache;
import com.galdetor.message.storage.MessagePrefs;
import com.galdetor.message.model.InAppMessage;
import com.galdetor.message.model.MessageContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageTrigger {
    private Context context;
    /**
     * Show history per campaign id, written to MessageCache by saveSeen after every change.
     */
    private Map<String, SeenRecord> seenRecords;
    /**
     * Campaign id mapped to the first event that triggered it; its insertion order breaks full
     * ties in getTopPendingCampaign.
     */
    private Map<String, PendingEvent> pendingMessages;
    /**
     * key campaignId
     */
    private Map<String, InAppMessage> campaigns;
    /**
     * wait triggered
     */
    private List<PendingEvent> pendingEvents;

    /**
     * Start of the current session; matchEvent skips campaigns already shown after this time.
     */
    private long sessionStartTime;

    public MessageTrigger(Context context) {
        this.context = context;

        this.campaigns = new LinkedHashMap<>();
        this.seenRecords = new HashMap<>();
        this.pendingMessages = new LinkedHashMap<>();
        this.pendingEvents = new ArrayList<>();

        // A stored value of 0 means none was saved yet, so the current time becomes the session
        // start and is persisted.
        if ((this.sessionStartTime = MessagePrefs.getSessionTime(context)) == 0L) {
            this.setSessionStart(System.currentTimeMillis());
        }
    }

    /**
     * Must run after the new campaigns are merged, because it compares the current map with the
     * snapshot taken before. Example: seen records for A and B, current campaigns only A, and A's
     * updatedTime changed from 100 to 200: both records are removed, so A's show limits start
     * over.
     */
    private void pruneChangedSeen(Map<String, InAppMessage> oldCampaigns) {
        try {
            boolean changed = false;
            // An empty campaign map drops all show history.
            if (!this.campaigns.isEmpty()) {
                List<String> removedSeen = new ArrayList<>();
                for (String messageId : this.seenRecords.keySet()) {
                    if (this.campaigns.containsKey(messageId)) {
                        // get campaign modified
                        if (oldCampaigns != null && oldCampaigns.containsKey(messageId)) {
                            InAppMessage oldCampaign = oldCampaigns.get(messageId);
                            InAppMessage campaign = this.campaigns.get(messageId);
                            if (oldCampaign != null && campaign != null && campaign.updatedTime != oldCampaign.updatedTime) {
                                removedSeen.add(messageId);
                                changed = true;
                                if (Logger.isDebugEnabled()) {
                                    Logger.logDebug("IAMessageTrigger", "campaign(" + messageId + ") modified time changed from " + oldCampaign.updatedTime + " to " + campaign.updatedTime);
                                }
                            }
                        }
                    } else {
                        removedSeen.add(messageId);
                        changed = true;
                    }
                }
                // Removal is done after the key loop so seenRecords is not modified while it is
                // being iterated.
                for (String messageId : removedSeen) {
                    this.seenRecords.remove(messageId);
                }
            } else if (!this.seenRecords.isEmpty()) {
                this.seenRecords.clear();
                changed = true;
            }

            // Storage is written only when something was removed.
            if (changed) {
                this.saveSeen();
            }

        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    private boolean loadCampaigns(String contents, boolean newLoad) {
        boolean result = false;
        try {
            // newLoad replaces the map, otherwise entries are merged into it. Null contents or any
            // thrown exception gives false.
            if (newLoad) {
                this.campaigns.clear();
            }
            if (contents != null) {
                result = CampaignParser.parseCampaigns(contents, this.campaigns);
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
        return result;
    }

    private void loadSeen() {
        try {
            // Cleared first so a reload keeps no records for ids that are no longer stored.
            this.seenRecords.clear();
            Map<String, String> seenMessages = MessageCache.getSeenMessages(this.context);
            if (seenMessages != null && !seenMessages.isEmpty()) {
                for (String key : seenMessages.keySet()) {
                    try {
                        // Text that cannot be read becomes the fallback record from fromString
                        // rather than being dropped.
                        SeenRecord seenRecord = SeenRecord.fromString(seenMessages.get(key));
                        this.seenRecords.put(key, seenRecord);
                        if (Logger.isDebugEnabled()) {
                            Logger.logDebug("IAMessageTrigger", "readSeenMessage=" + key + ":" + seenRecord);
                        }
                    } catch (Throwable e) {
                        Logger.logException(e);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }

    }

    private void saveSeen() {
        try {
            // An empty history is saved as null rather than as an empty map.
            if (this.seenRecords.isEmpty()) {
                MessageCache.saveSeenMessages(this.context, null);
            } else {
                HashMap<String, String> seenMessages = new HashMap<>();
                for (String messageId : this.seenRecords.keySet()) {
                    try {
                        seenMessages.put(messageId, this.seenRecords.get(messageId).toString());
                    } catch (Throwable e) {
                        Logger.logException(e);
                    }
                }
                MessageCache.saveSeenMessages(this.context, seenMessages);
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }

    }

    public int getSeenCount(String campaignId) {
        // Returns 0 for a campaign with no record.
        return this.seenRecords != null && !this.seenRecords.isEmpty() && this.seenRecords.get(campaignId) != null ? this.seenRecords.get(campaignId).seenCount : 0;
    }

    /**
     * An existing record keeps its counters but takes the new close type and limit; the tag is
     * used only when the record is created. lastSeenTime always moves to currentTime, while
     * seenCount grows only when background is true: seenCount 2 returns 3 with true and 2 with
     * false. The record is saved immediately.
     */
    public int recordSeen(String messageId, MessageContent.CloseType closeType, int times, long currentTime, boolean background, String tag) {
        SeenRecord record = this.seenRecords.get(messageId);
        if (record != null) {
            record.setCloseOption(closeType, times);
        } else {
            record = new SeenRecord(closeType, times, tag);
            this.seenRecords.put(messageId, record);
        }
        record.recordShow(currentTime, background);
        this.saveSeen();
        if (Logger.isInfoEnabled()) {
            Logger.logInfo("IAMessageTrigger", "addSeenMessage:" + record.closeType.getValue() + ":" + record.seenCount + "/" + record.maxSeenCount);
        }
        return record.seenCount;
    }

    public PendingEvent getPendingEvent(InAppMessage message){
        if(message!=null){
            return this.pendingMessages.get(message.campaignId);
        }
        return null;
    }

    /**
     * Drops both the matched campaigns and the events still waiting to be matched.
     */
    public void clearPending() {
        this.pendingMessages.clear();
        this.pendingEvents.clear();
    }

    /**
     * Persisted so the next MessageTrigger restores it instead of starting a new session.
     */
    public void setSessionStart(long sessionTime) {
        this.sessionStartTime = sessionTime;
        MessagePrefs.setSessionTime(this.context, sessionTime);
    }

    /**
     * add event into list
     */
    public void queueEvent(String eventName, long eventTime, JSONObject propertyParams) {
        // Only buffered here; nothing is matched until flushPendingEvents.
        this.pendingEvents.add(new PendingEvent(eventName, eventTime, propertyParams));
    }

    /**
     * match the event against the loaded campaigns and mark triggered messages as pending
     */
    public boolean matchEvent(PendingEvent pendingEvent) {
        if (pendingEvent == null) {
            return false;
        }

        if (this.campaigns.isEmpty()) {
            return false;
        }

        boolean hasNewPending = false;
        String eventName = pendingEvent.eventName;
        long eventTime = pendingEvent.eventTime;

        for (InAppMessage message : this.campaigns.values()) {
            if (message != null) {
                try {
                    // Only campaigns whose hasButtons is true and whose start and end times
                    // enclose the event time, both ends inclusive, are checked.
                    if (message.hasButtons() && eventTime >= message.startTime && eventTime <= message.endTime) {
                        if (message.getScenarios().size() > 0) {
                            boolean matched=false;
                            for (InAppMessage.ScenarioTrigger condition : message.getScenarios()) {
                                // A login-gated trigger is skipped while the #userId analytics
                                // property is null.
                                if(condition.isTriggered()){
                                    if(SphereAnalytics.getPropertyWithString("#userId")==null){
                                        continue;
                                    }
                                }
                                for (InAppMessage.Scenario event : condition.getScenarios()) {
                                    if (pendingEvent.getEventName().equals(event.getName())) {
                                        // Conditions are combined with AND: after the first false
                                        // the rest are not evaluated and matched stays false.
                                        // matched and the index are overwritten by each same-named
                                        // scenario, so the last one checked decides.
                                        if (event.getConditions().size() > 0) {
                                            matched = true;
                                            for (InAppMessage.EventCondition eventCondition : event.getConditions()) {
                                                if(!matched) continue;
                                                matched = eventCondition.matches(pendingEvent.params);
                                            }
                                        } else {
                                            matched = true;
                                        }
                                        // Records which trigger fired; getIndex reports "0" when
                                        // no trigger set it.
                                        pendingEvent.setIndex(condition.getScenarioId());
                                    }
                                }
                            }
                            if(Logger.isInfoEnabled()) {
                                Logger.logInfo("IAMessageTrigger", "matched event:" + eventName + ", triggered message:" + message.campaignName);
                            }
                            // skip messages that were already seen within their close option
                            if (this.seenRecords.containsKey(message.campaignId)) {
                                SeenRecord record = this.seenRecords.get(message.campaignId);
                                // NEVER suppresses the campaign for good once it has been shown.
                                if (record.closeType == MessageContent.CloseType.NEVER) {
                                    Logger.logInfo("IAMessageTrigger", "closed by never");
                                    continue;
                                }
                                if (record.closeType == MessageContent.CloseType.TODAY
                                        || record.closeType == MessageContent.CloseType.DAYS) {
                                    // Skipped when lastSeenTime is at or after
                                    // DateUtils.getDayStart(eventTime); for example, with a result
                                    // of 1000, a last show at 1500 is skipped while one at 900
                                    // passes on to the count and session checks.
                                    if (record.lastSeenTime >= DateUtils.getDayStart(eventTime)) {
                                        Logger.logInfo("IAMessageTrigger", "pass in today");
                                        continue;
                                    }
                                } else if (record.closeType != MessageContent.CloseType.SESSION) {
                                    Logger.logWarnLevelError("IAMessageTrigger", "matchEvent, Invalid action type");
                                    continue;
                                }
                                // A maxSeenCount of 0 means no cap; with a cap of 3 and 3 shows
                                // the campaign is skipped.
                                if (record.maxSeenCount > 0 && record.seenCount >= record.maxSeenCount) {
                                    if (Logger.isInfoEnabled()) {
                                        Logger.logInfo("IAMessageTrigger", "pass as seen count:" + record.seenCount + "/" + record.maxSeenCount);
                                    }
                                    continue;
                                }
                                // Skips a campaign already shown after the current session
                                // started.
                                if (this.sessionStartTime > 0L && this.sessionStartTime < record.lastSeenTime) {
                                    Logger.logInfo("IAMessageTrigger", "pass in session");
                                    continue;
                                }
                            }
                            // Only the first triggering event per campaign is kept; later matches
                            // neither replace it nor count as new.
                            if (matched && !this.pendingMessages.containsKey(message.campaignId)) {
                                hasNewPending = true;
                                this.pendingMessages.put(message.campaignId, pendingEvent);
                            }else {
                                Logger.logInfo("IAMessageTrigger", "triggered message already exists");
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger.logException(t);
                }
            }
        }
        return hasNewPending;
    }

    public int getCampaignCount() {
        return this.campaigns.size();
    }

    public boolean updateCampaigns(String contents) {
        Map<String, InAppMessage> oldCampaigns = null;
        // Snapshot for pruneChangedSeen. The parser puts new message objects into the map, so the
        // snapshot still holds the old updatedTime values.
        if (!this.campaigns.isEmpty()) {
            oldCampaigns = new HashMap<>(this.campaigns);
        }

        // Merged rather than replaced, so campaigns missing from this payload stay loaded.
        boolean result = this.loadCampaigns(contents, false);
        if (result) {

            JSONObject campaignsObject = new JSONObject();
            JSONArray campaignsArray = new JSONArray();
            ArrayList<String> needRemove = new ArrayList<>();
            try {
                // Closed campaigns and those without stored JSON are left out of the saved payload
                // and removed from the map after the loop, not during it.
                for (String campaignId : this.campaigns.keySet()) {
                    InAppMessage message = this.campaigns.get(campaignId);
                    if(message!=null && message.getExtra()!=null && !message.closed) {
                        campaignsArray.put(message.getExtra());
                    }else{
                        needRemove.add(message.campaignId);
                    }
                }
                // Uses the same campaigns-array shape CampaignParser reads, so reloadFromStorage
                // can parse the cached payload.
                campaignsObject.put("campaigns", campaignsArray);
                for(String campaignId:needRemove){
                    this.campaigns.remove(campaignId);
                }
            }catch (JSONException e){
                Logger.logWarnLevelError("IAMessageTrigger"," invalid campaigns.");
            }
            // Saved even after a JSONException, with whatever had been built by then.
            MessageCache.savePayload(this.context, campaignsObject.toString());

            pruneChangedSeen(oldCampaigns);
        }
        if (oldCampaigns != null) {
            oldCampaigns.clear();
        }
        return result;

    }

    /**
     * Picks the pending campaign with the lowest priority number. A tie goes to the later
     * startTime, and a remaining tie keeps the first in insertion order.
     */
    public InAppMessage getTopPendingCampaign() {
        if (this.pendingMessages.isEmpty()) {
            return null;
        } else if (this.campaigns.isEmpty()) {
            return null;
        } else {
            InAppMessage topMessage = null;
            // Example: pending A with priority 2 and start 10 and B with priority 2 and start 20
            // gives B; a campaign with priority 1 would beat both.
            for (String messageId : this.pendingMessages.keySet()) {
                InAppMessage campaign = this.campaigns.get(messageId);
                if (topMessage == null) {
                    topMessage = campaign;
                } else if (campaign != null
                        && (campaign.priority < topMessage.priority
                        || (campaign.priority == topMessage.priority
                        && campaign.startTime > topMessage.startTime))) {
                    topMessage = campaign;
                }
            }
            return topMessage;
        }
    }

    public void reloadFromStorage() {
        // Seen records are read first, then the cached payload fully replaces the campaign map.
        this.loadSeen();
        final String contents = MessageCache.getPayload(this.context);
        this.loadCampaigns(contents, true);
    }

    public boolean flushPendingEvents() {
        if (!this.pendingEvents.isEmpty()) {
            // Events are matched only when campaigns are loaded, but the queue is cleared either
            // way, so events queued before any campaign loads are discarded. The result is true
            // while any pending campaign exists, including ones matched earlier.
            if (this.getCampaignCount() > 0) {
                for (PendingEvent pendingEvent : this.pendingEvents) {
                    this.matchEvent(pendingEvent);
                }
            }
            this.pendingEvents.clear();
        }
        return this.pendingMessages.size() > 0;
    }


    /**
     * Show history of one campaign: close type, show limit where 0 means none, shows counted, last
     * show time and tags.
     */
    private static class SeenRecord {
        private MessageContent.CloseType closeType;
        private int maxSeenCount;
        private int seenCount;
        private List<String> tags;
        private long lastSeenTime;

        private SeenRecord(MessageContent.CloseType closeType, int times, int seenCount, long lastSeenTime, String tag) {
            this.seenCount = 0;
            this.tags = new ArrayList<>();
            this.seenCount = seenCount;
            this.lastSeenTime = lastSeenTime;
            if (tag != null && !"".equals(tag)) {
                this.tags.add(tag);
            }
            this.setCloseOption(closeType, times);
        }

        private SeenRecord(MessageContent.CloseType closeType, int times, int seenCount, long lastSeenTime) {
            this.seenCount = 0;
            this.tags = new ArrayList<>();
            this.seenCount = seenCount;
            this.lastSeenTime = lastSeenTime;
            this.setCloseOption(closeType, times);
        }

        private SeenRecord(MessageContent.CloseType closeType, int times, String tag) {
            this(closeType, times, 0, 0L, tag);
        }

        /**
         * Parses the text toString writes: semicolon-separated marker, close type, limit, count
         * and last show time, followed by optional tags. The first field is not read. Example:
         * "1;X;3;2;5000", with X a close type value, gives maxSeenCount 3, seenCount 2 and
         * lastSeenTime 5000.
         */
        private static SeenRecord fromString(String seenStr) {
            SeenRecord seenRecord = null;

            if (seenStr != null) {
                try {
                    String[] parts = seenStr.split(";");
                    if (parts != null && parts.length >= 5) {
                        //close_type
                        MessageContent.CloseType closeType = MessageContent.CloseType.fromValue(parts[1]);
                        int maxSeenCount = Integer.parseInt(parts[2]);
                        int seenCount = Integer.parseInt(parts[3]);
                        long lastSeenTime = Long.parseLong(parts[4]);
                        seenRecord = new SeenRecord(closeType, maxSeenCount, seenCount, lastSeenTime);
                        for (int index = 5; index < parts.length; ++index) {
                            seenRecord.addTag(parts[index]);
                        }
                    }
                } catch (Throwable e) {
                    Logger.logException(e);
                }
            }

            // Null, short or unparsable text yields a NEVER record with limit 1, which matchEvent
            // treats as shown for good.
            return seenRecord == null ? new SeenRecord(MessageContent.CloseType.NEVER, 1, "1") : seenRecord;
        }

        /**
         * increase receives the background flag from recordSeen.
         */
        public void recordShow(long seenTime, boolean increase) {
            this.lastSeenTime = seenTime;
            if (increase) {
                ++this.seenCount;
            }
        }

        public void setCloseOption(MessageContent.CloseType closeType, int count) {
            this.closeType = closeType;
            // Negative limits are clamped to 0, which matchEvent treats as no cap.
            this.maxSeenCount = Math.max(count, 0);
        }

        public void addTag(String tag) {
            this.tags.add(tag);
        }

        @Override
        public String toString() {
            // Writes the five fixed fields fromString reads, with 1 as the first field; tags are
            // not written.
            return String.format("%d;%s;%d;%d;%d", 1, this.closeType.getValue(), this.maxSeenCount, this.seenCount, this.lastSeenTime);
        }
    }

    /**
     * One buffered analytics event; the private constructor means instances come only from
     * queueEvent.
     */
    public static class PendingEvent {
        private String index;
        private String eventName;
        private long eventTime;
        private JSONObject params;

        private PendingEvent(String eventName, long eventTime, JSONObject propertyParams) {
            this.eventName = eventName;
            this.eventTime = eventTime;
            this.params = propertyParams;
        }

        public String getEventName() {
            return eventName;
        }

        public void setIndex(String index) {
            this.index = index;
        }

        /**
         * params go under the key param and are left out when null.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("name", eventName);
            if (this.params != null) {
                object.put("param", this.params);
            }
            return object;
        }

        public String getIndex() {
            return this.index == null ? "0" : this.index;
        }

        public long getEventTime() {
            return this.eventTime;
        }


    }
}
