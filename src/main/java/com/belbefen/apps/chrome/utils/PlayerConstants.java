/*
 * Holds shared string keys, request codes, state numbers and enums as interface fields. These are
 * implicitly public, static and final, so any class can refer to them, or use them unqualified by
 * implementing the interface. Keys match by exact text, so two constants with equal values address
 * the same entry, and changing a value separates code that still uses the old text.
 */
package com.belbefen.apps.chrome.utils;

/**
 * Constants shared across different components of the project.
 */
public interface PlayerConstants {
    String CHANGE_VOLUME_ACTION = "ACTION_CHANGE_VOLUME";

    String UPDATE_STATUS_ACTION = "UPDATE_STATUS";

    String PLAYER_SEEK_STATE_EXTRA = "PLAYER_SEEK_STATE";
    String SEEK_MILLIS_EXTRA = "PLAYER_SEEK_MILLIS";
    String PLAYBACK_STATE_EXTRA = "PLAYER_PLAYBACK_STATE";
    String CAST_STATE_EXTRA = "PLAYER_CAST_STATE";
    String IS_IMAGE_EXTRA = "IS_IMAGE";
    String MEDIA_OBJECT_EXTRA = "MEDIA_OBJECT";

    String CLEAR_PLAYLIST_ACTION = "CLEAR_PLAYLIST";

    String AUDIO_FROM_EXTRA = "AUDIO_FROM";

    String DROPBOX_TOKEN_KEY = "DROPBOX_TOKEN";
    String DROPBOX_FILES_URL = "https://content.dropboxapi.com/1/files/auto";
    String DROPBOX_THUMBNAILS_URL = "https://content.dropboxapi.com/1/thumbnails/auto";
    String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    String GOOGLE_URL = "http://www.google.com";
    String INSTAGRAM_USERS_URL = "https://api.instagram.com/v1/users/";
    String INSTAGRAM_CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
    String INSTAGRAM_CLIENT_SECRET = "YOUR_INSTAGRAM_CLIENT_SECRET";

    /**
     * Same value as GOOGLE_URL; the next constant likewise equals INSTAGRAM_USERS_URL.
     */
    String GOOGLE_WEB_URL = "http://www.google.com";
    String INSTAGRAM_USERS_API_URL = "https://api.instagram.com/v1/users/";
    String GOOGLE_DRIVE_HOST_URL = "https://googledrive.com/host/";
    String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";

    String APPLE_PASSWORD_EXTRA = "APPLE_PASSWORD";
    String APPLE_PASSWORD_V2_EXTRA = "APPLE_PASSWORD_V2";
    String AIRPLAY_ERROR_CODE_EXTRA = "AIRPLAY_ERROR_CODE";

    /**
     * A quarter turn in degrees.
     */
    int ROTATION_DEGREES = 90;

    String AUTO_PLAY_EXTRA = "AUTO_PLAY";
    String INCOMING_CALL_PAUSE_EXTRA="INCOMING_CALL_PAUSE";

    String PREVIOUS_SEEK_EXTRA = "PREVIOUS_SEEK";
    String NEXT_SEEK_EXTRA = "NEXT_SEEK";

    String IMAGE_TIME_EXTRA = "IMAGE_TIME";

    String FIRST_RUN_EXTRA = "FIRST_RUN";
    String SELECTED_ACCOUNT_EXTRA = "SELECTED_ACCOUNT";
    String GOOGLE_AUTH_TOKEN_EXTRA = "GOOGLE_AUTH_TOKEN";
    String GOOGLE_DRIVE_AUTH_TOKEN_EXTRA = "GOOGLE_DIVE_AUTH_TOKEN";

    String TYPE_EXTRA = "TYPE";
    String IMAGE_PATH_EXTRA = "IMAGE_PATH";
    String DEFAULT_DATA_EXTRA = "DEFAULT_DATA";

