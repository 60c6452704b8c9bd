/*
 * Shows one page of event messages from a single app section in a pull-to-refresh list, with an
 * optional clickable header and footer image taken from that section's configuration. Page 0 lists
 * messages whose extras lack "-expired-" and page 1 those that contain it. The same filter decides
 * both which rows are drawn and which message a tapped row opens. The fragment gets page, section
 * position and messages from newInstance, which puts them in fields and in the arguments that
 * onCreateView falls back on after recreation. Tapping a row packs the chosen message into extras
 * for DetailActivity, and pulling the list runs GetDataTask, which asks the hosting
 * EventViewController to reload its messages off the main thread.
 */
package com.rallalia.mobappcreator.EventModule;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.rallalia.mobappcreator.DetailActivity;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;

import java.util.ArrayList;
import java.util.List;

import org.developerworks.android.Message;

public  final class EventFragment extends Fragment
{

	/**
	 * Selects which messages show: 0 for those whose extras lack "-expired-", 1 for those
	 * containing it; any other value gives an empty list.
	 */
	private int page;
	/**
	 * Index into the configured sections list; picks the header, footer and their links.
	 */
	private int section_pos;
	private Context context;
	private MainConfig appState;
	/**
	 * The caller's list as passed to newInstance, or after recreation the copy stored in the
	 * arguments; used both to build rows and to resolve taps.
	 */
	private List<Message> messages;
	private JSONConfig config;
	private Resources r;
	private JSONSections section;
	/**
	 * Sets the fields for the first onCreateView and mirrors the same values into the arguments
	 * bundle, the messages as a new ArrayList so they can be stored as a Serializable.
	 */
	public static EventFragment newInstance(int pos, int section_pos, List<Message> messages)
	{
		EventFragment pageFragment = new EventFragment();
		pageFragment.page = pos;
		pageFragment.section_pos = section_pos;
		pageFragment.messages = messages;
		Bundle args = new Bundle();
		args.putInt("page", pos);
		args.putInt("section_pos", section_pos);
		args.putSerializable("messages", new ArrayList<Message>(messages));
		pageFragment.setArguments(args);
		return pageFragment;
	}


	PullToRefreshListView mListView;
	private EventViewAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		
		/*load the app configuration */    
		
		if (messages == null) {
			// recreated by the system: the factory's values come back from the arguments
			page = getArguments().getInt("page");
			section_pos = getArguments().getInt("section_pos");
			messages = (List<Message>) getArguments().getSerializable("messages");
		}
   	 context = getActivity();
       appState = Utils.getAppConfig(context);
       r = context.getResources();
       
       // section_pos must lie within the configured sections list.
       section = appState.getWs().getSections().get(section_pos);
       config = appState.getWs().getConfig();
		
		View mainView = inflater.inflate(R.layout.tvc_header_footer, container, false);
		
		mListView = (PullToRefreshListView) mainView.findViewById(R.id.pull_refresh_list);
		
		
		 
