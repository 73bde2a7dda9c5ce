package com.telmeLix.models;

/**
 * A font offered in the text editor, as read from the settings file.
 */
public class Font {
    /**
     * Name shown for the font.
     */
    String name;
    /**
     * File name under assets/fonts, for example "BradBunR.ttf".
     */
    String file;

    /**
     * Both values are stored as given, without checks.
     */
    public Font(String name, String file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public String getFile() {
        return file;
    }
}
