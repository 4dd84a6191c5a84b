package coldfusion.cloud.util;

import coldfusion.runtime.Cast;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host server's casts of validated field values; a null value stays null.
 */
public enum FieldTypecastUtil {
    INSTANCE;

    public String getStringProperty(Object value) {
        return value == null ? null : Cast._String(value);
    }

    public Integer getIntegerProperty(Object value) {
        return value == null ? null : Cast._int(value);
    }

    public Long getLongProperty(Object value) {
        return value == null ? null : Cast._long(value);
    }

    public Double getDoubleProperty(Object value) {
        return value == null ? null : Cast._double(value);
    }

    /**
     * True for true, "true" and "yes", in any case.
     */
    public boolean getBooleanProperty(Object value) {
        String text = Cast._String(value);
        return "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text);
    }

    /**
     * A float vector from a float[], a double[] or a collection of numbers.
     */
    public float[] getVectorProperty(Object value) {
        if (value == null || value instanceof float[]) {
            return (float[]) value;
        }
        if (value instanceof double[] doubles) {
            float[] vector = new float[doubles.length];
            for (int i = 0; i < doubles.length; i++) {
                vector[i] = (float) doubles[i];
            }
            return vector;
        }
        Collection<?> numbers = (Collection<?>) value;
        float[] vector = new float[numbers.size()];
        int i = 0;
        for (Object number : numbers) {
            vector[i++] = (float) Cast._double(number);
        }
        return vector;
    }

    public Map<String, Object> getStringObjectMapProperty(Object value) {
        if (value == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        Cast._Map(value).forEach((key, entry) -> map.put(String.valueOf(key), entry));
        return map;
    }
}
