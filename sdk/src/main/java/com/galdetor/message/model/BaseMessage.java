/*
 * Holds the campaign id and name shared by message types such as InAppMessage.
 */
package com.galdetor.message.model;

public class BaseMessage {

    public String campaignId;
    public String campaignName;

    public BaseMessage(String campaignId, String campaignName) {
        this.campaignId = campaignId;
        this.campaignName = campaignName;
    }
}
