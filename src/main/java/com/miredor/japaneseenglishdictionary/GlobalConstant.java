/*
 * Holds shared constants: preference and extra keys, local broadcast action names, and numeric
 * codes used across the app. Fields declared in an interface are implicitly public, static and
 * final, so the modifiers here are redundant.
 */
package com.miredor.japaneseenglishdictionary;

public interface GlobalConstant {

    /**
     * EN_JA (0) and EN_EN (1) select a dictionary. HistoryDialogFragment sends EN_EN as its
     * "dictionaryType" extra.
     */
    public static final int EN_JA = 0;
    public static final int EN_EN = 1;
    public static final int WORD_TYPE_ID = 1;
    public static final int FOLDER_TYPE_ID = 2;
    /**
     * INVALID and NEW_FOLDER_BOOKMARKS_ID are both -1, so a comparison against one constant also
     * matches the other.
     */
    public static final int INVALID = -1;
    public static final int BOOKMARKS_ROOT_ID_EN_JA = 1;
    public static final int NEW_FOLDER_BOOKMARKS_ID = -1;

    /**
     * Keys must stay unique within any Bundle or preferences file they share. Changing a literal
     * orphans values already saved under the old text.
     */
    public static final String DICTIONARY_TYPE = "dictionaryTypeKey";
    public static final String SUB_DICTIONARY_TYPE = "subdictionaryTypeKey";
    public static final String DETAIL_WORD_KEY = "detailWordKey";
    public static final String ENT_SEQS_KEY = "ent_seqsKey";
    public static final String SYNSETOFFSET_KEY = "synsetoffsetKey";
    public static final String ENGLISH_KEY = "englishKey";

    public static final String UID_KEY = "uidKey";
    public static final String LANG = "langKey";
    public static final String LANG_EN = "en";
    public static final String LANG_JA = "ja";

    public static final String ANCESTOR_ID_KEY = "ancestorIdKey";
    public static final String FLASHCARD_NTH_KEY = "flashcardNthKey";
    public static final String FLASHCARD_BOOKMARKS_ID_KEY = "flashcardBookmarksIdKey";
    public static final String BOOKMARKS_FLASHCARD_MODE_KEY = "bookmarksFlashcardModeKey";
    public static final String SELECTED_BOOKMARKS_TAB_INDEX = "selectedBookmarksTabIndex";
    /**
     * FolderTreeViewFragment stores the last picked folder id in the default shared preferences
     * under this key.
     */
    public static final String BOOKMARKS_FOLDER_ID = "bookmarksFolderId";
    public static final String CLOSED_TIME_KEY = "closedTimeKeyForFlashcardView";
    /**
     * Globals.setLastTime stores a time in epoch seconds under this key.
     */
    public static final String INTERSTITAL_AD_LOG_KEY = "interstitalAdLogKey";
    /**
     * The stored key text is "checkedCardSkipped". Saved data depends on that literal, not on the
     * constant's name.
     */
    public static final String CHECKED_CARD_DISPLAY_KEY = "checkedCardSkipped";

    /**
     * These ids run from 1 to 3, so 0 matches none of them.
     */
    public static final int CURRENT_FLASHCARD = 1;
    public static final int NEXT_FLASHCARD = 2;
    public static final int BACKGROUND_FLASHCARD = 3;

