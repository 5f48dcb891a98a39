/*
 * Lets the user pick chat participants with an Atlas address bar inside an AlertDialog. On OK, the
 * selected IDs are copied into an ArrayList and delivered straight to the target fragment's
 * onActivityResult under LayerMessagesFragment.ARG_PARTICIPANTS; Cancel closes without a result.
 */
package com.galnotro.maa.ui.fragments.events;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.layer.atlas.AtlasAddressBar;
import com.squareup.picasso.Picasso;
import com.galnotro.maa.R;
import com.galnotro.maa.layer.LayerManager;

import java.util.ArrayList;

public class LayerParticipantsDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AtlasAddressBar addressBar = (AtlasAddressBar) getActivity().getLayoutInflater().inflate(R.layout.layer_address_bar, null);
        addressBar.init(LayerManager.getInstance().getLayerClient(), LayerManager.getInstance().getParticipantProvider(), Picasso.with(getContext()));

        EditText filter = (EditText) addressBar.findViewById(R.id.filter);
        // The hint is only set when the inflated address bar contains a filter field.
        if (filter != null) {
            filter.setHint("Tap here to search");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(addressBar);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The selection is copied into an ArrayList because Intent.putExtra takes that
                // type for a string list, and the result is passed by calling onActivityResult
                // directly instead of going through an Activity.
                ArrayList<String> participants = new ArrayList<>(addressBar.getSelectedParticipantIds());
                Intent intent = new Intent().putExtra(LayerMessagesFragment.ARG_PARTICIPANTS, participants);
                getTargetFragment().onActivityResult(30, 0, intent);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        // Returns the dialog that show() both creates and displays.
        return builder.show();
    }
}
