/*
 * Models a print tag that holds its body text and writes it out when rendered. `execute` brackets
 * rendering with `context.enter` and `context.leave`. `writeOutput` gets bytes from `renderBytes`,
 * which gets text from `renderContent`. That text is either the raw body (literal) or the result
 * of evaluating the body as `DynamicContent` against the context. The `DynamicContent` is built on
 * the first non-literal render and reused after that. `generate` instead emits source code that
 * calls `RSBPrintKeyWord.Exec`, turning content with no dynamic parts into a literal and splitting
 * long content into chunks.
 */
package SolriDor;

import java.io.OutputStream;
import java.util.Enumeration;

import belvomex.RSBException;

public class PrintTag implements Renderable {
    /**
     * Content up to this many characters goes into the call as one argument; longer content is cut
     * into pieces of this size. For example, 70000 characters become pieces of 32768, 32768 and
     * 2464.
     */
    private static final int BUFFER_CHUNK_SIZE = 32768;
    final static TagInfo TAG_NAME = new TagInfo("print", "rsb:print", "api:print", "arc:print");
    private String name = null;
    private StringBuffer content = new StringBuffer();
    private DynamicContent compiledContent;
    boolean literal = false;
    private TagModel tagModel;
    boolean printToFeed = false;
    /**
     * Attribute names match case-insensitively and only the value "true" (in any case) counts. Any
     * other attribute throws `CompileException`, and so does `printtofeed` or `literal` with a
     * value other than "true", since it falls through both checks.
     */
    public PrintTag(TagModel tagModel) throws CompileException {
        this.tagModel = tagModel;
        this.name = TAG_NAME.resolveName(tagModel);

        content.append(this.tagModel.body);

        Enumeration elements = this.tagModel.attributes.elements();
        while (elements.hasMoreElements()) {
            TagAttribute attribute = (TagAttribute)elements.nextElement();

            String aname = attribute.getName();
            String avalue = attribute.getValue();

               if (aname.equalsIgnoreCase("printtofeed") && avalue.toLowerCase().equals("true")) {
            this.printToFeed = true;
            } //end if
            else
               if (aname.equalsIgnoreCase("literal") && avalue.toLowerCase().equals("true")) {
               literal = true;
               } //end if
               else
                  throw new CompileException(getName(), "Unknown attribute \"" + aname + "\".", this.tagModel);
        }

    }


    /**
     * Appended text only takes effect for non-literal output if it arrives before the first
     * render, because `renderContent` compiles and caches the content once.
     */
    void appendContent(String s) throws RSBException {
        content.append(s);
    }

    @Override
    public void execute(RenderContext context) throws RSBException {
        context.setLocation(this.tagModel.location);
        // `leave` sits in `finally`, so every `enter` is paired even when rendering fails; errors
        // are reported through `onError` before being rethrown.
        context.enter(this);

        try {
            writeOutput(this, context);
        }
        catch (RSBException e) {
            context.onError(this, e);
            throw e;
        } //end try-catch

        finally {
            context.leave(this);
        } //end try-catch

    }


    /**
     * A null from `renderBytes` means nothing is written. The feed stream gets the same bytes only
     * when `printToFeed` is set and the context has one. Any failure, including an `RSBException`
     * from rendering, is rethrown as `CompileException` carrying the tag name.
     */
    public static void writeOutput(PrintTag tag, RenderContext context) throws RSBException {
        try {
            byte[] out = renderBytes(tag, context, Constants.UTF8_OUTPUT);
            if (out == null)
               return;

            OutputStream outputStream = context.getOutputStream();
            if (outputStream != null)
               outputStream.write(out);

            if (tag.printToFeed && context.feedStream != null)
               context.feedStream.write(out);

        }
        catch (Exception e) {
            throw new CompileException(tag.getName(), ErrorMessages.getMessage(e), tag.tagModel);
        } //end try-catch

    }


