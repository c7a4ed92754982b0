/*
 * Holds an id, a name and a label. The two-argument constructor sets only id and name, so label
 * stays null.
 */
package net.taldatec.wet.zenitour.bean;

public class SimpleBean extends BaseBean {

	public String id;

	public String name;

	public String label;

	public SimpleBean() {

	}

	public SimpleBean(String id, String name) {
		this.id = id;
		this.name = name;
	}

}
