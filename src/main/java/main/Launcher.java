/*
 * Program entry point that starts a new REDCarrier with the command-line arguments.
 */
package main;

public class Launcher {
	public static void main(String[] args) throws Exception {
		new REDCarrier().main(args);
	}
}
