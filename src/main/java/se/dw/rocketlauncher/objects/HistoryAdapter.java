/*
 * ListView adapter for history rows of calls, apps and other entries, each showing a header, a
 * time and date, and a launch item icon. Rows are reused through a view holder kept in the view's
 * tag. Each bind resets the fields that only some branches set, fills them by item type, then
 * applies text colours and a call icon margin chosen by the history position setting and the dark
 * theme setting. setItems swaps the backing list without notifying the list.
 */
package se.dw.rocketlauncher.objects;

import android.content.Context;
import android.graphics.Color;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.Utilities.HistoryUtils;
import se.dw.rocketlauncher.Utilities.HistoryUtils.HistoryItem;
import se.dw.rocketlauncher.Utilities.Utilities;
import se.dw.rocketlauncher.settings.Settings;
import se.dw.rocketlauncher.views.LaunchItemView;

public class HistoryAdapter extends BaseAdapter {

    private ArrayList<HistoryItem> items;
    private final Context cxt;

    public HistoryAdapter(Context cxt, ArrayList<HistoryItem> items) {
        this.items = items;
        this.cxt = cxt;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HistoryItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CompleteListViewHolder viewHolder;
        // A new row inflates list_item against the parent for its layout parameters without
        // attaching it, and keeps its holder in the tag so recycled rows skip the findViewById
        // lookups.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, parent, false);
            viewHolder = new CompleteListViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CompleteListViewHolder) convertView.getTag();
        }

        HistoryItem item = items.get(position);

        CharSequence timeDate = "";
        // Formats the hour and minute first, then year-month-day, in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm yyyy-MM-dd", Locale.getDefault());
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(item.time);

        timeDate = sdf.format(cal.getTime());

        // Rows are recycled, so detail text, the call icon and the icon padding are cleared each
        // bind because not every branch sets them.
        viewHolder.name.setText(item.getHeader());
        viewHolder.date.setText(timeDate);
        viewHolder.detailed.setText("");
        viewHolder.calltype.setImageResource(0);
        viewHolder.launchItemView.setPadding(0, 0, 0, 0);

        if(item.type == HistoryUtils.CALL) {

            try {
                // callduration is a string of seconds. Under a minute it shows seconds, otherwise
                // whole minutes rounded down, so 45 gives 45s and 125 gives 2min. A non-numeric
                // value leaves the detail empty.
                int duration = Integer.parseInt(item.callduration);

                if (duration / 60 == 0)
                    timeDate = item.callduration + "s";
                else
                    timeDate = (duration / 60) + "min";
                viewHolder.detailed.setText(timeDate);
            } catch(Exception e) {
                viewHolder.detailed.setText("");
            }

            // Any call type other than incoming, outgoing or missed uses the outgoing arrow.
            switch (item.calltype) {
                case CallLog.Calls.INCOMING_TYPE:
                    viewHolder.calltype.setImageResource(R.drawable.ic_call_received_24px);
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    viewHolder.calltype.setImageResource(R.drawable.ic_call_made_24px);
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    viewHolder.calltype.setImageResource(R.drawable.ic_call_missed_24px);
                    break;
                default:
                    viewHolder.calltype.setImageResource(R.drawable.ic_call_made_24px);
                    break;
            }

            // A call with no launch item shows the generic contact icon instead.
            if(item == null || item.item == null)
                viewHolder.launchItemView.setup(R.drawable.ic_contact);
            else
                viewHolder.launchItemView.setup(item.item);
        } else if(item.type == HistoryUtils.APP) {

            if (item != null && item.item != null)
                viewHolder.launchItemView.setup(item.item);

        } else {
            // Entries that are neither calls nor apps get 5 dp padding on all sides, which the
            // reset above clears again on the next bind.
            int pad = Utilities.dpToPx(5);
            viewHolder.launchItemView.setPadding(pad, pad, pad, pad);
            if (item != null && item.item != null)
                viewHolder.launchItemView.setup(item.item);
        }

        // History position 1 uses light grey text whatever the theme and a 45 dp right margin on
        // the call icon; other positions pick text colours by theme and use a 100 dp margin.
        if(Settings.getHistoryPosition() == 1){
            viewHolder.name.setTextColor(Color.parseColor("#dddddd"));
            viewHolder.detailed.setTextColor(Color.parseColor("#cccccc"));
            viewHolder.date.setTextColor(Color.parseColor("#cccccc"));


            ViewGroup.MarginLayoutParams cnmp = (ViewGroup.MarginLayoutParams)viewHolder.calltype.getLayoutParams();
            cnmp.setMargins(0, 0, Utilities.dpToPx(45), 0);
            // The margin is changed on the existing layout params object, so a layout request is
            // needed for it to take effect.
            convertView.requestLayout();
        } else {

            if(Settings.getThemeDark()) {
                viewHolder.name.setTextColor(Color.parseColor("#efefef"));
                viewHolder.detailed.setTextColor(Color.parseColor("#cccccc"));
                viewHolder.date.setTextColor(Color.parseColor("#cccccc"));
            } else {
                viewHolder.name.setTextColor(Color.parseColor("#222222"));
                viewHolder.detailed.setTextColor(Color.parseColor("#666666"));
                viewHolder.date.setTextColor(Color.parseColor("#666666"));
            }


            ViewGroup.MarginLayoutParams cnmp = (ViewGroup.MarginLayoutParams)viewHolder.calltype.getLayoutParams();
            cnmp.setMargins(0, 0, Utilities.dpToPx(100), 0);
            convertView.requestLayout();
        }

        // Each holder clears its flag here once, on its first bind with animations enabled.
        if(Settings.getAnimationEnabled() && viewHolder.animated) {

            viewHolder.animated = false;
        }


        return convertView;
    }

    public void setItems(ArrayList<HistoryItem> items) {
        this.items = items;
    }

    /**
     * Holds the row's views, looked up once per inflated row; animated starts true for every new
     * holder.
     */
    class CompleteListViewHolder {
        final TextView name, detailed, date;
        final LaunchItemView launchItemView;
        final ImageView calltype;

        boolean animated;
        public CompleteListViewHolder(View convertView) {
            this.animated = true;
            name = (TextView) convertView.findViewById(R.id.name);
            detailed = (TextView) convertView.findViewById(R.id.details);

            date = (TextView) convertView.findViewById(R.id.date);

            launchItemView = (LaunchItemView) convertView.findViewById(R.id.lv_launchitemview);
            calltype = (ImageView) convertView.findViewById(R.id.ivcalllog);
        }
    }

}
