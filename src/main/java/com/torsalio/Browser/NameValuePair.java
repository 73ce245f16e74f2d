/*
 * Holds a key and a value that are set once in the constructor; the class has no setters.
 */
package com.torsalio.Browser;

public class NameValuePair
{
    private String key = null;
    private String value = null;
	
    public NameValuePair( String key, String value )
    {
        this.key = key;
        this.value = value;
    }
	
    public String getKey()
    {
        return this.key;
    }
	
    public String getValue()
    {
        return this.value;
    }
}
