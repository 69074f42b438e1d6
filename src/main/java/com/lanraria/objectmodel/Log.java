/*
 * Exposes logging to RPC callers by forwarding each call to the application's util Log with the
 * facility, numeric type and message, and returning that logger's integer result. The overload
 * that takes a JSON object first flattens it into a string map and calls logNow instead of
 * logMessage.
 */
package com.lanraria.objectmodel;

import com.google.inject.Inject;
import com.lanraria.rpc.RPCInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("log")
public class Log {

  com.lanraria.util.Log log;
  
  @Inject
  public Log(com.lanraria.util.Log log) {
    this.log = log;
  }

  private Map<String, String> convertParams(JSONObject params) throws JSONException {
    
    // Each value becomes text through toString, so numbers give their decimal form and nested
    // objects their JSON text; for example, {"count":3} gives count mapped to "3". The map is
    // sized to the key count up front.
    Map<String, String> result = new HashMap<String, String>(params.length());
    @SuppressWarnings("unchecked")
    Iterator<String> iter = params.keys();
    while(iter.hasNext()) {
      
      String key = iter.next();
      Object value = params.get(key);
      result.put(key, value.toString());
    }
    
    return result;
  }
  
  public int debug(String facility, int type, String msg) {

    return log.logVerbose(facility, type, msg);
  }
  
  public int error(String facility, int type, String msg) {
    
    return log.logError(facility, type, msg);
  }
  
  public int info(String facility, int type, String msg) {
    
    return log.logInfo(facility, type, msg);
  }
  
  public int verbose(String facility, int type, String msg) {
    
    return log.logDebug(facility, type, msg);
  }
  
  public int warn(String facility, int type, String msg) {
    
    return log.logWarning(facility, type, msg);
  }
  
  public int shouldNotHappen(String facility, int type, String msg) {
    
    return log.logFatal(facility, type, msg);
  }
  
  public int log(int priority, String facility, int type, String msg) {
    
    return log.logMessage(priority, facility, type, msg);
  }
  
  public int log(int priority, String facility, int type, String msg, JSONObject params) throws JSONException {
    
    return log.logNow(priority, facility, type, msg, convertParams(params));
  }
}
