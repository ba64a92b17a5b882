/*
 * Holds only shared constants and no logic: two families of broadcast action strings, integer
 * codes for device states, logger levels, PIN code types, layout positions and disconnect reasons,
 * key strings for values passed alongside those actions, numeric message codes, and sentinels for
 * invalid ids. Any sender and receiver must refer to the same constant, because only the string or
 * integer value crosses between them, not the field name. The class keeps no state, so the order
 * in which these values are read does not matter.
 */
package com.quatalio.bop2;

public class AGCommon {

    /**
     * First family of action strings, all written without an AGHELPER_ prefix; the second family
     * further down always starts with AGHELPER_, so no value here can equal one there, and a
     * receiver registered for one family never sees the other's actions.
     */
    public static final String BROADCAST_ACTION_AG_CLIENT_CONNECTED = "AG_CLIENT_CONNECTED";
    public static final String BROADCAST_ACTION_AG_CLIENT_CONNECTION_FAILED = "AG_CLIENT_CONNECTION_FAILED";
    public static final String BROADCAST_ACTION_AG_CLIENT_LOGGED_IN = "AG_CLIENT_LOGGED_IN";
    public static final String BROADCAST_ACTION_AG_CLIENT_LOGIN_FAILED = "AG_CLIENT_LOGIN_FAILED";
    public static final String BROADCAST_ACTION_AG_CLIENT_SET_CAPABILITIES = "AG_CLIENT_SET_CAPABILITIES";
    public static final String BROADCAST_ACTION_AG_CLIENT_REMOTE_VIEW_ENABLED = "AG_CLIENT_REMOTE_VIEW_ENABLED";
    public static final String BROADCAST_ACTION_AG_CLIENT_ERROR = "AG_CLIENT_ERROR";
    public static final String BROADCAST_ACTION_AG_CLIENT_DISCONNECTED = "AG_CLIENT_DISCONNECTED";
    public static final String BROADCAST_ACTION_AG_CLIENT_KICK_OUT = "AG_CLIENT_KICK_OUT";
    /**
     * The field name and the value differ: the string contains REMOTE_VIEW_STREAM_OPENED, and it
     * is the value that any comparison sees.
     */
    public static final String BROADCAST_ACTION_AG_CLIENT_REMOTE_VIEW_OPENED = "AG_CLIENT_REMOTE_VIEW_STREAM_OPENED";
    public static final String BROADCAST_ACTION_AG_CLIENT_STREAM_CLOSED = "AG_CLIENT_STREAM_CLOSED";
    public static final String BROADCAST_ACTION_AG_CLIENT_REMOTE_VIEW_VIDEO_SIZE = "AG_CLIENT_REMOTE_VIEW_VIDEO_SIZE";
    public static final String BROADCAST_ACTION_AG_CLIENT_START_STREAM_FAILED = "AG_CLIENT_START_STREAM_FAILED";
    public static final String BROADCAST_ACTION_AG_CLIENT_RESUME_STREAM_FAILED = "AG_CLIENT_RESUME_STREAM_FAILED";
    public static final String BROADCAST_ACTION_AG_CLIENT_OPEN_STREAM_FAILED = "AG_CLIENT_OPEN_STREAM_FAILED";
    public static final String BROADCAST_ACTION_AG_CLIENT_STREAM_STARTED = "AG_CLIENT_STREAM_STARTED";
    public static final String BROADCAST_ACTION_AG_CLIENT_STREAM_STOPPED = "AG_CLIENT_STREAM_STOPPED";
    public static final String BROADCAST_ACTION_AG_CLIENT_STREAM_WILL_BE_CLOSED = "AG_CLIENT_STREAM_WILL_BE_CLOSED";
    public static final String BROADCAST_ACTION_AG_CLIENT_STREAM_OPENED = "AG_CLIENT_STREAM_OPENED";
    public static final String BROADCAST_ACTION_AG_CLIENT_STREAM_PAUSED = "AG_CLIENT_STREAM_PAUSED";
    public static final String BROADCAST_ACTION_AG_CLIENT_STREAM_RESUMED = "AG_CLIENT_STREAM_RESUMED";
    public static final String BROADCAST_ACTION_AG_ENABLE_REMOTE_VIEW = "AG_ENABLE_REMOTE_VIEW";
    public static final String BROADCAST_ACTION_AG_DISABLE_REMOTE_VIEW = "AG_DISABLE_REMOTE_VIEW";
    public static final String BROADCAST_ACTION_AG_SET_DEVICE_NAME = "AG_SET_DEVICE_NAME";
    /**
     * Unlike its neighbours, this value has no AG_ prefix, so code that matches actions by string
     * prefix rather than by exact value would not catch it.
     */
    public static final String BROADCAST_ACTION_AG_SET_DEVICE_VENDOR_AND_MODEL = "SET_DEVICE_VENDOR_AND_MODEL";
    public static final String BROADCAST_ACTION_AG_SET_STATE = "AG_SET_STATE";
    public static final String BROADCAST_ACTION_AG_SET_STREAM_LAYOUT = "AG_SET_STREAM_LAYOUT";
    public static final String BROADCAST_ACTION_AG_UPDATE_DEVICE_LIST = "AG_UPDATE_DEVICE_LIST";
    public static final String BROADCAST_ACTION_AG_BOOKMARK = "AG_BOOKMARK";
    public static final String BROADCAST_ACTION_AG_UNBOOKMARK = "AG_UNBOOKMARK";
    public static final String BROADCAST_ACTION_AG_SAVE_BOOKMARK_LIST = "AG_SAVE_BOOKMARK_LIST";
    public static final String BROADCAST_ACTION_AG_SET_PIN_CODE_CONFIG = "AG_SET_PIN_CODE_CONFIG";
    /**
     * This action and the two device-setting actions above have no counterpart in the AGHELPER_
     * family below.
     */
    public static final String BROADCAST_ACTION_CONTROL_PANEL_REFRESH = "CONTROL_PANEL_REFRESH";
    public static final String BROADCAST_ACTION_AG_ONE_TO_MANY_MAXIMUM_ERROR = "AG_ONE_TO_MANY_MAXIMUM_ERROR";

