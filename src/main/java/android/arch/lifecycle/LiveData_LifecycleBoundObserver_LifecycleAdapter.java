package android.arch.lifecycle;

public class LiveData_LifecycleBoundObserver_LifecycleAdapter implements GenericLifecycleObserver {
    final LiveData.LifecycleBoundObserver observer;

    LiveData_LifecycleBoundObserver_LifecycleAdapter(LiveData.LifecycleBoundObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
            // Forwards every lifecycle event, with its owner, to the bound observer.
            observer.onStateChanged(owner, event);
    }
}
