/*
 * Asks whether a named user has access by sending the user name as the command's data and reading
 * back a Boolean result.
 */
package com.lanraria.siteremote.adhoc;

import com.lanraria.siteremote.jobs.Command;
import com.lanraria.siteremote.jobs.CommandException;

import org.json.JSONArray;

public class HasUserAccessCommand extends Command {

    /**
     * Stays false until complete runs.
     */
    Boolean hasAccess = false;
    String userName;

    public HasUserAccessCommand(String userName) {
        super("hasUserAccess", 1);
        this.userName = userName;
    }

    @Override
    public JSONArray getData() throws CommandException {
        JSONArray arr = new JSONArray();

        arr.put(userName);

        return arr;
    }

    @Override
    public void complete(Object result, Object error) throws CommandException {
        super.complete(result, error);

        // A null result is stored as null, and getResult then throws NullPointerException when
        // unboxing it.
        hasAccess = (Boolean) result;
    }

    public boolean getResult() {
        return hasAccess;
    }
}
