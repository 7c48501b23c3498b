/*
 * Event object handed to ConnectionListener.newMessage. It carries a Type saying what happened,
 * optionally the ConnectionThreadFrame involved, and an error text. The one-argument constructor
 * leaves frame null, so receivers must check getFrame before use.
 */
package pl.bralefen.extafreeplus.model.connection;

public class Message {
    /**
     * The error text starts empty rather than null and changes only through setErrorString.
     */
    private String errorString = "";

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public Message(Type type) {
        this.type = type;
    }

    public Message(Type type, ConnectionThreadFrame frame) {
        this.type = type;
        this.frame = frame;
    }

    private Type type;
    private ConnectionThreadFrame frame;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public ConnectionThreadFrame getFrame() {
        return frame;
    }

    public void setFrame(ConnectionThreadFrame frame) {
        this.frame = frame;
    }

    /**
     * Event kinds: connection state, login result, a raw FRAME, and paired success and failure
     * results for requests, such as USER_ADDED and USER_NOT_ADDED.
     */
    public enum Type {
        NO_WIFI,
        NO_GATE,
        NO_COMMUNICATION,
        COMMUNICATION,
        WRONG_USER_OR_PASSWORD,
        LOGGED_IN,
        FRAME,
        ERROR,
        GET_CLONED_KEY,
        GET_FREE_KEY,
        GET_FOUND_SENSOR,
        GET_SENSORS_STATE,
        GET_FREE_SERIAL,
        GET_FREE_SERIAL_ERROR,
        STATUS,
        TIME_CHANGED,
        TIME_NOT_CHANGED,
        GET_NEW_ID_CZASOWE,
        CZASOWE_EDITED,
        CZASOWE_NOT_EDITED,
        GET_ALL_TIME_EVENTS,
        GET_TIME_EVENT,
        TIME_EVENT_DELETED,
        TIME_EVENT_NOT_DELETED,
        USER_ADDED,
        USER_NOT_ADDED,
        USER_NOT_EDITED,
        USER_EDITED,
        USER_LIST,
        USER_NOT_DELETED,
        USER_DELETED,
        IP_OPTIONS,
        IP_OPTIONS_ERROR,
        DEVICE_NAME,
        DEVICE_NAME_ERROR,
        REMOTE_OPTIONS_SAVED,
        REMOTE_OPTIONS_NOT_SAVED,
        SYNCHRO_OK,
        SYNCHRO_NOT_OK,
        SYNCHRO_LOAD_OK,
        SYNCHRO_LOAD_NOT_OK,
        COPY_OK,
        COPY_NOT_OK,
        BACKUP_OK,
        BACKUP_NOT_OK,
        RESTORE_BACKUP_OK,
        RESTORE_BACKUP_NOT_OK
    }
}
