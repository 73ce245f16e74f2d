/*
 * Static helpers for the browser's HTTP side that share one process-wide store of named variables.
 * setVariable and assignVariable write Variable entries to the store, getVariable reads them back
 * with optional escaping, and expandVariables and expandVariablesOrNull replace $name references
 * in text with those values. resolveUrl turns a link into a full URL against the current one, and
 * the encode methods percent-encode text or a query. parseHttpResponse splits a raw response held
 * in a char buffer into a PageResponse, moving the body to the start of that same buffer and
 * undoing chunked transfer encoding.
 */
package com.torsalio.Browser;

import java.util.Vector;

import com.torsalio.wml.WmlItem;

public final class HttpUtil
{
    /**
     * Every Variable set so far, in insertion order, with at most one per key because setVariable
     * updates an existing key in place. Lookups scan it linearly, and entries stay until
     * clearVariables.
     */
    private static Vector variables = null;
	
    static
	{
	    variables = new Vector( 1, 1 );
	}
	
    /**
     * Linear scan that expects items ordered by owner index ascending, since it stops at the first
     * owner index past ownerIndex. Returns the first item matching both indexes, or null when none
     * does or the list is null
     */
    public static String findValue( Vector attributes, int ownerIndex, int nameIndex )
    {
        String value = null;
		
        if( attributes != null )
		{
		    WmlItem attribute = null;
			
            int len = attributes.size();
			
            for( int i = 0 ; i < len ; i++ )
			{
			    attribute = ( WmlItem ) attributes.elementAt( i );
				
                int owner = attribute.getOwnerIndex();
				
                if( owner == ownerIndex )
				{
				    int name = attribute.getNameIndex();
					
                    if( nameIndex == name )
					{
					    value = attribute.getValue();
						break;
					}
				}
				else if( owner > ownerIndex )
				{
				    break;
				}
			}
		}
		
        return value;
	}
	
    /**
     * A name that fails isValidName is dropped without notice. The value must be non-null: one
     * starting with "$" is stored as an expression without the "$" (so "$y" keeps "y"), and any
     * other value is stored as a literal.
     */
    public static void setVariable( String name, String value )
    {
        if( !isValidName( name ) )
		{
		    return;
		}
		
        String expression = null;
		
        if( value.startsWith( "$" ) )
		{
		    expression = value.substring( 1 );
		}
		
        int len = variables.size();
		
        for( int i = 0 ; i < len ; i++ )
		{
		    Variable variable = ( Variable ) variables.elementAt( i );
			
            if( variable.getKey().compareTo( name ) == 0 )
			{
			    // Only one field of an existing entry changes. Setting "a" to "x" and then to "$y"
			    // leaves the literal "x" in place, and getVariable still returns it.
			    if( value.startsWith( "$" ) )
				{
				    variable.setExpression( expression );
				}
                else
				{
				    variable.setLiteralValue( value );
				}
				
                return;
			}
		}
		
        Variable newVariable = null;
		
        if( value.startsWith( "$" ) )
		{
		    newVariable = new Variable( name, null, expression );
		}
        else
		{
		    newVariable = new Variable( name, value, null );
		}
		
        variables.addElement( newVariable );
	}
	
    /**
     * Accepts non-blank names made only of ASCII letters, digits, '_' and ':' that do not start
     * with a digit. For example, "user:id" passes, while "1a", "a-b" and " a" fail.
     */
    private static boolean isValidName( String name )
    {
		
        if(( name == null ) || ( name.trim().length() <= 0 ) )
		{
		    return false;
		}
		
        char[] letters = name.toCharArray();
		
        // The blank check above guarantees at least one char, so letters[0] exists.
        if( ( letters[ 0 ] >= '0' ) && ( letters[ 0 ] <= '9' ) )
		{
		    return false;
		}
		
        for( int i = 0 ; i < letters.length ; i++ )
		{
		    if( ( ( letters[ i ] < 'A' ) ||
                  ( letters[ i ] > 'Z' ) ) &&
                ( ( letters[ i ] < 'a' ) ||
                  ( letters[ i ] > 'z' ) ) &&
                ( ( letters[ i ] < '0' ) ||
                  ( letters[ i ] > '9' ) ) &&
                ( letters[ i ] != '_' ) &&
                ( letters[ i ] != ':' ) )
			{
			    return false;
			}
		}
		
        return true;
    }
	
