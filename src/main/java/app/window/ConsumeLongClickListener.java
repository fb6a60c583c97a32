package app.window;

import android.view.View;

// Consumes long clicks, so the WebView shows no selection or context menu.
public final class ConsumeLongClickListener implements View.OnLongClickListener {
    @Override public boolean onLongClick(View view) {
        return true;
    }
}