    /**
     * Device states run from 0 to 6 with no gaps, so a state fits in a small array index;
     * CONNECTING (3) sits numerically above STANDBY (2) even though DISCONNECTING is 1.
     */
    public static final int BOP_DEVICE_STATE_OFFLINE     = 0x00;
    public static final int BOP_DEVICE_STATE_DISCONNECTING    = 0x01;
    public static final int BOP_DEVICE_STATE_STANDBY     = 0x02;
    public static final int BOP_DEVICE_STATE_CONNECTING  = 0x03;
    public static final int BOP_DEVICE_STATE_CONNECTED   = 0x04;
    public static final int BOP_DEVICE_STATE_PROJECTING  = 0x05;
    public static final int BOP_DEVICE_STATE_PAUSED      = 0x06;

    /**
     * Levels follow the order of syslog severities, emergency through debug, shifted up by one so
     * that 0 means logging is off; a higher number therefore means more verbose output, e.g. 8 for
     * debug versus 4 for error.
     */
    public static final int BOP_LOGGER_LEVEL_OFF         = 0;
    public static final int BOP_LOGGER_LEVEL_EMERGENCY   = 1;
    public static final int BOP_LOGGER_LEVEL_ALERT       = 2;
    public static final int BOP_LOGGER_LEVEL_CRITICAL    = 3;
    public static final int BOP_LOGGER_LEVEL_ERROR       = 4;
    public static final int BOP_LOGGER_LEVEL_WARNING     = 5;
    public static final int BOP_LOGGER_LEVEL_NOTICE      = 6;
    public static final int BOP_LOGGER_LEVEL_INFO        = 7;
    public static final int BOP_LOGGER_LEVEL_DEBUG       = 8;

