/*
 * Follows guest calls from esp32.press through the service to the screen: acknowledgements back to
 * the device, the alarm cards, the alarm notification, the ringing sound and today's history, then
 * the sound choice page and the history screen. The @Before method registers each raw sound with
 * Robolectric's media player so the players can play. ringing reads the service's mediaPlayer by
 * reflection, and alarm reads the notification posted under ALARM_NOTIFICATION_ID. Cards are read
 * as name and time pairs, which names and the index checks rely on.
 */
package com.example.esp32alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CallsTest extends AppTestBase {

    /**
     * The id under which the tests expect the alarm notification; null from alarm means none is
     * posted under it.
     */
    private static final int ALARM_NOTIFICATION_ID = 200;

    /**
     * Robolectric's speaker plays only the sounds it is told of.
     */
    @Before
    public void speakerKnowsTheSounds() {
        for (int sound : new int[]{R.raw.s1, R.raw.s2, R.raw.s3, R.raw.s4, R.raw.s5,
                R.raw.s6, R.raw.s7, R.raw.s8, R.raw.s9, R.raw.s10}) {
            // Each sound gets a 1000 ms duration and no preparation delay, so a player set to it
            // prepares at once.
            ShadowMediaPlayer.addMediaInfo(source(sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @Test
    public void aGuestCallRingsAndShowsACardPerCall() {
        launchConnected(1, "Bàn 01", 2, "Bàn 02", 3, "Bàn 03");

        esp32.press(1);
        esp32.press(3);
        phone.settle();

        assertEquals(Arrays.asList(1, 3), esp32.acknowledgedCalls);
        // All cards share one child container whose texts run name, time, name, time: indexes 0
        // and 2 are names, and 1 is a time.
        assertEquals(1, alarmMessages().getChildCount());
        List<String> cards = texts(alarmMessages());
        assertEquals(Arrays.asList("Bàn 01", "Bàn 03"), Arrays.asList(cards.get(0), cards.get(2)));
        assertTrue(cards.get(1).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("CUỘC GỌI TỪ KHÁCH", alarm().extras.getString(Notification.EXTRA_TITLE));
        // The notification shows the latest call, button 3.
        assertEquals("Bàn 03", alarm().extras.getString(Notification.EXTRA_TEXT));
        // With no choice saved, the first sound rings.
        assertEquals(source(R.raw.s1), ringing());
        assertEquals(Arrays.asList(1, 3), historyIds());
    }

    @Test
    public void unlistedIdsAreIgnoredAndRepeatedCallsCountOnceUntilCleared() {
        launchConnected(1, "Bàn 01", 2, "Bàn 02");

        // 7 is not in the list, so the device gets no acknowledgement and nothing turns active.
        esp32.press(7);
        phone.settle();
        assertTrue(esp32.acknowledgedCalls.isEmpty());
        assertFalse(BleForegroundService.hasActiveNotify());

        esp32.press(1);
        esp32.press(2);
        esp32.press(1);
        phone.settle();
        // Every press is acknowledged, but the repeat of 1 adds neither a card nor a history entry
        // while its card is up.
        assertEquals(Arrays.asList(1, 2, 1), esp32.acknowledgedCalls);
        assertEquals(Arrays.asList("Bàn 01", "Bàn 02"), names(texts(alarmMessages())));
        assertEquals(Arrays.asList(1, 2), historyIds());

        tap(alarmMessages(), "Bàn 01");
        // Once its card is cleared, 1 counts again: its card comes back ahead of 2, and it adds a
        // third history entry.
        esp32.press(1);
        phone.settle();
        assertEquals(Arrays.asList("Bàn 01", "Bàn 02"), names(texts(alarmMessages())));
        assertEquals(Arrays.asList(1, 2, 1), historyIds());
    }

    @Test
    public void tappingACardClearsItAndTheLastOneStopsTheAlarm() {
        launchConnected(1, "Bàn 01", 2, "Bàn 02");
        esp32.press(1);
        esp32.press(2);
        phone.settle();

        tap(alarmMessages(), "Bàn 01");
        // With one card left, the sound keeps playing and the notification switches to the
        // remaining call.
        assertEquals(Arrays.asList("Bàn 02"), names(texts(alarmMessages())));
        assertEquals(source(R.raw.s1), ringing());
        assertEquals("Bàn 02", alarm().extras.getString(Notification.EXTRA_TEXT));

        tap(alarmMessages(), "Bàn 02");
        // The last card stops the sound, cancels the notification and returns to the home page.
        assertNull(ringing());
        assertNull(alarm());
        assertTrue(activity.findViewById(R.id.homeContent).isShown());
        assertFalse(activity.findViewById(R.id.alarmContent).isShown());
    }

    @Test
    public void theStopButtonSilencesTheAlarm() {
        launchConnected(1, "Bàn 01");
        esp32.press(1);
        phone.settle();

        tap("Tắt chuông");

        assertNull(ringing());
        assertNull(alarm());
        // Silencing leaves the card in place.
        assertEquals(Arrays.asList("Bàn 01"), names(texts(alarmMessages())));
    }

    @Test
    public void theConfigTabStaysClosedWhileACallIsActive() {
        launchConnected(1, "Bàn 01");
        esp32.press(1);
        phone.settle();

        tap("Cấu hình");

        // While a call is active the config tab does not open: the alarm page stays and the config
        // items are absent.
        assertTrue(activity.findViewById(R.id.alarmContent).isShown());
        assertNull(withText(activity.findViewById(R.id.contentContainer), "Danh sách nút gọi"));
    }

    @Test
    public void theSoundPagePreviewsAndSavesTheChoiceThatTheServiceRingsWith() {
        launchConnected(2, "Bàn 02");
        tap("Cấu hình");
        tap("Âm chuông báo");
        // The second text in a sound row is its status line.
        assertEquals("Đang sử dụng", texts(soundRow("Âm Chuông 1")).get(1));

        tap(soundRow("Âm Chuông 3"), "Âm Chuông 3");
        assertEquals("🔊 Đang nghe thử...", texts(soundRow("Âm Chuông 3")).get(1));
        // The preview plays on the activity's own player, apart from the service's alarm player.
        MediaPlayer preview = ReflectionHelpers.getField(activity, "soundPreviewPlayer");
        assertTrue(preview.isPlaying());
        assertEquals(source(R.raw.s3), shadowOf(preview).getDataSource());

        tap(soundRow("Âm Chuông 3"), "Chọn");
        assertEquals("Đã chọn Âm Chuông 3", ShadowToast.getTextOfLatestToast());
        assertEquals("Đang sử dụng", texts(soundRow("Âm Chuông 3")).get(1));
        assertEquals("Nhấn vào để nghe thử", texts(soundRow("Âm Chuông 1")).get(1));

        esp32.press(2);
        phone.settle();
        // The saved choice is what the service rings with on the next call.
        assertEquals(source(R.raw.s3), ringing());
    }

    @Test
    public void theHistoryScreenListsTodaysCalls() {
        launchConnected(2, "Bàn 02", 5, "Quầy bar");
        esp32.press(5);
        esp32.press(2);
        phone.settle();
        tap(alarmMessages(), "Quầy bar");
        tap(alarmMessages(), "Bàn 02");

        List<String> rows = texts(openHistory());

        // Rows follow call order, 5 before 2, not ID order; each row reads name, ID, then time.
        assertEquals(Arrays.asList("Lịch sử khách gọi", "Quầy bar", "ID: 5"), rows.subList(0, 3));
        assertTrue(rows.get(3).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(Arrays.asList("Bàn 02", "ID: 2"), rows.subList(4, 6));
    }

    @Test
    public void theHistoryScreenSaysWhenThereWasNoCall() {
        launch();

        assertEquals(Arrays.asList("Lịch sử khách gọi", "Hôm nay chưa có khách gọi"), texts(openHistory()));
    }

    private View openHistory() {
        tap("Cấu hình");
        tap("Lịch sử khách gọi");

        // Robolectric only records the started intent, so the history activity is built from it
        // here.
        Intent started = shadowOf(activity).getNextStartedActivity();

        return Robolectric.buildActivity(CallHistoryActivity.class, started)
                .setup()
                .get()
                .getWindow()
                .getDecorView();
    }

    private ViewGroup alarmMessages() {
        return activity.findViewById(R.id.layoutAlarmMessages);
    }

    private View soundRow(String name) {
        // The sound name's text view is one level inside its row.
        return (View) withText(activity.findViewById(R.id.contentContainer), name).getParent().getParent();
    }

    /**
     * The card names, without their times.
     */
    private static List<String> names(List<String> cardTexts) {
        List<String> names = new ArrayList<>();

        // Steps by two because cards alternate name and time.
        for (int i = 0; i < cardTexts.size(); i += 2) {
            names.add(cardTexts.get(i));
        }

        return names;
    }

    private List<Integer> historyIds() {
        List<Integer> ids = new ArrayList<>();

        for (CallHistoryItem item : BleForegroundService.getTodayCallHistory(activity)) {
            ids.add(item.getId());
        }

        return ids;
    }

    private Notification alarm() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        return shadowOf(manager).getNotification(ALARM_NOTIFICATION_ID);
    }

    /**
     * The sound that the service's alarm plays, or null when it is silent.
     */
    private DataSource ringing() {
        // The player lives on the running service instance, which phone.service returns.
        MediaPlayer player = ReflectionHelpers.getField(phone.service(BleForegroundService.class), "mediaPlayer");

        return player != null && player.isPlaying() ? shadowOf(player).getDataSource() : null;
    }

    private static DataSource source(int sound) {
        // The URI is built from the package and the resource id, and the equality checks compare
        // it against the players' sources.
        return DataSource.toDataSource("android.resource://com.example.esp32alarm/" + sound);
    }
}
