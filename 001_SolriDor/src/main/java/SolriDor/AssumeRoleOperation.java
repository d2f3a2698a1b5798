/*
 * Requests temporary credentials from AWS STS with a SigV4-signed AssumeRole GET and pushes the
 * fields of the returned Credentials element as output rows. The request settings start from the
 * input item, with connection defaults filled in. The region is either taken as given or resolved,
 * and the query is assembled from inputs, with optional parameters left out when empty. The URL
 * and the x-amz-date header are fixed before signing. The XML response is then flattened into
 * rows.
 */
package SolriDor;

import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class AssumeRoleOperation implements RSBOperation {
   public static final String ROLE_ARN_KEY = "RoleArn";

   @Override
   public String info() {
      return "";
   }

   @Override
   public void exec(RSBContext context) throws RSBException {
      HttpRequestOptions settings = new HttpRequestOptions(context.getInputItem());
      HttpTransfer request = new HttpTransfer(settings);
      RSBItem item = context.createItem();
      // Missing connection properties are filled with their defaults before the settings load
      // them.
      StringUtils.setDefaults(item, ConnectionProperties.NAMES, ConnectionProperties.DEFAULTS);
      settings.load(item);
      String region;
      // When lookupRegion finds nothing for the input, resolveRegion maps it to a region.
      // Otherwise the input is used exactly as given.
      if(StringUtils.isNullOrEmpty(AwsUtil.lookupRegion(context.getInput("Region")))) {
         region = AwsUtil.resolveRegion(context.getInput("Region"));
      } else {
         region = context.getInput("Region");
      }

      String externalId = context.getInput("AwsExternalId");
      // A given session name is encoded like the default one, since it may hold "=,.@" and the
      // signature covers the encoded query.
      String sessionName = StringUtils.urlEncode(StringUtils.defaultIfEmpty(context.getInput("_role_session_name"), "Example_" + StringUtils.uniqueId()), true);
      // Parameters are appended in name order, the order that a SigV4 canonical query uses.
      // DurationSeconds defaults to 3600 when no Duration is given. ExternalId, SerialNumber and
      // TokenCode appear only when their inputs are non-empty.
      String url = "https://sts." + AwsUtil.getDomain(region) + "/?Action=AssumeRole&DurationSeconds=" + (StringUtils.isNullOrEmpty(context.getInput("Duration"))?"3600":StringUtils.normalize(context.getInput("Duration"))) + (StringUtils.isNullOrEmpty(externalId)?"":"&ExternalId=" + StringUtils.urlEncode(externalId, true)) + "&RoleArn=" + StringUtils.urlEncode(context.getInput("RoleArn"), true) + "&RoleSessionName=" + sessionName + (StringUtils.isNullOrEmpty(context.getInput("MfaSerial"))?"":"&SerialNumber=" + StringUtils.urlEncode(context.getInput("MfaSerial"), true)) + (StringUtils.isNullOrEmpty(context.getInput("MfaToken"))?"":"&TokenCode=" + StringUtils.urlEncode(context.getInput("MfaToken"), true)) + "&Version=2011-06-15";
      DateTimeValue now = DateTimeValue.now();
      // Set before signing, so the date header is among the headers handed to sign. SigV4 wants
      // the time in UTC with a literal Z.
      settings.setHeader("x-amz-date", now.format("yyyyMMdd'T'HHmmss'Z'", true));
      settings.setAuthorization(AwsUtil.sign("sts", context.getInput("AccessKey"), context.getInput("SecretKey"), now, region, "GET", url, "", settings.getHeaders()));
      settings.setUrl(url);
      // The session token header is added after sign is called, so it is not among the headers
      // handed to sign.
      if(!StringUtils.isNullOrEmpty(context.getInput("SecurityToken"))) {
         settings.setHeader("x-amz-security-token", context.getInput("SecurityToken"));
      }

      String response = (new ResponseReader()).read(request, "GET");
      XmlResultWriter writer = new XmlResultWriter(context);
      writer.setIncludeRoot(false);
      writer.setIncludeNamespaces(false);
      // Only the Credentials element under AssumeRoleResult becomes a row, and the root and
      // namespaces are left out of the attribute names.
      writer.setRowPath(new Hashtable(), "/AssumeRoleResponse/AssumeRoleResult/Credentials", true);
      writer.parse(response);
      writer.pushRows();
   }
}
