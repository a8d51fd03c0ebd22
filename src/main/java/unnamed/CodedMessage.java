/*
 * Holds a message either as literal text with string arguments, leaving code at 0, or as a numeric
 * code with arguments, leaving text null.
 */
package unnamed;

public final class CodedMessage
{
	/// Message text
	public String text;
	/// Message arguments
	public Object[] args;
	/// Message code
	public int code;
	
	public CodedMessage(final String text, final String[] args)
	{
		this.text = text;
		this.args = args;
	}
	
	public CodedMessage(final int messageCode, final Object[] params)
	{
		text = null;
		args = params;
		code = messageCode;
	}
}
