/*
 * Opens one player screen chosen by name through ScreenHarness and prints its title, the track
 * rows with a marker on the current one, and, where the screen has player controls, the playing
 * track's times and whether play or pause is shown. The screen class is looked up from the same
 * package, so the name must match an activity class there.
 */
package com.mivorio.dev842139.app961336;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README): opens the screen named by -Dscreen (default Audio521656) as a
 * device would, with the streaming stand-in serving its tracks, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        // A -Dscreen value such as Audio521712 selects that screen's class in this package.
        String name = System.getProperty("screen", "Audio521656");
        @SuppressWarnings("unchecked")
        Class<? extends MivorioActivity> type = (Class<? extends MivorioActivity>) Class.forName(ShowScreen.class.getPackage().getName() + "." + name);
        ScreenHarness<? extends MivorioActivity> screen = new ScreenHarness<>(type);
        RecyclerView list = screen.activity.findViewById(R.id.recycler);
        // The result is not checked; if no tracks arrive, the loop below prints no rows.
        screen.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        // Laying out at 1080×4000 creates view holders for the rows, which
        // findViewHolderForAdapterPosition needs.
        list.layout(0, 0, 1080, 4000);
        System.out.println("Screen: " + screen.activity.getTitle());
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // The current track's row shows its marker, and those rows print with "  > ".
            boolean current = row.findViewById(R.id.row_current_marker).getVisibility() == View.VISIBLE;
            System.out.println((current ? "  > " : "    ") + ((TextView) row.findViewById(R.id.row_title)).getText());
        }
        if (screen.activity.findViewById(R.id.track_title) == null) {
            // A screen without the player controls plays through the service alone.
            screen.close();
            return;
        }
        System.out.println("Now playing: " + ((TextView) screen.activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) screen.activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.activity.findViewById(R.id.time_total)).getText());
        // A visible play button means playback is paused, so "[play]" is printed; otherwise
        // "[pause]".
        System.out.println("Controls: " + (screen.activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "[play]" : "[pause]")
                + " [prev] [next] [shuffle] [repeat]");
        screen.close();
    }
}
