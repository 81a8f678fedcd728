/*
 * Pairs an action type with its description, text and attachment.
 */
package syrelio.sdk;

public class RuleAction 
{
	public RuleActionTypes type;
	public String description;
	public String text;
	public String attachment;
}
