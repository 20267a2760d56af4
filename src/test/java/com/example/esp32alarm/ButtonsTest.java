/*
 * Drives the button list through the screen as a user would: showing it, adding with the lowest
 * free ID, renaming, deleting and factory reset, each against an esp32 object set up by
 * launchConnected. After an action a test checks the toast, the texts of the top window,
 * esp32.buttons and BleForegroundService.getButtonListSnapshot, so the device and the app's cache
 * must agree. Failures come from setting esp32.answering to false, changing esp32.buttons behind
 * the app's back, or tapping the connected status to drop the link.
 */
package com.example.esp32alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

public class ButtonsTest extends AppTestBase {

    /**
     * Each à is two bytes in UTF-8, so this name sits exactly on the 64-byte limit; the tests
     * append one ASCII letter to reach 65.
     */
    private static final String NAME_OF_64_BYTES = "àààààààààààààààààààààààààààààààà";

    @Test
    public void theListShowsTheDevicesButtonsAndRefreshesWhileOpen() {
        // IDs and names come in pairs, entered here as 2 before 1, yet the list below is expected
        // in ascending ID order.
        launchConnected(2, "Bàn 02", 1, "Bàn 01");

        View list = openList();
        // Title, hint, then a name and an "ID: n" line per button, then the close button.
        assertEquals(
                Arrays.asList("Danh Sách Nút Gọi", "Nhấn biểu tượng thùng rác để xóa nút",
                        "Bàn 01", "ID: 1", "Bàn 02", "ID: 2", "Đóng"),
                texts(list)
        );

        esp32.buttons.put(3, "Bàn 03");
        // The refresh is asked of the service directly while the dialog stays open; the check
        // reuses the same list view, so the rows must appear without reopening it.
        activity.startService(new Intent(activity, BleForegroundService.class).setAction("REQUEST_BUTTON_LIST"));
        phone.settle();
        assertTrue(texts(list).containsAll(Arrays.asList("Bàn 03", "ID: 3")));
    }

    @Test
    public void anEmptyListShowsAPlaceholder() {
        launchConnected();

        assertTrue(texts(openList()).contains("Chưa có nút gọi nào"));
    }

    @Test
    public void addingGivesTheLowestFreeId() {
        // IDs 1 and 3 are taken, so the expected new ID is 2, the gap, and not 4.
        launchConnected(1, "Bàn 01", 3, "Bàn 03");
        tap("Cấu hình");
        tap("Thêm nút gọi");

        type("Bàn 02");
        // click, not tap, so the progress dialog can be read before the device's answer arrives in
        // the settle below.
        click(top(), "Thêm nút");
        assertTrue(String.join("\n", texts(top())).contains("Đang thêm nút gọi"));
        assertTrue(String.join("\n", texts(top())).contains("• ID cấp phát: 2\n• Tên nút: Bàn 02"));

        phone.settle();
        assertEquals("Thêm nút gọi thành công: Bàn 02", ShadowToast.getTextOfLatestToast());
        assertEquals("Cấu hình", texts(activity.findViewById(R.id.contentContainer)).get(0));
        assertEquals("Bàn 02", esp32.buttons.get(2));
        assertEquals(esp32.buttons, BleForegroundService.getButtonListSnapshot());
    }

