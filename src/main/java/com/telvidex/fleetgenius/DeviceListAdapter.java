/*
 * Renders BluetoothConnection items as list rows showing name, MAC address and a sync status icon.
 * Rows handed back by the list are reused, and a new device_item layout is inflated only when none
 * is available.
 */
package com.telvidex.fleetgenius;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DeviceListAdapter  extends ArrayAdapter{
	private Context context;
	
	public DeviceListAdapter(Context context, int resource){
		super(context, resource);
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View row = convertView;
		if(row == null){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; the list attaches the returned row itself.
			row = inflater.inflate(R.layout.device_item, null);
		}
		// Items are stored untyped and cast here, so only BluetoothConnection objects may be
		// added.
		BluetoothConnection item = (BluetoothConnection)super.getItem(position);
		if(item != null){
			TextView deviceName = row.findViewById(R.id.device_name);
			TextView deviceMacAddress = row.findViewById(R.id.mac_address);
			ImageView statusIcon = row.findViewById(R.id.status_icon);
			if(deviceName != null){
				deviceName.setText(item.getName());
			}
			if(deviceMacAddress != null){
				deviceMacAddress.setText(item.getAddress());
			}
            if(statusIcon != null) {
                // SYNCED shows a green check and FAILED a red cross; UNSYNCED hides the icon with
                // INVISIBLE, which keeps its space so rows stay aligned.
                switch(item.getSyncStatus()){
                    case SYNCED:
                        statusIcon.setImageResource(R.drawable.green_check);
                        statusIcon.setVisibility(View.VISIBLE);
                        break;
                    case FAILED:
                        statusIcon.setImageResource(R.drawable.red_x);
                        statusIcon.setVisibility(View.VISIBLE);
                        break;
                    default:
                        statusIcon.setVisibility(View.INVISIBLE);
                }

            }
		}
		return row;
	}
}
