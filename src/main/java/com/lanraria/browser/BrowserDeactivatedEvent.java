/*
 * EventObject subclass that only records the sender passed in as its source.
 */
package com.lanraria.browser;

import java.util.EventObject;

public class BrowserDeactivatedEvent extends EventObject {
    public BrowserDeactivatedEvent(Object sender) {
        super(sender);
    }
}
