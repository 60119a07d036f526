package de.quavario.studio.placesearch;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The place name search field: the typed text stays in the field while place
 * suggestions drop down below it ({@link NominatimClient}).
 *
 * <ul>
 * <li>{@link #search()} (Enter) asks the geocoder; while a query is running,
 * further requests are ignored.</li>
 * </ul>
 *
 * The popup must not take the keyboard from the text field:
 * {@code setFocusable(false)} on the popup keeps the key bindings below on the
 * field. This class knows nothing about the map; the place to move to is
 * handed over via {@code Consumer<Place>} ({@link #choose(Place)}).
 *
 * @see NominatimClient
 * @see PlaceSearchToolbarBox
 */
public class PlaceSearchField extends JTextField
{
  private static final long serialVersionUID = 1L;

  /**
   * Labels longer than this are cut to 89 characters plus an ellipsis, so a shown entry is never
   * more than 90 characters long.
   */
  private static final int MAX_LABEL_LENGTH = 90;

  /** Attribution shown with search results from Nominatim (OpenStreetMap). */
  static final String ATTRIBUTION = "Search: \u00a9 OpenStreetMap contributors (Nominatim)";

  private final transient NominatimClient client;
  private final transient Consumer<Place> goTo;

  /**
   * Shows either the result list ({@link JMenuItem}s) or a hint via
   * {@link #showMessage(String, boolean)}; it never takes the keyboard focus.
   */
  private final JPopupMenu popup = new JPopupMenu();
  /**
   * Set only on the EDT in search() and cleared in done(), which also runs on the EDT, so no
   * synchronisation is needed.
   */
  private boolean searching;

  /** The most recent hint, {@code null} if none is shown. */
  private String message;

  /** The most recently offered places, in display order. */
  private transient List<Place> offered = List.of();

  /**
   * When this is set, Escape always goes to the host and the field's own close-or-clear behaviour
   * never runs.
   */
  private transient Runnable onEscape;

  /** The open "menu" — empty if it is not a menu, but a hint. */
  private final List<JMenuItem> items = new ArrayList<>();
  /** The cursor position in {@link #items} for the key navigation. */
  private int mark;

  public PlaceSearchField(NominatimClient client, Consumer<Place> goTo)
  {
    this(client, goTo, 16);
  }

  public PlaceSearchField(NominatimClient client, Consumer<Place> goTo, int columns)
  {
    super(columns);
    this.client = client;
    this.goTo = goTo;
    putClientProperty("JTextField.placeholderText", "Search place\u2026");
    putClientProperty("JTextField.showClearButton", Boolean.TRUE);
    try
    {
      putClientProperty("JTextField.leadingIcon", new FlatSVGIcon("logos/find.svg", 14, 14));
    }
    catch (RuntimeException e)
    {
      // optional decoration — the field works without an icon
    }
    setToolTipText("Search a place (city, region, address) and press Enter to jump there");

    // Without this the popup would take the keyboard focus, and the Up, Down, Enter and Escape
    // bindings on the field would stop working.
    popup.setFocusable(false);
    popup.addPopupMenuListener(new PopupMenuListener()
    {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e)
      {
        // nothing to do
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
      {
        // Every way of closing the popup empties the item list, so isListShowing() turns false and
        // Enter searches again instead of choosing a stale entry.
        items.clear();
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e)
      {
        // nothing to do
      }
    });

    // Enter: choose the marked entry while the list is open, otherwise search.
    addActionListener(e ->
    {
      // The list is open only when items is non-empty, and mark is always inside it, so the index
      // into offered is valid; items and offered are filled from the same list in the same order.
      if (isListShowing())
        choose(offered.get(markedIndex()));
      else
        search();
    });

    // Cursor keys navigate only while the list is open — otherwise the
    // field's previous action for the key runs (see `bindKey`).
    bindKey(KeyEvent.VK_DOWN, "placeSearchDown", () -> moveMark(1));
    bindKey(KeyEvent.VK_UP, "placeSearchUp", () -> moveMark(-1));
    // Escape goes to the host if it set `setOnEscape`; otherwise the field
    // closes its popup or clears the text.
    getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "placeSearchEscape");
    getActionMap().put("placeSearchEscape", new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e)
      {
        if (PlaceSearchField.this.onEscape != null)
        {
          PlaceSearchField.this.onEscape.run();
        }
        else if (PlaceSearchField.this.popup.isVisible())
        {
          hidePopup();
        }
        else
        {
          setText("");
        }
      }
    });
  }

  /**
   * Asks the geocoder ({@link NominatimClient}) in the background; does
   * nothing for empty input or while a search is running.
   */
  public void search()
  {
    String query = getText().trim();
    if (query.isEmpty() || searching)
      return;
    // Set before the worker starts, so a second Enter during the query returns early; done()
    // clears it on success and on failure alike.
    searching = true;
    showMessage("Searching\u2026", false);
    new SwingWorker<List<Place>, Void>()
    {
      @Override
      protected List<Place> doInBackground() throws Exception
      {
        return client.search(query);
      }

      @Override
      protected void done()
      {
        // Cleared before the result is shown, so a search started from within showResults or
        // choose is not blocked.
        searching = false;
        try
        {
          showResults(query, get());
        }
        catch (InterruptedException e)
        {
          // Restores the interrupt flag that get() consumed.
          Thread.currentThread().interrupt();
          hidePopup();
        }
        catch (ExecutionException e)
        {
          // Messages about the search service itself are shown as they are;
          // anything else gets a generic hint.
          Throwable cause = e.getCause();
          // The IOException message is passed on only when it starts with this prefix; any other
          // text, or a null message, is replaced by the connection hint.
          String reason = cause instanceof IOException && cause.getMessage() != null
              && cause.getMessage().startsWith("The search service")
                  ? cause.getMessage()
                  : "Check the internet connection.";
          showMessage("The search service cannot be reached. " + reason, true);
        }
      }
    }.execute();
  }

  /**
   * Puts the answer in front of the user (EDT), separate from the network
   * path. A single hit is chosen right away, several hits drop down below the
   * field, none gives a hint.
   */
  public void showResults(String query, List<Place> places)
  {
    // A copy, so later changes to the caller's list cannot shift the indices used by Enter.
    offered = List.copyOf(places);
    if (places.isEmpty())
    {
      showMessage("No place found for \"" + query + "\".", true);
    }
    else if (places.size() == 1)
    {
      choose(places.get(0));
    }
    else
    {
      // Closes a "Searching…" hint first; hidePopup also empties items, so it must run before the
      // list is rebuilt.
      hidePopup(); // results and hints share the same popup

      // plain `JMenuItem` instead of `JList`.
      popup.removeAll();
      items.clear();
      for (Place place : places)
      {
        String label = place.label();
        // With the limit 90, a 100-character label is shown as its first 89 characters plus "…",
        // 90 characters in all.
        String shown = label.length() > MAX_LABEL_LENGTH ? label.substring(0, MAX_LABEL_LENGTH - 1) + "\u2026" : label;
        JMenuItem item = new JMenuItem(shown);
        // the tooltip shows the full, untruncated label
        item.setToolTipText(label);
        item.addActionListener(e -> choose(place));
        popup.add(item);
        items.add(item);
      }
      addAttribution();
      // Cleared after the list is built, because the hidePopup call above does not reset the hint.
      message = null;
      showPopup();
      // Mark the first hit without moving the focus: the text field keeps the
      // keyboard.
      mark = 0;
      // The mark is always reset to the first entry for a new list, so an index left over from an
      // earlier, longer list cannot point past the end.
      showMark();
    }
  }

  /** Whether the result list is open. */
  public boolean isListShowing()
  {
    return !items.isEmpty();
  }

  /** Index of the marked entry in {@link #items} (the one chosen via Enter). */
  public int markedIndex()
  {
    return mark;
  }

  /** Moves the mark by {@code direction}, wrapping around at both ends. */
  void moveMark(int direction)
  {
    if (items.isEmpty())
      return;
    // floorMod keeps the index in range for negative steps: with 3 items, moving up from 0 gives
    // 2, and moving down from 2 gives 0.
    mark = Math.floorMod(mark + direction, items.size());
    showMark();
  }

  private void showMark()
  {
    for (int i = 0; i < items.size(); i++)
      items.get(i).setArmed(i == mark);
    // The selected path can be set only for a visible popup; showPopup does nothing while the
    // field is not on screen.
    if (popup.isVisible())
    {
      // keep the menu selection in step with the armed item
      MenuSelectionManager.defaultManager()
          .setSelectedPath(new MenuElement[]
          { popup, items.get(mark) });
    }
  }

  /**
   * Binds {@code keyCode}: runs {@code onList} while the list is open,
   * otherwise the key's previous action, if there is one.
   */
  private void bindKey(int keyCode, String name, Runnable onList)
  {
    KeyStroke key = KeyStroke.getKeyStroke(keyCode, 0);
    // The earlier binding is read before it is replaced, so caret movement and similar keys still
    // work while no list is open.
    Object previous = getInputMap(JComponent.WHEN_FOCUSED).get(key);
    Action fallback = previous == null ? null : getActionMap().get(previous);
    getInputMap(JComponent.WHEN_FOCUSED).put(key, name);
    getActionMap().put(name, new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e)
      {
        if (isListShowing())
          onList.run();
        else if (fallback != null)
          fallback.actionPerformed(e);
      }
    });
  }

  /**
   * Moves to a found place — no modal dialog: if {@code goTo} rejects the
   * place, the reason is shown as a hint.
   */
  public void choose(Place place)
  {
    // Closed before goTo runs, so a rejection hint replaces the list instead of stacking on top of
    // it.
    hidePopup();
    try
    {
      goTo.accept(place);
      message = null;
    }
    catch (IllegalArgumentException e)
    {
      // the rejection reason is shown to the user
      showMessage(e.getMessage(), true);
    }
  }

  /** Shows a hint in the popup; problems get the error colour and the attribution. */
  private void showMessage(String text, boolean problem)
  {
    message = text;
    hidePopup();
    popup.removeAll();
    // the text may contain user input and is shown as HTML, so escape it
    String safe = String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    JLabel label = new JLabel("<html><div style='width:280px'>" + safe + "</div></html>");
    label.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    if (problem)
    {
      // theme error colour, red as fallback
      Color error = UIManager.getColor("Component.error.focusedBorderColor");
      label.setForeground(error != null ? error : Color.RED.darker());
    }
    popup.add(label);
    if (problem)
      addAttribution();
    showPopup();
  }

  /** Adds {@link #ATTRIBUTION} below the popup content. */
  private void addAttribution()
  {
    popup.addSeparator();
    JLabel attribution = new JLabel(ATTRIBUTION);
    attribution.setFont(attribution.getFont().deriveFont(Font.PLAIN, attribution.getFont().getSize2D() - 1f));
    attribution.setForeground(UIManager.getColor("Label.disabledForeground"));
    attribution.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
    popup.add(attribution);
  }

  private void showPopup()
  {
    // JPopupMenu.show needs the invoker on screen; a field that is hidden or not yet shown gets no
    // popup.
    if (isShowing())
      popup.show(this, 0, getHeight());
  }

  /** Lets the host handle Escape. */
  public void setOnEscape(Runnable onEscape)
  {
    this.onEscape = onEscape;
  }

  private void hidePopup()
  {
    // Clearing items directly, not only via the listener, ends the list state even when the popup
    // was never visible.
    items.clear();
    popup.setVisible(false);
  }

  /** Hides the popup; text and hint stay. */
  public void closePopup()
  {
    hidePopup();
  }

  /** The current hint, {@code null} if none is displayed. */
  public String getMessage()
  {
    return message;
  }

  /** The most recently offered places, in display order. */
  public List<Place> getOffered()
  {
    return offered;
  }

  /** Whether a geocoding query is running. */
  public boolean isSearching()
  {
    return searching;
  }
}
