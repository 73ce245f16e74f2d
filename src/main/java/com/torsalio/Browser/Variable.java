/*
 * Holds one named browser variable. HttpUtil.setVariable fills either the literal or the
 * expression, and HttpUtil.getVariable reads only the literal.
 */
package com.torsalio.Browser;

public class Variable
{
    private String key;
    private String literalValue;
    /**
     * Holds the text that followed a leading "$", stored without the "$".
     */
    private String expression;
	
    public Variable( String key, String literalValue, String expression )
    {
        this.key = key;
        this.literalValue = literalValue;
        this.expression = expression;
    }
	
    public String getKey()
    {
        return this.key;
    }
	
    public String getLiteralValue()
    {
        return this.literalValue;
    }
	
    public String getExpression()
    {
        return this.expression;
    }
	
    public void setExpression( String expression )
    {
        this.expression = expression;
    }
	
    public void setLiteralValue( String literalValue )
    {
        this.literalValue = literalValue;
    }
}
