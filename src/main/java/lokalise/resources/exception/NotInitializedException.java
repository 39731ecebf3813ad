package lokalise.resources.exception;

/**
 * Thrown when the SDK is used before LokaliseSDK.init.
 */
public class NotInitializedException extends RuntimeException {

    public NotInitializedException(String message) {
        // Unchecked, so calls into the SDK need not declare it.
        super(message);
    }
}
