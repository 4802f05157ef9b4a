/*
 * Holds the title, text, image and link of one push notification, with a default channel id.
 * setChannelId replaces that id and returns this for chaining. importance starts at 0.
 */
package com.galdetor.message.model;

public class PushNotification {

    public String title;
    public String message;
    public String channelId = "spr_default_channel";

    public String imageUrl;
    public String linkUrl;
    public int importance = 0;

    public PushNotification(String title, String message, String imageUrl, String linkUrl) {
        this.title = title;
        this.message = message;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
    }

    public PushNotification setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

}
