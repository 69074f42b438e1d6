package com.lanraria.rpc;

/**
 * A JSON-RPC request: {"id":1,"method":"iface.method","params":[...]}.
 */
public class Request {
	public int id;
	public String method;
	public Object[] params;

	public Request() {
	}
}
