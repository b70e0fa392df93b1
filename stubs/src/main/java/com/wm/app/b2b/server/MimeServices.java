// Stand-in for the host server's MIME services and its HTTP client service pub.client:http (not served by any registry):
// only the services and fields this project calls.
package com.wm.app.b2b.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * pub.mime:createMimeData, addBodyPart and getEnvelopeStream build a MIME message: the mime data is a document with
 * the message's header fields ("mimeHeader") and its body parts ("parts": each a document with "mimeHeader" and the
 * content's "bytes"); the envelope stream holds the message as text: its header lines, a blank line, then the body
 * (multipart when asked, with a generated boundary). pub.client:http sends a request through the host's HTTP client
 * (HTTPClientService); when data holds a "mimeStream", the stream's header lines become request headers and the rest
 * is the request body.
 */
final class MimeServices {

    private static final String CRLF = "\r\n";

    private MimeServices() {
    }

    static void register() {
        Service.register("pub.mime", "createMimeData", MimeServices::createMimeData);
        Service.register("pub.mime", "addBodyPart", MimeServices::addBodyPart);
        Service.register("pub.mime", "getEnvelopeStream", MimeServices::getEnvelopeStream);
        Service.register("pub.client", "http", MimeServices::http);
    }

    // pub.mime:createMimeData - mimeHeader (document, optional); answers mimeData.
    private static IData createMimeData(IData pipeline) {
        IDataCursor cursor = pipeline.getCursor();
        IData header = IDataUtil.getIData(cursor, "mimeHeader");
        IData mimeData = IDataFactory.create();
        IDataCursor mimeCursor = mimeData.getCursor();
        IDataUtil.put(mimeCursor, "mimeHeader", header == null ? IDataFactory.create() : header);
        IDataUtil.put(mimeCursor, "parts", new ArrayList<IData>());
        mimeCursor.destroy();
        IDataUtil.put(cursor, "mimeData", mimeData);
        cursor.destroy();
        return pipeline;
    }

    // pub.mime:addBodyPart - mimeData, content (stream, bytes or string), mimeHeader (document).
    @SuppressWarnings("unchecked")
    private static IData addBodyPart(IData pipeline) throws IOException {
        IDataCursor cursor = pipeline.getCursor();
        IData mimeData = IDataUtil.getIData(cursor, "mimeData");
        Object content = IDataUtil.get(cursor, "content");
        IData header = IDataUtil.getIData(cursor, "mimeHeader");
        cursor.destroy();
        byte[] bytes;
        if (content instanceof InputStream) {
            bytes = ((InputStream) content).readAllBytes();
        } else if (content instanceof byte[]) {
            bytes = (byte[]) content;
        } else {
            bytes = content == null ? new byte[0] : content.toString().getBytes(StandardCharsets.UTF_8);
        }
        IData part = IDataFactory.create();
        IDataCursor partCursor = part.getCursor();
        IDataUtil.put(partCursor, "mimeHeader", header == null ? IDataFactory.create() : header);
        IDataUtil.put(partCursor, "bytes", bytes);
        partCursor.destroy();
        ((List<IData>) IDataUtil.get(mimeData.getCursor(), "parts")).add(part);
        return pipeline;
    }

