package com.lanraria.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanraria.rpc.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JsonTest {

	@Test
	public void requestsRoundTripThroughSerializerAndDeserializer() throws Exception {
		Request request = new Request();
		request.id = 9;
		request.method = "apps.launch";
		request.params = new Object[] { "29140CA4", 2, new String[] { "a", "b" } };

		String json = Serializer.Serialize(request);
		Request back = (Request) Deserializer.Deserialize(Request.class, json);

		assertEquals(9, back.id);
		assertEquals("apps.launch", back.method);
		assertEquals("29140CA4", back.params[0]);
		assertEquals(2, back.params[1]);
		assertEquals(new JSONArray("[\"a\",\"b\"]").toString(), back.params[2].toString());
		assertArrayEquals(new int[] { 1, 2 }, (int[]) Deserializer.Deserialize(int[].class, new JSONArray("[1,2]")));
		assertEquals("x", ((Request) Deserializer.Deserialize(Request.class, new JSONObject("{\"method\":\"x\",\"unknown\":1}"))).method);
	}
}
