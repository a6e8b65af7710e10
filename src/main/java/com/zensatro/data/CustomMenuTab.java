package com.zensatro.data;

/**
 * CustomMenuTab
 * Identifier and value of a custom menu tab.
 */
public class CustomMenuTab 
{
	public String identifier;
	
	public String value;

	@Override
	public String toString() 
	{
		// Null fields print as "null".
		return String.format("ID: %s, Value: %s", identifier, value);
	}
	
}
