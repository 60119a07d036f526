/*
 * Holds one timed change to a set of links: a start time, link ids as strings, optional
 * replacement values for flow capacity, free speed and lanes, and any number of named attribute
 * changes. Each change pairs a ChangeType, which says how the number is applied, with a double in
 * an immutable ChangeValue. ChangeType converts to and from its XML name. copy and restoreFrom let
 * a caller snapshot an event and later roll it back; both copy the lists element by element but
 * share the ChangeValue and AttributeChange objects, whose fields are final.
 */
package de.quavario.simInfra.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Represents a timed change of attributes of a set of links.
 */
public class NetworkChangeEvent {

    /** start time of the change event */
    private double startTime;

    /**
     * Type of value operation of the link attribute modification.
     */
	public enum ChangeType {
		/**
		 * Only FACTOR has an XML name that differs from its constant name in more than case, so
		 * both "scaleFactor" and "factor" parse to it.
		 */
		ABSOLUTE("absolute"), FACTOR("scaleFactor"), OFFSET("offset");

        private final String xmlName;

        ChangeType(String xmlName) {
            this.xmlName = xmlName;
        }

		public String xmlName() {
			return xmlName;
		}

		/**
		 * Parses a ChangeType from its xml-String representation or its constant name.
		 */
		public static ChangeType fromXml(String text) {
			// Null or unmatched text yields null instead of an exception; for example, " Offset "
			// is trimmed and matches OFFSET, while "scale" returns null.
			if (text == null)
				return null;
			String t = text.trim();
			for (ChangeType type : values()) {
				if (type.xmlName.equalsIgnoreCase(t) || type.name().equalsIgnoreCase(t))
					return type;
			}
			return null;
		}

		/**
		 * Returning the XML name means string concatenation writes the XML form.
		 */
		@Override
		public String toString() {
			return xmlName;
		}
	}

	/**
	 * Represents a certain change operation with a value that is applied to an
	 * attribute of a link.
	 */
	public static final class ChangeValue {
		private final ChangeType type;
		private final double value;

		public ChangeValue(ChangeType type, double value) {
			this.type = type;
			this.value = value;
		}

		public ChangeType getType() {
			return type;
		}

		public double getValue() {
			return value;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof ChangeValue) {
				ChangeValue cv = (ChangeValue) o;
				// Double.compare treats NaN as equal to NaN and separates 0.0 from -0.0, which
				// keeps equals consistent with Double.hashCode.
				return type == cv.type && Double.compare(value, cv.value) == 0;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return 31 * (type == null ? 0 : type.hashCode()) + Double.hashCode(value);
		}

		@Override
		public String toString() {
			// For example, FACTOR with 0.5 prints "scaleFactor 0.5", and a null type prints only
			// "0.5".
			return (type == null ? "" : type.xmlName() + " ") + value;
		}

    }

    /**
	 * Represents a change of a named link attribute.
	 */
	public static final class AttributeChange {
		private final String name;
		private final ChangeValue change;

		public AttributeChange(String name, ChangeValue change) {
			this.name = name;
			this.change = change;
		}

        public String getName() {
            return name;
        }

        public ChangeValue getChange() {
            return change;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof AttributeChange) {
				AttributeChange ac = (AttributeChange) o;
				// Both parts are compared null-tolerantly, so two changes with null names and
				// equal values are equal.
				return Objects.equals(name, ac.name) && Objects.equals(change, ac.change);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, change);
		}
	}

    /**
     * The getter returns this live list, so callers add link ids through it.
     */
    private final List<String> linkIds = new ArrayList<>();
    private ChangeValue flowCapacityChange;
    private ChangeValue freespeedChange;
    private ChangeValue lanesChange;
    private final List<AttributeChange> attributeChanges = new ArrayList<>();

    public NetworkChangeEvent(double startTime) {
        this.startTime = startTime;
    }

	/**
	 * The copy gets new lists, so adding or removing link ids or attribute changes on it leaves
	 * this event unchanged.
	 */
	public NetworkChangeEvent copy() {
		NetworkChangeEvent c = new NetworkChangeEvent(startTime);
		c.linkIds.addAll(linkIds);
		c.flowCapacityChange = flowCapacityChange;
		c.freespeedChange = freespeedChange;
		c.lanesChange = lanesChange;
		c.attributeChanges.addAll(attributeChanges);
		return c;
	}

	/**
	 * Overwrites every field, including the start time, replacing both lists' contents instead of
	 * merging them.
	 */
	public void restoreFrom(NetworkChangeEvent saved) {
		this.startTime = saved.startTime;
		this.linkIds.clear();
		this.linkIds.addAll(saved.linkIds);
		this.flowCapacityChange = saved.flowCapacityChange;
		this.freespeedChange = saved.freespeedChange;
		this.lanesChange = saved.lanesChange;
		this.attributeChanges.clear();
		this.attributeChanges.addAll(saved.attributeChanges);
	}

	public double getStartTime() {
		return startTime;
	}

	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}

	public List<String> getLinkIds() {
		return linkIds;
	}

	public ChangeValue getFlowCapacityChange() {
		return flowCapacityChange;
	}

	public void setFlowCapacityChange(ChangeValue change) {
		this.flowCapacityChange = change;
	}

	public ChangeValue getFreespeedChange() {
		return freespeedChange;
	}

	public void setFreespeedChange(ChangeValue change) {
		this.freespeedChange = change;
	}

	public ChangeValue getLanesChange() {
		return lanesChange;
	}

	public void setLanesChange(ChangeValue change) {
		this.lanesChange = change;
	}

	public List<AttributeChange> getAttributeChanges() {
		return attributeChanges;
	}
}
