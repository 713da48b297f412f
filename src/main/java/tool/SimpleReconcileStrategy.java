/*
 * Keeps the source element's value unless its tag name is in the exclusion set, in which case the
 * target value wins.
 */
package tool;

import jParser.JElement;

import java.util.Set;

public class SimpleReconcileStrategy implements ReconcileStrategy {
	
	private Set exclusionTagSet = null;
	
	
	public void setExclusionTagSet(Set exclusionTagSet) {
		this.exclusionTagSet = exclusionTagSet;
	}


	public String decide(JElement sourceElement,String targetValue) {
		String sourceValue = sourceElement.getElementValue();
		String tagName = sourceElement.getElementName();
		// With no exclusion set configured, the source value always wins.
		if(exclusionTagSet != null) {
			if(exclusionTagSet.contains(tagName)) {
				return targetValue;
			}
		}
		return sourceValue;
	}   

}
