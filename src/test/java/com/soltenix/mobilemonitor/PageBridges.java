package com.soltenix.mobilemonitor;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric's WebView runs no script. This shadow keeps each web view that a bridge object was
 * added to, so a test can play the page's part through that same object.
 */
@Implements(WebView.class)
public class PageBridges extends ShadowWebView {

    private static final List<PageBridges> VIEWS = new CopyOnWriteArrayList<PageBridges>();

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        VIEWS.add(this);
    }

    /** The bridge of the newest web view that loaded a page whose URL contains the text. */
    public static <T> T bridge(String name, String urlPart, Class<T> type) {
        for (int i = VIEWS.size() - 1; i >= 0; i--) {
            PageBridges view = VIEWS.get(i);
            if (view.getLastLoadedUrl() != null && view.getLastLoadedUrl().contains(urlPart)
                    && type.isInstance(view.getJavascriptInterface(name))) {
                return type.cast(view.getJavascriptInterface(name));
            }
        }
        return null;
    }

    public static void clear() {
        VIEWS.clear();
    }
}
