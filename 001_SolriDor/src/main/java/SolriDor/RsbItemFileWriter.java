/*
 * Writes the current item to a file in the format that ItemFormatWriter derives from the context.
 * It rejects an empty path, and also an existing file when overwrite is false. It then outputs the
 * path as a single pushed item. info describes the file, overwrite, format, prefix and card
 * property inputs.
 */
package SolriDor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

public class RsbItemFileWriter implements RSBOperation
{
	public String info()
	{
		return "<rsb:info desc='Reads an rsb item from a file.'>"
				+ "<ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>"
				+ "<input name=file desc='The path of the file to write the item to.' required='true'/>"
				+ "<input name=overwrite desc='Determines whether to overwrite the file if exists.' def='true' />"
				+ "<input name=format desc='The format of the file to output.' values='XML,JSON,RSS,ATOM,VCARD' def='XML'/>"
				+ "<input name=prefix desc='The prefix used to filter the attributes.' def='*'/>"
				+ "<input name=cardpropertyonly desc='Indicates whether to output vCard pre-defined properties only.' def='false'/>"
				+ "<output name=file desc='The path of the file.'/>" + "</rsb:info>";
	}

	public void exec(RSBContext context) throws RSBException
	{
		String fileName;
		FileOutputStream fos = null;
		OutputStreamWriter writer = null;
		ItemFormatWriter conversion;
		boolean overwrite;

		// get the output file path
		fileName = context.getInput("file");
		// Checked before the file system is touched.
		if (StringUtils.isNullOrEmpty(fileName))
			throw new RSBException("rsb:read", "The file name cannot be null.");

		// get the overwrite flag
		overwrite = RSBUtils.getAsBool(context.getInput("overwrite"));

		// check if the file exists
		File f = new File(fileName);
		// An existing file is only accepted when the overwrite input reads as true.
		if (f.exists() && !overwrite)
			throw new RSBException("rsb:write", "File exists and overwrite is set to false.");

		// output format
		conversion = ItemFormatWriter.fromContext(context);

		try
		{
			// open file
			fos = new FileOutputStream(fileName, false);
			writer = new OutputStreamWriter(fos, "UTF-8");
			// write the item to the file
			conversion.write(writer);
			// Flushes the writer's buffer into the file stream before the streams are closed.
			writer.flush();
		}

		catch (Exception e)
		{
			// Any failure while opening or writing becomes this single message, and the original
			// exception is dropped.
			throw new RSBException("rsb:read", "Unable to open the file.");
		}
		finally
		{
			// Closing the writer also closes fos, so the second close repeats it; errors during
			// close are ignored so that they do not replace the outcome of the try block.
			try
			{
				if (writer != null)
					writer.close();
				if (fos != null)
					fos.close();
			}
			catch (Exception e)
			{
			}
		}

		// The declared output: the path of the file written.
		context.setOutput("file", fileName);
		// One output item carrying the file path is pushed after a successful write.
		context.pushItem();
	}
}
