/*
 * Checks the bottom navigation bar: the home screen on launch, the config tab's menu with its two
 * ways back home, and the exit tab and exit action. Both exit routes must end the foreground
 * service and the device link. The selected tab is read from the text color of each nav item's
 * label.
 */
package com.example.esp32alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

public class NavigationTest extends AppTestBase {

    @Test
    public void opensOnHome() {
        launch();

        assertEquals("Sẵn sàng", text(R.id.txtStatus).getText().toString());
        assertEquals("🔴 Chưa kết nối", text(R.id.txtConnectionStatus).getText().toString());
        assertTrue(activity.findViewById(R.id.homeContent).isShown());
        // The selected tab's label takes 0xFF1976D2, and the other tabs take 0xFF777777.
        assertEquals(0xFF1976D2, label(R.id.navHome).getCurrentTextColor());
        assertEquals(0xFF777777, label(R.id.navConfig).getCurrentTextColor());
    }

    @Test
    public void configTabShowsTheMenuAndQuayVeGoesHome() {
        launch();

        tap("Cấu hình");
        // The config menu replaces the home content inside the same contentContainer, so the whole
        // list of texts is compared in order.
        assertEquals(
                Arrays.asList(
                        "Cấu hình",
                        "Danh sách nút gọi",
                        "Thêm nút gọi",
                        "Lịch sử khách gọi",
                        "Âm chuông báo",
                        "Khôi phục cài đặt gốc",
                        "Quay về"
                ),
                texts(activity.findViewById(R.id.contentContainer))
        );
        assertEquals(0xFF1976D2, label(R.id.navConfig).getCurrentTextColor());

        tap("Quay về");
        assertEquals(Arrays.asList("Sẵn sàng"), texts(activity.findViewById(R.id.contentContainer)));
        assertEquals(0xFF1976D2, label(R.id.navHome).getCurrentTextColor());

        tap("Cấu hình");
        tap("Trang chủ");
        assertEquals(Arrays.asList("Sẵn sàng"), texts(activity.findViewById(R.id.contentContainer)));
    }

    @Test
    public void theThirdTabStopsTheServiceAndClosesTheApp() {
        launchConnected(1, "Bàn 01");

        tap("Thoát");

        assertTrue(activity.isFinishing());
        // phone.service returns null only after Phone has destroyed the instance and removed it
        // from its map.
        assertNull(phone.service(BleForegroundService.class));
        assertFalse(BleForegroundService.isServiceRunning());
        assertFalse(BleForegroundService.isBleConnected());
    }

    @Test
    public void exitAppStopsTheServiceCompletely() {
        launchConnected(1, "Bàn 01");
        // The press posts an A1 call that settle then delivers, so the exit happens while a call
        // notification is active; hasActiveNotify must be false afterwards.
        esp32.press(1);
        phone.settle();

        activity.startService(
                new Intent(activity, BleForegroundService.class).setAction(BleForegroundService.ACTION_EXIT_APP)
        );
        phone.settle();

        assertNull(phone.service(BleForegroundService.class));
        assertFalse(esp32.isLinked());
        assertFalse(BleForegroundService.hasActiveNotify());
        assertEquals("🔴 Chưa kết nối", text(R.id.txtConnectionStatus).getText().toString());
        assertTrue(activity.findViewById(R.id.homeContent).isShown());
    }

    /**
     * Each nav item is a LinearLayout whose second child is its label TextView; a different item
     * layout breaks these casts.
     */
    private TextView label(int navId) {
        View item = activity.findViewById(navId);

        return (TextView) ((LinearLayout) item).getChildAt(1);
    }
}
