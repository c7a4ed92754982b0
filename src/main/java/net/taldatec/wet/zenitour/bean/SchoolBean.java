/*
 * Holds one school's category id, name and x/y position, all as strings.
 */
package net.taldatec.wet.zenitour.bean;

public class SchoolBean extends BaseBean {

	public String categoryid;
	
	public String name;
	
	public String x;
	
	public String y;
	
}