    /**
     * UNKNOWN is 0, so an int that was never assigned reads as an unknown PIN type rather than as
     * NONE, which is 1.
     */
    public static final int BOP_PIN_CODE_TYPE_UNKNOWN = 0;
    public static final int BOP_PIN_CODE_TYPE_NONE    = 1;
    public static final int BOP_PIN_CODE_TYPE_NUMBERIC = 2;
    public static final int BOP_PIN_CODE_TYPE_ALPHABET = 3;
    public static final int BOP_PIN_CODE_TYPE_NUMBERIC_AND_ALPHABET = 4;

    /**
     * Layout positions 1 to 4 are numbered 3 to 6, so the slot number is the value minus 2; e.g.
     * POSITION_3 is 5, and 5 - 2 = 3. UNKNOWN is again 0 and HIDE is the highest value, 7.
     */
    public static final int BOP_STREAM_LAYOUT_POSITION_UNKNOWN    = 0;
    public static final int BOP_STREAM_LAYOUT_POSITION_AUTO       = 1;
    public static final int BOP_STREAM_LAYOUT_POSITION_FULLSCREEN = 2;
    public static final int BOP_STREAM_LAYOUT_POSITION_1          = 3;
    public static final int BOP_STREAM_LAYOUT_POSITION_2          = 4;
    public static final int BOP_STREAM_LAYOUT_POSITION_3          = 5;
    public static final int BOP_STREAM_LAYOUT_POSITION_4          = 6;
    public static final int BOP_STREAM_LAYOUT_POSITION_HIDE       = 7;

    /**
     * Keys for values that travel with the actions above; each key is matched by exact string, so
     * a sender and a receiver must use the same constant.
     */
    public static final String PARAM_STATE = "STATE";
    public static final String PARAM_OLD_STATE = "OLD_STATE";
    public static final String PARAM_NEW_STATE = "NEW_STATE";
    public static final String PARAM_NUM_OF_PROJECTINGS = "NUM_OF_PROJECTINGS";
    public static final String PARAM_UID = "UID";
    public static final String PARAM_TICKET_ID = "TICKET_ID";
    public static final String PARAM_STREAM_ID = "STREAM_ID";
    public static final String PARAM_NEW_UID = "NEW_UID";
    public static final String PARAM_OLD_UID = "OLD_UID";
    public static final String PARAM_NAME = "NAME";
    public static final String PARAM_REASON = "REASON";
    public static final String PARAM_VENDOR = "VENDOR";
    public static final String PARAM_MODEL = "MODEL";
    public static final String PARAM_ERROR_CODE = "ERROR_CODE";
    /**
     * The key's value is the single character "0", not a spelled-out name like the other keys, so
     * it must be used through this constant and not retyped from the field name.
     */
    public static final String PARAM_SET_CAPABILITIES = "0";
    /**
     * REMOTE_VIEW_ENABLED and PARAM_ENABLED below both hold "ENABLED", so a value stored under one
     * is read back under the other, and both cannot be set independently on the same carrier.
     */
    public static final String REMOTE_VIEW_ENABLED = "ENABLED";
    public static final String PARAM_WIDTH = "WIDTH";
    public static final String PARAM_HEIGHT = "HEIGHT";
    public static final String PARAM_VIDEO_WIDTH = "VIDEO_WIDTH";
    public static final String PARAM_VIDEO_HEIGHT = "VIDEO_HEIGHT";
    public static final String PARAM_POSITION = "POSITION";
    public static final String PARAM_X = "X";
    public static final String PARAM_Y = "Y";
    public static final String PARAM_CONNECTED_LIST = "CONNECTED_LIST";
    public static final String PARAM_STANDBY_LIST = "STANDBY_LIST";
    public static final String PARAM_BOOKMARKED_LIST = "BOOKMARKED_LIST";
    public static final String PARAM_PIN_CODE = "PIN_CODE";
    public static final String PARAM_PIN_CODE_TYPE = "PIN_CODE_TYPE";
    public static final String PARAM_PIN_CODE_LENGTH = "PIN_CODE_LENGTH";
    /**
     * Same string as REMOTE_VIEW_ENABLED above; see that note.
     */
    public static final String PARAM_ENABLED = "ENABLED";
    public static final String PARAM_ARG1 = "ARG1";
    public static final String PARAM_ARG2 = "ARG2";
    public static final String PARAM_STR = "STR";
    /**
     * Reason codes for a session ending; BYEBYE is 0, so an unset int reads as a normal goodbye
     * rather than as a kick-out.
     */
    public static final int BOP_REASON_BYEBYE = 0;
    public static final int BOP_REASON_KICK_OUT = 1;
    public static final int BOP_REASON_REACH_MAXIMUM_CONNECTIONS = 2;

