package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Adapter that routes to a JsonSerializer/JsonDeserializer when one is set and otherwise falls
 * back to the next adapter Gson would pick for the same type, skipping the factory in e.
 */
public final class l<T> extends TypeAdapter<T> {
    private TypeAdapter<T> g;
    private final JsonDeserializer<T> b;
    private final Gson c;
    private final TypeToken<T> d;
    private final TypeAdapterFactory e;
    private final l<T>.a_2 f = new a_2();
    private final JsonSerializer<T> a;

    public l(JsonSerializer<T> serializer, JsonDeserializer<T> deserializer, Gson gson, TypeToken<T> typeToken,
            TypeAdapterFactory skipPast) {
        this.a = serializer;
        this.b = deserializer;
        this.c = gson;
        this.d = typeToken;
        this.e = skipPast;
    }

    /**
     * Looked up lazily on first use and cached in g; the lookup skips e so this adapter is not
     * handed back to itself.
     */
    private TypeAdapter<T> b() {
        TypeAdapter<T> delegate = this.g;
        if (delegate != null) {
            return delegate;
        }
        // Without skipPast, Gson could return this same adapter again and read or write would
        // recurse without end.
        TypeAdapter<T> created = this.c.getDelegateAdapter(this.e, this.d);
        this.g = created;
        return created;
    }

    @Override // com.google.gson.TypeAdapter
    public T read(JsonReader jsonReader) throws IOException {
        if (this.b == null) {
            return b().read(jsonReader);
        }
        // The deserializer works on a tree, so the whole value is parsed into a JsonElement first.
        JsonElement element = Streams.parse(jsonReader);
        // A JSON null yields null without calling the deserializer, so deserializers never see
        // JsonNull.
        if (element.isJsonNull()) {
            return null;
        }
        return this.b.deserialize(element, this.d.getType(), this.f);
    }

    @Override // com.google.gson.TypeAdapter
    public void write(JsonWriter jsonWriter, T t) throws IOException {
        if (this.a == null) {
            b().write(jsonWriter, t);
        } else if (t == null) {
            jsonWriter.nullValue();
        } else {
            Streams.write(this.a.serialize(t, this.d.getType(), this.f), jsonWriter);
        }
    }

    /**
     * Factory that matches only the exact type token given, never subtypes or the raw type alone.
     */
    public static TypeAdapterFactory a(TypeToken<?> typeToken, Object typeAdapter) {
        return new b_2(typeAdapter, typeToken, false, null);
    }

    private final class a_2 implements JsonDeserializationContext, JsonSerializationContext {
        private a_2() {
        }

        @Override
        public <R> R deserialize(JsonElement json, Type typeOfT) throws JsonParseException {
            return c.fromJson(json, typeOfT);
        }

        @Override
        public JsonElement serialize(Object src) {
            return c.toJsonTree(src);
        }

        @Override
        public JsonElement serialize(Object src, Type typeOfSrc) {
            return c.toJsonTree(src, typeOfSrc);
        }
    }

    private static final class b_2 implements TypeAdapterFactory {
        private final JsonSerializer<?> d;
        private final JsonDeserializer<?> e;
        private final TypeToken<?> a;
        private final boolean b;
        private final Class<?> c;

        /**
         * The object may be a serializer, a deserializer or both; the check rejects one that is
         * neither.
         */
        b_2(Object typeAdapter, TypeToken<?> exactType, boolean matchRawType, Class<?> rawType) {
            this.d = typeAdapter instanceof JsonSerializer ? (JsonSerializer) typeAdapter : null;
            this.e = typeAdapter instanceof JsonDeserializer ? (JsonDeserializer) typeAdapter : null;
            $Gson$Preconditions.checkArgument((this.d == null && this.e == null) ? false : true);
            this.a = exactType;
            this.b = matchRawType;
            this.c = rawType;
        }

        @Override // com.google.gson.TypeAdapterFactory
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            boolean matches = false;
            TypeToken<?> exact = this.a;
            if (exact != null) {
                // With matchRawType set, a generic type also matches when its raw class equals the
                // stored type.
                if (exact.equals(type) || (this.b && this.a.getType() == type.getRawType())) {
                    matches = true;
                }
                if (!matches) {
                    return null;
                }
            } else if (!this.c.isAssignableFrom(type.getRawType())) {
                return null;
            }
            // This factory is passed as skipPast so the fallback delegate never comes from it.
            return new l(this.d, this.e, gson, type, this);
        }
    }
}
