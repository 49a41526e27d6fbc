/*
 * Records, for tests, every web view that gets a script bridge, so a test can later look one up by
 * its last loaded URL and by the type of its bridge, then call the bridge as the page would. The
 * list is static and outlives a single test, so tests call clear before each case.
 */
package com.soltenix.mobilemonitor;

import android.webkit.WebSettings;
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

    /**
     * Copy-on-write, so views registered on another thread are seen and a lookup never fails while
     * a view is being added; a view given two bridges is listed twice, which only repeats a
     * candidate.
     */
    private static final List<PageBridges> VIEWS = new CopyOnWriteArrayList<PageBridges>();

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        // Recorded after the shadow has stored the bridge, so getJavascriptInterface already finds
        // it.
        VIEWS.add(this);
    }

    /** The newest web view that loaded a page whose URL contains the text and has the bridge. */
    private static PageBridges view(String name, String urlPart, Class<?> type) {
        // Walks from the end, so of all matching views the one registered last wins.
        for (int i = VIEWS.size() - 1; i >= 0; i--) {
            PageBridges view = VIEWS.get(i);
            if (view.getLastLoadedUrl() != null && view.getLastLoadedUrl().contains(urlPart)
                    && type.isInstance(view.getJavascriptInterface(name))) {
                return view;
            }
        }
        return null;
    }

    /** The bridge of the newest web view that loaded a page whose URL contains the text. */
    public static <T> T bridge(String name, String urlPart, Class<T> type) {
        PageBridges view = view(name, urlPart, type);
        return view == null ? null : type.cast(view.getJavascriptInterface(name));
    }

    /** The settings of that web view. */
    public static WebSettings settings(String name, String urlPart, Class<?> type) {
        // Throws a NullPointerException when no view matches, where bridge returns null.
        return view(name, urlPart, type).getSettings();
    }

    public static void clear() {
        VIEWS.clear();
    }
}
