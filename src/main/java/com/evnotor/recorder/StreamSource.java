package com.evnotor.recorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads an MJPEG stream (multipart/x-mixed-replace, one JPEG a part) over HTTP and decodes each
 * frame to a Bitmap.
 */
public class StreamSource {
    private static final int CONNECT_TIMEOUT = 3000;

    private HttpURLConnection connection;
    private DataInputStream in;

    public synchronized void open(String url) throws IOException {
        close();
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(CONNECT_TIMEOUT);
        in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
    }

    /**
     * The next frame of the stream. The part headers end at an empty line; a part without
     * Content-Length ends at the JPEG end marker. Throws at the end of the stream.
     */
    public Bitmap readFrame() throws IOException {
        // close() may run meanwhile: the stream is taken once, so a closed one throws IOException
        DataInputStream in = this.in;
        if (in == null) {
            throw new IOException("closed");
        }
        int length = -1;
        String line;
        boolean inHeaders = false;
        while ((line = readLine(in)) != null) {
            if (line.isEmpty()) {
                if (inHeaders) break;
            } else if (line.indexOf(':') > 0) {
                // boundary lines hold no ':'; header lines do
                inHeaders = true;
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
        }
        if (line == null) {
            throw new IOException("end of stream");
        }
        byte[] jpeg;
        if (length >= 0) {
            jpeg = new byte[length];
            in.readFully(jpeg);
        } else {
            jpeg = readToEndMarker(in);
        }
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private String readLine(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    private byte[] readToEndMarker(DataInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int previous = 0;
        int c;
        while ((c = in.read()) != -1) {
            out.write(c);
            if (previous == 0xFF && c == 0xD9) break;
            previous = c;
        }
        return out.toByteArray();
    }

    public synchronized void close() {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
            in = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
