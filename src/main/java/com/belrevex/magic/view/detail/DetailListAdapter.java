/*
 * Supplies one list row per detail record: time, duration, state text, and for states 1 and 2 also
 * steps and distance. Rows are recycled through a ViewHolder stored in each view's tag, which
 * saves repeated findViewById calls. The item id is simply the position.
 */
package com.belrevex.magic.view.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.model.braceletdata.BRDetailData;
import com.belrevex.magic.util.TimeUtil;

import java.util.List;

/**
 * 详细数据适配器
 */
public class DetailListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater = null;
    private List<BRDetailData> items;
    /**
     * This field holds whichever holder getView bound last; it is only used inside a single
     * getView call.
     */
    private ViewHolder viewHolder;
    
    public DetailListAdapter(Context context, List<BRDetailData> items){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }
    
    @Override
    public int getCount()
    {
        // The list passed to the constructor must not be null, because the count and every row
        // read it directly.
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            // The row is inflated with no parent, so it is not attached here; the ListView
            // attaches it after getView returns.
            convertView = inflater.inflate(R.layout.detail_list_item, null);
            viewHolder = new ViewHolder();
            
            viewHolder.time = (TextView) convertView.findViewById(R.id.timeTextView);
            viewHolder.duration = (TextView) convertView.findViewById(R.id.durationTextView);
            viewHolder.state = (TextView) convertView.findViewById(R.id.stateTextView);
            viewHolder.steps = (TextView) convertView.findViewById(R.id.stepsTextView);
            viewHolder.distance = (TextView) convertView.findViewById(R.id.distanceTextView);
            
            // Storing the holder in the tag lets recycled rows skip the view lookups in the else
            // branch.
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }
        
        BRDetailData data = items.get(position);
        
        // begin is halved before being formatted as a minute count; for example, a begin of 960 is
        // formatted from 480.
        viewHolder.time.setText(String.valueOf(TimeUtil.formatTimeFromMinuteCount(data.getBegin() / 2)));
        viewHolder.duration.setText(data.GetDurationString());
        viewHolder.state.setText(data.GetStateString());
        
        // Other states clear both fields, which also removes stale text left in a recycled row.
        if(data.getState() == 1 || data.getState() == 2)
        {
            viewHolder.steps.setText(String.valueOf(data.getSteps()));
            // The metre unit string is read from application resources and appended to the raw
            // distance.
            viewHolder.distance.setText(String.valueOf(data.getDistance()) + MainApplication.getInstance().getString(R.string.unit_m));
        }else{
            viewHolder.steps.setText("");
            viewHolder.distance.setText("");
        }
        
        return convertView;
    }
    
    class ViewHolder {
        // 时间
        TextView time;
        
        // 时长
        TextView duration;
        
        // 状态
        TextView state;
        
        // 步数
        TextView steps;
        
        // 距离
        TextView distance;
    }
}
