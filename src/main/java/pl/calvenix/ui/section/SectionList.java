/*
 * An ordered list of sections, the structure that SectionAdapter flattens into rows.
 */
package pl.calvenix.ui.section;

import java.util.ArrayList;

public class SectionList<SHeader, SItem, SFooter> extends ArrayList<Section<SHeader, SItem, SFooter>> {

	private static final long serialVersionUID = -6338848277723780949L;

}
