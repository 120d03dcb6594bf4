/*
 * Callback reporting a watch-list result as a status flag and a message.
 */
package com.app.util;

public interface WatchListClickListener {

    void onItemClick(boolean status, String message);
}
