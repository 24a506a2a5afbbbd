/*
 * Application subclass giving app-wide access to settings kept in the default SharedPreferences.
 * It covers body font size, sizes derived from it, a flashcard-mode flag and a saved timestamp.
 * Each getter reads the preferences on every call, so it reflects the latest commit.
 */
package com.miredor.japaneseenglishdictionary;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Global parameter class :)
 */
public class Globals extends Application {

    /**
     * Holds the last value passed to setBodyFontSize. getBodyFontSize reads preferences instead of
     * this field.
     */
    private int mBodyFontSize;
    private int mClosedTime;

    public Globals() {
    }


    public int getBodyFontSize() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns 19 (FONT_DEFAULT_SIZE) when nothing has been saved yet.
        int bodyFontSize = settings.getInt(GlobalConstant.FONT_BODY_SIZE, GlobalConstant.FONT_DEFAULT_SIZE);
        return bodyFontSize;
    }

    public void setBodyFontSize(int bodyFontSize) {

        mBodyFontSize = bodyFontSize;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // commit() writes synchronously, so the next getter call sees the new size.
        settings.edit().putInt(GlobalConstant.FONT_BODY_SIZE, mBodyFontSize).commit();
    }

    /**
     * Both follow the saved body size. A body size of 19 gives 20 here.
     */
    public int getH1FontSize() {
        return getBodyFontSize() + 1;
    }

    public int getImageSize() {
        return getBodyFontSize();
    }


    public boolean isFlashcardMode() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns false until setIsFlashcardMode has stored a value.
        return settings.getBoolean(GlobalConstant.BOOKMARKS_FLASHCARD_MODE_KEY, false);
    }

    public void setIsFlashcardMode(boolean on) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putBoolean(GlobalConstant.BOOKMARKS_FLASHCARD_MODE_KEY, on).commit();
    }

    public void setLastTime() {
        // Stores whole seconds. For example, 12,345,678 ms becomes 12,345 after integer division
        // by 1000.
        long currentTime = System.currentTimeMillis() / 1000L;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putLong(GlobalConstant.INTERSTITAL_AD_LOG_KEY, currentTime).commit();
    }
}
