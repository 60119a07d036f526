/*
 * Holds one household: member person ids, vehicle ids, an optional income with its period and
 * currency, and custom attributes. copy builds a separate household under a new id, while
 * restoreFrom overwrites this household's state in place and keeps its id; both rebuild the member
 * and vehicle lists and copy each attribute entry with its class name. The id can be changed only
 * from within the package through setId, which Households.rename calls before re-keying its map.
 */
package de.quavario.simInfra.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Household implements Serializable {

    private static final long serialVersionUID = 1L;

    private Id<Household> id;

    /** Allowed periods for the income. */
    public enum IncomePeriod {
        YEAR, MONTH, WEEK, DAY, HOUR, SECOND;

        /** Lower-case name used in xml. */
        public String xmlName() {
            // Locale.ROOT keeps the lower-case names independent of the default locale, e.g. MONTH
            // becomes "month".
            return name().toLowerCase(Locale.ROOT);
        }

        /** Reverse of {@link #xmlName()}; {@code null} for unknown or blank input. */
        public static IncomePeriod fromXml(String s) {
            // Input is trimmed and matched case-insensitively, so " Month " gives MONTH; null,
            // blank or unknown text gives null.
            if (s == null) return null;
            for (IncomePeriod p : values()) {
                if (p.xmlName().equalsIgnoreCase(s.trim())) return p;
            }
            return null;
        }

        @Override
        public String toString() {
            return this.xmlName();
        }
    }

    /**
     * The getters return these lists themselves, so callers add or remove members and vehicles in
     * place.
     */
    private final List<Id<Person>> memberIds = new ArrayList<>();
    private final List<String> vehicleIds = new ArrayList<>();

    /**
     * Income, period and currency are set independently; income may be null.
     */
    private BigDecimal income;
    private IncomePeriod incomePeriod;
    private String incomeCurrency;

    private final MStudioAttributes attributes = new MStudioAttributes();

    public Household(final Id<Household> id) {
        this.id = id;
    }

    /** A copy of this household with a new id. */
    public Household copy(final Id<Household> newId) {
        // The new household gets its own lists holding the same id and vehicle entries; income is
        // shared, which is harmless because BigDecimal is immutable.
        Household c = new Household(newId);
        c.memberIds.addAll(this.memberIds);
        c.vehicleIds.addAll(this.vehicleIds);
        c.income = this.income;
        c.incomePeriod = this.incomePeriod;
        c.incomeCurrency = this.incomeCurrency;
        for (java.util.Map.Entry<String, MStudioAttributes.AttributeEntry> e : this.attributes.getEntries()) {
            c.attributes.putAttribute(e.getKey(), e.getValue().getValue(), e.getValue().getClassName());
        }
        return c;
    }

    /** Copies all mutable state (id excluded) from {@code src} into this household. */
    public void restoreFrom(final Household src) {
        this.memberIds.clear();
        this.memberIds.addAll(src.memberIds);
        this.vehicleIds.clear();
        this.vehicleIds.addAll(src.vehicleIds);
        this.income = src.income;
        this.incomePeriod = src.incomePeriod;
        this.incomeCurrency = src.incomeCurrency;
        // Existing attributes are removed by key from a copied key list, so removal does not
        // iterate over the map it changes, before src's entries are added.
        for (String key : new ArrayList<>(this.attributes.getAsMap().keySet())) {
            this.attributes.removeAttribute(key);
        }
        for (java.util.Map.Entry<String, MStudioAttributes.AttributeEntry> e : src.attributes.getEntries()) {
            this.attributes.putAttribute(e.getKey(), e.getValue().getValue(), e.getValue().getClassName());
        }
    }

    public Id<Household> getId() {
        return this.id;
    }

    // package-private: re-keying is done through Households.rename
    void setId(final Id<Household> id) {
        this.id = id;
    }

    public List<Id<Person>> getMemberIds() {
        return this.memberIds;
    }

    public List<String> getVehicleIds() {
        return this.vehicleIds;
    }

    /** May be {@code null}. */
    public BigDecimal getIncome() {
        return this.income;
    }

    public void setIncome(final BigDecimal income) {
        this.income = income;
    }

    public IncomePeriod getIncomePeriod() {
        return this.incomePeriod;
    }

    public void setIncomePeriod(final IncomePeriod incomePeriod) {
        this.incomePeriod = incomePeriod;
    }

    public String getIncomeCurrency() {
        return this.incomeCurrency;
    }

    public void setIncomeCurrency(final String incomeCurrency) {
        this.incomeCurrency = incomeCurrency;
    }

    public MStudioAttributes getAttributes() {
        return this.attributes;
    }
}
