package SolriDor;

/** A task of a stream pipeline: typed, with input and output ports and offset/length arguments per port. */
abstract class PipelineTask
{
    protected long type;
    private long[][] args = new long[4][2];

    public PipelineTask(long type)
    {
        this.type = type;
    }

    public void setInput(int cid, InputPort in)
    {
    }

    public void setOutput(int cid, OutputPort out)
    {
    }

    /** Set by the pipeline before process. */
    public void setArgs(int index, long offset, long length)
    {
        args[index] = new long[] { offset, length };
    }

    public Arg getOffsetArg(int index)
    {
        return new Arg(args[index][0]);
    }

    public Arg getLengthArg(int index)
    {
        return new Arg(args[index][1]);
    }

    public abstract void process();

    static class Arg
    {
        private final long value;

        Arg(long value)
        {
            this.value = value;
        }

        public long asLong()
        {
            return value;
        }
    }
}
