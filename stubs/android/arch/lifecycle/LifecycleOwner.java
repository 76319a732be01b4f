// Stand-in: support-fragment's FragmentActivity implements this; android.arch.lifecycle is not served here.
package android.arch.lifecycle;

/**
 * Declares no getLifecycle(), unlike the library interface.
 */
public interface LifecycleOwner {
}
