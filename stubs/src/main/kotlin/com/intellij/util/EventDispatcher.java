// Stand-in for the host's listener dispatcher: the core's copy keeps the multicaster over a supplier of listeners package-private.
package com.intellij.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public final class EventDispatcher<T extends EventListener> {
  private final List<T> listeners = new CopyOnWriteArrayList<>();
  private final T multicaster;

  private EventDispatcher(Class<T> type) {
    multicaster = createMulticaster(type, () -> listeners);
  }

  public static <T extends EventListener> EventDispatcher<T> create(Class<T> type) {
    return new EventDispatcher<>(type);
  }

  /** A [type] whose calls go to every listener that [listeners] gives at the time; the first failure is thrown after all. */
  public static <T> T createMulticaster(Class<T> type, Supplier<? extends Iterable<T>> listeners) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return handleObjectMethod(proxy, args, method.getName());
      List<Throwable> errors = null;
      for (T listener : listeners.get()) {
        try {
          method.invoke(listener, args);
        }
        catch (InvocationTargetException e) {
          errors = handleException(e.getCause(), errors);
        }
      }
      if (errors != null) throw errors.get(0);
      return null;
    }));
  }

  public static Object handleObjectMethod(Object proxy, Object[] args, String methodName) {
    switch (methodName) {
      case "equals": return proxy == args[0];
      case "hashCode": return System.identityHashCode(proxy);
      case "toString": return "Multicaster@" + Integer.toHexString(System.identityHashCode(proxy));
      default: throw new UnsupportedOperationException(methodName);
    }
  }

  public static List<Throwable> handleException(Throwable e, List<Throwable> exceptions) {
    List<Throwable> result = exceptions == null ? new ArrayList<>() : exceptions;
    result.add(e);
    return result;
  }

  public T getMulticaster() {
    return multicaster;
  }

  public void addListener(T listener) {
    listeners.add(listener);
  }

  public void removeListener(T listener) {
    listeners.remove(listener);
  }
}
