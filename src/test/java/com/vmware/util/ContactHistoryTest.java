/*
 * Tests ContactHistory against a one-shot id server on ID_PORT that sends two lines and then
 * closes. The start test runs ContactHistory.main in a background thread, serving on SERVE_PORT,
 * and expects two separate clients to each read "id-2". The other test expects getID to return
 * null when the test itself has started no id server.
 */
package com.vmware.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

// VCAP_CUSTOM_SERVICES is set by surefire in the pom: localhost:47011 and 127.0.0.1:47011 (nothing
// listens there), then localhost:47012 again, the last listed instance, which the start test serves.
public class ContactHistoryTest {
    private static final int ID_PORT = 47012;
    private static final int SERVE_PORT = 47013;

    @Test(timeout = 20000)
    public void startServesLastLineOfLastListedInstanceToEveryClient() throws Exception {
        // The socket is bound before either thread starts, so it is already listening when
        // ContactHistory connects.
        final ServerSocket idService = new ServerSocket(ID_PORT);
        new Thread(new Runnable() {
            public void run() {
                // Closing both sockets after one accept means only the first connection ever gets
                // the two lines.
                try (ServerSocket server = idService; Socket incoming = server.accept()) {
                    PrintWriter out = new PrintWriter(incoming.getOutputStream(), true);
                    out.println("id-1");
                    out.println("id-2");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        Thread main = new Thread(new Runnable() {
            public void run() {
                ContactHistory.main(new String[] {"-port", String.valueOf(SERVE_PORT)});
            }
        });
        // The thread is a daemon so that the still-serving main does not keep the JVM alive after
        // the test.
        main.setDaemon(true);
        main.start();

        assertEquals("id-2", readServedLine());
        // A second read still gets "id-2" after the id server has closed, so the value was kept
        // rather than fetched again.
        assertEquals("id-2", readServedLine());
    }

    @Test
    public void getIDReturnsNullWhenNothingListens() {
        assertNull(ContactHistory.getID());
    }

    private static String readServedLine() throws Exception {
        // The loop retries every 50 ms until ContactHistory has bound SERVE_PORT, and the test
        // timeout bounds it.
        for (; ; ) {
            try (Socket s = new Socket("localhost", SERVE_PORT)) {
                s.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                String line = in.readLine();
                // the server closes each connection once the id is sent
                assertNull(in.readLine());
                return line;
            } catch (ConnectException e) {
                Thread.sleep(50);
            }
        }
    }
}