		// No divider between rows; row edges come only from the stroked backgrounds set in
		// EventViewAdapter.
		mListView.getRefreshableView().setDivider(null);
		if ((section.getHeader()!=null) && (!section.getHeader().equals("")))
		{
			ImageView headerImage = (ImageView) mainView.findViewById(R.id.header_img);
			// The configured height is a dp string converted to pixels for the screen density,
			// e.g. "50" at density 2.0 gives 100 px, truncated by the int cast; a non-numeric
			// value makes Float.parseFloat throw.
			headerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(section.getHeaderHeight()), r.getDisplayMetrics());
			// Loads the header from the URL built by Utils.makeImageURL, showing the pixel
			// drawable until the image arrives.
			UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, section.getHeader(),1, section_pos), R.drawable.pixel);
			if ((section.getHeaderLink()!=null) && (!section.getHeaderLink().equals("")))
			{
				headerImage.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						if(section.getHeaderLink().startsWith("youtube:"))
						{
							//build up the URL based on the YouTube Specification
							String[] separated =  section.getHeaderLink().split(":");
							// The id is the text after the first colon, e.g. "youtube:abc123"
							// gives "abc123"; the link needs text after the colon or index 1 does
							// not exist.
							String videoID = separated[1];
							String url = "ytv://" + videoID;
							Intent lVideoIntent = new Intent(null, Uri.parse(url), getActivity(), OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						}
						else if (section.getHeaderLink().startsWith("mobileapp://"))
						{
							
							Intent intent= new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(section.getHeaderLink()));
							try
							{
								// For menu types "0", "4" and "24" the target is started with
								// CLEAR_TOP and this activity is finished without a transition
								// animation; other menu types just start it on top.
								if ((config.getMenuType().equals("0"))|| (config.getMenuType().equals("4")) || (config.getMenuType().equals("24")))
								{
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									getActivity().overridePendingTransition(0, 0);
									getActivity().finish();
								}
								else
								{
									startActivity(intent);
								}
								
							}
							catch (ActivityNotFoundException e)
							{
								//do nothing
							}
						}
						else
						{
							// The link reaches WebBrowserView through the "html_url" extra.
							Intent i = new Intent(getActivity(), WebBrowserView.class);
							Bundle bundle = new Bundle();
				            bundle.putString("html_url", section.getHeaderLink()); 
				            i.putExtras(bundle);
				            startActivity(i);
				            
						}
					}
				});
	
		}

		}
		
		// The footer uses the same rules as the header: dp height from the section, image through
		// Utils.makeImageURL, and the same three link prefixes.
		if ((section.getFooter()!=null) && (!section.getFooter().equals("")))
		{
			ImageView footerImage = (ImageView) mainView.findViewById(R.id.footer_img);
			
			footerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(section.getFooterHeight()), r.getDisplayMetrics());
			UrlImageViewHelper.setUrlDrawable(footerImage, Utils.makeImageURL(appState, section.getFooter(),1, section_pos), R.drawable.pixel);
		if ((section.getFooterLink()!=null) && (!section.getFooterLink().equals("")))

			{
			footerImage.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if(section.getFooterLink().startsWith("youtube:"))
					{
						//build up the URL based on the YouTube Specification
						String[] separated =  section.getFooterLink().split(":");
						String videoID = separated[1];
						String url = "ytv://" + videoID;
						Intent lVideoIntent = new Intent(null, Uri.parse(url), getActivity(), OpenYouTubePlayerActivity.class);
						startActivity(lVideoIntent);
						
					}
					else if (section.getFooterLink().startsWith("mobileapp://") )
					{
						
						Intent intent= new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(section.getFooterLink()));
						
						try
						{
							if ((config.getMenuType().equals("0")) || (config.getMenuType().equals("4")) || (config.getMenuType().equals("24")))
							{
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								getActivity().overridePendingTransition(0, 0);
								getActivity().finish();
							}
							else
							{
								startActivity(intent);
							}
							
						}
						catch (ActivityNotFoundException e)
						{
							//do nothing
						}
					}
					else
					{
						Intent i = new Intent(getActivity(), WebBrowserView.class);
						Bundle bundle = new Bundle();
			            bundle.putString("html_url", section.getFooterLink()); 
			            i.putExtras(bundle);
			            startActivity(i);
					}
				}
			});
			}
		}
		
		// A tapped row is resolved back to its message by walking the full list with the same
		// expired filter used when the rows were built.
		mListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			

			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				String title = "";
				String html_data = "";
				String date = "";
				String extras ="";
				String guid="";
				String lat="";
				String lng="";
				String address="";
				String img_url="";	
				// The counter starts at 1, so list position 1 is the first message passing the
				// page filter; e.g. page 0 with messages [expired A, B, C] and position 2 skips A,
				// counts B as 1 and selects C. If nothing matches, the detail screen gets empty
				// strings.
				int i = 1;
				for (Message msg : messages) { 
					if((page == 0) && (!msg.getExtras().contains("-expired-")))
					{
					    if(i ==  position)
					    {
					    	title = msg.getTitle();
							html_data = msg.getDescription();
							date = msg.getDate();
							extras= msg.getExtras();
							guid= msg.getGuid();
							lat=msg.getLat();
							lng=msg.getLng();
							address=msg.getAddress();
							img_url = msg.getMediaContent(); 
							break;
					    }
					    else
					    {
					    	i=i+1;
					    }
					}
					// Mirrors the page 0 branch for expired messages; for a given page only one of
					// the two branches can run.
					if((page==1) && (msg.getExtras().contains("-expired-")))
					{
						 if(i !=  position)
						    {
							i=i+1;
							continue;
						    }
						    else
						    {
								title = msg.getTitle();
								html_data = msg.getDescription();
								date = msg.getDate();
								extras= msg.getExtras();
								guid= msg.getGuid();
								lat=msg.getLat();
								lng=msg.getLng();
								address=msg.getAddress();
								img_url = msg.getMediaContent(); 
								break;
						    }
					}
				}
				
					
				// DetailActivity receives the message fields with isEvent set to true; the map
				// fields go as one-element lists holding this event's location and title.
				Bundle b = new Bundle();    
				b.putString("html_data", html_data);
				b.putString("title", title);
				b.putInt("section_pos", section_pos);
				b.putString("date", date);
				b.putString("extras",extras);
				b.putBoolean("isEvent", true);
				b.putString("guid", guid);
				b.putString("img_url", img_url);
				
				ArrayList<String> map_data_lng = new ArrayList<String>(1);
				ArrayList<String> map_data_lat = new ArrayList<String>(1);
				ArrayList<String> map_data_address = new ArrayList<String>(1);
				ArrayList<String> map_data_title = new ArrayList<String>(1);
				
				map_data_lng.add(lng);
				map_data_lat.add(lat);
				map_data_address.add(address);
				map_data_title.add(title);
				
				b.putStringArrayList("map_data_address", map_data_address);
				b.putStringArrayList("map_data_lng", map_data_lng);
				b.putStringArrayList("map_data_lat", map_data_lat);
				b.putStringArrayList("map_data_title", map_data_title);
				
			
				Intent myIntent = new Intent(getActivity(),DetailActivity.class);
				myIntent.putExtras(b);
			    startActivity(myIntent);
			}
		});
		
		// Stamps the label with the current date and time before starting the reload.
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			
				// Do work to refresh the list here.
				mListView.setLastUpdatedLabel(DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), 
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
				new GetDataTask().execute();
				
			}});
        // Each row is {title, date, extras, plain-text description, thumbnail}; EventViewAdapter
        // reads indices 0 to 3 by position.
        ArrayList<String[]> titles = new ArrayList<String[]>();
	    for (Message msg : messages)  
	    {   
	    	// The non-greedy pattern removes each <img ...> tag up to its first closing bracket
	    	// before Html.fromHtml turns the rest into plain text.
	    	String[] f = {msg.getTitle(), msg.getDate(),msg.getExtras(),  Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", "")).toString(),msg.getMediaThumb()};
	    	if((page==1) && (msg.getExtras().contains("-expired-")))
	    	{
	    		titles.add(f);
	    	}
	    	if((page==0) && (!msg.getExtras().contains("-expired-")))
	    	{
	    	titles.add(f);
	    	}
        } 
        // Rows keep the messages' order, which the item click handler depends on when it counts
        // positions.
        mAdapter = new EventViewAdapter(getActivity(), titles);
		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.getRefreshableView().setScrollingCacheEnabled(false);
		return mainView;
	}
	
	/**
	 * The host activity must be an EventViewController, or the field initializer's cast fails when
	 * the task is created.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Captured on the main thread when the task is built, so doInBackground uses this
		 * reference instead of calling getActivity on the worker thread.
		 */
		private final EventViewController activity = (EventViewController) getActivity();

        @Override
        protected Void doInBackground(Void... params) {
	       
	        //update the messages
	        activity.refreshMessages();
	        
            return null;
            
        }

        @Override
        protected void onPostExecute(Void parms) {
            // the screen was left meanwhile: nothing to show it on
            if (getActivity() == null)
                return;
            ((EventViewController)getActivity()).refreshAdapter();
			mAdapter.notifyDataSetChanged();
			
            // Call onRefreshComplete when the list has been refreshed.
            mListView.onRefreshComplete();

            super.onPostExecute(parms);
        }
    }



}
