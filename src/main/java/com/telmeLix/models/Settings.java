/*
 * Lazily builds one shared settings object and fills it through SettingsParser. getInstance
 * constructs the instance first, and its constructor swaps in five fresh, empty static lists of
 * integer pairs; it then calls loadSettings and sorts each list by the pair's second value. A
 * failure is logged, clears parseSuccess and still leaves the instance cached. resetSettings drops
 * only the cached reference, so the next getInstance rebuilds and reparses. Static fields are
 * shared across rebuilds, while the instance fields are boolean flags, prefixes, counts and lists
 * exposed through plain getters and setters.
 */
package com.telmeLix.models;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.telmeLix.parsers.SettingsParser;

import java.util.ArrayList;

public class Settings {
    /**
     * These static strings start null until something assigns them, and they keep their values
     * across resetSettings because nothing here clears them.
     */
    public static String fontSelectionNotSelectedColor;
    public static String fontSelectionSelectedBackgroundColor;
    public static String fontSelectionSelectedColor;
    public static String defaultBackgroundColor;
    public static String defaultDrawingColor;
    public static String pipLivePreviewEffectsBgd;
    public static String defaultFontColor;
    public static String defaultFontStrokeColor;
    /**
     * Null before the first getInstance call and again after resetSettings; in both cases the next
     * getInstance builds a new instance and loads it again.
     */
    private static Settings ourInstance;
    /**
     * Public counters that start at 0 on every new instance; nothing in this class changes them.
     */
    public int drawCount = 0;
    public int textCount = 0;
    public int stickersCount = 0;
    public int photoCount = 0;
    public int formatCount = 0;
    public int mainCount = 0;
    /**
     * SettingsParser sets this when the settings root closes. It is false again after any failed
     * load.
     */
    public static boolean parseSuccess = false;
    /**
     * Static, so each rebuild replaces them with new empty lists; code still holding an old list
     * reference keeps seeing the old list, not the reloaded one.
     */
    public static ArrayList<Pair<Integer, Integer>> mainResIDs;
    public static ArrayList<Pair<Integer, Integer>> formatResIDs;
    public static ArrayList<Pair<Integer, Integer>> photoResIDs;
    public static ArrayList<Pair<Integer, Integer>> drawResIDs;
    public static ArrayList<Pair<Integer, Integer>> stickersResIDs;
    /**
     * Replaced on every rebuild and built from the same context as the instance it loads.
     */
    static SettingsParser settingsParser;
    boolean background;
    String framePrefix;
    String framePrefixResizable;
    String patternPrefix;
    String stickerPrefix;
    int lockedFrames;
    int lockedFramesResizable;
    int lockedPatterns;
    int lockedStickers;
    int dialyUnlock;
    boolean frame;
    boolean photo;
    boolean stickers;
    boolean text;
    boolean draw;
    boolean singlePhoto;
    boolean flip;
    boolean duplicate;
    boolean blender;
    boolean collage;
    boolean mirror;
    boolean pip;
    /**
     * Each new instance starts with empty lists; the setters store the given list itself rather
     * than a copy.
     */
    ArrayList<String> aspects = new ArrayList<String>();
    ArrayList<Font> fonts = new ArrayList<Font>();
    ArrayList<String> colors = new ArrayList<String>();
    String selectedFontColor;

    /**
     * Only the cached reference is cleared; static strings, lists and parseSuccess keep their
     * values until the next getInstance rebuilds.
     */
    public static void resetSettings() {
        ourInstance = null;
    }

    /**
     * The context is used only when building; once an instance is cached, later calls ignore their
     * argument and return it. A failed load is not retried until resetSettings is called.
     */
    public static Settings getInstance(Context context) {
        if (ourInstance == null) {
            // The constructor must run before the sorts, because it creates the five lists they
            // walk; on the first build those lists would otherwise still be null.
            ourInstance = new Settings(context);
            settingsParser = new SettingsParser(context);
            try {
                settingsParser.loadSettings();
                // The sorts run only if loadSettings returns normally; if it throws, the lists
                // stay in whatever order they were filled.
                BubbleSort(mainResIDs);
                BubbleSort(formatResIDs);
                BubbleSort(photoResIDs);
                BubbleSort(drawResIDs);
                BubbleSort(stickersResIDs);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Figures", "Exception parse xml :" + e);
                parseSuccess = false;
            }
        }
        return ourInstance;
    }

    private Settings(Context c) {
        mainResIDs = new ArrayList<Pair<Integer, Integer>>();
        formatResIDs = new ArrayList<Pair<Integer, Integer>>();
        photoResIDs = new ArrayList<Pair<Integer, Integer>>();
        drawResIDs = new ArrayList<Pair<Integer, Integer>>();
        stickersResIDs = new ArrayList<Pair<Integer, Integer>>();
    }

