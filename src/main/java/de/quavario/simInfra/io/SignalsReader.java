package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.signals.AmberTimes;
import de.quavario.simInfra.signals.IntergreenTimes;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalController;
import de.quavario.simInfra.signals.SignalGroup;
import de.quavario.simInfra.signals.SignalGroupSettings;
import de.quavario.simInfra.signals.SignalPlan;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.simInfra.signals.SignalsData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Streaming SAX readers for the MATSim signal files — signal systems, signal groups, signal
 * control, amber times and intergreen times. They fill the supplied {@link SignalsData}
 * <b>additively</b>, so each file can be loaded separately into the same in-memory model.
 *
 * <p>Only the <b>v2.0</b> schema variants of the system, group and control files plus the 1.0
 * amber/intergreen files are supported. The legacy v1.x formats are <i>not</i> converted; opening one
 * is a clean error rather than a half-converted model.
 *
 * <p>Every time value goes through {@link MStudioTimeFormatUtils}.
 */
public class SignalsReader {

  /** The kinds of signal file this reader understands. */
  public enum FileType {
    SIGNAL_SYSTEMS("signalSystems", "Signal Systems"),
    SIGNAL_GROUPS("signalGroups", "Signal Groups"),
    SIGNAL_CONTROL("signalControl", "Signal Control"),
    AMBER_TIMES("amberTimes", "Amber Times"),
    INTERGREEN_TIMES("intergreenTimes", "Intergreen Times");

    /** The document's root element. */
    public final String rootElement;

    /** Human-readable name. */
    public final String displayName;

    FileType(String rootElement, String displayName) {
      this.rootElement = rootElement;
      this.displayName = displayName;
    }

    @Override
    public String toString() {
      return displayName;
    }
  }

  private final SignalsData data;

  public SignalsReader(SignalsData data) {
    this.data = data;
  }

  // =======================================================================================
  // Format sniffing
  // =======================================================================================

