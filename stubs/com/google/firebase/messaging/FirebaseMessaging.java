/*
 * STAND-IN for Firebase Cloud Messaging's token service, which needs Google services and a
 * configured FirebaseApp (the served FirebaseMessaging.getInstance() fails here). It yields one
 * local registration token per process, through a Task that is already complete and calls its
 * listeners at once. Test class path only: it replaces the served class at run time.
 */
package com.google.firebase.messaging;

import android.app.Activity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import java.util.UUID;
import java.util.concurrent.Executor;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = "local-" + UUID.randomUUID();

    public static synchronized FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() { return new Done<>(token); }

    private static final class Done<T> extends Task<T> {
        private final T result;
        Done(T result) { this.result = result; }
        @Override public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) { l.onSuccess(result); return this; }
        @Override public Task<T> addOnSuccessListener(Activity a, OnSuccessListener<? super T> l) { return addOnSuccessListener(l); }
        @Override public Task<T> addOnSuccessListener(Executor e, OnSuccessListener<? super T> l) { return addOnSuccessListener(l); }
        @Override public Task<T> addOnFailureListener(OnFailureListener l) { return this; }
        @Override public Task<T> addOnFailureListener(Activity a, OnFailureListener l) { return this; }
        @Override public Task<T> addOnFailureListener(Executor e, OnFailureListener l) { return this; }
        @Override public Exception getException() { return null; }
        @Override public T getResult() { return result; }
        @Override public <X extends Throwable> T getResult(Class<X> c) { return result; }
        @Override public boolean isCanceled() { return false; }
        @Override public boolean isComplete() { return true; }
        @Override public boolean isSuccessful() { return true; }
    }
}