    // pub.mime:getEnvelopeStream - mimeData, createMultipart ("yes" for a multipart body); answers envStream.
    @SuppressWarnings("unchecked")
    private static IData getEnvelopeStream(IData pipeline) throws IOException {
        IDataCursor cursor = pipeline.getCursor();
        IData mimeData = IDataUtil.getIData(cursor, "mimeData");
        boolean multipart = "yes".equalsIgnoreCase(IDataUtil.getString(cursor, "createMultipart"));
        IDataCursor mimeCursor = mimeData.getCursor();
        IData header = IDataUtil.getIData(mimeCursor, "mimeHeader");
        List<IData> parts = (List<IData>) IDataUtil.get(mimeCursor, "parts");
        mimeCursor.destroy();

        ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        String boundary = "----=_Part_" + UUID.randomUUID().toString().replace("-", "");
        IDataCursor headerCursor = header.getCursor();
        String contentType = IDataUtil.getString(headerCursor, "Content-Type");
        while (headerCursor.next()) {
            if (!"Content-Type".equalsIgnoreCase(headerCursor.getKey())) {
                write(envelope, headerCursor.getKey() + ": " + headerCursor.getValue() + CRLF);
            }
        }
        headerCursor.destroy();
        write(envelope, "MIME-Version: 1.0" + CRLF);
        if (multipart) {
            write(envelope, "Content-Type: " + (contentType == null ? "multipart/mixed" : contentType) + "; boundary=\""
                    + boundary + "\"" + CRLF + CRLF);
            for (IData part : parts) {
                write(envelope, "--" + boundary + CRLF);
                writePart(envelope, part);
            }
            write(envelope, "--" + boundary + "--" + CRLF);
        } else {
            if (contentType != null) {
                write(envelope, "Content-Type: " + contentType + CRLF);
            }
            write(envelope, CRLF);
            if (!parts.isEmpty()) {
                envelope.write((byte[]) IDataUtil.get(parts.get(0).getCursor(), "bytes"));
            }
        }
        IDataUtil.put(cursor, "envStream", new ByteArrayInputStream(envelope.toByteArray()));
        cursor.destroy();
        return pipeline;
    }

    private static void writePart(ByteArrayOutputStream envelope, IData part) throws IOException {
        IDataCursor partCursor = part.getCursor();
        IDataCursor headerCursor = IDataUtil.getIData(partCursor, "mimeHeader").getCursor();
        while (headerCursor.next()) {
            write(envelope, headerCursor.getKey() + ": " + headerCursor.getValue() + CRLF);
        }
        headerCursor.destroy();
        write(envelope, CRLF);
        envelope.write((byte[]) IDataUtil.get(partCursor, "bytes"));
        write(envelope, CRLF);
        partCursor.destroy();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    // pub.client:http - as HTTPClientService, with data/mimeStream: its header lines are sent as headers, the rest as
    // the body.
    private static IData http(IData pipeline) throws Exception {
        IDataCursor cursor = pipeline.getCursor();
        IData data = IDataUtil.getIData(cursor, "data");
        Object mimeStream = data == null ? null : IDataUtil.get(data.getCursor(), "mimeStream");
        if (mimeStream instanceof InputStream) {
            byte[] message = ((InputStream) mimeStream).readAllBytes();
            int end = indexOf(message, (CRLF + CRLF).getBytes(StandardCharsets.US_ASCII));
            IData headers = IDataUtil.getIData(cursor, "headers");
            if (headers == null) {
                headers = IDataFactory.create();
                IDataUtil.put(cursor, "headers", headers);
            }
            IDataCursor headersCursor = headers.getCursor();
            // Folded lines (a line break then white space) continue the header above them.
            for (String line : new String(message, 0, Math.max(end, 0), StandardCharsets.UTF_8).split(CRLF + "(?![ \t])")) {
                int colon = line.indexOf(':');
                if (colon > 0 && !"MIME-Version".equalsIgnoreCase(line.substring(0, colon).trim())) {
                    IDataUtil.put(headersCursor, line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            headersCursor.destroy();
            byte[] body = new byte[end < 0 ? message.length : message.length - end - 4];
            System.arraycopy(message, end < 0 ? 0 : end + 4, body, 0, body.length);
            IDataUtil.put(cursor, "data", IDataFactory.create(new Object[][] {{"bytes", body}}));
        }
        cursor.destroy();
        return new HTTPClientService().invoke(pipeline);
    }

    private static int indexOf(byte[] bytes, byte[] part) {
        for (int i = 0; i + part.length <= bytes.length; i++) {
            int j = 0;
            while (j < part.length && bytes[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
