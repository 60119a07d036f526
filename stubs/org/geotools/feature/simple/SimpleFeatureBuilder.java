// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Builds features of one type; values are converted to the column classes where they can be.
package org.geotools.feature.simple;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicLong;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;

public class SimpleFeatureBuilder {

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final SimpleFeatureType type;
    private Object[] values;
    private int next;

    public SimpleFeatureBuilder(SimpleFeatureType type) {
        this.type = type;
        this.values = new Object[type.getAttributeDescriptors().size()];
    }

    /** Sets the next column's value. */
    public void add(Object value) {
        values[next++] = value;
    }

    public void set(String name, Object value) {
        int i = type.indexOf(name);
        if (i < 0) throw new IllegalArgumentException("No attribute " + name + " in " + type.getTypeName());
        values[i] = value;
    }

    /** The feature of the values given so far; the builder then starts empty again. */
    public SimpleFeature buildFeature(String id) {
        for (int i = 0; i < values.length; i++) {
            values[i] = convert(values[i], type.getAttributeDescriptors().get(i).getType().getBinding());
        }
        SimpleFeature feature = new SimpleFeature(id != null ? id : "fid-" + NEXT_ID.getAndIncrement(), type, values);
        values = new Object[values.length];
        next = 0;
        return feature;
    }

    /** Converts numbers, numeric text and text; a value that cannot be converted is kept as it is. */
    private static Object convert(Object value, Class<?> binding) {
        if (value == null || binding.isInstance(value)) return value;
        if (binding == String.class) return value.toString();
        try {
            if (Number.class.isAssignableFrom(binding) && (value instanceof Number || value instanceof String)) {
                BigDecimal n = new BigDecimal(value.toString().trim());
                if (binding == Integer.class) return n.intValueExact();
                if (binding == Long.class) return n.longValueExact();
                if (binding == Short.class) return n.shortValueExact();
                if (binding == Double.class) return n.doubleValue();
                if (binding == Float.class) return n.floatValue();
            }
            if (binding == Boolean.class && value instanceof Number n) return n.intValue() != 0;
        } catch (NumberFormatException | ArithmeticException e) {
            // not convertible: kept as given
        }
        return value;
    }
}
