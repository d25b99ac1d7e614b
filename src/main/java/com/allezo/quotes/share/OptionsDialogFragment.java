/*
 * Shows the shorter option list from R.array.image_Options for one quote image at a URL built from
 * the "category" and "item" arguments. Index 0 shares the image, 1 sets it as wallpaper, and 2
 * sets it as profile photo when WhatsApp is installed. Case numbers must match the order of the
 * array resource entries.
 */
package com.allezo.quotes.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.allezo.quotes.R;
import com.allezo.quotes.util.AppUtils;

public class OptionsDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments must be set before the dialog is shown; a missing key puts the text "null"
        // into the URL path.
        final Bundle bundle = getArguments();
        final String category = bundle.getString("category", null);
        final String item = bundle.getString("item", null);

        // Below API 11 (Honeycomb) the constructor that takes a theme is unavailable, so the plain
        // builder is used there.
        AlertDialog.Builder builder = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? new
                AlertDialog.Builder(getActivity()) :
                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setItems(R.array.image_Options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                switch (which) {
                    case 0:
                        AppUtils.shareImage(getActivity(), "http://quotes.example/category/" + category + "/" + item);
                        break;
                    case 1:
                        AppUtils.setAsWallpaper(getActivity(), "http://quotes.example/category/" + category + "/" + item);
                        break;
                    case 2:
                        // Without WhatsApp installed, a toast is shown instead of setting the
                        // photo.
                        if (AppUtils.isPackageInstalled("com.whatsapp", getActivity()))
                            AppUtils.setAsProfilePhoto(getActivity(), "http://quotes.example/category/" + category + "/" + item);
                        else
                            Toast.makeText(getActivity(), "Please install WhatsApp, to use this feature", Toast.LENGTH_LONG).show();
                        break;
                }
                // The dialog closes after any choice, whether or not a case matched.
                dismiss();
            }
        });
        return builder.create();
    }
}
