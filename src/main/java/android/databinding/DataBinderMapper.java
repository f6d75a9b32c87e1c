package android.databinding;

/**
 * The data-binding compiler writes this class for each app; DataBindingUtil creates one when it loads.
 * The app's bindings are made by their own inflate methods and never through DataBindingUtil's
 * lookups, so the mapper holds only what is read on that path.
 */
public class DataBinderMapper {
    /**
     * Read by ViewDataBinding: from 14 on, a binding is stored under the library's dataBinding tag
     * id, and the layout's own tag is left to the views.
     */
    public static final int TARGET_MIN_SDK = 14;
}
