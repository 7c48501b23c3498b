/*
 * Binds an array of MenuElement items to list rows, inflating the row layout once and caching its
 * three views in a MenuHolder stored as the row's tag, so recycled rows skip the view lookups.
 * Each row shows the element's name and an icon resolved by resource name. Sensor elements also
 * show a reading with its unit in the extra text field.
 */
package pl.bralefen.extafreeplus;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import pl.bralefen.extafreeplus.model.base.MenuElement;
import pl.bralefen.extafreeplus.model.base.Sensor;

/**
 * Adapter listy do wyświetlania graficznego ekranu Menu i Elementy
 *
 */
public class MenuElementAdapter extends ArrayAdapter<MenuElement> {
	Context context; 
	int layoutResourceId;    
	/**
	 * This is the same array passed to the superclass; getView indexes it directly by position.
	 */
	MenuElement data[] = null;
	    
	public MenuElementAdapter(Context context, int layoutResourceId, MenuElement[] data) {
	    super(context, layoutResourceId, data);
	    this.layoutResourceId = layoutResourceId;
	    this.context = context;
	    this.data = data;
	}
	    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
	    MenuHolder holder = null;
	        
	    if(row == null) {
	    	// The cast requires the context to be an Activity; any other Context throws
	    	// ClassCastException here.
	    	LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	    	
	    	row = inflater.inflate(layoutResourceId, parent, false);
	        
	        holder = new MenuHolder();
	        holder.imgIcon = (ImageView)row.findViewById(R.id.imgIcon);
	        holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
	        holder.addTitle = (TextView)row.findViewById(R.id.addTitle);
	            
	        row.setTag(holder);
	    } else {
	        holder = (MenuHolder)row.getTag();
	    }
	            
	    MenuElement menu = data[position];
	    holder.txtTitle.setText(menu.getName());
	    // The icon string is a full "type/name" resource name such as
	    // "drawable/pictogram_czujnik_lux", looked up in the app's own package; getIdentifier
	    // returns 0 for an unknown name.
	    int imageResource = context.getResources().getIdentifier(menu.getIcon(), null, context.getPackageName());
	    holder.imgIcon.setImageResource(imageResource);
	        
	    // addTitle is set on every normal path because rows are recycled, so a reused row does not
	    // keep another element's reading; e.g. a LUX sensor whose getLux() is 350 shows "350 lx".
	    if (menu.getType() == MenuElement.Type.SENSOR) {
		    try {
		    	Sensor s = (Sensor)menu;			    	
				if (s.getSensorType() == Sensor.SensorType.LUX) {
					holder.addTitle.setText(Integer.toString(s.getLux()) + " lx");
				} else if (s.getSensorType() == Sensor.SensorType.TEMP) {
					holder.addTitle.setText(Float.toString(s.getTemp()) + " °C");
				} else {
					holder.addTitle.setText("");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    } else {
	    	holder.addTitle.setText("");
	    }
		       
	    return row;
	}
	    
	static class MenuHolder {
	    ImageView imgIcon;
	    TextView txtTitle;
	    TextView addTitle;
	}
}
