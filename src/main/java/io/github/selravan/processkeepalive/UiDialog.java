/*
 * A fluent builder over AlertDialog.Builder; show() builds and displays the dialog, and UiDialog
 * keeps the result only to answer isShowing.
 */
package io.github.selravan.processkeepalive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** 应用内弹窗：标题、可滚动的自定义内容区与一个确认按钮。 */
final class UiDialog {
    private final AlertDialog dialog;

    private UiDialog(AlertDialog dialog) { this.dialog = dialog; }

    boolean isShowing() { return dialog.isShowing(); }

    static final class Builder {
        /**
         * Called by show() with an empty vertical layout to fill, once for each show() call.
         */
        interface ContentBinder { void bind(LinearLayout box); }

        private final Context ctx;
        private final AlertDialog.Builder b;
        private ContentBinder content;

        Builder(Context ctx) { this.ctx = ctx; b = new AlertDialog.Builder(ctx); }

        Builder title(String t) { b.setTitle(t); return this; }

        Builder cancelable(boolean c) { b.setCancelable(c); return this; }

        Builder positive(String text, DialogInterface.OnClickListener l) { b.setPositiveButton(text, l); return this; }

        Builder content(ContentBinder c) { content = c; return this; }

        UiDialog show() {
            // Without a binder no custom view is set, so only the title and button appear.
            if (content != null) {
                LinearLayout box = new LinearLayout(ctx);
                box.setOrientation(LinearLayout.VERTICAL);
                content.bind(box);
                // ScrollView takes a single child, so all content goes into one box, which scrolls
                // when it is taller than the dialog.
                ScrollView sv = new ScrollView(ctx);
                sv.addView(box);
                b.setView(sv);
            }
            return new UiDialog(b.show());
        }
    }
}
