/*
 * XML root holder for one numbered chunk of bytes in a transfer and whether it succeeded.
 */
package datasets;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TransferPartSet {
	public String transferIdent = "";
	public byte[] part;
	public String number = "";
	public boolean success = true;

}