    /**
     * A null name gives "", where getVariable would dereference it.
     */
    public static String getVariableOrEmpty( String name )
    {
        if( name == null )
		{
		    return "";
		}
		
        return getVariable( name );
    }
	
    /**
     * Returns true even when setVariable ignored the name as invalid.
     */
    public static boolean assignVariable( String name, String value )
    {
        setVariable( name, value );
		
        return true;
    }
	
    // Looks up a variable; a ":e"/":escape", ":u"/":unesc" or ":n"/":noesc" suffix selects escaping
    public static String getVariable( String name )
    {
        String value = "";
		
        int len = variables.size();
		
        int suffix = -1;
		
        // The "(name)" form is unwrapped before the suffix check, so "(a:e)" behaves like "a:e".
        if( name.startsWith( "(" ) && name.endsWith( ")" ) )
		{
		    name = name.substring( 1, name.length() - 1 );
		}
		
        // The suffix match ignores case, so "a:E" counts, but the key comparison below is exact
        // and case-sensitive.
        String lowerCase = name.toLowerCase();
		
        if( lowerCase.endsWith( ":e" ) )
		{
		    name = name.substring( 0, name.length() - 2 );
			
            suffix = 1;
		}
        else if( lowerCase.endsWith( ":escape" ) )
		{
		    name = name.substring( 0, name.length() - 7 );
			
            suffix = 1;
		}
        else if( lowerCase.endsWith( ":u" ) )
		{
		    name = name.substring( 0, name.length() - 2 );
			
            suffix = 2;
		}
        else if( lowerCase.endsWith( ":unesc" ) )
		{
		    name = name.substring( 0, name.length() - 6 );
			
            suffix = 2;
		}
        else if( lowerCase.endsWith( ":n" ) )
		{
		    // The no-escape suffixes are stripped, and the literal is then returned unchanged,
		    // exactly as with no suffix.
		    name = name.substring( 0, name.length() - 2 );
			
            suffix = 3;
		}
        else if( lowerCase.endsWith( ":noesc" ) )
		{
		    name = name.substring( 0, name.length() - 6 );
			
            suffix = 3;
		}
		
        // The first entry with an equal key wins; a name with no entry leaves value as "".
        for( int i = 0 ; i < len ; i++ )
		{
		    Variable variable = ( Variable ) variables.elementAt( i );
			
            if( variable.getKey().compareTo( name ) == 0 )
			{
			    // Only the literal is read; a variable set only through a "$" expression has none
			    // and gives "", as an unknown name does
			    value = variable.getLiteralValue();
				
                if( value == null )
				{
				    value = "";
				}
				
                if( suffix == 1 )
				{
				    // For example, "a b&c" becomes "a%20b%26c".
				    value = urlEncode( value );
				}
                else if( suffix == 2 )
				{
				    value = urlDecode( value );
				}
				
                break;
			}
		}
		
        return value;
    }
	
    /**
     * Decodes "%41" to 'A' and '+' to a space. Each escape yields one char of that code, so
     * "%C3%A9" gives two chars rather than one combined char. Any malformed escape returns the
     * whole input undecoded.
     */
    private static String urlDecode( String s )
    {
        StringBuffer str = new StringBuffer();
		
        for( int i = 0 ; i < s.length() ; i++ )
		{
		    char next = s.charAt( i );
			
            switch( next )
			{
			  case '%':
				try
				{
				    char hex = ( char ) Integer.parseInt
						( s.substring( i + 1, i + 3 ), 16 );
					
				    str.append( hex );
					
				    // Skips the two hex digits just read; the loop's own i++ then moves past the
				    // last one.
				    i = i + 2;
				}
				catch( NumberFormatException ignored )
				{
				    return s;
				}
				catch( StringIndexOutOfBoundsException ignored )
				{
				    // A '%' with fewer than two chars after it
				    return s;
				}
				break;
				
			  case '+':
				str.append( ' ' );
				break;
				
			  default:
				  str.append( next );
			  break;
			}
		}
		
        return str.toString();
    }
	
