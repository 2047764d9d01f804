/*
 * Shows every saved target with a checkbox that marks it active (checked) or paused, plus bulk
 * buttons to resume all or pause all. State lives in the "keepalive_prefs" store: the "targets"
 * set is only read here, while the "paused" set is edited. Each action follows the same order:
 * reload() rereads both sets into the fields, the action changes the in-memory paused set, and
 * commit() writes it back, refreshes the notification and calls render() to rebuild the list.
 * Plain packages are listed first, then entries of the form pkg@USER as a separate group ordered
 * by user id.
 */
package io.github.selravan.processkeepalive;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PausedManageActivity extends AppCompatActivity {

    /**
     * Opened once in onCreate; every reload and commit goes through it.
     */
    private SharedPreferences prefs;
    private LinearLayout listBox;
    private TextView     summary;
    private TextView emptyHint;

    /**
     * Working copies of the stored sets, replaced wholesale by reload(); render() only reads them,
     * so they must be loaded before the first render.
     */
    private List<String>   targets = new ArrayList<>();
    private Set<String>    paused  = new LinkedHashSet<>();
    /**
     * Holds only targets with an '@' after at least one character, kept in user-id order.
     */
    private Set<String>    clones  = new LinkedHashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.apply(this); super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("keepalive_prefs", MODE_PRIVATE);
        // Loaded before any view is built, because render() at the end of onCreate reads these
        // fields.
        reload();

        float density = getResources().getDisplayMetrics().density;

        // 根容器
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBg));
        wrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 自定义标题栏（带返回按钮）
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding((int)(14*density),(int)(12*density),(int)(14*density),(int)(12*density));
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView backBtn = new TextView(this); backBtn.setText("←"); backBtn.setTextSize(20);
        backBtn.setTextColor(ContextCompat.getColor(this, R.color.colorOnSurface));
        backBtn.setPadding((int)(6*density),0,(int)(10*density),0);
        backBtn.setOnClickListener(v -> finish());
        toolbar.addView(backBtn);
        TextView titleTv = new TextView(this); titleTv.setText(AppCtx.s(R.string.paused_title));
        titleTv.setTextSize(17); titleTv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        titleTv.setTextColor(ContextCompat.getColor(this, R.color.colorOnSurface));
        titleTv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        toolbar.addView(titleTv);
        wrapper.addView(toolbar);

        summary = new TextView(this); summary.setTextSize(12);
        summary.setTextColor(ContextCompat.getColor(this, R.color.colorOnSurfaceVariant));
        int pad16 = (int)(16*density);
        summary.setPadding(pad16, 0, pad16, (int)(8*density));
        summary.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wrapper.addView(summary);

        ScrollView sv = new ScrollView(this);
        // Height 0 with weight 1 lets the scroll area take all the space left between the summary
        // and the bottom bar, so the bar stays on screen.
        sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        int pad14 = (int)(14*density);
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        listBox.setPadding(pad14, 0, pad14, pad14);
        sv.addView(listBox); wrapper.addView(sv);

        emptyHint = new TextView(this);
        emptyHint.setText(AppCtx.s(R.string.paused_no_targets));
        emptyHint.setTextSize(13); emptyHint.setGravity(Gravity.CENTER);
        emptyHint.setTextColor(ContextCompat.getColor(this, R.color.colorOnSurfaceVariant));
        emptyHint.setPadding(0, (int)(40*density), 0, 0); emptyHint.setVisibility(View.GONE);
        // Added here only to give it a parent; render() removes all views first and re-adds this
        // hint only when there are no targets.
        listBox.addView(emptyHint);

        // 底部全量操作条
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        int pad10 = (int)(10*density);
        bar.setPadding(pad14, pad10, pad14, pad16);
        bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(bulkButton(AppCtx.s(R.string.notif_resume_all), true));
        bar.addView(bulkButton(AppCtx.s(R.string.paused_all_btn), false));
        wrapper.addView(bar);

        setContentView(wrapper);
        // The first draw comes after setContentView, once summary and listBox exist.
        render();
    }

    // ── 操作条按钮（flex:1 双列） ──
    private TextView bulkButton(String text, boolean forResume) {
        float density = getResources().getDisplayMetrics().density;
        TextView b = new TextView(this);
        b.setText(text); b.setTextSize(13.5f); b.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        int pH=(int)(10*density), pV=(int)(11*density);
        b.setPadding(pH, pV, pH, pV);
        b.setBackgroundResource(R.drawable.bg_chip);

        // Resume uses the OK color and pause uses the danger color.
        b.setTextColor(ContextCompat.getColor(this, forResume ? R.color.colorOk : R.color.colorDanger));
        // flex:1 两按钮等宽
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Both buttons have width 0 and weight 1, so they split the bar equally; only the second
        // gets a left margin, equal to its horizontal padding, as the gap between them.
        if (!forResume) lp.leftMargin = pH;
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> {
            // Rereads prefs first, so a change made elsewhere (a notification action) is not
            // overwritten. With no targets, this only shows a toast and writes nothing.
            reload();
            if (targets.isEmpty()) { Toast.makeText(this, AppCtx.s(R.string.common_no_targets), Toast.LENGTH_SHORT).show(); return; }
            // Pause all adds every current target, so with 5 targets the toast reports 5 no matter
            // how many were already paused.
            if (forResume) { paused.clear(); Toast.makeText(this, AppCtx.s(R.string.pr_resumed), Toast.LENGTH_SHORT).show(); }
            else { paused.addAll(targets); Toast.makeText(this, AppCtx.s(R.string.pr_paused_prefix) + targets.size() + AppCtx.s(R.string.paused_of_items), Toast.LENGTH_SHORT).show(); }
            commit();
        });
        return b;
    }

    private void reload() {
        // Copies are taken because a set returned by SharedPreferences must not be modified in
        // place.
        targets = new ArrayList<>(prefs.getStringSet("targets", new LinkedHashSet<>()));
        paused  = new LinkedHashSet<>(prefs.getStringSet("paused", new LinkedHashSet<>()));
        // Drops paused entries whose target no longer exists; the trimmed set is only persisted at
        // the next commit().
        paused.retainAll(targets);           // 只保留仍在 targets 中的暂停项
        clones  = new LinkedHashSet<>();
        List<String> cl = new ArrayList<>();
        // A clone key needs '@' at index 1 or later, so "pkg@10" qualifies but a key starting with
        // '@' does not.
        for (String t : targets) if (t.indexOf('@') > 0) cl.add(t);
        // Orders clones by numeric user id, then by the full key: "b@0" comes before "a@10", and
        // keys whose id cannot be parsed (-1) come first.
        cl.sort((a, b) -> {
            int ua = userIdOf(a), ub = userIdOf(b);
            return ua != ub ? (ua < ub ? -1 : 1) : a.compareTo(b);
        });
        clones.addAll(cl);
    }

    // 小助手：从 pkg@USER 中取出 USER；非法一律返回 -1
    private static int userIdOf(String t) {
        int at = t.indexOf('@');
        // Covers both no '@' and a leading '@'; "pkg@10" yields 10, while "pkg@x" or "pkg@" yield
        // -1 through the parse failure.
        if (at <= 0) return -1;
        try { return Integer.parseInt(t.substring(at + 1)); }
        catch (NumberFormatException e) { return -1; }
    }

    private void commit() {
        // A fresh copy is stored rather than the field itself; apply() writes asynchronously, and
        // render() keeps using the in-memory field.
        prefs.edit().putStringSet("paused", new LinkedHashSet<>(paused)).apply();
        // 把 paused 集变化推到通知面板
        try { GuardNotifier.publishOnce(getApplicationContext()); } catch (Throwable ignored) {}
        render();
    }

    // ── 渲染列表 ──
    private void render() {
        // The whole list is rebuilt from the fields on every call; no row is updated in place.
        listBox.removeAllViews();
        int total  = targets.size();
        int nPaused = paused.size();
        // With 5 targets, 2 paused and 1 clone, this shows total 5, active 3, paused 2 and a clone
        // count of 1; the clone part is left out when there are no clones.
        summary.setText(total == 0 ? AppCtx.s(R.string.paused_no_targets_short) :
            AppCtx.s(R.string.common_total_prefix) + total + AppCtx.s(R.string.paused_summary) + (total - nPaused) + AppCtx.s(R.string.gs_paused_sep) + nPaused
            + (clones.isEmpty() ? "" : AppCtx.s(R.string.paused_clone_sep) + clones.size() + AppCtx.s(R.string.common_count_suffix)));

        // The hint was detached by removeAllViews above, so it is attached again here before
        // returning without rows.
        if (total == 0) { emptyHint.setVisibility(View.VISIBLE); listBox.addView(emptyHint); return; }
        float density = getResources().getDisplayMetrics().density;
        // 普通包
        for (String pkg : targets) {
            // Uses the same test as reload(), so every clone appears only in the second loop.
            if (pkg.indexOf('@') > 0) continue;   // 分身不在这里处理
            boolean isPaused = paused.contains(pkg);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pH = (int)(12*density), pV = (int)(11*density);
            row.setPadding(pH, pV, pH, pV);
            row.setBackgroundResource(R.drawable.bg_row_ripple);

            CheckBox cb = new CheckBox(this);
            // Checked means active, so a paused target starts unchecked.
            cb.setChecked(!isPaused); // checked = 活动中
            cb.setOnClickListener(x -> {
                // Rereads prefs before applying the click, so only this target's entry changes
                // compared with the stored state; the new checked state decides whether it leaves
                // or joins the paused set.
                reload();
                if (cb.isChecked()) paused.remove(pkg); else paused.add(pkg);
                commit();
            });
            row.addView(cb);

            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ((LinearLayout.LayoutParams)text.getLayoutParams()).leftMargin = (int)(10*density);

            TextView tv = new TextView(this); tv.setText(labelOf(pkg));
            tv.setTextSize(14); tv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            tv.setTextColor(ContextCompat.getColor(this, R.color.colorOnSurface));
            text.addView(tv);

            TextView sub = new TextView(this);
            sub.setText(isPaused ? AppCtx.s(R.string.paused_item_paused) : AppCtx.s(R.string.paused_item_active));
            sub.setTextSize(11.5f);
            sub.setTextColor(ContextCompat.getColor(this, isPaused ? R.color.colorDanger : R.color.colorOnSurfaceVariant));
            text.addView(sub);
            row.addView(text);

            listBox.addView(row);
        }
        // 分身区块：独立分组，可单独暂停/恢复
        for (String key : clones) {
            boolean isPaused = paused.contains(key);
            // Every key in clones has '@' at index 1 or later, so base is non-empty and userPart
            // is the text after the first '@'.
            String base = key.substring(0, key.indexOf('@'));
            String userPart = key.substring(key.indexOf('@') + 1);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pH = (int)(12*density), pV = (int)(11*density);
            row.setPadding(pH, pV, pH, pV);
            row.setBackgroundResource(R.drawable.bg_row_ripple);

            CheckBox cb = new CheckBox(this);
            cb.setChecked(!isPaused);
            cb.setOnClickListener(x -> {
                reload();
                // Same reload, change and commit order as plain rows, keyed by the full pkg@USER
                // string.
                if (cb.isChecked()) paused.remove(key); else paused.add(key);
                commit();
            });
            row.addView(cb);

            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ((LinearLayout.LayoutParams)text.getLayoutParams()).leftMargin = (int)(10*density);

            // The label is looked up from the base package and followed by the raw user part.
            TextView tv = new TextView(this); tv.setText(labelOf(base) + AppCtx.s(R.string.gs_clone_user_sep) + userPart);
            tv.setTextSize(14); tv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            tv.setTextColor(ContextCompat.getColor(this, R.color.colorOnSurface));
            text.addView(tv);

            TextView sub = new TextView(this);
            sub.setText(isPaused ? AppCtx.s(R.string.paused_clone_paused) : AppCtx.s(R.string.paused_clone_active));
            sub.setTextSize(11.5f);
            sub.setTextColor(ContextCompat.getColor(this, isPaused ? R.color.colorDanger : R.color.colorOnSurfaceVariant));
            text.addView(sub);
            row.addView(text);

            listBox.addView(row);
        }
    }

    private String labelOf(String pkg) {
        // Falls back to the package name when the package is not found or its label is empty; any
        // error during lookup is caught.
        try { CharSequence l = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(pkg, 0));
            return TextUtils.isEmpty(l) ? pkg : l.toString(); } catch (Throwable ignored) { return pkg; }
    }
}
