/*
 * The README's start command: opens MainActivity under Robolectric, with the local content server
 * running, and prints what its screen shows. Its name keeps it out of the normal test run.
 */
package cn.welbevo.naturesleep;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
    @Test public void show() throws Exception {
        MainActivity activity = Screen.open();
        Screen.waitFor(() -> Screen.posters(activity) == 4);
        System.out.println("\n--- MainActivity ---");
        print(activity.getWindow().getDecorView().getRootView(), "");
    }

    private static void print(View view, String indent) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ImageView) System.out.println(indent + (((ImageView) view).getDrawable() != null ? "[poster]" : "[no poster]"));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
