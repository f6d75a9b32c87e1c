// Stand-in for the Play-services Tasks listener queue that f.java notifies when a task completes; Play
// services are not served by any registry here. Nothing registers listeners, so there is nothing to notify.
package com.google.android.gms.d;

final class e<TResult> {
    void a(a_2<TResult> task) {
    }
}
