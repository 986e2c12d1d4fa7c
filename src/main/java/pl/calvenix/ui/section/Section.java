/*
 * A list of items that also carries one header value and one footer value, both null until given
 * to a constructor or setter.
 */
package pl.calvenix.ui.section;

import java.util.ArrayList;

public class Section<SHeader, SItem, SFooter> extends ArrayList<SItem> {

	private static final long serialVersionUID = 4609454737980755824L;
	private SHeader sHeader;
	private SFooter sFooter;


	public Section() {

	}

	public Section(SHeader sHeader) {
		setHeader(sHeader);
	}

	public Section(SHeader sHeader, SFooter sFooter) {
		// Delegates to the one-argument constructor so the header is set first.
		this(sHeader);
		setFooter(sFooter);
	}

	public void setHeader(SHeader sHeader) {
		this.sHeader = sHeader;
	}

	public void setFooter(SFooter sFooter) {
		this.sFooter = sFooter;
	}

	public SHeader getHeader() {
		return sHeader;
	}

	public SFooter getFooter() {
		return sFooter;
	}

}
