/*
 * Returns the canonical path of the process's current working directory and ignores all parameters
 * and options; info returns its rsb:info description.
 */
package SolriDor;

import java.io.File;
import java.io.IOException;

import belvomex.RSBException;
import belvomex.RSBFormatter;

public class CurrentDirectoryFormatter implements RSBFormatter
{
	@Override
	public String info()
	{
		return "<rsb:info" +
			    " title='[rss:attr | getcwd()]'" +
			    " desc='Returns the current working directory.'>" + 
			    "<ns prefix='Path'           name='http://www.belvomex.com/formatters/path' />" +
			    "<output desc='The current working directory.'/>" +
			    "</rsb:info>";
	}

	@Override
	public String format(String[] params, String[] opts) throws RSBException
	{	 
		try 
		{
			File f = new File(".");			
			return f.getCanonicalPath();
		}
		catch (IOException e) 
		{
			// A failed canonicalization becomes an RSBException tagged with this formatter's name
			// and carrying the IOException's message.
			throw new RSBException(StringUtils.getFormatterName(this), "Could not get current directory: " + ErrorMessages.getMessage(e));
		}
	}
	
}
