package com.telmeLix.helpers;

/**
 * Describes one frame laid over the work area: the drawable it is drawn from, how its name is
 * built (prefix + width_height_ + number, for example frame_pattern_4_3_2), and for pattern frames
 * the colour or texture that fills the frame shape.
 */
public class Frame {
    /**
     * Drawable id of the frame shape. 0 (or any id that does not decode) draws nothing.
     */
    int resource;
    /**
     * Drawable name, prefix + width_height_ + redniBroj for the aspect it was made for.
     */
    String name;
    /**
     * Start of the drawable name, for example "frame_default_" or "frame_pattern_".
     */
    String prefix;
    /**
     * Aspect the frame was made for, for example "4:3".
     */
    String aspect;
    /**
     * Number of the frame within its prefix, the last part of the drawable name.
     */
    int redniBroj;
    /**
     * True when the frame shape is filled with the colour or the texture below.
     */
    boolean isPatern;
    /**
     * Fill colour of a pattern frame, used when textureResource is 0.
     */
    int color;
    /**
     * Drawable id of the texture that fills a pattern frame. 0 means fill with color instead.
     */
    int textureResource;
    /**
     * Size the frame is laid out at. 0 means the frame fills the work area container.
     */
    int frameWidth;
    /**
     * 0 means the container's height, just as frameWidth 0 means its width.
     */
    int frameHeight;

    /**
     * An empty pattern frame: prefix "frame_pattern_", number 1, aspect "1:1", no drawable yet,
     * filled with colour 0 and sized to the container. The prefix and number are never null, so
     * a name can be built from them straight away.
     */
    public Frame() {
        // isPatern is false here, so the frame is not filled until setIsPatern(true). Colour 0 is
        // fully transparent.
        this(0, "", "frame_pattern_", "1:1", 1, false, 0, 0);
    }

    /**
     * A frame sized to the container (width and height 0 until set).
     */
    public Frame(int resource, String name, String prefix, String aspect, int redniBroj, boolean isPatern, int color, int textureResource) {
        // name is stored as given, not built from prefix, aspect and redniBroj, so callers keep
        // them matching.
        this.resource = resource;
        this.name = name;
        this.prefix = prefix;
        this.aspect = aspect;
        this.redniBroj = redniBroj;
        this.isPatern = isPatern;
        this.color = color;
        this.textureResource = textureResource;
        // A new frame always starts at the container's size.
        this.frameWidth = 0;
        this.frameHeight = 0;
    }

    public int getResource() {
        return resource;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getRedniBroj() {
        return redniBroj;
    }

    public boolean isPatern() {
        return isPatern;
    }

    public void setIsPatern(boolean isPatern) {
        this.isPatern = isPatern;
    }

    public int getColor() {
        return color;
    }

    /**
     * Ignored while textureResource is not 0.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public int getTextureResource() {
        return textureResource;
    }

    /**
     * 0 clears the texture, so the frame is filled with the colour again.
     */
    public void setTextureResource(int textureResource) {
        this.textureResource = textureResource;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    /**
     * 0 means the container's width.
     */
    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    /**
     * 0 means the container's height.
     */
    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    /**
     * Only the aspect changes. The name and the drawable id are not rebuilt.
     */
    public void setAspect(String aspect) {
        this.aspect = aspect;
    }

    /**
     * Only the name changes. The drawable id given to the constructor is kept.
     */
    public void setName(String name) {
        this.name = name;
    }
}
