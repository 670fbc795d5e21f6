/*
 * Sends one SNTP client request over UDP and uses the reply's timestamps to compute the network
 * time at the moment the reply arrived, paired with the elapsed-realtime reading taken then.
 * requestTime sets ntpTime and ntpTimeRef only on the path that returns true. A timeout, lookup
 * failure or socket error returns false.
 */
package com.cm.common.util;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SntpClient {
    long ntpTime;
    long ntpTimeRef;
    private long delay;

    private static long readUnsignedInt(final byte[] data, final int offset) {
        int byte0 = data[offset];
        // Maps a signed byte to 0..255: -1 (0xFF) becomes 127 + 128 = 255.
        byte0 = ((byte0 & 0x80) == 128 ? (byte0 & 0x7F) + 128 : byte0);
        int byte1 = data[offset + 1];
        byte1 = ((byte1 & 0x80) == 128 ? (byte1 & 0x7F) + 128 : byte1);
        int byte2 = data[offset + 2];
        byte2 = ((byte2 & 0x80) == 128 ? (byte2 & 0x7F) + 128 : byte2);
        int byte3 = data[offset + 3];
        byte3 = ((byte3 & 0x80) == 128 ? (byte3 & 0x7F) + 128 : byte3);

        return (((long) byte0) << 24) + (((long) byte1) << 16) + (((long) byte2) << 8) + (long) byte3;
    }

    private static long readTimestamp(final byte[] data, final int offset) {
        long seconds = readUnsignedInt(data, offset);
        long fraction = readUnsignedInt(data, offset + 4);
        // Shifts from the 1900 NTP epoch to the 1970 Unix epoch and converts to milliseconds.
        seconds = (seconds - 2208988800L) * 1000;
        // The 32-bit fraction counts units of 1/2^32 second, so 0x80000000 gives 500 ms.
        fraction = (fraction * 1000) / 0x100000000L;
        return seconds + fraction;
    }

    public final boolean requestTime(final String host) {
        DatagramSocket socket = null;
        boolean result = false;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(5000);

            InetAddress address = InetAddress.getByName(host);
            byte[] data = new byte[48];
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, address,
                    123);
            // The first header byte 0x1B sets leap indicator 0, version 3 and mode 3 (client).
            data[0] = 0x1B;
            long requestTimeMillis = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            long seconds = requestTimeMillis / 1000;
            // Seconds between 1900-01-01 (NTP epoch) and 1970-01-01
            long ntpSeconds = seconds + 2208988800L;
            data[40] = (byte) (ntpSeconds >> 24);
            data[41] = (byte) (ntpSeconds >> 16);
            data[42] = (byte) (ntpSeconds >> 8);
            data[43] = (byte) (ntpSeconds >> 0);
            // Milliseconds within the second are scaled to 1/2^32 units, so 500 ms gives
            // 0x80000000; only its top three bytes are written.
            long fraction = ((requestTimeMillis - seconds * 1000) * 0x100000000L) / 1000;
            data[44] = (byte) (fraction >> 24);
            data[45] = (byte) (fraction >> 16);
            data[46] = (byte) (fraction >> 8);
            // The last byte of the transmit timestamp gets a random value.
            data[47] = (byte) (Math.random() * 255.0);
            socket.send(datagramPacket);

            // The reply is read into the same buffer and overwrites the request; offset 24 then
            // holds the server's copy of the transmit timestamp sent above.
            datagramPacket = new DatagramPacket(data, data.length);
            socket.receive(datagramPacket);
            long responseTicks = SystemClock.elapsedRealtime();
            // Reply time comes from the monotonic clock, so wall-clock changes during the request
            // do not affect it.
            long responseTimeMillis = requestTimeMillis + (responseTicks - requestTicks);
            long originTime = readTimestamp(data, 24);
            long receiveTime = readTimestamp(data, 32);
            long transmitTime = readTimestamp(data, 40);
            // Reply time plus the mean of (receive - origin) and (transmit - reply time). Origin
            // 1000, receive 1600, transmit 1601 and reply 1200 give (600 + 401) / 2 = 500 in
            // integer division, so 1700.
            ntpTime = responseTimeMillis + (receiveTime - originTime + transmitTime - responseTimeMillis) / 2;
            ntpTimeRef = responseTicks;
            // The round trip minus the server's processing time between receive and transmit.
            delay = responseTicks - requestTicks - (transmitTime - receiveTime);
            result = true;
        } catch (Exception e) {
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return result;
    }
}
