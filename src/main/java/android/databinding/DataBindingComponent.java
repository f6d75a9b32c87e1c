package android.databinding;

/**
 * The data-binding compiler writes this interface for each app. No binding adapter of this app
 * needs an instance, so it is empty.
 */
public interface DataBindingComponent {
}
