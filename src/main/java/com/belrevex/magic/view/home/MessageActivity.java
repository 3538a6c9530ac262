/*
 * Shows the user's notification messages. onCreate fetches them from the mediator on a worker
 * thread while a progress dialog is shown. The worker posts MSG_GET or MSG_ERROR to a handler on
 * the UI thread, which dismisses the dialog and then binds the list adapter or shows the error as
 * a toast. Tapping a row marks it read, restyles it and opens WebviewActivity for that message's
 * id; the clear action asks the mediator to clear everything and, on success, empties the shown
 * list. messageList is written by the worker and read by the adapter only after MSG_GET arrives.
 */
package com.belrevex.magic.view.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.NotificationMediator;
import com.belrevex.magic.model.LepaoMessage;
import com.belrevex.magic.view.register.WebviewActivity;

import java.util.List;

public class MessageActivity extends BaseActivity {
	private static final String TAG = "MessageActivity";

	private Context context = this;
	
	private ListView messageListview;
	private NotificationMediator messageMediator;
	private List<LepaoMessage> messageList;
	private MessageAdapter messageAdapter;
	
	private final int MSG_GET = 0;
	private final int MSG_CLEAR = 1;
	private final int MSG_ERROR = 2;
	
	/**
	 * Created while the activity is constructed, so it is bound to the UI thread's looper and
	 * handleMessage runs there; the dialog is dismissed for every message kind.
	 */
	private Handler getMsgHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			ProgressHelper.dismiss();
			switch(msg.what){
			case MSG_GET:
				bindData();
				break;
			case MSG_CLEAR:
				// The list is emptied in place, so the adapter, which reads messageList directly,
				// reports zero rows; the null checks cover a clear that finishes before any fetch
				// has succeeded.
				if (messageList != null) messageList.clear();
				if (messageAdapter != null) messageAdapter.notifyDataSetChanged();
				break;
			case MSG_ERROR:
				ToastHelper.showToast(String.valueOf(msg.obj), context);
				break;
			}
		}
	}; 
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_main);
		
        messageMediator = (NotificationMediator) singletonLocator.getService("messageMediator");
        
		initView();
		
		getMessageList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	private void bindData(){
		// Built only after the fetch has assigned messageList, since every adapter method reads
		// it.
		messageAdapter = new MessageAdapter();
		messageListview.setAdapter(messageAdapter);
		messageListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LepaoMessage message = messageList.get(position);
				// 设置已读
				message.setRead(true);
				// Redraws the list so the tapped row switches from the bold style to the normal
				// one.
				messageAdapter.notifyDataSetChanged();
				// 跳转至详情页面
				Intent intent = new Intent(context, WebviewActivity.class);
				Bundle data = new Bundle();
				data.putInt("id", message.getId());
				// The fixed value 4 is passed under "from", together with the message id.
				data.putInt("from", 4);
				intent.putExtras(data);
				MessageActivity.this.startActivity(intent);
			}
		});
	}
	
	private void getMessageList(){
		ProgressHelper.show(getString(R.string.common_loading), context, true);
		new Thread(new Runnable(){
			@Override
            public void run() {
				try {
					// Runs off the UI thread; the result reaches the UI only through the message
					// sent next.
					messageList = messageMediator.getNotifications();
					getMsgHandler.sendEmptyMessage(MSG_GET);
				} catch (MCException e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = MSG_ERROR;
					msg.obj = e.getMessage();
					getMsgHandler.sendMessage(msg);
				}
            }}).start();
	}

	private void initView() {
		messageListview = (ListView) findViewById(R.id.list_message);
	}
	

	public void onBackClick(View view) {
		slideOutDown();
	}
	
	public void onClearClick(View view){
		new Thread(new Runnable(){
			@Override
            public void run() {
				try {
					messageMediator.clearAll();
					getMsgHandler.sendEmptyMessage(MSG_CLEAR);
				} catch (MCException e) {
					e.printStackTrace();
					ToastHelper.showToast(e.getMessage(), context);
				}
            }}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back goes through slideOutDown, so it closes with the same animation as the back button.
		case KeyEvent.KEYCODE_BACK:
			slideOutDown();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void slideOutDown(){
		MessageActivity.this.finish();
		// Called after finish so it applies to this activity's closing transition; 0 means no
		// entering animation.
		MessageActivity.this.overridePendingTransition(0, R.anim.activity_slide_out_down);

	}
	
	private class MessageAdapter extends BaseAdapter {
		@Override
        public int getCount() {
	        return messageList.size();
        }

		@Override
        public Object getItem(int position) {
	       return messageList.get(position);
        }

		@Override
        public long getItemId(int position) {
	       return position;
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			LepaoMessage message = messageList.get(position);
			if (null == convertView) {
				view = LayoutInflater.from(context).inflate(R.layout.message_item, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) view.findViewById(R.id.message_title);
				holder.summaryView = (TextView) view.findViewById(R.id.message_summary);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			holder.titleView.setText(message.getTitle());
			holder.summaryView.setText(message.getDescription());
			// Both branches set a style, because a recycled row may still carry the other one.
			if(!message.isRead()){
				holder.titleView.setTextAppearance(context, R.style.message_text_bold);
				holder.summaryView.setTextAppearance(context, R.style.message_text_bold);
			}else{
				holder.titleView.setTextAppearance(context, R.style.message_text_normal);
				holder.summaryView.setTextAppearance(context, R.style.message_text_normal);
			}
			return view;
        }
		
		class ViewHolder {
			TextView summaryView;
			TextView titleView;
		}
	}

}
