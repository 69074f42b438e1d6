package com.lanraria.json;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * This class takes an object and returns its JSON string
 * representation.
 *
 */
public class Serializer {

    /**
     * Checks run in order, so an Iterable is written as an array even if it has public fields.
     */
    public static void Serialize(Object what, JSONStringer stringer) throws JSONException, IllegalAccessException {
        // Serialize the object. We support the following cases:
        // 1. The object is of primitive type
        // 2. The object is of JSONObject type
        // 3. The object is an Iterable (List<..>, set, ..) of objects
        // 4. The object is a DateTime or an enum value
        // 5. The object is an array of objects
        // 6. The incoming object has its own type. Iterate through its fields and recursively serialize them.

        if (what instanceof JSONArray || what instanceof JSONObject || what == null || what instanceof Boolean || what == JSONObject.NULL ||
                what instanceof Number || what instanceof String) {
            // Both null and JSONObject.NULL are written as JSON null.
            stringer.value(what == null ? JSONObject.NULL : what);
        }
        else if (what instanceof Iterable) {
            stringer.array();
            for (Object element : (Iterable) what) {
                Serialize(element, stringer);
            }
            stringer.endArray();
        }
        else if (what instanceof DateTime) {
            DateTime date = (DateTime) what;

            // Written as epoch milliseconds, not the ISO-8601 text that DateTimeSerializer
            // produces.
            stringer.value(date.getMillis());
        }
        else if (what instanceof File) {
            // A file is written as its path; its own fields would recurse without end.
            stringer.value(((File) what).getPath());
        }
        else if (what.getClass().isEnum()) {
            // Uses toString, which is the constant name unless the enum overrides it.
            stringer.value(what.toString());
        }
        else {
	        Class<?> classOfWhat = what.getClass();
	        if (classOfWhat.isArray()) {
		        stringer.array();
		        int length = Array.getLength(what);
		        for (int i = 0; i < length; i++) {
			        Serialize(Array.get(what, i), stringer);
		        }
		        stringer.endArray();
	        } else {
		        // Public fields only, inherited ones included; reflection does not guarantee their
		        // order, so key order may vary.
		        Field[] fields = classOfWhat.getFields();

		        // Pack those fields into JSON object
		        stringer.object();

		        for (Field field : fields) {
			        if (Modifier.isStatic(field.getModifiers())) {
				        continue;
			        }
			        Object oField = field.get(what);

			        stringer.key(field.getName());
			        Serialize(oField, stringer);
		        }

		        stringer.endObject();
	        }
        }
    }

    public static String Serialize(Object what) throws JSONException, IllegalAccessException {
        JSONStringer json = new JSONStringer();

        Serialize(what, json);

        return json.toString();
    }

}
