package com.nhn.nni;

/**
 * Intent actions between the app, its {@code BaseIntentService} and the push service.
 */
public final class NNIIntent {

    /** To the push service: a subscribe request, or with "serviceid" "nniclient_self" its own request by code. */
    public static final String ACTION_REGISTER = "com.nhn.nni.intent.REGISTER";
    /** To the push service: an unsubscribe request. */
    public static final String ACTION_UNREGISTER = "com.nhn.nni.intent.UNREGISTER";
    /** To the app: its registration ("targetId"), or with "isUnregistered" its unregistration. */
    public static final String ACTION_FROM_NNI_REGISTRATION = "com.nhn.nni.intent.REGISTRATION";
    /** To the app: a pushed message. */
    public static final String ACTION_FROM_NNI_MESSAGE = "com.nhn.nni.intent.RECEIVE";
    /** To the apps: an event of the push service ("event", "packageName"). */
    public static final String ACTION_FROM_NNI_EVENT = "com.nhn.nni.intent.EVENT";

    private NNIIntent() {
    }
}
