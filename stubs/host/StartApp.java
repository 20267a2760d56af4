/*
 * Starts the app in its host, Robolectric, as Android does: MainActivity created, started, resumed
 * and made visible, with Bluetooth on and the ESP32 stand-in in range. It prints the texts on the
 * screen and saves a screenshot. Run: mvn -q test -Dtest=StartApp
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.esp32alarm.MainActivity;

import esp32.CallingSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new CallingSystem().switchOn();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new Phone().settle();

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);

        Bitmap bitmap = Bitmap.createBitmap(
                screen.getWidth(),
                screen.getHeight(),
                Bitmap.Config.ARGB_8888
        );
        screen.draw(new Canvas(bitmap));

        String path = System.getProperty("screenshot", "target/screen.png");

        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screenshot: " + path);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }

        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