    /**
     * Letters, digits and - _ . ! ~ * ` ( ) pass through unchanged. Every other char becomes '%'
     * plus two lower-case hex digits, so "a b/c" gives "a%20b%2fc".
     */
    public static String urlEncode( String s )
    {
        StringBuffer str = new StringBuffer( "" );
		
        char next;
        int len = s.length();
		
        for( int i = 0 ; i < len ; i++ )
		{
		    next = s.charAt( i );
			
            if( ( next >= 'A' ) && ( next <= 'Z' ) ||
                ( next >= 'a' ) && ( next <= 'z' ) ||
                ( next >= '0' ) && ( next <= '9' ) ||
                ( next == '-' ) ||
                ( next == '_' ) ||
                ( next == '.' ) ||
                ( next == '!' ) ||
                ( next == '~' ) ||
                ( next == '*' ) ||
                ( next == '`' ) ||
                ( next == '(' ) ||
                ( next == ')' ) )
			{
			    str.append( next );
			}
            else
			{
			    str.append( '%' );
				
                str.append( hexEncodeChar( next ) );
			}
		}
		
        return str.toString();
    }
	
    /**
     * Two lower-case hex digits of the char code, e.g. ' ' (32) gives "20" and '\t' (9) gives
     * "09". A char past ISO-8859-1 gives "3f", the '?' that getBytes() writes for it
     */
    private static String hexEncodeChar( char next )
    {
        StringBuffer hex = new StringBuffer();
		
        char first = ( next > 0xff ) ? '?' : next;
        // The low and high four bits of the char code; for 'A' (65) these are 1 and 4, giving
        // "41".
        int byte0 = first % 16;
        int byte1 = first / 16;
		
        hex.append( toHexDigit( byte1 ) );
		
        hex.append( toHexDigit( byte0 ) );

        return hex.toString();
    }
	
    /**
     * val must be 0 to 15: for example, 7 maps to '7' and 10 maps to 'a' ('a' - 10 + 10).
     */
    private static char toHexDigit( int val )
    {
        char res = ( char ) val;
		
        if( val > 9 )
		{
		    res += 'a' - 10;
		}
        else
		{
		    res += '0';
		}
		
        return res;
    }
	
    // Replaces $name and $(name) references with their values; "$$" yields a literal '$'
    public static String expandVariables( String str )
    {
        // str must be non-null; unknown names expand to "", as getVariable returns.
        int strLen = str.length();
		
        if( strLen == 0 )
		{
		    return "";
		}
		
        StringBuffer expandedStr = new StringBuffer( 1 );
		
        char[] strChars = str.toCharArray();
		
        for( int i = 0 ; i < strLen ; i++ )
		{
		    // A '$' that is the last char fails the length test and is copied as is by the final
		    // branch.
		    if( ( strChars[ i ] == '$' ) && ( i + 1 < strLen ) &&
                ( strChars[ i + 1 ] != '$' ) )
			{
			    // The buffer is sized to the whole input, so any name fits. Its unused tail stays
			    // '\0', which trim() below removes because trim drops chars up to ' '.
			    char[] varName = new char[ strLen ];
				
                int a = 0;
				
                boolean parentheses = false;
				
                i++;
				
                if( strChars[ i ] == '(' )
				{
				    parentheses = true;
					
                    i++;
				}
				
                // Name chars are the same set that isValidName accepts, so ':' suffixes such as
                // "$a:e" reach getVariable and select escaping.
                while( i < strLen )
				{
				    if( ( ( strChars[ i ] < 'A' ) ||
                          ( strChars[ i ] > 'Z' ) ) &&
                        ( ( strChars[ i ] < 'a' ) ||
                          ( strChars[ i ] > 'z' ) ) &&
                        ( ( strChars[ i ] < '0' ) ||
                          ( strChars[ i ] > '9' ) ) &&
                        ( strChars[ i ] != '_' ) &&
                        ( strChars[ i ] != ':' ) )
					{
					    // Steps back so the for loop's i++ lands on the char that ended the name
					    // and copies it; with a = "1", "$a-b" gives "1-b".
					    i--;
						
                        break;
					}
					
                    varName[ a ] = strChars[ i ];
					
                    i++;
                    a++;
				}
				
                // If a non-name char follows '$', the name is empty and expands to "", so "$ x"
                // becomes " x".
                String value = getVariable( new String
												   ( varName ).trim() );
				
                if( parentheses == true )
				{
				    // Only a ')' directly after the name is consumed; "$(a" without a closing
				    // parenthesis still expands.
				    if( ( i + 1 < strLen ) && ( strChars[ i + 1 ] == ')' ) )
					{
					    i++;
					}
					
                    parentheses = false;
				}
				
                expandedStr.append( value );
			}
		    else if( ( strChars[ i ] == '$' ) && ( i + 1 < strLen ) &&
                     ( strChars[ i + 1 ] == '$' ) )
			{
			    // "$$" gives one '$', and i++ skips the second '$' so it does not start a
			    // reference.
			    expandedStr.append( '$' );
				
                i++;
			}
            else
			{
			    expandedStr.append( strChars[ i ] );
			}
		}
		
        return expandedStr.toString();
    }
	
