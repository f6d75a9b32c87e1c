// Stand-in for the Play-services Tasks base class (Task) that f.java extends; Play services are not served
// by any registry here. f.java needs only its no-arg constructor.
package com.google.android.gms.d;

public abstract class a_2<TResult> {
}
