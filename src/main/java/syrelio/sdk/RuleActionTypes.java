/*
 * Action kinds; fromInt maps an ordinal to its constant, throwing when out of range.
 */
package syrelio.sdk;

public enum RuleActionTypes {
	Message,
	FWUpgrade;
	
	private static RuleActionTypes[] allValues = values();
	public static RuleActionTypes fromInt(int n) {return allValues[n];}
}
