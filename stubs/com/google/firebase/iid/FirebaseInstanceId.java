// Stand-in for Firebase's FirebaseInstanceId: the push token is made on the device (a random
// UUID) once per process and handed out through a real Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // The task is already complete here, while the Firebase task may finish later.
        return Tasks.forResult(() -> token);
    }
}
