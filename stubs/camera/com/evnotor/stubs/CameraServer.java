/*
 * Stand-in for the Wi-Fi endoscope camera: a small MJPEG HTTP server on 127.0.0.1 (port chosen at
 * start) answering "/?action=stream" with a multipart/x-mixed-replace stream of JPEG frames that
 * it draws itself, one shade darker or lighter each frame. Any other path gets a 404.
 */
package com.evnotor.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class CameraServer implements AutoCloseable {
    private static final String BOUNDARY = "frame";
    private final ServerSocket serverSocket;
    private final int width;
    private final int height;
    private volatile boolean running = true;

    public CameraServer(int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        serverSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "CameraServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String streamUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/?action=stream";
    }

    private void accept() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                Thread client = new Thread(() -> serve(socket), "CameraServer-client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            String requestLine = readRequest(s.getInputStream());
            if (requestLine == null || !requestLine.startsWith("GET /?action=stream ")) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Type: text/html\r\n\r\n<html>no such page</html>".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            for (int frame = 0; running; frame++) {
                byte[] jpeg = drawFrame(frame);
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    /** Reads the request line and skips the headers up to the empty line. */
    private static String readRequest(InputStream in) throws IOException {
        StringBuilder request = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            request.append((char) c);
            if (request.length() >= 4 && request.substring(request.length() - 4).equals("\r\n\r\n")) {
                break;
            }
        }
        int end = request.indexOf("\r\n");
        return end < 0 ? null : request.substring(0, end);
    }

    private byte[] drawFrame(int frame) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int shade = 64 + (frame * 8) % 128;
        g.setColor(new Color(shade, shade / 2, 255 - shade));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    @Override
    public void close() throws IOException {
        running = false;
        serverSocket.close();
    }
}
