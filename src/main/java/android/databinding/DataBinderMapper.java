package android.databinding;

import android.view.View;

import org.zenrodex.denotify.R;
import org.zenrodex.denotify.databinding.AppItemBinding;
import org.zenrodex.denotify.databinding.BlockTypeItemBinding;
import org.zenrodex.denotify.databinding.LedColorItemBinding;
import org.zenrodex.denotify.databinding.NotificationItemBinding;
import org.zenrodex.denotify.databinding.SimpleAppItemBinding;
import org.zenrodex.denotify.databinding.WifiItemBinding;

/**
 * The data-binding compiler writes this class for each app; DataBindingUtil creates one and asks it
 * which binding class belongs to a layout. It knows the app's six binding layouts.
 */
public class DataBinderMapper {
    /**
     * Read by ViewDataBinding: from 14 on, a binding is stored under the library's dataBinding tag
     * id, and the layout's own tag is left to the views.
     */
    public static final int TARGET_MIN_SDK = 14;

    /**
     * Binds the root view of an inflated layout, or returns null when the layout has no binding.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.list_item_apps) {
            return AppItemBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.list_item_apps_simple) {
            return SimpleAppItemBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.list_item_notifications) {
            return NotificationItemBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.list_item_led_color) {
            return LedColorItemBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.list_item_wifi_network) {
            return WifiItemBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.list_item_block_type) {
            return BlockTypeItemBinding.bind(view, bindingComponent);
        }
        return null;
    }

    /**
     * Only merge layouts have several root views, and the app has none.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * Maps a root view's tag ("layout/name_0") to its layout id, or 0 when it is no binding layout.
     */
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/list_item_apps_0":
                return R.layout.list_item_apps;
            case "layout/list_item_apps_simple_0":
                return R.layout.list_item_apps_simple;
            case "layout/list_item_notifications_0":
                return R.layout.list_item_notifications;
            case "layout/list_item_led_color_0":
                return R.layout.list_item_led_color;
            case "layout/list_item_wifi_network_0":
                return R.layout.list_item_wifi_network;
            case "layout/list_item_block_type_0":
                return R.layout.list_item_block_type;
        }
        return 0;
    }

    /**
     * The names of the variable ids the bindings pass to notifyPropertyChanged (0 is "all").
     */
    private static final String[] BR_NAMES = {
        "_all", "app", "notification", "blockType", "ledColor", "name", "ssid"
    };

    public String convertBrIdToString(int id) {
        if (id < 0 || id >= BR_NAMES.length) {
            return null;
        }
        return BR_NAMES[id];
    }
}