    /**
     * Runs the same scan as expandVariables but returns null for null input, so a change to one
     * scan needs the same change in the other.
     */
    public static String expandVariablesOrNull( String str )
    {
        if( str == null )
		{
		    return null;
		}
		
        int strLen = str.length();
		
        if( strLen == 0 )
		{
		    return "";
		}
		
        StringBuffer expandedStr = new StringBuffer( 1 );
		
        char[] strChars = str.toCharArray();
		
        for( int i = 0 ; i < strLen ; i++ )
		{
		    if( ( strChars[ i ] == '$' ) && ( i + 1 < strLen ) &&
                ( strChars[ i + 1 ] != '$' ) )
			{
			    char[] varName = new char[ strLen ];
				
                int a = 0;
				
                boolean parentheses = false;
				
                i++;
				
                if( strChars[ i ] == '(' )
				{
				    parentheses = true;
					
                    i++;
				}
				
                while( i < strLen )
				{
				    if( ( ( strChars[ i ] < 'A' ) ||
                          ( strChars[ i ] > 'Z' ) ) &&
                        ( ( strChars[ i ] < 'a' ) ||
                          ( strChars[ i ] > 'z' ) ) &&
                        ( ( strChars[ i ] < '0' ) ||
                          ( strChars[ i ] > '9' ) ) &&
                        ( strChars[ i ] != '_' ) &&
                        ( strChars[ i ] != ':' ) )
					{
					    i--;
						
                        break;
					}
					
                    varName[ a ] = strChars[ i ];
					
                    i++;
                    a++;
				}
				
                String value = getVariable( new String
												   ( varName ).trim() );
				
                if( parentheses == true )
				{
				    if( ( i + 1 < strLen ) && ( strChars[ i + 1 ] == ')' ) )
					{
					    i++;
					}
					
                    parentheses = false;
				}
				
                expandedStr.append( value );
			}
		    else if( ( strChars[ i ] == '$' ) && ( i + 1 < strLen ) &&
                     ( strChars[ i + 1 ] == '$' ) )
			{
			    expandedStr.append( '$' );
				
                i++;
			}
            else
			{
			    expandedStr.append( strChars[ i ] );
			}
		}
		
        return expandedStr.toString();
    }
	
