/*
 * Main window state holder: keeps the loaded network, transit, population and facilities data, the
 * editor dialogs and the four comparison toolbar buttons, whose enabled state follows what data
 * the map panel reports. Changes flow through notifyDataChanged, which refreshes the layers panel
 * and the buttons first and then calls each registered listener. The fixed run target is kept in
 * user preferences under one key; the radio menu writes it and runOnServerPreset reads it back.
 * Two nested helpers handle layout: a menu bar that moves menus that do not fit into a "..." menu
 * after resizing, and a flow layout whose preferred height grows as components wrap onto new rows.
 */
package de.quavario.studio;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.diffMapNetwork.EditorDialogNetworkComparisonTable;
import de.quavario.studio.network.EditorDialogNetwork;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.EditorDialogPopulation;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.population.modifier.PopulationModifierDialog;
import de.quavario.studio.runOnServer.ServerChooserDialog;
import de.quavario.studio.transit.TransitManager;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.prefs.Preferences;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Acts as the map panel's selection listener; most fields start null and are filled in through the
 * setters, so the query methods below check for null before using optional parts.
 */
@SuppressWarnings("serial")
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	/** Panel listing the loaded data layers */
	private DataLayersPanel dataLayersPanel;
	/** Network editor dialog. */
	private EditorDialogNetwork networkDialog =	null;
	/** Population editor dialog. */
	private EditorDialogPopulation populationDialog = null;
	/** Network comparison table dialog. */
	private EditorDialogNetworkComparisonTable networkComparisonTableDialog = null;
	/**
	 * Persisted preference: the remembered "Run MATSim on Server" target
	 * ({@link ServerChooserDialog.Choice} enum name), or absent for
	 * "ask each time".
	 */
	private final Preferences prefs =
			Preferences.userNodeForPackage(QuavaRioGuiApp.class);

	EditorDialogPopulation getPopulationEditorDialog() {
		return populationDialog;
	}

	public EditorDialogNetworkComparisonTable getNetworkComparisonTableDialog() {
		return networkComparisonTableDialog;
	}

	public EditorDialogNetwork getNetworkEditorDialog() {
		return networkDialog;
	}

	/**
	 * Returns the preset target stored in preferences, or {@code null} when
	 * no preset is set ("Ask Each Time") — then the button asks each time.
	 */
	private ServerChooserDialog.Choice runOnServerPreset() {
		// The key "runOnServerTarget" is shared with the menu below; an absent key means no
		// preset.
		String v = prefs.get("runOnServerTarget", null);
		if (v == null) return null;
		try {
			// valueOf throws IllegalArgumentException for a stored name that is no longer an enum
			// constant; a stored CANCEL is also mapped to null, so it never counts as a preset.
			ServerChooserDialog.Choice c = ServerChooserDialog.Choice.valueOf(v);
			return c == ServerChooserDialog.Choice.CANCEL ? null : c;
		} catch (IllegalArgumentException ex) {
			return null; // invalid value -> treat as no preset
		}
	}

	/**
	 * "Run MATSim on Server" menu: radio choice of the fixed target server
	 * (remembered as preference), plus "Ask Each Time" to return to the
	 * per-run prompt.
	 */
	private JMenu buildRunOnServerMenu() {
		JMenu menu = new JMenu("Run MATSim on Server");
		ButtonGroup group = new ButtonGroup();
		ServerChooserDialog.Choice current = runOnServerPreset();
		// Each row pairs a menu label with its Choice; the row order is the order of the menu
		// items.
		Object[][] options = {
				{ "SSH Server (e.g., Hetzner)",  ServerChooserDialog.Choice.SERVER_SSH },
				{ "Oracle Cloud",        ServerChooserDialog.Choice.ORACLE_CLOUD },
				{ "Amazon AWS (EC2)",    ServerChooserDialog.Choice.AWS },
				{ "SLURM Cluster",       ServerChooserDialog.Choice.SLURM },
				{ "Azure Batch",         ServerChooserDialog.Choice.AZURE }
		};
		for (Object[] o : options) {
			ServerChooserDialog.Choice c = (ServerChooserDialog.Choice) o[1];
			// An item starts selected only when it matches the stored preset, so with no preset
			// every item starts unselected.
			JRadioButtonMenuItem item = new JRadioButtonMenuItem((String) o[0], c == current);
			// The lambda captures this iteration's c, so each item stores its own enum name when
			// chosen.
			item.addActionListener(e -> prefs.put("runOnServerTarget", c.name()));
			group.add(item);
			menu.add(item);
		}
		menu.addSeparator();
		JMenuItem ask = new JMenuItem("Ask Each Time");
		ask.setToolTipText("No fixed server: the button asks where to run");
		// Removing the key makes runOnServerPreset return null again; clearSelection is needed
		// because the radio items would otherwise keep showing the old choice.
		ask.addActionListener(e -> {
			prefs.remove("runOnServerTarget");
			group.clearSelection();
		});
		menu.add(ask);
		return menu;
	}

	/** Path to MATSim jar file */
	private String matsimJarPath;

	/** Azure Batch account name entered in the Azure dialog */
	private String storedAzureBatchAccount;
	/** Azure Batch account URL entered in the Azure dialog */
	private String storedAzureBatchUrl;
	/** Azure Storage connection string entered in the Azure dialog */
	private String storedAzureStorageConnection;

	/** Main map panel */
	private QuavaRioPanel networkPanel;

	/** Current network */
	private Network network;

	/** Current transit schedule */
	private TransitManager transitManager;

	/** Current population */
	private PopulationManager populationManager;
	/** Current facilities */
	private FacilitiesManager facilitiesManager;

	/** DRT-area mode: add to the DRT area */
	private JRadioButton addDrtAreaRadio;
	/** DRT-area mode: adjust the DRT area */
	private JRadioButton adjustDrtAreaRadio;

	/** Shared undo/redo command history */
	private UndoRedoManager undoRedoManager;

	/** Current working directory */
	private String workingDirectory;

	/** Toolbar buttons opening the comparison editors */
	private JButton networkComparisonButton;
	private JButton transitComparisonButton;
	private JButton flowComparisonButton;
	private JButton personComparisonButton;

	private boolean ptIsoChroneViewIsActive;

	/**
	 * Data change listeners for external components. Registered via
	 * {@link #addDataChangeListener} and notified by {@link #notifyDataChanged}.
	 */
	private final java.util.List<DataChangeListener> dataChangeListeners = new ArrayList<>();

	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public String getMatsimJarPath() {
		return matsimJarPath;
	}

	public String getStoredAzureBatchAccount() {
		return storedAzureBatchAccount;
	}

	public void setStoredAzureBatchAccount(String storedAzureBatchAccount) {
		this.storedAzureBatchAccount = storedAzureBatchAccount;
	}

	public String getStoredAzureBatchUrl() {
		return storedAzureBatchUrl;
	}

	public void setStoredAzureBatchUrl(String storedAzureBatchUrl) {
		this.storedAzureBatchUrl = storedAzureBatchUrl;
	}

	public String getStoredAzureStorageConnection() {
		return storedAzureStorageConnection;
	}

	public void setStoredAzureStorageConnection(String storedAzureStorageConnection) {
		this.storedAzureStorageConnection = storedAzureStorageConnection;
	}

	public void ptIsoChroneViewIsActive(boolean b) {
		ptIsoChroneViewIsActive = b;
	}

	public UndoRedoManager getUndoRedoManager() {
		return undoRedoManager;
	}

	public void setNetwork(Network network) {
		this.network = network;
	}

	public void setTransitManager(TransitManager transitManager) {
		this.transitManager = transitManager;
	}

	public void setPopulationManager(PopulationManager populationManager) {
		this.populationManager = populationManager;
	}

	public void setFacilitiesManager(FacilitiesManager facilitiesManager) {
		this.facilitiesManager = facilitiesManager;
	}

	public JRadioButton getAdjustDrtAreaRadio() {
		return adjustDrtAreaRadio;
	}

	public JRadioButton getAddDrtAreaRadio() {
		return addDrtAreaRadio;
	}

	boolean offersPopulationModifier() {
		return networkPanel.hasAnyPopulationData();
	}

	public void openPopulationModifier() {
		// Without population data, the user gets an information message and the dialog is never
		// opened.
		if (!offersPopulationModifier()) {
			JOptionPane.showMessageDialog(this,
					"There is no population loaded. Please load or create a population first.", "No Population",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		PopulationModifierDialog.showOrFocus(this);
	}

	public void addDataChangeListener(DataChangeListener listener) {
		// The contains check, which uses equals, keeps the list free of duplicates, so a listener
		// added twice is still notified only once per change.
		if (!dataChangeListeners.contains(listener)) {
			dataChangeListeners.add(listener);
		}
	}

	public void removeDataChangeListener(DataChangeListener listener) {
		// Removing a listener that was never added leaves the list unchanged.
		dataChangeListeners.remove(listener);
	}

	public void refreshDataLayersPanel() {
		// The layers panel can still be null here, but the comparison buttons are updated
		// regardless.
		if (dataLayersPanel != null) {
			dataLayersPanel.refresh(networkPanel);
		}
		updateComparisonToolbarButtons();
	}

	/** True if any network layer holds data with at least one link. */
	boolean offersNetworkComparison() {
		for (NetworkLayer layer : networkPanel.getNetworkLayerObjects()) {
			Network network = layer.getNetwork();
			// hasData is tested first, so getLinks is only called on layers that report data; a
			// layer with a null or empty link collection does not count.
			if (layer.hasData() && network.getLinks() != null && !network.getLinks().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	boolean offersTransitComparison() {
		return networkPanel.hasAnyTransitData();
	}

	boolean offersFlowComparison() {
		// Either trips or legs alone is enough to offer the flow comparison.
		return networkPanel.hasAnyTripsData() || networkPanel.hasAnyLegsData();
	}

	boolean offersPersonComparison() {
		return networkPanel.hasAnyPersonsCsvData();
	}

	private void updateComparisonToolbarButtons() {
		// The offer checks dereference networkPanel, so nothing is updated until the panel exists.
		if (networkPanel == null) {
			return;
		}
		updateComparisonButton(networkComparisonButton, offersNetworkComparison(), "Open Network Comparison Editor",
				"Load a network with nodes and links first.");
		updateComparisonButton(transitComparisonButton, offersTransitComparison(),
				"Open Transit Schedule Comparison Editor", "Load a transit schedule first.");
		updateComparisonButton(flowComparisonButton, offersFlowComparison(), "Open Trips/Legs Comparison",
				"Load trips or legs from CSV first.");
		updateComparisonButton(personComparisonButton, offersPersonComparison(), "Open Persons Comparison Editor",
				"Load persons from CSV first.");
	}

	/** Enables the button when offered; otherwise the tooltip also tells what is missing. */
	private static void updateComparisonButton(JButton button, boolean offered, String tooltip, String missing) {
		// A button is null until the toolbar has been built; it is then skipped.
		if (button == null) {
			return;
		}
		button.setEnabled(offered);
		// For example, a disabled network button gets the tooltip "Open Network Comparison Editor
		// — Load a network with nodes and links first."
		button.setToolTipText(offered ? tooltip : tooltip + " \u2014 " + missing);
	}

	JButton getNetworkComparisonButton() {
		return networkComparisonButton;
	}

	JButton getTransitComparisonButton() {
		return transitComparisonButton;
	}

	JButton getFlowComparisonButton() {
		return flowComparisonButton;
	}

	JButton getPersonComparisonButton() {
		return personComparisonButton;
	}

	public void notifyDataChanged() {
		// The panel and buttons are refreshed before any listener runs, so listeners already see
		// the updated enabled states.
		refreshDataLayersPanel();
		for (DataChangeListener listener : dataChangeListeners) {
			listener.onDataChanged();
		}
	}

	/**
	 * Menu bar that moves menus which do not fit into an overflow menu.
	 */
	public static class ResponsiveMenuBar extends JMenuBar {
		private static final long serialVersionUID = 1L;
		/**
		 * Holds the menus that did not fit; it is emptied and refilled on each adjustment.
		 */
		private final JMenu overflowMenu = new JMenu("...");
		/**
		 * Every menu ever added, in insertion order. This list is the reference, because the bar's
		 * own children are removed and rebuilt on each adjustment.
		 */
		private final java.util.List<JMenu> allItems = new ArrayList<>();
		/**
		 * Guards adjustItems against re-entry while it is rebuilding the bar.
		 */
		private boolean isAdjusting = false;
		private final Timer resizeTimer;
		private final boolean isMacScreenMenuBar;

		public ResponsiveMenuBar() {
			String os = System.getProperty("os.name").toLowerCase();
			boolean isMac = os.contains("mac");
			boolean useScreenMenu = "true".equalsIgnoreCase(System.getProperty("apple.laf.useScreenMenuBar"));
			// With the native screen menu bar, the menus are not drawn inside the window, so
			// width-based overflow is turned off and no resize listener is installed.
			this.isMacScreenMenuBar = isMac && useScreenMenu;
			// A non-repeating 50 ms timer, restarted on each resize event, merges a burst of
			// resize events into a single adjustItems call once resizing pauses.
			this.resizeTimer = new Timer(50, e -> adjustItems());
			this.resizeTimer.setRepeats(false);
			if (!isMacScreenMenuBar) {
				this.addComponentListener(new ComponentAdapter() {
					@Override public void componentResized(ComponentEvent e) {
						resizeTimer.restart();
					}
				});
			}
		}

		@Override
		public JMenu add(JMenu c) {
			// Duplicates are ignored. adjustItems uses super.add, so its rebuilding never grows
			// this list.
			if (!allItems.contains(c)) allItems.add(c);
			super.add(c);
			return c;
		}

		/**
		 * Returns the live list, not a copy.
		 */
		public java.util.List<JMenu> getAllItems() { return allItems; }

		private void adjustItems() {
			// A zero width before the bar is shown would push every menu into overflow, so
			// adjusting waits for a real width.
			if (isMacScreenMenuBar || isAdjusting || this.getWidth() <= 0) return;
			isAdjusting = true;
			int availableWidth = this.getWidth() - this.getInsets().left - this.getInsets().right;
			int overflowWidth = overflowMenu.getPreferredSize().width;
			super.removeAll();
			overflowMenu.removeAll();
			boolean overflow = false;
			int currentWidth = 0;
			int totalRequiredWidth = 0;
			for (JMenu c : allItems) { totalRequiredWidth += c.getPreferredSize().width; }
			// Room for "..." is reserved only when the menus do not all fit. Example: available
			// 500, menus 120, 150, 160 and 110 (total 540), overflow 30; the limit becomes 470,
			// the first three take 430, and adding 110 would reach 540, so the last menu goes into
			// "...".
			if (totalRequiredWidth > availableWidth) { availableWidth -= overflowWidth; }
			for (JMenu c : allItems) {
				// Once one menu overflows, every later menu overflows too, even a narrower one, so
				// the menu order is kept.
				if (!overflow && (currentWidth + c.getPreferredSize().width) <= availableWidth) {
					super.add(c);
					currentWidth += c.getPreferredSize().width;
				} else {
					overflow = true;
					overflowMenu.add(c);
				}
			}
			// The overflow menu is added only when needed and always as the last entry.
			if (overflow) { super.add(overflowMenu); }
			this.revalidate();
			this.repaint();
			isAdjusting = false;
		}
	}

	/**
	 * Utility to allow components to wrap.
	 */
	public static class WrapLayout extends java.awt.FlowLayout {
		private static final long serialVersionUID = 1L;

		/**
		 * The last preferred size computed in layoutContainer; a change against it triggers a
		 * revalidation of the parent.
		 */
		private Dimension preferredLayoutSize;
		/**
		 * When set, the last visible component is pushed to the right edge of the first row.
		 */
		private boolean floatLastComponentRight = false;

		public WrapLayout(int align, int hgap, int vgap) { super(align, hgap, vgap); }

		public WrapLayout(int align, int hgap, int vgap, boolean floatLastComponentRight) {
			super(align, hgap, vgap);
			this.floatLastComponentRight = floatLastComponentRight;
		}

		@Override public Dimension preferredLayoutSize(Container target) { return layoutSize(target, true); }
		@Override public Dimension minimumLayoutSize(Container target) {
			Dimension minimum = layoutSize(target, false);
			// The minimum width is made hgap + 1 smaller than the summed row width.
			minimum.width -= (getHgap() + 1);
			return minimum;
		}

		private Dimension layoutSize(Container target, boolean preferred) {
			synchronized (target.getTreeLock()) {
				int targetWidth = target.getWidth();
				// An unsized target falls back to its parent's width. If both are zero, maxWidth
				// becomes unbounded and everything is measured as one row.
				if (targetWidth == 0 && target.getParent() != null) targetWidth = target.getParent().getWidth();
				int hgap = getHgap(); int vgap = getVgap();
				Insets insets = target.getInsets();
				int maxWidth = targetWidth == 0 ? Integer.MAX_VALUE : targetWidth - (insets.left + insets.right);
				Dimension dim = new Dimension(0, 0);
				int rowWidth = 0; int rowHeight = 0;
				int n = target.getComponentCount();
				for (int i = 0; i < n; i++) {
					Component m = target.getComponent(i);
					if (m.isVisible()) {
						Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
						// A row wraps only when it already holds a component, so a single
						// component wider than maxWidth still gets its own row.
						if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth) {
							dim.height += rowHeight + vgap;
							dim.width = Math.max(dim.width, rowWidth);
							rowWidth = 0; rowHeight = 0;
						}
						if (rowWidth > 0) rowWidth += hgap;
						boolean isLastAndFloating = floatLastComponentRight && (i == n - 1) && (targetWidth > 0);
						if (isLastAndFloating) {
							// A floating last component claims the rest of its row, so that row
							// counts as full width. This only applies once a width is known.
							rowWidth = maxWidth;
						} else {
							rowWidth += d.width;
						}
						rowHeight = Math.max(rowHeight, d.height);
					}
				}
				dim.height += rowHeight; dim.width = Math.max(dim.width, rowWidth);
				// Example: maxWidth 200, hgap 5, vgap 5, three components 80 wide and 20 high. The
				// first row is 80+5+80=165, and the third (165+5+80=250) wraps, adding 25 to the
				// height. The result is 165 wide and 25+20+10=55 high, plus the insets.
				dim.width += insets.left + insets.right; dim.height += insets.top + insets.bottom + vgap * 2;
				return dim;
			}
		}

		@Override public void layoutContainer(Container target) {
			Dimension size = preferredLayoutSize(target);
			// If the wrapped height changed, the parent is revalidated later so it can give this
			// container more or fewer rows. invokeLater keeps that call out of the layout pass in
			// progress.
			if (!size.equals(preferredLayoutSize)) {
				preferredLayoutSize = size;
				Container parent = target.getParent();
				if (parent != null) SwingUtilities.invokeLater(() -> parent.revalidate());
			}
			synchronized (target.getTreeLock()) {
				Insets insets = target.getInsets();
				int maxWidth = target.getWidth() - (insets.left + insets.right);
				int hgap = getHgap(); int vgap = getVgap();
				int x = insets.left + hgap; int y = insets.top + vgap;
				int rowHeight = 0;
				int n = target.getComponentCount();
				int lastVisibleComponentIndex = -1;
				// Scans backwards for the last visible component, which is the one that may float
				// right.
				for (int i = n - 1; i >= 0; i--) { if (target.getComponent(i).isVisible()) { lastVisibleComponentIndex = i; break; } }
				int firstRowY = y;
				for (int i = 0; i < n; i++) {
					Component m = target.getComponent(i);
					if (m.isVisible()) {
						Dimension d = m.getPreferredSize();
						// Wraps when the component is not at the start of its row and its right
						// edge would pass the usable width.
						if (x > insets.left + hgap && x + d.width > insets.left + maxWidth) {
							x = insets.left + hgap; y += rowHeight + vgap; rowHeight = 0;
						}
						boolean isLastAndFloating = floatLastComponentRight && (i == lastVisibleComponentIndex);
						// Floating applies only while still on the first row. Math.max keeps the
						// component from being placed left of where normal flow would put it, so
						// it never overlaps earlier components.
						if (isLastAndFloating && y == firstRowY) {
							int floatX = insets.left + maxWidth - d.width;
							m.setBounds(Math.max(x, floatX), y, d.width, d.height);
						} else {
							m.setBounds(x, y, d.width, d.height);
						}
						x += d.width + hgap; rowHeight = Math.max(rowHeight, d.height);
					}
				}
			}
		}
	}
}
