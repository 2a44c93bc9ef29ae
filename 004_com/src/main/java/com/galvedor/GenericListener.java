package com.galvedor;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A thread-safe list of listeners of one type. Listeners may be added or removed at any time, also while the
 * listeners are notified: {@link #forEach(Consumer)} iterates over a snapshot.
 *
 * @param <T> the listener type
 */
public final class GenericListener<T> {

  private final Class<T> listenerClass;

  private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();

  /**
   * @param listenerClass the listener type, checked when adding listeners
   */
  public GenericListener(Class<T> listenerClass) {
    this.listenerClass = Objects.requireNonNull(listenerClass, "listenerClass");
  }

  /**
   * Adds a listener.
   * @param listener the listener, not <code>null</code>
   * @return <code>true</code> if added, <code>false</code> if it was already present
   * @throws ClassCastException if the listener is not of the listener type
   */
  public boolean addListener(T listener) {
    return listeners.addIfAbsent(listenerClass.cast(Objects.requireNonNull(listener, "listener")));
  }

  /**
   * Removes a listener.
   * @param listener the listener
   * @return <code>true</code> if removed, <code>false</code> if it was not present
   */
  public boolean removeListener(T listener) {
    return listeners.remove(listener);
  }

  /**
   * @return <code>true</code> if at least one listener is present
   */
  public boolean hasListeners() {
    return !listeners.isEmpty();
  }

  /**
   * Calls the action for each listener present when the call starts, in the order they were added.
   * @param action the action, typically the notification of one listener
   */
  public void forEach(Consumer<? super T> action) {
    for (T listener : listeners)
      action.accept(listener);
  }

  @Override
  public String toString() {
    return "GenericListener<" + listenerClass.getName() + ">" + listeners;
  }
}
