/*
 * XML root holder for one text mark value and whether a split starts after it.
 */
package datasets;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TextmarkSet {
	public String id = "";
	public String value = "";
	public Boolean startSplitAfter = false;

}
