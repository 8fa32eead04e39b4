/*
 * Manager implementation that does nothing: the three-argument init delegates to an empty init,
 * and clear is empty.
 */
package com.selsaren.library.manager;

import android.content.Context;

public class DataManager implements Manager {

    @Override
    public void init(Context context, String appId, String apiKey) {
        init(context);
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void clear() {

    }

}
