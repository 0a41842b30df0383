/* JSON for the launcher's typed lines: whole numbers come in as Long or Integer, others as Double. */
package launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

public final class Json {
    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private Json() {
    }

    public static Object parse(String json) {
        return json == null || json.isBlank() ? null : GSON.fromJson(json, Object.class);
    }

    public static String of(Object value) {
        return GSON.toJson(value);
    }
}
