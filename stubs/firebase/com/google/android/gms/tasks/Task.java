/*
 * Stand-in for Google Play services' Task: a result that is already there. Its listeners run on
 * the main thread, as the real one's do.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
  private final T result;

  public Task(T result) {
    this.result = result;
  }

  public boolean isSuccessful() {
    return result != null;
  }

  public T getResult() {
    return result;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    return this;
  }
}
