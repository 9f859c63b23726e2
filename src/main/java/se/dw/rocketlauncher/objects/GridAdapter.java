/*
 * RecyclerView adapter that shows launch items in a grid and highlights the part of each title
 * matched by the app's current search filter. Each bind sets up the item view, rebuilds the title
 * text from the filter pattern, and forwards taps and long presses to the listener given at
 * construction. setList swaps the backing list without calling any notify method.
 */
package se.dw.rocketlauncher.objects;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.objects.launchitem.LaunchItem;
import se.dw.rocketlauncher.views.LaunchItemView;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.ViewHolder> {

    public interface GridAdapterListener {
        void onClick (View view, LaunchItem item);
        void onLongClick (View view, LaunchItem item);
    }

    private ArrayList<LaunchItem> list;
    GridAdapterListener listener;

    public GridAdapter(GridAdapterListener l) {
        list = new ArrayList<>();
        listener = l;
    }

    public void setList(ArrayList<LaunchItem> list) {
        this.list = list;
    }

    public int getCount() {
        return list.size();
    }

    public LaunchItem getItem(int position) {
        return list.get(position);
    }

    /**
     * The position doubles as the id, so an item's id changes when the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        LaunchItemView launchitemview;

        public ViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            launchitemview = (LaunchItemView) v.findViewById(R.id.gv_launchitemview);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so layout parameters on the root of grid_item are not applied.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final LaunchItem lc = getItem(position);
        holder.launchitemview.setup(lc);

        Pattern p = App.get().getFilter();
        String sName = lc.getTitle();
        if(p == null) {
            holder.name.setText(sName);
        } else {
            try {
                // Every .* is removed from the filter, and the result is searched in the
                // lowercased title with spaces removed. For example, filter .*ma.* becomes ma, and
                // "Google Maps" becomes googlemaps, which matches at 6 to 8.
                Pattern p2 = Pattern.compile(p.pattern().replace(".*", ""));

                // A filter that is only .* means there is no query, so the title is shown plainly.
                if(p.pattern().equals(".*")) {
                    holder.name.setText(sName);
                } else {
                    int nIndexOfSpace = sName.indexOf(" ");
                    Matcher m = p2.matcher(sName.toLowerCase().replace(" ", ""));
                    if(m.find()) {
                        String sStripped = sName.replace(" ", "");
                        String sPrefix = sStripped.substring(0, m.start());
                        String sMiddle = sStripped.substring(m.start(), m.end());
                        String sPostfix = sStripped.substring(m.end());
                        // put the first space back into the part it belongs to
                        if(nIndexOfSpace != -1) {
                            if(nIndexOfSpace < sPrefix.length()) {
                                sPrefix =  sPrefix.substring(0, nIndexOfSpace) + " " + sPrefix.substring(nIndexOfSpace);
                            } else if(nIndexOfSpace < sPrefix.length() + sMiddle.length()) {
                                int i = nIndexOfSpace - sPrefix.length();
                                sMiddle =  sMiddle.substring(0, i) + " " + sMiddle.substring(i);
                            } else if(nIndexOfSpace < sPrefix.length() + sMiddle.length() + sPostfix.length()) {
                                int i = nIndexOfSpace - sPrefix.length() - sMiddle.length();
                                sPostfix =  sPostfix.substring(0, i) + " " + sPostfix.substring(i);
                            }
                        }
                        // The highlight colour comes from a theme preference and defaults to
                        // green; the mask drops alpha so the format always gives six hex digits.
                        int color = App.get().getSharedPreferences().getInt("theme_visibleonbackground", Color.GREEN);
                        String hexColor = String.format("#%06X", (0xFFFFFF & color));

                        // Each part is HTML-escaped before the font tag is added, so characters
                        // such as < or & in titles stay literal.
                        String sHtml = TextUtils.htmlEncode(sPrefix) + "<font color='" + hexColor + "'>"
                                + TextUtils.htmlEncode(sMiddle) + "</font>" + TextUtils.htmlEncode(sPostfix);
                        holder.name.setText(Html.fromHtml(sHtml));
                    } else {
                        holder.name.setText(sName);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a pattern that no longer compiles after removing .*, falls
                // back to the plain title.
                holder.name.setText(sName);
            }
        }

        holder.launchitemview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onClick(v, lc);
            }
        });

        holder.launchitemview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Without a listener a long press returns false, so the event is not consumed.
                if(listener != null) {
                    listener.onLongClick(v, lc);
                    return true;
                } else {
                    return false;
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }


}