    /**
     * Empties the shared store, so afterwards every name reads as "".
     */
    public static void clearVariables()
    {
        variables.removeAllElements();
    }
	
	
    /**
     * Both arguments must be non-null. A link with a known scheme is returned as is; otherwise,
     * when the current URL has a known scheme, the link is resolved by its form ("/path", "?query"
     * or a relative name).
     */
    public static String resolveUrl( String currentUrl, String nextUrl )
    {
        String resolvedUrl = "";
		
        if( ( nextUrl.startsWith( "http://" ) ) ||
            ( nextUrl.startsWith( "https://" ) ) ||
            ( nextUrl.startsWith( "wap://" ) ) ||
            ( nextUrl.startsWith( "file://" ) ) )
		{
		    resolvedUrl = nextUrl;
		}
        else if( ( currentUrl.startsWith( "http://" ) ) ||
                 ( currentUrl.startsWith( "https://" ) ) ||
                 ( currentUrl.startsWith( "wap://" ) ) ||
                 ( currentUrl.startsWith( "file://" ) ) )
		{
		    // "/c" keeps only the scheme and host of the current URL.
		    if( nextUrl.startsWith( "/" ) )
			{
			    resolvedUrl = resolveAbsolutePath( currentUrl, nextUrl );
			}
            else if( nextUrl.startsWith( "?" ) )
			{
			    resolvedUrl = resolveQueryUrl( currentUrl, nextUrl );
			}
            else
			{
			    // A relative name replaces the last path segment of the current URL.
			    int queryStart = currentUrl.indexOf( '?' );
				
                int lastSlash = currentUrl.lastIndexOf( '/' );
				
                // The second slash of "scheme://"; a slash past it starts the path
                int hostStart = currentUrl.indexOf( "//" ) + 1;
				
                if( lastSlash > hostStart )
				{
				    if( ( queryStart > 0 ) &&
                        ( queryStart < lastSlash ) )
					{
					    lastSlash = currentUrl.
							substring( 0, queryStart ).lastIndexOf( '/' );
					}
					
                    if( lastSlash > hostStart )
					{
					    String action = currentUrl.substring
							( 0, lastSlash + 1 );
						
					    resolvedUrl = action.concat( nextUrl );
					}
                    else
					{
					    // No path before the query
					    resolvedUrl = currentUrl.substring( 0, queryStart ) + '/' + nextUrl;
					}
				}
                else if( currentUrl.startsWith( "file://" ) )
				{
				    lastSlash = currentUrl.lastIndexOf( '\\' );
					
                    if( lastSlash > 6 )
					{
					    String action = currentUrl.substring
							( 0, lastSlash + 1 );
						
                        resolvedUrl = action + nextUrl;
					}
				}
                else
				{
				    // No path; a query is dropped
				    resolvedUrl = ( ( queryStart > 0 ) ? currentUrl.substring( 0, queryStart ) :
                                    currentUrl ) + '/' + nextUrl;
				}
			}
		}
        else
		{
		    // With no known scheme on the current URL, there is nothing to resolve against, so the
		    // link is returned unchanged.
		    resolvedUrl = nextUrl;
		}
		
        return resolvedUrl;
	}
	
    private static String resolveAbsolutePath( String currentUrl,
											   String nextUrl )
    {
        String root = "";
		
        int firstSlash = currentUrl.indexOf( "/", 8 );
		
        if( firstSlash < 0 )
		{
		    root = currentUrl;
		}
        else
		{
		    root = currentUrl.substring( 0, firstSlash );
		}
		
        return ( root + nextUrl );
    }
	
    private static String resolveQueryUrl( String currentUrl, String nextUrl )
    {
        String doc = "";
		
        int questionMark = currentUrl.indexOf( "?" );
		
        if( questionMark < 0 )
		{
		    doc = currentUrl;
		}
        else
		{
		    doc = currentUrl.substring( 0, questionMark );
		}
		
        return ( doc + nextUrl );
    }
	
    /**
     * Null passes through; only spaces change, so "a b" becomes "a+b".
     */
    public static String encodeSpacesAsPlus( String str )
    {
        if( str != null )
		{
		    StringBuffer out = new StringBuffer();
			
            for( int i = 0 ; i < str.length() ; i++ )
			{
			    char next = str.charAt( i );
				
                switch( next )
				{
				  case ' ':
					out.append( '+' );
					break;
					
				  default:
					  out.append( next );
					break;
				}
			}
			
            str = out.toString();
		}
		
        return str;
    }
	
    public static String encodeQuery( String str )
    {
        if( str != null )
		{
		    int queryBegin = str.indexOf( '?' );
			
            if( queryBegin > 0 )
			{
			    String query = str.substring( queryBegin + 1 );
				
                String begin = str.substring( 0, queryBegin + 1 );
				
                query = encodeQueryPart( query );
				
                str = begin + query;
			}
		}
		
        return str;
    }
	
