/*
 * Holds references to the Android views of different kinds of list rows, one small static class
 * per row kind, so the views can be stored once and read back later. Each class has only private
 * fields with a matching getter and setter. Nothing is checked or copied, and every field stays
 * null until its setter is called. The classes share no state with each other or with the outer
 * class.
 */
package com.selvibex.core;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
	
	/**
	 * Row with a title, an image, an info text and a creation-time text.
	 */
	public static class TwitterListItem {
		private TextView titleView;
		private ImageView imageView;
		private TextView infoView;
		private TextView createdAtView;

		public TextView getTitleView() {
			return titleView;
		}

		public void setTitleView(TextView titleView) {
			this.titleView = titleView;
		}

		public ImageView getImageView() {
			return imageView;
		}

		public void setImageView(ImageView imageView) {
			this.imageView = imageView;
		}

		public TextView getInfoView() {
			return infoView;
		}

		public void setInfoView(TextView infoView) {
			this.infoView = infoView;
		}

		/**
		 * This getter and setCreateAtView are the only access to the createdAtView field, despite
		 * the shorter name.
		 */
		public TextView getCreateAtView() {
			return createdAtView;
		}

		public void setCreateAtView(TextView createAtView) {
			this.createdAtView = createAtView;
		}
	}

	/**
	 * Holds the unblock button only as a reference; this class attaches no listener to it.
	 */
	public static class BlockedUserItem {
		private TextView titleView;
		private Button unblockButton;

		public TextView getTitleView() {
			return titleView;
		}

		public void setTitleView(TextView titleView) {
			this.titleView = titleView;
		}

		public Button getUnblockButton() {
			return unblockButton;
		}

		public void setUnblockButton(Button unblockButton) {
			this.unblockButton = unblockButton;
		}

	}

	/**
	 * Row made of a single label view.
	 */
	public static class NewsTopicListItem {
		private TextView newsTopicLabel;

		public TextView getNewsTopicLabel() {
			return newsTopicLabel;
		}

		public void setNewsTopicLabel(TextView newsTopicLabel) {
			this.newsTopicLabel = newsTopicLabel;
		}

	}

	/**
	 * Row with a title, a synopsis and a date text.
	 */
	public static class NewsStorySynopsisListItem {
		private TextView titleView;
		private TextView synopsisView;
		private TextView dateView;

		public TextView getTitleView() {
			return titleView;
		}

		public void setTitleView(TextView titleView) {
			this.titleView = titleView;
		}

		public TextView getSynopsisView() {
			return synopsisView;
		}

		public void setSynopsisView(TextView synopsisView) {
			this.synopsisView = synopsisView;
		}

		public TextView getDateView() {
			return dateView;
		}

		public void setDateView(TextView dateView) {
			this.dateView = dateView;
		}

	}

	/**
	 * Row with a name text and an online-time text.
	 */
	public static class FriendListItem {
		private TextView nameView;
		private TextView onlineTimeView;

		public TextView getNameView() {
			return nameView;
		}

		public void setNameView(TextView nameView) {
			this.nameView = nameView;
		}

		public TextView getOnlineTimeView() {
			return onlineTimeView;
		}

		public void setOnlineTimeView(TextView onlineTimeView) {
			this.onlineTimeView = onlineTimeView;
		}
	}

	public static class HostListItem {
		private TextView hostLabel;
		private ImageView imageView;
		
		public TextView getHostLabel() {
			return hostLabel;
		}

		public void setHostLabel(TextView hostLabel) {
			this.hostLabel = hostLabel;
		}

		/**
		 * getImage and setImage are the accessors for the imageView field.
		 */
		public ImageView getImage()
		{
			return this.imageView;
		}

		public void setImage(ImageView imageView)
		{
			this.imageView = imageView;
		}
	}
}
