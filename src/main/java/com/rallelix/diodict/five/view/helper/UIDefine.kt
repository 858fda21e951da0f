/*
 * Holds compile-time constants shared by the view layer: caps on list and favorite counts, delay
 * values, request codes, and the string keys used for extras and fragment tags. The object has no
 * state or methods. Each value is inlined where it is used, so changing one changes every screen
 * that reads it.
 */
package com.rallelix.diodict.five.view.helper

object UIDefine {
    /**
     * Home shows at most 5 recent entries and the search screen allows 20. The two caps are
     * independent of each other.
     */
    const val RECENTLY_LIST_MAX_IN_HOME = 5
    const val RECENTLY_LIST_MAX_IN_SEARCH = 20

    const val MAX_COUNT_NORMALIZED_WORD = 5
    const val SPELLCHECK_LIST_MAX = 5 // spell check max

    // Search drop max count
    const val SEARCH_DROP_MAX_COUNT = 6

    // Preview 최대 글자 수
    const val PREVIEW_MAX_LENGTH = 500

    // 최소 필요 용량
    const val MINIMUM_REQUIRED_CAPACITY = 30000000

    const val SEARCH_BAR_FOCUS_DELAY = 500L

    const val SEARCH_DELAY_TIME = 500L

    // Show keyboard Delay Time
    const val SHOW_KEYBOARD_DELAY = 500L

    /* Request Action Code */
    const val EXTRA_REQUEST_ACTION_CODE_PERMISSION = 1000
    /**
     * Action codes run contiguously from 5000 to 5011. They sit apart from the permission code
     * 1000 and from REQ_CODE_SPEECH 1004. A handler that matches on the code can tell two actions
     * apart only while their values differ, so a new code needs an unused number.
     */
    const val EXTRA_REQUEST_ACTION_CODE_SEARCH = 5000
    const val EXTRA_REQUEST_ACTION_CODE_PREVIEW = 5001
    const val EXTRA_REQUEST_ACTION_CODE_MEAN = 5002
    const val EXTRA_REQUEST_ACTION_CODE_MANAGE_DICT = 5003
    const val EXTRA_REQUEST_ACTION_CODE_SETTINGS = 5004
    const val EXTRA_REQUEST_ACTION_CODE_FAVORITE = 5005
    const val EXTRA_REQUEST_ACTION_CODE_HYPER = 5006
    const val EXTRA_REQUEST_ACTION_CODE_FEED_BACK = 5007
    const val EXTRA_REQUEST_ACTION_CODE_SHORTCUT_SEARCH = 5008
    const val EXTRA_REQUEST_ACTION_CODE_STT_SEARCH = 5009
    const val EXTRA_REQUEST_ACTION_CODE_INTRO_INIT = 5010
    const val EXTRA_REQUEST_ACTION_CODE_SHOW_GUIDE = 5011

    /* Screen Popup Key Define */
    // Search
    const val EXTRA_KEY_SEARCH_RESULT = "EXTRA_ARRAY_LIST"
    /**
     * EXTRA_KEY_SEARCH_RESULT is the one key whose string ("EXTRA_ARRAY_LIST") differs from its
     * constant name, so code must use the constant rather than a literal built from the name.
     * Every other key's string equals its name. Changing a string changes the key that sender and
     * receiver must agree on.
     */
    const val EXTRA_KEY_SHORTCUT_SEARCH_ACTION_CODE = "EXTRA_KEY_SHORTCUT_SEARCH_ACTION_CODE"

    // Search List
    const val EXTRA_KEY_SEARCH_WORD = "EXTRA_KEY_SEARCH_WORD"

    // Search List or Favorite
    const val EXTRA_KEY_ERROR_VIEW_TYPE = "EXTRA_KEY_ERROR_VIEW_TYPE"

    // Search Result
    const val EXTRA_KEY_MEAN_SAVE_SEARCH_RESULT = "EXTRA_KEY_MEAN_SAVE_SEARCH_RESULT"
    const val EXTRA_KEY_MEAN_SELECT_DBTYPE = "EXTRA_KEY_MEAN_SELECT_DBTYPE"

    // Abbreviation List
    const val EXTRA_ABBREVIATION_DBTYPE_KEY = "EXTRA_ABBREVIATION_DBTYPE_KEY"

    // Favorite
    const val EXTRA_KEY_FAVORITE_SELECT_FOLDER = "EXTRA_KEY_FAVORITE_SELECT_FOLDER"

