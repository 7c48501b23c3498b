/*
 * Numeric error codes 1 through 12, held as shorts. Interface fields are implicitly static and
 * final, so they can be read as ConnectionThreadFrameErrors.READ_ERROR or inherited by
 * implementers.
 */
package pl.bralefen.extafreeplus.model.connection;

public interface ConnectionThreadFrameErrors {

    public final short READ_ERROR = 1;
    public final short SAVE_ERROR = 2;
    public final short NOT_ENOUGHT_RIGHTS = 3;
    public final short TOO_MANY = 4;
    public final short BAD_DATA = 5;
    public final short DATA_EXIST = 6;
    public final short DATA_TOO_SHORT = 7;
    public final short DATA_TOO_LONG = 8;
    public final short DATA_USED = 9;
    public final short TOO_MANY_SEQUENCE = 10;
    public final short CLONING_IN_PROGRESS = 11;
    public final short WRONG_USER = 12;
}
