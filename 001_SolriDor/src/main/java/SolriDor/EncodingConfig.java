/*
 * Supplies the execution context for one connection. The constructor keys the base context by the
 * session owner's key and keeps the session, connection state, response sink and column layout,
 * which the plain getters return. The charset getters read config.properties on every call, so a
 * changed property is picked up on the next call. getCharset and getCharsetCode use the CHARSET
 * entry, and the configured variants use OUTPUT_CHARSET with DEFAULT_OUTPUT_CHARSET as a fallback.
 * When EncodingInfo.forName returns null, the charset getters return EncodingInfo.DEFAULT and the
 * code getters return 8.
 */
package SolriDor;

import java.nio.charset.Charset;

final class EncodingConfig
    extends ExecutionContext
{
    private final ResponseSink responseSink;
    private final SessionInfo context;
    private final ConnectionState config;
    private final ColumnLayout columns;

    public EncodingConfig(final SessionInfo context, final ConnectionState config, final String connectionId, final ConnectionHost host, ResponseSink responseSink,
        ColumnLayout columns) {
        super(context.owner.getKey(), connectionId, host);
        this.context = context;
        this.config = config;
        this.responseSink = responseSink;
        this.columns = columns;
    }

    @Override
    public Charset getCharset() {
        final EncodingInfo e = EncodingInfo.forName(config.properties.get(EncodingKeys.CHARSET));
        if (e == null)
            return EncodingInfo.DEFAULT;
        else
            return e.getCharset();
    }

    @Override
    public int getCharsetCode() {
        final EncodingInfo e = EncodingInfo.forName(config.properties.get(EncodingKeys.CHARSET));
        if (e == null)
            return 8;
        else
            return e.getCode();
    }

    @Override
    public Charset getConfiguredCharset() {
        String s = config.properties.get(EncodingKeys.OUTPUT_CHARSET);
        // A null or empty OUTPUT_CHARSET falls through to DEFAULT_OUTPUT_CHARSET, so when only the
        // default key is set, its charset is used.
        if (StringUtils.isNullOrEmpty(s))
            s = config.properties.get(EncodingKeys.DEFAULT_OUTPUT_CHARSET);

        final EncodingInfo e = EncodingInfo.forName(s);
        if (e != null)
            return e.getCharset();
        else
            return EncodingInfo.DEFAULT; 
    }

    @Override
    public int getConfiguredCharsetCode() {
        String s = config.properties.get(EncodingKeys.OUTPUT_CHARSET);
        if (StringUtils.isNullOrEmpty(s))
            s = config.properties.get(EncodingKeys.DEFAULT_OUTPUT_CHARSET);

        final EncodingInfo e = EncodingInfo.forName(s);
        if (e != null)
            return e.getCode();
        else
            return 8; 
    }

    @Override
    public ResponseSink getResponseSink() {
        return responseSink;
    }
    
    @Override
    public SessionInfo getContext() {
        return context;
    }

    @Override
    public ConnectionState getConfig() {
        return config;
    }

    @Override
    public ColumnLayout getColumns() {
        return columns;
    }
}
