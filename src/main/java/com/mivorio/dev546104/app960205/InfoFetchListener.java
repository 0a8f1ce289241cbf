/*
 * InfoTask calls these on the main thread, from its onPostExecute and onCancelled.
 */
package com.mivorio.dev546104.app960205;

/** Receives an info task's result (null when the task failed), or hears that it was cancelled. */
interface InfoFetchListener {
    void onPostExecute(InfoResult result);

    void onCancelled();
}
