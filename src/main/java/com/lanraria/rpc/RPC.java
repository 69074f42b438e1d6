/*
 * Dispatches JSON requests that name a method and its params to Java methods found by reflection.
 * Registering a class or instance lists its public methods, cached per class, and adds each to
 * this object's table under its call name and parameter count. invoke parses the request and finds
 * the key. It converts each argument to the declared parameter type, calls the method directly or
 * through the UI thread, and serializes a response with the request id and either the result or an
 * error string. Both maps are guarded by synchronizing on themselves.
 */
package com.lanraria.rpc;

import android.util.Log;
import android.util.Pair;

import com.google.inject.Inject;
import com.lanraria.json.Deserializer;
import com.lanraria.json.Serializer;
import com.lanraria.ui.UIThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class RPC {
    /**
     * Static, so each class's method list is built once and shared by all RPC objects; the
     * MethodInfo entries are inner objects of the RPC that built them, so UI-thread calls use that
     * RPC's uiThread.
     */
    private static Map<Class<?>, List<MethodInfo>> classes = new HashMap<Class<?>, List<MethodInfo>>();
    /**
     * Keyed by call name and parameter count, e.g. ("com.x.Foo.bar", 2) for a two-argument bar, so
     * overloads with different counts coexist.
     */
    private Map<Pair<String, Integer>, CallableMethod> registeredMethods = new HashMap<Pair<String, Integer>, CallableMethod>();

    private final UIThread uiThread;

    @Inject
    public RPC(UIThread uiThread) {
        this.uiThread = uiThread;
    }

    private List<MethodInfo> getMethods(Class<?> classType) {
        synchronized (classes) {
            // Built lazily under the lock, so two threads cannot build the same class's list
            // twice.
            if (!classes.containsKey(classType))
                classes.put(classType, createMethods(classType));
            return classes.get(classType);
        }
    }

    public void registerCallableInstance(Object instance) {
        registerMethods(instance.getClass(), instance);
    }

    public void registerCallableClass(Class<?> classType) {
        // Registers with a null instance, which Method.invoke accepts only for static methods; an
        // instance method registered this way throws NullPointerException when called.
        registerMethods(classType, null);
    }

    private void registerMethods(Class<?> classType, Object instance) {
        List<MethodInfo> methods = getMethods(classType);

        synchronized (registeredMethods) {
            for (MethodInfo method : methods) {
                Pair<String, Integer> key = new Pair<String, Integer>(method.callName, method.parameterTypes.length);
                // The first registration of a key wins; a later instance, or an overload with the
                // same name and count, is skipped rather than replacing it.
                if (!registeredMethods.containsKey(key))
                    registeredMethods.put(key, new CallableMethod(method, instance));
            }
        }
    }

    public void unregisterCallableInstance(Object instance) {
        unregisterMethods(instance.getClass(), instance);
    }

    public void unregisterCallableClass(Class<?> classType) {
        unregisterMethods(classType, null);
    }

    protected void unregisterMethods(Class<?> type, Object instance) {
        String typeCallName = getCallName(type);
        List<Pair<String, Integer>> toRemove = new ArrayList<Pair<String, Integer>>();
        synchronized (registeredMethods) {
            for (Pair<String, Integer> key : registeredMethods.keySet()) {
                // Matching is by prefix, and the instance is not compared. Every registered name
                // that starts with this type's call name followed by a dot is removed.
                if (key.first.startsWith(typeCallName + "."))
                    toRemove.add(key);
            }

            for (Pair<String, Integer> key : toRemove)
                registeredMethods.remove(key);
        }
    }

    private List<MethodInfo> createMethods(Class<?> classType) {
        // getMethods returns public methods including inherited ones such as those of Object, so
        // those are callable too unless marked RPCHideMethod.
        Method[] methods = classType.getMethods();
        String typeCallName = getCallName(classType);
        List<MethodInfo> methodList = new ArrayList<MethodInfo>(methods.length);

        for (Method method : methods) {
            if (method.getAnnotation(RPCHideMethod.class) != null)
                continue;

            Boolean invokeOnUIThread = method.getAnnotation(MethodRunOnUIThread.class) != null;

            String methodCallName = getCallName(method);
            // A class annotated RPCInterface("app") with a method annotated RPCMethod("bar") gives
            // "app.bar"; without annotations it is the full class name, a dot and the method name.
            String callName = typeCallName + "." + methodCallName;
            Class<?>[] parameterTypes = method.getParameterTypes();
            methodList.add(new MethodInfo(callName, method, invokeOnUIThread, parameterTypes));
        }

        return methodList;
    }

    /**
     * used to send a valid response for erroneous requests
     * notifies the caller what the problem was
     */
    public String createErrorResponse(String jsonRequest, Object error) throws InvocationTargetException, NoSuchMethodException, InstantiationException, JSONException, IllegalAccessException {
        // The request is parsed only for its id; a parse failure is thrown to the caller rather
        // than producing a response.
        Request request = (Request) Deserializer.Deserialize(Request.class, jsonRequest);
        Response response = new Response();

        response.id = request.id;
        response.error = error;
        response.result = null;

        return Serializer.Serialize(response);
    }

    public String invoke(String jsonRequest) throws InvocationTargetException, NoSuchMethodException, InstantiationException, JSONException, IllegalAccessException {
        // Parse errors here are thrown rather than turned into an error response, since they
        // happen before the try.
        Request request = (Request) Deserializer.Deserialize(Request.class, jsonRequest);
        Response response = new Response();

        response.id = request.id;

        try {
            response.result = invoke(request.method, request.params);
        } catch (InvocationTargetException ex) {
            // log error and report the class of the invoked method's exception
            Log.e("RPC", "invocation of method failed: " + request.method + ", with params: " + request.params);
            // The reported class is that of the exception thrown inside the method, not the
            // reflection wrapper, e.g. "ex: class java.lang.IllegalStateException".
            response.error = "ex: " + ex.getCause().getClass().toString();

        } catch (Exception ex) {
            // log error and report the exception class
            Log.e("RPC", "invocation of method failed: " + request.method + ", with params: " + request.params);
            // This includes the IllegalArgumentException raised for an unknown name or argument
            // count.
            response.error = "ex: " + ex.getClass().toString();
        }

        return Serializer.Serialize(response);
    }

    public Object invoke(String callName, Object[] params) throws Exception {
        CallableMethod method;
        synchronized (registeredMethods) {
            // Lookup uses the argument count, so a call with the wrong number of params finds
            // nothing even when the name is registered.
            method = registeredMethods.get(new Pair<String, Integer>(callName, params.length));
        }

        if (method == null) {
            String msg = String.format("Could not find method %s with %s parameters.", callName, params.length);
            Log.e("RPC", msg);
            throw new IllegalArgumentException(msg);
        }

        // Arguments are converted in place, overwriting the caller's array; param i pairs with
        // parameter i, and the count match in the key keeps i in range.
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            Object newValue = Deserializer.Deserialize(method.methodInfo.parameterTypes[i], value);
            params[i] = newValue;
        }

        return method.invoke(params);
    }

    protected String getCallName(Class<?> type) {
        String callName = type.getName();

        RPCInterface rpcInterface = type.getAnnotation(RPCInterface.class);
        if (rpcInterface != null) {
            callName = rpcInterface.value();
        }

        return callName;
    }

    protected String getCallName(Method method) {
        String callName = method.getName();

        RPCMethod rpcMethod = method.getAnnotation(RPCMethod.class);
        if (rpcMethod != null) {
            callName = rpcMethod.value();
        }

        return callName;
    }

    /**
     * Binds a cached MethodInfo to its target object, which is null for a class registration.
     */
    protected class CallableMethod {
        public MethodInfo methodInfo;
        public Object instance;

        public CallableMethod(MethodInfo methodInfo, Object instance) {
            this.methodInfo = methodInfo;
            this.instance = instance;
        }

        public Object invoke(Object[] params) throws Exception {
            return methodInfo.invoke(params, instance);
        }
    }

    protected class MethodInfo {
        public String callName;
        public Method method;
        public boolean invokeOnUiThread;
        public Class<?>[] parameterTypes;

        public MethodInfo(String callName, Method method, boolean invokeOnUiThread, Class<?>[] parameterTypes) {
            this.callName = callName;
            this.method = method;
            this.invokeOnUiThread = invokeOnUiThread;
            this.parameterTypes = parameterTypes;
        }

        public Object invoke(final Object[] params, final Object instance) throws Exception {
            if (invokeOnUiThread) {
                // Methods marked MethodRunOnUIThread run through uiThread.invokeMethod, whose
                // return value is passed back as the result.
                return uiThread.invokeMethod(new java.util.concurrent.Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        return method.invoke(instance, params);
                    }
                });
            } else {
                return method.invoke(instance, params);
            }
        }
    }
}
