package com.lanraria.json;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class takes a JSON string and returns an object of
 * the type specified as its parameter.
 *
 */
public class Deserializer {

	/**
	 * Only static methods are used, so no instances are created.
	 */
	private Deserializer()
	{
		
	}
	
	/**
	 * @param type -- type of the object that receives deserialized values
	 * @param jsonString -- json string to deserialize
	 */
	public static Object Deserialize(Class<? extends Object> type, String jsonString) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, JSONException
	{
		JSONObject jsonObj = new JSONObject(jsonString);
		return Deserialize(type, jsonObj);
	}

	/**
	 * @param type -- type of the object that receives deserialized values
	 * @param jsonObject -- json object to deserialize
	 */
	public static Object Deserialize(Class<? extends Object> type, Object jsonObject) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
	{
        return ConvertToType(type, jsonObject);
	}
	
	/**
	 * This function converts the values from jsonObj to the subfields of the given obj
	 * @param jsonObj	-- json object of values
	 * @param iResult	-- object receiving values to deserialize
	 * @throws NoSuchMethodException 
	 * @throws InvocationTargetException 
	 * @throws InstantiationException 
	 * @throws IllegalArgumentException 
	 * @throws IllegalAccessException 
	 * @throws SecurityException 
	 */
	protected static void DeserializeJsonObject(JSONObject jsonObj, Object iResult) throws IllegalArgumentException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException, SecurityException
	{
		// getField sees only public fields, inherited ones included; JSON keys without such a
		// field are skipped.
		Class<? extends Object> iType = iResult.getClass();
		Object value;

        Iterator<String> itemsToSet = jsonObj.keys();

        while (itemsToSet.hasNext()) {
            String currentItem = itemsToSet.next();
			try {
				Field f = iType.getField(currentItem);
				// Reset on each pass so a failed read stores null rather than the previous key's
				// value.
				value = null;
				try {
					value = ConvertToType(f.getType(), jsonObj.get(currentItem));
				} catch (JSONException ex) {
					// We failed to get the value. Set the field to null then.
				}
				if (value != null || !f.getType().isPrimitive())
					f.set(iResult, value);
			} catch(NoSuchFieldException ex) {
				//This field is not present in result type. Do not set it into the object then.
				continue;
			}
		}
	}

    /**
     * Branch order matters. The String check runs before the "null" check, so a String field keeps
     * the literal text "null" while other fields get null for it. A String-typed target receives
     * the value's text when it is not a string.
     */
    protected static Object ConvertToType(Class<? extends Object> type, Object what) throws IllegalArgumentException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException, SecurityException {
        Object val = what;

        // Do not trust our input. Do our best to convert the input to the correct type
        if (val == null || val == JSONObject.NULL)
            val = null;             // If the value is not present in json or is json null then set it to null
        // if the expected type is String but we already have it we have nothing to do
        else if (type == String.class)
            val = val.toString();
        // note that we must substitute sometimes null values with "null" string (for String properties)
        else if (val.getClass() == String.class && ((String) val).equals("null"))
            val = null;
        // the expected type is Object -- we can return our value unconverted
        else if (type == Object.class)
            ;
        // The value and the expected types match so we do nothing
        else if (isEqualType(type, val.getClass()))
            ;
        // If the incoming value is JSONObject then we must deserialize it recursively.
        else if (val.getClass() == JSONObject.class) {
            Constructor<?> constructor = type.getConstructor();
            // The target type needs a public constructor that takes no arguments.
            Object result = constructor.newInstance();
            DeserializeJsonObject((JSONObject) val, result);
            val = result;
        }
        // if values are arrays then we need to recursively call our deserializing method
        else if (type.isArray()) {
            // Reached only when the value is neither a JSONObject nor of a matching type, so a
            // JSONArray is expected here.
            JSONArray incoming = (JSONArray) val;
            Class<?> elementType = type.getComponentType();
            Object result = Array.newInstance(elementType, incoming.length());

            for (int i = 0; i < incoming.length(); i++) {
                // Elements that cannot be read are stored as null.
                Object value = null;
                try {
                    value = ConvertToType(elementType, incoming.get(i));
                } catch (JSONException ex) {
                    // we failed to get the value. Set it to null then.
                }
                Array.set(result, i, value);
            }

            val = result;
        // Otherwise, do primitive type conversions
        } else {
            // a non-string value is treated as a number and converted directly to the expected type
            if (val.getClass() != String.class) {
                // A non-string value is taken as a Number and narrowed by Java rules, e.g. 3.9
                // gives int 3 and 300 gives byte 44.
                Number n = (Number) val;

                if (type == int.class || type == java.lang.Integer.class) {
                    val = n.intValue();
                    return val;
                } else if (type == float.class || type == java.lang.Float.class) {
                    val = n.floatValue();
                    return val;
                } else if (type == boolean.class || type == java.lang.Boolean.class) {
                    // Any nonzero integer part is true: 2 gives true, 0 gives false, and 0.5 gives
                    // false because intValue truncates it to 0.
                    val = (n.intValue() != 0);
                    return val;
                } else if (type == byte.class || type == java.lang.Byte.class) {
                    val = n.byteValue();
                    return val;
                } else if (type == short.class || type == java.lang.Short.class) {
                    val = n.shortValue();
                    return val;
                } else if (type == long.class || type == java.lang.Long.class) {
                    val = n.longValue();
                    return val;
                } else if (type == double.class || type == java.lang.Double.class) {
                    val = n.doubleValue();
                    return val;
                } else if (type == char.class || type == java.lang.Character.class) {
                    val = (char) n.intValue();
                    return val;
                }
            }

            // Strings are parsed here; for a type not listed there the string is returned
            // unchanged.
            val = ChangeToPrimitiveType(type, (String) val);
        }
        return val;
    }

