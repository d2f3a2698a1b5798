package SolriDor;

/** The connection properties that name charsets (settings charset, output_charset, default_output_charset). */
enum EncodingKeys {
    CHARSET,
    OUTPUT_CHARSET,
    DEFAULT_OUTPUT_CHARSET;
}
