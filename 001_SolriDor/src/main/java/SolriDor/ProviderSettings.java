/*
 * Holds a connection's settings in final fields and serves options from a list of strings through
 * OptionListUtil. withValues replaces every scalar field but keeps the given settings' options
 * list. withOptions keeps the scalars and merges overrides into the options. copy and clone pass
 * the same options list reference to the new object.
 */
package SolriDor;

import java.util.Hashtable;
import java.util.List;

final public class ProviderSettings implements OptionProvider {
   public static final int TYPE_NONE = 0;
   public static final int TYPE_READ = 1;
   public static final int TYPE_WRITE = 2;
   public static final int TYPE_ADMIN = 3;
   public final String name;
   public final String label;
   public final String host;
   public final String baseUrl;
   public final String token;
   public final String proxy;
   public final boolean secure;
   public final boolean caseSensitive;
   public final int timeout;
   public final int port;
   public final List<String> options;

   /**
    * In the parameter order proxy follows timeout, which is not the same as the order of the
    * fields, so callers must follow this signature.
    */
   public ProviderSettings(String name, String label, String host, String baseUrl, String token, boolean secure, boolean caseSensitive, int timeout, String proxy, int port, List<String> options) {
      this.name = name;
      this.label = label;
      this.host = host;
      this.baseUrl = baseUrl;
      this.token = token;
      this.secure = secure;
      this.caseSensitive = caseSensitive;
      this.timeout = timeout;
      this.proxy = proxy;
      this.port = port;
      this.options = options;
   }

   /**
    * The passed settings contribute only their options list, and every other value comes from the
    * arguments.
    */
   public static ProviderSettings withValues(ProviderSettings settings, String name, String label, String host, String baseUrl, String token, boolean secure, boolean caseSensitive, int timeout, String proxy, int port) {
      return new ProviderSettings(name, label, host, baseUrl, token, secure, caseSensitive, timeout, proxy, port, settings.options);
   }

   public static ProviderSettings withOptions(ProviderSettings settings, Hashtable overrides) {
      // OptionListUtil.merge combines the existing option list with the overrides into the new
      // object's list.
      return new ProviderSettings(settings.name, settings.label, settings.host, settings.baseUrl, settings.token, settings.secure, settings.caseSensitive, settings.timeout, settings.proxy, settings.port, OptionListUtil.merge(settings.options, overrides));
   }

   public String getName() {
      return this.name;
   }

   public String getLabel() {
      return this.label;
   }

   public String getHost() {
      return this.host;
   }

   public String getBaseUrl() {
      return this.baseUrl;
   }

   public String getToken() {
      return this.token;
   }

   public int getTimeout() {
      return this.timeout;
   }

   public String getProxy() {
      return this.proxy;
   }

   public boolean isSecure() {
      return this.secure;
   }

   public boolean isCaseSensitive() {
      return this.caseSensitive;
   }

   public int getPort() {
      return this.port;
   }

   @Override
   public String getOption(String optionName) {
      // Both option lookups go through OptionListUtil over the same list.
      return OptionListUtil.getValue(this.options, optionName);
   }

   @Override
   public String[] getOptionNames() {
      return OptionListUtil.getNames(this.options);
   }

   public ProviderSettings copy() {
      return new ProviderSettings(this.name, this.label, this.host, this.baseUrl, this.token, this.secure, this.caseSensitive, this.timeout, this.proxy, this.port, this.options);
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return this.copy();
   }
}
