/*
 * Callback for a tapped list row, given its adapter position.
 */
package com.app.util;

public interface RvOnClickListener {

    void onItemClick(int position);
}
