package AlriVik;

/**
 * Checked exception thrown inside decodeAndUnzip_7zip when the LZMA data cannot be decoded; the
 * method passes it on to its caller once its streams are closed.
 */
class IndividualException extends Exception {
	private static final long	serialVersionUID	= 5502968422149758552L;

	public IndividualException(String msg) {
		super(msg);
	}
}
