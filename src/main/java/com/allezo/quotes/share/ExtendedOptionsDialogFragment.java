/*
 * Shows a list dialog of sharing actions, taken from R.array.image_Options2, for one quote image.
 * The image URL is built from the "category" and "item" arguments. Index 0 shares to WhatsApp, 1
 * to Facebook, 2 through the general share path, 3 sets the wallpaper, and 4 sets the profile
 * photo. The case numbers must match the order of entries in the array resource.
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

public class ExtendedOptionsDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments must be set before the dialog is shown; a missing key gives null, which the
        // concatenation writes as text, for example ".../category/null/7".
        final Bundle bundle = getArguments();
        final String category = bundle.getString("category", null);
        final String item = bundle.getString("item", null);
        // The constructor that takes a theme exists only from API 11 (Honeycomb); later releases
        // get the Holo Light theme.
        AlertDialog.Builder builder = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? new
                AlertDialog.Builder(getActivity()) :
                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setItems(R.array.image_Options2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                switch (which) {
                    case 0:
                        // The target app is checked first, so sharing is only tried when WhatsApp
                        // is installed; otherwise a toast asks the user to install it.
                        if (AppUtils.isPackageInstalled("com.whatsapp", getActivity()))
                            AppUtils.shareMedia(getActivity(), "com.whatsapp", "http://quotes.example/category/" + category + "/" + item, false);
                        else
                            Toast.makeText(getActivity(), "Please install WhatsApp, to use this feature", Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        // The full Facebook app is preferred, Facebook Lite is the fallback, and
                        // if neither is installed a toast is shown.
                        if (AppUtils.isPackageInstalled("com.facebook.katana", getActivity()))
                            AppUtils.shareMedia(getActivity(), "com.facebook.katana", "http://quotes.example/category/" + category + "/" + item, false);
                        else if (AppUtils.isPackageInstalled("com.facebook.lite", getActivity()))
                            AppUtils.shareMedia(getActivity(), "com.facebook.lite", "http://quotes.example/category/" + category + "/" + item, false);
                        else
                            Toast.makeText(getActivity(), "Please install Facebook, to use this feature", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        AppUtils.shareImage(getActivity(), "http://quotes.example/category/" + category + "/" + item);
                        break;
                    case 3:
                        AppUtils.setAsWallpaper(getActivity(), "http://quotes.example/category/" + category + "/" + item);
                        break;
                    case 4:
                        // Setting the profile photo is gated on WhatsApp being installed, like the
                        // WhatsApp share option.
                        if (AppUtils.isPackageInstalled("com.whatsapp", getActivity()))
                            AppUtils.setAsProfilePhoto(getActivity(), "http://quotes.example/category/" + category + "/" + item);
                        else
                            Toast.makeText(getActivity(), "Please install WhatsApp, to use this feature", Toast.LENGTH_LONG).show();
                        break;
                }
                // The dialog is dismissed after any selection, including an index no case handles.
                dismiss();
            }
        });
        return builder.create();
    }
}
