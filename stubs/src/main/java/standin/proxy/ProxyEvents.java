// Stand-in for the Velocity proxy, written for this project's tests and runs.
package standin.proxy;

import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls the {@link Subscribe} methods of registered listeners, in the order they were registered,
 * on event threads of their own.
 */
final class ProxyEvents implements EventManager {

  private record Handler(Object listener, Method method, Class<?> type) {
  }

  private final StandInProxy proxy;
  private final List<Handler> handlers = new CopyOnWriteArrayList<>();
  private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
    Thread thread = new Thread(task, "proxy-events");
    thread.setDaemon(true);
    return thread;
  });

  ProxyEvents(StandInProxy proxy) {
    this.proxy = proxy;
  }

  /**
   * The plugin argument is ignored and each Subscribe method's order is never read, so handlers
   * run in registration order, unlike Velocity, which sorts them by their PostOrder.
   */
  @Override
  public void register(Object plugin, Object listener) {
    for (Method method : listener.getClass().getMethods()) {
      if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1) {
        handlers.add(new Handler(listener, method, method.getParameterTypes()[0]));
      }
    }
  }

  @Override
  public <E> CompletableFuture<E> fire(E event) {
    return CompletableFuture.supplyAsync(() -> {
      for (Handler handler : handlers) {
        if (handler.type().isInstance(event)) {
          try {
            handler.method().invoke(handler.listener(), event);
          } catch (InvocationTargetException | IllegalAccessException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            proxy.print("Could not pass " + event.getClass().getSimpleName() + " to "
                + handler.listener().getClass().getName() + ": " + cause);
            cause.printStackTrace();
          }
        }
      }
      return event;
    }, executor);
  }

  void shutdown() {
    executor.shutdown();
  }
}
