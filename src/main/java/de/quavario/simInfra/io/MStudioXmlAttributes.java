package de.quavario.simInfra.io;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Mandatory-attribute helpers for the hand-rolled SAX handlers of MATSim input files.
 *
 * <p>A missing or malformed attribute is reported as a {@link org.xml.sax.SAXException} whose
 * message names the element, the attribute and the source position, instead of surfacing as a
 * plain {@link NullPointerException} or {@link NumberFormatException}.</p>
 */
final class MStudioXmlAttributes {

    private MStudioXmlAttributes() {
    }

    /**
     * Returns the value of a mandatory XML attribute.
     *
     * @param attributes the attributes of the element being read
     * @param element    name of that element, for the error message; e.g. {@code "link"}
     * @param attribute  name of the mandatory attribute; e.g. {@code "id"}
     * @param locator    the handler's current document locator; its position ends up in the error
     *                   message. May be {@code null} (position omitted).
     *
     * @return the attribute value, never {@code null}
     *
     * @throws SAXException if the attribute is missing
     */
    static String required(Attributes attributes, String element, String attribute, Locator locator) throws SAXException {
        // An attribute present with an empty value returns "", not an error; only absence fails.
        String value = attributes.getValue(attribute);
        if(value == null) {
            throw new SAXException("Missing required attribute '" + attribute + "' on "
                    + describe(attributes, element) + position(locator) + ".");
        }
        return value;
    }


    /**
     * Returns a mandatory attribute parsed as {@code double}.
     *
     * @throws SAXException if the attribute is missing, or is not a number
     */
    static double requiredDouble(Attributes attributes, String element, String attribute, Locator locator) throws SAXException {
        String value = required(attributes, element, attribute, locator);
        try {
            // Surrounding whitespace is trimmed first, so " 3.5 " parses; the error message still
            // shows the untrimmed value.
            return Double.parseDouble(value.trim());
        } catch(NumberFormatException e) {
            throw new SAXException("Attribute '" + attribute + "' on "
                    + describe(attributes, element) + position(locator) + " is not a number: \"" + value + "\".");
        }
    }


    /**
     * Returns a mandatory attribute parsed as {@code int}.
     *
     * @throws SAXException if the attribute is missing, or is not a whole number
     */
    static int requiredInt(Attributes attributes, String element, String attribute, Locator locator) throws SAXException {
        String value = required(attributes, element, attribute, locator);
        try {
            // Values with a fraction such as "2.0", or beyond the int range, fail as not a whole
            // number.
            return Integer.parseInt(value.trim());
        } catch(NumberFormatException e) {
            throw new SAXException("Attribute '" + attribute + "' on "
                    + describe(attributes, element) + position(locator) + " is not a whole number: \"" + value + "\".");
        }
    }


    /**
     * Turns a null result of a lookup by id into a readable error.
     *
     * @param resolved       the looked-up object, may be {@code null}
     * @param attributes     the attributes of the element being read
     * @param element        name of that element, e.g. {@code "activity"}
     * @param attribute      name of the reference attribute, e.g. {@code "facility"}
     * @param referencedType what the reference points to, e.g. {@code "facility"}
     * @param locator        the handler's current document locator (position in the error)
     *
     * @return {@code resolved} when it is not {@code null}
     *
     * @throws SAXException if {@code resolved} is {@code null}
     */
    static <T> T requiredReference(T resolved, Attributes attributes, String element, String attribute, String referencedType, Locator locator) throws SAXException {
        if(resolved == null) {
            throw new SAXException(describe(attributes, element) + position(locator) + " refers to " + referencedType
                    + " \"" + attributes.getValue(attribute) + "\" as its '" + attribute + "' "
                    + referencedType + ", but the file does not define a " + referencedType + " with that id.");
        }
        return resolved;
    }

    /** {@code <agent>} for an element without id, {@code <activity id="work0">} when an id attribute exists. */
    private static String describe(Attributes attributes, String element) {
        // Only an attribute literally named "id" is shown, whatever other key identifies the
        // element.
        String id = attributes.getValue("id");
        return id != null
                ? "<" + element + " id=\"" + id + "\">"
                : "<" + element + ">";
    }

    /** " at line 42, column 17" - or empty when no usable position exists. */
    private static String position(Locator locator) {
        // SAX locators report -1 for an unknown line, so a negative line drops the whole position
        // rather than printing "line -1".
        return (locator != null && locator.getLineNumber() >= 0)
                ? " at line " + locator.getLineNumber() + ", column " + locator.getColumnNumber()
                : "";
    }
}
