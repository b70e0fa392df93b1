/*
 * Posts three transactional events with the same creation time and waits until a search sees them.
 * It then archives that single-instant range into an in-memory zip, using a batch size of two. In
 * finally, the events are purged and the batch size is reset. The lines of all zip entries are
 * then counted, and the test expects exactly three.
 */
package com.zallador.apigateway.core.persistence.handlers;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.pg.init.BeanConfigUtil;

class ArchivePersistentHandlerTest {

    @Test
    void eventsWithTheSameDateAcrossABatchAreAllArchived() throws Exception {
        GatewayStart.behindLicenceCheck();
        // A fixed creation time in milliseconds. It is used for every event and as both ends of
        // every range.
        long at = 946684800000L;
        for (int i = 0; i < 3; i++) {
            call(ResourceType.EVENTS, "POST", "json", "{\"eventType\":\"Transactional\",\"apiName\":\"archTie-api\",\"apiId\":\"archTie-id\","
                    + "\"status\":\"SUCCESS\",\"creationDate\":" + at + "}");
        }
        // Polls up to 30 times, 500 ms apart, until the search for that instant returns three
        // transactions. The archive step runs after the loop in either case.
        for (int i = 0; i < 30 && ((IData[]) call(ResourceType.TRANSACTIONS, "GET", "$resourceID", "_search", "apiName", "archTie-api",
                "fromDate", String.valueOf(at), "toDate", String.valueOf(at)).get("transaction")).length < 3; i++) {
            Thread.sleep(500);
        }
        ArchivePersistentHandler handler = (ArchivePersistentHandler) BeanConfigUtil.getInstance().getBean("archivePersistenceHandler");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A batch of two splits the three equal-dated events across more than one batch, which is
        // the case under test.
        handler.setBatchSize(2);
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Archives transactionalEvents between the two equal dates into the zip stream,
            // reading them through the event persistence handler bean.
            handler.archiveDataBasedOnEvent(new Date(at), new Date(at), "transactionalEvents",
                    (EventPersistenceHandler) BeanConfigUtil.getInstance().getBean("eventPersistenceHandler"), zip, null, true);
        } finally {
            // Resets the shared bean's batch size whatever the outcome.
            handler.setBatchSize(ArchivePersistentHandler.ELASTICSEARCH_SCROLL_SIZE);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The purge range runs from the event time to one second later, formatted as
            // yyyy-MM-dd HH:mm:ss.
            call(ResourceType.API_TRANSACTIONS, "DELETE", "action", "purge", "eventType", "transactionalEvents", "from", format.format(new Date(at)),
                    "until", format.format(new Date(at + 1000)));
        }
        int lines = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            while (zip.getNextEntry() != null) {
                // Each entry's text is split on newlines and the pieces are summed across entries.
                // An empty entry still adds one, since splitting an empty string gives one piece.
                lines += new String(zip.readAllBytes()).split("\n").length;
            }
        }
        assertEquals(3, lines);
    }
}
