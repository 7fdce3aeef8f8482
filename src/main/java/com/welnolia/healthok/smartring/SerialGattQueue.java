/*
 * Runs queued operations one at a time. When start() returns true, the operation is counted as in
 * flight until callbackComplete is called. When it returns false, the operation is dropped and the
 * next one is tried at once.
 */
package com.welnolia.healthok.smartring;

import java.util.ArrayDeque;
import java.util.Queue;

public final class SerialGattQueue {
  public interface Operation {
    boolean start();
  }

  private final Queue<Operation> queue = new ArrayDeque<>();
  private boolean inFlight;

  public synchronized void enqueue(Operation operation) {
    queue.add(operation);
    drain();
  }

  public synchronized void callbackComplete() {
    inFlight = false;
    drain();
  }

  public synchronized void clear() {
    queue.clear();
    inFlight = false;
  }

  public synchronized int pendingCount() {
    return queue.size() + (inFlight ? 1 : 0);
  }

  private void drain() {
    if (inFlight) return;
    Operation operation = queue.poll();
    if (operation == null) return;
    inFlight = operation.start();
    if (!inFlight) drain();
  }
}
