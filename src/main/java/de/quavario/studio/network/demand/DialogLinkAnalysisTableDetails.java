/*
 * Opens a details window for one link of one demand layer, with two tabs: an hourly bar chart and
 * a table of totals and averages for a chosen time range. The constructor builds both tabs, and
 * each builder assigns the fields its update method reads before it first calls that method. The
 * combo box drives updateBarChart, and the range slider drives updateTimeFilteredData; both read
 * volumes from eventsLayer keyed by link id and attribute name. Volumes in both views are
 * multiplied by scaleMultiplier. The demand layer may be null, in which case the combo box and the
 * table stay empty.
 */
package de.quavario.studio.network.demand;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.network.Link;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

public class DialogLinkAnalysisTableDetails extends JFrame {
    
	private static final long serialVersionUID = 1L;
	private final Link link;
    private final QuavaRioPanel panel;
    /** The demand layer the details refer to. */
    private final EventsProcessing eventsLayer;
    
    private JComboBox<String> hourlyAttributeCombo;
    private BarChartPanel barChartPanel;
    
    private TimeRangeSlider timeRangeSlider;
    private JLabel timeRangeLabel;
    private JTable timeDetailsTable;
    private DefaultTableModel timeDetailsModel;

	/**
	 * Speed averages in the table are not multiplied; only volume bars and volume totals are.
	 */
	private final double scaleMultiplier; // Skaliert Balkendiagramm und Tabelle gleichermaßen

	public DialogLinkAnalysisTableDetails(Window parent, Link link, QuavaRioPanel panel, double scaleMultiplier) {
		// Without an explicit layer, the panel's events manager is used as the demand layer.
		this(parent, link, panel, scaleMultiplier, panel.getEventsManager());
	}

