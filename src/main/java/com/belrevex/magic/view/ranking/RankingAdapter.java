/*
 * Binds RankingInfo rows to ranking_list_item views for a ListView. Each row shows the rank as
 * text or a medal, plus the nickname, step count, avatar and a background that marks one
 * highlighted row. getView reuses rows through ViewHolder tags. Avatars come from an
 * AsyncImageLoader, and its imageLoaded callback finds the target ImageView in the owning ListView
 * by the path stored as that view's tag. The data list is held by reference, so callers that
 * change it must call notifyDataSetChanged.
 */
package com.belrevex.magic.view.ranking;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.model.RankingInfo;
import com.belrevex.magic.util.AsyncImageLoader;

import java.util.List;

/**
 * 排行列表数据转换适配器
 * 
 */
public class RankingAdapter extends BaseAdapter implements AsyncImageLoader.ImageCallback {

	private Context context;
	private LayoutInflater inflater = null;
	/**
	 * Kept by reference, so getCount and getItem always read the caller's current list.
	 */
	private List<RankingInfo> data;
	/**
	 * Index into data whose row gets the self background; -1 matches no position, so every row
	 * uses the other background.
	 */
	private int highlightPosition = -1; // 高亮行
	/**
	 * Holder of the row most recently bound in getView; it is reassigned on every call.
	 */
	private ViewHolder holder;
	/**
	 * Searched by tag in imageLoaded to find the avatar view for a delivered image.
	 */
	private ListView listView;
	private AsyncImageLoader imageLoader;

	public RankingAdapter(Context c, List<RankingInfo> data, ListView listView) {
		context = c;
		inflater = LayoutInflater.from(context);
		this.data = data;
		this.listView = listView;
		imageLoader = new AsyncImageLoader(this);
	}

	/** 设置高亮行 */
	public void setHighlightPosition(int position) {
		highlightPosition = position;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflation and findViewById run only for new rows; recycled rows carry their holder as
		// the view tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ranking_list_item, null);
			holder = new ViewHolder();
			holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rLayout);
			holder.orderText = (TextView) convertView.findViewById(R.id.orderTextView);
			holder.medalImage = (ImageView) convertView.findViewById(R.id.medalImageView);
			holder.headImage = (ImageView) convertView.findViewById(R.id.headImageView);
			holder.nickNameText = (TextView) convertView.findViewById(R.id.nickNameTextView);
			holder.stepsText = (TextView) convertView.findViewById(R.id.stepsTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		RankingInfo rankingInfo = data.get(position);
		// Orders 4 to 1000 show the number as text, so 57 shows "57"; every other order takes the
		// medal branch.
		if (rankingInfo.getOrder() > 3 && rankingInfo.getOrder() <= 1000) {
			holder.orderText.setVisibility(View.VISIBLE);
			holder.medalImage.setVisibility(View.GONE);
			holder.orderText.setText(String.valueOf(rankingInfo.getOrder()));
		} else {
			holder.orderText.setVisibility(View.GONE);
			holder.medalImage.setVisibility(View.VISIBLE);
			// Only orders above 1000 reach this check, because 1000 itself takes the text branch.
			// Of the rest, 1 is gold, 2 is silver, and 3 or anything below 1 falls through to
			// bronze.
			if (rankingInfo.getOrder() >= 1000) { // 达不到进入排行榜要求
				holder.medalImage.setImageResource(R.drawable.rank_medal_1000);
			} else if (rankingInfo.getOrder() == 1)
				holder.medalImage.setImageResource(R.drawable.rank_medal_gold);
			else if (rankingInfo.getOrder() == 2)
				holder.medalImage.setImageResource(R.drawable.rank_medal_sliver);
			else
				holder.medalImage.setImageResource(R.drawable.rank_medal_bronze);
		}
		holder.nickNameText.setText(rankingInfo.getNickName());
		int steps = rankingInfo.getSteps();
		// The step count is followed by a fixed one-character suffix.
		holder.stepsText.setText(String.valueOf(steps) + "\u6b65");
		// 加载头像图
		holder.headImage.setTag(rankingInfo.getHeadImagePath());
		// imageLoaded uses the path set as the tag just above as its key. A recycled row gets the
		// new path, so a late image for its old path no longer finds it.
		loadHeadImage(rankingInfo.getHeadImagePath(), holder.headImage);
		// 设置背景
		if (highlightPosition == position) {
			holder.rowLayout.setBackgroundResource(R.drawable.rank_cell_bg_self);
		} else {
			holder.rowLayout.setBackgroundResource(R.drawable.rank_cell_bg_other);
		}
		return convertView;
	}

	/** 加载头像 */
	private void loadHeadImage(String headImagePath, ImageView imageView) {
		// A null result means no drawable yet, so the default avatar stays until imageLoaded
		// supplies one.
		Drawable cachedImage = imageLoader.loadDrawable(headImagePath);
		if (cachedImage == null) {
			imageView.setImageResource(R.drawable.avatar_default);
		} else {
			imageView.setImageDrawable(cachedImage);
		}
	}

	@Override
	public void imageLoaded(Drawable imageDrawable, String imageUrl) {
		// Returns null when no row in the list currently carries this path, for example after it
		// has scrolled away; the image is then dropped.
		ImageView imageView = (ImageView) listView.findViewWithTag(imageUrl);
		if (imageView != null && imageDrawable != null) {
			imageView.setImageDrawable(imageDrawable);
		}
	}

	/**
	 * Caches a row's child views so getView can skip findViewById on recycled rows.
	 */
	class ViewHolder {
		RelativeLayout rowLayout;
		TextView orderText;
		ImageView medalImage;
		ImageView headImage;
		TextView nickNameText;
		TextView stepsText;
	}
}