    /**
     * Second family of action strings; every value starts with AGHELPER_. Most mirror an action in
     * the first family, but there are no SET_DEVICE_NAME, SET_DEVICE_VENDOR_AND_MODEL or
     * CONTROL_PANEL_REFRESH entries here, and the permission, maximum and already-connected
     * actions exist only in this family.
     */
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_CONNECTED = "AGHELPER_CLIENT_CONNECTED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_CONNECTION_FAILED = "AGHELPER_CLIENT_CONNECTION_FAILED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_LOGGED_IN = "AGHELPER_CLIENT_LOGGED_IN";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_LOGIN_FAILED = "AGHELPER_CLIENT_LOGIN_FAILED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_SET_CAPABILITIES = "AGHELPER_CLIENT_SET_CAPABILITIES";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_REMOTE_VIEW_ENABLED = "AGHELPER_CLIENT_REMOTE_VIEW_ENABLED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_ERROR = "AGHELPER_CLIENT_ERROR";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_DISCONNECTED = "AGHELPER_CLIENT_DISCONNECTED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_KICK_OUT = "AGHELPER_CLIENT_KICK_OUT";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_REMOTE_VIEW_STREAM_OPENED = "AGHELPER_CLIENT_REMOTE_VIEW_STREAM_OPENED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_STREAM_CLOSED = "AGHELPER_CLIENT_STREAM_CLOSED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_REMOTE_VIEW_VIDEO_SIZE = "AGHELPER_CLIENT_REMOTE_VIEW_VIDEO_SIZE";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_START_STREAM_FAILED = "AGHELPER_CLIENT_START_STREAM_FAILED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_RESUME_STREAM_FAILED = "AGHELPER_CLIENT_RESUME_STREAM_FAILED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_OPEN_STREAM_FAILED = "AGHELPER_CLIENT_OPEN_STREAM_FAILED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_STREAM_STARTED = "AGHELPER_CLIENT_STREAM_STARTED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_STREAM_STOPPED = "AGHELPER_CLIENT_STREAM_STOPPED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_STREAM_WILL_BE_CLOSED = "AGHELPER_CLIENT_STREAM_WILL_BE_CLOSED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_STREAM_OPENED = "AGHELPER_CLIENT_STREAM_OPENED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_STREAM_PAUSED = "AGHELPER_CLIENT_STREAM_PAUSED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_CLIENT_STREAM_RESUMED = "AGHELPER_CLIENT_STREAM_RESUMED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_ENABLE_REMOTE_VIEW = "AGHELPER_ENABLE_REMOTE_VIEW";
    public static final String AGHELPER_BROADCAST_ACTION_AG_DISABLE_REMOTE_VIEW = "AGHELPER_DISABLE_REMOTE_VIEW";
    public static final String AGHELPER_BROADCAST_ACTION_AG_SET_STATE = "AGHELPER_SET_STATE";
    public static final String AGHELPER_BROADCAST_ACTION_AG_SET_STREAM_LAYOUT = "AGHELPER_SET_STREAM_LAYOUT";
    public static final String AGHELPER_BROADCAST_ACTION_AG_UPDATE_DEVICE_LIST = "AGHELPER_UPDATE_DEVICE_LIST";
    public static final String AGHELPER_BROADCAST_ACTION_AG_BOOKMARK = "AGHELPER_BOOKMARK";
    public static final String AGHELPER_BROADCAST_ACTION_AG_UNBOOKMARK = "AGHELPER_UNBOOKMARK";
    public static final String AGHELPER_BROADCAST_ACTION_AG_SAVE_BOOKMARK_LIST = "AGHELPER_SAVE_BOOKMARK_LIST";
    public static final String AGHELPER_BROADCAST_ACTION_AG_SET_PIN_CODE_CONFIG = "AGHELPER_SET_PIN_CODE_CONFIG";
    /**
     * Both permission actions exist only in the AGHELPER_ family.
     */
    public static final String AGHELPER_BROADCAST_ACTION_AG_PERMISSION_GRANTED = "AGHELPER_PERMISSION_GRANTED";
    public static final String AGHELPER_BROADCAST_ACTION_AG_PERMISSION_UNGRANTED = "AGHELPER_PERMISSION_UNGRANTED";