	/** Details of one specific demand run. */
	public DialogLinkAnalysisTableDetails(Window parent, Link link, QuavaRioPanel panel,
			double scaleMultiplier, EventsProcessing eventsLayer) {
        super("Detailed Link Analysis: " + link.getId().toString());
		this.eventsLayer = eventsLayer;
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.link = link;
        this.panel = panel;
        this.scaleMultiplier = scaleMultiplier;
        this.setSize(800, 600);
        this.setLocationRelativeTo(parent);
        this.setLayout(new BorderLayout(10, 10));

        JTabbedPane tabbedPane = new JTabbedPane();

        tabbedPane.addTab("Hourly Chart", createHourlyChartPanel());
        tabbedPane.addTab("Time-Filtered Details", createTimeFilterPanel());

        this.add(tabbedPane, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnClose = new JButton("Close");
        btnClose.addActionListener(e -> dispose());
        bottomPanel.add(btnClose);
        this.add(bottomPanel, BorderLayout.SOUTH);

        UIUtils.addCloseOnWShortcut(this);
    }

    private JPanel createHourlyChartPanel() {
        JPanel p = new JPanel(new BorderLayout());
        
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controls.add(new JLabel("Select Attribute:"));
        
        List<String> hourAttributes = new ArrayList<>();
		// Only attribute names containing "_hour" and not starting with "assign_" are offered, in
		// alphabetical order; with a null layer the list stays empty.
		if (eventsLayer != null) {
			hourAttributes = eventsLayer.getKnownDynamicLinkAttributesFromEvents().stream()
                    .filter(attr -> attr.contains("_hour") && !attr.startsWith("assign_"))
                    .sorted()
                    .collect(Collectors.toList());
        }
        
        hourlyAttributeCombo = new JComboBox<>(hourAttributes.toArray(new String[0]));
        hourlyAttributeCombo.addActionListener(e -> updateBarChart());
        controls.add(hourlyAttributeCombo);
        
        p.add(controls, BorderLayout.NORTH);
        
        barChartPanel = new BarChartPanel();
        p.add(barChartPanel, BorderLayout.CENTER);
        
        // The combo preselects its first item, but its listener was added after construction and
        // does not fire, so the first chart is drawn here; with no attributes the chart keeps its
        // initial 24 zeros.
        if (!hourAttributes.isEmpty()) {
            updateBarChart();
        }
        return p;
    }

    private void updateBarChart() {
        // The selection is null only when the combo is empty, which is also the only case with a
        // null eventsLayer, so the lookup below never runs on a null layer.
        String selectedAttr = (String) hourlyAttributeCombo.getSelectedItem();
        if (selectedAttr == null){
			return;
		}
        
        Map<Double, Integer> timeSeries = eventsLayer.getLinkVolumeTimeSeries(link.getId(), selectedAttr);
        double[] data = new double[24];
        if (timeSeries != null) {
            for (Map.Entry<Double, Integer> entry : timeSeries.entrySet()) {
                // Keys are seconds, and the cast truncates them to an hour bin: 7200.0 becomes 2
                // and 5399.0 becomes 1. Keys at 86400 or above, or below zero, are dropped. Each
                // hour holds one entry's value, so if two keys fall in the same hour, the one
                // iterated last is kept.
                int hour = (int)(entry.getKey() / 3600.0);
                if (hour >= 0 && hour < 24) {
                    // Nutzt den übergebenen Multiplikator
                    data[hour] = entry.getValue() * scaleMultiplier;
                }
            }
        }
        // setData keeps this array itself as the chart's data.
        barChartPanel.setData(data, selectedAttr);
    }

    private JPanel createTimeFilterPanel() {
        JPanel p = new JPanel(new BorderLayout(10, 10));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel sliderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sliderPanel.add(new JLabel("Time Range:"));
        
        timeRangeSlider = new TimeRangeSlider();
        timeRangeSlider.setPreferredSize(new Dimension(300, 45));
        // Every drag step fires a change, so the whole table is rebuilt while the thumb moves.
        timeRangeSlider.addChangeListener(e -> updateTimeFilteredData());
        sliderPanel.add(timeRangeSlider);
        
        timeRangeLabel = new JLabel("00:00 - 24:00");
        timeRangeLabel.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
        sliderPanel.add(Box.createHorizontalStrut(10));
        sliderPanel.add(timeRangeLabel);
        
        p.add(sliderPanel, BorderLayout.NORTH);

        String[] columns = {"Attribute", "Sum / Average for Selected Time"};
        timeDetailsModel = new DefaultTableModel(columns, 0) {
			@Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        timeDetailsTable = new JTable(timeDetailsModel);
        timeDetailsTable.setRowHeight(25);
        timeDetailsTable.setFont(new Font("SansSerif", Font.PLAIN, 14));
        
        p.add(new JScrollPane(timeDetailsTable), BorderLayout.CENTER);

        // Fills the table once for the initial range 0 to 24; timeRangeLabel and timeRangeSlider
        // must already exist, because the update reads both.
        updateTimeFilteredData();
        return p;
    }

    private void updateTimeFilteredData() {
        int lowHour = timeRangeSlider.getLowValue();
        int highHour = timeRangeSlider.getHighValue();
        
        timeRangeLabel.setText(String.format("%02d:00 - %02d:00", lowHour, highHour));

        // Rows are cleared before the null check, so a null layer leaves an empty table while the
        // label still follows the slider.
        timeDetailsModel.setRowCount(0);
        if (eventsLayer == null){
			return;
		}

        // Hours become seconds, and the range is half-open: 6 to 9 covers 21600 up to, but not
        // including, 32400.
        double startTime = lowHour * 3600.0;
        double endTime = highHour * 3600.0;

        // Names with a 15-minute, hourly or daily bin suffix are kept, except those starting with
        // "ts_A_" or "assign_".
        List<String> dynamicAttributes = eventsLayer.getKnownDynamicLinkAttributesFromEvents().stream()
                .filter(attr -> (attr.contains("_15min") || attr.contains("_hour") || attr.contains("_day")) && !attr.startsWith("ts_A_") && !attr.startsWith("assign_"))
                .sorted()
                .collect(Collectors.toList());

        for (String attr : dynamicAttributes) {
            // Attributes starting with "speed_" are averaged over probed bins; all others are
            // summed from the time series.
            if (attr.startsWith("speed_")) {
                double sumSpeed = 0;
                int count = 0;
                // The bin step comes from the name, and "_15min" is tested first. For a 15-minute
                // attribute and the range 6 to 7, the loop probes t = 21600, 22500, 23400 and
                // 24300. A daily attribute probes only the start time.
                double step = attr.contains("_15min") ? 900.0 : (attr.contains("_hour") ? 3600 : 86400);
                
                for (double t = startTime; t < endTime; t += step) {
                    Integer speed = eventsLayer.getLinkVolumePerBinTypeAndTime(link.getId(), attr, t);
                    // Bins without a value are skipped and do not count toward the average; if
                    // none are found, the row shows "N/A".
                    if (speed != null) {
                        sumSpeed += speed;
                        count++;
                    }
                }
                // The display name drops bin suffixes, turns underscores into spaces and
                // uppercases the result, so "speed_car_hour" becomes "SPEED CAR" and is shown as
                // "Avg SPEED CAR".
                String cleanName = attr.replace("_15min", "").replace("_hour", "").replace("_day", "").replace("_", " ").toUpperCase();
                String valueStr = count > 0 ? String.format("%.1f m/s", sumSpeed / count) : "N/A";
                timeDetailsModel.addRow(new Object[]{"Avg " + cleanName, valueStr});
            } else {
                int totalSum = 0;
                // Every entry whose key lies in the half-open range is summed, whatever the bin
                // size; the sum is an int.
                Map<Double, Integer> timeSeries = eventsLayer.getLinkVolumeTimeSeries(link.getId(), attr);
                if (timeSeries != null) {
                    for (Map.Entry<Double, Integer> entry : timeSeries.entrySet()) {
                        double t = entry.getKey();
                        if (t >= startTime && t < endTime) {
                            totalSum += entry.getValue();
                        }
                    }
                }
                String cleanName = attr.replace("_15min", "").replace("_hour", "").replace("_day", "").replace("_", " ").toUpperCase();
                
                // Wendet den Multiplikator auch auf die Tabelle an!
                long scaledSum = Math.round(totalSum * scaleMultiplier);
                // The scaled total is rounded to the nearest whole number: 37 × 1.5 = 55.5 is
                // shown as 56.
                timeDetailsModel.addRow(new Object[]{"Total " + cleanName, String.valueOf(scaledSum)});
            }
        }
    }

    // --- EIGENES BALKENDIAGRAMM ---
    private static class BarChartPanel extends JPanel {
		/**
		 * Holds one value per hour; the indices 0 to 23 match the x-axis labels.
		 */
		private double[] data = new double[24];
        /**
         * The scale never drops below 10, so a maximum value of 3 fills only 30% of the plot
         * height.
         */
        private double maxVal = 10; // Minimum Scala
        private String label = "";

        public void setData(double[] hourlyData, String label) {
            this.data = hourlyData;
            this.label = label;
            // The scale is reset before scanning, so a previous larger dataset does not keep it
            // high. With a maximum of 250, a value of 125 fills half the height.
            maxVal = 10;
            for(double v : data) if(v > maxVal) maxVal = v;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // A 50-pixel margin surrounds the plot; w and h are the plot area inside it.
            int margin = 50;
            int w = getWidth() - margin*2;
            int h = getHeight() - margin*2;
            
            // Achsen
            g2.setColor(Color.BLACK);
            g2.drawLine(margin, margin+h, margin+w, margin+h); // X
            g2.drawLine(margin, margin, margin, margin+h);   // Y

            // Max Y-Wert anzeigen
            g2.setColor(Color.GRAY);
            g2.drawString(String.valueOf((int)maxVal), margin-40, margin+10);
            g2.drawString("0", margin-20, margin+h);

            // Integer division gives the bar width: a 700-pixel plot yields 29 pixels per bar, and
            // the pixels left over stay blank at the right edge.
            int barWidth = w / 24;
            g2.setColor(new Color(50, 150, 250, 200)); 

            for (int i=0; i < 24; i++) {
                // Zero or negative values draw no bar and no value label, but their tick and hour
                // label are still drawn below.
                if (data[i] > 0) {
                    // The height is value / maxVal × h, truncated, and y is the bar's top edge.
                    // Each bar is inset by 2 pixels on each side.
                    int barHeight = (int) ((data[i] / maxVal) * h);
                    int x = margin + i * barWidth;
                    int y = margin + h - barHeight;
                    g2.fill(new Rectangle2D.Double(x+2, y, barWidth-4, barHeight));
                    
                    // Kleines Label über dem Balken anzeigen
                    g2.setColor(Color.DARK_GRAY);
                    g2.setFont(new Font("SansSerif", Font.PLAIN, 10));
                    // The value label shows the scaled value truncated to a whole number.
                    String valTxt = String.valueOf((int)data[i]);
                    int txtW = g2.getFontMetrics().stringWidth(valTxt);
                    g2.drawString(valTxt, x + barWidth/2 - txtW/2, y-5);
                    // The label changed the colour, so the bar colour is restored before the next
                    // bar is drawn.
                    g2.setColor(new Color(50, 150, 250, 200)); // Reset Color
                }
                
                // X-Achsen Beschriftung
                g2.setColor(Color.BLACK);
                g2.drawLine(margin + i*barWidth + barWidth/2, margin+h, margin + i*barWidth + barWidth/2, margin+h+5);
                g2.drawString(String.valueOf(i), (margin + i*barWidth + barWidth/2) - 5, margin+h+20);
                g2.setColor(new Color(50, 150, 250, 200)); // Reset Color
            }
            
            // Titel
            g2.setColor(Color.BLACK);
            g2.setFont(new Font("SansSerif", Font.BOLD, 14));
            g2.drawString(label.toUpperCase(), margin, margin-20);
        }
    }

    // ==========================================
    // EIGENER RANGE SLIDER
    // ==========================================
    public static class TimeRangeSlider extends JComponent {
		/**
		 * The values are whole hours between 0 and 24. Dragging keeps low strictly below high, so
		 * the range spans at least one hour.
		 */
		private int min = 0;
        private int max = 24;
        private int low = 0;
        private int high = 24;
        
        /**
         * Used only as the grab distance: a press within 14 pixels of a thumb's centre selects it.
         * Thumbs are drawn with a fixed 14-pixel diameter.
         */
        private final int THUMB_SIZE = 14;
        
        public TimeRangeSlider() {
            MouseAdapter ma = new MouseAdapter() {
                private int dragged = 0; // 1 = low, 2 = high
                
                @Override
                public void mousePressed(MouseEvent e) {
                    int w = getWidth();
                    int trackStart = 20;
                    int trackW = w - 40;
                    
                    // The track starts 20 pixels in and is 40 pixels narrower than the component.
                    // With a width of 300, the track is 260 pixels wide, and low = 6 sits at 20 +
                    // 0.25 × 260 = 85.
                    int lowPx = trackStart + (int)(((double)(low - min) / (max - min)) * trackW);
                    int highPx = trackStart + (int)(((double)(high - min) / (max - min)) * trackW);
                    
                    // The low thumb is tested first, so when both thumbs are within reach, the low
                    // thumb is grabbed.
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
                    
                    // This inverts the pixel mapping, then rounds to the nearest hour and clamps
                    // to min..max. With a width of 300, x = 150 gives 130 / 260 × 24 = 12.
                    double val = ((double)(e.getX() - trackStart) / trackW) * (max - min) + min;
                    int intVal = (int) Math.max(min, Math.min(max, Math.round(val)));
                    
                    // A move that would reach or cross the other thumb is ignored, so low stays
                    // below high.
                    if (dragged == 1 && intVal < high) low = intVal;
                    else if (dragged == 2 && intVal > low) high = intVal;
                    
                    repaint();
                    // The old and new values differ, so the event is delivered on every drag step,
                    // even when neither value changed.
                    firePropertyChange("range", 0, 1); // Löst ChangeEvent aus
                }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
        }

        public void addChangeListener(ChangeListener l) {
            // Each change listener is wrapped as a listener for the "range" property and receives
            // a new ChangeEvent whose source is the slider.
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
            // The track sits 5 pixels above the centre to leave room below for the tick marks and
            // time labels.
            int trackY = h / 2 - 5;
            int trackStart = 20;
            int trackW = w - 40;
            
            // Hintergrund
            g2.setColor(Color.LIGHT_GRAY);
            g2.fillRoundRect(trackStart, trackY - 2, trackW, 4, 2, 2);
            
            // Aktive Spanne
            int lowPx = trackStart + (int)(((double)(low - min) / (max - min)) * trackW);
            int highPx = trackStart + (int)(((double)(high - min) / (max - min)) * trackW);
            
            g2.setColor(new Color(50, 150, 250));
            // The active span is drawn between the two thumb positions, using the same mapping as
            // the mouse handling.
            g2.fillRoundRect(lowPx, trackY - 2, highPx - lowPx, 4, 2, 2);
            
            // Zeitmarkierungen (00:00, 06:00, ...)
            g2.setColor(Color.GRAY);
            g2.setFont(new Font("SansSerif", Font.PLAIN, 10));
            // Ticks fall every 6 hours, from 0 to 24, using the thumbs' value-to-pixel mapping so
            // labels line up with thumb positions.
            for (int i=0; i <= 24; i+=6) {
                int px = trackStart + (int)(((double)(i - min) / (max - min)) * trackW);
                g2.drawLine(px, trackY + 5, px, trackY + 10);
                String label = String.format("%02d:00", i);
                int lw = g2.getFontMetrics().stringWidth(label);
                g2.drawString(label, px - lw/2, trackY + 22);
            }
            
            // Thumbs (die beiden Regler)
            drawThumb(g2, lowPx, trackY);
            drawThumb(g2, highPx, trackY);
        }
        
        /**
         * Draws a 14-pixel circle centred on (x, y): a white fill with a dark grey outline.
         */
        private void drawThumb(Graphics2D g2, int x, int y) {
            g2.setColor(Color.WHITE);
            g2.fillOval(x - 7, y - 7, 14, 14);
            g2.setColor(Color.DARK_GRAY);
            g2.drawOval(x - 7, y - 7, 14, 14);
        }
    }
}