  /**
   * Identifies which kind of signals file {@code file} is from its root element, transparently
   * handling compressed files. Returns {@code null} when the file cannot be opened or its root
   * element is not one of the five signals file kinds — including for legacy v1.x signal system
   * files, which this reader does not convert. Never parses the whole document — only the head is
   * seen.
   */
  public static FileType detect(File file) {
    // Any failure to open or sniff, including an unreadable or truncated stream, is reported as
    // null rather than thrown, so callers only need a null check.
    try (InputStream is = MStudioStreams.openMaybeCompressed(file)) {
      // The stream is marked before the header is read; the bytes read here are only inspected,
      // and this stream is closed afterwards, so nothing needs rewinding.
      BufferedInputStream marked = MStudioStreams.markForSniff(is);
      return detectFromHeader(MStudioStreams.readHeader(marked, "a signal file"));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Identifies the signal-file kind of a document from its first bytes — the pure core of
   * {@link #detect(File)}, exposed so callers that already hold the header need no second open.
   * Returns {@code null} for a {@code null} header or when no known root element is present.
   *
   * <p>Legacy v1.x signal system files are <b>not</b> converted by this reader, so they are reported
   * as {@code null} here.
   */
  public static FileType detectFromHeader(String header) {
    if (header == null) return null;
    // The loop scans for the first '<' that opens a real element. "<?xml ...?><!-- c
    // --><ns:signalGroups ...>" skips the declaration and the comment, cuts the name at
    // whitespace, '>' or '/', drops the "ns:" prefix and yields SIGNAL_GROUPS.
    int at = 0;
    while ((at = header.indexOf('<', at)) >= 0) {
      at++;
      // A header that ends exactly on '<' has no element name to read yet, so the kind cannot be
      // told.
      if (at >= header.length()) return null;
      char c = header.charAt(at);
      // Only the character after '<' is checked. Scanning resumes from there, so the loop finds
      // the next '<' whatever follows inside a declaration, comment or DTD.
      if (c == '?' || c == '!') continue; // the XML declaration, a comment or a DTD
      int end = at;
      while (end < header.length()
          && !Character.isWhitespace(header.charAt(end))
          && header.charAt(end) != '>'
          && header.charAt(end) != '/') end++;
      String name = header.substring(at, end);
      int colon = name.indexOf(':');
      // Comparison uses the local part, so a prefixed root such as "x:amberTimes" matches the same
      // as an unprefixed one.
      if (colon >= 0) name = name.substring(colon + 1);
      for (FileType type : FileType.values()) {
        if (type.rootElement.equals(name)) {
          // The legacy v1.x system schema uses the same root element.
          if (type == FileType.SIGNAL_SYSTEMS && header.contains("signalSystems_v1.")) return null;
          return type;
        }
      }
      // The root element found is not a signals document.
      return null;
    }
    return null;
  }

  /**
   * Reads a signal file of the given known type additively into the model. {@code file} may be plain
   * or compressed XML. The actual document type is sniffed (and the stream rewound) so a wrong-type
   * file fails with a clean {@link SAXException} naming what was found.
   */
  public void read(FileType type, String filename) throws Exception {
    // The whole sniff-rewind-parse sequence shares one stream, so a compressed file is
    // decompressed only once.
    try (InputStream is = MStudioStreams.openMaybeCompressed(filename)) {
      BufferedInputStream marked = MStudioStreams.markForSniff(is);
      String header = MStudioStreams.readHeader(marked, "a MATSim signal file");
      FileType actual = detectFromHeader(header);
      // A v1.x system file sniffs as null, so it always lands here, and the legacy message takes
      // priority over the generic one.
      if (actual != type) {
        // These markers cover legacy layouts whose root is not one of the v2.0 roots as well as
        // the v1 system schema.
        if (header.contains("lightSignalSystems")
            || header.contains("signalSystems_v1.")
            || header.contains("signalSystemsConfig")) {
          throw new SAXException(
              "The file uses a legacy MATSim signal format (v1.x). Only signalSystems_v2.0,"
                  + " signalGroups_v2.0, signalControl_v2.0, amberTimes_v1.0 and"
                  + " intergreenTimes_v1.0 are supported.");
        }
        throw new SAXException(
            "The file is not a MATSim "
                + type.displayName.toLowerCase()
                + " file (no <"
                + type.rootElement
                + "> element at its start)"
                + (actual != null
                    ? "; it looks like a " + actual.displayName.toLowerCase() + " file."
                    : "."));
      }
      // The reset must come after the header is read and before parsing; without it the parser
      // would start in the middle of the document.
      marked.reset();
      // The flag is passed on to the shared parser factory. The handlers below work whether or not
      // the parser fills in local names.
      SAXParser parser = MStudioXmlParsers.newSaxParser(true);
      DefaultHandler selectedHandler =
          switch (type) {
            case SIGNAL_SYSTEMS -> new SystemsHandler();
            case SIGNAL_GROUPS -> new GroupsHandler();
            case SIGNAL_CONTROL -> new ControlHandler();
            case AMBER_TIMES -> new AmberHandler();
            case INTERGREEN_TIMES -> new IntergreenHandler();
          };
      // The handler writes into the shared model while parsing. If a parse error is thrown
      // part-way, whatever was read up to that point stays in the model.
      parser.parse(marked, selectedHandler);
    }
    // This runs only after a parse that completed without an exception, because any exception
    // above leaves the method first.
    data.markChanged();
  }

  // =======================================================================================
  // The five convenience entry points
  // =======================================================================================

  /** Reads a MATSim {@code signalSystems_v2.0} file additively into the model. */
  public void readSignalSystems(String filename) throws Exception {
    read(FileType.SIGNAL_SYSTEMS, filename);
  }

  /** Reads a MATSim {@code signalGroups_v2.0} file additively into the model. */
  public void readSignalGroups(String filename) throws Exception {
    read(FileType.SIGNAL_GROUPS, filename);
  }

  /** Reads a MATSim {@code signalControl_v2.0} file additively into the model. */
  public void readSignalControl(String filename) throws Exception {
    read(FileType.SIGNAL_CONTROL, filename);
  }

  /** Reads a MATSim {@code amberTimes_v1.0} file additively into the model. */
  public void readAmberTimes(String filename) throws Exception {
    read(FileType.AMBER_TIMES, filename);
  }

  /** Reads a MATSim {@code intergreenTimes_v1.0} file additively into the model. */
  public void readIntergreenTimes(String filename) throws Exception {
    read(FileType.INTERGREEN_TIMES, filename);
  }

  // =======================================================================================
  // Shared parse helpers
  // =======================================================================================

  /** Returns the local name, or the qualified name when the parser supplies no local name. */
  private static String tag(String localName, String qName) {
    // The local name is empty when the parser does not process namespaces, so the qualified name
    // is used then.
    return localName.isEmpty() ? qName : localName;
  }

  private static String required(Attributes atts, String name, String element)
      throws SAXException {
    String v = atts.getValue(name);
    if (v == null) {
      throw new SAXException("A <" + element + "> has no " + name + " attribute.");
    }
    return v;
  }

  private static int intAttr(Attributes atts, String name, String element) throws SAXException {
    String v = required(atts, name, element);
    try {
      // Surrounding whitespace is allowed, but fractions such as "12.5" and values beyond the int
      // range are rejected with the error below.
      return Integer.parseInt(v.trim());
    } catch (NumberFormatException e) {
      throw new SAXException(
          "<" + element + " " + name + "=\"" + v + "\"> is not a whole number of seconds.");
    }
  }

  /**
   * Returns an attribute as {@link Integer}, or {@code null} when it is absent.
   */
  private static Integer optionalInt(Attributes atts, String name, String element)
      throws SAXException {
    // An absent attribute gives null. A present attribute that is not a whole number still throws.
    return atts.getValue(name) == null ? null : Integer.valueOf(intAttr(atts, name, element));
  }

  // =======================================================================================
  // signalSystems_v2.0
  // =======================================================================================

  private final class SystemsHandler extends DefaultHandler {

    private SignalSystem system;
    private Signal signal;
    private boolean inTurningMoves;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {
      switch (tag(localName, qName)) {
        // A system with an id that was already loaded replaces the earlier entry, along with its
        // signals.
        case "signalSystem" -> {
          system =
              new SignalSystem(
                  Id.createId(required(atts, "id", "signalSystem"), SignalSystem.class));
          data.getSystems().put(system.getId(), system);
        }
        case "signal" -> {
          // A signal outside any system is skipped without error, and so are its lanes and turning
          // moves, because signal stays null.
          if (system == null) return;
          signal =
              new Signal(
                  Id.createId(required(atts, "id", "signal"), Signal.class),
                  Id.createIdForLink(required(atts, "linkIdRef", "signal")));
          system.addSignal(signal);
        }
        case "lane" -> {
          if (signal != null) {
            signal.getLaneIds().add(required(atts, "refId", "lane"));
          }
        }
        case "turningMoveRestrictions" -> {
          if (signal != null) {
            signal.setTurningMoveRestrictions(true);
            inTurningMoves = true;
          }
        }
        // A toLink counts only inside turningMoveRestrictions of the current signal. The flag is
        // cleared at the closing tag.
        case "toLink" -> {
          if (signal != null && inTurningMoves) {
            signal.getToLinkIds().add(Id.createIdForLink(required(atts, "refId", "toLink")));
          }
        }
        default -> {}
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      switch (tag(localName, qName)) {
        // Clearing the current element on close keeps stray children that follow it from attaching
        // to a closed parent.
        case "signalSystem" -> system = null;
        case "signal" -> signal = null;
        case "turningMoveRestrictions" -> inTurningMoves = false;
        default -> {}
      }
    }
  }

  // =======================================================================================
  // signalGroups_v2.0
  // =======================================================================================

  private final class GroupsHandler extends DefaultHandler {

    private Id<SignalSystem> system;
    private SignalGroup group;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {
      switch (tag(localName, qName)) {
        case "signalSystem" -> {
          system =
              Id.createId(required(atts, "refId", "signalSystem"), SignalSystem.class);
          // The return value is unused on purpose: the call alone makes an empty system appear in
          // the model.
          data.groupsOf(system); // registers the system even when it has no groups
        }
        case "signalGroup" -> {
          if (system == null) return;
          group =
              new SignalGroup(
                  Id.createId(required(atts, "id", "signalGroup"), SignalGroup.class));
          // Groups with the same id in the same system replace each other. Groups of other systems
          // are untouched.
          data.groupsOf(system).put(group.getId(), group);
        }
        case "signal" -> {
          if (group != null) {
            group
                .getSignalIds()
                .add(Id.createId(required(atts, "refId", "signal"), Signal.class));
          }
        }
        default -> {}
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      switch (tag(localName, qName)) {
        case "signalSystem" -> system = null;
        case "signalGroup" -> group = null;
        default -> {}
      }
    }
  }

  // =======================================================================================
  // signalControl_v2.0
  // =======================================================================================

  private final class ControlHandler extends DefaultHandler {

    private Id<SignalSystem> system;
    private SignalController controller;
    private SignalPlan plan;
    private SignalGroupSettings settings;
    private StringBuilder text;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {
      String t = tag(localName, qName);
      switch (t) {
        // Only the system id is kept. The controller is created and registered when its own
        // element opens.
        case "signalSystem" -> system =
            Id.createId(required(atts, "refId", "signalSystem"), SignalSystem.class);
        case "signalSystemController" -> {
          if (system == null) return;
          // The identifier is unknown at this point; it is filled in when controllerIdentifier
          // closes.
          controller = new SignalController(null);
          // Keyed by system, so a second controller for the same system replaces the first in the
          // model.
          data.getControllers().put(system, controller);
        }
        // The text is buffered because SAX may deliver an element's text in several characters()
        // calls.
        case "controllerIdentifier" -> text = new StringBuilder();
        case "signalPlan" -> {
          if (controller == null) return;
          plan =
              new SignalPlan(
                  Id.createId(required(atts, "id", "signalPlan"), SignalPlan.class));
          controller.getPlans().add(plan);
        }
        case "start", "stop" -> {
          if (plan == null) return;
          String v = required(atts, "daytime", t);
          double sec;
          try {
            // Times become seconds of the day. A value the utility rejects with any runtime
            // exception is reported together with its plan id.
            sec = MStudioTimeFormatUtils.parseTime(v.trim());
          } catch (RuntimeException e) {
            throw new SAXException(
                "<" + t + " daytime=\"" + v + "\"> in plan \"" + plan.getId()
                    + "\" is not a time (HH:MM:SS).");
          }
          if (t.equals("start")) plan.setStartTime(sec);
          else plan.setStopTime(sec);
        }
        case "cycleTime" -> {
          if (plan != null) {
            plan.setCycleTime(intAttr(atts, "sec", t));
          }
        }
        // An offset inside signalGroupSettings is skipped here; settings being non-null is what
        // tells the two apart.
        case "offset" -> {          // plan-level offset only
          if (plan != null && settings == null) {
            plan.setOffset(intAttr(atts, "sec", t));
          }
        }
        case "signalGroupSettings" -> {
          if (plan == null) return;
          // Onset and dropping start at 0 and keep that value when their elements are missing.
          settings =
              new SignalGroupSettings(
                  Id.createId(required(atts, "refId", t), SignalGroup.class),
                  0,
                  0);
          plan.addGroupSettings(settings);
        }
        case "onset" -> {
          if (settings != null) {
            settings.setOnset(intAttr(atts, "sec", t));
          }
        }
        case "dropping" -> {
          if (settings != null) {
            settings.setDropping(intAttr(atts, "sec", t));
          }
        }
        default -> {}
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (text != null) text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      switch (tag(localName, qName)) {
        case "signalSystem" -> system = null;
        case "signalSystemController" -> controller = null;
        case "controllerIdentifier" -> {
          if (controller != null && text != null) {
            // Whitespace and line breaks around the identifier text are removed.
            controller.setIdentifier(text.toString().trim());
          }
          // The buffer is dropped even when no controller is open, so later text is not collected.
          text = null;
        }
        case "signalPlan" -> plan = null;
        case "signalGroupSettings" -> settings = null;
        default -> {}
      }
    }
  }

  // =======================================================================================
  // amberTimes_v1.0 / intergreenTimes_v1.0
  // =======================================================================================

  private final class AmberHandler extends DefaultHandler {

    private final AmberTimes amber = new AmberTimes();
    private AmberTimes.Times current;
    private AmberTimes.SystemTimes system;

    /**
     * Each amber file read replaces the amber times the model held before, rather than merging
     * into them.
     */
    AmberHandler() {
      data.setAmberTimes(amber);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {
      String t = tag(localName, qName);
      switch (t) {
        case "globalDefaults" -> {
          // The Times for the element opened last becomes the target of the redAmber and amber
          // children that follow.
          current = new AmberTimes.Times(null, null);
          amber.setGlobalDefaults(current);
        }
        case "signalSystem" -> {
          system = new AmberTimes.SystemTimes();
          amber.getSystems().put(
              Id.createId(required(atts, "refId", t), SignalSystem.class), system);
        }
        case "systemDefaults" -> {
          if (system == null) return;
          current = new AmberTimes.Times(null, null);
          system.setSystemDefaults(current);
        }
        case "signal" -> {
          if (system == null) return;
          current = new AmberTimes.Times(null, null);
          system.getSignalTimes().put(
              Id.createId(required(atts, "refId", t), Signal.class), current);
        }
        case "redAmber" -> {
          if (current != null) current.setRedAmber(intAttr(atts, "seconds", t));
        }
        case "amber" -> {
          if (current != null) current.setAmber(intAttr(atts, "seconds", t));
        }
        // The proportion is model-wide, so it is accepted at any depth and does not need an open
        // system or Times.
        case "amberTimeGreen" -> {
          String v = required(atts, "proportion", t);
          try {
            amber.setAmberTimeGreen(Double.parseDouble(v.trim()));
          } catch (NumberFormatException e) {
            throw new SAXException(
                "<amberTimeGreen proportion=\"" + v + "\"> is not a number.");
          }
        }
        default -> {}
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      switch (tag(localName, qName)) {
        // "signal" shares this reset because per-signal times are also a Times target.
        case "globalDefaults", "systemDefaults", "signal" -> current = null;
        case "signalSystem" -> system = null;
        default -> {}
      }
    }
  }

  private final class IntergreenHandler extends DefaultHandler {

    private final IntergreenTimes intergreens = new IntergreenTimes();
    private Id<SignalSystem> system;
    private Id<SignalGroup> ending;

    /**
     * As with amber times, reading an intergreen file replaces the intergreen times held before.
     */
    IntergreenHandler() {
      data.setIntergreenTimes(intergreens);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {
      String t = tag(localName, qName);
      switch (t) {
        case "signalSystem" -> {
          system =
              Id.createId(required(atts, "refId", t), SignalSystem.class);
          // computeIfAbsent keeps an existing map, so a system listed twice in the file merges its
          // entries.
          intergreens.getSystems().computeIfAbsent(system, id -> new LinkedHashMap<>());
        }
        case "endingSignalGroup" -> {
          if (system == null) return;
          ending =
              Id.createId(required(atts, "refId", t), SignalGroup.class);
          // The ending group is registered even when it has no beginning groups.
          intergreens.getSystems().get(system).computeIfAbsent(ending, id -> new LinkedHashMap<>());
        }
        case "beginningSignalGroup" -> {
          if (system == null || ending == null) return;
          intergreens.put(
              system,
              ending,
              Id.createId(required(atts, "refId", t), SignalGroup.class),
              optionalInt(atts, "timeSeconds", t));
        }
        default -> {}
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      switch (tag(localName, qName)) {
        case "signalSystem" -> system = null;
        // Closing the ending group makes any following beginningSignalGroup outside it skipped.
        case "endingSignalGroup" -> ending = null;
        default -> {}
      }
    }
  }
}
