/*
 * Animates simulation time over a network view and keeps the view centred on a followed person or
 * vehicle. A Swing timer adds animationSpeed to the network panel's current time on every tick.
 * The time slider and label follow in whole seconds, while the panel keeps the fractional time.
 * Slider changes from dragging, jump buttons or reset either move the panel time directly or,
 * while playing, leave that to the timer. Once a change is final, the slider listener also
 * re-resolves the follow target, so following works both in playback and in manual stepping. The
 * play, pause and reset icons must be loaded before createAnimationPanel runs, and that method
 * must run before startAnimation or stopAnimation, which use its button and timer.
 */
package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.events.VehicleFromEvents;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Objects;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /** Whether the "SBB" clock themes are offered in the clock dropdown. */
    private boolean sbbClockUnlocked = false;

    private QuavaRioPanel networkPanel;
	private Network network;

    // ===== Timing & Animation =====
    private JSlider timeSlider;
    private JSlider speedSlider;
    private JLabel timeLabel;
    private JButton playPauseButton;
    private JButton resetButton;
    /**
     * Fires on the event dispatch thread, so its ticks never overlap with slider or button
     * listeners.
     */
    private Timer animationTimer;
    private boolean isPlaying = false;

    // ===== Search & Follow =====
    private Id<Person> followedPersonId = null;
    private String followedPersonLayerId = null;
    private Id<Vehicle> followedVehicleId = null;
    private String followedVehicleLayerId = null;
    private JCheckBox followPersonCheckBox;
    /**
     * Simulated seconds added per 17 ms timer tick. At the default 10.0 that is about 588
     * simulated seconds per wall-clock second.
     */
    private double animationSpeed = 10.0;
    private JSpinner animationSpeedSpinner;
    private ImageIcon playAnimationIcon;
    private ImageIcon pauseAnimationIcon;
    private ImageIcon resetAnimationIcon;
    /**
     * Mirrors the slider's valueIsAdjusting flag, so timer ticks are skipped while the user drags
     * the slider.
     */
    private boolean isScrubbing = false;

    private JComboBox<String> timeDisplayComboBox;

    /**
     * True while a script drives the clock; the animation timer then
     * does not advance the time.
     */
    private boolean clockDrivenByScript = false;

    /**
     * The lookup uses the main events manager and the frame's own network at the panel's current
     * time. If that finds nothing, it falls back to the movement handler. A String result is shown
     * as a warning rather than a location, and any other object is centred and selected.
     */
    private void findAndFocusPerson(Id<Person> personId) {
		EventsProcessing eventsManager = networkPanel.getEventsManager();
        if (eventsManager == null) {
            JOptionPane.showMessageDialog(this, "Events must be loaded to find persons.", "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Object personLocation = eventsManager.getPersonLocation(personId, networkPanel.getCurrentTime(), network);
        // Fall back to movement handler
        if (personLocation == null && eventsManager.getPersonMovementHandler() != null) {
            personLocation = eventsManager.getPersonMovementHandler()
                    .getPersonStateAtTime(personId, networkPanel.getCurrentTime(), network);
        }
        if (personLocation != null) {
            if (personLocation instanceof String message) {
                JOptionPane.showMessageDialog(this, message, "Search Result", JOptionPane.WARNING_MESSAGE);
            } else {
                networkPanel.centerOnAndSelect(personLocation);
            }
        } else {
            JOptionPane.showMessageDialog(this, "Person with ID '" + personId + "' not found at the current time.", "Search Result", JOptionPane.INFORMATION_MESSAGE);
            // When the searched person is the followed one, only followedPersonId and the checkbox
            // are cleared here; the layer id keeps its value.
            if (personId.equals(followedPersonId)) {
                followedPersonId = null;
                followPersonCheckBox.setSelected(false);
            }
        }
    }

    public void followVehicle(String layerId, Id<Vehicle> vehicleId) {
        // All follow state is cleared first, so a previously followed person cannot take priority
        // in updateFollowedView. The view is updated at once instead of waiting for the next
        // slider change.
        stopFollowing();
        followedVehicleLayerId = layerId;
        followedVehicleId = vehicleId;
        updateFollowedView(networkPanel.getCurrentTime());
    }

    public void followPerson(String layerId, Id<Person> personId) {
        stopFollowing();
        followedPersonLayerId = layerId;
        followedPersonId = personId;
        // The null check lets followPerson run before the checkbox has been created.
        if (followPersonCheckBox != null) {
            followPersonCheckBox.setSelected(true);
        }
        updateFollowedView(networkPanel.getCurrentTime());
    }

    public void stopFollowing() {
        followedPersonId = null;
        followedPersonLayerId = null;
        followedVehicleId = null;
        followedVehicleLayerId = null;
        if (followPersonCheckBox != null) {
            followPersonCheckBox.setSelected(false);
        }
    }

    /** Active follow target as text; null while idle. */
    public String followedElementLabel() {
        // Vehicle is checked first, the same priority updateFollowedView uses.
        if (followedVehicleId != null) return "vehicle " + followedVehicleId;
        if (followedPersonId != null) return "person " + followedPersonId;
        return null;
    }

    public boolean isFollowingVehicle(String layerId, Id<Vehicle> vehicleId) {
        // The layer is compared with Objects.equals, so a null layer id matches only when the
        // followed layer is also null. vehicleId must not be null, since equals is called on it.
        return vehicleId.equals(followedVehicleId)
                && Objects.equals(layerId, followedVehicleLayerId);
    }

    public boolean isFollowingPerson(String layerId, Id<Person> personId) {
        // Unlike the vehicle check, a null followed layer matches a person from any layer.
        return personId.equals(followedPersonId)
                && (followedPersonLayerId == null || followedPersonLayerId.equals(layerId));
    }

    private boolean isFollowing() {
        return followedPersonId != null || followedVehicleId != null;
    }

    private void updateFollowedView(double currentTime) {
        if (followedVehicleId != null) {
            updateFollowedVehicleView(currentTime);
        } else if (followedPersonId != null) {
            updateFollowedPersonView(currentTime);
        }
    }

    private void updateFollowedVehicleView(double currentTime) {
        // If the layer can no longer be found, following ends entirely rather than being retried
        // on later ticks.
        var eventsLayer = networkPanel.getEventsLayerById(followedVehicleLayerId);
        if (eventsLayer == null) {
            stopFollowing();
            return;
        }
        // The vehicle state is resolved against the network belonging to that layer, not the
        // frame's own network.
        VehicleMovementHandler.RenderableVehicle renderable =
                eventsLayer.getVehicleStateAtTime(followedVehicleId, currentTime,
                        networkPanel.networkFor(eventsLayer));
        if (renderable == null) {
            return;   // no vehicle state at this time — view stays where it is
        }
        // The layer id is carried along with the renderable, so the panel can tell apart equal
        // vehicle ids from different layers.
        networkPanel.panToAndSelect(new VehicleFromEvents(
                eventsLayer.getLayerId(), renderable));
    }

    private void updateFollowedPersonView(double currentTime) {
		// With a layer id, both the events source and the network come from that layer. Without
		// one, the main events manager and the frame's network are used, as in findAndFocusPerson.
		EventsProcessing eventsManager = followedPersonLayerId != null
                ? networkPanel.getEventsLayerById(followedPersonLayerId)
                : networkPanel.getEventsManager();
		if (eventsManager != null && followedPersonId != null) {
			var personNetwork = followedPersonLayerId != null
                    ? networkPanel.networkFor(eventsManager) : network;
			Object personLocation = eventsManager.getPersonLocation(followedPersonId, currentTime, personNetwork);
			// Fall back to movement handler
			if (personLocation == null && eventsManager.getPersonMovementHandler() != null) {
				personLocation = eventsManager.getPersonMovementHandler()
						.getPersonStateAtTime(followedPersonId, currentTime, personNetwork);
			}
			if (personLocation == null) return; // no location at this time — view stays where it is
			// Following stops before the modal dialog opens. The timer keeps firing while the
			// dialog is open, so slider changes in that time no longer reach this branch and
			// cannot open further dialogs.
			if (personLocation instanceof String message) {
				stopFollowing();
				JOptionPane.showMessageDialog(this, message, "Follow Alert", JOptionPane.WARNING_MESSAGE);
			} else {
				networkPanel.panToAndSelect(personLocation);
			}
		}
	}
    
    // =========================================================================
    //  Animation Panel
    // =========================================================================

    private JPanel createAnimationPanel() {
    	JPanel animationPanel = new JPanel(new BorderLayout(10, 0));
        animationPanel.setBorder(BorderFactory.createTitledBorder("Animation Controls"));

        // --- Create play/pause animation and reset animation controls ---
        playPauseButton = new JButton(playAnimationIcon);
        playPauseButton.setToolTipText("Play Animation");
        playPauseButton.setMargin(new Insets(2, 2, 2, 2));

        resetButton = new JButton(resetAnimationIcon);
        resetButton.setToolTipText("Reset Animation");
        resetButton.setMargin(new Insets(2, 2, 2, 2));

        // --- Create temporal jump buttons ---
        int jumpIconSize = 22;
        JButton timeBackward1hButton = new ButtonUtils().createActionButtonWithIcon("Jump Back 1 Hour (-1h)", "jump_backward_1h.svg", jumpIconSize);
        JButton timeBackward1mButton = new ButtonUtils().createActionButtonWithIcon("Jump Back 1 Minute (-1m)", "jump_backward_1min.svg", jumpIconSize);
        JButton timeBackward10sButton = new ButtonUtils().createActionButtonWithIcon("Jump Back 10 Seconds (-10s)", "jump_backward_10sec.svg", jumpIconSize);
        JButton timeForward10sButton = new ButtonUtils().createActionButtonWithIcon("Jump Forward 10 Seconds (+10s)", "jump_forward_10sec.svg", jumpIconSize);
        JButton timeForward1mButton = new ButtonUtils().createActionButtonWithIcon("Jump Forward 1 Minute (+1m)", "jump_forward_1min.svg", jumpIconSize);
        JButton timeForward1hButton = new ButtonUtils().createActionButtonWithIcon("Jump Forward 1 Hour (+1h)", "jump_forward_1h.svg", jumpIconSize);

        // --- Create left handed panel ---
        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 2));
        leftPanel.add(playPauseButton);
        leftPanel.add(resetButton);
        leftPanel.add(Box.createHorizontalStrut(10));
        leftPanel.add(timeBackward1hButton);
        leftPanel.add(timeBackward1mButton);
        leftPanel.add(timeBackward10sButton);
        leftPanel.add(timeForward10sButton);
        leftPanel.add(timeForward1mButton);
        leftPanel.add(timeForward1hButton);

        // Slider units are whole seconds, as the jump buttons use 3600 for an hour. The range 0 to
        // 108000 covers 30 hours, shown as 00:00:00 to 30:00:00.
        timeSlider = new JSlider(0, 108000, 0);
        timeLabel = new JLabel("00:00:00");
        timeLabel.setPreferredSize(new Dimension(70, 20));

        // Tick spacing and labels depend on the slider's pixel width, so they are recomputed on
        // every resize.
        timeSlider.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateTickSpacingAndLabels();
			}
		});

        JPanel centerPanel = new JPanel(new BorderLayout(5, 0));
        centerPanel.add(timeSlider, BorderLayout.CENTER);
        centerPanel.add(timeLabel, BorderLayout.EAST);

        // --- Right Side Panel (Speed and Clock Controls) ---
        JPanel rightPanel = new JPanel(); // A container for our right-side controls
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS)); // Stack them vertically

        // --- Controls in Right Side ---
        // Speed Controls
        JPanel speedControlPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 2));
        speedControlPanel.add(new JLabel("Speed:"));

        // The spinner (0.1 to 500, step 0.1) and the slider (1 to 5000) hold the same speed with a
        // factor of 10. For example, spinner 2.5 corresponds to slider 25, and the slider default
        // of 100 matches the spinner default of 10.0.
        JSpinner speedSpinner = new JSpinner(new SpinnerNumberModel(10.0, 0.1, 500.0, 0.1));
        animationSpeedSpinner = speedSpinner;
        speedSpinner.setToolTipText("Animation Speed (fine control)");
        speedSpinner.setPreferredSize(new Dimension(60, speedSpinner.getPreferredSize().height));

        speedSlider = new JSlider(1, 5000, 100);
        speedSlider.setToolTipText("Animation Speed (coarse control)");
        speedSlider.setPreferredSize(new Dimension(80, 20));

        speedControlPanel.add(speedSpinner);
        speedControlPanel.add(speedSlider);

        // Setting the slider here fires the slider listener. That listener writes back to the
        // spinner only when the boxed Double values differ, which ends the loop.
        speedSpinner.addChangeListener(e -> {
            animationSpeed = (Double) speedSpinner.getValue();
            speedSlider.setValue((int) (animationSpeed * 10));
        });
        speedSlider.addChangeListener(e -> {
            animationSpeed = speedSlider.getValue() / 10.0;
            if (!speedSpinner.getValue().equals(animationSpeed)) speedSpinner.setValue(animationSpeed);
        });

        // Clock Controls
        JPanel clockControlPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 2));
        clockControlPanel.add(new JLabel("Clock:"));

        timeDisplayComboBox = new JComboBox<>();
        rebuildClockComboBox();

        // Hidden at first, because the initial selection is "Off". The dropdown listener shows it
        // only for clock ids above 1, that is, for everything except Off and Digital.
        JSpinner clockSizeSpinner = new JSpinner(new SpinnerNumberModel(80, 40, 200, 5));
        clockSizeSpinner.setToolTipText("Clock Size");
        clockSizeSpinner.setVisible(false);
        clockSizeSpinner.setPreferredSize(new Dimension(60, clockSizeSpinner.getPreferredSize().height));

        clockSizeSpinner.addChangeListener(e -> {
            if (networkPanel != null) networkPanel.setAnalogClockSize((Integer) clockSizeSpinner.getValue());
        });

        clockControlPanel.add(timeDisplayComboBox);
        clockControlPanel.add(clockSizeSpinner);

        // Add the speed and clock control panels to the right hand side
        rightPanel.add(speedControlPanel);
        rightPanel.add(clockControlPanel);

        // Attached after the first rebuildClockComboBox call, so filling the list at start-up
        // sends no clock type to the panel.
        timeDisplayComboBox.addActionListener(e -> {
            if (networkPanel == null) return;
            String selectedName = (String) timeDisplayComboBox.getSelectedItem();
            int clockId = getClockTypeId(selectedName);
            networkPanel.setClockDisplayType(clockId);
            clockSizeSpinner.setVisible(clockId > 1);
        });

        animationPanel.add(leftPanel, BorderLayout.WEST);
        animationPanel.add(centerPanel, BorderLayout.CENTER);
        animationPanel.add(rightPanel, BorderLayout.EAST); // Add the right side panel

        // --- Timers & Listeners ---
        animationTimer = new Timer(17, e -> {
            if (isScrubbing || clockDrivenByScript) return;
            double newPreciseTime = networkPanel.getCurrentTime() + animationSpeed;
            if (newPreciseTime >= timeSlider.getMaximum()) {
                networkPanel.setCurrentTime(timeSlider.getMaximum());
                stopAnimation();
            } else {
                networkPanel.setCurrentTime(newPreciseTime);
                // The slider is only moved when the whole-second value changes. Its change
                // listener does not write that integer back to the panel while playing, so the
                // fractional time survives.
                int newSliderValue = (int) newPreciseTime;
                if (timeSlider.getValue() != newSliderValue) {
                    timeSlider.setValue(newSliderValue);
                    timeLabel.setText(MStudioTimeFormatUtils.writeTime(newSliderValue));
                }
            }
            networkPanel.repaint();
        });

        timeSlider.addChangeListener(e -> {
            // Tracks whether a drag is in progress, which pauses timer advancement until the drag
            // ends.
            isScrubbing = timeSlider.getValueIsAdjusting();
            timeLabel.setText(MStudioTimeFormatUtils.writeTime(timeSlider.getValue()));

            // When paused, every slider change moves the panel time, including changes from jump
            // buttons and reset. While playing, only a drag does; otherwise the timer owns the
            // panel time.
            if (isScrubbing || !isPlaying) {
                networkPanel.setCurrentTime(timeSlider.getValue());
                networkPanel.repaint();
            }
            // Update the followed element when a dragging/sliding event finishes
            if (isFollowing()) {
				// The follow target is re-resolved only once a change is final, so a drag pans
				// once on release. During playback this runs at each whole-second step the timer
				// makes.
				if (timeSlider.getValueIsAdjusting() == false) {
					updateFollowedView(timeSlider.getValue());
				}
			}
        });

        playPauseButton.addActionListener(e -> {
            if (isPlaying) {
                stopAnimation();
            } else {
                startAnimation();
            }
        });

        // Stopping first means the slider change below takes the paused branch and moves the panel
        // time to the minimum.
        resetButton.addActionListener(e -> {
            stopAnimation();
            timeSlider.setValue(timeSlider.getMinimum());
        });

        timeBackward1hButton.addActionListener(e -> handleTimeJump(-3600));
        timeBackward1mButton.addActionListener(e -> handleTimeJump(-60));
        timeBackward10sButton.addActionListener(e -> handleTimeJump(-10));
        timeForward10sButton.addActionListener(e -> handleTimeJump(10));
        timeForward1mButton.addActionListener(e -> handleTimeJump(60));
        timeForward1hButton.addActionListener(e -> handleTimeJump(3600));

        animationPanel.setVisible(false);
        return animationPanel;
    }

    /**
     * The ids are fixed per name whether or not the SBB entries are listed, so a dropdown index is
     * not a clock id. Unknown names and null give 0.
     */
    private int getClockTypeId(String name) {
        if ("Digital".equals(name)) return 1;
        if ("SBB".equals(name)) return 2;
        if ("Futuristic".equals(name)) return 3;
        if ("Classic".equals(name)) return 4;
        if ("Modern".equals(name)) return 5;
        if ("Bauhaus".equals(name)) return 6;
        if ("Chronometer".equals(name)) return 7;
        if ("Sector".equals(name)) return 8;
        if ("SBB Dark".equals(name)) return 9;
        if ("Neon Dark".equals(name)) return 10;
        if ("Tactical Dark".equals(name)) return 11;
        if ("Orbital Dark".equals(name)) return 12;
        if ("Modern Dark".equals(name)) return 13;
        if ("Classic Dark".equals(name)) return 14;
        return 0; // "Off"
    }

    /**
     * (Re)build the clock style dropdown, preserving the current selection.
     * The "SBB" themes are only present when they are unlocked.
     */
    private void rebuildClockComboBox() {
        if (timeDisplayComboBox == null) return;

        // This is null on the first build, which matches no item, so the selection falls back to
        // index 0.
        String currentSelection = (String) timeDisplayComboBox.getSelectedItem();

        // Detach listeners temporarily to avoid mid-rebuild events
        ActionListener[] listeners = timeDisplayComboBox.getActionListeners();
        for (ActionListener l : listeners) timeDisplayComboBox.removeActionListener(l);

        timeDisplayComboBox.removeAllItems();
        timeDisplayComboBox.addItem("Off");
        timeDisplayComboBox.addItem("Digital");
        if (sbbClockUnlocked) timeDisplayComboBox.addItem("SBB");
        timeDisplayComboBox.addItem("Futuristic");
        timeDisplayComboBox.addItem("Classic");
        timeDisplayComboBox.addItem("Modern");
        timeDisplayComboBox.addItem("Bauhaus");
        timeDisplayComboBox.addItem("Chronometer");
        timeDisplayComboBox.addItem("Sector");
        if (sbbClockUnlocked) timeDisplayComboBox.addItem("SBB Dark");
        timeDisplayComboBox.addItem("Neon Dark");
        timeDisplayComboBox.addItem("Tactical Dark");
        timeDisplayComboBox.addItem("Orbital Dark");
        timeDisplayComboBox.addItem("Modern Dark");
        timeDisplayComboBox.addItem("Classic Dark");

        // Restore selection if still present, else default to "Off"
        boolean selectionFound = false;
        for (int i = 0; i < timeDisplayComboBox.getItemCount(); i++) {
            if (timeDisplayComboBox.getItemAt(i).equals(currentSelection)) {
                timeDisplayComboBox.setSelectedIndex(i);
                selectionFound = true;
                break;
            }
        }
        // For example, a selected "SBB" disappears when the themes are not unlocked, and the
        // dropdown then shows "Off".
        if (!selectionFound) timeDisplayComboBox.setSelectedIndex(0);

        for (ActionListener l : listeners) timeDisplayComboBox.addActionListener(l);
    }

    /**
     * Playback is paused around the jump so that the slider listener takes the not-playing branch
     * and moves the panel time. While playing, that listener leaves panel time alone, so the next
     * tick would continue from the old time.
     */
    private void handleTimeJump(int seconds) {
        boolean wasPlaying = isPlaying;
        if (wasPlaying) {
            stopAnimation();
        }
        jumpTime(seconds);
        if (wasPlaying) {
            startAnimation();
        }
    }

    private void jumpTime(int seconds) {
        if (timeSlider == null) return;
        int currentTimeValue = timeSlider.getValue();
        int newTimeValue = currentTimeValue + seconds;

        // Clamp the value to the slider's range
        newTimeValue = Math.max(timeSlider.getMinimum(), Math.min(timeSlider.getMaximum(), newTimeValue));

        timeSlider.setValue(newTimeValue);
    }

    /**
     * Starts the animation timer and updates UI accordingly.
     */
    void startAnimation() {
        // Rewinding happens while isPlaying is still false, so the slider listener also rewinds
        // the panel time. Without the rewind, the first tick would hit the maximum and stop at
        // once.
        if (timeSlider.getValue() >= timeSlider.getMaximum()) {
            timeSlider.setValue(timeSlider.getMinimum());
        }
        isPlaying = true;
        playPauseButton.setIcon(pauseAnimationIcon);
        playPauseButton.setToolTipText("Pause Animation");
        setControlsEnabled(editNetworkHasData());
        animationTimer.start();
    }

    /**
     * Stops the animation timer and updates UI accordingly.
     */
    void stopAnimation() {
        // This is also called from inside the timer's own handler when the end is reached.
        // Stopping a Swing Timer from its own action is allowed, and no further ticks follow.
        isPlaying = false;
        playPauseButton.setIcon(playAnimationIcon);
        playPauseButton.setToolTipText("Play Animation");
        animationTimer.stop();
        setControlsEnabled(editNetworkHasData());
    }

}
