package constants;

/**
 * Interface for global constants
 *
 */
public interface Constants {
	/**
	 * Carrier version string exposed to the rest of the program.
	 */
	public static final String carrierVersion = "1.4.3";
	/** Session validity in milliseconds */
	public static final Integer sessionValidity = 3600000;
}