    /**
     * The value lacks the _ERROR suffix that the first family's one-to-many action carries.
     */
    public static final String AGHELPER_BROADCAST_ACTION_AG_ONE_TO_MANY_MAXIMUM = "AGHELPER_ONE_TO_MANY_MAXIMUM";

    /**
     * The field name is spelled CONNECTD while the value is spelled ALREADY_CONNECTED; only the
     * value is compared.
     */
    public static final String AGHELPER_BROADCAST_ACTION_ALREADY_CONNECTD = "AGHELPER_ALREADY_CONNECTED";


    /**
     * Message codes form one run from 200 to 221, 22 codes with no gaps, so a code minus 200 gives
     * a zero-based index; e.g. MESSAGE_AG_PLAY is 206, index 6.
     */
    public static final int MESSAGE_AG_BOOKMARK = 200;
    public static final int MESSAGE_AG_UNBOOKMARK = 201;
    public static final int MESSAGE_AG_CONNECT = 202;
    public static final int MESSAGE_AG_DISCONNECT = 203;
    public static final int MESSAGE_AG_LOGIN = 204;
    public static final int MESSAGE_AG_LOGOUT = 205;
    public static final int MESSAGE_AG_PLAY = 206;
    public static final int MESSAGE_AG_STOP = 207;
    public static final int MESSAGE_AG_PAUSE = 208;
    public static final int MESSAGE_AG_RESUME = 209;
    public static final int MESSAGE_AG_MUTE = 210;
    public static final int MESSAGE_AG_UNMUTE = 211;
    public static final int MESSAGE_AG_AUTOLAYOUT = 212;
    public static final int MESSAGE_AG_FULLSCREEN = 213;
    public static final int MESSAGE_AG_LOAD_BOOKMARK_LIST = 214;
    public static final int MESSAGE_AG_ADD_MANUAL_DEVICE = 215;
    /**
     * The four logging message codes that follow, 216 to 219, sit before the general
     * MESSAGE_AG_LOG at 221, and MESSAGE_AG_LOG_CALLBACK at 220 sits between them.
     */
    public static final int MESSAGE_AG_SET_LOG_PATH = 216;
    public static final int MESSAGE_AG_SET_LOG_LEVEL = 217;
    public static final int MESSAGE_AG_LOG_OP = 218;
    public static final int MESSAGE_AG_LOG_API = 219;
    public static final int MESSAGE_AG_LOG_CALLBACK = 220;
    public static final int MESSAGE_AG_LOG = 221;


    /**
     * Both sentinels are -1, so valid client and stream ids are expected to be zero or positive,
     * and a -1 compared against either constant reads as invalid.
     */
    public static final int INVALID_CLIENT_ID = -1;
    public static final int INVALID_STREAM_ID = -1;
}
