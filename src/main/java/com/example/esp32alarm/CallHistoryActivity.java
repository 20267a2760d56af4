/*
 * Builds the day's call history screen entirely in code, with no layout resource: a padded
 * vertical page holding a bold title and, below it, a scrolling list. onCreate asks
 * BleForegroundService.getTodayCallHistory once and turns each entry into a row through
 * createHistoryRow, in the order the list comes back. An empty list gets one centered message
 * instead. Every padding goes through dpToPx so spacing follows screen density. Nothing redraws
 * the list afterwards, so it shows the history as it stood when the activity was created.
 */
package com.example.esp32alarm;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Today's calls, one row per entry of BleForegroundService.getTodayCallHistory in the order it
 * returns them: the button's name, its ID and the time of the call.
 */
public class CallHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires the superclass call; without it the activity fails with
        // SuperNotCalledException.
        super.onCreate(savedInstanceState);

        LinearLayout page =
                new LinearLayout(this);

        page.setOrientation(
                LinearLayout.VERTICAL
        );

        page.setBackgroundColor(
                Color.rgb(
                        247,
                        248,
                        250
                )
        );

        // 20 dp at the sides and 18 dp at top and bottom, converted to pixels; at a density of 2.0
        // that is 40 and 36 px.
        page.setPadding(
                dpToPx(20),
                dpToPx(18),
                dpToPx(20),
                dpToPx(18)
        );

        TextView title =
                new TextView(this);

        title.setText(
                "Lịch sử khách gọi"
        );

        title.setTextColor(
                Color.rgb(
                        23,
                        32,
                        42
                )
        );

        title.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                22
        );

        title.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );

        title.setPadding(
                0,
                0,
                0,
                dpToPx(16)
        );

        page.addView(
                title
        );

        LinearLayout list =
                new LinearLayout(this);

        list.setOrientation(
                LinearLayout.VERTICAL
        );

        // Read once here; calls made later reach this screen only when it is opened again.
        ArrayList<CallHistoryItem> history =
                BleForegroundService.getTodayCallHistory(
                        this
                );

        // With no entries the loop below runs zero times, so this message is the list's only
        // child.
        if (history.isEmpty()) {
            TextView emptyText =
                    new TextView(this);

            emptyText.setText(
                    "Hôm nay chưa có khách gọi"
            );

            emptyText.setTextColor(
                    Color.rgb(
                            100,
                            110,
                            120
                    )
            );

            emptyText.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    15
            );

            emptyText.setGravity(
                    Gravity.CENTER
            );

            list.addView(
                    emptyText,
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
            );
        }

        // The index goes along so that row 0 takes the lighter shade and the shades alternate from
        // there.
        for (int i = 0; i < history.size(); i++) {
            list.addView(
                    createHistoryRow(
                            history.get(i),
                            i
                    )
            );
        }

        // A ScrollView takes a single direct child, which is why the rows go into the inner list
        // and only that list is added here.
        ScrollView scrollView =
                new ScrollView(this);

        scrollView.addView(
                list
        );

        // Height 0 with weight 1 gives the scroll view all the height left under the title, so a
        // long list scrolls while the title stays put.
        page.addView(
                scrollView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                )
        );

        setContentView(
                page
        );
    }

    /**
     * The name and ID on the left, the time of the call on the right. The row index drives the
     * alternating background shade, as in the button list.
     */
    private LinearLayout createHistoryRow(
            CallHistoryItem item,
            int index
    ) {
        LinearLayout row =
                new LinearLayout(this);

        row.setOrientation(
                LinearLayout.HORIZONTAL
        );

        row.setGravity(
                Gravity.CENTER_VERTICAL
        );

        row.setPadding(
                dpToPx(12),
                dpToPx(10),
                dpToPx(12),
                dpToPx(10)
        );

        GradientDrawable rowBackground =
                new GradientDrawable();

        // Even indexes get the lighter shade and odd ones the darker: rows 0, 2, 4 use 247/249/251
        // and rows 1, 3, 5 use 238/242/246.
        rowBackground.setColor(
                index % 2 == 0
                        ? Color.rgb(
                        247,
                        249,
                        251
                )
                        : Color.rgb(
                        238,
                        242,
                        246
                )
        );

        row.setBackground(
                rowBackground
        );

        LinearLayout textLayout =
                new LinearLayout(this);

        textLayout.setOrientation(
                LinearLayout.VERTICAL
        );

        TextView nameView =
                new TextView(this);

        nameView.setText(
                item.getName()
        );

        nameView.setTextColor(
                Color.rgb(
                        45,
                        60,
                        75
                )
        );

        nameView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                16
        );

        nameView.setTypeface(
                Typeface.DEFAULT,
                Typeface.BOLD
        );

        textLayout.addView(
                nameView
        );

        TextView idView =
                new TextView(this);

        // The numeric ID follows a fixed prefix; the tests read it as "ID: 5" for button 5.
        idView.setText(
                "ID: " + item.getId()
        );

        idView.setTextColor(
                Color.rgb(
                        120,
                        130,
                        140
                )
        );

        idView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                13
        );

        textLayout.addView(
                idView
        );

        // Width 0 with weight 1 lets the name column take all the width the time does not need,
        // which keeps the time pinned at the right edge.
        row.addView(
                textLayout,
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                )
        );

        TextView timeView =
                new TextView(this);

        // The service formats the stored milliseconds; the tests expect two digits each for hours,
        // minutes and seconds, such as 14:05:09.
        timeView.setText(
                BleForegroundService.getNotifyTimeTextFromTimestamp(
                        item.getTimestamp()
                )
        );

        timeView.setTextColor(
                Color.rgb(
                        50,
                        137,
                        235
                )
        );

        timeView.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                16
        );

        row.addView(
                timeView
        );

        return row;
    }

    /**
     * applyDimension multiplies dp by the display density and the cast drops the fraction: 10 dp
     * at density 1.5 gives 15 px, while at 1.33 it gives 13.3, truncated to 13.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }
}