    // HyperText
    const val EXTRA_KEY_HYPER_SEARCH_WORD = "EXTRA_KEY_HYPER_SEARCH_WORD"

    // Dic Merge Result
    const val EXTRA_KEY_ARRAY_LIST_DBTYPE = "EXTRA_KEY_ARRAY_LIST_DBTYPE"

    // App Info Open Source License
    const val EXTRA_KEY_APP_INFO_OPEN_SOURCE_LICENSE = "EXTRA_KEY_APP_INFO_OPEN_SOURCE_LICENSE"

    // Usagi Popup Search
    const val EXTRA_KEY_POP_SAVED_SEARCH_RESULT = "EXTRA_KEY_POP_SAVED_SEARCH_RESULT"
    /**
     * These popup keys are all distinct strings. Two constants sharing a string would read and
     * write the same entry.
     */
    const val EXTRA_KEY_POP_SAVED_RESULT_ITEM = "EXTRA_KEY_POP_SAVED_RESULT_ITEM"
    const val EXTRA_KEY_POP_SAVED_STATE = "EXTRA_KEY_POP_SAVED_STATE"
    const val EXTRA_KEY_WORD_ADDED_STATE = "EXTRA_KEY_WORD_ADDED_STATE"
    const val EXTRA_KEY_POP_SEARCH_RESULT = "EXTRA_KEY_POP_SEARCH_RESULT"
    const val EXTRA_KEY_POP_RESULT_ITEM = "EXTRA_KEY_POP_RESULT_ITEM"
    const val EXTRA_KEY_SHOW_MENU = "EXTRA_KEY_SHOW_MENU"


    // 즐겨찾기 폴더 최대 개수
    const val FAVORITE_FOLDER_MAX = 50

    // 즐겨찾기 최대 개수
    const val FAVORITE_WORD_MAX = 200

    /* Control Key Define */
    // Home Layout
    const val MAX_COUNT_SHUFFLE_FAVORITE_CARD = 10

    // Usagi Popup Search
    const val EXTRA_KEY_MAP_SEARCH_RESULT = "EXTRA_KEY_MAP_SEARCH_RESULT"

    // Speech To Text
    const val REQ_CODE_SPEECH = 1004

    // Handwriting
    const val HANDWRITING_CANDIDATE_MAX = 10
    const val EXTRA_KEY_IS_FROM_LOCK_SCREEN_SEARCH = "EXTRA_KEY_IS_FROM_LOCK_SCREEN_SEARCH"
    const val EXTRA_KEY_IS_FROM_LOCK_SCREEN_NOTIFICATION_CLICK = "EXTRA_KEY_IS_FROM_LOCK_SCREEN_NOTIFICATION_CLICK"
    const val EXTRA_KEY_IS_FROM_POP = "EXTRA_KEY_IS_FROM_POP"
    const val EXTRA_KEY_IS_INTRO_FROM_POP = "EXTRA_KEY_IS_INTRO_FROM_POP"

    // Search Result에서 Next 가능 단어 개수
    const val SEARCH_NEXT_MAX = 50

    /* Control Fragment Tag Name */
    // Favorite
    const val FRAGMENT_TAG_FAVORITE_WORD = "FRAGMENT_TAG_FAVORITE_WORD"
    /**
     * Fragment tags are plain strings equal to their names. If two tags shared a string, a lookup
     * by tag could not tell those fragments apart.
     */
    const val FRAGMENT_TAG_FAVORITE_LISTEN = "FRAGMENT_TAG_FAVORITE_LISTEN"
    const val FRAGMENT_TAG_FAVORITE_EDIT = "FRAGMENT_TAG_FAVORITE_EDIT"

    // Search
    const val FRAGMENT_TAG_RECENTLY_SEARCH = "FRAGMENT_TAG_RECENTLY_SEARCH"
    const val FRAGMENT_TAG_SPELLCHECKER = "FRAGMENT_TAG_SPELLCHECKER"
    const val FRAGMENT_TAG_NO_RESULT = "FRAGMENT_TAG_NO_RESULT"
    const val FRAGMENT_TAG_SEARCH_RESULT = "FRAGMENT_TAG_SEARCH_RESULT"
    const val FRAGMENT_TAG_WILDCARD_ERROR = "FRAGMENT_TAG_WILDCARD_ERROR"

    // Navigation
    const val FRAGMENT_TAG_NAVIGATION = "FRAGMENT_TAG_NAVIGATION"
}
