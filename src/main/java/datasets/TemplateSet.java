/*
 * XML root type with no fields; marshalling it produces an empty element.
 */
package datasets;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TemplateSet {

}
