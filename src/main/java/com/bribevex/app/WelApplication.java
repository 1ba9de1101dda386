/*
 * Process-wide holder. onCreate stores the Application in a static field for getInstance, which
 * returns null before that. It also keeps whichever IndexActivity was last passed to
 * setIndexActivity, which is null until one is set.
 */
package com.bribevex.app;

import android.app.Application;

public class WelApplication extends Application {

    private static WelApplication instance;
    private IndexActivity indexActivity;

    public static WelApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public IndexActivity getIndexActivity() {
        return indexActivity;
    }

    public void setIndexActivity(IndexActivity indexActivity) {
        this.indexActivity = indexActivity;
    }
}
