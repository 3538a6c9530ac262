/*
 * Shows a list of offline packages, one row per OfflinePackage, with its type icon and name, its
 * size and its download state. The constructor fills two lookup maps keyed by the type codes 1 to
 * 5 written as strings. getView reuses a row's OfflinePackageViewHolder from the view tag. It then
 * sizes the progress cover to the downloaded fraction of the back bar's width and shows either the
 * not-downloaded block or the downloading block, depending on the package state.
 */
package com.belrevex.magic.view.personalTraining;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.model.personalTraining.OfflinePackage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 离线包列表adapter
 * 
 */
public class OfflinePackageAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<OfflinePackage> packages;		// 数据源
	private Map<String, String> planNames;		// 离线包类型-离线包名称列表
	private Map<String, Integer> planIcons;		// 离线包类型-离线包icon

	/**
	 * context is assigned before loadNames runs because loadNames reads string resources through
	 * it.
	 */
	public OfflinePackageAdapter(Context context, List<OfflinePackage> packages) {
		this.context = context;
		this.packages = packages;
		inflater = LayoutInflater.from(context);
		loadNames();
		loadIcons();
	}
	
	/**
	 * Keys are String.valueOf of 1 to 5, so a lookup must use the same string form, as getView
	 * does with String.valueOf(pkg.getType()).
	 */
	private void loadIcons() {
		planIcons = new HashMap<String, Integer>();
		planIcons.put(String.valueOf(1), R.drawable.icon_pt_fatloss);
		planIcons.put(String.valueOf(2), R.drawable.icon_pt_shapeup);
		planIcons.put(String.valueOf(3), R.drawable.icon_pt_gainer);
		planIcons.put(String.valueOf(4), R.drawable.icon_pt_enhance);
		planIcons.put(String.valueOf(5), R.drawable.icon_pt_office);
	}

	/**
	 * Uses the same keys as loadIcons; type 5 maps to the pt_plan_office1 string.
	 */
	private void loadNames() {
		planNames = new HashMap<String, String>();
		planNames.put(String.valueOf(1), context.getString(R.string.pt_plan_fatloss));
		planNames.put(String.valueOf(2), context.getString(R.string.pt_plan_shapeup));
		planNames.put(String.valueOf(3), context.getString(R.string.pt_plan_gainer));
		planNames.put(String.valueOf(4), context.getString(R.string.pt_plan_enhance));
		planNames.put(String.valueOf(5), context.getString(R.string.pt_plan_office1));
	}
	
	public int getCount() {
		return packages.size();
	}

	public Object getItem(int position) {
		return packages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		OfflinePackage pkg = packages.get(position);
		// The cast applies to the current size before the division, so whole-number sizes give a
		// fraction instead of 0; for example, 30 of 120 gives 0.25.
		float percent = (float)pkg.getCurrentSize()/pkg.getSize();
		OfflinePackageViewHolder holder = null;

		// A new row is inflated without a parent, and its child views are looked up once and
		// cached in the holder stored as the tag.
		if (convertView == null) {
			holder = new OfflinePackageViewHolder();
			convertView = inflater
					.inflate(R.layout.pt_plan_download_item, null);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.icon);
			holder.nameNotDownloaded = (TextView) convertView
					.findViewById(R.id.name_not_downloaded);
			holder.nameDownloading = (TextView) convertView
					.findViewById(R.id.name_downloading);
			holder.sizeNotDownloaded = (TextView) convertView
					.findViewById(R.id.size_not_downloaded);
			holder.sizeDownloading = (TextView) convertView
					.findViewById(R.id.size_downloading);
			holder.downloadingContent = (LinearLayout) convertView
					.findViewById(R.id.content_downloading);
			holder.notDownloadedContent = (LinearLayout) convertView
					.findViewById(R.id.content_not_downloaded);
			holder.progressBack = (ImageView) convertView
					.findViewById(R.id.progress_back);
			holder.progressCover = (ImageView) convertView
					.findViewById(R.id.progress_cover);
			holder.tip = (TextView) convertView
					.findViewById(R.id.tip);
			holder.operation = (ImageView) convertView
					.findViewById(R.id.operation);
			convertView.setTag(holder);
		} else {
			// A recycled row brings its holder back through the tag, so no lookups are repeated.
			holder = (OfflinePackageViewHolder) convertView.getTag();
		}

		// planIcons.get returns null for a type outside 1 to 5, so such a type clears the icon.
		String pkgtype = String.valueOf(pkg.getType());
		Integer pkgicon = planIcons.get(pkgtype);
		holder.icon.setImageResource(pkgicon != null ? pkgicon : 0);
		String pkgname = planNames.get(pkgtype);
		holder.nameNotDownloaded.setText(pkgname);
		holder.nameDownloading.setText(pkgname);
		String pkgsize = pkg.getSizeStr();
		holder.sizeNotDownloaded.setText(pkgsize);
		holder.sizeDownloading.setText(pkgsize);
		// The back bar's width from its layout params is the full-bar length. With a width of 200
		// and a percent of 0.25, the cover below becomes 50 wide, and the int cast truncates any
		// fraction.
		int progressWidth = ((RelativeLayout.LayoutParams)holder.progressBack.getLayoutParams()).width;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.progressCover.getLayoutParams();
		params.width = (int)(progressWidth*percent);
		holder.progressCover.setLayoutParams(params);
		// State 3 hides the progress bars and the operation icon; they are made visible here first
		// so a recycled row shows them again in the other states.
		holder.progressBack.setVisibility(View.VISIBLE);
		holder.progressCover.setVisibility(View.VISIBLE);
		holder.operation.setVisibility(View.VISIBLE);
		// Only states 0 to 3 set the two content blocks, so any other state keeps whatever a
		// recycled row showed before.
		switch(pkg.getState()){		// 0: 未下载, 1: 下载中, 2: 已暂停, 3: 已下载
			case 0:
				holder.notDownloadedContent.setVisibility(View.VISIBLE);
				holder.downloadingContent.setVisibility(View.INVISIBLE);
				holder.operation.setImageResource(R.drawable.pt_download_icon_blue);
				holder.sizeDownloading.setVisibility(View.INVISIBLE);
				break;
			case 1:
				holder.notDownloadedContent.setVisibility(View.INVISIBLE);
				holder.downloadingContent.setVisibility(View.VISIBLE);
				// The percent is truncated to a whole number, so 0.256 shows as 25%.
				holder.tip.setText(context.getString(R.string.pt_download_downloading)+(int)(percent*100)+"%");
				holder.operation.setImageResource(R.drawable.pt_download_icon_pause);
				holder.sizeDownloading.setVisibility(View.VISIBLE);
				break;
			case 2:
				holder.notDownloadedContent.setVisibility(View.INVISIBLE);
				holder.downloadingContent.setVisibility(View.VISIBLE);
				// Each pause reason prefixes its own string to the percent, and Html.fromHtml lets
				// those strings carry markup. A reason other than 0, 1 or 2 leaves the tip text
				// from the previous binding.
				switch(pkg.getPauseReason()){
				case 0:	// 用户暂停
					holder.tip.setText(Html.fromHtml(context.getString(R.string.pt_download_pause_by_user)+" "+(int)(percent*100)+"%"));
					break;
				case 1:
					holder.tip.setText(Html.fromHtml(context.getString(R.string.pt_download_pause_not_wifi)+" "+(int)(percent*100)+"%"));	// 网络非WIFI
					break;
				case 2:
					holder.tip.setText(Html.fromHtml(context.getString(R.string.pt_download_pause_network_error)+" "+(int)(percent*100)+"%"));	// 网络异常
					break;
				}
				// A paused package shows the same blue download icon as one not downloaded yet.
				holder.operation.setImageResource(R.drawable.pt_download_icon_blue);
				holder.sizeDownloading.setVisibility(View.VISIBLE);
				break;
			// A downloaded package keeps the downloading block visible but shows only the finished
			// tip and the size, with no bar and no operation icon.
			case 3:
				holder.notDownloadedContent.setVisibility(View.INVISIBLE);
				holder.downloadingContent.setVisibility(View.VISIBLE);
				holder.progressBack.setVisibility(View.INVISIBLE);
				holder.progressCover.setVisibility(View.INVISIBLE);
				holder.tip.setText(context.getString(R.string.pt_download_downloaded));
				holder.operation.setVisibility(View.INVISIBLE);
				holder.sizeDownloading.setVisibility(View.VISIBLE);
				break;
		}

		return convertView;
	}

	/**
	 * Holds the row's child views so that getView can rebind a recycled row without calling
	 * findViewById again.
	 */
	final class OfflinePackageViewHolder {
		ImageView icon;
		TextView nameNotDownloaded;
		TextView nameDownloading;
		TextView sizeNotDownloaded;
		TextView sizeDownloading;
		LinearLayout notDownloadedContent;
		LinearLayout downloadingContent;
		ImageView progressBack;
		ImageView progressCover;
		TextView tip;
		ImageView operation;
	}
}
