/*
 * Describes what an in-app message shows: layout, title and body text, image, link, close
 * settings, a single main button and an ordered list of footer buttons. Every field is public and
 * stays null or empty until set. The nested enums map lowercase wire strings to constants through
 * fromValue. fromValue scans the constants, matches case-sensitively and throws JSONException for
 * an unknown or null string, so a parser can reject the whole message on a bad value. The nested
 * value classes are plain holders, and a few add checks such as hasAction or isActive.
 */
package com.galdetor.message.model;

import android.graphics.Typeface;
import android.view.Gravity;

import com.galdetor.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageContent {
    public CloseSetting closeSetting = null;
    public Layout layout = null;
    public TextSpec title = null;
    public TextSpec body = null;
    public ImageSpec image = null;

    /**
     * Holds only FOOTER buttons, which Builder.addButton keeps in ascending order. The MAIN button
     * lives in mainButton instead.
     */
    public List<Button> buttons = new ArrayList<>();

    public Button mainButton = null;

    public CloseTiming closeTiming = null;
    public Link link = null;

    /**
     * Returns null both when no image is set and when the image has no URL.
     */
    public String getImageUrl() {
        if (image != null)
            return image.imageUrl;

        return null;
    }

    public enum MessageLayout {

        IMAGE_TEXT("image_text"), TEXT_IMAGE("text_image"), IMAGE_ONLY("image"), TEXT_ONLY("text");
        private String value;

        MessageLayout(String value) {
            this.value = value;
        }

        /**
         * Unlike the other enums' fromValue, this one also logs a warning before throwing.
         */
        public static MessageLayout fromValue(String value) throws JSONException {
            for (MessageLayout layout : MessageLayout.values()) {
                if (layout.value.equals(value))
                    return layout;
            }
            Logger.logWarnLevelError("MessageContent", "Unknown message type:" + value);
            throw new JSONException("Invalid message type");
        }
    }

    public enum TextAlign {
        /**
         * LEFT and RIGHT use START and END, so they follow the layout direction and center
         * vertically. CENTER centers on both axes.
         */
        LEFT("left", Gravity.START | Gravity.CENTER_VERTICAL), CENTER("center", Gravity.CENTER), RIGHT("right", Gravity.END | Gravity.CENTER_VERTICAL);
        private String value;
        private int gravity;

        TextAlign(String value, int gravity) {
            this.value = value;
            this.gravity = gravity;
        }

        public static TextAlign fromValue(String value) throws JSONException {
            for (TextAlign align : TextAlign.values()) {
                if (align.value.equals(value))
                    return align;
            }
            throw new JSONException("Invalid text align:" + value);
        }

        public int getGravity() {
            return gravity;
        }
    }

    public enum ButtonType {
        MAIN("main"), FOOTER("footer");
        private String value;

        ButtonType(String value) {
            this.value = value;
        }

        public static ButtonType fromValue(String value) throws JSONException {
            for (ButtonType type : ButtonType.values()) {
                if (type.value.equals(value))
                    return type;
            }

            throw new JSONException("Invalid button type:" + value);
        }
    }

    public enum OpenType {
        CURRENT("current"), TAB("tab"), WINDOW("window");
        private String value;

        OpenType(String value) {
            this.value = value;
        }

        public static OpenType fromValue(String value) throws JSONException {
            for (OpenType type : OpenType.values()) {
                if (type.value.equals(value))
                    return type;
            }

            throw new JSONException("Invalid open type:" + value);
        }
    }

    public enum ClickOptionType {
        DAY("day"), NEVER("never"), NORMAL("normal");
        private String value;

        ClickOptionType(String value) {
            this.value = value;
        }

        public static ClickOptionType fromValue(String value) throws JSONException {
            for (ClickOptionType type : ClickOptionType.values()) {
                if (type.value.equals(value))
                    return type;
            }

            throw new JSONException("Invalid click option type:" + value);
        }

        public String getValue() {
            return value;
        }
    }

    public enum CloseType {
        /**
         * DAYS maps to the wire string day, not days.
         */
        NONE("none"), SESSION("session"), TODAY("today"), DAYS("day"), NEVER("never");

        private String value;

        CloseType(String value) {
            this.value = value;
        }

        public static CloseType fromValue(String value) throws JSONException {
            for (CloseType closeType : CloseType.values()) {
                if (closeType.value.equals(value))
                    return closeType;
            }
            throw new JSONException("Invalid close type:" + value);
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * There is no fromValue here, so getValue, which gives the wire string, is the only
     * conversion.
     */
    public enum ActionType {
        SUBMIT("submit"), CLOSE("close"), LINK("link");

        ActionType(String value) {
            this.value = value;
        }

        private String value;

        public String getValue() {
            return value;
        }
    }


    public static class Layout {
        public MessageLayout type;
        public int backgroundColor;

        public Layout(MessageLayout type, int backgroundColor) {
            this.type = type;
            this.backgroundColor = backgroundColor;
        }
    }

    public static class ImageSpec {
        public String imageUrl;
        public String linkUrl;

        public CloseType closeType;
        public int width;

        public int height;

        public ImageSpec(String imageUrl, int width, int height, CloseType closeType, String linkUrl) {
            this.imageUrl = imageUrl;
            this.width = width;
            this.height = height;
            this.closeType = closeType;
            this.linkUrl = linkUrl;
        }

        /**
         * && binds tighter than ||, so this is true when linkUrl is set, or when closeType is set
         * and not NONE. Example: no link with closeType NONE gives false, and no link with SESSION
         * gives true.
         */
        public boolean hasAction() {

            return linkUrl != null || closeType != null && closeType != CloseType.NONE;
        }
    }

    public static class TextSpec {
        public String text;
        public int size;
        public int color;

        public TextAlign align;
        public int style; // bold = 1, italic = 2

        public TextSpec(String text, int size, int color, TextAlign align, int style) {
            this.text = text;
            this.size = size;
            this.color = color;
            this.align = align;
            this.style = style;
        }

        /**
         * Tests style as Typeface flags. Style 3 (BOLD_ITALIC) makes both isBold and isItalic
         * true, and 0 makes both false.
         */
        public boolean isBold() {
            return (style & Typeface.BOLD) == Typeface.BOLD;
        }

        public boolean isItalic() {
            return (style & Typeface.ITALIC) == Typeface.ITALIC;
        }
    }

    public static class Link {
        public OpenType openType;
        public String url;

        public Link(OpenType openType, String url) {
            this.openType = openType;
            this.url = url;
        }
    }

    public static class Button {
        public TextSpec text;
        public int backgroundColor;
        public ButtonType type;
        public int order;
        /**
         * For the main button, InAppMessage.Builder.build fills this from the message close type
         * when the button has a linkUrl and no closeType was given.
         */
        public CloseType closeType;
        public CloseOption clickOption;
        public String clickAction;
        public String linkUrl;

        public Button(TextSpec text, int backgroundColor, ButtonType type, int order, CloseType closeType, String clickAction, CloseOption clickOption, String linkUrl) {

            this.text = text;
            this.order = order;
            this.type = type;
            this.backgroundColor = backgroundColor;
            this.clickAction = clickAction;
            this.closeType = closeType;
            this.linkUrl = linkUrl;
            this.clickOption = clickOption;
        }

        /**
         * A button with neither a link nor a close type other than NONE is rejected by
         * Builder.addButton.
         */
        public boolean hasAction() {

            return linkUrl != null || closeType != null && closeType != CloseType.NONE;
        }
    }

    public static class CloseSetting {
        public CloseType type;
        public int backgroundColor;

        public CloseSetting(CloseType type, int backgroundColor) {
            this.type = type;
            this.backgroundColor = backgroundColor;
        }

        /**
         * Null and NONE both count as inactive.
         */
        public boolean isActive() {

            return type != null && type != CloseType.NONE;
        }
    }

    public static class CloseOption {
        public ClickOptionType type;
        public int count;

        /**
         * Defaults to NORMAL with count 1.
         */
        public CloseOption() {
            type = ClickOptionType.NORMAL;
            count = 1;
        }

        /**
         * Writes the wire string of type, not the enum name, so type must be non-null here.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("type", type.value);
            json.put("count", count);
            return json;
        }

        public CloseOption(ClickOptionType type, int count) {
            this.type = type;
            this.count = count;
        }
    }

    public static class CloseTiming {
        public CloseType type;
        public int count;

        /**
         * InAppMessage.Builder.build creates CloseTiming(TODAY, 1) when footer buttons exist and
         * none was set.
         */
        public CloseTiming(CloseType type, int count) {

            this.type = type;
            this.count = count;
        }

    }
}
