package com.brilerel.xboxOneGameRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: Robolectric creates MainApplication and launches MainActivity as
 * Android does, and this prints what the first screen shows. Not a test; README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        MainActivity activity = Screens.launch();
        System.out.println("=== " + activity.getNavController().getCurrentDestination().getLabel() + " screen shows:");
        for (String text : Screens.shownTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
