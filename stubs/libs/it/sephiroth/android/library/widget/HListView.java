// Stands in for the HListView library's HListView (it.sephiroth.android.library.widget): a horizontal list
// of an adapter's item views.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends AbsHListView {
	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The list has no header or footer views, so there are no dividers to draw for them. */
	public void setHeaderDividersEnabled(boolean enabled) {
	}

	public void setFooterDividersEnabled(boolean enabled) {
	}

	public void setAdapter(ListAdapter adapter) {
		items.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, items);
			items.addView(item, item.getLayoutParams() != null ? item.getLayoutParams()
					: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		requestLayout();
	}

	/** Makes the item at position the first one in view. */
	public void setSelection(int position) {
		pendingSelection = position;
		requestLayout();
	}
}