    String START_POSITION_EXTRA = "START_POSITION";
    String PLAY_NEXT_EXTRA = "PLAY_NEXT";
    String ALBUM_NAME_EXTRA = "ALBUM_NAME";
    String FINISH_ALL_EXTRA = "FINSIH_ALL";
    String DEFAULT_DEVICE_EXTRA = "DEFAULT_DEVICE";
    /**
     * Same text as DEFAULT_DATA_EXTRA, so both name one key.
     */
    String DEFAULT_DATA_ALT_EXTRA = "DEFAULT_DATA";

    String OPENSUBTITLES_SIGNUP_URL = "http://www.opensubtitles.org/en/newuser";
    String DEVICE_SELECTED_EXTRA = "DeviceSelected";

    String FROM_INTENT_EXTRA = "FromIntent";
    /**
     * Same text as FROM_INTENT_EXTRA, so both name one key.
     */
    String FROM_INTENT_ALT_EXTRA = "FromIntent";

    /**
     * Values 1 to 5, all distinct.
     */
    int REQUEST_ONE = 1;
    int REQUEST_TWO = 2;
    int REQUEST_THREE = 3;
    int REQUEST_FOUR = 4;
    int REQUEST_FIVE = 5;

    /**
     * States 0, 1 and 2, with STATE_NONE as zero.
     */
    int STATE_NONE = 0;
    int STATE_ONE = 1;
    int STATE_TWO = 2;

    String RESOURCE_URI_PREFIX ="android.resource://com.belbefen.apps.chrome/";

    String ALLSCREEN_CAST_CATEGORY = "com.belbefen.cast.category.ALLSCREEN";

    /**
     * For each enum, declaration order sets ordinal() and the order of values(), so reordering or
     * inserting constants changes any mapping based on ordinals.
     */
    enum RepeatMode {OFF, ONE, ALL}

    enum MediaType {AUDIO, OTHERS, IMAGES, VIDEO}

    enum BrowseGroup {ALBUM, ARTIST, PLAY_LIST}

    enum BrowseCategory {ALL, ALBUMS, VIDEOS, AUDIO, AUDIO_ALBUMS, AUDIO_FROM_ALBUMS, IMAGES_FROM_ALBUMS, VIDEO_FRAM_ALBUMS, AUDIO_ARTIST, PLAY_LIST,
        PLAY_LIST_DIALOG, HISTORY, ALLSCREEN_PLAY_LIST_DIALOG, ALLSCREEN_PLAY_LIST, ALLSCREEN_PLAY_LIST_DETAILS, CURRENT_PLAYLIST}

    enum ViewStyle {DEFAULT, LIST, GRID, SMALL_GRID}


    /**
     * Media type tags. MediaNotificationBuilder checks whether a subtitle contains IMAGE_TYPE, so
     * any subtitle with that substring is treated as an image.
     */
    String IMAGE_TYPE = "image";
    String AUDIO_TYPE = "audio";
    String VIDEO_TYPE = "video";

    int ITEM_LIMIT = 100;

    /**
     * The values run 1, 2, 3 even though they are declared out of order; code compares the values,
     * not the line order.
     */
    int SCREEN_MODE_ONE = 1;
    int SCREEN_MODE_THREE = 3;
    int SCREEN_MODE_TWO = 2;


    String TITLE_EXTRA = "TITLE";
    String SHOW_MENU_EXTRA = "SHOW_MENU";


    String SELECTION_ARGS_EXTRA = "SELECTION_ARGS";
    String URI_EXTRA = "URI";
    String PROJECTION_EXTRA = "PROJECTION";
    String SELECTION_EXTRA = "SELECTION";
    String SEARCH_SELECTION_EXTRA = "SEARCH_SELECTION";
    String SORT_ORDER_EXTRA = "SORT_ORDER";

    String SESSION_START_TIME_EXTRA = "SESSION_START_TIME";

    String OS_USERNAME_EXTRA = "OS_USERNAME";
    String OS_PASSWORD_EXTRA = "OS_PASSWORD";

    String SUBTITLE_AVAILABLE_EXTRA = "SUBTITLE_AVAILABLE";
}
