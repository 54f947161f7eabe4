/*
 * Fetches an id from a peer and then serves that id to anyone who connects on a given port. main,
 * given "-port" and a value, calls getID, which reads the VCAP_CUSTOM_SERVICES environment JSON,
 * connects to the last listed host and port, and keeps the last line it reads. The id, date,
 * message and port live in static fields shared by all methods. getID must run before run, and
 * port must be set before run, since run reads both fields.
 */
package com.vmware.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ContactHistory {
    /**
     * Written by main from getID and read by run; if getID returned null, println sends the text
     * "null".
     */
    private static String id;
    private static Date date;
    private static String message;
    /**
     * Kept as text and parsed only in run, so a non-numeric value throws an unchecked
     * NumberFormatException there.
     */
    private static String port;

    private static final String ENV = "VCAP_CUSTOM_SERVICES";

    public static String getPort() {
        return port;
    }

    public static void setPort(String port) {
        ContactHistory.port = port;
    }

    public static void setId(String id) {
        ContactHistory.id = id;
    }

    public static Date getDate() {
        return date;
    }

    public static void setDate(Date date) {
        ContactHistory.date = date;
    }

    public static String getMessage() {
        return message;
    }

    public static void setMessage(String message) {
        ContactHistory.message = message;
    }

    /**
     * Returns the last line read from the peer, or null when the host is unknown, the socket fails
     * or an IOException reaches the outer catch.
     */
    public static String getID() {
        String result = null;
        InputStream in = null;
        Scanner scan = null;
        Socket s = null;
        try {
            try {
                s = new Socket();
                String json = System.getenv(ENV);

                System.out.println(json);
                String ip = null;
                Integer port = null;
                Map<String,Integer> target = new LinkedHashMap<String,Integer>();
                JSONArray jsonArray = JSONArray.fromObject(json);
                // Only the first service entry in the array is read; its "instances" array holds
                // host and port pairs.
                JSONObject jsonObj = JSONObject.fromObject(jsonArray.get(0));
                jsonArray= JSONArray.fromObject(jsonObj.get("instances"));
                for(Object obj:jsonArray){
                     jsonObj = JSONObject.fromObject(obj);
                     // re-inserted, so a repeated host moves to where it was listed last
                     target.remove(jsonObj.getString("host"));
                     target.put(jsonObj.getString("host"),jsonObj.getInt("port"));
                }
                // the last listed instance is the one contacted
                Iterator<String> it=target.keySet().iterator() ;
                while(it.hasNext()){
                    ip =it.next();
                    port = target.get(ip);
                }
                System.out.println("*******" + ip + ":" + port + "*******");
                // Waits at most 10000 ms to connect. A refused connection is a SocketException,
                // while a connect timeout throws SocketTimeoutException, which the outer
                // IOException handler catches.
                s.connect(new InetSocketAddress(ip, port), 10000);
                // After 1000 ms without data the read fails, and Scanner treats that failure as
                // end of input, so the loop stops with the lines read so far.
                s.setSoTimeout(1000);
                in = s.getInputStream();
                scan = new Scanner(in);
                // Only the final line is kept; a peer running run sends exactly one line, so
                // result is its id without the separator.
                while (scan.hasNextLine()) {
                    result = scan.nextLine();
                }
            } catch (UnknownHostException e) {
                System.out.println("********* Host is unknown *********");
            } catch (SocketException e) {
                System.out.println("*********** Connect timeout ***********");
            } finally {
                if (in != null) {
                    in.close();
                }
                if (scan != null) {
                    scan.close();
                }
                if (s != null) {
                    s.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Serves forever. Each accepted connection gets the id plus a line separator, sent at once by
     * autoFlush, and is then closed.
     */
    public static void run() {
        ServerSocket s = null;
        Socket incoming = null;
        OutputStream outstream = null;
        try {
            try {
                System.out.println("******* port: " + port + "********");
                // Binds on all local addresses at the parsed port.
                s = new ServerSocket(Integer.parseInt(port));
                for (; ; ) {
                    incoming = s.accept();
                    outstream = incoming.getOutputStream();
                    PrintWriter out = new PrintWriter(outstream, true/* autoFlush */);
                    out.println(id);
                    // incoming and outstream still refer to the last connection, so finally closes
                    // it again if accept or a write throws.
                    incoming.close();
                }
            } finally {
                if (outstream != null) {
                    outstream.close();
                }
                if (incoming != null) {
                    incoming.close();
                }
                if (s != null) {
                    s.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void main(String args[]) {
        // Needs exactly two arguments, the first being "-port"; for example "-port 8080" fetches
        // the id and then serves on 8080, and anything else exits with status 1.
        if (args.length == 2 && args[0].equals("-port")) {
            setId(getID());
            setDate(new Date());
            // No spaces are added, so id "abc" yields "Contact History abcGenerate in" followed by
            // the date's toString.
            setMessage("Contact History " + id + "Generate in" + date);
            System.out.println("*************************");
            System.out.println(message);
            System.out.println("*************************");
            System.out.println();
            setPort(args[1]);
            // Blocks forever, returning only if the server socket throws.
            run();
        } else {
            System.exit(1);
        }
    }
}
