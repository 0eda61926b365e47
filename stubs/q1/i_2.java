// Stand-in for the obfuscated tasks Task q1.i_2 (obfuscated library not available): wraps the served
// com.google.android.gms.tasks.Task.
package q1;

import android.app.Activity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public final class i_2<T> {
    private final Task<T> task;

    public i_2(Task<T> task) {
        this.task = task;
    }

    /** addOnSuccessListener legato all'activity: il listener gira sul main thread */
    public i_2<T> h(Activity activity, final e_2<? super T> listener) {
        task.addOnSuccessListener(activity, new OnSuccessListener<T>() {
            @Override
            public void onSuccess(T result) {
                listener.a(result);
            }
        });
        return this;
    }
}
