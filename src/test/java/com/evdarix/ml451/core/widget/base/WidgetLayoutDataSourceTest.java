package com.evdarix.ml451.core.widget.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.session.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WidgetLayoutDataSourceTest {

    /** Shows the widget named root of widgets.json in an activity's root layout view. */
    static WidgetLayoutView show(String root) {
        ML451Activity activity = Robolectric.buildActivity(ML451Activity.class).setup().get();
        String directory = WidgetLayoutDataSourceTest.class.getResource("widgets.json").toString().replace("/widgets.json", "");
        WidgetLayoutView view = new WidgetLayoutView(activity, new FrameLayout.LayoutParams(-1, -1));
        activity.getContentView().addView(view);
        view.setDataSource(new WidgetLayoutDataSource(directory, root, "widgets", "json", Session.byName("widgets")));
        return view;
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void label() throws Exception {
        final WidgetLayoutView view = show("label");
        Session.byName("widgets").put("count", 3);
        waitFor(() -> find(view, TextView.class) != null && find(view, TextView.class).getText().toString().equals("Hello world 3"));
        TextView text = find(view, TextView.class);
        assertEquals("Hello world 3", text.getText().toString());
        assertEquals(0xffff0000, text.getCurrentTextColor());
        Session.byName("widgets").put("count", 4);
        waitFor(() -> find(view, TextView.class).getText().toString().equals("Hello world 4"));
        assertEquals("Hello world 4", find(view, TextView.class).getText().toString());
    }
}