    /**
     * `encodeToUtf8` selects `StringCodec.toUtf8Bytes` over `StringCodec.toBytes`; a null string
     * yields null rather than an empty array.
     */
    static byte[] renderBytes(PrintTag tag, RenderContext context, boolean encodeToUtf8) throws RSBException {
        byte[] out = null;

        String s = renderContent(tag, context);

        if (s != null) {
            if (encodeToUtf8)
               out = StringCodec.toUtf8Bytes(s);
            else
               out = StringCodec.toBytes(s);
        }

        return (out);
    }


    public String getContent() {
        return (this.content.toString());
    }


    /**
     * Literal tags return the buffer as is; otherwise the body is compiled into `compiledContent`
     * on first use and evaluated against the given context on every call.
     */
    static String renderContent(PrintTag tag, RenderContext context) throws RSBException {
        String s = "";

        if (tag.literal)
           s = tag.content.toString();
        else {
            if (tag.compiledContent == null)
               tag.compiledContent = new DynamicContent(tag.content.toString(), tag.tagModel, false);

            s = tag.compiledContent.evaluate(context);
        }

        return (s);
    }


    @Override
    public String getName() {
        return (name);
    }


    /**
     * Builds a tag directly from values without parsing attributes; `tagModel` stays null.
     */
    public PrintTag(String nameOfTag,String contentOfTag,boolean printToFeed,boolean literal) throws CompileException {
        this.name = nameOfTag;
        this.content.append(contentOfTag);
        this.printToFeed = printToFeed;
        this.literal = literal;
    }


    @Override
    public void generate(CodeWriter visitor) throws RSBException {
        if (visitor instanceof CodeWriter)
           generateCode(visitor);
        else
           visitor.visit(this.getName());
    }


    /**
     * The raw content is emitted as a comment first. Non-literal content that `DynamicContent`
     * reports as not dynamic is evaluated once here with a null context and emitted as a literal,
     * so nothing is evaluated at run time.
     */
    private void generateCode(CodeWriter code) throws RSBException {
        code.comment(this.content.toString()).newLine();

        StringBuffer contentBuffer = this.content;
        boolean contentLiteral = this.literal;

        if (!contentLiteral) {
            DynamicContent dcToCheck = new DynamicContent(contentBuffer.toString(), this.tagModel, false);
            if (!dcToCheck.isDynamic()) {
                code.comment("No Dynamic content, the compiled code is optimized.").newLine();
                contentLiteral = true;
                contentBuffer = new StringBuffer(dcToCheck.evaluate(null));
            } //end if
        } //end if

        if (contentBuffer.length() <= BUFFER_CHUNK_SIZE) {
            code.append("RSBPrintKeyWord.Exec(");
            code.appendArguments("RSBPrintKeyWord", this.getName(), contentBuffer.toString(), Boolean.valueOf(this.printToFeed), Boolean.valueOf(contentLiteral)).append(", ");
            code.appendContextArgument().append(")").endStatement();
        } else {
            // Large content is emitted as a variable built up chunk by chunk
            CodeVariable contentVariable = new CodeVariable();

            contentVariable.name = code.newVariableName("buffer");

            code.append("String ").append(contentVariable.name).append(" = \"\"").endStatement();

            // Each pass appends the slice [i, min(length, i + 32768)) to the generated string
            // variable, so the last slice may be shorter.
            for (int i = 0; i < contentBuffer.length(); i += BUFFER_CHUNK_SIZE) {
                String part = contentBuffer.substring(i, Math.min(contentBuffer.length(), (i + BUFFER_CHUNK_SIZE)));
                code.append(contentVariable.name).append(" += ").appendStringLiteral(part).endStatement();
            } //end for

            code.append("RSBPrintKeyWord.Exec(");
            code.appendArguments("RSBPrintKeyWord", this.getName(), contentVariable, Boolean.valueOf(this.printToFeed), Boolean.valueOf(contentLiteral)).append(", ");
            code.appendContextArgument().append(")").endStatement();
        } //end if-else

    }

}