    /**
     * Parses a string into the given primitive type; other types get the string unchanged.
     */
    protected static Object ChangeToPrimitiveType(Class<? extends Object> to_type, String val) {
        // Kept when to_type is none of the types below.
        Object result = val;

        if (to_type == int.class || to_type == java.lang.Integer.class) {
            // A parse failure throws NumberFormatException to the caller; "1.5" fails for int.
            result = Integer.parseInt(val);
        } else if (to_type == float.class || to_type == java.lang.Float.class) {
            result = Float.parseFloat(val);
        } else if (to_type == boolean.class || to_type == java.lang.Boolean.class) {
            // Only "true", in any letter case, gives true; "1" and "yes" give false.
            result = Boolean.parseBoolean(val);
        } else if (to_type == byte.class || to_type == java.lang.Byte.class) {
            result = Byte.parseByte(val);
        } else if (to_type == short.class || to_type == java.lang.Short.class) {
            result = Short.parseShort(val);
        } else if (to_type == long.class || to_type == java.lang.Long.class) {
            result = Long.parseLong(val);
        } else if (to_type == double.class || to_type == java.lang.Double.class) {
            result = Double.parseDouble(val);
        } else if (to_type == char.class || to_type == java.lang.Character.class) {
            // Only the first character is kept: "abc" gives 'a'. An empty string throws
            // StringIndexOutOfBoundsException.
            result = val.charAt(0);
        }

        return result;
    }

    /**
     * Treats a primitive and its wrapper as the same type, because values read from JSON arrive
     * boxed. int and Integer match; int and Long do not.
     */
    protected static boolean isEqualType(Class<? extends Object> a, Class<? extends Object> b) {
        return a == b ||
                ((a == int.class || a == java.lang.Integer.class) && (b == int.class || b == java.lang.Integer.class)) ||
                ((a == float.class || a == java.lang.Float.class) && (b == float.class || b == java.lang.Float.class)) ||
                ((a == boolean.class || a == java.lang.Boolean.class) && (b == boolean.class || b == java.lang.Boolean.class)) ||
                ((a == byte.class || a == java.lang.Byte.class) && (b == byte.class || b == java.lang.Byte.class)) ||
                ((a == short.class || a == java.lang.Short.class) && (b == short.class || b == java.lang.Short.class)) ||
                ((a == long.class || a == java.lang.Long.class) && (b == long.class || b == java.lang.Long.class)) ||
                ((a == double.class || a == java.lang.Double.class) && (b == double.class || b == java.lang.Double.class)) ||
                ((a == char.class || a == java.lang.Character.class) && (b == char.class || b == java.lang.Character.class));
    }

}