    //Notification
    public static final String NOTIFICATION_BOOKMARKS_UPDATE = "notificationBookmarksUpdate";
    /**
     * LocalBroadcastManager matches actions by exact string, so a sender and its receivers must
     * use the same constant.
     */
    public static final String NOTIFICATION_DETAIL_BOOKMARKS_UPDATE = "notificationDetailBookmarksUpdateKey";
    public static final String NOTIFICATION_BOOKMARKS_SHOW = "notificationBookmarksShow";
    public static final String NOTIFICATION_BOOKMARKS_EDIT = "notificationBookmarksEdit";
    public static final String NOTIFICATION_BOOKMARKS_DELETE = "notificationBookmarksDelete";
    public static final String NOTIFICATION_FLASHCARDS_SHOW = "notificationFlashcardsShow";
    /**
     * This value differs from NOTIFICATION_FLASHCARDS_SHOW's value only by a missing "s", so the
     * two must not be swapped.
     */
    public static final String NOTIFICATION_FLASHCARD_MOVE = "notificationFlashcardShow";
    public static final String NOTIFICATION_FLASHCARD_UPDATE = "notificationFlashcardUpdate";
    public static final String NOTIFICATION_CHECKBOX_CHECKED = "notificationCheckBoxChecked";
    public static final String NOTIFICATION_CHECKBOX_UNCHECKED = "notificationCheckBoxUnChecked";
    public static final String NOTIFICATION_EDITCARD_UPDATE = "notificationEditcardUpdate";
    public static final String NOTIFICATION_FLASHCARD_MOVE_NTH_ID_KEY = "notificationFlashcardShowNthIdKey";
    public static final String NOTIFICATION_EDITCARD_NTH_ID_KEY = "notificationEditcardNthIdKey";

    public static final String NOTIFICATION_MAIN_LIST_UPDATE = "notificationMainListUpdate";

    public static final String NOTIFICATION_HISTORY_DELETE_ALL = "notificationHistoryDeleteAll";
    /**
     * FolderTreeViewFragment sends this action with the add tag. The id extra carries an int and
     * the title extra carries a String.
     */
    public static final String NOTIFICATION_ADDBOOKMARKS_UPDATE = "notificationAddbookmarksUpdate";
    public static final String NOTIFICATION_ADDBOOKMARKS_FOLDER_ID_KEY = "notificationAddbookmarksFolderIdKey";
    public static final String NOTIFICATION_ADDBOOKMARKS_FOLDER_TITLE_KEY = "notificationAddbookmarksFolderTitleKey";

    /**
     * This is the edit counterpart, sent asynchronously by FolderTreeViewFragment with the same
     * two extras.
     */
    public static final String NOTIFICATION_EDITBOOKMARKS_UPDATE = "notificationEditBookmarksUpdate";
    public static final String NOTIFICATION_EDITBOOKMARKS_FOLDER_ID_KEY = "notificationEditbookmarksFolderIdKey";
    public static final String NOTIFICATION_EDITBOOKMARKS_FOLDER_TITLE_KEY = "notificationEditbookmarksFolderTitleKey";

    // Request code
    public static final int BOOKMARKSACTIVITY_REQUEST_CODE = 1;

    // Result code
    public final static String BOOKMARKSACTIVITY_RESULT_CODE = "bookmarksActivityResultCode";
    public final static int BOOKMARKSACTIVITY_RESULT_HISTORY_ALL_DELETED = 1;

    //Tag id for selecting arguments of FolderTreeViewFragment
    public final static int FOLDER_TREE_VIEW_TAG_FOR_ADDBOOKMARK_ID = 1;
    /**
     * These are the tag values FolderTreeViewFragment compares against its tag argument.
     */
    public final static int FOLDER_TREE_VIEW_TAG_FOR_EDITBOOKMARK_ID = 2;

    // About font size
    public static final int FONT_DEFAULT_SIZE = 19;
    /**
     * Sizes run from 14 to 25, with a default of 19. Globals.setBodyFontSize stores whatever it is
     * given, so callers must keep values in this range.
     */
    public static final int FONT_MIN_SIZE = 14;
    public static final int FONT_MAX_SIZE = 25;
    public static final String FONT_BODY_SIZE = "fontBodySize";

    public static final String SEARCH_INPUT_LANGUAGE_METHOD_KEY = "searchInputLanguageMethodKey";

    // History data base size
    public static final int MAX_NUM_HISTORY = 500;
    public static final int KEEP_NUM_HISTORY = 100;
}
