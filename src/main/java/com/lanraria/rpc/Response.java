package com.lanraria.rpc;

public class Response {
	public int id;
	public Object result;
	public Object error;

	public Response() {
	}
}
