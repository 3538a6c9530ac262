/*
 * Turns monthly lists of sport records into one flat list for a ListView, where each month's
 * summary row comes just before that month's records. Each addMonthSummary call adds the records
 * to the end, totals their distance and duration, inserts the summary row at the index where that
 * month began, and then refreshes the list. getView inflates one of two layouts by row type and
 * fills a cached view holder. getItemViewType and getViewTypeCount let the ListView hand back only
 * recycled views of the matching layout. The date and number formatters are shared by the summary
 * and record rows.
 */
package com.belrevex.magic.view.personalSport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.model.sports.PersonalSport;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class SportHistoryAdapter extends BaseAdapter{

	/**
	 * One list entry: rowType 0 uses only sport and rowType 1 uses only summary, and getView and
	 * getItemId choose the field by rowType.
	 */
	class HistoryRow{
		/**
		 * 0表示运动记录,1表示汇总
		 */
		int rowType;
		PersonalSport sport;
		SummaryItem summary;
	}
	
	class SummaryItem{
		//时间
		String time;
		//次数
		String count;
		//距离
		String distance;
		//时长
		String duration;
	}
	
	/**
	 * Each month adds its summary row followed by its records. getItems returns this list itself,
	 * so callers who change it must refresh the list themselves.
	 */
	List<HistoryRow> rows;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat monthDayFormat = new SimpleDateFormat("M月d日");
	/**
	 * "hh" is the 12-hour clock with no AM/PM marker, so a record made at 14:05 shows as 02:05.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm");
	NumberFormat numberFormat = NumberFormat.getNumberInstance();
	
	LayoutInflater inflater;
	
	{
		// This block runs before the constructor body and fixes every distance to two decimals, so
		// 5000 metres shows as "5.00km".
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
	}
	
	public SportHistoryAdapter(Context context){
		rows = new ArrayList<HistoryRow>();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public List<HistoryRow> getItems(){
		return rows;
	}
	
	/**
	 * 统计一个月运动数据
	 * @param sports
	 */
	public void addMonthSummary(List<PersonalSport> sports, int year, int month){
		// A null or empty month adds no rows, not even a summary, and does not refresh the list.
		if(null == sports || sports.size() == 0)
			return;
		// The month's first index is kept so the summary can later be inserted ahead of the
		// records added below.
		int monthStartIndex = rows.size();
		long totalKM = 0;
		long totalTime = 0;
		for(int i = 0; i < sports.size(); i++ ){
			HistoryRow row = new HistoryRow();
			row.rowType = 0;
			row.sport = sports.get(i);
			rows.add(row);
			totalKM += sports.get(i).getDistance();
			totalTime += sports.get(i).getDuration();
		}
		HistoryRow summaryRow = new HistoryRow();
		summaryRow.rowType = 1;
		SummaryItem summary = new SummaryItem();
		summary.time = year + "年" + month + "月";
		summary.count = sports.size() + "次";
		// Distance is added up in metres and shown in km, so a total of 12340 gives "12.34km".
		summary.distance = numberFormat.format(totalKM/1000.0)+"km";
		summary.duration = "";
		// Duration is in milliseconds. Hours and minutes appear only when non-zero, and seconds
		// always appear, so 3725000 ms gives "1小时2分钟5秒" and 5000 ms gives "5秒".
		if((totalTime/3600000)!=0){
			summary.duration += (totalTime/3600000) + "小时";
		}
		if((totalTime%3600000)/60000 !=0){
			summary.duration += (totalTime%3600000)/60000 + "分钟";
		}
		summary.duration +=  (totalTime%60000)/1000 + "秒";
		summaryRow.summary = summary;
		// Inserting at the saved index moves this month's records down by one, so the summary sits
		// above them.
		rows.add(monthStartIndex, summaryRow);
		this.notifyDataSetChanged();
		
	}
	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Summary rows all report id 0, and record rows report their sport's id.
		HistoryRow row = rows.get(position);
		if(row.rowType == 1){
			return 0;
		}else
			return row.sport.getId();
	}
	
	@Override
	public int getItemViewType(int position){
		// rowType must stay 0 or 1, because the ListView requires view types below
		// getViewTypeCount.
		return rows.get(position).rowType;
	}
	
	@Override
	public int getViewTypeCount(){
		return 2;//months and data
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		HistoryViewHolder holder;
		HistoryRow row = rows.get(position);
		// A recycled convertView always has the same view type as this row, so its tag holder
		// matches the layout that is needed.
		if(convertView == null){
			if(row.rowType == 1){
				// The summary layout has four text views and the record layout has five, so
				// textView5 stays null in summary holders.
				view = inflater.inflate(R.layout.ps_history_item1, null);
				holder = new HistoryViewHolder();
				holder.textView1 = (TextView)view.findViewById(R.id.textView1);
				holder.textView2 = (TextView)view.findViewById(R.id.textView2);
				holder.textView3 = (TextView)view.findViewById(R.id.textView3);
				holder.textView4 = (TextView)view.findViewById(R.id.textView4);
			}else{
				view = inflater.inflate(R.layout.ps_history_item2, null);
				holder = new HistoryViewHolder();
				holder.textView1 = (TextView)view.findViewById(R.id.textView1);
				holder.textView2 = (TextView)view.findViewById(R.id.textView2);
				holder.textView3 = (TextView)view.findViewById(R.id.textView3);
				holder.textView4 = (TextView)view.findViewById(R.id.textView4);
				holder.textView5 = (TextView)view.findViewById(R.id.textView5);
			}
			view.setTag(holder);
		}else{
			holder = (HistoryViewHolder)convertView.getTag();
		}
	
		if(row.rowType == 1){
			SummaryItem summary = row.summary;
			holder.textView1.setText(summary.time);
			holder.textView2.setText(summary.count);
			holder.textView3.setText(summary.distance);
			holder.textView4.setText(summary.duration);
		}else{
			PersonalSport data = row.sport;
			// createTime is read as epoch milliseconds and is shown as both a month/day and a
			// clock time.
			holder.textView1.setText(monthDayFormat.format(new Date(data.getCreateTime())));
			holder.textView2.setText(dateFormat.format(new Date(data.getCreateTime())));			
			long duration = data.getDuration();
			// Unlike the summary, minutes and seconds are zero-padded, so 3725000 ms gives
			// "1小时02分05秒" and anything under an hour gives e.g. "02分05秒".
			holder.textView3.setText((duration/3600000 != 0 ? duration/3600000 + "小时" : "")
					+ String.format("%02d分%02d秒", (duration%3600000)/60000, (duration%60000)/1000));
			
			holder.textView4.setText(numberFormat.format(data.getDistance()/1000.0)+"km");
			holder.textView5.setText(data.getCalorie()+"卡");
		}
		
		return view;
	}


	class HistoryViewHolder{
		TextView textView1;
		TextView textView2;
		TextView textView3;
		TextView textView4;
		TextView textView5;
	}
}
