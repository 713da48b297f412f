/*
 * Picks which value wins between a source element and a target value.
 */
package tool;

import jParser.JElement;

public interface ReconcileStrategy {
	
	public String decide(JElement sourceElement,String targetValue);

}