    @Test
    public void namesAreCheckedBeforeAddingAndUpTo64Utf8BytesFit() {
        launchConnected(1, "Bàn 01");
        tap("Cấu hình");
        tap("Thêm nút gọi");

        // A name of spaces only is refused with the same message as an empty one.
        type("   ");
        tap("Thêm nút");
        assertEquals("Vui lòng nhập tên nút gọi", error());

        type(NAME_OF_64_BYTES + "a");
        tap("Thêm nút");
        assertEquals("Tên nút gọi tối đa 64 byte UTF-8 (hiện tại: 65 byte)", error());
        // Both refusals happen before anything is sent, so the device still holds just button 1.
        assertEquals(1, esp32.buttons.size());

        type(NAME_OF_64_BYTES);
        tap("Thêm nút");
        assertEquals(NAME_OF_64_BYTES, esp32.buttons.get(2));
        assertEquals("Thêm nút gọi thành công: " + NAME_OF_64_BYTES, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addingNeedsALinkAndALoadedListWithAFreeId() {
        launch();
        tap("Cấu hình");
        tap("Thêm nút gọi");
        type("Bàn 01");
        tap("Thêm nút");
        assertEquals("Chưa kết nối Calling System", ShadowToast.getTextOfLatestToast());
        tap("Hủy");

        // Turned off before connecting, so the button list never loads and the add is refused as
        // still loading.
        esp32.answering = false;
        esp32.switchOn();
        tap("🔴 Chưa kết nối");
        pickDevice("Calling-System");
        tap("Thêm nút gọi");
        type("Bàn 01");
        tap("Thêm nút");
        assertEquals(
                "Đang tải danh sách nút từ ESP32, vui lòng thử lại sau ít giây",
                ShadowToast.getTextOfLatestToast()
        );
    }

    @Test
    public void addingFailsWhenNoIdIsFree() {
        for (int id = 1; id <= 100; id++) {
            esp32.buttons.put(id, "Bàn " + id);
        }
        launchConnected();
        tap("Cấu hình");
        tap("Thêm nút gọi");

        type("Bàn 101");
        tap("Thêm nút");

        assertEquals("Đã hết ID nút gọi khả dụng (1-100)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addingFailsWhenTheDeviceDoesNotAnswerIn10Seconds() {
        launchConnected(1, "Bàn 01");
        // Turned off after connecting, so the list is loaded but the add request gets no reply.
        esp32.answering = false;
        tap("Cấu hình");
        tap("Thêm nút gọi");

        type("Bàn 02");
        tap("Thêm nút");
        // At 9.9 s the progress dialog is still up; the next 100 ms reaches the 10 s limit, and
        // the dialog must close with the timeout toast.
        phone.wait(Duration.ofMillis(9900));
        assertTrue(texts(top()).contains("Đang thêm nút gọi"));

        phone.wait(Duration.ofMillis(100));
        assertEquals(
                "Thêm nút gọi thất bại: không nhận được phản hồi từ ESP32 sau 10 giây",
                ShadowToast.getTextOfLatestToast()
        );
        assertFalse(texts(top()).contains("Đang thêm nút gọi"));
        assertFalse(BleForegroundService.getButtonListSnapshot().containsKey(2));
    }

    @Test
    public void deletingAsksFirstThenRemovesTheButton() {
        launchConnected(1, "Bàn 01", 2, "Bàn 02", 3, "Bàn 03");
        openList();

        // Child 3 of the row is the bin; it has no text, so it is clicked directly and the looper
        // settled by hand.
        rowIcon("Bàn 02", 3).performClick();
        phone.settle();
        assertTrue(texts(top()).contains("Bạn có chắc muốn xóa nút \"Bàn 02\" không?"));
        tap("Có");

        assertEquals("Đã xóa nút Bàn 02", ShadowToast.getTextOfLatestToast());
        // subList(2, 6) skips the title and hint; the row for 2 has gone from the open list.
        assertEquals(Arrays.asList("Bàn 01", "ID: 1", "Bàn 03", "ID: 3"), texts(top()).subList(2, 6));
        assertEquals(Arrays.asList(1, 3), Arrays.asList(esp32.buttons.keySet().toArray()));
        assertEquals(esp32.buttons, BleForegroundService.getButtonListSnapshot());
    }

    @Test
    public void deletingFailsWhenTheDeviceAnswers00OrIsNotLinked() {
        launchConnected(1, "Bàn 01", 2, "Bàn 02");
        // The device loses button 2 while the app's cache still has it, so the delete comes back
        // refused.
        esp32.buttons.remove(2);
        openList();

        rowIcon("Bàn 02", 3).performClick();
        tap("Có");
        assertEquals("Xóa nút Bàn 02 thất bại", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(top()).contains("Bàn 02"));

        tap("Đóng");
        // Tapping the connected status drops the link; the list then reopens from the cache, and
        // the next delete runs without a link.
        tap("🟢 Đã kết nối");
        tap("Danh sách nút gọi");
        rowIcon("Bàn 01", 3).performClick();
        tap("Có");
        assertEquals(
                "Không kết nối được Calling System nên xóa nút Bàn 01 thất bại",
                ShadowToast.getTextOfLatestToast()
        );
    }

    @Test
    public void renamingSavesTheNewNameOnTheDeviceAndInTheList() {
        launchConnected(1, "Bàn 01", 2, "Bàn 02");
        View list = openList();

        // Child 2 of the row is the pen, which opens the rename dialog prefilled with the current
        // name.
        rowIcon("Bàn 02", 2).performClick();
        phone.settle();
        assertEquals("Bàn 02", find(top(), EditText.class).getText().toString());
        type("Quầy bar");
        tap("Lưu tên mới");

        assertEquals("Đã đổi tên nút gọi thành \"Quầy bar\"", ShadowToast.getTextOfLatestToast());
        // Saving closes only the rename dialog, leaving the same list window on top with the row
        // renamed in place.
        assertEquals(list, top());
        assertEquals(Arrays.asList("Bàn 01", "ID: 1", "Quầy bar", "ID: 2"), texts(list).subList(2, 6));
        assertEquals("Quầy bar", esp32.buttons.get(2));
        assertEquals("Quầy bar", BleForegroundService.getButtonListSnapshot().get(2));
    }

    @Test
    public void renamingChecksTheNameTheLinkAndTheDevicesAnswer() {
        launchConnected(1, "Bàn 01", 2, "Bàn 02");
        openList();
        rowIcon("Bàn 02", 2).performClick();
        phone.settle();

        type("");
        tap("Lưu tên mới");
        assertEquals("Vui lòng nhập tên nút gọi", error());

        type(NAME_OF_64_BYTES + "a");
        tap("Lưu tên mới");
        // Unlike the add dialog, this message gives no current byte count.
        assertEquals("Tên nút gọi tối đa 64 byte UTF-8", error());

        // The device no longer knows button 2, so the rename fails and the app drops 2 from its
        // cache, leaving only 1.
        esp32.buttons.remove(2);
        type("Quầy bar");
        tap("Lưu tên mới");
        assertEquals("Không tìm thấy nút gọi trên ESP32", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(1), Arrays.asList(BleForegroundService.getButtonListSnapshot().keySet().toArray()));

        tap("Đóng");
        tap("🟢 Đã kết nối");
        tap("Danh sách nút gọi");
        rowIcon("Bàn 01", 2).performClick();
        phone.settle();
        type("Quầy bar");
        tap("Lưu tên mới");
        assertEquals("Chưa kết nối Calling System", ShadowToast.getTextOfLatestToast());
        assertEquals("Bàn 01", esp32.buttons.get(1));
    }

    @Test
    public void factoryResetWipesTheDeviceTheCacheAndTheHistory() {
        launchConnected(1, "Bàn 01", 2, "Bàn 02");
        // One call, cleared from its card, gives today's history one entry for the reset to wipe.
        esp32.press(1);
        phone.settle();
        tap(activity.findViewById(R.id.layoutAlarmMessages), "Bàn 01");
        assertEquals(1, BleForegroundService.getTodayCallHistory(activity).size());

        tap("Cấu hình");
        tap("Khôi phục cài đặt gốc");
        // click and idling only the main looper let the progress dialog show before the device
        // answers; the settle after it completes the reset.
        click(top(), "Có");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(top()).contains("Đang khôi phục cài đặt gốc"));
        phone.settle();

        assertEquals("Đã khôi phục cài đặt gốc", ShadowToast.getTextOfLatestToast());
        // The reset ends on the home page with the device, the cache, the history and the call
        // cards all empty.
        assertTrue(activity.findViewById(R.id.homeContent).isShown());
        assertTrue(esp32.buttons.isEmpty());
        assertTrue(BleForegroundService.getButtonListSnapshot().isEmpty());
        assertTrue(BleForegroundService.getTodayCallHistory(activity).isEmpty());
        assertTrue(BleForegroundService.getNotifyItems().isEmpty());
    }

    @Test
    public void factoryResetNeedsALink() {
        launch();
        tap("Cấu hình");
        tap("Khôi phục cài đặt gốc");
        tap("Có");

        assertEquals("Chưa kết nối Calling System", ShadowToast.getTextOfLatestToast());
        // No dialog is left, so the activity's own window is on top.
        assertEquals(activity.getWindow().getDecorView(), top());
    }

    private View openList() {
        tap("Cấu hình");
        tap("Danh sách nút gọi");

        return top();
    }

    /**
     * The row's pen (2) or bin (3).
     */
    private View rowIcon(String name, int index) {
        // The name's text view sits one level inside the row, so two getParent calls reach the row
        // whose children are indexed.
        return ((ViewGroup) withText(top(), name).getParent().getParent()).getChildAt(index);
    }

    private String error() {
        CharSequence error = find(top(), TextInputLayout.class).getError();

        return error == null ? null : error.toString();
    }
}
