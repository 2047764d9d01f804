/*
 * Builds a dialog that lists every configured target with a checkbox, so the user can pause or
 * resume each one, or all at once. show wires a Renderer into the dialog body, and the Renderer
 * keeps a snapshot of the targets, paused and clone keys read from prefs. Each click follows the
 * same order: reload the snapshot, change paused, and commit it together with user_killed_persist
 * and a notification refresh. It then calls render, which reloads again and rebuilds the summary
 * line and every row.
 */
package io.github.selravan.processkeepalive;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * "已暂停" 管理弹窗：按目标（pkg 或 pkg@userId）逐项切换暂停状态，
 * 直接读写 paused 与 user_killed_persist 两个集合。
 */
final class PausedManageDialog {
    private PausedManageDialog() {}

    /** 弹出并返回 dialog；未显示时返回 null。写入即时落盘。 */
    static UiDialog show(Context ctx) {
        // This prefs handle is captured by the content binder and passed to the Renderer, so every
        // read and write in the dialog goes to the same file.
        final SharedPreferences p = ctx.getSharedPreferences("keepalive_prefs", Context.MODE_PRIVATE);
        UiDialog.Builder b = new UiDialog.Builder(ctx)
                .title(AppCtx.s(R.string.paused_title))
                .cancelable(true)
                .positive(AppCtx.s(R.string.common_close), null);
        b.content(new UiDialog.Builder.ContentBinder() {
            @Override public void bind(LinearLayout box) {
                Context c = box.getContext();
                // Pixel sizes below are dp values times density; at density 2.0 the 22 dp side
                // padding becomes 44 px.
                float d = c.getResources().getDisplayMetrics().density;
                int hp = (int) (22f * d);
                box.setPadding(hp, box.getPaddingTop(), hp, box.getPaddingBottom());
                Renderer r = new Renderer(c, p);

                TextView sub = new TextView(c);   // 计数行（render 内刷新）
                sub.setTextSize(11.5f);
                sub.setTextColor(ContextCompat.getColor(c, R.color.colorOnSurfaceVariant));
                sub.setPadding(0, (int) (2f * d), 0, (int) (10f * d));
                box.addView(sub);
                r.summary = sub;

                LinearLayout list = new LinearLayout(c);
                list.setOrientation(LinearLayout.VERTICAL);
                box.addView(list, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                r.listBox = list;
                // summary and listBox must be set before this call, because render returns early
                // without listBox and skips the count line without summary.
                r.render();

                // 列表下方：全部恢复 / 全部暂停 两个按钮
                LinearLayout bulk = new LinearLayout(c);
                bulk.setOrientation(LinearLayout.HORIZONTAL);
                bulk.setPadding(0, (int) (10f * d), 0, 0);
                box.addView(bulk, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                bulk.addView(r.bulkButton(AppCtx.s(R.string.notif_resume_all), true));
                bulk.addView(r.bulkButton(AppCtx.s(R.string.paused_all_btn), false));
            }
        });
        UiDialog dlg = b.show();
        return (dlg != null && dlg.isShowing()) ? dlg : null;
    }

    // ===== 渲染 =====
    private static final class Renderer {
        private final Context ctx;
        private final SharedPreferences p;
        /**
         * Each reload replaces these rather than updating them; between a reload and commit they
         * hold the edited state that commit writes.
         */
        private List<String> targets = new ArrayList<>();
        private Set<String> paused = new LinkedHashSet<>();
        /**
         * Holds the keys with an '@' after their first character, sorted by user id and then by
         * key.
         */
        private Set<String> clones = new LinkedHashSet<>();
        /**
         * Both views are assigned by the binder in show, and render tolerates either one being
         * null.
         */
        LinearLayout listBox;
        TextView summary;

        Renderer(Context ctx, SharedPreferences p) { this.ctx = ctx; this.p = p; }

        void render() {
            // It reloads first, so each render shows what prefs hold at that moment, including
            // edits made outside this dialog.
            reload();
            if (listBox == null) return;
            listBox.removeAllViews();
            float d = ctx.getResources().getDisplayMetrics().density;
            // pc counts only paused keys that are still targets, because reload drops the rest.
            int total = targets.size(), pc = paused.size();
            // Example: 5 targets with 2 paused and 1 clone give total 5, running 3, paused 2 and a
            // clone count of 1; the clone part is left out when there are no clones.
            if (summary != null) {
                // 总数 · 运行中 · 已暂停（· 分身数）
                summary.setText(total == 0 ? AppCtx.s(R.string.paused_no_targets_short)
                        : AppCtx.s(R.string.common_total_prefix) + total + AppCtx.s(R.string.paused_summary) + (total - pc) + AppCtx.s(R.string.gs_paused_sep) + pc
                        + (clones.isEmpty() ? "" : AppCtx.s(R.string.paused_clone_sep) + clones.size() + AppCtx.s(R.string.common_count_suffix)));
            }
            // An empty target list shows a single centred placeholder instead of rows.
            if (total == 0) {
                TextView none = new TextView(ctx);
                none.setText(AppCtx.s(R.string.paused_no_targets));
                none.setTextSize(12.5f);
                none.setGravity(Gravity.CENTER);
                none.setTextColor(ContextCompat.getColor(ctx, R.color.colorOnSurfaceVariant));
                none.setPadding(0, (int) (28f * d), 0, (int) (28f * d));
                listBox.addView(none);
                return;
            }
            // 先主用户目标（原顺序），再分身目标（按 userId 排序）
            List<String> ordered = new ArrayList<>();
            // A key with no '@', or with '@' as its first character, counts as a main-user target,
            // and every other key is in clones, so each target appears exactly once.
            for (String k : targets) if (k.indexOf('@') <= 0) ordered.add(k);
            ordered.addAll(clones);
            for (int i = 0; i < ordered.size(); i++) {
                String k = ordered.get(i);
                boolean isClone = k.indexOf('@') > 0;
                // A clone row shows the base package's label, the separator string and the raw
                // text after '@'; key com.x@10, for example, shows the label of com.x followed by
                // 10.
                String label = isClone
                        ? PkgAsUser.label(ctx, k.substring(0, k.indexOf('@')))
                          + AppCtx.s(R.string.gs_clone_user_sep) + k.substring(k.indexOf('@') + 1)
                        : PkgAsUser.label(ctx, k);
                listBox.addView(buildRow(k, label, isClone, d));
                // Dividers go only between rows, so n rows get n-1 dividers.
                if (i < ordered.size() - 1) listBox.addView(divider(d));
            }
        }

        private View divider(float d) {
            View v = new View(ctx);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int) d));
            // This is the 38 dp icon plus the 11 dp text margin; at density 2.0 the line starts 98
            // px in, under the label text.
            lp.leftMargin = (int) (38f * d + 11f * d);     // 对齐文字列（icon 右）
            v.setLayoutParams(lp);
            v.setBackgroundColor(ContextCompat.getColor(ctx, R.color.cardDivider));
            return v;
        }

