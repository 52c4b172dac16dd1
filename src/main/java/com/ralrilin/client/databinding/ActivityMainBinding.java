/*
 * Inflates or wraps the main screen's view tree and exposes its web view and update-overlay
 * widgets as typed fields. Both inflate calls end in bind, which looks up every child by its
 * resource id and throws if one is absent, so a built binding never holds a null view. The fields
 * are set once at construction, and the binding only keeps references into the tree.
 */
package com.ralrilin.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralrilin.client.R;

/** View binding for the activity_main layout. */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Top of the bound tree. bind casts the given view to FrameLayout, so a root of another type
     * fails with a ClassCastException rather than the missing-view error.
     */
    private final FrameLayout rootView;
    public final LinearLayout updateOverlay;
    public final TextView updatePercent;
    public final ProgressBar updateProgress;
    public final TextView updateStatus;
    public final TextView updateTitle;
    public final WebView webView;

    private ActivityMainBinding(
            FrameLayout rootView,
            LinearLayout updateOverlay,
            TextView updatePercent,
            ProgressBar updateProgress,
            TextView updateStatus,
            TextView updateTitle,
            WebView webView) {
        this.rootView = rootView;
        this.updateOverlay = updateOverlay;
        this.updatePercent = updatePercent;
        this.updateProgress = updateProgress;
        this.updateStatus = updateStatus;
        this.updateTitle = updateTitle;
        this.webView = webView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent and no attach, so the root is inflated without layout params from any
     * container.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // Always inflates detached and adds the view itself afterwards. When attachToParent is
        // true, parent must be non-null or addView throws.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // id always holds the last id looked up, so the exception below names the view whose
        // lookup returned null. Lookups run in a fixed order: if updateOverlay exists but
        // updatePercent does not, the message names updatePercent and the later views are not
        // searched.
        int id = R.id.updateOverlay;
        LinearLayout updateOverlay = ViewBindings.findChildViewById(rootView, id);
        if (updateOverlay != null) {
            id = R.id.updatePercent;
            TextView updatePercent = ViewBindings.findChildViewById(rootView, id);
            if (updatePercent != null) {
                id = R.id.updateProgress;
                ProgressBar updateProgress = ViewBindings.findChildViewById(rootView, id);
                if (updateProgress != null) {
                    id = R.id.updateStatus;
                    TextView updateStatus = ViewBindings.findChildViewById(rootView, id);
                    if (updateStatus != null) {
                        id = R.id.updateTitle;
                        TextView updateTitle = ViewBindings.findChildViewById(rootView, id);
                        if (updateTitle != null) {
                            id = R.id.webView;
                            WebView webView = ViewBindings.findChildViewById(rootView, id);
                            if (webView != null) {
                                return new ActivityMainBinding(
                                        (FrameLayout) rootView,
                                        updateOverlay,
                                        updatePercent,
                                        updateProgress,
                                        updateStatus,
                                        updateTitle,
                                        webView);
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. getResourceName turns the numeric id into its
        // resource name for the message.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
