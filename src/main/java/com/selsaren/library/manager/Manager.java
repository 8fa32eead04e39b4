/*
 * Lifecycle contract for managers: initialize with a Context, then clear when done.
 */
package com.selsaren.library.manager;

import android.content.Context;

public interface Manager {

    public void init(Context context, String appId, String apiKey);

    public void init(Context context);

    public void clear();

}
