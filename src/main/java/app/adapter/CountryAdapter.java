/*
 * Shows each country in a country_item row, colours the zone of the row that matches the current
 * calling code, and reports a tapped row's Country to the CountryListener. Text views are looked
 * up by id on every bind because Holder keeps none. The list is stored by reference, and the
 * adapter never changes it.
 */
package app.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.model.Country;

import java.util.List;

/** Country rows (name and zone) of the country picker; the current zone is shown in green. */
public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.Holder> {
    private final List countries;
    private final String countryCode;
    private final CountryListener listener;

    public interface CountryListener {
        void onCountryClick(Country country);
    }

    public CountryAdapter(List countries, String countryCode, CountryListener listener) {
        this.countries = countries;
        this.countryCode = countryCode;
        this.listener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.country_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The list is raw-typed, so every element must be a Country for this cast to hold.
        Country country = (Country) countries.get(position);
        ((TextView) holder.itemView.findViewById(R.id.country_name)).setText(country.getName());
        TextView zone = holder.itemView.findViewById(R.id.country_zone);
        zone.setText(country.getZone());
        // countryCode is held without the plus sign, while zones carry it. Code "44" becomes
        // "+44", so a row with zone "+44" turns green and every other row stays grey.
        zone.setTextColor(("+" + countryCode).equals(country.getZone()) ? Color.parseColor("#00BD58") : Color.parseColor("#999999"));
        // The click is reported to the applog tracker before the listener runs. Each rebind
        // replaces the row's previous listener, so a recycled row always reports its current
        // country.
        holder.itemView.setOnClickListener(v -> {
            Tracker.onClick(v);
            listener.onCountryClick(country);
        });
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }
}
