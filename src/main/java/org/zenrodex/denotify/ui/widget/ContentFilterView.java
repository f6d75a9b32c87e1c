/*
 * Shows one ContentFilter as a row with the filter text, a case-sensitivity icon and a remove
 * button. The filter is supplied through setFilter, which stores it and calls invalidate to redraw
 * the label and icon. The button listeners read the filter back through getFilter when clicked, so
 * they act on whatever filter is current. Toggling case sensitivity changes the filter object in
 * place and then tells the FilterChangedListener. The remove button only reports the filter to
 * that listener and leaves removing the row to it.
 */
package org.zenrodex.denotify.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import org.zenrodex.denotify.R;
import org.zenrodex.denotify.model.ContentFilter;
import org.zenrodex.denotify.ui2.ContextExtensionsKt;

public final class ContentFilterView extends RelativeLayout {
    /**
     * Optional, and each callback checks it for null, so events are dropped while no listener is
     * set.
     */
    private FilterChangedListener filterChangedListener;
    /**
     * Null until setFilter is called, and every click handler does nothing while it is null.
     */
    private ContentFilter filter;
    private TextView filterLabel;
    private ImageButton caseSensitiveButton;

    public ContentFilterView(final Context context) {
        super(context);
        // Inflated with attachToRoot true, so the layout's views become children of this view and
        // the findById lookups below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_content_filter, this, true);
        View findViewById = ButterKnife.findById(this, R.id.lbl_content_filter);
        TextView filterLabel = (TextView) findViewById;
        this.filterLabel = filterLabel;
        View findViewById2 = ButterKnife.findById(this, R.id.btn_content_filter_case_sensitive);
        ImageButton caseSensitiveButton = (ImageButton) findViewById2;
        this.caseSensitiveButton = caseSensitiveButton;
        View findViewById3 = ButterKnife.findById(this, R.id.btn_remove_content_filter);
        final ImageButton removeButton = (ImageButton) findViewById3;
        ContentFilter filter = this.filter;
        if (filter != null) {
            this.filterLabel.setText(filter.getFilter());
            this.caseSensitiveButton.setImageDrawable(ContextExtensionsKt.getTintedDrawable(context, filter.getCaseSensitive() ? R.drawable.ic_case_sensitive : R.drawable.ic_case_insensitive, R.color.deep_orange));
        }
        caseSensitiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentFilter filter = getFilter();
                if (filter != null) {
                    // The flag is flipped on the shared ContentFilter object itself, so the
                    // listener receives the already changed filter. For example, a
                    // case-insensitive filter becomes case sensitive, and the icon then switches
                    // to ic_case_sensitive.
                    filter.setCaseSensitive(!filter.getCaseSensitive());
                    FilterChangedListener listener = getFilterChangedListener();
                    if (listener != null) {
                        listener.onFilterChanged(filter);
                    }
                    // The icon is refreshed after the listener returns, from the filter's new
                    // value.
                    ContentFilterView.this.caseSensitiveButton.setImageDrawable(ContextExtensionsKt.getTintedDrawable(context, filter.getCaseSensitive() ? R.drawable.ic_case_sensitive : R.drawable.ic_case_insensitive, R.color.deep_orange));
                }
            }
        });
        caseSensitiveButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ContentFilter filter = getFilter();
                if (filter != null) {
                    // The toast names the current mode, so a long press explains the icon without
                    // changing anything.
                    Toast.makeText(getContext(), ContentFilterView.this.getContext().getString(filter.getCaseSensitive() ? R.string.case_sensitive : R.string.case_insensitive), Toast.LENGTH_SHORT).show();
                }
                // Returning true consumes the long press, so it is not also handled as a click
                // that would toggle the mode.
                return true;
            }
        });
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal is only reported: the row stays in place until the listener takes it
                // out.
                ContentFilter filter = getFilter();
                if (filter != null) {
                    FilterChangedListener listener = getFilterChangedListener();
                    if (listener != null) {
                        listener.onFilterRemoved(filter);
                    }
                }
            }
        });
    }

    public final ContentFilter getFilter() {
        return this.filter;
    }

    public final FilterChangedListener getFilterChangedListener() {
        return this.filterChangedListener;
    }

    @Override
    public void invalidate() {
        TextView textView = this.filterLabel;
        ContentFilter contentFilter = this.filter;
        textView.setText(contentFilter != null ? contentFilter.getFilter() : null);
        ImageButton imageButton = this.caseSensitiveButton;
        Context context = getContext();
        ContentFilter contentFilter2 = this.filter;
        imageButton.setImageDrawable(ContextExtensionsKt.getTintedDrawable(context, (contentFilter2 != null ? contentFilter2.getCaseSensitive() : false) ? R.drawable.ic_case_sensitive : R.drawable.ic_case_insensitive, R.color.icons_main_color));
        super.invalidate();
    }

    public final void setFilter(ContentFilter contentFilter) {
        // Calls invalidate so that the new filter, or an empty row for null, shows at once.
        this.filter = contentFilter;
        invalidate();
    }

    public final void setFilterChangedListener(FilterChangedListener filterChangedListener) {
        this.filterChangedListener = filterChangedListener;
    }

    /**
     * Implemented by the owner of the row, which is responsible for persisting a toggle and for
     * removing the filter.
     */
    public interface FilterChangedListener {
        void onFilterChanged(ContentFilter contentFilter);

        void onFilterRemoved(ContentFilter contentFilter);
    }
}
