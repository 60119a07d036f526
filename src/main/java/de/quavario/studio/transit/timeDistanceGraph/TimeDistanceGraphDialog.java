/*
 * Builds a modal dialog that shows a TimeDistanceGraphPanel for the given routes, with a control
 * bar above it that drives the panel. The constructor creates the panel first. It then wires a
 * button, two combo boxes and a slider whose listeners call the panel's frameView,
 * setReferenceRoute, setStopLabelAttribute and setLineWidth. Routes with the same ordered stop
 * list are merged into one StopSequence entry, and that entry's first route serves as the panel's
 * reference. The control bar reports a wrapped preferred height, so its FlowLayout can take
 * several rows as the dialog narrows.
 */
package de.quavario.studio.transit.timeDistanceGraph;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class TimeDistanceGraphDialog extends JDialog {
	private final TimeDistanceGraphPanel graphPanel;

	/**
	 * Groups routes by their ordered stop ids, keeping the route it was built from as
	 * representativeRoute; the same stops in reverse order form a different sequence.
	 */
	public static class StopSequence {
		public final List<Id<PtStopFacility>> stopIds;
		public final PtRoute representativeRoute;
		public final String name;

		public StopSequence(PtRoute route) {
			this.representativeRoute = route;
			List<PtRouteStop> routeStops = route.getPtRouteStops();
			this.stopIds = routeStops.stream()
					.map(rs -> rs.getPtStopFacility().getId())
					.collect(Collectors.toList());

			if (routeStops.isEmpty()) {
				this.name = "Empty Route (" + route.getId() + ")";
			} else {
				// A null stop name falls back to the stop id, so stops A, B, C on route r1 give
				// the label "A → C (3 stops)[Ref: r1]".
				String startName = routeStops.get(0).getPtStopFacility().getPtStopName() != null
						? routeStops.get(0).getPtStopFacility().getPtStopName()
						: routeStops.get(0).getPtStopFacility().getId().toString();
				String endName = routeStops.get(routeStops.size() - 1).getPtStopFacility().getPtStopName() != null
						? routeStops.get(routeStops.size() - 1).getPtStopFacility().getPtStopName()
						: routeStops.get(routeStops.size() - 1).getPtStopFacility().getId().toString();

				this.name = startName + " → " + endName + " (" + stopIds.size() + " stops)"
						+ "[Ref: " + route.getId() + "]";
			}
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			StopSequence that = (StopSequence) o;
			// Only stopIds count for equality and hashing, so name and representativeRoute play no
			// part in whether two sequences match.
			return stopIds.equals(that.stopIds);
		}

		@Override
		public int hashCode() {
			return Objects.hash(stopIds);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public TimeDistanceGraphDialog(JFrame parent, List<PtRoute> routes, Map<Id<PtRoute>, PtLine> routeToLineMap, Network network) {
		super(parent, "Time-Distance Graph", true);
		setSize(1300, 800);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout());

		graphPanel = new TimeDistanceGraphPanel(routes, routeToLineMap, network);
		add(graphPanel, BorderLayout.CENTER);

		// Control bar with wrapping FlowLayout
		JPanel controlBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 8)) {
			// Works out the height FlowLayout would need to wrap every visible child at the
			// parent's current width; otherwise the NORTH slot would get only one row's height. It
			// returns the default size when there is no parent or the width is still 0, as happens
			// before the first layout.
			@Override
			public java.awt.Dimension getPreferredSize() {
				if (getParent() == null) return super.getPreferredSize();
				
				int targetWidth = getParent().getWidth();
				if (targetWidth == 0) return super.getPreferredSize();

				Insets insets = getInsets();
				// Takes off the insets and FlowLayout's two edge gaps; a parent 1000 wide with
				// zero insets and hgap 15 gives 970.
				int maxWidth = targetWidth - insets.left - insets.right - ((FlowLayout) getLayout()).getHgap() * 2;
				int x = 0, y = insets.top;
				int rowHeight = 0;
				FlowLayout layout = (FlowLayout) getLayout();

				for (Component c : getComponents()) {
					if (!c.isVisible()) continue;
					java.awt.Dimension d = c.getPreferredSize();

					// The x != 0 test places the first child of a row even if it is wider than
					// maxWidth. For example, widths 400, 400 and 300 against 970 give x = 400,
					// then 815, and then 1115 > 970 starts a new row with x = 300.
					if (x != 0 && x + d.width > maxWidth) {
						// Start new row
						x = d.width;
						y += layout.getVgap() + rowHeight;
						rowHeight = d.height;
					} else {
						// Continue current row
						x += (x > 0 ? layout.getHgap() : 0) + d.width;
						rowHeight = Math.max(rowHeight, d.height);
					}
				}

				// Adds the last row's height, the bottom inset and the top and bottom vertical
				// gaps.
				y += rowHeight + insets.bottom + layout.getVgap() * 2;
				return new java.awt.Dimension(targetWidth, y);
			}
		};
		// Revalidating after a resize makes the layout ask for getPreferredSize again, now using
		// the new width.
		controlBar.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				controlBar.revalidate();
			}
		});
		controlBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));

		JButton resetViewBtn = new JButton("Reset View");
		resetViewBtn.addActionListener(e -> graphPanel.frameView());
		controlBar.add(resetViewBtn);

		// Collect unique stop sequences
		List<StopSequence> uniqueSequences = new ArrayList<>();
		// Keeps only the first route for each distinct stop list, so the combo box follows the
		// order of the routes list.
		Set<List<Id<PtStopFacility>>> seen = new HashSet<>();
		for (PtRoute r : routes) {
			StopSequence seq = new StopSequence(r);
			if (seen.add(seq.stopIds)) {
				uniqueSequences.add(seq);
			}
		}
		controlBar.add(new JLabel("Reference Sequence:"));
		JComboBox<StopSequence> sequenceSelector = new JComboBox<>(uniqueSequences.toArray(new StopSequence[0]));
		sequenceSelector.addActionListener(e -> {
			StopSequence seq = (StopSequence) sequenceSelector.getSelectedItem();
			if (seq != null) {
				graphPanel.setReferenceRoute(seq.representativeRoute);
			}
		});
		controlBar.add(sequenceSelector);

		// Set initial reference route
		if (!uniqueSequences.isEmpty()) {
			// The combo box preselects its first item without firing the listener, so the panel is
			// told directly; with no routes, no reference is set.
			graphPanel.setReferenceRoute(uniqueSequences.get(0).representativeRoute);
		}

		controlBar.add(Box.createHorizontalStrut(10));
		controlBar.add(new JLabel("Stop Label:"));

		// Gather all attribute keys from all stops in the routes
		Set<String> attributeKeys = new TreeSet<>(); // Sorted alphabetically
		attributeKeys.add("Stop Name");
		attributeKeys.add("Stop ID");

		for (PtRoute route : routes) {
			for (PtRouteStop stop : route.getPtRouteStops()) {
				attributeKeys.addAll(stop.getPtStopFacility().getAttributes().getAsMap().keySet());
			}
		}

		JComboBox<String> attributeSelector = new JComboBox<>(attributeKeys.toArray(new String[0]));
		// This selection is made before the listener is added, so it does not notify the panel.
		attributeSelector.setSelectedItem("Stop Name");
		attributeSelector.setMaximumSize(new java.awt.Dimension(200, 30));
		attributeSelector.addActionListener(
				e -> graphPanel.setStopLabelAttribute((String) attributeSelector.getSelectedItem()));
				
		controlBar.add(attributeSelector);
		controlBar.add(Box.createHorizontalStrut(10));
		controlBar.add(new JLabel(" Line Width: "));
		// The slider runs from 1 to 20 and starts at 3; with a minor spacing of 1, snapping still
		// allows every integer.
		JSlider lineWidthSlider = new JSlider(1, 20, 3);
		lineWidthSlider.setMajorTickSpacing(5);
		lineWidthSlider.setMinorTickSpacing(1);
		lineWidthSlider.setPaintTicks(true);
		lineWidthSlider.setSnapToTicks(true);
		lineWidthSlider.setMaximumSize(new java.awt.Dimension(200, 45));
		lineWidthSlider.addChangeListener(e -> graphPanel.setLineWidth(lineWidthSlider.getValue()));
		// Sends the starting width to the panel, because the change listener fires only when the
		// value changes.
		graphPanel.setLineWidth(lineWidthSlider.getValue());
		
		controlBar.add(lineWidthSlider);

		add(controlBar, BorderLayout.NORTH);

		// Set initial reference route
		if (!uniqueSequences.isEmpty()) {
			graphPanel.setReferenceRoute(uniqueSequences.get(0).representativeRoute);
		}
		UIUtils.addCloseOnWShortcut(this);
	}
}
