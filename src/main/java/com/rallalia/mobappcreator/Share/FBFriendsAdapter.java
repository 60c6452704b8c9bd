/*
 * Lists Facebook friends as rows of name, rounded profile picture and a checkbox, for choosing who
 * gets an invitation. The adapter holds no selection state of its own: each row asks the
 * FBViewController whether the user is chosen. Each tap calls addUser or removeUser on the
 * controller, so its list stays the single record of the choice.
 */
package com.rallalia.mobappcreator.Share;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainConfig;
import com.facebook.model.GraphUser;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.makeramen.RoundedImageView;
import com.mobappcreator.app_56674_83124.R;

import java.util.List;

public class FBFriendsAdapter extends BaseAdapter {

	FBViewController mContext;
	LayoutInflater li;

	private List<GraphUser> users;
	MainConfig appState;

	public FBFriendsAdapter(FBViewController c, MainConfig appState, List<GraphUser> users) {
		super();
		mContext = c;
		this.appState = appState;
		this.users = users;
		// The controller must also be a Context, since the inflater comes from its system
		// services.
		li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position, not anything tied to the user.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is never reused.
		View v = li.inflate(R.layout.share_module_row, null);
		
		v.setBackgroundColor(Color.WHITE);
		
		final GraphUser user = users.get(position);

		TextView tv = (TextView) v.findViewById(R.id.label);
		tv.setText(user.getName());
		tv.setTextColor(Color.parseColor("#000000"));
		tv.setTextSize(14f);
		
		TextView descTextView = (TextView) v.findViewById(R.id.description);
		descTextView.setVisibility(View.GONE);
		
		//Checked when the friend is already chosen for the invitation
		final ImageView ivCheckBox = (ImageView) v.findViewById(R.id.checkBox);
		// The controller is asked again each time a row is built, so a row that scrolls back into
		// view shows the current choice.
		ivCheckBox.setImageResource(mContext.userExists(user.getId()) ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
		
		RoundedImageView iv = (RoundedImageView) v.findViewById(R.id.logo);
		iv.setPadding(10, 10, 10, 10);
		iv.setCornerRadius(100f);
		// The pixel drawable is shown until the picture at the user's Graph URL has loaded.
		UrlImageViewHelper.setUrlDrawable(iv, "https://graph.facebook.com/" + user.getId() + "/picture", R.drawable.pixel);
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The row is not rebuilt after a tap, so the checkbox image is switched here by
				// hand to match the controller's new state.
				if (mContext.userExists(user.getId())) {
					mContext.removeUser(user.getId(), user.getName());
					ivCheckBox.setImageResource(android.R.drawable.checkbox_off_background);
				} else {
					mContext.addUser(user.getId(), user.getName());
					ivCheckBox.setImageResource(android.R.drawable.checkbox_on_background);
				}
			}
		});

		return v;
	}

}
