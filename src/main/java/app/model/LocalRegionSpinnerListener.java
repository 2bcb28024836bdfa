/*
 * Selection listener for a location spinner that refills a second spinner with the region names of
 * the chosen location. The first selection callback does nothing, and only later picks rebuild the
 * region list.
 */
package app.model;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talretia.amsn.Entidades.Local;
import com.talretia.amsn.Entidades.Region;
import com.talretia.amsn.TelaMeuPerfil;

import java.util.ArrayList;

public class LocalRegionSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final ArrayAdapter adapter;
    public final ArrayList locals;
    public final Spinner spinner;
    /**
     * Starts false; the first onItemSelected only sets it to true, and from then on every
     * selection reloads the regions.
     */
    public boolean skipFirstSelection;
    public LocalRegionSpinnerListener(TelaMeuPerfil meuPerfil, ArrayAdapter arrayAdapter, ArrayList locals, Spinner spinner) {
        adapter = arrayAdapter;
        this.locals = locals;
        this.spinner = spinner;
        skipFirstSelection = false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (skipFirstSelection) {
            // The adapter is cleared and refilled in place, then set on the spinner again so it
            // rebinds. For example, picking position 2 lists the region names of locals.get(2).
            adapter.clear();
            // position must index locals, whose items must be Local.
            for (Region region : ((Local) locals.get(position)).getRegions()) {
                adapter.add(region.getName());
            }
            spinner.setAdapter(adapter);
        } else {
            skipFirstSelection = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
