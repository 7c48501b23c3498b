/*
 * Splits a raw byte frame into a 20-byte device id, a two-byte type and a payload. It flags a
 * frame that is null, shorter than the 24-byte header, or whose declared length exceeds the bytes
 * present. All parsing happens in the constructor. On error it sets data to an empty array, so
 * getData never returns null after construction, and isFrameError reports the failure. toString
 * prints the type in hex and the payload through ConnectionThread.toHexString.
 */
package pl.bralefen.extafreeplus.model.connection;

import java.util.List;

public class ConnectionThreadFrame implements ConnectionThreadFrameTypes {

    /**
     * The constructor never fills these name lists, so they stay null until a setter is called.
     */
    private List<String> eventSceneNames;
    private List<String> eventButtonsNames;

    public List<String> getEventSceneNames() {
        return eventSceneNames;
    }

    public void setEventSceneNames(List<String> eventSceneNames) {
        this.eventSceneNames = eventSceneNames;
    }

    public List<String> getEventButtonsNames() {
        return eventButtonsNames;
    }

    public void setEventButtonsNames(List<String> eventButtonsNames) {
        this.eventButtonsNames = eventButtonsNames;
    }

    // Frame layout: 20-byte device id, 2-byte type, 2-byte little-endian length, then data
    public ConnectionThreadFrame(byte[] frame) {
        setFrameError(false);
        devId = new byte[20];
        // A frame needs the 20 id bytes plus 2 type bytes and 2 length bytes before any payload
        // can be read.
        if (frame == null || frame.length < devId.length + 4) {
            setFrameError(true);
            data = new byte[0];
            return;
        }
        int i;
        for (i = 0; i < devId.length; i++) {
            devId[i] = frame[i];
        }
        // The type is read low byte first, so bytes 0x01,0x01 give 0x101, which is SEND_KEY.
        type = (short) (frame[devId.length] + frame[devId.length + 1] * 256);

        // The length is little-endian, and both bytes are masked to 0..255, so bytes 0x10,0x00
        // give 16 and 0x00,0x01 give 256.
        int len = ((frame[devId.length + 3] & 0xFF) << 8) | (frame[devId.length + 2] & 0xFF);
        // A declared length longer than the bytes after the header is an error, while bytes beyond
        // the declared length are ignored.
        if (len > frame.length - devId.length - 4) {
            setFrameError(true);
            data = new byte[0];
            return;
        }
        data = new byte[len];

        for (i = 0; i < len; i++) {
            data[i] = frame[devId.length + 4 + i];
        }
    }

    @Override

    public String toString() {
        return "[type=" + String.format("%x ", type) + ", data=" + ConnectionThread.toHexString(data) + "]";
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getDevId() {
        return devId;
    }

    public void setDevId(byte[] devId) {
        this.devId = devId;
    }

    public boolean isFrameError() {
        return frameError;
    }

    public void setFrameError(boolean frameError) {
        this.frameError = frameError;
    }

    private boolean frameError;
    private byte[] devId;
    private int type;
    private byte[] data;
}
