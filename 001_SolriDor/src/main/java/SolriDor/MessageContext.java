package SolriDor;

/** The ids of the message an AS4 exchange is about: its MessageId and RefToMessageId. */
public class MessageContext
{
    String messageId = "";
    String refMessageId = "";

    public void clear()
    {
        messageId = "";
        refMessageId = "";
    }

    public String getMessageId()
    {
        return messageId;
    }

    public String getRefMessageId()
    {
        return refMessageId;
    }
}
