/*
 * Builds the body in memory as parts are added. Each part is written at once to one byte buffer as
 * a boundary line, its headers, a blank line, its content and a CRLF. toByteArray copies that
 * buffer and appends the closing boundary without changing the buffer, so more parts can still be
 * added and the body read again.
 */
package com.obtania.salesmanage.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A multipart/form-data body (RFC 7578): text parts and file parts, in the order added.
 */
public class MultipartEntity {
    private static final String CRLF = "\r\n";
    /**
     * The boundary is random for each body, so it is unlikely to occur inside file data.
     */
    private final String boundary = "----SalesManage" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();

    public void addStringPart(String name, String value) {
        write("--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
                + "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF
                + value + CRLF);
    }

    public void addBinaryPart(String name, String mimeType, byte[] data, String fileName) {
        write("--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
                + "Content-Type: " + mimeType + CRLF
                + "Content-Transfer-Encoding: binary" + CRLF + CRLF);
        // File bytes are written raw rather than converted to text, so binary content is
        // unchanged.
        parts.write(data, 0, data.length);
        write(CRLF);
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /** The whole body: the parts so far and the closing boundary. */
    public byte[] toByteArray() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            parts.writeTo(body);
            // The final boundary ends with two extra dashes, which marks the end of all parts.
            body.write(("--" + boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e); // in-memory streams don't fail
        }
        return body.toByteArray();
    }

    private void write(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        parts.write(bytes, 0, bytes.length);
    }
}
