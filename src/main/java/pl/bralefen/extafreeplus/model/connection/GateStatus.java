/*
 * Decodes a gateway status payload into readable fields: storage and DHCP flags, network
 * addresses, a clock reading, MAC, firmware version, remote-access settings and a device name. All
 * decoding happens in the byte-array constructor, and only when the payload holds at least 52
 * bytes. A shorter payload leaves every field at its default of empty strings, zeros or false. The
 * no-argument constructor gives the same defaults with data null. Multi-byte values are stored
 * least significant byte first, so each dotted address is built from its highest index down.
 */
package pl.bralefen.extafreeplus.model.connection;

import java.util.Arrays;

public class GateStatus {

    /**
     * Clock fields stay 0 when the payload is short or the matching byte fails its range check.
     */
    private int hour = 0,
            minute = 0,
            day = 0,
            month = 0,
            year = 0;

    private boolean dhcp,
            sd,
            fat,
            memory,
            flash;

    private String ip = "",
            mask = "",
            gate = "",
            mac = "",
            version = "",
            name = "";

    private boolean remote = false;

    private String remoteIp = "",
            remotePort = "";

    /**
     * The raw payload is kept only so toString can print it.
     */
    private byte[] data = null;

    public GateStatus(byte[] data) {
        this.data = data;

        // The name starts at index 52, so exactly 52 bytes yields an empty name, and a null array
        // throws here.
        if (data.length >= 6 + 46) {
            // Bit flags in the first byte
            int b = data[0] & 0xFF;

            // Each test sets every other bit, so the result equals 0xFF only when the tested bit
            // is set: b = 0x05 sets dhcp and fat but not sd.
            dhcp = (b | 0xFE) == 0xFF;
            sd = (b | 0xFD) == 0xFF;
            fat = (b | 0xFB) == 0xFF;
            memory = (b | 0xF7) == 0xFF;
            flash = (b | 0xEF) == 0xFF;

            // Bytes 4..7 hold the IP low byte first: bytes 1,1,168,192 give 192.168.1.1.
            ip = Integer.toString(data[7] & 0xFF) + "." + Integer.toString(data[6] & 0xFF)
                    + "." + Integer.toString(data[5] & 0xFF) + "." + Integer.toString(data[4] & 0xFF);

            mask = Integer.toString(data[11] & 0xFF) + "." + Integer.toString(data[10] & 0xFF)
                    + "." + Integer.toString(data[9] & 0xFF) + "." + Integer.toString(data[8] & 0xFF);

            gate = Integer.toString(data[15] & 0xFF) + "." + Integer.toString(data[14] & 0xFF)
                    + "." + Integer.toString(data[13] & 0xFF) + "." + Integer.toString(data[12] & 0xFF);

            // The year is stored as an offset from 2000, so byte 24 gives 2024.
            year = data[16] + 2000;

            // A month above 12 is not stored, and month keeps 0.
            if (data[17] < 13)
                month = data[17];

            if (data[18] < 32)
                day = data[18];

            if (data[19] < 25)
                hour = data[19];

            if (data[20] < 60)
                minute = data[20];

            // The six MAC bytes 22..27 are printed in decimal, not hex, with the highest index
            // first.
            mac = Integer.toString(data[27] & 0xFF) + ":"
                    + Integer.toString(data[26] & 0xFF) + ":"
                    + Integer.toString(data[25] & 0xFF) + ":"
                    + Integer.toString(data[24] & 0xFF) + ":"
                    + Integer.toString(data[23] & 0xFF) + ":"
                    + Integer.toString(data[22] & 0xFF);

            // A zero third version byte gives a two-part version such as 3.2, and otherwise three
            // parts such as 3.2.1.
            if (data[30] == 0)
                version = Integer.toString(data[28] & 0xFF) + "."
                        + Integer.toString(data[29] & 0xFF);
            else
                version = Integer.toString(data[28] & 0xFF) + "."
                        + Integer.toString(data[29] & 0xFF) + "."
                        + Integer.toString(data[30] & 0xFF);

            // Any non-zero byte 32 turns remote access on.
            if (data[32] != 0)
                remote = true;


            // The port is little-endian, so bytes 0x90,0x1F give 8080.
            remotePort = Integer.toString((data[34] & 0xFF)
                    + (data[35] & 0xFF) * 256);

            remoteIp = Integer.toString(data[39] & 0xFF) + "."
                    + Integer.toString(data[38] & 0xFF) + "."
                    + Integer.toString(data[37] & 0xFF) + "."
                    + Integer.toString(data[36] & 0xFF);


            // The name is every byte from index 52 to the end, decoded with the platform default
            // charset, and any trailing zero bytes remain part of the string.
            byte[] nameData = new byte[data.length - 52];
            System.arraycopy(data, 52, nameData, 0, data.length - 52);

            name = new String(nameData);
        }
    }

    public GateStatus() {
    }

    @Override
    public String toString() {
        return "GateStatus [hour=" + hour + ", minute=" + minute + ", day="
                + day + ", month=" + month + ", year=" + year + ", dhcp="
                + dhcp + ", sd=" + sd + ", fat=" + fat + ", memory=" + memory
                + ", flash=" + flash + ", ip=" + ip + ", mask=" + mask
                + ", gate=" + gate + ", mac=" + mac + ", version=" + version
                + ", name=" + name + ", remote=" + remote + ", remoteIp="
                + remoteIp + ", remotePort=" + remotePort + ", data="
                + Arrays.toString(data) + "]";
    }

    public String getName() {
        return name;
    }

    public boolean isRemote() {
        return remote;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public String getRemotePort() {
        return remotePort;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public boolean isDhcp() {
        return dhcp;
    }

    public boolean isSd() {
        return sd;
    }

    public boolean isFat() {
        return fat;
    }

    public boolean isMemory() {
        return memory;
    }

    public boolean isFlash() {
        return flash;
    }

    public String getIp() {
        return ip;
    }

    public String getMask() {
        return mask;
    }

    public String getGate() {
        return gate;
    }

    public String getMac() {
        return mac;
    }

    public String getVersion() {
        return version;
    }


}
