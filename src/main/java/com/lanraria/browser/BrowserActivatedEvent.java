/*
 * EventObject subclass that only records the sender passed in as its source.
 */
package com.lanraria.browser;

import java.util.EventObject;

public class BrowserActivatedEvent extends EventObject {
    public BrowserActivatedEvent(Object sender) {
        super(sender);
    }
}
