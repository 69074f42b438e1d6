package com.lanraria.async;

import com.lanraria.objectmodel.core.ObjectModel;

/**
 * Tasks that want to report back to the object model set up a 
 * {@code CallbackTask} deriving class. Then derived class can do any
 * stuff they want and at the end they return from the method by communicating 
 * to the model by calling any of these methods: {@code return null;}, 
 * {@code throw new Exception("error")} or {@code return someResult;}. This will trigger
 * sending a callback message to the client.
 *
 */
public abstract class CallbackTask implements Runnable {

    protected ObjectModel caller;
    protected int requestId;

    /**
     * 
     * @param caller a reference to the object model to which the results
     * are reported.
     * @param requestId an id identifying a particular operation from a client.
     */
    public CallbackTask(ObjectModel caller, int requestId) {
        this.caller = caller;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // The first element of the callback arguments holds the exception message,
        // or null if no exception occurred
        Object[] exceptionArray = new Object[]{null};
        // Stays empty when perform returns null or throws, so on failure only the leading message
        // slot is sent.
        Object[] finalResult = new Object[0];

        try {
            Object[] result = this.perform();
            if (result != null)
                finalResult = result;

        } catch (Exception ex) {
            // Only Exception is caught; an Error propagates out of run and no callback is sent.
            exceptionArray[0] = ex.getMessage();
        }

        // Concatenate exception and result into one array.
        finalResult = org.apache.commons.lang3.ArrayUtils.addAll(exceptionArray, finalResult);

        // Example: perform returning {5, "x"} sends {null, 5, "x"}; throwing Exception("error")
        // sends {"error"}.
        caller.sendCallback(requestId, null, finalResult);
    }

    /**
     * This method is invoked by {@code run} method. It returns an array
     * of objects that are sent back to the client.
     * 
     * @return the array of objects that will be sent back to the client,
     * or {@code null} for none.
     * @throws Exception its message is passed to the client application.
     */
    protected abstract Object[] perform() throws Exception;
}
