package AlriVik;

/**
 * Checked exception thrown inside decodeAndUnzip_7zip and caught there, so it never leaves that
 * method.
 */
class IndividualException extends Exception {
	private static final long	serialVersionUID	= 5502968422149758552L;

	public IndividualException(String msg) {
		super(msg);
	}
}
