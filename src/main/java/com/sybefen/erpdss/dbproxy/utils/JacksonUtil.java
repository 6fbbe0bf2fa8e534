/*
 * Converts objects to JSON text and back with one shared ObjectMapper.
 */
package com.sybefen.erpdss.dbproxy.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;

public final class JacksonUtil {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Throwing here stops an instance being made even through reflection.
     */
    private JacksonUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * SneakyThrows lets Jackson's checked exceptions leave both methods unchecked, so callers need
     * no try block.
     */
    @SneakyThrows
    public static String obj2String(Object obj) {
        return objectMapper.writeValueAsString(obj);
    }

    @SneakyThrows
    public static <T> T string2Obj(String str, Class<T> clazz) {
        return objectMapper.readValue(str, clazz);
    }
}
