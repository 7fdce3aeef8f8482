/*
 * In BLE-only builds, skips API binding. It needs the connection at IDENTITY_READ with a pending
 * credential, then clears the store and marks the bind confirmed. Otherwise it throws.
 */
package com.welnolia.healthok.smartring;

final class TemporarySessionGate {
  private TemporarySessionGate() {}

  static void confirm(boolean bleOnlyBuild, ConnectionStateMachine state, BindCredentialStore store) {
    if (!bleOnlyBuild) throw new SecurityException("BLE_ONLY_TEMP_SESSION_DISABLED");
    if (state.current() != ConnectionStateMachine.State.IDENTITY_READ || !store.hasPending())
      throw new IllegalStateException("TEMPORARY_SESSION_IDENTITY_UNAVAILABLE");
    store.clear();
    state.transition(ConnectionStateMachine.State.API_BIND_CONFIRMED);
  }
}
