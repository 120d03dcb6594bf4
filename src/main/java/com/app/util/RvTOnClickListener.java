/*
 * Click callback that receives a non-null item of type T and its position.
 */
package com.app.util;

import androidx.annotation.NonNull;

public interface RvTOnClickListener<T> {

    void onItemClick(@NonNull T item, int position);
}
