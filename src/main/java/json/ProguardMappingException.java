package json;

/**
 * Thrown when a value can't be mapped to JSON, as when shrinking stripped a model's fields.
 */
public class ProguardMappingException extends Exception {
    public ProguardMappingException(String message) {
        super(message);
    }
}
