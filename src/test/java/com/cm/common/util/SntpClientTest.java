/*
 * A thread bound to UDP port 123 on loopback answers one SNTP request with a clock an hour ahead.
 * The test then requires requestTime to succeed and client.ntpTime, minus the local clock, to land
 * within 2 s of that hour.
 */
package com.cm.common.util;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // network time needs none of the app's own state
public class SntpClientTest {
    private static void putTimestamp(byte[] data, int offset, long millis) {
        // NTP counts seconds from 1900 while Java millis count from 1970, and 2208988800 is the
        // number of seconds between the two. The fraction is 32-bit fixed point, so 500 ms becomes
        // 500·2^32/1000 = 0x80000000.
        long seconds = millis / 1000 + 2208988800L;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            // Each 32-bit value is written big-endian, shifting by 24, 16, 8 and 0.
            data[offset + i] = (byte) (seconds >> (24 - 8 * i));
            data[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    @Test
    public void takesTheServersClockOffsetFromAnSntpAnswer() throws Exception {
        long serverAhead = 3_600_000L;
        // The socket is bound before the client sends, so the request cannot arrive before
        // anything is listening.
        try (DatagramSocket server = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                try {
                    byte[] data = new byte[48];
                    DatagramPacket request = new DatagramPacket(data, data.length);
                    server.receive(request);
                    byte[] reply = new byte[48];
                    reply[0] = 0x1C; // version 3, mode 4 (server)
                    // The origin field at 24–31 must echo the client's transmit time from 40–47,
                    // and both the receive (32) and transmit (40) times are set to the advanced
                    // clock.
                    System.arraycopy(data, 40, reply, 24, 8); // origin = the client's transmit time
                    long now = System.currentTimeMillis() + serverAhead;
                    putTimestamp(reply, 32, now);
                    putTimestamp(reply, 40, now);
                    server.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            answer.start();

            SntpClient client = new SntpClient();
            assertTrue(client.requestTime("127.0.0.1"));
            answer.join();

            long offsetSeen = client.ntpTime - System.currentTimeMillis();
            // The 2 s margin covers the round trip and the time between the answer and this read.
            assertTrue("offset " + offsetSeen, Math.abs(offsetSeen - serverAhead) < 2000);
        }
    }
}
