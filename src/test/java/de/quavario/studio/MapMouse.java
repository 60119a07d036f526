package de.quavario.studio;

import de.quavario.simInfra.MStudioCoord;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Drives the map panel with synthetic mouse events, as a person would: a tool's mode is set the
 * way its radio button sets it, and presses, drags and releases go to the panel's own listeners on
 * the event dispatch thread. Positions are given in scenario coordinates (the tests draw no OSM
 * background, so display and scenario coordinates agree).
 */
final class MapMouse {

	private final QuavaRioPanel panel;
	private static List<String> dialogLog;
	private static Timer dialogTimer;

	MapMouse(QuavaRioPanel panel) {
		this.panel = panel;
	}

	void setMode(QuavaRioPanel.Mode mode) {
		DemoScenarioTestSupport.onEdt(() -> panel.setMode(mode));
	}

	Point screen(MStudioCoord world) {
		Point2D p = panel.getViewState().worldToScreen(world.getX(), world.getY());
		return new Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
	}

	void click(MStudioCoord world) {
		click(world, 0, 1);
	}

	/** Press, release and click at one place; {@code extraModifiers} e.g. InputEvent.SHIFT_DOWN_MASK. */
	void click(MStudioCoord world, int extraModifiers, int clickCount) {
		Point p = screen(world);
		send(MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_DOWN_MASK | extraModifiers, clickCount, MouseEvent.BUTTON1);
		send(MouseEvent.MOUSE_RELEASED, p, extraModifiers, clickCount, MouseEvent.BUTTON1);
		send(MouseEvent.MOUSE_CLICKED, p, extraModifiers, clickCount, MouseEvent.BUTTON1);
	}

	/** Press at {@code from}, drag in steps to {@code to}, release there. */
	void drag(MStudioCoord from, MStudioCoord to) {
		Point a = screen(from);
		Point b = screen(to);
		send(MouseEvent.MOUSE_PRESSED, a, InputEvent.BUTTON1_DOWN_MASK, 1, MouseEvent.BUTTON1);
		for (int i = 1; i <= 4; i++) {
			Point step = new Point(a.x + (b.x - a.x) * i / 4, a.y + (b.y - a.y) * i / 4);
			send(MouseEvent.MOUSE_DRAGGED, step, InputEvent.BUTTON1_DOWN_MASK, 0, MouseEvent.NOBUTTON);
		}
		send(MouseEvent.MOUSE_RELEASED, b, 0, 1, MouseEvent.BUTTON1);
	}

	private void send(int id, Point p, int modifiers, int clickCount, int button) {
		DemoScenarioTestSupport.onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(),
				modifiers, p.x, p.y, clickCount, false, button)));
	}

	/**
	 * Answers every modal dialog that opens from now on, from a Swing timer (which still fires
	 * while a dialog's own event loop runs), the way a person accepts what a dialog suggests: it
	 * presses "OK", "Insert" or "Yes", whichever the dialog has, or closes it. Each answered dialog
	 * is logged as "title: texts" in the returned list, so a test can tell which dialogs came.
	 */
	static synchronized List<String> answerDialogs() {
		// One answerer for the whole test run: a second timer would race the first for the dialogs.
		if (dialogLog != null) {
			return dialogLog;
		}
		List<String> log = Collections.synchronizedList(new ArrayList<>());
		dialogLog = log;
		Timer timer = new Timer(100, null);
		timer.addActionListener(e -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog d && d.isShowing() && d.isModal()) {
					StringBuilder texts = new StringBuilder();
					collectTexts(d.getContentPane(), texts);
					log.add(d.getTitle() + ":" + texts);
					if (!press(d, "OK") && !press(d, "Insert") && !press(d, "Yes")) {
						d.dispose();
					}
				}
			}
		});
		timer.start();
		dialogTimer = timer;
		return log;
	}

	/** Stops answering dialogs, so later test classes see their dialogs as they come. */
	static synchronized void stopAnsweringDialogs() {
		if (dialogTimer != null) {
			dialogTimer.stop();
		}
		dialogTimer = null;
		dialogLog = null;
	}

	private static void collectTexts(Container root, StringBuilder texts) {
		for (Component c : root.getComponents()) {
			if (c instanceof JLabel l && l.getText() != null) {
				texts.append(' ').append(l.getText());
			}
			if (c instanceof Container inner) {
				collectTexts(inner, texts);
			}
		}
	}

	/** Presses the first button whose text is {@code text} inside {@code root}. */
	static boolean press(Container root, String text) {
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton b && text.equals(b.getText())) {
				b.doClick();
				return true;
			}
			if (c instanceof Container inner && press(inner, text)) {
				return true;
			}
		}
		return false;
	}
}
