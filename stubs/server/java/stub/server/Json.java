// Stand-in for the app's backend: small JSON helpers shared by its handlers.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

final class Json {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private Json() {
    }

    static JsonElement read(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** Builds an object from key/value pairs; a null value becomes "", as the app's parsers expect. */
    static JsonObject obj(Object... keyValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            object.add(String.valueOf(keyValues[i]), el(keyValues[i + 1]));
        }
        return object;
    }

    static JsonElement el(Object value) {
        if (value == null) {
            return new JsonPrimitive("");
        }
        if (value instanceof JsonElement) {
            return (JsonElement) value;
        }
        if (value instanceof String) {
            return new JsonPrimitive((String) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object item : (Collection<?>) value) {
                array.add(el(item));
            }
            return array;
        }
        return new JsonPrimitive(String.valueOf(value));
    }

    static JsonArray arr(Collection<? extends JsonElement> items) {
        JsonArray array = new JsonArray();
        for (JsonElement item : items) {
            array.add(item);
        }
        return array;
    }

    /** The text of a value: strings as they are, numbers and booleans in text form, else "". */
    static String s(JsonObject object, String key) {
        if (object == null || !object.has(key)) {
            return "";
        }
        JsonElement value = object.get(key);
        if (value == null || value instanceof JsonNull) {
            return "";
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                String text = primitive.getAsString();
                return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
            }
            return primitive.getAsString();
        }
        return value.toString();
    }

    static int i(JsonObject object, String key, int defaultValue) {
        String text = s(object, key).trim();
        try {
            return text.isEmpty() ? defaultValue : (int) Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static boolean b(JsonObject object, String key) {
        String text = s(object, key).trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    static JsonArray a(JsonObject object, String key) {
        if (object == null || !object.has(key) || !object.get(key).isJsonArray()) {
            return new JsonArray();
        }
        return object.getAsJsonArray(key);
    }

    static JsonObject o(JsonObject object, String key) {
        if (object == null || !object.has(key) || !object.get(key).isJsonObject()) {
            return new JsonObject();
        }
        return object.getAsJsonObject(key);
    }

    /** {"VIDEO_STREAMING_APP":[item]}: the array envelope the account and payment screens read. */
    static JsonObject inArray(JsonObject item) {
        JsonArray array = new JsonArray();
        array.add(item);
        JsonObject root = new JsonObject();
        root.add("VIDEO_STREAMING_APP", array);
        return root;
    }

    /** {"VIDEO_STREAMING_APP":{...}}: the object envelope the detail screens read. */
    static JsonObject inObject(JsonObject item) {
        JsonObject root = new JsonObject();
        root.add("VIDEO_STREAMING_APP", item);
        return root;
    }

    /** {"VIDEO_STREAMING_APP":[...items]}: the list envelope. */
    static JsonObject inList(Collection<? extends JsonElement> items) {
        JsonObject root = new JsonObject();
        root.add("VIDEO_STREAMING_APP", arr(items));
        return root;
    }

    static JsonObject result(boolean success, String message) {
        return obj("success", success ? 1 : 0, "msg", message);
    }

    /** An action reply: {"VIDEO_STREAMING_APP":[{"success":0|1,"msg":...}]}. */
    static JsonObject reply(boolean success, String message) {
        return inArray(result(success, message));
    }

    /** The "no such item" reply of the detail endpoints: an object carrying "status". */
    static JsonObject notFound(String message) {
        return inObject(obj("status", "0", "msg", message));
    }
}
