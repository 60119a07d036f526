package de.quavario.studio.objectAttributes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Review step for an object attributes import. The window shows:
 * <ol>
 *   <li>which layer the ids refer to — preselected, but always changeable;</li>
 *   <li>how many of the file's ids were found there and which were not;</li>
 *   <li>which attributes already exist on the found objects, and whether their values
 *       differ — so that “overwrite” is not an accident.</li>
 * </ol>
 *
 * <p>Numbers explain, they do not block: only when none of the ids exists in the chosen
 * layer is the import disabled.</p>
 */
public final class ObjectAttributesImportDialog extends JDialog
{

	/** At most this many “not found” ids are listed in the dialog. */
	private static final int MAX_LISTED_MISSING = 10;

	/**
	 * Analysed again on every target change; the dialog never modifies it.
	 */
	private final ObjectAttributesImport data;
	private final JComboBox<ObjectAttributesTarget> targetBox;
	private final JTextArea report = new JTextArea(12, 56);
	private final JRadioButton skipRadio = new JRadioButton("Skip — keep the values already there", true);
	private final JRadioButton overwriteRadio = new JRadioButton("Overwrite — take the values from the file");
	private final JButton importButton = new JButton("Import");

	/**
	 * Set only by the Import button; closing the window or Cancel leaves it false, so getTarget
	 * returns null.
	 */
	private boolean confirmed;

	/**
	 * @param fileName the file, for context
	 * @param data the objects the file holds
	 * @param candidates the loaded layers that qualify as a target
	 * @param preselected the best-matching target, or {@code null} to start with the first
	 */
	public ObjectAttributesImportDialog(final Window owner, final String fileName,
			final ObjectAttributesImport data,
			final List<ObjectAttributesTarget> candidates, final ObjectAttributesTarget preselected)
	{
		super(owner, "Import Object Attributes", Dialog.ModalityType.APPLICATION_MODAL);
		this.data = data;

		final List<String> names = data.attributeNames();

		final JPanel top = new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
		// File name and attribute names are HTML-escaped, because a JLabel starting with <html>
		// would otherwise interpret them as markup.
		top.add(left(new JLabel("<html><b>" + escape(fileName) + "</b>: "
				+ data.size() + " object(s), " + names.size() + " attribute(s): "
				+ escape(String.join(", ", names)) + "</html>")));
		top.add(Box.createVerticalStrut(8));
		top.add(left(new JLabel("The ids in this file refer to:")));

		this.targetBox = new JComboBox<ObjectAttributesTarget>(
				candidates.toArray(new ObjectAttributesTarget[0]));
		// If preselected is null the combo box keeps its default selection, the first candidate.
		if (preselected != null)
			this.targetBox.setSelectedItem(preselected);
		// full width, but no taller than its preferred height
		this.targetBox.setMaximumSize(new Dimension(Integer.MAX_VALUE,
				this.targetBox.getPreferredSize().height));
		// Every change of layer reruns the analysis, so the counts and the Import button always
		// refer to the layer shown.
		this.targetBox.addActionListener(e -> updateReport());
		top.add(left(this.targetBox));

		this.report.setEditable(false);
		this.report.setLineWrap(true);
		this.report.setWrapStyleWord(true);
		final JScrollPane reportScroll = new JScrollPane(this.report);
		reportScroll.setBorder(BorderFactory.createTitledBorder("Check"));

		final JPanel policy = new JPanel();
		policy.setLayout(new BoxLayout(policy, BoxLayout.Y_AXIS));
		policy.setBorder(BorderFactory.createTitledBorder("Attributes that already exist"));
		final ButtonGroup group = new ButtonGroup();
		group.add(this.skipRadio);
		group.add(this.overwriteRadio);
		policy.add(this.skipRadio);
		policy.add(this.overwriteRadio);

		final JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		this.importButton.addActionListener(e -> {
			this.confirmed = true;
			dispose();
		});
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(this.importButton);

		final JPanel south = new JPanel(new BorderLayout());
		south.add(policy, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);

		final JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(top, BorderLayout.NORTH);
		content.add(reportScroll, BorderLayout.CENTER);
		content.add(south, BorderLayout.SOUTH);
		setContentPane(content);
		getRootPane().setDefaultButton(this.importButton);

		// Runs before pack so that the dialog is sized to the first report's text.
		updateReport();
		pack();
		setLocationRelativeTo(owner);
	}

