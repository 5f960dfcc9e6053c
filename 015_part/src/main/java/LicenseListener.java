/**
 * Listener type a LicenseChecker keeps for its verify results; LicenseChecker only stores it and
 * hands it back.
 */
public interface LicenseListener
{
}
