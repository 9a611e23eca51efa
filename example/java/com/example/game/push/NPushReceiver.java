/*
 * Forwards every broadcast it receives, unchanged, to the intent service class that
 * BaseIntentService names for this context.
 */
package com.example.game.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nhn.npush.BaseIntentService;

/**
 * The game's push receiver: takes the registration and message broadcasts of the push service and
 * hands each to the game's push intent service.
 */
public class NPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BaseIntentService.runIntentInService(context, intent, BaseIntentService.getIntentServiceClassName(context));
    }
}
