/**
 * Checked exception; LicenseCanvas puts the missing property's name in its message.
 */
public final class LicenseException extends Exception {
    public LicenseException() {

    }

    public LicenseException(String message) {
        super(message);
    }
}
