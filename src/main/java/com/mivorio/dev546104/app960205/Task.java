/*
 * Non-instantiable holder for the callback type that tasks use to hand back their results.
 */
package com.mivorio.dev546104.app960205;

final class Task {
    private Task() {
    }

    /** Receives a task's result; null when the task failed. */
    interface Callback<T> {
        void onResult(T result);
    }
}
