/*
 * Supplies the rows for a notification-sound picker. The constructor builds titles once: first the
 * system default notification sound, then every notification ringtone from RingtoneManager's
 * cursor. It also marks the given position as selected in map. getView draws each title and shows
 * the check icon only where map holds true; because map is public, the selection can also be
 * changed from outside, and the change appears when rows redraw.
 */
package com.evvivo.ibraceletplus.rungps.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvivo.ibraceletplus.rungps.R;

/**
 * 提示音列表：第 0 行是系统默认通知音，第 N 行是第 N-1 个通知铃声；map 里为 true 的行显示选中。
 */
public class BellAdapter extends BaseAdapter {

	/**
	 * Row position to selected flag. A missing entry counts as unselected.
	 */
	public Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
	private Context mContext;
	private List<String> titles = new ArrayList<String>();

	public BellAdapter(Context context, int position) {
		mContext = context;
		// Only the starting position is marked, and no check ties it to the number of rows.
		map.put(position, true);

		Ringtone ringtone = RingtoneManager.getRingtone(context, Settings.System.DEFAULT_NOTIFICATION_URI);
		// A null default ringtone still adds an empty title, so row 0 always exists and the cursor
		// titles keep their offset of one.
		titles.add(ringtone != null ? ringtone.getTitle(context) : "");
		RingtoneManager ringtoneManager = new RingtoneManager(context);
		ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
		Cursor cursor = ringtoneManager.getCursor();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Cursor row k lands at list position k+1, behind the default entry.
				titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
			}
			// The cursor is closed once the titles are copied, since the list keeps only the
			// strings.
			cursor.close();
		}
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		return titles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates a row only when there is no recycled view; a recycled view reuses its holder
		// from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.bell_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv.setText(titles.get(position));
		Boolean checked = map.get(position);
		// INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or not
		// a row is checked.
		holder.iv.setVisibility(checked != null && checked ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	public static class ViewHolder {
		public ImageView iv;
		TextView tv;

		public ViewHolder(View view) {
			iv = (ImageView) view.findViewById(R.id.bell_item_check);
			tv = (TextView) view.findViewById(R.id.bell_item_title);
		}
	}
}
