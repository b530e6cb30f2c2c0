package com.ixdadex.busapp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.b.a.l;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The type adapter com.google.gson.b.a.l: its factory matches one exact type, JSON null skips the deserializer, writing falls back to Gson. */
public class GsonExactTypeAdapterTest {
    private static final TypeToken<List<String>> STRINGS = new TypeToken<List<String>>() { };

    private final AtomicInteger deserialized = new AtomicInteger();
    private final JsonDeserializer<List<String>> upperCase = (json, type, context) -> {
        deserialized.incrementAndGet();
        return Collections.singletonList(json.getAsJsonArray().get(0).getAsString().toUpperCase());
    };
    private final TypeAdapterFactory factory = l.a(STRINGS, upperCase);

    @Test
    public void factoryServesTheExactTypeOnly() {
        Gson gson = new Gson();
        assertNotNull(factory.create(gson, new TypeToken<List<String>>() { }));
        assertNull(factory.create(gson, new TypeToken<List<Integer>>() { }));
        assertNull(factory.create(gson, new TypeToken<ArrayList<String>>() { }));
        assertNull(factory.create(gson, TypeToken.get(List.class)));
    }

    @Test
    public void readsThroughTheDeserializerButJsonNullWithoutIt() {
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(factory).create();

        assertNull(gson.fromJson("null", STRINGS.getType()));
        assertEquals(0, deserialized.get());
        assertEquals(Collections.singletonList("A"), gson.fromJson("[\"a\"]", STRINGS.getType()));
        assertEquals(1, deserialized.get());
    }

    @Test
    public void withADeserializerAloneWritingUsesGsonsOwnAdapter() {
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(factory).create();

        assertEquals("[\"a\",\"b\"]", gson.toJson(Arrays.asList("a", "b"), STRINGS.getType()));
    }
}
