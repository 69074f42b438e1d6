/*
 * Builds the app screen: it inflates the app layout, gives the view manager its container, and
 * starts the loading overlay with a spinning indicator. If the app info has a startup URI, it
 * creates a web view through the factory, sizes it to fill the container and loads that URI. The
 * overlay stays visible until hideLoading is called; showLoading can bring it back.
 */
package com.lanraria.apps;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.inject.Inject;
import com.lanraria.android.lite.R;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.ViewFinder;
import com.lanraria.ui.view.ViewData;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.WebViewFactory;
import com.lanraria.ui.view.web.WebViewInterface;

public class AppView {
    App app;
    View rootView;
    ViewManager viewManager;
    Animation spinnerAnimation;
    WebViewInterface webView;

    @Inject
    public AppView(WebViewFactory webViewFactory, App app, ViewManager viewManager, ViewFinder viewProvider, ActivityProvider activityProvider) {
        this.app = app;

        // Inflated with no parent, so it is shown only once a caller attaches getRootView()
        // somewhere.
        rootView = viewProvider.getInflater().inflate(R.layout.app, null);
        this.viewManager = viewManager;
        // The view manager gets its container before any view is created through it below.
        viewManager.setRoot((ViewGroup) rootView.findViewById(R.id.viewmanager_root));

        spinnerAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.clockwise_rotation);
        showLoading();

        // Without a startup URI no web view is made and webView stays null.
        if(app.getAppInfo().getStartupUri() != null) {
            int webViewId = webViewFactory.create();
            ViewData webViewViewData = viewManager.findViewData(webViewId);
            // Top and Left 0 with MATCH_PARENT width and height make the web view fill the
            // container once updatePositionAndSize applies this data.
            webViewViewData.Top = 0;
            webViewViewData.Left = 0;
            webViewViewData.Width = ViewGroup.LayoutParams.MATCH_PARENT;
            webViewViewData.Height = ViewGroup.LayoutParams.MATCH_PARENT;
            webView = (WebViewInterface) viewManager.findView(webViewId);
            webView.loadUrl(app.getAppInfo().getStartupUri().toString());
            viewManager.updatePositionAndSize(webViewViewData);
        }
    }

    public void setLoadingText(String text) {
        TextView textView = (TextView) rootView.findViewById(org.xwalk.core.R.id.text);
        textView.setText(text);
    }

    public void hideLoading() {
        View spinner = rootView.findViewById(R.id.spinner);
        // The rotation is stopped before the overlay is hidden, so it does not keep running on a
        // gone view.
        spinner.clearAnimation();
        rootView.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
    }

    public void showLoading() {
        rootView.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
        View spinner = rootView.findViewById(R.id.spinner);
        // A hardware layer lets the rotation redraw cached pixels instead of redrawing the view
        // each frame.
        spinner.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        spinner.startAnimation(spinnerAnimation);
    }

    public View getRootView() {
        return rootView;
    }
}
