/*
 * Holds only the Context given at construction and has no other behaviour.
 */
package com.bribevex.app.service;

import android.content.Context;

/**
 * 用户状态服务
 */
public class UserStateService {

    private final Context context;

    public UserStateService(Context context) {
        this.context = context;
    }
}