        /** 一行：icon · 名称 / 状态，右端自绘小 checkbox。 */
        private View buildRow(final String key, String label, boolean isClone, float d) {
            // This is read once for the status text; the checkbox reads paused again each time
            // paint runs.
            boolean isPaused = paused.contains(key);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, (int) (10f * d), (int) (2f * d), (int) (10f * d));

            // icon（取不到时用占位底色）
            ImageView ic = new ImageView(ctx);
            int iconSize = (int) (38f * d);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(iconSize, iconSize);
            row.addView(ic, ilp);
            // The icon is looked up by base package only, so a clone row shows the icon PkgAsUser
            // resolves for that package without a user id.
            String bp = key.indexOf('@') > 0 ? key.substring(0, key.indexOf('@')) : key;
            Drawable icon = PkgAsUser.icon(ctx, bp);
            if (icon != null) ic.setImageDrawable(icon);
            else { ic.setBackgroundResource(R.drawable.bg_icon); ic.setBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorPrimary2))); }

            // 文本
            LinearLayout texts = new LinearLayout(ctx);
            texts.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 lets the text column take the space left between the icon
            // and the checkbox.
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            tlp.leftMargin = (int) (11f * d); tlp.rightMargin = (int) (10f * d);
            texts.setLayoutParams(tlp);
            TextView tn = new TextView(ctx);
            tn.setText(label); tn.setTextSize(13.5f); tn.setTypeface(Typeface.DEFAULT_BOLD);
            tn.setTextColor(ContextCompat.getColor(ctx, R.color.colorOnSurface));
            texts.addView(tn);
            TextView ts = new TextView(ctx);
            if (isClone) ts.setText(isPaused ? AppCtx.s(R.string.paused_clone_paused) : AppCtx.s(R.string.paused_clone_active));
            else ts.setText(isPaused ? AppCtx.s(R.string.paused_item_paused) : AppCtx.s(R.string.paused_item_active));
            ts.setTextSize(11f);
            // Paused entries get the danger colour on their status line.
            ts.setTextColor(ContextCompat.getColor(ctx, isPaused ? R.color.colorDanger
                    : R.color.colorOnSurfaceVariant));
            texts.addView(ts);
            row.addView(texts);

            // 自绘小 checkbox：勾 = 未暂停
            TextView cb = new TextView(ctx);
            int cbs = (int) (24f * d);
            cb.setLayoutParams(new LinearLayout.LayoutParams(cbs, cbs));
            cb.setGravity(Gravity.CENTER);
            cb.setTextSize(13f);
            cb.setTypeface(Typeface.DEFAULT_BOLD);
            cb.setIncludeFontPadding(false);
            // Styles the checkbox from the current paused set: a filled box with a tick when the
            // key is not paused, and an empty outlined box when it is.
            Runnable paint = new Runnable() { @Override public void run() {
                boolean on = !paused.contains(key);   // 勾 = 未暂停
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setCornerRadius(6f * d);
                if (on) {
                    gd.setColor(ContextCompat.getColor(ctx, R.color.colorPrimary2));
                    cb.setText("✓"); cb.setTextColor(Color.WHITE);
                } else {
                    gd.setColor(Color.TRANSPARENT);
                    gd.setStroke(Math.max(1, (int) (1.4f * d)),
                            ContextCompat.getColor(ctx, R.color.colorOutline));
                    cb.setText("");
                }
                cb.setBackground(gd);
            }};
            // It runs once here; after a click, render rebuilds the whole list, so this row and
            // its paint are discarded rather than repainted.
            paint.run();
            cb.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // Flips the state this row shows onto freshly read prefs, saves it, then rebuilds
                // every row and the summary from the saved prefs.
                boolean wasPaused = paused.contains(key);
                reload();
                if (wasPaused) paused.remove(key); else paused.add(key);
                commit();
                render();
            }});
            row.addView(cb);
            return row;
        }

        /** 全部恢复 / 全部暂停 按钮。 */
        View bulkButton(final String text, final boolean resume) {
            float d = ctx.getResources().getDisplayMetrics().density;
            TextView b = new TextView(ctx);
            b.setText(text); b.setTextSize(12.5f); b.setTypeface(Typeface.DEFAULT_BOLD);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, (int) (9f * d), 0, (int) (9f * d));
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(20f * d);
            gd.setColor(resume ? 0xFFEBF7F0 : 0xFFFDEEEE);
            b.setBackground(gd);
            b.setTextColor(ContextCompat.getColor(ctx, resume ? R.color.colorOk : R.color.colorDanger));
            // Both buttons take weight 1 in the horizontal row and split its width; only the pause
            // button gets a 9 dp left margin as the gap.
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (!resume) blp.leftMargin = (int) (9f * d);
            b.setLayoutParams(blp);
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // Rereads prefs first, so a change made elsewhere is not overwritten.
                reload();
                // With no targets nothing is written; the tip is a warning and the list is left as
                // it is.
                if (targets.isEmpty()) { Tips.warn(ctx, AppCtx.s(R.string.common_no_targets)); return; }
                // Resume empties paused, while pause makes it equal to the whole target list; 4
                // targets, for example, give 4 paused entries.
                if (resume) { paused.clear(); Tips.show(ctx, AppCtx.s(R.string.pr_resumed)); }
                else { paused.addAll(targets); Tips.show(ctx, AppCtx.s(R.string.pr_paused_prefix) + targets.size() + AppCtx.s(R.string.paused_of_items)); }
                commit();
                render();
            }});
            return b;
        }

        // ===== 数据 =====
        private void reload() {
            // The values are read into new collections because the sets from getStringSet must not
            // be modified.
            targets = new ArrayList<>(p.getStringSet("targets", new LinkedHashSet<String>()));
            paused  = new LinkedHashSet<>(p.getStringSet("paused", new LinkedHashSet<String>()));
            paused.retainAll(targets);   // 去掉已不在目标列表中的暂停项
            clones = new LinkedHashSet<>();
            List<String> c = new ArrayList<>();
            for (String k : targets) if (k.indexOf('@') > 0) c.add(k);
            // Orders clones by numeric user id, then by the whole key; a key whose id does not
            // parse gets -1 and sorts first, so a@x, b@0 and a@10 come out in that order.
            Collections.sort(c, (a, b) -> {
                int ua = userIdOf(a), ub = userIdOf(b);
                if (ua != ub) return ua < ub ? -1 : 1;
                return a.compareTo(b);
            });
            clones.addAll(c);
        }

        /** 落盘：user_killed_persist 与 paused 保持一致，并刷新通知。 */
        private void commit() {
            // user_killed_persist ends up equal to paused: every paused key is added, then any key
            // not in paused is dropped. Example: stored {a, b} with paused {b, c} becomes {a, b,
            // c}, then {b, c}.
            Set<String> killed = new LinkedHashSet<>(p.getStringSet("user_killed_persist",
                    new LinkedHashSet<String>()));
            killed.addAll(paused);
            Iterator<String> it = killed.iterator();
            while (it.hasNext()) if (!paused.contains(it.next())) it.remove();
            p.edit().putStringSet("paused", new LinkedHashSet<>(paused))
             .putStringSet("user_killed_persist", killed).apply();
            // The refresh uses the application context, and any failure is swallowed, so a failed
            // refresh still leaves the edit applied.
            try { GuardNotifier.publishOnce(ctx.getApplicationContext()); } catch (Throwable ignored) {}
        }

        private static int userIdOf(String k) {
            int at = k.indexOf('@');
            // A key with no '@', or with '@' as its first character, gives -1, as does a
            // non-numeric id.
            if (at <= 0) return -1;
            try { return Integer.parseInt(k.substring(at + 1)); } catch (NumberFormatException e) { return -1; }
        }
    }

    /** 应用名；取不到时回退为包名。 */
    static String labelOf(Context ctx, String pkg) {
        // The package is looked up for the current user only; a missing package, any
        // PackageManager error or an empty label all reach the package-name return.
        try {
            CharSequence l = ctx.getPackageManager().getApplicationLabel(
                    ctx.getPackageManager().getApplicationInfo(pkg, 0));
            if (!TextUtils.isEmpty(l)) return l.toString();
        } catch (Throwable ignored) {}
        return pkg;
    }
}
