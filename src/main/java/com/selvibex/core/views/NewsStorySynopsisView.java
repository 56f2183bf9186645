/*
 * Shows the story synopses of one news topic, received as a NewsTopicItem in the intent extras
 * under that class's canonical name. bindData shows the progress bar and fetches the stories on a
 * background thread through RssReader. It sorts them newest first, then returns to the UI thread
 * to swap the views and set the adapter. Tapping a row opens StoryView with that story, and the
 * radio button is enabled for this screen.
 */
package com.selvibex.core.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvibex.core.R;
import com.selvibex.core.ViewHolder;
import com.selvibex.core.api.RssReader;
import com.selvibex.core.entities.NewsTopicItem;
import com.selvibex.core.entities.StorySynopsisItem;
import com.selvibex.core.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class NewsStorySynopsisView extends CommonView {

	private ListView list;
	private ViewGroup listProgressBar;
	
	/**
	 * Assigned on the background thread and read by the click listener on the UI thread; rows
	 * exist to click only after the adapter is set, which follows the assignment.
	 */
	private List<StorySynopsisItem> storyItems;
		
	@Override
	protected int getLayoutId() {
		return R.layout.news_story_synopses_layout;
	}
	
	@Override
	protected void init() {
		try {
			super.init();
			
			// This is the class's own private initViews; CommonView's private initViews has
			// already run inside super.init.
			initViews();
			initListeners();
			bindData();
		} catch (Exception e) {
			showLoadErrorMessage();
		}
	}
	
	@Override
	protected boolean shouldUseRadio() {
		return true;
	}
	
	@Override
	protected String getActivityName() {
		return "new story synopses";
	}
	
	private void initViews() {
		list = (ListView) findViewById(R.id.news_story_synopses_list_view);
		listProgressBar = (ViewGroup) findViewById(R.id.list_progress_bar);
		
		plugListView();
	}	
	
	private void initListeners() {
	}
	
	private void bindData() {
		Bundle b = getIntent().getExtras();
		// With no extras, getExtras returns null and the call throws; init's catch turns that into
		// the load error toast.
		final NewsTopicItem item = (NewsTopicItem) b.get(NewsTopicItem.class.getCanonicalName());
		
		if (item != null) {
			// The first argument of switchViewsVisibility is the view to show and the second the
			// one to hide, so the progress bar replaces the list while loading.
			ViewUtils.switchViewsVisibility(listProgressBar, list);
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					storyItems = RssReader.instance().getStorySynopsesList(item.getRssFeeds());
					// When the reader returns null nothing is posted, so the progress bar stays
					// shown.
					if (storyItems != null) {
						Collections.sort(storyItems, new SortStorySynopsisByDate());
						
						runOnUiThread(new Runnable() {
							public void run() {
								ViewUtils.switchViewsVisibility(list, listProgressBar);
								
			    				list.setAdapter(getAdapter(storyItems));
							}
						});
					}
				}
			}).start();		
		}
	}
	
	private void plugListView() {
        list.setItemsCanFocus(false);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// The index is the row position, which matches the position in the sorted
				// storyItems because the adapter is built from that same list.
				if (index >= 0) {
					StorySynopsisItem item = storyItems.get(index);
					goToStory(item);
				}
            }
   	});
 }
	
	private ArrayAdapter<StorySynopsisItem> getAdapter(final List<StorySynopsisItem> items) {
		return new ArrayAdapter<StorySynopsisItem>(getApplicationContext(), android.R.layout.simple_list_item_1, items) {

			private LayoutInflater mInflater = LayoutInflater.from(NewsStorySynopsisView.this);
			
			@Override
			public int getCount() {
				return items.size();
			}
			
			@Override
			public StorySynopsisItem getItem(int position) {
				return items.get(position);
			}
			
			@Override
			public long getItemId(int i) {
				// Row ids come from the story entities rather than from positions.
				return items.get(i).getId();
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder.NewsStorySynopsisListItem holder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.story_synopses_item, null);
					holder = new ViewHolder.NewsStorySynopsisListItem();
					holder.setTitleView((TextView) convertView.findViewById(R.id.story_title));
					holder.setSynopsisView((TextView) convertView.findViewById(R.id.story_synopsis));
					holder.setDateView((TextView) convertView.findViewById(R.id.date_published));
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder.NewsStorySynopsisListItem) convertView.getTag();
				}
				
				StorySynopsisItem item = items.get(position);
				if (item != null) {
					holder.getTitleView().setText(item.getTitle());
					
					if (item.getSynopsis() != null) {
						// Synopses are HTML and are rendered as styled text; a null synopsis
						// clears the text so a recycled row does not keep the previous story's
						// synopsis.
						holder.getSynopsisView().setText(Html.fromHtml(item.getSynopsis()));
					} else {
						holder.getSynopsisView().setText("");
					}
					
					// A new formatter is built for every row; the date is shown with month, day,
					// 12-hour time and year.
					SimpleDateFormat sdfInput = new SimpleDateFormat(SHORT_DATE_FORMAT_WITH_YEAR);
					Date date = item.getDatePublished();
					if (date != null) {
						holder.getDateView().setText(sdfInput.format(date));	
					} else {
						holder.getDateView().setText("");
					}
				}
				
				return convertView;
			}
		};
	}
	
	private void goToStory(StorySynopsisItem item) {
    	Intent intent = new Intent(getApplicationContext(), StoryView.class);
    	intent.putExtra(StorySynopsisItem.class.getCanonicalName(), item);
    	startActivity(intent);
    }
	
	private class SortStorySynopsisByDate implements Comparator<StorySynopsisItem> {
		@Override
		public int compare(StorySynopsisItem o1, StorySynopsisItem o2) {
			// The order is newest first, with null items and then null dates last. If o1's date is
			// earlier than o2's, date2.compareTo(date1) is positive and o1 sorts after o2. The
			// starting -1 covers the remaining cases where o2 or its date is null, placing o1
			// first.
			int result = -1;
			if (o1 == null && o2 == null) {
				result = 0;
			} else if (o1 == null) {
				result = 1;
			} else {
				if (o2 != null) {
					Date  date1 = o1.getDatePublished();
					Date  date2 = o2.getDatePublished();
					
					if (date1 == null && date2 == null) {
						result = 0;
					} else if (date1 == null) {
						result = 1;
					} else {
						if (date2 != null) {
							result = date2.compareTo(date1);
						}
					}
				}
			}
			return result;
		}
	}
}