    /**
     * Sorts the list in place, ascending by each pair's second value. It repeats passes, swapping
     * neighbours whose left second is larger, until a pass makes no swap. Example: seconds [3,1,2]
     * become [1,3,2] and then [1,2,3] on the first pass, and a second pass with no swap ends it.
     * An empty or one-element list finishes after a single pass whose loop body never runs.
     */
    public static void BubbleSort(ArrayList<Pair<Integer, Integer>> inputs) {
        boolean flag = true;
        Pair<Integer, Integer> temp;
        while (flag) {
            flag = false;
            for (int i = 0; i < inputs.size() - 1; i++) {
                // The strict > leaves pairs with equal seconds in their original order. It
                // compares the unboxed int values, not Integer references.
                if ((inputs.get(i).second > inputs.get(i + 1).second)) {
                    temp = inputs.get(i);
                    inputs.set(i, inputs.get(i + 1));
                    inputs.set(i + 1, temp);
                    flag = true;
                }
            }
        }
    }

    /**
     * Plain accessors with no validation. A rebuilt instance starts again from default field
     * values (false, null, 0) before loading.
     */
    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public boolean isFrame() {
        return frame;
    }

    public void setFrame(boolean frame) {
        this.frame = frame;
    }

    public boolean isPhoto() {
        return photo;
    }

    public void setPhoto(boolean photo) {
        this.photo = photo;
    }

    public boolean isStickers() {
        return stickers;
    }

    public void setStickers(boolean stickers) {
        this.stickers = stickers;
    }

    public boolean isText() {
        return text;
    }

    public void setText(boolean text) {
        this.text = text;
    }

    public boolean isDraw() {
        return draw;
    }

    public void setDraw(boolean draw) {
        this.draw = draw;
    }

    public boolean isSinglePhoto() {
        return singlePhoto;
    }

    public void setSinglePhoto(boolean singlePhoto) {
        this.singlePhoto = singlePhoto;
    }

    public boolean isFlip() {
        return flip;
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }
    public String getFramePrefix() {
        return framePrefix;
    }

    public void setFramePrefix(String framePrefix) {
        this.framePrefix = framePrefix;
    }

    public String getFramePrefixResizable() {
        return framePrefixResizable;
    }

    public void setFramePrefixResizable(String framePrefixResizable) {
        this.framePrefixResizable = framePrefixResizable;
    }

    public String getPatternPrefix() {
        return patternPrefix;
    }

    public void setPatternPrefix(String patternPrefix) {
        this.patternPrefix = patternPrefix;
    }

    public String getStickerPrefix() {
        return stickerPrefix;
    }

    public void setStickerPrefix(String stickerPrefix) {
        this.stickerPrefix = stickerPrefix;
    }

    public int getLockedFrames() {
        return lockedFrames;
    }

    public void setLockedFrames(int lockedFrames) {
        this.lockedFrames = lockedFrames;
    }

    public int getLockedFramesResizable() {
        return lockedFramesResizable;
    }

    public void setLockedFramesResizable(int lockedFramesResizable) {
        this.lockedFramesResizable = lockedFramesResizable;
    }

    public int getLockedPatterns() {
        return lockedPatterns;
    }

    public void setLockedPatterns(int lockedPatterns) {
        this.lockedPatterns = lockedPatterns;
    }

    public int getLockedStickers() {
        return lockedStickers;
    }

    public void setLockedStickers(int lockedStickers) {
        this.lockedStickers = lockedStickers;
    }

    public int getDialyUnlock() {
        return dialyUnlock;
    }

    public void setDialyUnlock(int dialyUnlock) {
        this.dialyUnlock = dialyUnlock;
    }

    /**
     * Returns the live list, so any change a caller makes to it shows up in this instance.
     */
    public ArrayList<String> getAspects() {
        return aspects;
    }

    public void setAspects(ArrayList<String> aspects) {
        this.aspects = aspects;
    }

    public ArrayList<Font> getFonts() {
        return fonts;
    }

    public void setFonts(ArrayList<Font> fonts) {
        this.fonts = fonts;
    }

    public ArrayList<String> getColors() {
        return colors;
    }

    public void setColors(ArrayList<String> colors) {
        this.colors = colors;
    }

    public boolean isBlender() {
        return blender;
    }

    public void setBlender(boolean blender) {
        this.blender = blender;
    }

    public boolean isCollage() {
        return collage;
    }

    public void setCollage(boolean collage) {
        this.collage = collage;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isPip() {
        return pip;
    }

    public void setPip(boolean pip) {
        this.pip = pip;
    }

    /**
     * An instance field, separate from the static defaultFontColor; it is null until set.
     */
    public String getSelectedFontColor() {
        return selectedFontColor;
    }

    public void setSelectedFontColor(String selectedFontColor) {
        this.selectedFontColor = selectedFontColor;
    }
}
