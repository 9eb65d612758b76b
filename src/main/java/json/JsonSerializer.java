package json;

import android.util.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Writes a model object as JSON: its public instance fields by name, maps with their keys as
 * names, collections as arrays, and strings, numbers, booleans and null as they are.
 */
public class JsonSerializer {

    public final Object root;

    public JsonSerializer(Object root) {
        this.root = root;
    }

    public void write(JsonWriter writer, Object value) throws IOException, ProguardMappingException {
        if (value == null) {
            writer.nullValue();
        } else if (value instanceof String) {
            writer.value((String) value);
        } else if (value instanceof Boolean) {
            writer.value((Boolean) value);
        } else if (value instanceof Number) {
            writer.value((Number) value);
        } else if (value instanceof Map) {
            writer.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writer.name(String.valueOf(entry.getKey()));
                write(writer, entry.getValue());
            }
            writer.endObject();
        } else if (value instanceof Collection) {
            writer.beginArray();
            for (Object item : (Collection<?>) value) {
                write(writer, item);
            }
            writer.endArray();
        } else {
            writeFields(writer, value);
        }
    }

    /**
     * Platform types other than the above have no mapping, and a model without public fields has
     * lost them to shrinking; both throw rather than write an empty object.
     */
    private void writeFields(JsonWriter writer, Object value) throws IOException, ProguardMappingException {
        String typeName = value.getClass().getName();
        if (typeName.startsWith("java.") || typeName.startsWith("android.")) {
            throw new ProguardMappingException("No JSON mapping for " + typeName);
        }

        List<Field> fields = new ArrayList<>();
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) fields.add(field);
        }
        if (fields.isEmpty()) {
            throw new ProguardMappingException("No public fields to map in " + typeName + ", keep them in the ProGuard rules");
        }

        writer.beginObject();
        for (Field field : fields) {
            writer.name(field.getName());
            try {
                write(writer, field.get(value));
            } catch (IllegalAccessException e) {
                throw new ProguardMappingException("Field " + field.getName() + " of " + typeName + " can't be read");
            }
        }
        writer.endObject();
    }
}
