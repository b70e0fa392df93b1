/*
 * Tests the stage handler against the gateway's data store: the full create, list, update, delete
 * cycle, and the refusal of bad bodies, mismatched ids, unknown ids and collection deletes. One
 * test hooks an appender onto StageConverter's logger to check that a refused payload is logged
 * without its password.
 */
package com.zallador.apigateway.is.rest.resource.handler.promotion;

import static com.zallador.apigateway.is.rest.resource.handler.HandlerCall.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.StageConverter;
import com.zallador.apigateway.is.init.GatewayStart;
import com.zallador.apigateway.is.rest.resource.handler.HandlerCall;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;

/** /stages: the promotion targets, kept in the data store. */
class StageResourceHandlerTest {

    private static final String STAGE = "{\"name\":\"%s\",\"url\":\"%s\",\"username\":\"Administrator\",\"password\":\"manage\"}";

    @BeforeAll
    static void start() throws Exception {
        GatewayStart.behindLicenceCheck();
    }

    @Test
    void stageIsCreatedListedUpdatedAndDeleted() throws Exception {
        HandlerCall created = call(ResourceType.STAGE, "POST", "json", String.format(STAGE, "stageTest-qa", "http://127.0.0.1:5555"));
        String id = (String) created.get("stage", "id");
        assertEquals("stageTest-qa", created.get("stage", "name"));

        // The list answer holds an IData array under stages; the new id must be among them.
        IData[] stages = (IData[]) call(ResourceType.STAGE, "GET").get("stages");
        assertTrue(Arrays.stream(stages).anyMatch(stage -> id.equals(IDataUtil.getString(stage.getCursor(), "id"))));

        // A PUT replaces both the name and the url, which the GET below reads back.
        call(ResourceType.STAGE, "PUT", "$resourceID", id, "json", String.format(STAGE, "stageTest-prod", "http://127.0.0.1:5556"));
        HandlerCall got = call(ResourceType.STAGE, "GET", "$resourceID", id);
        assertEquals("stageTest-prod", got.get("stage", "name"));
        assertEquals("http://127.0.0.1:5556", got.get("stage", "url"));

        assertEquals(204, call(ResourceType.STAGE, "DELETE", "$resourceID", id).status);
        assertThrows(NotFoundException.class, () -> call(ResourceType.STAGE, "GET", "$resourceID", id));
    }

    @Test
    void badStageRequestsAreRefused() {
        // No url; an https url with no keystore alias; a body id that differs from the path's.
        assertThrows(BadRequestException.class, () -> call(ResourceType.STAGE, "POST", "json",
                "{\"name\":\"stageTest-bad\",\"username\":\"u\",\"password\":\"p\"}"));
        // An https url given with no keystore alias is a bad request.
        assertThrows(BadRequestException.class, () -> call(ResourceType.STAGE, "POST", "json",
                String.format(STAGE, "stageTest-bad", "https://127.0.0.1:5543")));
        // The body id differing from the path id is reported as a bad request, not as not found,
        // even though stageTest-a does not exist.
        assertThrows(BadRequestException.class, () -> call(ResourceType.STAGE, "PUT", "$resourceID", "stageTest-a", "json",
                "{\"id\":\"stageTest-b\",\"name\":\"b\",\"url\":\"http://127.0.0.1:1\",\"username\":\"u\",\"password\":\"p\"}"));
        assertThrows(MethodNotAllowedException.class, () -> call(ResourceType.STAGE, "DELETE"));
        // Deleting an unknown id is not found.
        assertThrows(NotFoundException.class, () -> call(ResourceType.STAGE, "DELETE", "$resourceID", "stageTest-none"));
    }

    @Test
    void refusedStagePayloadDoesNotLogThePassword() throws Exception {
        // Collects the formatted message of every event StageConverter logs while the appender is
        // attached.
        List<String> logged = new ArrayList<>();
        // The cast to the core Logger is what allows an appender to be added at run time.
        Logger log = (Logger) LogManager.getLogger(StageConverter.class);
        // Name only, with no filter and no layout; true makes the appender ignore exceptions.
        AbstractAppender appender = new AbstractAppender("stageTest", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                logged.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        log.addAppender(appender);
        try {
            // A description that is a document, not a text, does not map onto the stage.
            assertThrows(BadRequestException.class, () -> call(ResourceType.STAGE, "POST", "json",
                    "{\"name\":\"stageTest-typed\",\"description\":{\"a\":\"b\"},\"url\":\"http://127.0.0.1:1\","
                            + "\"username\":\"u\",\"password\":\"stageTestSecret\"}"));
        } finally {
            // Removed in finally so that later tests' logging is not captured.
            log.removeAppender(appender);
        }
        // The refusal has to log something, otherwise the password check below would pass with
        // nothing to check.
        assertFalse(logged.isEmpty());
        assertTrue(logged.stream().noneMatch(line -> line.contains("stageTestSecret")));
    }

    @Test
    void updateOfAnUnknownStageIsNotFound() {
        // Updating a stage that does not exist is not found rather than created.
        assertThrows(NotFoundException.class, () -> call(ResourceType.STAGE, "PUT", "$resourceID", "stageTest-none", "json",
                String.format(STAGE, "stageTest-none", "http://127.0.0.1:5555")));
    }
}