	/** The chosen target, or {@code null}, if cancelled. */
	public ObjectAttributesTarget getTarget()
	{
		// The selected item is read only after confirmation; with no confirmation the result is
		// null whatever was selected.
		return this.confirmed ? (ObjectAttributesTarget) this.targetBox.getSelectedItem() : null;
	}

	/**
	 * Falls back to SKIP unless overwrite is selected, including when both radios are disabled.
	 */
	public ObjectAttributesImport.ExistingPolicy getPolicy()
	{
		return this.overwriteRadio.isSelected()
				? ObjectAttributesImport.ExistingPolicy.OVERWRITE
				: ObjectAttributesImport.ExistingPolicy.SKIP;
	}

	private void updateReport()
	{
		final ObjectAttributesTarget target = (ObjectAttributesTarget) this.targetBox.getSelectedItem();
		// Reached when the combo box has no items and so no selection.
		if (target == null)
		{
			this.report.setText("No layer selected.");
			this.importButton.setEnabled(false);
			return;
		}
		final ObjectAttributesImport.Report r = this.data.analyse(target);
		this.report.setText(describe(r, target));
		this.report.setCaretPosition(0);

		// The policy choice only matters when some attribute is already set on a found object;
		// otherwise both radios are disabled.
		final boolean anyExisting = r.existing().values().stream().anyMatch(c -> c.present() > 0);
		// Import is disabled only when no id matches; missing ids and existing values are shown
		// but do not block.
		this.importButton.setEnabled(r.matched() > 0);
		this.skipRadio.setEnabled(anyExisting);
		this.overwriteRadio.setEnabled(anyExisting);
	}

	/** The check as text. */
	static String describe(final ObjectAttributesImport.Report r, final ObjectAttributesTarget target)
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("Found in ").append(target).append(": ")
				.append(r.matched()).append(" of ").append(r.fileObjects()).append(" object(s).\n");
		if (r.missing() == 0)
			sb.append("Not found: none.\n");
		else
		{
			sb.append("Not found: ").append(r.missing())
					.append(" id(s) — these are ignored. E.g. ");
			// At most MAX_LISTED_MISSING ids are shown; with 25 missing, the first 10 are listed,
			// followed by ", …".
			final List<String> shown = r.missingIds()
					.subList(0, Math.min(MAX_LISTED_MISSING, r.missing()));
			sb.append(String.join(", ", shown));
			if (r.missing() > shown.size())
				sb.append(", …");
			sb.append("\n");
		}

		// With no match there are no existing counts worth showing, so the text stops here.
		if (r.matched() == 0)
		{
			sb.append("\nNone of the ids exists in this layer — pick another one.");
			return sb.toString();
		}

		sb.append("\nAttributes already present on the found objects:\n");
		boolean any = false;
		for (final Map.Entry<String, ObjectAttributesImport.ExistingCount> e : r.existing().entrySet())
		{
			final ObjectAttributesImport.ExistingCount c = e.getValue();
			if (c.present() == 0)
				sb.append("  ").append(e.getKey()).append(": new\n");
			else
			{
				any = true;
				sb.append("  ").append(e.getKey())
						.append(": already on ").append(c.present()).append(" object(s)");
				sb.append(c.different() > 0
						? ", " + c.different() + " with a different value"
						: ", same value");
				sb.append("\n");
			}
		}
		// Reached when every attribute has present == 0.
		if (!any)
			sb.append("(none — every attribute is new)\n");
		return sb.toString();
	}

	/**
	 * Wraps a component so that it sits flush left in the vertical BoxLayout.
	 */
	private static LeftAligned left(final JComponent c)
	{
		return new LeftAligned(c);
	}

	private static final class LeftAligned extends JPanel
	{
		LeftAligned(final JComponent c)
		{
			super(new BorderLayout());
			add(c, BorderLayout.CENTER);
			setAlignmentX(Component.LEFT_ALIGNMENT);
			// Caps the height at the preferred height so that BoxLayout does not stretch the row
			// vertically.
			setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
		}
	}

	private static String escape(final String s)
	{
		// The ampersand is replaced first; doing it later would double-escape the entities just
		// inserted.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
