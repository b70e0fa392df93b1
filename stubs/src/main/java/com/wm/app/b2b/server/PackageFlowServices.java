// Stand-in for the package's own flow services (flow services of the package, not in its Java sources): only the
// services this project calls.
package com.wm.app.b2b.server;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * apigateway.internalEsbServices:createMimeData reads an uploaded multipart body into the mime data of pub.mime (a
 * body part per form part, with the part's header fields); extractContent answers one part's header fields as a JSON
 * object text ("headers") and its content as a stream ("content"). The body's delimiter is its first line that starts
 * with "--".
 */
final class PackageFlowServices {

    private static final String CRLF = "\r\n";

    private PackageFlowServices() {
    }

    static void register() {
        Service.register("apigateway.internalEsbServices", "createMimeData", PackageFlowServices::createMimeData);
        Service.register("apigateway.internalEsbServices", "extractContent", PackageFlowServices::extractContent);
    }

    // apigateway.internalEsbServices:createMimeData - input (the multipart body: stream, bytes or text); answers
    // mimeData and numParts.
    private static IData createMimeData(IData pipeline) throws Exception {
        IDataCursor cursor = pipeline.getCursor();
        Object input = IDataUtil.get(cursor, "input");
        byte[] body = input instanceof InputStream ? ((InputStream) input).readAllBytes()
                : input instanceof byte[] ? (byte[]) input
                : String.valueOf(input == null ? "" : input).getBytes(StandardCharsets.UTF_8);
        IData mimeData = IDataUtil.getIData(Service.doInvoke("pub.mime", "createMimeData", IDataFactory.create())
                .getCursor(), "mimeData");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int numParts = 0;
        // The first delimiter line (1 when there is none).
        int start = text.startsWith("--") ? 0 : text.indexOf(CRLF + "--") + 2;
        int lineEnd = start == 1 ? -1 : text.indexOf(CRLF, start);
        if (lineEnd > 0) {
            String delimiter = CRLF + text.substring(start, lineEnd).trim();
            int from = lineEnd;
            // A part runs from the line after a delimiter to the next delimiter; "--" after a delimiter ends the body.
            while (!text.startsWith("--", from) && text.indexOf(CRLF, from) >= 0) {
                int partStart = text.indexOf(CRLF, from) + 2;
                int end = text.indexOf(delimiter, partStart);
                if (end < 0) {
                    break;
                }
                String part = text.substring(partStart, end);
                int split = part.startsWith(CRLF) ? 0 : part.indexOf(CRLF + CRLF);
                IData header = IDataFactory.create();
                IDataCursor headerCursor = header.getCursor();
                for (String line : part.substring(0, split < 0 ? part.length() : split).split(CRLF + "(?![ \t])")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        IDataUtil.put(headerCursor, line.substring(0, colon).trim(), new String(
                                line.substring(colon + 1).trim().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    }
                }
                headerCursor.destroy();
                String content = split < 0 ? "" : part.substring(split == 0 ? 2 : split + 4);
                Service.doInvoke("pub.mime", "addBodyPart", IDataFactory.create(new Object[][] {{"mimeData", mimeData},
                        {"mimeHeader", header}, {"content", content.getBytes(StandardCharsets.ISO_8859_1)}}));
                numParts++;
                from = end + delimiter.length();
            }
        }
        IDataUtil.put(cursor, "mimeData", mimeData);
        IDataUtil.put(cursor, "numParts", String.valueOf(numParts));
        cursor.destroy();
        return pipeline;
    }

    // apigateway.internalEsbServices:extractContent - mimeData, index (from 0); answers headers and content.
    @SuppressWarnings("unchecked")
    private static IData extractContent(IData pipeline) throws Exception {
        IDataCursor cursor = pipeline.getCursor();
        IData mimeData = IDataUtil.getIData(cursor, "mimeData");
        List<IData> parts = (List<IData>) IDataUtil.get(mimeData.getCursor(), "parts");
        IDataCursor partCursor = parts.get(IDataUtil.getInt(cursor, "index", 0)).getCursor();
        Map<String, Object> headers = new LinkedHashMap<>();
        IDataCursor headerCursor = IDataUtil.getIData(partCursor, "mimeHeader").getCursor();
        while (headerCursor.next()) {
            headers.put(headerCursor.getKey(), headerCursor.getValue());
        }
        headerCursor.destroy();
        IDataUtil.put(cursor, "headers", new ObjectMapper().writeValueAsString(headers));
        IDataUtil.put(cursor, "content", new ByteArrayInputStream((byte[]) IDataUtil.get(partCursor, "bytes")));
        partCursor.destroy();
        cursor.destroy();
        return pipeline;
    }
}
