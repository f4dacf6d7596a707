/*
 * Collects the activity_main layout's root LinearLayout and its three child views, one ImageView
 * and two TextViews, into one object with typed fields. Callers either go through inflate, which
 * builds the view tree and hands it to bind, or pass an already-inflated tree straight to bind.
 * bind looks up each child by id and throws if any is absent.
 */
package me.ixrotra.mfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.ixrotra.mfa.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;

    @NonNull public final ImageView icon;
    @NonNull public final TextView statusText;
    @NonNull public final TextView subText;

    private ActivityMainBinding(@NonNull LinearLayout rootView,
                                @NonNull ImageView icon,
                                @NonNull TextView statusText,
                                @NonNull TextView subText) {
        this.rootView = rootView;
        this.icon = icon;
        this.statusText = statusText;
        this.subText = subText;
    }

    @Override @NonNull public LinearLayout getRoot() { return rootView; }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // The one-argument form inflates with no parent and never attaches.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Passing false keeps the parent only as a source of layout parameters, so attaching
        // happens once, on the next line; parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id always holds the id being looked up, so when a lookup fails it names the first
        // missing view.
        int id;
        id = R.id.icon;
        ImageView icon = ViewBindings.findChildViewById(rootView, id);
        if (icon != null) {
            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText != null) {
                id = R.id.subText;
                TextView subText = ViewBindings.findChildViewById(rootView, id);
                if (subText != null) {
                    // The root is assumed to be a LinearLayout; any other view type fails this
                    // cast.
                    return new ActivityMainBinding((LinearLayout) rootView, icon, statusText, subText);
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
