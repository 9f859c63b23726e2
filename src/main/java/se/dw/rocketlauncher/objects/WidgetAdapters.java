/*
 * Two list adapters for the widget picker dialogs. WidgetDialogAdapter shows one row per package,
 * using the first widget of each group as the row with the group size as its count, and getArray
 * returns the whole group for a row. WidgetDialogTwoAdapter shows a flat list of widgets sorted by
 * label, captioned by class name. Both reuse rows through a ViewHolder stored in the view tag of
 * the compact list item layout, and both pick text colors from the dark-theme setting on each
 * bind.
 */
package se.dw.rocketlauncher.objects;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;

import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.settings.Settings;

public class WidgetAdapters {
	
	public static class WidgetDialogTwoAdapter extends BaseAdapter {
		
		ArrayList<Pac> array = null;
		final Context cxt;
		
		public WidgetDialogTwoAdapter(Context cxt, ArrayList<Pac> array) {
			this.cxt = cxt;		
			
			// Sorts the caller's list in place, so the caller sees the new order too.
			Collections.sort(array, new Comparator<Pac>() {
				public int compare(Pac p1, Pac p2) {
					return p1.label.compareTo(p2.label);
				}
			});
		    
			this.array = array;
		}
		
		public int getCount() {
			return array.size();
		}
	
		public Pac getItem(int position) {
			return array.get(position);
		}
	
		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View v, ViewGroup parent) {
			// Only new rows are inflated and given a holder; recycled rows reuse the holder from
			// their tag.
			if(v==null) {
				v  = LayoutInflater.from(cxt).inflate(R.layout.list_item_compact, parent, false);
				ViewHolder holder = new ViewHolder();
			    holder.title = (TextView)v.findViewById(R.id.name);
			    holder.icon = (ImageView)v.findViewById(R.id.icon);
			    v.setTag(holder);
			}	
			
			ViewHolder holder = (ViewHolder)v.getTag();
			Pac item = array.get(position);
				
			// Rows show the class name, not the label.
			holder.title.setText(""+ item.classname);
			
			if(item.packageName.startsWith("se.dw.rocketlauncher")) //If the widget comes from the launcher itself
				holder.icon.setImageDrawable(item.icon);
			else
				holder.icon.setImageDrawable(item.icon);
			
			// Color is set on every bind because a recycled row keeps whatever color it had.
			if (Settings.getThemeDark())
				holder.title.setTextColor(Color.parseColor("#EEEEEE"));
			else
				holder.title.setTextColor(Color.parseColor("#444444"));

			return v;
		}
		
		private class ViewHolder {
		    TextView title;
		    ImageView icon;
		}
	}
	
	/**
	* List adapter showing widgets grouped by package name
	*/
	public static class WidgetDialogAdapter extends BaseAdapter {
		
		/**
		 * One representative Pac per package, in display order.
		 */
		final ArrayList<Pac> array = new ArrayList<>();
		/**
		 * Package name to all its widgets; getArray and the single-widget naming rule read it.
		 */
		HashMap<String, ArrayList<Pac>> map = null;
		final Context cxt;
		
		public WidgetDialogAdapter(Context cxt, HashMap<String, ArrayList<Pac>> hm) {
			this.cxt = cxt;
						
			map = hm; 
			
			// Each group must be non-empty for get(0). The first Pac is changed in place: its
			// number becomes the group size, so a package with 3 widgets shows 3.
			for(String packname : new TreeSet<>(map.keySet())) { //Treeset sorts them
				Pac pac = map.get(packname).get(0);
				pac.number = map.get(packname).size(); //Apply quantity to the first of each, shown in the list
				array.add(pac);
			}

			// Exceptions from sorting, such as a null label, are printed and not rethrown, so the
			// adapter is still built.
			try {
				Collections.sort(array, new Comparator<Pac>() {
					@Override
					public int compare(Pac p1, Pac p2) {
						//Handle our custom ones
						if (p1.packageName.startsWith("se.dw.rocketlauncher") && p2.packageName.startsWith("se.dw.rocketlauncher")) {
							// The launcher's own widgets come first, ordered among themselves by
							// package name.
							return p1.packageName.compareTo(p2.packageName);
						} else if (p1.packageName.startsWith("se.dw.rocketlauncher"))
							return -1;
						else if (p2.packageName.startsWith("se.dw.rocketlauncher"))
							return 1;

						// Other rows compare by the text they show: the label, or the class name
						// when the package has a single widget, matching getView.
						String n1 = p1.label;
						String n2 = p2.label;
						if (map.get(p1.packageName) != null && map.get(p1.packageName).size() == 1)
							n1 = p1.classname;
						if (map.get(p2.packageName) != null && map.get(p2.packageName).size() == 1)
							n2 = p2.classname;
						return n1.compareTo(n2);
					}
				});
			} catch(Exception e) {
				e.printStackTrace();
			}

		}
		
		public int getCount() {
			return array.size();
		}
	
		public Pac getItem(int position) {
			return array.get(position);
		}
		
		/**
		 * Full widget group for the package of the row.
		 */
		public ArrayList<Pac> getArray(int position) {
			String key = array.get(position).packageName;
			return map.get(key);
		}
		
		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View v, ViewGroup parent) {
			if(v==null) {
				v = LayoutInflater.from(cxt).inflate(R.layout.list_item_compact, parent, false);
				ViewHolder holder = new ViewHolder();
			    holder.title = (TextView)v.findViewById(R.id.name);
			    holder.num = (TextView)v.findViewById(R.id.tv_num);
			    holder.icon = (ImageView)v.findViewById(R.id.icon);
			    v.setTag(holder);
			}	
			
			ViewHolder holder = (ViewHolder)v.getTag();			
			Pac item = array.get(position); //Get this one out and populate
			
			// Same naming rule as the comparator, except the launcher's own widgets always show
			// their label.
			if(map.get(item.packageName)!=null && map.get(item.packageName).size()==1 && !item.packageName.startsWith("se.dw.rocketlauncher"))
				holder.title.setText(""+ item.classname); //Name of class instead of app
			else
				holder.title.setText(""+ item.label);
			
			// Counts of 0 or 1 leave the badge blank, so only packages with several widgets show a
			// number.
			if(item.number <= 1)
				holder.num.setText("");
			else
				holder.num.setText(""+ item.number);
			
			if(item.packageName.startsWith("se.dw.rocketlauncher")) { //If the widget comes from the launcher itself
				// The launcher's own widgets use the launcher icon rather than item.icon.
				holder.icon.setImageResource(R.drawable.ic_launcher);
			} else
				holder.icon.setImageDrawable(item.icon);
			
			if (Settings.getThemeDark()) {
				holder.title.setTextColor(Color.parseColor("#EEEEEE"));
				holder.num.setTextColor(Color.parseColor("#CCCCCC"));
			} else { 
				holder.title.setTextColor(Color.parseColor("#444444"));
				holder.num.setTextColor(Color.parseColor("#666666"));				
			}
			
			return v;
		}
		
		private class ViewHolder {
		    TextView title;
		    TextView num;
		    ImageView icon;
		}	
	}
}
