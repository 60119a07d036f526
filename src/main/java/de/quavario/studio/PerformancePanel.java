package de.quavario.studio;

import com.sun.management.OperatingSystemMXBean;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * A lightweight, in-app performance monitor styled as a simplified Task Manager.
 * It shows two stacked, time-indexed graphs for memory and CPU usage.
 * It provides a time-window selector and a button that runs a garbage collection.
 */
public class PerformancePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final int UPDATE_INTERVAL_MS = 1000;
    private final Deque<Double> memoryHistory = new ArrayDeque<>();
    private final Deque<Double> cpuHistory = new ArrayDeque<>();
    private final OperatingSystemMXBean osBean;
    private final Timer updateTimer;
    private final Runtime runtime = Runtime.getRuntime();
    /** The heap-type memory pools, for reading the "used after last GC" figure. */
    private final List<MemoryPoolMXBean> heapPools;

    // UI Components
    private final JComboBox<TimeWindow> timeWindowComboBox;
    private final GraphPanel graphPanel;
    private final JButton collectGarbageButton;
    private final JLabel collectGarbageResultLabel;

    // State variables for labels
    private double lastMemoryPercent = 0;
    private String cpuLabelText = "CPU Usage: N/A";
    private String memoryLabelText = "Memory Usage: N/A";

    // Formatters
    private final DecimalFormat percentFormat = new DecimalFormat("#0.0%");
    private final DecimalFormat memoryFormat = new DecimalFormat("#,##0 MB");

    /**
     * Enum to define the time window options for the graph.
     */
    private enum TimeWindow {
        LAST_MINUTE("Last Minute", 60),
        LAST_10_MINUTES("Last 10 Minutes", 600),
        LAST_HOUR("Last Hour", 3600),
        ALL_TIME("All Time", -1); // -1 indicates no limit

        private final String displayName;
        private final int seconds;

        TimeWindow(String displayName, int seconds) {
            this.displayName = displayName;
            this.seconds = seconds;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    public PerformancePanel() {
        super(new BorderLayout(0, 10));
        this.setOpaque(true);

        java.lang.management.OperatingSystemMXBean mxBean = ManagementFactory.getOperatingSystemMXBean();
        if (mxBean instanceof OperatingSystemMXBean) {
            this.osBean = (OperatingSystemMXBean) mxBean;
        } else {
            this.osBean = null;
            System.err.println("Warning: com.sun.management.OperatingSystemMXBean not available. CPU usage cannot be displayed.");
        }
        // Memory pools whose type is HEAP: their collection usage gives the
        // fill degree right after the last garbage collection was done.
        List<MemoryPoolMXBean> pools = new ArrayList<>();
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() == MemoryType.HEAP) {
                pools.add(pool);
            }
        }
        this.heapPools = Collections.unmodifiableList(pools);

        // --- Initialize Controls ---
        JPanel topPanel = new JPanel(new BorderLayout());
        JPanel controlsPanel = new JPanel(new QuavaRioGuiApp.WrapLayout(FlowLayout.CENTER, 5, 2));
        controlsPanel.add(new JLabel("Time Window:"));
        this.timeWindowComboBox = new JComboBox<>(TimeWindow.values());
        controlsPanel.add(timeWindowComboBox);


        // Next to the combo box: a button which runs a garbage collection now,
        // and a short note about what it changed. A high memory curve does
        // not have to mean memory is in use, garbage counts as used until the
        // collector has actually freed it.
        this.collectGarbageButton = new ButtonUtils().createActionButtonWithIcon(
                    "<html>Run a garbage collection now. The Memory curve counts garbage that has "
                    + "not been collected yet. So a high value does not have to mean the memory is in "
                    + "use.</html>",
                    "clean.svg", 15);
        this.collectGarbageResultLabel = new JLabel(" ");
        collectGarbageButton.addActionListener(e -> collectGarbage());
        controlsPanel.add(collectGarbageButton);
        controlsPanel.add(collectGarbageResultLabel);

        topPanel.add(controlsPanel, BorderLayout.SOUTH);
        this.graphPanel = new GraphPanel();

        // --- Assemble Main Layout ---
        add(topPanel, BorderLayout.NORTH);
        add(graphPanel, BorderLayout.CENTER);

        // --- Event Listeners & Timer ---
        timeWindowComboBox.addActionListener(e -> graphPanel.repaint());
        
        updateTimer = new Timer(UPDATE_INTERVAL_MS, e -> updateData());
        updateTimer.start();

        if (osBean != null) {
            cpuSampler = new Thread(this::sampleCpu, "cpu-load-sampler");
            cpuSampler.setDaemon(true);
            cpuSampler.start();
        } else {
            cpuSampler = null;
        }
    }

    /**
     * Samples the process CPU load once a second on its own daemon thread, so
     * the call to getProcessCpuLoad() never runs on the Event Dispatch Thread.
     * The panel only shows the value last stored here, which can therefore be
     * up to one sampling interval old.
     */
    private void sampleCpu() {
        while (sampling) {
            // Only this volatile field is handed to the Event Dispatch Thread; a negative value
            // means no load is available yet.
            latestCpuLoad = osBean.getProcessCpuLoad();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt from stopUpdates ends the loop at once instead of waiting for the
                // next check of sampling.
                return;
            }
        }
    }

    /**
     * Volatile because the flag is cleared on the calling thread and read on the sampler thread.
     */
    private volatile boolean sampling = true;
    private final Thread cpuSampler;
    /**
     * Starts at -1 so the label reads "CPU: N/A" until the first sample has been taken.
     */
    private volatile double latestCpuLoad = -1.0;

    private void updateData() {
        // --- Get Memory Data ---
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        // A maximum heap of zero or less is treated as unknown and gives 0% instead of dividing by
        // it.
        double memoryPercent = maxMemory > 0 ? (double) usedMemory / maxMemory : 0;
        this.lastMemoryPercent = memoryPercent;
        // The histories only grow, by one entry per tick; trimming to a window happens when
        // drawing.
        memoryHistory.addLast(memoryPercent);
        memoryLabelText = String.format("Memory: %s / %s",
                memoryFormat.format(usedMemory / 1024.0 / 1024.0),
                memoryFormat.format(maxMemory > 0 ? maxMemory / 1024.0 / 1024.0 : 0));

        // --- Get CPU Data ---
        double cpuPercent = 0;
        if (osBean != null) {
            cpuPercent = latestCpuLoad;
            if (cpuPercent >= 0) {
                cpuLabelText = String.format("CPU: %s", percentFormat.format(cpuPercent));
            } else {
                cpuLabelText = "CPU: N/A";
            }
        }
        // A missing or negative CPU reading is drawn as 0 so both histories keep the same length
        // and the time axis stays aligned.
        cpuHistory.addLast(cpuPercent >= 0 ? cpuPercent : 0);

        graphPanel.repaint();
    }

    /**
     * Runs a garbage collection now, off the Event Dispatch Thread so the panel
     * stays responsive. The button is disabled until the collection has
     * finished; afterwards the label shows how much memory was freed and the
     * graphs are updated right away.
     */
    private void collectGarbage() {
        this.collectGarbageButton.setEnabled(false);
        this.collectGarbageResultLabel.setText("collecting...");
        // Measured on the Event Dispatch Thread before the worker starts, so the difference covers
        // only this collection and anything allocated meanwhile.
        final long usedBefore = runtime.totalMemory() - runtime.freeMemory();
        Thread worker = new Thread(() -> {
            System.gc();
            final long usedAfter = runtime.totalMemory() - runtime.freeMemory();
            final long freed = usedBefore - usedAfter;
            // The label, button and histories are Swing state and are only touched on the Event
            // Dispatch Thread.
            SwingUtilities.invokeLater(() -> {
                // A freed amount of zero or less, possible when other threads allocated during the
                // collection, is reported as nothing to free.
                collectGarbageResultLabel.setText(freed > 0 ? "freed " + memoryFormat.format(freed / 1024.0 / 1024.0) : "nothing to free");
                collectGarbageButton.setEnabled(true);
                updateData(); // the Memory curve drops, no need to wait for the tick
            });
        }, "manual-gc");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * The heap fill degree at the last update: used bytes divided by the maximum heap.
     * Garbage counts as used until the collector has freed it, a high value
     * does not mean by itself that memory is held.
     *
     * @return value between 0 and 1, or 0 when the maximum heap is unknown
     */
    public double getCurrentMemoryUsagePercentage() {
        return lastMemoryPercent;
    }

    /**
     * Memory actually kept, measured right after the last garbage collection:
     * the sum of all heap pools' used bytes at their last collection, divided
     * by the maximum heap.
     *
     * @return value between 0 and 1, or -1 when no collection happened yet or
     *         the maximum heap is unknown
     */
    public double getPostGcMemoryUsagePercentage() {
        long max = runtime.maxMemory();
        // An unknown maximum heap gives -1, the same value as when no collection has happened yet.
        if (max <= 0) {
            return -1;
        }
        long used = 0;
        boolean collected = false;
        for (MemoryPoolMXBean pool : heapPools) {
            // A pool that does not support collection usage returns null and is left out of the
            // sum.
            MemoryUsage usage = pool.getCollectionUsage();
            if (usage != null) {
                used += usage.getUsed();
                collected = true;
            }
        }
        // Pools report zero collection usage before any collection, so a run is checked via the
        // collectors' counts.
        boolean gcRan = false;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (gc.getCollectionCount() > 0) {
                gcRan = true;
            }
        }
        return collected && gcRan ? (double) used / max : -1;
    }

    /**
     * Stops the timer and the sampler thread; the panel does not restart them afterwards.
     */
    public void stopUpdates() {
        updateTimer.stop();
        sampling = false;
        if (cpuSampler != null) {
            cpuSampler.interrupt();
        }
    }

    /**
     * An inner panel for drawing the two time-indexed graphs.
     */
    private class GraphPanel extends JPanel {

        private static final long serialVersionUID = 1L;
        private static final int DISPLAY_POINTS = 200;
        private final Font labelFont = new Font("SansSerif", Font.BOLD, 12);
        private final Font axisFont = new Font("SansSerif", Font.PLAIN, 10);

        GraphPanel() {
            this.setOpaque(false);
        }

        /**
         * Takes the relevant tail of a history for the selected window and
         * reduces it to at most DISPLAY_POINTS evenly spaced samples.
         */
        private List<Double> getDisplayHistory(Deque<Double> fullHistory, TimeWindow window) {
            if (fullHistory.isEmpty()) {
                return new ArrayList<>();
            }
            // Determine how many of the most recent samples to consider
            int totalPoints = fullHistory.size();
            // Each sample stands for one timer tick of about one second, so a window's seconds
            // double as its sample count; ALL_TIME has -1 and takes the whole history.
            int pointsToTake = window.seconds > 0 ? Math.min(totalPoints, window.seconds) : totalPoints;

            // Create a temporary list of the relevant sublist
            List<Double> relevantHistory = new ArrayList<>(pointsToTake);
            int i = 0;
            Iterator<Double> it = fullHistory.descendingIterator();
            while (it.hasNext() && i < pointsToTake) {
                relevantHistory.add(it.next());
                i++;
            }
            // The samples were collected newest first by the descending iterator; the graph draws
            // oldest at the left.
            Collections.reverse(relevantHistory); // Restore chronological order

            // At most 200 samples are drawn as they are, and a history with only one sample is
            // also returned here.
            if (relevantHistory.size() <= DISPLAY_POINTS) {
                return relevantHistory; // short enough, draw every single sample
            }
            List<Double> sampledHistory = new ArrayList<>(DISPLAY_POINTS);
            // The step spreads DISPLAY_POINTS indices over the first to the last sample, so both
            // ends are always drawn. Example: 600 samples give a step of 599/199, about 3.01, and
            // index 199 rounds to 599.
            double step = (relevantHistory.size() - 1) / (double) (DISPLAY_POINTS - 1);
            for (i = 0; i < DISPLAY_POINTS; i++) {
                sampledHistory.add(relevantHistory.get((int) Math.round(i * step)));
            }
            return sampledHistory;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            TimeWindow selectedWindow = (TimeWindow) timeWindowComboBox.getSelectedItem();
            List<Double> memoryDisplayHistory = getDisplayHistory(memoryHistory, selectedWindow);
            List<Double> cpuDisplayHistory = getDisplayHistory(cpuHistory, selectedWindow);

            int width = getWidth();
            int height = getHeight();
            int topMargin = 20;
            int bottomMargin = 25;
            int interGraphGap = 40;
            int availableHeight = height - topMargin - interGraphGap - bottomMargin;
            // Clamped at zero so a very small panel does not produce a negative graph height.
            int graphHeight = Math.max(0, availableHeight / 2);
            int memoryGraphY = topMargin;
            int cpuGraphY = memoryGraphY + graphHeight + interGraphGap;

            drawGraph(g2d, memoryLabelText, memoryDisplayHistory, selectedWindow, memoryGraphY, graphHeight, width, true);
            drawGraph(g2d, cpuLabelText, cpuDisplayHistory, selectedWindow, cpuGraphY, graphHeight, width, false);
            g2d.dispose();
        }

        private void drawGraph(Graphics2D g, String currentReading, List<Double> history, TimeWindow window, int y, int h, int w, boolean isMemory) {
            // Draw Labels and Axes
            g.setFont(labelFont);
            g.setColor(UIManager.getColor("Label.foreground"));
            g.drawString(currentReading, 10, y - 5);

            // Draw graph background
            g.setColor(UIManager.getColor("TextField.background"));
            g.fillRect(10, y, w - 20, h);
            g.setColor(UIManager.getColor("Component.borderColor"));
            g.drawRect(10, y, w - 20, h);

            if (history.isEmpty()) return;

            // Create path for the graph line
            Path2D path = new Path2D.Double();
            int displayPoints = history.size();
            // A single point gives a step of 0, so the line and fill collapse onto x = 10 instead
            // of dividing by zero.
            double xStep = displayPoints > 1 ? (double) (w - 20) / (displayPoints - 1) : 0;

            // Values are fractions from 0 to 1, so 0 maps to the bottom edge y + h and 1 to the
            // top edge y.
            path.moveTo(10, y + h - (history.get(0) * h));
            for (int i = 0; i < displayPoints; i++) {
                double x = 10 + i * xStep;
                double graphY = y + h - (history.get(i) * h);
                path.lineTo(x, graphY);
            }

            // Fill under the graph with a gradient
            Color baseColor = isMemory ? new Color(0, 150, 255) : new Color(255, 87, 34);
            Path2D fillPath = (Path2D) path.clone();
            // Closing the path down to the baseline at the last and first x gives the area under
            // the curve for the gradient fill.
            fillPath.lineTo(10 + (displayPoints - 1) * xStep, y + h);
            fillPath.lineTo(10, y + h);
            fillPath.closePath();

            // Alpha falls from 150 at the top of the graph to 0 at its baseline, so the fill fades
            // out towards the bottom.
            GradientPaint gp = new GradientPaint(0, y, new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), 150),
                                                 0, y + h, new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), 0));
            g.setPaint(gp);
            g.fill(fillPath);

            // Draw the graph line itself
            g.setColor(baseColor);
            g.setStroke(new BasicStroke(2f));
            g.draw(path);

            // Draw axis labels
            g.setFont(axisFont);
            g.setColor(UIManager.getColor("Label.foreground"));
            FontMetrics fm = g.getFontMetrics();
            String endLabel = "Now";
            // ALL_TIME labels its start with the length of the whole memory history, one sample
            // per second. Example: 125 samples read "-2m 5s". Other windows show whole minutes, so
            // LAST_MINUTE reads "-1m" even when fewer samples exist.
            String startLabel = window == TimeWindow.ALL_TIME ? "-" + memoryHistory.size() / 60 + "m " + memoryHistory.size() % 60 + "s" : "-" + window.seconds / 60 + "m";
            g.drawString(startLabel, 10, y + h + fm.getAscent());
            g.drawString(endLabel, w - 10 - fm.stringWidth(endLabel), y + h + fm.getAscent());
        }
    }
}
