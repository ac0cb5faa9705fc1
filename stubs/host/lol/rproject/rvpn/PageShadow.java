// Stand-in for the page side of Android's WebView under Robolectric: it keeps every script that
// the activity evaluates, with its callback, so that the launcher and the tests see each page call.
package lol.rproject.rvpn;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();
    static final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Override @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(script);
            callbacks.add(callback);
        }
    }
}
