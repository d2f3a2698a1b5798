/*
 * Formatter that computes an HMAC-SHA1 of the attribute value, keyed by its first argument, and
 * returns the digest as Base64 or, on request, through StringUtils.encodeBytes. Any exception from
 * the crypto calls is rethrown as an RSBException tagged with the formatter name.
 */
package SolriDor;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import belvomex.RSBException;
import belvomex.RSBFormatter;

public class HmacSha1Formatter extends FormatterBase implements RSBFormatter {
	public HmacSha1Formatter() {
	}

	@Override
	public String info() {
		return "<rsb:info title='[rss:attr | hmacsha1([key], [toBase64])]' desc='Encrypt a string with the passed-in key and HmacSHA1 algorithm.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='key' desc='The string as a secret key used for encryption.' required='true' /><input name='toBase64' desc='The optional boolean value that specifies whether to convert the result into a base 64 encoded string. Default is true.' required='false' /><output desc='The encrypted result.'/></rsb:info>";
	}

	@Override
	public String format(String value, String[] args)
			throws RSBException {
		// The key argument is required; a null or empty value is then returned as it is, before
		// any MAC is computed.
		if (args.length < 1)
			throw new RSBException(StringUtils.getFormatterName(this),
					"You must set at least one parameter.");
		if (StringUtils.isNullOrEmpty(value))
			return value;

		try {
			// Both key and value are turned into UTF-8 bytes, so the digest does not depend on the
			// platform default charset.
			byte[] key = args[0].getBytes("UTF-8");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			byte[] hash = mac.doFinal(value.getBytes("UTF-8"));

			// Base64 is the default; only a second argument that StringUtils.toBoolean reads as
			// false switches to the encodeBytes form.
			if (args.length > 1) {
				if (!StringUtils.toBoolean(args[1], true)) {
					return StringUtils.bytesToString(StringUtils.encodeBytes(hash, true));
				}
			}
			return StringUtils.toBase64(hash);
		} catch (Exception e) {
			throw new RSBException(StringUtils.getFormatterName(this), e.toString(), e.getCause());
		}
	}
}
