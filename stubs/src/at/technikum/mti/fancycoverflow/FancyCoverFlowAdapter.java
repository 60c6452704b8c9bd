/*
 * Stand-in for the FancyCoverFlow library (at.technikum.mti.fancycoverflow): only the members this
 * app calls. Subclasses make the item views; the adapter wraps each in the view that draws the
 * reflection and saturation the FancyCoverFlow asks for.
 */
package at.technikum.mti.fancycoverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class FancyCoverFlowAdapter extends BaseAdapter {

	@Override
	public final View getView(int position, View reusableView, ViewGroup parent) {
		FancyCoverFlowItemWrapper wrapper;
		View wrappedView = null;
		if (reusableView instanceof FancyCoverFlowItemWrapper) {
			wrapper = (FancyCoverFlowItemWrapper) reusableView;
			wrappedView = wrapper.getChildAt(0);
			wrapper.removeAllViews();
		} else {
			wrapper = new FancyCoverFlowItemWrapper(parent.getContext());
		}

		wrappedView = getCoverFlowItem(position, wrappedView, parent);

		if (parent instanceof FancyCoverFlow) {
			FancyCoverFlow coverFlow = (FancyCoverFlow) parent;
			wrapper.setReflectionEnabled(coverFlow.isReflectionEnabled());
			wrapper.setReflectionRatio(coverFlow.getReflectionRatio());
			wrapper.setReflectionGap(coverFlow.getReflectionGap());
		}
		wrapper.addView(wrappedView);
		return wrapper;
	}

	public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);
}
