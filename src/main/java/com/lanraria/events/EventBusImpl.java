package com.lanraria.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Delivers each posted event to every public @Subscribe method, of a registered object, whose
 * single parameter accepts the event. The synchronous bus delivers on the posting thread; the
 * asynchronous one on its own thread, in posting order.
 */
public class EventBusImpl implements EventBus {

	private static final Map<Class<?>, List<Method>> handlersByClass = new HashMap<Class<?>, List<Method>>();

	private final List<Object> subscribers = new CopyOnWriteArrayList<Object>();
	private final ExecutorService executor;

	public EventBusImpl(boolean async) {
		executor = async ? Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "EventBusThread");
				thread.setDaemon(true);
				return thread;
			}
		}) : null;
	}

	@Override
	public void register(Object object) {
		if (!subscribers.contains(object))
			subscribers.add(object);
	}

	@Override
	public void unregister(Object object) {
		subscribers.remove(object);
	}

	@Override
	public void post(final Object event) {
		if (executor == null) {
			deliver(event);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				deliver(event);
			}
		});
	}

	private void deliver(Object event) {
		for (Object subscriber : subscribers) {
			for (Method method : getHandlers(subscriber.getClass())) {
				if (!method.getParameterTypes()[0].isInstance(event))
					continue;
				try {
					method.invoke(subscriber, event);
				} catch (InvocationTargetException e) {
					android.util.Log.e("EventBus", "Subscriber " + method + " failed", e.getCause());
				} catch (IllegalAccessException e) {
					android.util.Log.e("EventBus", "Subscriber " + method + " not accessible", e);
				}
			}
		}
	}

	private static List<Method> getHandlers(Class<?> type) {
		synchronized (handlersByClass) {
			List<Method> handlers = handlersByClass.get(type);
			if (handlers == null) {
				handlers = new ArrayList<Method>();
				for (Method method : type.getMethods()) {
					if (method.getAnnotation(Subscribe.class) != null && method.getParameterTypes().length == 1) {
						method.setAccessible(true);
						handlers.add(method);
					}
				}
				handlersByClass.put(type, handlers);
			}
			return handlers;
		}
	}
}
