/*
 * Shakes a frame for one second by moving it to a random offset around its starting location every
 * 30 ms, with the largest possible offset shrinking linearly; when time is up it puts the frame
 * back at the start location and stops the timer.
 */
package de.quavario.studio.ee;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.Timer;

/**
 * Shake effektchen
 */
public class ShakeEff {
    /**
     * Shakes the frame for 1000ms
     *
     * @param frame reference for the frame
     */
    public static void trigger(final JFrame frame) {
        final Point originalLocation = frame.getLocation();
        final Random random = new Random();
        final long startTime = System.currentTimeMillis();
        final int duration = 1000;

        // The timer is built without a listener so the listener added next can refer to the timer
        // and stop it.
        final Timer timer = new Timer(30, null);
        timer.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed > duration) {
                    frame.setLocation(originalLocation);
                    timer.stop();
                } else {
                    // Intensity falls from 10 to 0; at 500 ms it is 5, giving offsets from -5 to 5
                    // on each axis.
                    int intensity = 10 - (int)(10.0 * elapsed / duration);
                    int xOffset = random.nextInt(intensity * 2 + 1) - intensity;
                    int yOffset = random.nextInt(intensity * 2 + 1) - intensity;
                    frame.setLocation(originalLocation.x + xOffset, originalLocation.y + yOffset);
                }
            }
        });
        timer.start();
    }
}
