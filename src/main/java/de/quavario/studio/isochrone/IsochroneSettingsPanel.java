package de.quavario.studio.isochrone;

import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class IsochroneSettingsPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;

	public final JComboBox<String> modeBox = new JComboBox<>();
	/**
	 * Spinner values are in the units on their labels (minutes, km/h, metres); read() converts
	 * them to seconds and metres per second.
	 */
	public final JSpinner maxTimeSpinner = new JSpinner(new SpinnerNumberModel(15, 1, 300, 5));
	public final JSpinner walkSpeedSpinner = new JSpinner(new SpinnerNumberModel(4, 1, 10, 0.5));
	public final JSpinner maxModeSpeedSpinner = new JSpinner(new SpinnerNumberModel(130.0, 1.0, 300.0, 5.0));
	
	public final JComboBox<String> speedTypeBox = new JComboBox<>(new String[]{"Freespeed", "Events Average Speed"});

	// schedule-based (transit) parameters
	public final JSpinner depWindowSpinner = new JSpinner(new SpinnerNumberModel(15, 0, 120, 1));
	public final JSpinner transferRadiusSpinner = new JSpinner(new SpinnerNumberModel(800.0, 100.0, 5000.0, 100.0));
	public final JSpinner maxTransfersSpinner = new JSpinner(new SpinnerNumberModel(3, 0, 10, 1));
	public final JSpinner minTransferTimeSpinner = new JSpinner(new SpinnerNumberModel(2.0, 0.0, 30.0, 0.5));
	/**
	 * Departure time as a time of day: when the schedule-based search leaves,
	 * and the time the event speeds are taken at. Only added to the panel for
	 * zones.
	 */
	public final JTextField departureTimeField = new JTextField("08:00:00", 8);

	/**
	 * To-origin comes first, so it is the default selection in the zone panel.
	 */
	public final JComboBox<NetworkIsochroneCalculator.Direction> directionBox = new JComboBox<>(
			new NetworkIsochroneCalculator.Direction[] {NetworkIsochroneCalculator.Direction.TO_ORIGIN,
					NetworkIsochroneCalculator.Direction.FROM_ORIGIN});
	/** Buffer around every reached link, in metres. Only added to the panel for zones. */
	public final JSpinner bufferSpinner = new JSpinner(new SpinnerNumberModel(200.0, 10.0, 5000.0, 50.0));

	private final boolean forZones;
	private final JPanel networkPanel = new JPanel(new GridBagLayout());
	private final JPanel ptPanel = new JPanel(new GridBagLayout());
	/**
	 * Kept as a field so rows added later through addTransitOption go below the existing ones.
	 */
	private final GridBagConstraints ptRow = new GridBagConstraints();

	/**
	 * Components enabled only for the transit or only for the network modes;
	 * the others are greyed out instead of hidden.
	 */
	private final java.util.List<Component> transitOnly = new java.util.ArrayList<>();
	private final java.util.List<Component> networkOnly = new java.util.ArrayList<>();

	/** Set while the mode combo is rebuilt. */
	private boolean updatingModes = false;

	/**
	 * Direction, buffer and departure time are shown only for zones; for other uses read() fixes
	 * the direction to from-origin and the buffer to 0, which turns off link buffers.
	 */
	public IsochroneSettingsPanel(boolean forZones) {
		super(new GridBagLayout());
		this.forZones = forZones;
		GridBagConstraints row = new GridBagConstraints();
		row.gridx = 0;
		row.gridy = 0;
		row.weightx = 1;
		row.fill = GridBagConstraints.HORIZONTAL;
		
		JPanel commonPanel = new JPanel(new GridBagLayout());
		commonPanel.setBorder(BorderFactory.createTitledBorder("Common Settings"));
		
		commonPanel.add(line("Mode:", modeBox), row);
		row.gridy++;
		commonPanel.add(line("Max Time (min):", maxTimeSpinner), row);
		row.gridy++;
		commonPanel.add(line("Off-Network Walk (km/h):", walkSpeedSpinner), row);
		row.gridy++;
		if (forZones) {
			departureTimeField.setToolTipText(
					"hh:mm:ss \u2014 when the schedule-based search leaves the stop, and the quarter "
							+ "hour event speeds are taken from.");
			commonPanel.add(line("Departure Time:", departureTimeField), row);
			row.gridy++;
		}
		
		
		// Settings for network based reachability.
		row.gridy = 0;
		networkPanel.setBorder(BorderFactory.createTitledBorder("Network-Based Routing"));
		networkPanel.add(networkOnly(line("Max Mode Speed (km/h):", maxModeSpeedSpinner)), row);
		row.gridy++;
		networkPanel.add(networkOnly(line("Speed Type:", speedTypeBox)), row);
		row.gridy++;
		if (forZones) {
			directionBox.setToolTipText("To the stop: from where the stop is reached within the time. "
					+ "From the stop: where one gets from it.");
			networkPanel.add(networkOnly(line("Direction:", directionBox)), row);
			row.gridy++;
			bufferSpinner.setToolTipText(
					"The area reaches this far either side of every reached link.");
			networkPanel.add(networkOnly(line("Buffer around links (m):", bufferSpinner)), row);
			row.gridy++;
		}
		
		// Settings for schedule based reachability
		ptRow.gridx = 0;
		ptRow.gridy = 0;
		ptRow.weightx = 1;
		ptRow.fill = GridBagConstraints.HORIZONTAL;
		ptPanel.setBorder(BorderFactory.createTitledBorder("Schedule-Based Routing"));
		addTransitOption(line("Departure Window (min):", depWindowSpinner));
		addTransitOption(line("Min Transfer Time (min):", minTransferTimeSpinner));
		addTransitOption(line("Transfer Radius (m):", transferRadiusSpinner));
		addTransitOption(line("Max Transfers:", maxTransfersSpinner));
		
		//Add all the content inside the outer most panel.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 10, 0);
		add(commonPanel, gbc);
		gbc.gridy++;
		add(networkPanel, gbc);
		gbc.gridy++;
		add(ptPanel, gbc);
		gbc.gridy++;
	}
	
	private static JPanel line(String label, Component field) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.add(new JLabel(label));
		p.add(field);
		return p;
	}

	/** A row for a network mode. */
	private Component networkOnly(Component c) {
		networkOnly.add(c);
		return c;
	}

	/** Adds a row to the transit options, enabled only while transit is selected. */
	public void addTransitOption(Component c) {
		ptPanel.add(c, ptRow);
		ptRow.gridy++;
		transitOnly.add(c);
	}

	/**
	 * Lets mode-combo listeners ignore the events fired while setModes clears and refills the
	 * combo.
	 */
	public boolean isUpdatingModes() {
		return updatingModes;
	}

	/**
	 * Rebuilds the mode combo from the modes allowed on the network's links and
	 * keeps the previous selection. Leaves public transit fixed last.
	 */
	public void setModes(Network net) {
		updatingModes = true;
		try {
			String current = (String) modeBox.getSelectedItem();
			Set<String> modes = new TreeSet<>();
			if (net != null) {
				for (Link link : net.getLinks().values()) {
					modes.addAll(link.getAllowedModes());
				}
			}
			modeBox.removeAllItems();
			if (modes.contains("car")) {
				modeBox.addItem("car");
			}
			for (String m : modes) {
				if (!IsochroneSettings.TRANSIT_MODE.equals(m) && !"car".equals(m) && !"pt".equals(m)) {
					modeBox.addItem(m);
				}
			}
			modeBox.addItem(IsochroneSettings.TRANSIT_MODE);
			// A previous selection that is no longer offered falls back to car, else the first
			// entry.
			if (current != null && ((DefaultComboBoxModel<?>) modeBox.getModel()).getIndexOf(current) != -1) {
				modeBox.setSelectedItem(current);
			}
			else if (modes.contains("car")) {
				modeBox.setSelectedItem("car");
			}
			else if (modeBox.getItemCount() > 0) {
				modeBox.setSelectedIndex(0);
			}
		}
		finally {
			// Reset in finally so a failure during the rebuild does not leave listeners muted for
			// good.
			updatingModes = false;
		}
		// Runs after the flag is cleared, once the final selection is known.
		updateEnabledState();
	}

	public boolean isTransitSelected() {
		return IsochroneSettings.TRANSIT_MODE.equals(modeBox.getSelectedItem());
	}

	/** Selects car, or else the first mode when there is more than one entry. */
	public void selectNetworkMode() {
		for (int i = 0; i < modeBox.getItemCount(); i++) {
			if ("car".equals(modeBox.getItemAt(i))) {
				modeBox.setSelectedIndex(i);
				return;
			}
		}
		// With a single entry that entry is the transit mode, so nothing is selected.
		if (modeBox.getItemCount() > 1) {
			modeBox.setSelectedIndex(0);
		}
	}

	/**
	 * Enables the options of the selected mode family and greys out the others,
	 * all of them only while this panel itself is enabled.
	 */
	public void updateEnabledState() {
		boolean pt = isTransitSelected();
		for (Component c : transitOnly) {
			// Both lists depend on the panel's own enabled state, so this must be called again
			// whenever the panel is enabled or disabled.
			setEnabledDeep(c, pt && isEnabled());
		}
		for (Component c : networkOnly) {
			setEnabledDeep(c, !pt && isEnabled());
		}
	}

	/** Greys out a component together with its contents - JLabels ignore a parent being disabled. */
	private static void setEnabledDeep(Component c, boolean enabled) {
		c.setEnabled(enabled);
		if (c instanceof Container container) {
			for (Component child : container.getComponents()) {
				setEnabledDeep(child, enabled);
			}
		}
	}

	/** Event-based link speeds instead of the freespeed. */
	public boolean isEventSpeedsSelected() {
		// Index 1 is "Events Average Speed"; reordering the speed-type items changes this test.
		return speedTypeBox.getSelectedIndex() == 1;
	}

	/** The departure time, in seconds since midnight; NaN when not usable. */
	public double departureTime() {
		String s = departureTimeField.getText().trim();
		if (s.isEmpty()) {
			return Double.NaN;
		}
		try {
			// Accepts hh:mm by adding the seconds; for example "7:30" becomes "7:30:00", or 27000
			// s.
			if (s.matches("\\d{1,2}:\\d{2}")) {
				s = s + ":00";
			}
			double t = MStudioTimeFormatUtils.parseTime(s);
			return t >= 0 ? t : Double.NaN;
		}
		catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	/**
	 * Everything the panel is set to, as a snapshot, with the given departure
	 * time in seconds since midnight.
	 */
	public IsochroneSettings read(double departureTime) {
		return new IsochroneSettings(
				(String) modeBox.getSelectedItem(),
				number(maxTimeSpinner) * 60.0,
				number(walkSpeedSpinner) / 3.6,
				number(maxModeSpeedSpinner) / 3.6,
				isEventSpeedsSelected(),
				departureTime,
				number(depWindowSpinner) * 60.0,
				number(transferRadiusSpinner),
				(int) number(maxTransfersSpinner),
				number(minTransferTimeSpinner) * 60.0,
				forZones ? (NetworkIsochroneCalculator.Direction) directionBox.getSelectedItem()
						: NetworkIsochroneCalculator.Direction.FROM_ORIGIN,
				forZones ? number(bufferSpinner) : 0);
	}

	private static double number(JSpinner spinner) {
		// Spinner models hold Integer or Double values depending on their start value, so they are
		// read through Number.
		return ((Number) spinner.getValue()).doubleValue();
	}
}
