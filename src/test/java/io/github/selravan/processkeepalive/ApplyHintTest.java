/*
 * Checks the exact two-line toasts ApplyHint shows for switch and setting changes, and checks the
 * toast duration once.
 */
package io.github.selravan.processkeepalive;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApplyHintTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hintsShowTitleAndTiming() {
        ApplyHint.applySwitch(app, true, "微信");
        assertEquals("已开启守护：微信\n下一轮心跳（约 1 分钟内）生效", ShadowToast.getTextOfLatestToast());
        // NEXT_SCAN with the final flag true still yields the immediate-stop line and a short
        // toast.
        ApplyHint.applySetting(app, false, "电源", ApplyHint.NEXT_SCAN, true);
        assertEquals("已关闭：电源\n已立即停止", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        // An empty label falls back to a default name, and the extra true argument changes the
        // title wording.
        ApplyHint.applySwitch(app, false, "", true);
        assertEquals("已关闭分身守护：进程保活\n下一次扫描时停止", ShadowToast.getTextOfLatestToast());
        // A null label falls back to the same default name.
        ApplyHint.applySetting(app, true, null, ApplyHint.IMMEDIATE, false);
        assertEquals("已开启：进程保活\n立即生效", ShadowToast.getTextOfLatestToast());
    }
}
