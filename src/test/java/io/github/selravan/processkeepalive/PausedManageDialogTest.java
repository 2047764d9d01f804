/*
 * Exercises the paused-target dialog under Robolectric. It seeds the "keepalive_prefs" store with
 * target, paused and user_killed_persist sets, installs one fake package, and opens the dialog
 * from a PausedManageActivity. It then reads and clicks the dialog's view tree through the texts,
 * views and byText helpers shared from PausedManageActivityTest. The checks cover the summary
 * counts, the row order by user number, icons against placeholders, and that both a single-row tap
 * and the resume-all button leave user_killed_persist equal to paused.
 */
package io.github.selravan.processkeepalive;

import static io.github.selravan.processkeepalive.PausedManageActivityTest.byText;
import static io.github.selravan.processkeepalive.PausedManageActivityTest.texts;
import static io.github.selravan.processkeepalive.PausedManageActivityTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PausedManageDialogTest {
    @Test
    public void dialogListsTargetsAndKeepsKilledEqualToPaused() {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("keepalive_prefs", 0);
        // Clones are written as "pkg@user", so com.a has two clones here. "old" in
        // user_killed_persist is not a target at all, and the later assertions show it gets
        // dropped once the sets are rewritten.
        sp.edit().putStringSet("targets", new HashSet<>(Arrays.asList("com.a", "com.b", "com.a@10", "com.a@2")))
                .putStringSet("paused", new HashSet<>(Arrays.asList("com.b")))
                .putStringSet("user_killed_persist", new HashSet<>(Arrays.asList("com.b", "old"))).commit();
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.a";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = "com.a";
        pi.applicationInfo.nonLocalizedLabel = "Alpha";
        // Only com.a is installed, so com.a and its clones can get a real icon and the label
        // "Alpha", while com.b cannot.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);

        Activity act = Robolectric.buildActivity(PausedManageActivity.class).setup().get();
        assertNotNull(PausedManageDialog.show(act));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        View root = d.getWindow().getDecorView();
        List<String> t = texts(root);
        // There are 4 targets, and com.b is paused, which leaves 3 running; com.a@10 and com.a@2
        // make the 2 clones.
        assertTrue(t.contains("共 4 个 · 运行中 3 · 已暂停 1 · 分身 2 个"));
        // User 2 sorts before user 10, so rows are ordered by the user number as a number, since
        // as text "10" would come before "2".
        assertTrue(t.indexOf("Alpha · 用户 2") < t.indexOf("Alpha · 用户 10"));
        int icons = 0, placeholders = 0;
        // An ImageView with a drawable counts as an icon; one with no drawable but a background
        // counts as a placeholder.
        for (View v : views(root)) if (v instanceof ImageView) { if (((ImageView) v).getDrawable() != null) icons++; else if (v.getBackground() != null) placeholders++; }
        assertEquals(3, icons);          // com.a and its two clones
        assertEquals(1, placeholders);   // com.b is not installed

        // Each row ends with its tick box: ticked ("✓") means active; a tap pauses com.a, and keeps
        // com.a@2, paused elsewhere meanwhile.
        View row = (View) byText(root, "Alpha").getParent().getParent();
        // Paused is changed behind the open dialog before the tap. The tap must therefore reread
        // the stored set rather than reuse what the dialog loaded, or com.a@2 would vanish from
        // paused.
        sp.edit().putStringSet("paused", new HashSet<>(Arrays.asList("com.b", "com.a@2"))).commit();
        // The last view in the row's tree is the tick box, per the comment above.
        views(row).get(views(row).size() - 1).performClick();
        assertEquals(new HashSet<>(Arrays.asList("com.a", "com.b", "com.a@2")), sp.getStringSet("paused", null));
        // After the tap, user_killed_persist is rewritten to match paused, which drops "old".
        assertEquals(sp.getStringSet("paused", null), sp.getStringSet("user_killed_persist", null));
        // The resume-all button empties both sets.
        byText(root, "全部恢复").performClick();
        assertTrue(sp.getStringSet("paused", null).isEmpty());
        assertEquals(new ArrayList<String>(), new ArrayList<>(sp.getStringSet("user_killed_persist", null)));
    }
}
