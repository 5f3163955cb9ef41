// Stand-in for Google Play services' Tasks: waits for a task (the stand-in's tasks are complete).
package com.google.android.gms.tasks;

import java.util.concurrent.TimeUnit;

public final class Tasks {
    public static <T> T await(Task<T> task, long timeout, TimeUnit unit) {
        return task.getResult();
    }
}
