/*
 * Shows a single padded text saying there is no news, built in code instead of from a layout.
 */
package app.friends;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talretia.amsn.R;

public class NewsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView txt = new TextView(getContext());
        // These padding values are raw pixels, not dp.
        txt.setPadding(24, 16, 24, 16);
        txt.setText(R.string.sem_novidades);
        return txt;
    }
}