    /**
     * Differs from urlEncode in two ways: it keeps '=' and '&' so name=value pairs survive, and it
     * writes a space as '+'. A literal '+' is escaped, so "q=a b+c" gives "q=a+b%2bc".
     */
    private static String encodeQueryPart( String str )
    {
        StringBuffer out = new StringBuffer();
		
        for( int i = 0 ; i < str.length() ; i++ )
		{
		    char next = str.charAt( i );
			
            if( ( next >= 'A' ) && ( next <= 'Z' ) ||
                ( next >= 'a' ) && ( next <= 'z' ) ||
                ( next >= '0' ) && ( next <= '9' ) ||
                ( next == '-' )              ||
                ( next == '_' )              ||
                ( next == '.' )              ||
                ( next == '!' )              ||
                ( next == '~' )              ||
                ( next == '*' )              ||
                ( next == '`' )              ||
                ( next == '(' )              ||
                ( next == ')' )              ||
                ( next == '=' )              ||
                ( next == '&' ) )
			{
			    out.append( next );
			}
            else if( next == ' ' )
			{
			    out.append( '+' );
			}
            else
			{
			    out.append( '%' );
				
                out.append( hexEncodeChar( next ) );
			}
		}
		
        return out.toString();
    }
	
    // Splits a number into 7-bit groups, most significant first; all but the last have the high bit set
    public static int[] encodeVarInt( int num )
    {
        int[] varpart = null;
		
        if( num <= 127 )
		{
		    varpart = new int[ 1 ];
			
            varpart[ 0 ] = num;
		}
        else if( num >= 128 && num <= 16383 )
		{
		    varpart = new int[ 2 ];
			
		    varpart[ 0 ] = ( num >> 7 );
		    varpart[ 0 ] = varpart[ 0 ] & 0x0000007F;
			
            varpart[ 0 ] = 0x80 | varpart[ 0 ];
			
            varpart[ 1 ] = num & 0x0000007F;
			
            varpart[ 1 ] = varpart[ 1 ] & 0x0000007F;
		}
        else if( num >= 16384 && num <= 2097151 )
		{
		    varpart = new int[ 3 ];
			
		    varpart[ 0 ] = ( num >> 14 );
		    varpart[ 0 ] = varpart[ 0 ] & 0x0000007F;
			
            varpart[ 0 ] = 0x80 | varpart[ 0 ];
			
            varpart[ 1 ] = ( num >> 7 );
		    varpart[ 1 ] = varpart[ 1 ] & 0x0000007F;
			
            varpart[ 1 ] = 0x80 | varpart[ 1 ];
			
            varpart[ 2 ] = num & 0x0000007F;
			
            varpart[ 2 ] = varpart[ 2 ] & 0x0000007F;
		}
        else if( num <= 268435455 )
		{
		    varpart = new int[ 4 ];
			
		    varpart[ 0 ] = ( num >> 21 );
		    varpart[ 0 ] = varpart[ 0 ] & 0x0000007F;
			
            varpart[ 0 ] = 0x80 | varpart[ 0 ];
			
            varpart[ 1 ] = ( num >> 14 );
		    varpart[ 1 ] = varpart[ 1 ] & 0x0000007F;
			
            varpart[ 1 ] = 0x80 | varpart[ 1 ];
			
            varpart[ 2 ] = ( num >> 7 );
		    varpart[ 2 ] = varpart[ 2 ] & 0x0000007F;
			
            varpart[ 2 ] = 0x80 | varpart[ 2 ];
			
            varpart[ 3 ] = num & 0x0000007F;
			
            varpart[ 3 ] = varpart[ 3 ] & 0x0000007F;
		}
		
        return varpart;
    }
	
    /**
     * For example, -1 gives 255, -128 gives 128 and 5 stays 5.
     */
    public static int toUnsigned( byte b )
    {
        int i = b;
		
        return ( i < 0 ) ? i + 256 : i;
    }
	
    /**
     * For example, "text/vnd.wap.wml; charset=utf-8" gives "text/vnd.wap.wml". A ';' at index 0 is
     * not cut.
     */
    public static String stripParams( String contentType )
    {
        if( contentType == null )
		{
		    return null;
		}
		
        contentType = contentType.trim();
		
        int semicolon = contentType.indexOf( ';' );
		
        if( semicolon > 0 )
		{
		    contentType = contentType.substring( 0, semicolon ).trim();
		}
		
        return contentType;
	}
	
