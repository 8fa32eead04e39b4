/*
 * Plain data holder that Gson fills from the JSON keys named in the annotations; a key missing
 * from the reply leaves its field at null, 0 or false. Only the expiry date and four display flags
 * have setters, so they are the only values the library can change after parsing. Those changes
 * travel with the object when it is serialized again.
 */
package com.selsaren.library.api.dto.beacon;

import com.google.gson.annotations.SerializedName;
import com.selsaren.library.api.dto.BaseDTO;

import java.io.Serializable;

/**
 * A campaign sent by the backend (reply of /registerBeacons or a push message). It travels in
 * intents as a Serializable extra and is stored as JSON in the preferences.
 */
public class Campaign extends BaseDTO implements Serializable {

    /**
     * May be null when the reply lacks MessageID.
     */
    @SerializedName("MessageID")
    private String messageId;

    /**
     * 0 = no bubble, 1 and 2 = bubble, 3 = open the campaign URL outside the app.
     */
    @SerializedName("ViewType")
    private int viewType;

    /**
     * Lifetime in seconds as sent; 0 when the key is absent.
     */
    @SerializedName("MessageExpireSeconds")
    private int messageExpireSeconds;

    /**
     * Set locally when the campaign arrives: epoch milliseconds of its expiry.
     */
    @SerializedName("MessageExpireDate")
    private long messageExpireDate;

    /**
     * Has a setter, so code may clear or set it after parsing; the same holds for the next three
     * flags.
     */
    @SerializedName("ShowEventBubble")
    private boolean showEventBubble;

    @SerializedName("ShowCampOnAppForeground")
    private boolean showCampOnAppForeground;

    @SerializedName("ShowCampOnAppLaunch")
    private boolean showCampOnAppLaunch;

    @SerializedName("ShowLocalNotification")
    private boolean showLocalNotification;

    /**
     * Unlike the four flags above, it has no setter, so only the backend decides it.
     */
    @SerializedName("ShowCampOnReceiveNotification")
    private boolean showCampOnReceiveNotification;

    @SerializedName("NotificationText")
    private String notificationText;

    /**
     * Name of an app drawable, may end with ".png".
     */
    @SerializedName("BubbleImage")
    private String bubbleImage;

    /**
     * Gson maps by the annotation names, so renaming these Java fields leaves the JSON keys
     * unchanged; the getters keep the underscore spelling.
     */
    @SerializedName("BubbleTitle_NO")
    private String bubbleTitleNo;

    @SerializedName("BubbleTitle_EN")
    private String bubbleTitleEn;

    @SerializedName("CampaignWebUrl")
    private String campaignWebUrl;

    @SerializedName("ForwardPrivateUrl")
    private String forwardPrivateUrl;

    /**
     * Both Forward flags default to false when absent.
     */
    @SerializedName("ForwardPrivateUserName")
    private boolean forwardPrivateUserName;

    @SerializedName("ForwardPrivateUserData")
    private boolean forwardPrivateUserData;

    public String getMessageId() {
        return messageId;
    }

    public int getViewType() {
        return viewType;
    }

    public int getMessageExpireSeconds() {
        return messageExpireSeconds;
    }

    /**
     * 0 until setMessageExpireDate is called, unless the stored JSON already carried a date.
     */
    public long getMessageExpireDate() {
        return messageExpireDate;
    }

    public void setMessageExpireDate(long messageExpireDate) {
        this.messageExpireDate = messageExpireDate;
    }

    public boolean getShowEventBubble() {
        return showEventBubble;
    }

    public void setShowEventBubble(boolean showEventBubble) {
        this.showEventBubble = showEventBubble;
    }

    public boolean getShowCampOnAppForeground() {
        return showCampOnAppForeground;
    }

    public void setShowCampOnAppForeground(boolean showCampOnAppForeground) {
        this.showCampOnAppForeground = showCampOnAppForeground;
    }

    public boolean getShowCampOnAppLaunch() {
        return showCampOnAppLaunch;
    }

    public void setShowCampOnAppLaunch(boolean showCampOnAppLaunch) {
        this.showCampOnAppLaunch = showCampOnAppLaunch;
    }

    public boolean getShowLocalNotification() {
        return showLocalNotification;
    }

    public void setShowLocalNotification(boolean showLocalNotification) {
        this.showLocalNotification = showLocalNotification;
    }

    public boolean getShowCampOnReceiveNotification() {
        return showCampOnReceiveNotification;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public String getBubbleImage() {
        return bubbleImage;
    }

    public String getBubbleTitle_NO() {
        return bubbleTitleNo;
    }

    public String getBubbleTitle_EN() {
        return bubbleTitleEn;
    }

    public String getCampaignWebUrl() {
        return campaignWebUrl;
    }

    public String getForwardPrivateUrl() {
        return forwardPrivateUrl;
    }

    public boolean getForwardPrivateUserName() {
        return forwardPrivateUserName;
    }

    public boolean getForwardPrivateUserData() {
        return forwardPrivateUserData;
    }
}
