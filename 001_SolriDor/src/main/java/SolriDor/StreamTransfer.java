/*
 * Pipeline task that copies its input port's stream to its output port's stream through a
 * StreamProcessor, starting at an offset and limited by a block count read from argument 0. Block
 * size and count are chosen from the compression level. The processor's summary is kept as the
 * result. setInput and setOutput capture the streams and must both run before process.
 */
package SolriDor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class StreamTransfer extends PipelineTask
{
    private InputStream input;
    private OutputStream output;
    private byte[] result = null;
    /**
     * Default level 1, which selects the 256 KiB block setting in configure.
     */
    private int compressionLevel = 1;

    public StreamTransfer()
    {
        super(196865L);
    }
    
    public byte[] getResult()
    {
        // Never null: an empty array is returned before process has produced a summary.
        if (result != null)
            return result;
        return new byte[0];
    }

    public void setCompressionLevel(int compressionLevel)
    {
        this.compressionLevel = compressionLevel;
    }
    
    public void setInput(int cid, InputPort in)
    {
        super.setInput(cid, in);
        this.input = in.getInputStream();
    }
    
    public void setOutput(int cid, OutputPort out)
    {
    	super.setOutput(cid, out);
    	this.output = out.getOutputStream();
    }

     public void process()
    {
        long offset = getOffsetArg(0).asLong();
        long blocks = getLengthArg(0).asLong();
        // A length argument of 0 is passed on to the transfer as -1 rather than 0.
        if (blocks == 0)
            blocks = -1;
        try
        {
        	StreamProcessor processor = new StreamProcessor();
        	// Set chunk size and count
            configure(processor);
            // copy the InputStream to the OutputStream
            processor.transfer(input, output, offset, blocks, null);
 
            // collect the processor's summary as a byte array
            try
            {
                // The summary is written into memory and kept as the result bytes.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                processor.writeSummary(bos);
                result = bos.toByteArray();
            }
            catch (IOException ex)
            {
                // Both the summary write and the transfer wrap IOException in the unchecked
                // DecodeException.
                throw new DecodeException(ex);
            }
        }
        catch (IOException ex)
        {
            throw new DecodeException(ex);
        }
    }
    
    private void configure(StreamProcessor config)
	{
		// These starting values are always overwritten by one of the branches below.
		int chunkSize = 131072;
		int chunkCount = 32;
		// Levels of 1 or less, including 0 and negatives, give 262144 bytes (256 KiB) by 32
		// blocks. Level 2 gives 1 MiB by 32, level 3 gives 16 MiB by 32 and level 4 gives 32 MiB
		// by 64. Level 5 and above gives 67108864 bytes (64 MiB) by 64, which still fits in an
		// int.
		if (compressionLevel <= 1)
		{
			chunkSize = 131072 * 2;
			chunkCount = 32;
		}
		else if (compressionLevel == 2)
		{
			chunkSize = 131072 * 8;
			chunkCount = 32;
		}
		else if (compressionLevel == 3)
		{
			chunkSize = 131072 * 128;
			chunkCount = 32;
		}
		else if (compressionLevel == 4)
		{
			chunkSize = 131072 * 256;
			chunkCount = 64;
		}
		else
		{
			chunkSize = 131072 * 512;
			chunkCount = 64;
		}
		config.setBlockSize(chunkSize);
		config.setBlockCount(chunkCount);
	}
}
