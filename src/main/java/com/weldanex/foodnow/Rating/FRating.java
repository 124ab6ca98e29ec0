/*
 * Shows the rating list for one service and returns the result to the host. The service sid comes
 * from the fragment arguments. ARating reports the Rating it builds through _updateRating, and the
 * button hands the latest one to the host's _rateCallback. The host Context must implement
 * Callback.
 */
package com.weldanex.foodnow.Rating;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.R;

public class FRating extends Fragment implements ARating.Callback {

    private RecyclerView recyclerView;
    private Callback callback;
    private Rating rating = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rating, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast throws ClassCastException if the host does not implement Callback.
        this.callback = (Callback) getContext();
        Bundle bundle = getArguments();
        if(bundle == null){
            // Without arguments, no list is built and the host is told at once with null.
            callback._rateCallback(null);
        } else {
            // The service sid is read under the key Def.bundle.
            String sid = bundle.getString(Def.bundle);
            String title = getContext().getString(R.string.service) + " " + sid;
            ((TextView) view.findViewById(R.id.rating_sid)).setText(title);
            recyclerView = view.findViewById(R.id.rating_recyclerview);
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // The adapter's constructor already calls _updateRating, so rating is set before the
            // button can be pressed.
            ARating aRating = new ARating(getContext(), this, sid);
            recyclerView.setAdapter(aRating);
            view.findViewById(R.id.rating_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the Rating object last reported, which the adapter keeps editing in
                    // place.
                    callback._rateCallback(rating);
                }
            });
        }
    }

    @Override
    public void _updateRating(Rating rating) {
        this.rating = rating;
    }

    public interface Callback{
        void _rateCallback(Rating rating);
    }
}
