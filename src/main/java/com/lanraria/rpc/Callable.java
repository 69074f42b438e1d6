package com.lanraria.rpc;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A method that BroadcastRpc calls with the parameters of an incoming broadcast.
 */
public interface Callable {
	void call(ArrayList<Serializable> params);
}
