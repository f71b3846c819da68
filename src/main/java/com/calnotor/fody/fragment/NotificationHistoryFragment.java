/*
 * Shows the notification history of one device in a list that is redrawn every second while
 * visible. The entries that were loaded are marked read when the fragment is destroyed. The
 * address comes from the arguments, and the list loads only once the service connects, so the
 * adapter reports zero rows until then. onResume sets the activity title, turns the shared
 * right_text view into a clear-all button and starts the refresh loop. onPause stops the loop, and
 * onDestroy hides that view again.
 */
package com.calnotor.fody.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotor.fody.MainActivity;
import com.calnotor.fody.R;
import com.calnotor.fody.db.Device;
import com.calnotor.fody.db.NotificationHistory;
import com.calnotor.fody.model.UIConstants;
import com.calnotor.fody.utils.ResourcesManager;

import java.util.List;

public class NotificationHistoryFragment extends BaseFragment {

    private NotifHistoryAdapter adapter;
    TextView clearAll;
    Handler handler = new Handler();
    String currentAddress;
    Device device;
    List<NotificationHistory> notificationHistories;
    private ListView lvHistory;

    public static NotificationHistoryFragment newInstance(String currentDevice) {
        NotificationHistoryFragment notificationFragment = new NotificationHistoryFragment();
        Bundle b = new Bundle();
        b.putString(UIConstants.ADDRESS_KEY, currentDevice);
        notificationFragment.setArguments(b);
        return notificationFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentAddress = getArguments().getString(UIConstants.ADDRESS_KEY);
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionbar();
        // Starts the loop at once; the runnable reposts itself every 1000 ms, and removing it in
        // onPause keeps a later resume from running two loops.
        handler.post(runnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onDestroy() {
        // Each entry loaded by onServiceConnected is marked read and saved, whether or not it was
        // scrolled into view. After clear-all the list is null and nothing is saved.
        if (notificationHistories != null) {
            for (NotificationHistory h : notificationHistories) {
                h.hasBeenRead = true;
                h.save();
            }
        }
        // right_text is shared with other screens, so it is hidden before the fragment goes away.
        hideActionbar();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_notification_history, container, false);

        lvHistory = (ListView) contentView.findViewById(R.id.lv_notif_history);
        adapter = new NotifHistoryAdapter(inflater);
        lvHistory.setAdapter(adapter);
        return contentView;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        device = service.getDevice(currentAddress);
        // Replaces the list with the device's limited paired history and redraws the rows.
        notificationHistories = device.pairedhistorylimited();
        adapter.notifyDataSetChanged();
    }

    private void setActionbar() {
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.notification_title));
        clearAll = (TextView) getActivity().findViewById(R.id.right_text);
        clearAll.setText(getString(R.string.noti_clearall));
        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored history, then nulls the list, so getCount drops to 0 and
                // onDestroy has nothing left to mark read.
                device.removeHistory();
                notificationHistories = null;
                adapter.notifyDataSetChanged();
            }
        });
        clearAll.setVisibility(View.VISIBLE);
    }

    // refreshes the list every second
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Rebinds every visible row each second, so values computed at bind time, such as the
            // time text, are recomputed.
            adapter.notifyDataSetChanged();
            handler.postDelayed(runnable, 1000);
        }
    };

    private void hideActionbar() {
        clearAll = (TextView) getActivity().findViewById(R.id.right_text);
        clearAll.setVisibility(View.GONE);
    }

    private class NotifHistoryAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public NotifHistoryAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            // A null list, before loading or after clear-all, counts as empty.
            return notificationHistories != null ? notificationHistories.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return notificationHistories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so an id names a different entry after the list
            // reloads.
            return position;
        }

        @Override
        public View getView(int id, View convertView, ViewGroup parent) {

            View v = convertView;
            // Recycled rows are reused and every field is set again below, so nothing from a
            // previous entry remains.
            if (v == null) {
                v = mInflater.inflate(R.layout.list_item_notif_history,
                        null);
            }
            ResourcesManager manager = ResourcesManager.getInstance();
            ImageView ivIcon = (ImageView) v.findViewById(R.id.iv_history_icon);
            ImageView ivUnread = (ImageView) v.findViewById((R.id.iv_history_unread));
            TextView tvTime = (TextView) v.findViewById((R.id.tv_history_time));
            TextView tvContent = (TextView) v.findViewById(R.id.tv_history_content);
            TextView sensorNum = (TextView) v.findViewById(R.id.sensor_number);
            // Row data is read by position from the current list, which getCount sized.
            NotificationHistory notificationHistory = notificationHistories.get(id);
            tvContent.setText(Html.fromHtml(manager.getHistoryContentStr(notificationHistory)));
            ivIcon.setImageResource(manager.getHistoryIcon(notificationHistory));
            tvTime.setText(manager.getHistoryTimeStr(notificationHistory.dateCreated));
            ivUnread.setImageResource(manager.getHistoryUnreadIcon(notificationHistory.hasBeenRead));
            sensorNum.setText(Html.fromHtml(manager.getSensorNumber(notificationHistory)));

            return v;
        }
    }
}