    // Parses the headers, moves the body to the start of the buffer and decodes a chunked body in place
    public static PageResponse parseHttpResponse( char[] content, 
			int length )
    {
        if( content == null )
		{
		    return null;
		}
		
        // Marks the end of the status line; the search for the blank line that ends the headers
        // starts after it.
        int lineFeed = indexOfLineEnd( content, 0, length );
		
		
        int end = indexOfHeaderEnd( content, lineFeed + 2, length );
		
        if( end == -1 )
		{
		    return null;
		}
		
        // end is just past "\r\n\r\n", so headerEnd is the '\r' ending the last header line.
        // Passing headerEnd + 1 keeps the blank line out of the header parse.
        int headerEnd = end - 4;
		
        PageResponse response = parseHeaders( content, 0, headerEnd + 1 );
		
        // Body length: for example, length 120 with end 100 leaves 20 chars.
        int charLen = length - end;
		
        // The body is moved only after parseHeaders has built its strings, because the copy
        // overwrites the header chars. The move happens before the null check, so the buffer is
        // rewritten even when null is returned.
        System.arraycopy( content, end, content, 0, charLen );
		
        if( response == null )
		{
		    return null;
		}
		
        String transferEncoding = response.getHeader( "Transfer-Encoding" );
		
        String contentEncoding = response.getContentEncoding();
		
        int offset = 0;
		
        // Matches only the exact, lower-case value "chunked".
        if( ( transferEncoding != null ) &&
            ( transferEncoding.compareTo( "chunked" ) == 0 ) )
		{
		    // Chunks are "size[;ext]\r\n", the data, then "\r\n"; for example,
		    // "5\r\nhello\r\n0\r\n\r\n" leaves "hello" at index 0 with offset 5.
		    int contentLength = 0;
			
            StringBuffer lengthString = new StringBuffer( 1 );
			
            try
			{
			    for( int i = 0 ; i < charLen ; i++ )
				{
				    char next = content[ i ];
					
				    boolean started = false;
					
				    // Collects the hex size up to the line end; chars from ';' on (chunk
				    // extensions) are left out.
				    while( ( i + 1 < charLen ) && ( next != '\r' ) &&
                           ( content[ i + 1 ] != '\n' ) )
					{
					    if( next == ';' )
						{
						    started = true;
						}
						
                        if( started == false )
						{
						    lengthString.append( next );
						}
						
                        next = content[ ++i ];
					}
					
                // Skips the CRLF so that i points at the first data char.
                i = i + 2;
					
                try
					{
                        contentLength = Integer.parseInt
							( lengthString.toString().trim(), 16 );
						
                        // A size of 0 marks the last chunk, and a size larger than the data left
                        // also stops decoding. In both cases the chunks already copied are kept.
                        if( contentLength == 0 )
						{
						    break;
						}
						
                        if( ( contentLength < 0 ) ||
                            ( contentLength > charLen - i ) )
						{
						    break;
						}
						
                        // Packs each chunk's data right after the previous chunk's data;
                        // System.arraycopy copies overlapping regions correctly.
                        System.arraycopy( content, i, content,
                                          offset, contentLength );
						
                        i += contentLength;
						
                        offset += contentLength;
						
                        // i is at the '\r' after the data; this i++ and the loop's i++ skip the
                        // CRLF to reach the next size line.
                        i++;
						
                        lengthString.setLength( 0 );
					}
				    catch( NumberFormatException e )
					{
					}
				}
			}
		    catch( ArrayIndexOutOfBoundsException e )
			{
			}
			
            response.setContent( content, offset );
		}
        else if( contentEncoding != null )
		{
		    contentEncoding = contentEncoding.toLowerCase();
			
            // gzip and zlib bodies are handed over as raw bytes; nothing here decompresses them.
            if( contentEncoding.compareTo( "gzip" ) == 0 )
			{
			    response.setContent( content, charLen );
			}
            else if( contentEncoding.compareTo( "zlib" ) == 0 )
			{
			    response.setContent( content, charLen );
			}
		}
        else
		{
		    // A plain body already sits at index 0 after the move above, so only its length is
		    // recorded.
		    response.setContentLength( charLen );
		}
		
        return response;
	}
	
    /**
     * Returns the first ' ' in [start, end), or -1 if there is none.
     */
    private static int indexOfSpace( char[] content, int start, int end )
    {
        int space = -1;
        int i = 0;
		
        for( i = start ; i < end ; i++ )
		{
		    if( ' ' == content[ i ] )
			{
			    space = i;
				
                break;
			}
		}
		
        return space;
    }
	
