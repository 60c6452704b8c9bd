/*
 * A BaseAdapter for a horizontal strip of icons, each built from a stored string in `icons` that
 * Utils.loadDrawableFromFile turns into a drawable with the app config. Every icon gets a fixed
 * width of 15% of the screen height, worked out once in the constructor and reused for each row
 * view. getCount follows the list size, and getView inflates the item layout only when there is no
 * view to recycle.
 */
package com.rallalia.mobappcreator.Adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rallalia.mobappcreator.PhotoComposerModule.Utils.Helpers;
import com.rallalia.mobappcreator.Utils;
import com.mobappcreator.app_56674_83124.R;

import java.util.List;

public class HorizontalAdapter extends BaseAdapter {

    private Context context;
    private List<String> icons;
    private int iconWidth;

    public HorizontalAdapter(Context context, List<String> icons) {
        this.context = context;
        this.icons = icons;

        DisplayMetrics metrics = Helpers.getDeviceScreenSize(context);
        // The width comes from the screen height, not its width: with heightPixels 1920, iconWidth
        // is (int)(1920 * 0.15) = 288 px.
        iconWidth = (int) (metrics.heightPixels * 0.15);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled convertView skips inflation; the steps below still run on it, so a reused
            // view gets the icon for its new position.
            convertView = LayoutInflater.from(context).inflate(R.layout.photo_composer_item, null);
        }

        ViewHolder holder = new ViewHolder();

        // Width is the fixed iconWidth while height fills the parent, with a 10 px margin on every
        // side.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(iconWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        llp.leftMargin = 10;
        llp.rightMargin = 10;
        llp.topMargin = 10;
        llp.bottomMargin = 10;
        holder.mIcon = ((ImageView) convertView.findViewById(R.id.textview));
        holder.mIcon.setPadding(5, 5, 5, 5);

        holder.mIcon.setLayoutParams(llp);

        // The drawable is reloaded on every call, including for recycled views, and position must
        // be within icons.size().
        holder.mIcon.setImageDrawable(Utils.loadDrawableFromFile(context, Utils.getAppConfig(context), icons.get(position)));

        return convertView;
    }

    public int getCount() {
        return icons.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    class ViewHolder {
        ImageView mIcon;
    }
}
