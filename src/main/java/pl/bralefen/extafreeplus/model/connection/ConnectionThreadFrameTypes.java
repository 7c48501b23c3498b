/*
 * Frame type codes for the type field of ConnectionThreadFrame, which implements this interface
 * and so uses the constants unqualified. Every value is distinct. Small values cover session, user
 * and some file operations. 0x1xx covers keys, sensors and time events, 0x2xx device settings,
 * 0x3xx file sessions, and 0x8xx status and logs. All of these fit in a signed short.
 */
package pl.bralefen.extafreeplus.model.connection;

public interface ConnectionThreadFrameTypes {

    /**
     * KEEP_ALIVE is zero, so a frame whose two type bytes are both zero decodes to it.
     */
    public final short KEEP_ALIVE = 0;

    /**
     * On the wire each code is sent low byte first: 0x100 arrives as 0x00 followed by 0x01.
     */
    public final short CANCEL = 0x100;
    public final short SEND_KEY = 0x101;
    public final short SEND_SEQUENCE = 0x102;

    public final short LOGIN = 1;
    public final short LOGGED_IN = 2;
    public final short LOGOUT = 3;
    public final short LOGGED_OUT = 4;

    public final short SET_TIME = 0x200;
    public final short SET_IP_OPTIONS = 0x201;
    public final short SET_DEVICE_NAME = 0x202;

    public final short STATUS = 0x800;
    public final short RESTART = 0x801;

    public final short COPY_USER_SENSORS = 0x115;
    public final short CLONE_KEYS = 0x103;
    public final short GET_CLONED_KEY = 0x104;

    public final short GET_FREE_KEY = 0x105;

    public final short SEND_RGB_VALUE = 0x106;

    public final short GET_FREE_SERIAL = 0x107;

    // User management
    public final short ADMIN_CHANGE_PASS = 0x09;
    public final short ADMIN_CHANGE_RIGHTS = 0x0a;
    public final short CHANGE_MY_PASS = 0x08;
    public final short GET_ALL_USERS_IDS = 0x0f;
    public final short GET_USER_ID = 0x0e;
    public final short READ_GENERIC_VAR = 0x0d;
    public final short SAVE_GENERIC_VAR = 0x0c;
    public final short USER_ADD = 0x06;
    public final short USER_DELETE = 0x07;
    public final short USER_LIST = 0x05;

    // Sensors
    public final short DELETE_SENSOR = 0x114;
    public final short GET_FOUND_SENSOR = 0x111;
    public final short GET_SENSORS_STATE = 0x113;
    public final short SAVE_SENSOR = 0x112;
    public final short SEARCH_FOR_SENSORS = 0x110;

    // Time
    public final short CREATE_TIME_EVENT = 0x120;
    public final short DELETE_TIME_EVENT = 0x123;
    public final short EDIT_EVENT = 0x126;
    public final short GET_ALL_EVENTS = 0x127;
    public final short GET_ALL_EVENTS_IDS = 0x129;
    public final short GET_EVENT = 0x125;
    public final short SET_EVENT_NAME = 0x128;

    // File management
    public final short END_TFTP_SESSION = 0x301;
    public final short FAT_FILE_COPY = 0x304;
    public final short FAT_FILE_DELETE = 0x303;
    public final short FAT_FILE_INFO = 0x302;
    /**
     * FILE_INFO and FILE_TRANSFER sit at 0x20 and 0x21, outside the 0x3xx range used by the other
     * file codes.
     */
    public final short FILE_INFO = 0x20;
    public final short FILE_TRANSFER = 0x21;
    public final short START_TFTP_SESSION = 0x300;

    // Logs
    public final short ERASE_SYSTEM_LOG = 0x803;
    public final short GET_SYSTEM_LOG = 0x802;
}
