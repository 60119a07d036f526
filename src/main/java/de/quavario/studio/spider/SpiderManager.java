/*
 * Builds a "spider" view: the user selects links and transit stops, the manager gathers recorded
 * paths from the events layer that touch them inside a time window, counts how many distinct paths
 * use each link, and paints those counts over the map as lines whose width scales with the count.
 * The add, remove and set methods change the selection sets, then call recalculate, invalidate the
 * painter's link cache and repaint. A settings dialog, built on the first initMode call, feeds
 * line width, offset, colours, sample share, stop mode and time window into recalculate, the
 * statistics text and paintOverlay. Network, transit and events come from an AnalysisScopePanel
 * once the dialog exists, and from the panel's edit layers before that. The nested TimeRangeSlider
 * supplies the time window in 15-minute steps.
 */
package de.quavario.studio.spider;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.PathAnalysisHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.AnalysisScopePanel;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.transit.TransitManager;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpiderManager {

	private final QuavaRioPanel panel;
	private final QuavaRioGuiApp app;

	/**
	 * Created on the first initMode call and then kept; HIDE_ON_CLOSE means closing only hides it,
	 * so later calls reuse the same controls and values.
	 */
	private JDialog spiderDialog;
	
	/**
	 * Stays null until createDialog runs; the scope helper methods fall back to the panel's own
	 * layers while it is null.
	 */
	private AnalysisScopePanel scope;

	private JSlider lineWidthSlider;
	private JSlider offsetSlider;
	private JButton colorButton;
	private JButton highlightColorButton;
	private JCheckBox showLabelsCheckBox;
	private JPanel pLabelSize;
	private JSlider labelSizeSlider;
	private JTextField sampleSizeField;
	private JComboBox<String> stopModeComboBox;
	private TimeRangeSlider timeRangeSlider;
	private JLabel timeLabel;
	private JLabel infoStatsLabel;

	/**
	 * The user's selection; the links and stops whose passing paths are collected in recalculate.
	 */
	private final Set<Id<Link>> spiderLinks = new HashSet<>();
	private final Set<Id<PtStopFacility>> spiderStopIds = new HashSet<>();
	private Id<Link> hoveredLink = null;
	/**
	 * Maps each link to the number of distinct filtered paths that use it. recalculate fills it,
	 * and the painting and statistics code reads it.
	 */
	private final Map<Id<Link>, Integer> spiderLinkCounts = new HashMap<>();
	/**
	 * Largest value in spiderLinkCounts, used to scale line widths. It is 0 when no path matched,
	 * and paintOverlay returns early in that case, so it never divides by 0.
	 */
	private int maxCount = 1;
	
	/**
	 * Semi-transparent colours (alpha 180 and 150) so the base network stays visible under the
	 * overlay.
	 */
	private Color spiderColor = new Color(220, 30, 220, 180);
	private Color highlightColor = new Color(255, 165, 0, 150);

	public SpiderManager(QuavaRioPanel panel, QuavaRioGuiApp app) {
		this.panel = panel;
		this.app = app;
	}

	/**
	 * Builds the dialog only once, refreshes the scope choices so they match the current layers,
	 * and updates the statistics before showing the dialog.
	 */
	public void initMode() {
		if (spiderDialog == null) createDialog();
		if (scope != null) scope.refresh();
		updateStatsPanel();
		spiderDialog.setVisible(true);
	}

	/**
	 * Hides the dialog and also drops the whole selection, so leaving the mode removes the overlay
	 * from the map.
	 */
	public void closeDialog() {
		if (spiderDialog != null) spiderDialog.setVisible(false);
		clear();
	}

	/**
	 * Empties the counts directly instead of calling recalculate, since with no selection no path
	 * can match.
	 */
	public void clear() {
		spiderLinks.clear();
		spiderStopIds.clear();
		spiderLinkCounts.clear();
		updateStatsPanel();
		panel.getPainter().invalidateLinkCache();
		panel.repaint();
	}

	/**
	 * True while anything is selected, even if no paths were found for it.
	 */
	public boolean hasData() {
		return !spiderLinks.isEmpty() || !spiderStopIds.isEmpty();
	}

	public boolean isDialogVisible() {
		return spiderDialog != null && spiderDialog.isVisible();
	}

	public JDialog getDialog() {
		return spiderDialog;
	}

	/**
	 * Returns the live set, not a copy; the counts only follow changes made through this class's
	 * add, remove and set methods, because those call recalculate.
	 */
	public Set<Id<Link>> getSpiderLinks() {
		return spiderLinks;
	}

	public Set<Id<PtStopFacility>> getSpiderStopIds() {
		return spiderStopIds;
	}

	/**
	 * Each mutator has the same order: change the set, rebuild the counts, invalidate the
	 * painter's cached link rendering, then repaint, so the next paint sees the new widths.
	 */
	public void addSpiderLink(Id<Link> linkId) {
		spiderLinks.add(linkId);
		recalculate();
		panel.getPainter().invalidateLinkCache();
		panel.repaint();
	}

	public void removeSpiderLink(Id<Link> linkId) {
		spiderLinks.remove(linkId);
		recalculate();
		panel.getPainter().invalidateLinkCache();
		panel.repaint();
	}

	public void addSpiderStop(Id<PtStopFacility> stopId) {
		spiderStopIds.add(stopId);
		recalculate();
		panel.getPainter().invalidateLinkCache();
		panel.repaint();
	}

	public void removeSpiderStop(Id<PtStopFacility> stopId) {
		spiderStopIds.remove(stopId);
		recalculate();
		panel.getPainter().invalidateLinkCache();
		panel.repaint();
	}

	/**
	 * With append false, the new links and stops replace the selection; with append true, they are
	 * added to it. A null collection is skipped, so passing null for one kind only keeps or clears
	 * that kind.
	 */
	public void addSpiderElements(Collection<Id<Link>> linkIds, Collection<Id<PtStopFacility>> stopIds, boolean append) {
		if (!append) {
			spiderLinks.clear();
			spiderStopIds.clear();
		}
		if (linkIds != null) spiderLinks.addAll(linkIds);
		if (stopIds != null) spiderStopIds.addAll(stopIds);
		
		recalculate();
		panel.getPainter().invalidateLinkCache();
		panel.repaint();
	}

	/**
	 * Makes the given link the only selection. A null id clears both sets and leaves nothing
	 * selected.
	 */
	public void setSpiderLink(Id<Link> lId) {
		spiderLinks.clear();
		spiderStopIds.clear();
		if (lId != null) spiderLinks.add(lId);
		recalculate();
		panel.getPainter().invalidateLinkCache();
		panel.repaint();
	}

	/**
	 * Same as setSpiderLink but for a single stop; any selected links are dropped too.
	 */
	public void setSpiderStop(Id<PtStopFacility> sId) {
		spiderLinks.clear();
		spiderStopIds.clear();
		if (sId != null) spiderStopIds.add(sId);
		recalculate();
		panel.getPainter().invalidateLinkCache();
		panel.repaint();
	}

	/**
	 * Only the hover tooltip depends on this field, so it repaints without recalculating.
	 */
	public void setHoveredLink(Id<Link> lId) {
		if (hoveredLink != lId) {
			hoveredLink = lId;
			panel.repaint();
		}
	}

	/**
	 * Callback for the scope panel; a different events, network or transit source needs fresh
	 * counts.
	 */
	private void recalculateAndRepaint() {
		recalculate();
		panel.repaint();
	}

	/**
	 * Rebuilds spiderLinkCounts and maxCount from the current selection, stop mode and time
	 * window. It has three steps: collect matching paths, merge them into one set, then add 1 to
	 * every link of every path.
	 */
	private void recalculate() {
		spiderLinkCounts.clear();
		maxCount = 1;

		EventsProcessing eventsManager = scopeEvents();
		// With no events layer there is nothing to count; the counts stay empty, so paintOverlay
		// draws nothing.
		if (eventsManager == null) {
			updateStatsPanel();
			return;
		}

		// Identity-based set: a path list reached from several selected links or stops counts only
		// once, while separate lists with equal contents count separately.
		Set<List<Id<Link>>> uniquePaths = Collections.newSetFromMap(new IdentityHashMap<>());
		
		// Each slider step is 900 seconds (15 minutes), so the full range 0 to 96 covers 0 to
		// 86400 seconds. Example: steps 28 and 36 give 25200 to 32400 seconds, that is 07:00 to
		// 09:00. Without a slider, the whole day is used.
		double minTimeSec = (timeRangeSlider != null) ? timeRangeSlider.getLowValue() * 900.0 : 0.0;
		double maxTimeSec = (timeRangeSlider != null) ? timeRangeSlider.getHighValue() * 900.0 : 86400.0;

		// 1. Collect unique paths for selected links
		for (Id<Link> lId : spiderLinks) {
			for (PathAnalysisHandler.TimedPath tp : eventsManager.getPathsForLink(lId)) {
				// A path is kept when its arrivalTime is at or after the window start and its
				// departureTime is at or before the window end.
				if (tp.arrivalTime >= minTimeSec && tp.departureTime <= maxTimeSec) {
					uniquePaths.add(tp.path);
				}
			}
		}

		// 2. Collect unique paths for selected stops based on mode
		int modeIndex = stopModeComboBox != null ? stopModeComboBox.getSelectedIndex() : 0; 
		// Indices follow the combo box entries: 0 is boarding/alighting only, 1 is through traffic
		// only, and 2 is both.
		boolean includeThrough = (modeIndex == 1 || modeIndex == 2);
		boolean includeBoardingAlighting = (modeIndex == 0 || modeIndex == 2);

		for (Id<PtStopFacility> sId : spiderStopIds) {
			if (includeThrough) {
				for (PathAnalysisHandler.TimedPath tp : eventsManager.getThroughPathsForStop(sId)) {
					if (tp.arrivalTime >= minTimeSec && tp.departureTime <= maxTimeSec) uniquePaths.add(tp.path);
				}
			}
			if (includeBoardingAlighting) {
				for (PathAnalysisHandler.TimedPath tp : eventsManager.getBoardingPathsForStop(sId)) {
					if (tp.arrivalTime >= minTimeSec && tp.departureTime <= maxTimeSec) uniquePaths.add(tp.path);
				}
				for (PathAnalysisHandler.TimedPath tp : eventsManager.getAlightingPathsForStop(sId)) {
					if (tp.arrivalTime >= minTimeSec && tp.departureTime <= maxTimeSec) uniquePaths.add(tp.path);
				}
			}
		}

		// 3. Count unique paths per link
		for (List<Id<Link>> path : uniquePaths) {
			for (Id<Link> pLinkId : path) {
				spiderLinkCounts.put(pLinkId, spiderLinkCounts.getOrDefault(pLinkId, 0) + 1);
			}
		}

		// Nothing found for a non-empty selection writes a note to the app's info text; maxCount 0
		// marks that there is no data.
		if (spiderLinkCounts.isEmpty()) {
			maxCount = 0;
			if (!spiderLinks.isEmpty() || !spiderStopIds.isEmpty()) {
				panel.getAppReference().getInfoText().append("\nNo paths found in events data for selected elements.");
			}
		} else {
			// Example: counts {A:3, B:12, C:5} give maxCount 12, so B is drawn at full width.
			maxCount = spiderLinkCounts.values().stream().max(Integer::compare).orElse(0);
		}
		
		updateStatsPanel();
	}
	
	/**
	 * Rebuilds the HTML statistics text. It returns before the dialog exists, because the label is
	 * created inside createDialog.
	 */
	private void updateStatsPanel() {
		if (infoStatsLabel == null) return;
		
		EventsProcessing ep = scopeEvents();
		int numLinks = spiderLinkCounts.size();
		int uniquePathsCount = 0;
		// Max volume is scaled from the raw maxCount to the full population. Example: maxCount 12
		// with a 25% sample gives 12 × 4 = 48.
		double mult = getVolumeMultiplier();
		
		int scaledMax = (int) Math.round(maxCount * mult);
		
		if (spiderLinks.isEmpty() && spiderStopIds.isEmpty()) {
			infoStatsLabel.setText("<html><i>No elements selected.</i></html>");
		} else {
			// Repeats the path collection of recalculate with the same time and stop-mode filters,
			// because only the per-link counts are stored, not the path set itself.
			if (ep != null) {
				double minTimeSec = (timeRangeSlider != null) ? timeRangeSlider.getLowValue() * 900.0 : 0.0;
				double maxTimeSec = (timeRangeSlider != null) ? timeRangeSlider.getHighValue() * 900.0 : 86400.0;
				
				Set<List<Id<Link>>> uniquePaths = Collections.newSetFromMap(new IdentityHashMap<>());
				for (Id<Link> lId : spiderLinks) {
					for (PathAnalysisHandler.TimedPath tp : ep.getPathsForLink(lId)) {
						if (tp.arrivalTime >= minTimeSec && tp.departureTime <= maxTimeSec) uniquePaths.add(tp.path);
					}
				}
				int modeIndex = stopModeComboBox != null ? stopModeComboBox.getSelectedIndex() : 0;
				for (Id<PtStopFacility> sId : spiderStopIds) {
					if (modeIndex == 1 || modeIndex == 2) {
						for (PathAnalysisHandler.TimedPath tp : ep.getThroughPathsForStop(sId)) {
							if (tp.arrivalTime >= minTimeSec && tp.departureTime <= maxTimeSec) uniquePaths.add(tp.path);
						}
					}
					if (modeIndex == 0 || modeIndex == 2) {
						for (PathAnalysisHandler.TimedPath tp : ep.getBoardingPathsForStop(sId)) {
							if (tp.arrivalTime >= minTimeSec && tp.departureTime <= maxTimeSec) uniquePaths.add(tp.path);
						}
						for (PathAnalysisHandler.TimedPath tp : ep.getAlightingPathsForStop(sId)) {
							if (tp.arrivalTime >= minTimeSec && tp.departureTime <= maxTimeSec) uniquePaths.add(tp.path);
						}
					}
				}
				uniquePathsCount = uniquePaths.size();
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("<html>");
			
			// At most ten ids are listed per kind. Example: 13 selected links show ten ids
			// followed by "(+3 more)".
			int maxDisplay = 10;
			
			if (!spiderLinks.isEmpty()) {
				List<String> ids = spiderLinks.stream().limit(maxDisplay).map(Id::toString).collect(Collectors.toList());
				StringBuilder idsStr = new StringBuilder();
				for (String id : ids) idsStr.append("&nbsp;&nbsp;").append(id).append("<br>");
				if (spiderLinks.size() > maxDisplay) {
					idsStr.append("&nbsp;&nbsp;<i>(+").append(spiderLinks.size() - maxDisplay).append(" more)</i><br>");
				}
				sb.append("<b>Selected Links (").append(spiderLinks.size()).append("):</b><br>")
				  .append(idsStr).append("<br>");
			}
			
			if (!spiderStopIds.isEmpty()) {
				List<String> ids = spiderStopIds.stream().limit(maxDisplay).map(Id::toString).collect(Collectors.toList());
				StringBuilder idsStr = new StringBuilder();
				for (String id : ids) idsStr.append("&nbsp;&nbsp;").append(id).append("<br>");
				if (spiderStopIds.size() > maxDisplay) {
					idsStr.append("&nbsp;&nbsp;<i>(+").append(spiderStopIds.size() - maxDisplay).append(" more)</i><br>");
				}
				sb.append("<b>Selected Stops (").append(spiderStopIds.size()).append("):</b><br>")
				  .append(idsStr).append("<br>");
			}
			
			sb.append("<b>Total Unique Paths:</b> ").append(uniquePathsCount).append("<br>")
			  .append("<b>Max Volume:</b> ").append(scaledMax).append("<br>")
			  .append("<b>Links affected:</b> ").append(numLinks)
			  .append("</html>");
			  
			infoStatsLabel.setText(sb.toString());
		}
	}

	/**
	 * Each scope helper uses the source chosen in the scope panel if the dialog exists, otherwise
	 * the panel's currently edited layer.
	 */
	private EventsProcessing scopeEvents() {
		return (scope != null) ? scope.getEventsLayer() : panel.getEditEventsLayer();
	}

	private Network scopeNetwork() {
		return (scope != null) ? scope.getNetwork() : panel.getNetwork();
	}

	private NetworkLayer scopeNetworkLayer() {
		return (scope != null) ? scope.getNetworkLayer() : panel.getEditNetworkLayer();
	}

	public Network getScopeNetwork() {
		return scopeNetwork();
	}

	public NetworkLayer getScopeNetworkLayer() {
		return scopeNetworkLayer();
	}

	public TransitManager getScopeTransit() {
		return scopeTransit();
	}

	private TransitManager scopeTransit() {
		return (scope != null) ? scope.getTransitLayer() : panel.getTransitManager();
	}

	/**
	 * Lays out the non-modal settings dialog: a header, the scope panel, display settings and
	 * statistics. It wires every control either to a plain repaint or to a recalculate.
	 */
	private void createDialog() {
		spiderDialog = new JDialog(app, "Spider View Settings", false);
		spiderDialog.setLayout(new BorderLayout(5, 5));
		spiderDialog.setSize(380, 700);
		spiderDialog.setLocationRelativeTo(panel);

		JLabel logoLabel = new JLabel(new FlatSVGIcon("logos/spider_view.svg"));

		JLabel infoLabel = new JLabel("<html><i>Click or drag a box to select multiple links/stops.<br>"
				+ "Hold Shift or Ctrl to add to your selection.<br>" + "Click on an empty area to clear.</i></html>");

		JPanel headerPanel = new JPanel(new BorderLayout(10, 0));
		headerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		headerPanel.add(logoLabel, BorderLayout.WEST);
		headerPanel.add(infoLabel, BorderLayout.CENTER);

		// Range 1 to 500 with a default of 10; paintOverlay divides the value by 10, so 10 means
		// the base stroke width and 500 means fifty times that width.
		lineWidthSlider = new JSlider(1, 500, 10);
		lineWidthSlider.addChangeListener(e -> panel.repaint());
		// Screen-space shift perpendicular to each link, added to the layer's own link offset.
		// Negative values shift to the other side.
		offsetSlider = new JSlider(-50, 50, 0);
		offsetSlider.setMajorTickSpacing(50);
		offsetSlider.setPaintTicks(true);
		offsetSlider.addChangeListener(e -> panel.repaint());

		colorButton = new JButton();
		colorButton.setBackground(spiderColor);
		colorButton.setOpaque(true);
		colorButton.setBorderPainted(false);
		colorButton.setPreferredSize(new Dimension(40, 20));
		// A cancelled chooser returns null, which keeps the previous colour.
		colorButton.addActionListener(e -> {
			Color newColor = JColorChooser.showDialog(spiderDialog, "Choose Spider Color", spiderColor);
			if (newColor != null) {
				spiderColor = newColor;
				colorButton.setBackground(spiderColor);
				panel.repaint();
			}
		});
		
		highlightColorButton = new JButton();
		highlightColorButton.setBackground(highlightColor);
		highlightColorButton.setOpaque(true);
		highlightColorButton.setBorderPainted(false);
		highlightColorButton.setPreferredSize(new Dimension(40, 20));
		highlightColorButton.addActionListener(e -> {
			Color newColor = JColorChooser.showDialog(spiderDialog, "Choose Selection Highlight Color", highlightColor);
			if (newColor != null) {
				highlightColor = newColor;
				highlightColorButton.setBackground(highlightColor);
				panel.repaint();
			}
		});

		labelSizeSlider = new JSlider(8, 36, 12);
		labelSizeSlider.addChangeListener(e -> panel.repaint());

		// The sample share only affects displayed volumes, not the raw counts. Enter or leaving
		// the field therefore only refreshes the statistics and repaints, with no recalculation.
		sampleSizeField = new JTextField("10.0", 5);
		sampleSizeField.addActionListener(e -> { updateStatsPanel(); panel.repaint(); });
		sampleSizeField.addFocusListener(new FocusAdapter() {
			@Override public void focusLost(FocusEvent e) { updateStatsPanel(); panel.repaint(); }
		});

		showLabelsCheckBox = new JCheckBox("Show Volume Labels");
		showLabelsCheckBox.setSelected(true);
		// Hides the label-size row when labels are off; revalidating the dialog lets the layout
		// close the gap.
		showLabelsCheckBox.addActionListener(e -> {
			pLabelSize.setVisible(showLabelsCheckBox.isSelected());
			spiderDialog.revalidate();
			spiderDialog.repaint();
			panel.repaint();
		});

		JPanel pLineWidth = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pLineWidth.add(new JLabel("Line Width:"));
		pLineWidth.add(lineWidthSlider);

		JPanel pOffset = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pOffset.add(new JLabel("Line Offset:"));
		pOffset.add(offsetSlider);

		JPanel pColor = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pColor.add(new JLabel("Spider Color:"));
		pColor.add(colorButton);
		
		JPanel pHighlightColor = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pHighlightColor.add(new JLabel("Highlight Color:"));
		pHighlightColor.add(highlightColorButton);

		JPanel pLabels = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pLabels.add(showLabelsCheckBox);

		pLabelSize = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pLabelSize.add(new JLabel("Label Size:"));
		pLabelSize.add(labelSizeSlider);

		JPanel pSample = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pSample.add(new JLabel("Population Sample [%]:"));
		pSample.add(sampleSizeField);
		
		stopModeComboBox = new JComboBox<>(new String[]{"Boarding/Alighting", "Through traffic", "Boarding/Alighting + Through"});
		// Stop mode only matters for selected stops, so a selection of links alone skips the
		// recount.
		stopModeComboBox.addActionListener(e -> {
			if (!spiderStopIds.isEmpty()) {
				recalculate();
				panel.getPainter().invalidateLinkCache();
				panel.repaint();
			}
		});
		JPanel pStopMode = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pStopMode.add(new JLabel("Transit Stop Mode:"));
		pStopMode.add(stopModeComboBox);
		
		// Time filter
		timeRangeSlider = new TimeRangeSlider();
		timeRangeSlider.setPreferredSize(new Dimension(220, 45));
		timeLabel = new JLabel("Time Filter: 00:00 - 24:00");
		// Only the label text changes while dragging. Example: step 30 × 15 = 450 minutes, shown
		// as 07:30. The recount waits for the mouse release below.
		timeRangeSlider.addChangeListener(e -> {
			int lowStep = timeRangeSlider.getLowValue();
			int highStep = timeRangeSlider.getHighValue();
			int stepMinutes = 15; 
			int lowHour = (lowStep * stepMinutes) / 60;
			int lowMin = (lowStep * stepMinutes) % 60;
			int highHour = (highStep * stepMinutes) / 60;
			int highMin = (highStep * stepMinutes) % 60;
			timeLabel.setText(String.format("Time Filter: %02d:%02d - %02d:%02d", lowHour, lowMin, highHour, highMin));
		});
		// Recounts once when the drag ends instead of on every step, because recalculate walks
		// every matching path.
		timeRangeSlider.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (!spiderLinks.isEmpty() || !spiderStopIds.isEmpty()) {
					recalculate();
					panel.getPainter().invalidateLinkCache();
					panel.repaint();
				}
			}
		});
		
		JPanel pTimeLabel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pTimeLabel.add(timeLabel);
		JPanel pTimeSliders = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pTimeSliders.add(timeRangeSlider);

		// Display Settings Panel
		GridBagConstraints subGbc = new GridBagConstraints();
		subGbc.gridx = 0; subGbc.gridy = 0; subGbc.weightx = 1.0; subGbc.fill = GridBagConstraints.HORIZONTAL;
		
		JPanel commonPanel = new JPanel(new GridBagLayout());
		commonPanel.setBorder(BorderFactory.createTitledBorder("Display Settings"));
		commonPanel.add(pLineWidth, subGbc); subGbc.gridy++;
		commonPanel.add(pOffset, subGbc); subGbc.gridy++;
		commonPanel.add(pColor, subGbc); subGbc.gridy++;
		commonPanel.add(pHighlightColor, subGbc); subGbc.gridy++;
		commonPanel.add(pLabels, subGbc); subGbc.gridy++;
		commonPanel.add(pLabelSize, subGbc); subGbc.gridy++;
		commonPanel.add(pSample, subGbc); subGbc.gridy++;
		commonPanel.add(pStopMode, subGbc); subGbc.gridy++;
		commonPanel.add(pTimeLabel, subGbc); subGbc.gridy++;
		commonPanel.add(pTimeSliders, subGbc);
		subGbc.gridy++;

		// Stats Panel
		infoStatsLabel = new JLabel();
		JPanel statsPanel = new JPanel(new BorderLayout());
		statsPanel.setBorder(BorderFactory.createTitledBorder("Spider Statistics"));
		statsPanel.add(infoStatsLabel, BorderLayout.CENTER);
		// Runs before the scope panel is created, so it reads events from the panel's edit layer.
		// It also shows "No elements selected." when the selection is empty.
		updateStatsPanel();
		
		JPanel settingsPanel = new JPanel(new GridBagLayout());
		settingsPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 10, 0);

		settingsPanel.add(commonPanel, gbc); gbc.gridy++;
		settingsPanel.add(statsPanel, gbc); gbc.gridy++;
		// The empty filler row takes all extra vertical space, so the settings and statistics stay
		// at the top.
		gbc.weighty = 1.0; // Push everything up
		settingsPanel.add(new JPanel(), gbc);

		JScrollPane scrollPane = new JScrollPane(settingsPanel);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);

		// Scope panel, placed above the scrollable settings.
		// The callback fires whenever the user changes the scope so the counts refresh.
		scope = new AnalysisScopePanel(panel,
				EnumSet.of(AnalysisScopePanel.Part.NETWORK, AnalysisScopePanel.Part.TRANSIT, AnalysisScopePanel.Part.EVENTS),
				this::recalculateAndRepaint);

		// Header on top with the scope selector below it, both outside the scroll pane so they
		// stay visible while scrolling.
		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.add(headerPanel, BorderLayout.NORTH);
		northPanel.add(scope, BorderLayout.SOUTH);

		spiderDialog.add(northPanel, BorderLayout.NORTH);
		spiderDialog.add(scrollPane, BorderLayout.CENTER);
		spiderDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		// Closing the dialog in spider mode returns the panel to select mode and lets the app
		// restore that mode's state. If another mode is already active, it is left alone.
		spiderDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (panel.getCurrentMode() == QuavaRioPanel.Mode.SPIDER_VIEW) {
					panel.setMode(QuavaRioPanel.Mode.SELECT);
					app.restoreSelectModeState();
				}
			}
		});
	}
	
	/**
	 * Turns the sample percentage into a factor of 100 / sample. Example: 25 gives 4, and 10 gives
	 * 10. An empty, non-numeric, zero, negative or over-100 entry, or a dialog that does not exist
	 * yet, gives the default 10, which matches the field's initial value.
	 */
	private double getVolumeMultiplier() {
		if (sampleSizeField == null) return 10.0;
		try {
			double sample = Double.parseDouble(sampleSizeField.getText().trim());
			if (sample <= 0 || sample > 100) return 10.0;
			return 100.0 / sample;
		} catch (Exception e) {
			return 10.0;
		}
	}

	/**
	 * Draws in three passes: width-scaled lines for every counted link that is not selected, then
	 * the selected links in the highlight colour, then circles around the selected stops. The
	 * supplied function maps model coordinates to the coordinates used for drawing.
	 */
	public void paintOverlay(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		// Returns early when no path matched. This also keeps maxCount from being 0 in the width
		// division below.
		if (!hasData() || spiderLinkCounts.isEmpty()) return;

		NetworkLayer scopeLayer = scopeNetworkLayer();
		double baseStrokeSrc = (scopeLayer != null) ? scopeLayer.getLinkStrokeWidth() : panel.getLinkStrokeWidth();
		double baseOffsetSrc = (scopeLayer != null) ? scopeLayer.getLinkOffset() : panel.getLinkOffset();

		// Slider value 10 corresponds to a scale factor of 1.
		float widthScale = lineWidthSlider.getValue() / 10.0f;
		// Example: a layer stroke width of 0.05 and a slider value of 20 give 0.05 × 100 × 2 = 10.
		float baseStrokeWidth = (float) (baseStrokeSrc * 100.0 * widthScale);
		double spiderOffset = offsetSlider.getValue();
		double totalOffset = baseOffsetSrc + spiderOffset;
		
		boolean showLabels = showLabelsCheckBox.isSelected();
		int labelFontSize = labelSizeSlider.getValue();
		double viewScale = panel.getViewState().getScale();

		for (Map.Entry<Id<Link>, Integer> entry : spiderLinkCounts.entrySet()) {
			Id<Link> linkId = entry.getKey();
			
			// Skip drawing colored lines for selected base links.
			if (spiderLinks.contains(linkId)) continue;
			
			Link link = scopeNetwork() != null ? scopeNetwork().getLinks().get(linkId) : null;
			// Links missing from the scope network, for example after the scope changed, are left
			// out.
			if (link == null) continue;

			// Width is proportional to the link's share of the busiest link. Example: count 3 with
			// maxCount 12 gives a quarter of the base width.
			float width = baseStrokeWidth * ((float) entry.getValue() / maxCount);
			g2d.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2d.setColor(spiderColor);

			MStudioCoord from = getDisplayCoord.apply(link.getFromNode().getCoord());
			MStudioCoord to = getDisplayCoord.apply(link.getToNode().getCoord());

			double dx = to.getX() - from.getX();
			double dy = to.getY() - from.getY();
			double length = Math.sqrt(dx * dx + dy * dy);
			double offX = 0, offY = 0;

			// The unit normal (-dy, dx) / length times the offset shifts the line sideways.
			// Example: a link from (0,0) to (100,0) with offset 5 moves to y = 5. Links of zero
			// length keep no offset, which avoids dividing by zero.
			if (length > 1e-6 && totalOffset != 0) {
				offX = (-dy / length) * totalOffset;
				offY = (dx / length) * totalOffset;
			}

			Line2D.Double line = new Line2D.Double(
					from.getX() + offX, from.getY() + offY,
					to.getX() + offX, to.getY() + offY);
			
			g2d.draw(line);
			
			// Draw Label for volume if enabled
			if (showLabels) {
				double midX = (line.x1 + line.x2) / 2.0;
				double midY = (line.y1 + line.y2) / 2.0;
				
				AffineTransform oldTx = g2d.getTransform();
				g2d.translate(midX, midY);
				// Dividing by the view scale keeps the label at its pixel size at any zoom. The
				// negative y factor mirrors the text against the map transform, so it reads
				// upright.
				g2d.scale(1.0 / viewScale, -1.0 / viewScale); // keep text readable
				
				g2d.setFont(new Font("SansSerif", Font.BOLD, labelFontSize));
				// The label shows the volume scaled to the full population. Example: count 3 with
				// a 10% sample is labelled 30.
				int scaledVolume = (int) Math.round(entry.getValue() * getVolumeMultiplier());
				String label = String.valueOf(scaledVolume);
				FontMetrics fm = g2d.getFontMetrics();
				int tw = fm.stringWidth(label);
				// The baseline at half the ascent centres the text vertically on the link's
				// midpoint. The rounded box adds 4 pixels of padding on each side.
				int th = fm.getAscent() / 2;
				
				g2d.setColor(new Color(255, 255, 255, 200));
				g2d.fillRoundRect(-tw/2 - 4, -th - 6, tw + 8, fm.getAscent() + 8, 4, 4);
				g2d.setColor(Color.BLACK);
				g2d.drawString(label, -tw/2, th);
				
				// Restores the map transform so the next link is drawn in map coordinates again.
				g2d.setTransform(oldTx);
			}
		}

		// Draw distinct colored base links for the selection context, matching the selected highlight color
		for (Id<Link> sLinkId : spiderLinks) {
			Link selectedLink = scopeNetwork() != null ? scopeNetwork().getLinks().get(sLinkId) : null;
			if (selectedLink != null) {
				g2d.setColor(highlightColor);
				// Selected links use the full base width, the same width as the busiest counted
				// link.
				g2d.setStroke(new BasicStroke(baseStrokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				
				MStudioCoord from = getDisplayCoord.apply(selectedLink.getFromNode().getCoord());
				MStudioCoord to = getDisplayCoord.apply(selectedLink.getToNode().getCoord());
				
				double dx = to.getX() - from.getX();
				double dy = to.getY() - from.getY();
				double length = Math.sqrt(dx * dx + dy * dy);
				double offX = 0, offY = 0;
				
				if (length > 1e-6 && totalOffset != 0) {
					offX = (-dy / length) * totalOffset;
					offY = (dx / length) * totalOffset;
				}
				
				g2d.draw(new Line2D.Double(from.getX() + offX, from.getY() + offY, to.getX() + offX, to.getY() + offY));
			}
		}

		// Draw distinct circles for stops, matching the selected highlight color
		for (Id<PtStopFacility> sStopId : spiderStopIds) {
			// Looks the stop up in the scope's transit schedule first. If it is not found there,
			// the panel searches its DRT stops in any layer.
			PtStopFacility stop = scopeTransit() != null && scopeTransit().getTransitSchedule() != null ? 
					scopeTransit().getTransitSchedule().getFacilities().get(sStopId) : null;
			if (stop == null) stop = panel.findDrtStopInAnyLayer(sStopId); 
			
			if (stop != null) {
				g2d.setColor(highlightColor);
				g2d.setStroke(new BasicStroke(baseStrokeWidth * 1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				
				MStudioCoord displayCoord = getDisplayCoord.apply(stop.getCoord());
				// The ring is 2.5 times the panel's stop size across and drawn 1.2 times thicker
				// than the base stroke, so it stands out around the stop symbol.
				double size = panel.getStopFacilitySize() * 2.5;
				
				g2d.draw(new Ellipse2D.Double(displayCoord.getX() - size/2, displayCoord.getY() - size/2, size, size));
			}
		}
	}

	/**
	 * Draws in screen space at the mouse. It returns without output unless the hovered link has a
	 * count, so links outside every matched path show no tooltip.
	 */
	public void paintHoverInfo(Graphics2D g, Point mousePos) {
		 if (hoveredLink != null && mousePos != null && !spiderLinkCounts.isEmpty()) {
			 Integer count = spiderLinkCounts.get(hoveredLink);
			 if (count == null) return; 

			 int scaledVolume = (int) Math.round(count * getVolumeMultiplier());
			 String infoText = "Volume: " + scaledVolume;

			 g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			 g.setFont(new Font("SansSerif", Font.BOLD, 12));
			 FontMetrics fm = g.getFontMetrics();
			 int textWidth = fm.stringWidth(infoText);
			 int textHeight = fm.getAscent();
			 int padding = 5;

			 // The box sits 15 pixels right of and 10 pixels below the cursor, so the pointer does
			 // not cover it. It has 5 pixels of padding around the text.
			 int boxX = mousePos.x + 15;
			 int boxY = mousePos.y + 10;
			 int boxWidth = textWidth + padding * 2;
			 int boxHeight = textHeight + padding * 2;

			 g.setColor(new Color(30, 30, 30, 200));
			 g.fillRect(boxX, boxY, boxWidth, boxHeight);

			 g.setColor(Color.WHITE);
			 g.drawString(infoText, boxX + padding, boxY + textHeight + padding);
		 }
	}

	/**
	 * A two-thumb range slider over 0 to 96 steps of 15 minutes each, so 96 means 24:00. It
	 * reports changes through a "range" property change, which addChangeListener turns into
	 * ChangeEvents.
	 */
	public static class TimeRangeSlider extends JComponent {
		private static final long serialVersionUID = 1L;
		private int min = 0, max = 96;
		private int low = 0, high = 96;
		private final int THUMB_SIZE = 14;

		public TimeRangeSlider() {
			MouseAdapter ma = new MouseAdapter() {
				// Chosen on press and reset on release: 0 means no thumb, 1 the low thumb and 2
				// the high thumb.
				private int dragged = 0; // 1 for low, 2 for high
				@Override
				public void mousePressed(MouseEvent e) {
					int w = getWidth();
					int trackStart = 20;
					// The track starts 20 pixels from the left edge and ends 20 pixels from the
					// right edge. A value maps linearly into that span; for example, 48 on a
					// 240-pixel component lands at 20 + 0.5 × 200 = 120.
					int trackW = w - 40;
					int lowPx = trackStart + (int)(((double)(low - min) / (max - min)) * trackW);
					int highPx = trackStart + (int)(((double)(high - min) / (max - min)) * trackW);
					
					// A press within 14 pixels of a thumb grabs it. The low thumb is tested first,
					// so when both thumbs are close the low one is taken.
					if (Math.abs(e.getX() - lowPx) < THUMB_SIZE) dragged = 1;
					else if (Math.abs(e.getX() - highPx) < THUMB_SIZE) dragged = 2;
				}
				@Override
				public void mouseReleased(MouseEvent e) { dragged = 0; }
				@Override
				public void mouseDragged(MouseEvent e) {
					if (dragged == 0) return;
					int w = getWidth();
					int trackStart = 20;
					int trackW = w - 40;
					// Inverts the pixel mapping and rounds to the nearest step, clamped to 0
					// through 96, so dragging past the track end stops at the limit.
					double val = (double)(e.getX() - trackStart) / trackW * (max - min) + min;
					int intVal = (int) Math.max(min, Math.min(max, Math.round(val)));
					
					if (dragged == 1) {
						// Low stays strictly below high and high strictly above low, so the window
						// always spans at least one step (15 minutes). A drag that would cross the
						// other thumb is ignored.
						if (intVal < high) low = intVal;
					} else {
						if (intVal > low) high = intVal;
					}
					repaint();
					// Old value 0 and new value 1 always differ, so the property change is sent
					// for every drag step.
					firePropertyChange("range", 0, 1);
				}
			};
			addMouseListener(ma);
			addMouseMotionListener(ma);
		}
		
		public void addChangeListener(ChangeListener l) {
			// Each registered ChangeListener gets its own property listener that builds a new
			// ChangeEvent for the slider on every "range" change.
			addPropertyChangeListener("range", evt -> l.stateChanged(new ChangeEvent(this)));
		}
		
		public int getLowValue() { return low; }
		public int getHighValue() { return high; }
		
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int w = getWidth();
			int h = getHeight();
			// The track is drawn 5 pixels above the vertical centre, which leaves room below for
			// the tick marks and hour labels.
			int trackY = h / 2 - 5;
			int trackStart = 20;
			int trackW = w - 40;
			
			// Draw track
			g2.setColor(Color.LIGHT_GRAY);
			g2.fillRoundRect(trackStart, trackY - 2, trackW, 4, 2, 2);
			
			// Draw selected range
			int lowPx = trackStart + (int)(((double)(low - min) / (max - min)) * trackW);
			int highPx = trackStart + (int)(((double)(high - min) / (max - min)) * trackW);
			g2.setColor(new Color(50, 150, 250));
			g2.fillRoundRect(lowPx, trackY - 2, highPx - lowPx, 4, 2, 2);
			
			// Draw ticks every 6 hours
			g2.setColor(Color.GRAY);
			g2.setFont(new Font("SansSerif", Font.PLAIN, 10));
			// Steps 0, 24, 48, 72 and 96 give five ticks labelled 00:00, 06:00, 12:00, 18:00 and
			// 24:00.
			for (int i = 0; i <= 96; i += 24) { // 24 steps = 6 hours
				int px = trackStart + (int)(((double)(i - min) / (max - min)) * trackW);
				g2.drawLine(px, trackY + 5, px, trackY + 10);
				int hour = i / 4; // 15 min intervals -> 4 intervals per hour
				String label = String.format("%02d:00", hour);
				int lw = g2.getFontMetrics().stringWidth(label);
				g2.drawString(label, px - lw/2, trackY + 22);
			}
			
			// Draw Thumbs
			drawThumb(g2, lowPx, trackY);
			drawThumb(g2, highPx, trackY);
		}
		
		/**
		 * Centres a white circle with a dark outline on the given point, so a thumb's centre sits
		 * exactly at its value's pixel.
		 */
		private void drawThumb(Graphics2D g2, int x, int y) {
			g2.setColor(Color.WHITE);
			g2.fillOval(x - THUMB_SIZE/2, y - THUMB_SIZE/2, THUMB_SIZE, THUMB_SIZE);
			g2.setColor(Color.DARK_GRAY);
			g2.drawOval(x - THUMB_SIZE/2, y - THUMB_SIZE/2, THUMB_SIZE, THUMB_SIZE);
		}
	}
}
