/*
 * Maps each consumer scope to a display name and turns free text back into a scope by matching
 * that name case-insensitively, falling back to SPECIFIC_CONSUMER for blank or unknown text; it
 * can also list every display name in declaration order, optionally lowercased.
 */
package com.zallador.pg.pgmen.policy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum ConsumerType {

    ALL_CONSUMER("AllConsumers"),
    ALL_REGISTERED_CONSUMER("AllRegisteredConsumers"),
    ALL_UN_REGISTERED_CONSUMER("AllUnRegisteredConsumers"),
    EACH_CONSUMER("EachConsumer"),
    EACH_REGISTERED_CONSUMER("EachRegisteredConsumer"),
    EACH_UN_REGISTERED_CONSUMER("EachUnRegisteredConsumer"),
    SPECIFIC_CONSUMER("SpecificConsumer");

    ConsumerType(String name) {
        this.name = name;
    }

    private String name;

    public String getName() {
        return name;
    }


    public static ConsumerType getConsumerFromString(String consumerType) {
        if (consumerType == null || consumerType.trim().length() == 0) {
            return ConsumerType.SPECIFIC_CONSUMER;
        }

        // Matching uses the display name, not the constant name, and the input is not trimmed:
        // "eachconsumer" gives EACH_CONSUMER, while "EACH_CONSUMER" or " EachConsumer" gives
        // SPECIFIC_CONSUMER.
        return Arrays.stream(ConsumerType.values())
                .filter(type -> type.name.equalsIgnoreCase(consumerType))
                .findFirst().orElse(ConsumerType.SPECIFIC_CONSUMER);
    }

    public static List<String> getAllNames(boolean convertToLowerCase) {
        List<String> nameList = new ArrayList<>();
        Arrays.stream(ConsumerType.values()).forEach(type -> nameList.add(type.name));
        if (!convertToLowerCase) {
            return nameList;
        }
        // Lowercasing uses the default locale.
        return nameList.stream().map(String::toLowerCase).collect(Collectors.toList());

    }
}
