/*
 * Empty class whose only member is a no-argument constructor.
 */
package communication;

public class PortOwner {
	
	public PortOwner() {}
}
