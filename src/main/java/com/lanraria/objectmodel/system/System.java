package com.lanraria.objectmodel.system;

import com.google.inject.Inject;
import com.lanraria.rpc.RPCInterface;

/**
 * The "system" namespace itself; its functions live in the system.* modules.
 */
@RPCInterface("system")
public class System {

    @Inject
    public System() {
    }
}
