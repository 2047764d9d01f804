/*
 * Runs PausedManageActivity under Robolectric and checks its list and buttons through the view
 * tree and the paused set in keepalive_prefs. Small helpers walk all views depth first, read the
 * visible label texts, and find a view by its exact text.
 */
package io.github.selravan.processkeepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PausedManageActivityTest {
    private final SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("keepalive_prefs", 0);

    /**
     * A pre-order walk adds each parent before its children, so the texts follow the order in
     * which the views were added.
     */
    static void views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    static List<View> views(View root) { List<View> out = new ArrayList<>(); views(root, out); return out; }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // CheckBox is also a TextView, so it is skipped to keep only the labels.
        for (View v : views(root)) if (v instanceof TextView && !(v instanceof CheckBox)) out.add(((TextView) v).getText().toString());
        return out;
    }

    static TextView byText(View root, String text) {
        for (View v : views(root)) if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        throw new AssertionError("no view with text " + text);
    }

    private PausedManageActivity open() {
        return Robolectric.buildActivity(PausedManageActivity.class).setup().get();
    }

    @Test
    public void screenListsTargetsAndTogglesPause() {
        // Four targets, two of them clones and one paused, give the summary 4 total, 3 running, 1
        // paused, 2 clones.
        sp.edit().putStringSet("targets", new HashSet<>(Arrays.asList("com.a", "com.b", "com.a@10", "com.a@2")))
                .putStringSet("paused", new HashSet<>(Arrays.asList("com.b"))).commit();
        PausedManageActivity a = open();
        View root = a.getWindow().getDecorView();
        List<String> t = texts(root);
        assertTrue(t.contains("共 4 个 · 运行中 3 · 已暂停 1 · 分身 2 个"));
        int plainA = t.indexOf("com.a"), plainB = t.indexOf("com.b");
        int c2 = t.indexOf("com.a · 用户 2"), c10 = t.indexOf("com.a · 用户 10");
        // Plain packages come first and clones follow by user id as a number, so user 2 precedes
        // user 10.
        assertTrue(Math.max(plainA, plainB) < c2 && c2 < c10);
        // The line under a paused row states that the target will no longer be relaunched.
        assertEquals("已暂停（不再拉起）", t.get(plainB + 1));

        // Unticking com.a's box pauses it, and keeps com.a@2, paused elsewhere meanwhile.
        CheckBox cbA = (CheckBox) ((ViewGroup) byText(root, "com.a").getParent().getParent()).getChildAt(0);
        assertTrue(cbA.isChecked());
        sp.edit().putStringSet("paused", new HashSet<>(Arrays.asList("com.b", "com.a@2"))).commit();
        cbA.performClick();
        assertEquals(new HashSet<>(Arrays.asList("com.a", "com.b", "com.a@2")), sp.getStringSet("paused", null));

        byText(root, "全部恢复").performClick();
        assertTrue(sp.getStringSet("paused", null).isEmpty());
        // Pause-all covers all four targets, clones included.
        byText(root, "全部暂停").performClick();
        assertEquals(4, sp.getStringSet("paused", null).size());
        assertEquals("已暂停 4 个目标", ShadowToast.getTextOfLatestToast());

        // The back arrow finishes the activity.
        byText(root, "←").performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyTargetsOnlyToast() {
        // paused holds a key that is not a target; with no targets, pause-all only shows a toast
        // and leaves that key in place.
        sp.edit().putStringSet("paused", new HashSet<>(Arrays.asList("stale"))).commit();
        View root = open().getWindow().getDecorView();
        assertTrue(texts(root).contains("暂无目标"));
        byText(root, "全部暂停").performClick();
        assertEquals("还没有守护目标", ShadowToast.getTextOfLatestToast());
        assertEquals(new HashSet<>(Arrays.asList("stale")), sp.getStringSet("paused", null));
    }
}
