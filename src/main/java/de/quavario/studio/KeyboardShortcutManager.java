/*
 * Binds the application's keyboard shortcuts: a single call to setupShortcuts registers each
 * keystroke in the root pane's window-wide input map under a name, and puts the matching Action
 * under that name in the action map. Each action reads the application and its network panel at
 * the moment the key fires rather than at setup. Many of them first check a condition, such as a
 * button being enabled, the animation panel being visible or an undo manager being present, and do
 * nothing if it fails. The modifier comes from the platform's menu shortcut mask, so the same
 * bindings follow the platform's usual menu key.
 */
package de.quavario.studio;

import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.studio.annotations.AnnotationManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Manages keyboard shortcuts for the Mobility Studio application.
 * Handles binding and lifecycle of all keyboard shortcuts.
 */
public class KeyboardShortcutManager {
	
	/**
	 * Every action delegates to this application and queries its state afresh on each key press.
	 */
	private final QuavaRioGuiApp app;
	
	/**
	 * Creates a new keyboard shortcut manager for the given application.
	 * 
	 * @param app The main application instance
	 */
	public KeyboardShortcutManager(QuavaRioGuiApp app) {
		this.app = app;
	}
	
	/**
	 * Sets up all keyboard shortcuts for the application.
	 */
	public void setupShortcuts() {
		// WHEN_IN_FOCUSED_WINDOW keeps the bindings active whichever child has focus, but a
		// focused component's own WHEN_FOCUSED binding for the same key is processed first, so a
		// focused text field's handling of Backspace or Ctrl+C takes precedence.
		InputMap inputMap = app.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = app.getRootPane().getActionMap();

		// The extended modifier mask for menu shortcuts, combined below with each key code.
		int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		
		// Escape first finishes any inline comment edit, then clears the selection and cancels
		// each in-progress drawing, linking or connecting gesture, so one press returns the panel
		// to an idle state.
		Action unselectAction = new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				QuavaRioPanel panel = app.getNetworkPanel();
				AnnotationManager.Comment activeComment = panel.getCommentBeingEdited();
				if (activeComment != null) {
					// Committing before the check below puts the typed text into
					// activeComment.text, so the test sees what the user actually entered.
					panel.commitInlineCommentEdit();
					// Drop a comment left empty or with its placeholder text
					if (activeComment.text == null || activeComment.text.trim().isEmpty() || activeComment.text.equals("New Comment...")) {
						// The placeholder comparison is exact; only null, whitespace-only text or
						// exactly the placeholder string leads to removal.
						panel.getAnnotationManager().removeAnnotation(activeComment);
						// and discard its creation from the undo history
						if (app.getUndoRedoManager() != null) {
							app.getUndoRedoManager().discardAnnotationCreation(activeComment);
						}
					}
					// Control enabling is recomputed from whether a network is loaded once the
					// edit has ended.
					app.setControlsEnabled(panel.isNetworkLoaded());
				}
				// Listeners are notified explicitly after the clear.
				panel.getSelectionModel().clearSelection();
				panel.getSelectionModel().notifyListener();
				// Each reset below runs only when there is something to reset.
				if (panel.getFromNodeForLink() != null) {
					panel.setFromNodeForLink(null);
				}
				if (panel.getActiveSnappedRoute() != null) {
					panel.resetActiveSnappedRoute();
				}
				if (panel.getTemporarySnappedPath() != null) {
					panel.setTemporarySnappedPath(null);
				}
				// The DRT area and polygon managers can be null, so their cancels run only in the
				// matching mode and when the manager exists.
				if (panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_DRT_AREA && panel.getDrtAreaManager() != null) {
					panel.getDrtAreaManager().cancelCurrentPolygon();
				}
				if (panel.getCurrentMode() == QuavaRioPanel.Mode.POLYGON_SELECT) {
					panel.clearPolygonSelectVertices();
				}
				if (panel.getCurrentMode() == QuavaRioPanel.Mode.ADD_POLYGON && panel.getPolygonManager() != null) {
					panel.getPolygonManager().cancelCurrentPolygon();
				}
				// Abort a Connect-Network operation in progress.
				if (panel.getCurrentMode() == QuavaRioPanel.Mode.CONNECT_NETWORK) {
					panel.getInteractionHandler().abortConnectNetwork();
				}
				// Clear cached link colors since selection changed
				panel.getPainter().invalidateLinkCache();
				// Repaint so the cleared selection and cancelled shapes disappear right away.
				panel.repaint();
			}
		};
		
		// Delete, Backspace and Ctrl+D all share this action, and the Delete button's enabled
		// state is its only gate, so the keys never delete anything the toolbar would not.
		Action deleteAction = new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				if (app.getDeleteSelectedButton().isEnabled()) {
					app.deleteSelectedElements();
				}
			}
		};
		
		// Ctrl+Down only stops playback; while paused or with the panel hidden it does nothing.
		Action stopAnimationAction = new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				if (app.isAnimationPanelVisible() && app.isAnimationPlaying()) {
					app.stopAnimation();
				}
			}
		};
		
		Action newSessionAction = new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				app.openNewInstance();
			}
		};
		
		// Ctrl+Right both plays and speeds up: the first press starts a paused animation, and
		// later presses raise the speed by 10, capped at the maximum, for example 95 becomes 100
		// with a maximum of 100 and then stays there.
		Action startSpeedUpAction = new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				if (app.isAnimationPanelVisible()) {
					if (!app.isAnimationPlaying()) {
						app.startAnimation();
					} else {
						int currentSpeed = app.getSpeedSlider().getValue();
						int newSpeed = Math.min(app.getSpeedSlider().getMaximum(), currentSpeed + 10);
						app.getSpeedSlider().setValue(newSpeed);
					}
				}
			}
		};
		
		// Ctrl+Left lowers the speed by 10, floored at the minimum, for example 5 becomes 1 with a
		// minimum of 1, and works only while playing, so unlike Ctrl+Right it never starts
		// playback.
		Action slowDownAction = new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				if (app.isAnimationPanelVisible() && app.isAnimationPlaying()) {
					int currentSpeed = app.getSpeedSlider().getValue();
					int newSpeed = Math.max(app.getSpeedSlider().getMinimum(), currentSpeed - 10);
					app.getSpeedSlider().setValue(newSpeed);
				}
			}
		};
		
		Action screenshotAction = new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				app.takeScreenshot();
			}
		};
		
		// Action to jump to a specific animation time
		Action goToTimeAction = new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				if (app.isAnimationPanelVisible()) {
					// Get current time for default value
					String currentTimeStr = MStudioTimeFormatUtils.writeTime(app.getTimeSlider().getValue());
					// The prompt is prefilled with the current slider time; Cancel returns null
					// and blank input is ignored.
					Object inputObj = JOptionPane.showInputDialog(app,
						"Enter time (e.g., HH:MM:SS or seconds):",
						"Go to Time",
						JOptionPane.PLAIN_MESSAGE,
						null, null, currentTimeStr);

					if (inputObj != null) {
						String input = inputObj.toString().trim();
						if (!input.isEmpty()) {
							try {
								double newTime = MStudioTimeFormatUtils.parseTime(input);
								// The parsed seconds are clamped into the slider range and then
								// truncated, so with a range of 0..86400 a value of 100000.7 gives
								// 86400 and a value of 3600.9 gives 3600.
								int sliderValue = (int) Math.max(app.getTimeSlider().getMinimum(), 
										Math.min(app.getTimeSlider().getMaximum(), newTime));
								// The panel time and the slider are both set while playback is
								// stopped, and playback restarts only if it was running before.
								boolean wasPlaying = app.isAnimationPlaying();
								if (wasPlaying) {
									app.stopAnimation();
								}
								app.getNetworkPanel().setCurrentTime(sliderValue);
								app.getTimeSlider().setValue(sliderValue);
								if (wasPlaying) {
									app.startAnimation();
								}
							} catch (Exception ex) {
								// Any exception from parsing or applying the time shows this
								// single generic message, and the prompt does not reopen.
								JOptionPane.showMessageDialog(app,
									"Invalid time format.",
									"Time Format Error",
									JOptionPane.ERROR_MESSAGE);
							}
						}
					}
				}
			}
		};
		
		// Action to zoom to extent of loaded layers
		Action zoomToExtentAction = new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				app.getNetworkPanel().zoomToLayerExtent();
			}
		};
		
		Action exportAllAction = new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				// CTRL+S 
				app.exportAllFiles(true);
			}
		};
		
		// Undo and redo each take one step per key press and do nothing when there is no undo
		// manager.
		Action undoAction = new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				if (app.getUndoRedoManager() != null) {
					// Route through the shared UI wrapper.
					app.getUndoRedoManager().undoFromUi(1, app);
				}
			}
		};
		
		Action redoAction = new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				if (app.getUndoRedoManager() != null) {
					// Route through the shared UI wrapper, as for Ctrl+Z.
					app.getUndoRedoManager().redoFromUi(1, app);
				}
			}
		};
		
		// Add action for CTRL+O to load network
		Action loadNetworkAction = new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				// A new chooser is built on each press, so it does not keep the last folder; the
				// filter compares the text after the final dot, so "net.xml.gz" passes through
				// "gz", and so does any other .gz file.
				JFileChooser fc = new JFileChooser();
				fc.setDialogTitle("Load MATSim Network File");
				fc.setFileFilter(new FileNameExtensionFilter(
						"MATSim Network Files (*.xml, *.xml.gz)", "xml", "gz"));
				
				int ret = fc.showOpenDialog(app);
				if (ret == JFileChooser.APPROVE_OPTION) {
					// The load callback ignores whether the load succeeded.
					app.loadNetworkFromFile(fc.getSelectedFile(), success -> {});
				}
			}
		};
		
		// Add action for CTRL+E to edit attributes (same as Edit Attributes button)
		Action editAttributesAction = new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				// Check if the Edit Attributes button is enabled
				if (app.getEditAttributesButton().isEnabled()) {
					app.openAttributeEditor();
				}
			}
		};
		
		KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		KeyStroke deleteKey = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
		KeyStroke backspaceKey = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);
		KeyStroke ctrlDKey = KeyStroke.getKeyStroke(KeyEvent.VK_D, shortcutMask);
		KeyStroke ctrlDownKey = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, shortcutMask);
		KeyStroke ctrlRightKey = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, shortcutMask);
		KeyStroke ctrlLeftKey = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, shortcutMask);
		KeyStroke ctrlGKey = KeyStroke.getKeyStroke(KeyEvent.VK_G, shortcutMask);
		KeyStroke ctrlZeroKey = KeyStroke.getKeyStroke(KeyEvent.VK_0, shortcutMask);
		KeyStroke ctrlPKey = KeyStroke.getKeyStroke(KeyEvent.VK_P, shortcutMask);
		KeyStroke ctrlShiftNKey = KeyStroke.getKeyStroke(KeyEvent.VK_N, shortcutMask);
		KeyStroke ctrlZKey = KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutMask);
		KeyStroke ctrlYKey = KeyStroke.getKeyStroke(KeyEvent.VK_Y, shortcutMask);
		// Shift is ORed onto the menu mask, giving a second redo key alongside Ctrl+Y.
		KeyStroke ctrlShiftZKey = KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutMask | InputEvent.SHIFT_DOWN_MASK);
		KeyStroke ctrlSKey = KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcutMask);
		KeyStroke ctrlOKey = KeyStroke.getKeyStroke(KeyEvent.VK_O, shortcutMask);
		KeyStroke ctrlEKey = KeyStroke.getKeyStroke(KeyEvent.VK_E, shortcutMask);
		
		// The input map links a keystroke to a name and the action map links that name to an
		// Action, so several keys can share one action by sharing a name, as DELETE_SELECTED and
		// REDO do.
		inputMap.put(ctrlShiftNKey, "OPEN_NEW_SESSION");
		actionMap.put("OPEN_NEW_SESSION", newSessionAction);
		
		inputMap.put(escapeKey, "UNSELECT_ALL");
		actionMap.put("UNSELECT_ALL", unselectAction);
		
		inputMap.put(deleteKey, "DELETE_SELECTED");
		inputMap.put(backspaceKey, "DELETE_SELECTED");
		inputMap.put(ctrlDKey, "DELETE_SELECTED");
		actionMap.put("DELETE_SELECTED", deleteAction);
		
		inputMap.put(ctrlDownKey, "STOP_ANIMATION");
		actionMap.put("STOP_ANIMATION", stopAnimationAction);
		
		inputMap.put(ctrlRightKey, "START_SPEED_UP_ANIMATION");
		actionMap.put("START_SPEED_UP_ANIMATION", startSpeedUpAction);
		
		inputMap.put(ctrlLeftKey, "SLOW_DOWN_ANIMATION");
		actionMap.put("SLOW_DOWN_ANIMATION", slowDownAction);
		
		inputMap.put(ctrlGKey, "GOTO_TIME");
		actionMap.put("GOTO_TIME", goToTimeAction);
		
		inputMap.put(ctrlZeroKey, "ZOOM_TO_EXTENT");
		actionMap.put("ZOOM_TO_EXTENT", zoomToExtentAction);
		
		// CTRL+F expands the place-search box.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, shortcutMask), "SEARCH_PLACE");
		actionMap.put("SEARCH_PLACE", new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				// Without a place-search box the key does nothing.
				if (app.getPlaceSearchBox() != null) {
					app.getPlaceSearchBox().expand();
				}
			}
		});
		
		inputMap.put(ctrlPKey, "TAKE_SCREENSHOT");
		actionMap.put("TAKE_SCREENSHOT", screenshotAction);
		
		inputMap.put(ctrlSKey, "EXPORT_ALL");
		actionMap.put("EXPORT_ALL", exportAllAction);
		
		inputMap.put(ctrlOKey, "LOAD_NETWORK");
		actionMap.put("LOAD_NETWORK", loadNetworkAction);
		
		inputMap.put(ctrlEKey, "EDIT_ATTRIBUTES");
		actionMap.put("EDIT_ATTRIBUTES", editAttributesAction);
		
		inputMap.put(ctrlZKey, "UNDO");
		actionMap.put("UNDO", undoAction);

		// Copy/paste of network elements; each only acts when the app allows it.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutMask), "COPY_NETWORK_ELEMENTS");
		actionMap.put("COPY_NETWORK_ELEMENTS", new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				// The application decides whether copying applies; paste places the elements at
				// the mouse position when allowed.
				if (app.canCopyNetworkSelection()) {
					app.copySelectedNetworkElements();
				}
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutMask), "PASTE_NETWORK_ELEMENTS");
		actionMap.put("PASTE_NETWORK_ELEMENTS", new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) {
				if (app.canPasteNetworkElements()) {
					app.pasteNetworkElementsAtMouse();
				}
			}
		});
		
		// Both Ctrl+Y and Ctrl+Shift+Z resolve to the same redo action.
		inputMap.put(ctrlYKey, "REDO");
		inputMap.put(ctrlShiftZKey, "REDO");
		actionMap.put("REDO", redoAction);
	}
}