    /**
     * Returns the index just past the first "\r\n\r\n" found from start, or -1 if there is none.
     */
    private static int indexOfHeaderEnd( char[] content, int start, int end )
    {
        int space = -1;
        int i = 0;
		
        for( i = start ; i < end ; i++ )
		{
		    if( ( '\r' == content[ i ] ) &&
                ( '\n' == content[ i + 1 ] ) &&
                ( '\r' == content[ i + 2 ] ) &&
                ( '\n' == content[ i + 3 ] ) )
			{
			    space = i + 4;
				
                break;
			}
		}
		
        return space;
    }
	
    /**
     * Reads CRLF-ended lines while start <= end. The PageResponse is created at the line starting
     * "HTTP/", and the header lines after it fill that response. Header names match without regard
     * to case but need exactly one space after the colon; 14, 16, 18 and 12 are the lengths of
     * those prefixes.
     */
    private static PageResponse parseHeaders( char[] content,
											  int start,
											  int end )
    {
        int lineEnd = 0;
		
        int length = 0;
		
        PageResponse response = null;
		
        // Every line read, for PageResponse.getHeader
        Vector headers = new Vector();
		
        while( start <= end )
		{
		    lineEnd = indexOfLineEnd( content, start, end );
			
            String line = new String( content, start, lineEnd - start );
			
            headers.addElement( line );
			
            if( line.startsWith( "HTTP/" ) )
			{
				
                response = new PageResponse();
				
                response.setHeaders( headers );
				
				
                // The status code sits between the first two spaces, e.g. "HTTP/1.1 200 OK" gives
                // 200, or runs to the line's end when no reason follows; a non-numeric code gives -1
                int index0 = indexOfSpace( line.toCharArray(),
                                           0,
                                           line.length() ); 
				
                // The search starts after the first space, so it finds the space that ends the
                // status code.
                int index1 = indexOfSpace( line.toCharArray(),
                                           index0 + 1,
                                           line.length() );
				
                if( index1 < 0 )
				{
				    index1 = line.length();
				}
				
                int statusCode = -1;
				
                try
				{
				    String sub = line.substring( index0 + 1, index1 );
					
                    statusCode = Integer.parseInt( sub );
				}
			    catch( NumberFormatException e )
				{
				    response.setStatusCode( statusCode );
				}
				
				
                response.setStatusCode( statusCode );
			}
		    else if( line.toLowerCase().startsWith( "content-type: " ) )
			{
				
			    // Content-Type without its parameters
			    response.setContentType( stripParams( line.substring( 14 ) ) );
			}
            else if( line.toLowerCase().startsWith( "content-length: " ) )
			{
			    // A Content-Length that is not a number is stored as -1.
			    try
				{
				    line = line.substring( 16 );
					
                    line = line.trim();
					
                    length = Integer.parseInt( line );
					
                    response.setDeclaredLength( length );
				}
			    catch( NumberFormatException e )
				{
				    response.setDeclaredLength( -1 );
				}
			}
            else if( line.toLowerCase().startsWith( "content-encoding: " ) )
			{
			    // The value is kept as received, without trimming; parseHttpResponse lower-cases
			    // it when comparing.
			    line = line.substring( 18 );
				
			    response.setContentEncoding( line );
			}
            else if( line.toLowerCase().startsWith( "set-cookie: ") )
			{
			    // Each Set-Cookie line is added as a cookie of its own.
			    response.addCookie( line.substring( 12 ) );
			}
			
            // Skips the CRLF to reach the start of the next line.
            start = lineEnd + 2;
		}
		
        return response;
    }
	
    /**
     * Returns the index of the '\r' of the first CRLF at or after start, or 0 if there is none.
     */
    private static int indexOfLineEnd( char[] content, int start, int end )
    {
        int offset = 0;
		
        for( int i = start ; i < end ; i++ )
		{
		    if( ( content[ i ] == '\r' ) && ( content[ i + 1 ] == '\n' ) )
			{
			    offset = i;
				
                break;
			}
		}
		
        return offset;
	}
}
