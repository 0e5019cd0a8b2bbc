/*
 * The app's VpnService, started by Controller.connect(). It signs in to the VPN endpoint (UDP at the
 * account service's host and port) with the session's token, builds the interface from the tunnel
 * address and DNS that the endpoint answers with, and relays IP packets both ways, one a datagram,
 * until the Controller closes it or either side fails.
 */
package com.lansara.client;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class TunnelService extends VpnService {
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        Controller controller = ((MirlaxApp) getApplication()).controller;
        Connection connection = new Connection(controller, id); controller.tunnel = connection;
        new Thread(connection::open).start();
        return START_NOT_STICKY;
    }

    /** One start's connection, so a start that reaches a service not yet destroyed begins afresh. */
    final class Connection {
        private final Controller controller;
        private final int id;
        private DatagramSocket socket;
        private ParcelFileDescriptor device;
        private volatile boolean closed;

        Connection(Controller controller, int id) { this.controller = controller; this.id = id; }

        private void open() {
            String why = "The VPN endpoint did not answer.";
            try {
                URI endpoint = URI.create(controller.service);
                socket = new DatagramSocket(); protect(socket);
                socket.connect(new InetSocketAddress(endpoint.getHost(), endpoint.getPort())); socket.setSoTimeout(5000);
                byte[] token = controller.token.getBytes(StandardCharsets.UTF_8), buffer = new byte[32767];
                socket.send(new DatagramPacket(token, token.length));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // "ok ADDRESS DNS" or "refused REASON"
                String reply = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                String[] words = reply.split(" ");
                if (!words[0].equals("ok")) { why = "The VPN endpoint refused the session: " + reply.substring(reply.indexOf(' ') + 1); throw new IOException(); }
                why = "The VPN interface could not be made.";
                device = new Builder().addAddress(InetAddress.getByName(words[1]), 32).addRoute(InetAddress.getByName("0.0.0.0"), 0)
                        .addDnsServer(InetAddress.getByName(words[2])).setSession("LANSARA").establish();
                if (device == null) throw new IOException();
                why = "The VPN connection was lost.";
                socket.setSoTimeout(0); controller.connected();
                new Thread(this::send).start();
                FileOutputStream out = new FileOutputStream(device.getFileDescriptor());
                while (true) { packet.setLength(buffer.length); socket.receive(packet); out.write(buffer, 0, packet.getLength()); }
            } catch (IOException | RuntimeException e) {
                if (close()) controller.ended(why);
            }
        }

        /** Interface to endpoint: each read of the interface is one IP packet; a read with none answers 0 or -1. */
        private void send() {
            byte[] buffer = new byte[32767];
            FileInputStream in = new FileInputStream(device.getFileDescriptor());
            try {
                while (!closed) { int n = in.read(buffer); if (n > 0) socket.send(new DatagramPacket(buffer, n)); else Thread.sleep(20); }
            } catch (IOException | InterruptedException ignored) {
            }
            if (close()) controller.ended("The VPN connection was lost.");
        }

        /** Closes both ends once; answers whether this call did it. */
        synchronized boolean close() {
            if (closed) return false;
            closed = true;
            if (socket != null) socket.close();
            try { if (device != null) device.close(); } catch (IOException ignored) { }
            stopSelf(id); return true;
        }
    }
}
