/*
 * Binds each Device of the list given at construction to a device_item row, one row per element in
 * list order. onCreateViewHolder inflates a bare row, and onBindViewHolder looks up the three text
 * views by id on every bind because Holder keeps no view references. The list is held by
 * reference, so later changes to it show only after the caller notifies the adapter.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvabex.activity.R;
import com.evvabex.activity.model.Device;

import java.text.SimpleDateFormat;
import java.util.List;

/** The devices signed in to the account: name, system, IP and last login time (epoch seconds). */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.Holder> {
    private final Context context;
    private final List<Device> devices;

    public DeviceAdapter(Context context, List<Device> devices) {
        this.context = context;
        this.devices = devices;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.device_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Login time arrives in epoch seconds, but format expects milliseconds: 90 s becomes 90000
        // ms, and the 1000L keeps the product in long arithmetic.
        Device device = devices.get(position);
        ((TextView) holder.itemView.findViewById(R.id.device_name)).setText(device.getDevice_name());
        ((TextView) holder.itemView.findViewById(R.id.device_os)).setText(device.getOs_type() + "  " + device.getIp());
        ((TextView) holder.itemView.findViewById(R.id.device_time)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(device.getLogin_time() * 1000L));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }
}
